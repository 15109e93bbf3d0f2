/*
 * Builds running components from script models. compileClasses translates the model into a
 * temporary folder, compiles it with the system Java compiler against the program's own class path
 * and collects the class bytes. compile loads those bytes through a ScriptClassLoader whose parent
 * is ScriptedComponentBase's loader, and createComponent then calls the class's String
 * constructor. The temporary folder is deleted in every case, so only the bytes in memory remain.
 */
package dsp.script.java;

import java.io.File;
import java.io.StringWriter;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import dsp.graph.Component;
import dsp.script.ComponentModel;
import dsp.script.TranslatorContext;

/**
 * Turns script models into running components: the model is translated to Java with
 * JavaTranslator, compiled in process with the JDK compiler and loaded by a class loader of its
 * own, and the class is instantiated through its (String name) constructor.
 */
public class ScriptedJavaComponentFactory {

	static ScriptedJavaComponentFactory instance;

	/**
	 * Compilation copies only its resource context into a fresh context, and its class naming
	 * picks the class to load.
	 */
	JavaTranslatorContext translatorContext = new JavaTranslatorContext();

	public static synchronized ScriptedJavaComponentFactory getInstance() {
		if (instance == null) instance = new ScriptedJavaComponentFactory();
		return instance;
	}

	/**
	 * @return the Java translator context (a JavaTranslatorContext) used for translations
	 */
	public TranslatorContext getTranslatorContext() {
		return translatorContext;
	}

	/**
	 * Builds a component from the model.
	 *
	 * @param model the script model
	 * @param name the assigned name of the new component
	 */
	public Component createComponent(ComponentModel model, String name) throws Exception {
		// The generated class needs a public constructor taking only the name; compile errors and
		// reflection failures propagate to the caller.
		return (Component) compile(model).getConstructor(String.class).newInstance(name);
	}

	/**
	 * Translates and compiles the model in a temporary folder and loads the generated class.
	 */
	public Class<?> compile(ComponentModel model) throws Exception {
		// Each call makes a new loader, so compiling the same model twice yields two distinct
		// classes that cannot be cast to each other.
		return new ScriptClassLoader(compileClasses(model), ScriptedComponentBase.class.getClassLoader())
				.loadClass(model.getPackageName() + "." + translatorContext.getClassName(model));
	}

	/**
	 * Translates and compiles the model in a temporary folder.
	 *
	 * @return the bytes of the generated classes (inner classes included) by class name
	 */
	public Map<String, byte[]> compileClasses(ComponentModel model) throws Exception {
		Path work = Files.createTempDirectory("dsp-script");
		try {
			JavaTranslatorContext ctx = new JavaTranslatorContext();
			ctx.setResContext(translatorContext.getResContext());
			// Sources and classes go to separate subfolders, so the walk below sees only compiler
			// output.
			ctx.setRootForGeneratedSources(work.resolve("src").toString());
			File source = new JavaTranslator().translate(ctx, model, null, null);

			JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
			// getSystemJavaCompiler returns null on a runtime without the compiler module, such as
			// a plain JRE.
			if (compiler == null) throw new Exception("No Java compiler available; a JDK is needed to run scripts");
			File classes = work.resolve("classes").toFile();
			classes.mkdirs();
			List<String> options = new ArrayList<String>();
			options.add("-nowarn");
			options.add("-encoding");
			options.add("UTF-8");
			options.add("-classpath");
			// javac must see the program's own classes, Component among them, so it is given the
			// running class path.
			options.add(getCompileClassPath());
			options.add("-d");
			options.add(classes.getAbsolutePath());
			StringWriter messages = new StringWriter();
			try (StandardJavaFileManager files = compiler.getStandardFileManager(null, null, null)) {
				boolean ok = compiler.getTask(messages, files, null, options, null, files.getJavaFileObjects(source)).call();
				if (!ok) throw new Exception("Compiling script " + model.getName() + " failed:\n" + messages);
			}
			Map<String, byte[]> compiled = new HashMap<String, byte[]>();
			try (Stream<Path> walk = Files.walk(classes.toPath())) {
				for (Path p : (Iterable<Path>) walk.filter(p -> p.toString().endsWith(".class"))::iterator) {
					String rel = classes.toPath().relativize(p).toString();
					// The class name comes from the relative path:
					// dsp/gen/FooScriptedComponent$1.class becomes dsp.gen.FooScriptedComponent$1
					// once the six characters of .class are cut and separators become dots.
					compiled.put(rel.substring(0, rel.length() - 6).replace(File.separatorChar, '.'), Files.readAllBytes(p));
				}
			}
			return compiled;
		} finally {
			try (Stream<Path> walk = Files.walk(work)) {
				// Reverse order puts children before their folders, so each folder is already
				// empty when it is deleted; delete failures are ignored.
				walk.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
			}
		}
	}

	/**
	 * The class path of the running program: the class path and module path it was started with,
	 * and the folder or jar this class was loaded from.
	 */
	static String getCompileClassPath() throws Exception {
		Set<String> entries = new LinkedHashSet<String>();
		// The code source may be null or not a file URI, in which case only the system properties
		// contribute entries.
		CodeSource code = ScriptedComponentBase.class.getProtectionDomain().getCodeSource();
		if (code != null && code.getLocation() != null) {
			URI location = code.getLocation().toURI();
			if ("file".equals(location.getScheme())) entries.add(new File(location).getAbsolutePath());
		}
		for (String property : new String[] { "java.class.path", "jdk.module.path" }) {
			String path = System.getProperty(property);
			if (path == null) continue;
			for (String e : path.split(File.pathSeparator)) {
				if (e.length() > 0) entries.add(e);
			}
		}
		return String.join(File.pathSeparator, entries);
	}

	/**
	 * Loads the compiled classes before asking its parent, so a generated class replaces a class
	 * of the same name shipped with the program.
	 */
	static class ScriptClassLoader extends ClassLoader {
		Map<String, byte[]> classes;

		ScriptClassLoader(Map<String, byte[]> classes, ClassLoader parent) {
			super(parent);
			this.classes = classes;
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			// Locking per name keeps two threads from defining the same class twice, which
			// defineClass would reject.
			synchronized (getClassLoadingLock(name)) {
				Class<?> c = findLoadedClass(name);
				if (c == null) {
					byte[] bytes = classes.get(name);
					if (bytes != null) {
						c = defineClass(name, bytes, 0, bytes.length);
					} else {
						c = super.loadClass(name, false);
					}
				}
				if (resolve) resolveClass(c);
				return c;
			}
		}
	}
}
