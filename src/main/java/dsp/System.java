/*
 * Resolves the program's folders and makes sure each one exists before returning it. Projects and
 * templates are nested under the user home, and temporary files go under the JVM temp folder.
 */
package dsp;

import java.io.File;

/**
 * Folders of the program. The user home is the folder named by the system property "dsp.home",
 * or ".cosmicdsp" in the user's home folder; projects and templates live inside it. Folders are
 * created on first use.
 */
public class System {

	public static File getUserHome() {
		// java.lang.System is written in full because this class's own name hides it inside the
		// package.
		String home = java.lang.System.getProperty("dsp.home");
		// An empty dsp.home counts as unset, so the default under user.home is used.
		if (home == null || home.isEmpty()) {
			home = new File(java.lang.System.getProperty("user.home"), ".cosmicdsp").getPath();
		}
		return folder(new File(home));
	}

	public static File getProjectsHome() {
		return folder(new File(getUserHome(), "projects"));
	}

	public static File getTemplatesHome() {
		return folder(new File(getUserHome(), "templates"));
	}

	public static File getTemp() {
		return folder(new File(java.lang.System.getProperty("java.io.tmpdir"), "cosmicdsp"));
	}

	/**
	 * Creates the folder and any missing parents on every call and leaves an existing folder as it
	 * is.
	 */
	private static File folder(File f) {
		f.mkdirs();
		return f;
	}
}
