/**
 * Declares the libraries this module reads, the packages that other code may compile against, and
 * the packages opened for reflection at run time. Readers of this module also read the transitive
 * JavaFX modules and java.xml without declaring them.
 */
module dsp.fxapplication
	{
	// Dependencies
	requires transitive javafx.base;
	requires transitive javafx.controls;
	requires transitive javafx.fxml;
	requires transitive javafx.graphics;
	requires transitive javafx.web;
	requires transitive java.xml;
	// Requirements from here on are not transitive, so a reader of this module must declare them
	// itself if it uses them.
	requires java.desktop;
	requires javafx.swing;
	requires org.jfxtras.styles.jmetro;
	requires java.sql;
	requires org.commonmark;
	requires org.fxmisc.richtext;
	requires org.fxmisc.flowless;
	requires reactfx;
	requires javafx.media;
	requires org.controlsfx.controls;
	requires java.compiler;
	requires imgscalr.lib;


	exports dsp.gui.app;
	exports dsp.gui.controls;
	// Components compiled at run time and those in library jars live outside this module and
	// build on these.
	exports dsp;
	exports dsp.func;
	exports dsp.graph;
	exports dsp.graph.components;
	exports dsp.graph.components.scripted;
	exports dsp.lib;
	exports dsp.res;
	exports dsp.runtime;
	exports dsp.script;
	exports dsp.script.java;
	exports dsp.util;

	// Packages opened without a "to" clause allow deep reflection from every module, while the
	// others allow it only from the named module.
	opens dsp.gui.app;
	opens dsp.gui.framework;
	opens dsp.gui.app.export;
	opens dsp.gui.app.lib;
	opens dsp.gui.help;
	opens dsp.gui.help.engine;
	opens dsp.gui.designer.model to javafx.base;
	opens dsp.gui.designer;
	opens dsp.gui.io to javafx.fxml;
	opens dsp.gui.controls to javafx.fxml;
	opens dsp.gui.schematic to javafx.fxml;
	}
