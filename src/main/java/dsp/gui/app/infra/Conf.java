/*
 * Keeps the application's settings as typed property fields, plus a free-form map for any key no
 * field claims, and reads and writes them as a properties file. load() applies each stored key to
 * the field with the matching XML tag after validation, and keeps the other keys in extraProps.
 * get and put route names the same way between the fields and extraProps. save() either writes at
 * once or hands writeConfig to saveScheduler. writeConfig touches the disk only when the merged
 * content differs from lastSaved, which load and each write update. setSaveonchange attaches a
 * listener so that property changes call save.
 */
package dsp.gui.app.infra;

import dsp.gui.app.Main;
import dsp.gui.designer.model.property;
import dsp.gui.designer.model.vstobjbase;
import dsp.gui.util.OProperties;
import dsp.gui.util.RunOnce;
import dsp.util.Logger;
import dsp.util.Util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Persist configurations in property file.
 */
public class Conf  extends vstobjbase{

	public property tips = new property(this, "Startup tips", "showTipsOnStartup", property.type.pbool, "true");
	public property newonstartup = new property(this, "Open New dialog on startup", "showNewOnStartup", property.type.pbool, "true");
	/**
	 * Stored as a string from a fixed list; the constructor fills the choices with Light and Dark,
	 * and load converts old boolean values into one of them.
	 */
	public property lightTheme = new property(this, "Theme", "theme", property.type.stringfromlist, "Dark"); 
	
	public property gradients = new property(this, "Theme gradients", "viewGradients", property.type.pbool, "false");
	public property runforcetiming = new property(this, "Force sim audio timing", "throttle", property.type.pbool, "true");
	public property libsearch = new property(this, "Library search box", "librarySearch", property.type.pbool, "true");
	public property autosave = new property(this, "Autosave project", "autosave", property.type.pbool, "false"); 
	public property viewgrid = new property(this, "Schematic view grid", "showGrid", property.type.pbool, "true");
	public property viewgridsnap = new property(this, "Schematic view snap to grid", "snapToGrid", property.type.pbool, "true");
	public property liblargeicons = new property(this, "Large icons in library", "libLarge", property.type.pbool, "false");
	
	// hidden UI state
	public property vsplit = new property(this, "Window vsplit", "verticalSplit", property.type.pprivate, "0.22");
	public property hsplit = new property(this, "Window hsplit", "hsplit", property.type.pprivate, "0.9");
	public property lsplit = new property(this, "Designer split", "leftSidebarSplit", property.type.pprivate, "0.84");
	public property dsplit = new property(this, "Designer split", "designerPropsSplit", property.type.pprivate, "0.84");
	public property licenseemail = new property(this, "License email", "license.email", property.type.pprivate);
	/**
	 * Defaults to the JVM's user.home system property until a folder has been stored.
	 */
	public property historylast = new property(this, "History last item", "lastFolder", property.type.pprivate, System.getProperty("user.home"));
	
	// persist any properties
	private OProperties extraProps = new OProperties();
		
	/**
	 * Save on each property change.
	 */
	transient boolean saveOnChange = false;
    
	/**
	 * Save configuration file asynchronously with 1 second debounce
	 * instead of writing it directly.
	 */
	transient private boolean delaySave = true; 
	/**
	 * Receives the delayed writeConfig tasks from save while delaySave is true.
	 */
	private transient RunOnce saveScheduler = new RunOnce();

	/**
	 * Fixed at construction; when the file does not exist yet, load returns at once and leaves
	 * lastSaved unset.
	 */
	private transient File configFile; 
	
	private PropertyChangeListener saveListener = null;
	/**
	 * Snapshot of the content last read or written; writeConfig compares against it to skip writes
	 * that would change nothing.
	 */
	private OProperties lastSaved = null;
	
	public Conf(String file) {
		super("spektar-config");
		List<String> choices = List.of("Light", "Dark");
		lightTheme.choices = choices;
		// Marking the inherited origin property as private keeps it out of the settings panel,
		// which skips pprivate entries.
		origin.valueType = property.type.pprivate;
		configFile = new File(file);
		// The flag is checked when the event arrives, so a change only triggers save while
		// saveOnChange is true.
		saveListener = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if (saveOnChange) {
					save();
				}
			}
		};
	}

	/**
	 * A name that getProperty resolves reads from the typed field; any other name is looked up in
	 * extraProps and gives null when absent there.
	 */
	public String get(String name) {
		property p = getProperty(name);
		if (p != null) {			
			return p.getValue();
		} else {
			return (String) extraProps.get(name);
		}
	}
	
	/**
	 * Mirrors get: a resolved property gets the value, and anything else lands in extraProps and
	 * is written out by the next writeConfig.
	 */
	public void put(String name, String value) {
		property p = getProperty(name);
		if (p != null) {
			p.setValue(value);
		} else {
			extraProps.put(name, value);
		}
	}
	
	/**
	 * Load saved settings.
	 * 
	 */
	public void load() {
		if (!configFile.exists()) {
			return;
		}
		OProperties p = new OProperties();		
		FileInputStream in = null;
		try {
			in = new FileInputStream(configFile);
			p.load(in);
			
			// patch incompatible values - features with boolean change to list
			if ("true".equals(p.get("theme"))) {
				p.put("theme","Light");
			} else if ("false".equals(p.get("theme"))) {
				p.put("theme","Dark");
			} 
			
			// Reset before the loop so keys from an earlier load do not linger.
			extraProps = new OProperties();
			
			// add only valid values 
			for (Map.Entry<Object, Object> entry : p.entrySet()) {
				// Keys are matched by XML tag, the name used in the file, not by the display name.
				if (getPropertyByXmlTag((String) entry.getKey()) != null) {
					try {
						// A rejected value is logged and skipped, so that field keeps its current
						// value while the remaining entries still load.
						if (!property.validate(getPropertyByXmlTag((String) entry.getKey()), (String) entry.getValue())) {
							throw new IllegalArgumentException("Bad value " + entry.getValue() + " for " + entry.getKey());
						}
						setPropertyByXmlTag((String) entry.getKey(), (String) entry.getValue());
					} catch (Exception e) {
						Logger.log(e, "Error while loading configuration.");
					}
				} else {
					// and just add it
					extraProps.put(entry.getKey(),entry.getValue());
				}
			}
		} catch (Exception e) {
			// Read failures are logged, not thrown, so startup continues with the defaults plus
			// whatever was applied before the error.
			Logger.logSevere(e, "Trying to load Conf to " + configFile);
		} finally {
			Util.closeQuietly(in);			
		}
		// Copied after the theme patch, so the snapshot holds Light or Dark rather than the raw
		// boolean.
		lastSaved = new OProperties();
		p.copyTo(lastSaved);
	}
	
	public void save() {
		// With delaySave off, the file is written on the calling thread before save returns.
		if (delaySave) {
			saveScheduler.schedule(1000, new Runnable() {
				@Override public void run() {writeConfig();}
			});
		} else {
			writeConfig();
		}
	}

	@Override 
	public void finalize() {
		// Writes directly when the object is finalized, bypassing the scheduler.
		writeConfig();
	}
	
	/**
	 * Writes the configuration file if its content changed since the last save.
	 */
	protected final void writeConfig() {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			
			// properties
			OProperties p = new OProperties();
			// Properties whose value is null are left out of the file entirely.
			for (property def : getProperties()) {
				if (def.getValue() != null) {
					p.put(def.xmlTag, def.getValue());
				}
			}
			
			// extra properties
			for (Map.Entry<Object, Object> ep : extraProps.entrySet()) {
				// Extra entries are put after the fields, so an extra key equal to a field's tag
				// replaces the field's value in the output.
				p.put(ep.getKey(), ep.getValue());
			}
			
			// save to stream first
			p.save(out, Main.header);

			// Serialized before the comparison, and these same bytes go to disk, so the file
			// matches the content that was compared.
			byte[] differenceCheck = out.toByteArray();
			// write the file only when the content differs from the last save
			if (!p.sameContent(lastSaved)) {
				Logger.logDebug("Conf save [" + p.changesFrom(lastSaved) + "]");

				Util.saveFile(configFile, differenceCheck);
				// The freshly built map becomes the new baseline, so an identical follow-up save
				// writes nothing.
				lastSaved = p;
			} 
		} catch (IOException e) {
			Logger.logSevere(e, "Trying to save Conf to " + configFile);
		}
	}

	public boolean isSaveonchange() {
		return saveOnChange;
	}
	
	public void setSaveonchange(boolean saveonchange) {
		// avoid registering the listener twice
		this.removePropertyChangeListener(saveListener);
		this.saveOnChange = saveonchange;
		// The listener stays attached only while the flag is true.
		if (saveOnChange) {
			this.addPropertyChangeListener(saveListener);	
		} else {
			this.removePropertyChangeListener(saveListener);
		}
	}

	/**
	 * Falls back to def when neither a field nor extraProps yields a value, e.g. get("missing",
	 * "x") returns "x".
	 */
	public String get(String name, String def) {
		String v = get(name);
		if (v != null) {
			return v;
		}	
		return def;
	}

	public boolean isSnapToGrid() {
		// Any value other than the exact string "true", including null, reads as off.
		return "true".equals(viewgridsnap.getValue());
	}

}
