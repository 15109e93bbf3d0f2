/*
 * A library packaged in an archive file. The constructor only stores the path; init reads
 * library.xml through getResourceAsStream, takes the name and type from the model and builds a
 * class loader over the archive. getClassLoader returns null until init has run.
 */
package dsp.lib;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A library in a jar, zip or pck file: its descriptor (library.xml at the root of the archive),
 * the component classes and their icons, loaded through the library's own class loader.
 */
public class ExtendedLibrary extends LibraryBase {

	/**
	 * Path of the descriptor inside the archive.
	 */
	public static final String DESCRIPTOR = "library.xml";

	protected String path;
	protected URLClassLoader classLoader;

	public ExtendedLibrary(String absPath) {
		this.path = absPath;
		// Provisional type; init replaces it with the one from the descriptor.
		this.libraryType = LibraryType.Extended;
	}

	public String getLibraryFile() {
		return DESCRIPTOR;
	}

	/**
	 * Reads an entry of the archive into memory, so the archive is not held open.
	 * 
	 * @return the entry's bytes, or null if the archive has no such entry
	 */
	public InputStream getResourceAsStream(String name) throws IOException {
		// Opens the archive on each call; try-with-resources closes the entry stream and the
		// archive before the bytes are returned.
		try (ZipFile zip = new ZipFile(path)) {
			ZipEntry entry = zip.getEntry(name);
			if (entry == null) return null;
			try (InputStream in = zip.getInputStream(entry)) {
				return new ByteArrayInputStream(in.readAllBytes());
			}
		}
	}

	/**
	 * Reads the descriptor and makes a fresh class loader over the archive. A descriptor without
	 * a name gives the library the file name.
	 */
	public void init() throws Exception {
		model = LibraryXmlCodec.load(this, getResourceAsStream(getLibraryFile()));
		name = model.getName();
		if (name == null || name.isEmpty()) {
			// E.g. "/libs/filters.jar" becomes "filters.jar", which is also written back into the
			// model.
			name = new File(path).getName();
			model.setName(name);
		}
		libraryType = model.getLibType();
		// Parented to LibraryBase's loader, so component classes in the archive can resolve the
		// application's own types.
		classLoader = new URLClassLoader(new URL[] { new File(path).toURI().toURL() }, LibraryBase.class.getClassLoader());
	}

	public ClassLoader getClassLoader() {
		return classLoader;
	}

	@Override
	public String getSource() {
		return path;
	}
}
