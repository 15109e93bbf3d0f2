/*
 * Classifies the running operating system once from os.name and caches the result for later calls.
 */
package dsp.util;

import java.util.Locale;

/**
 * Detects the operating system from the os.name property.
 */
public class OsCheck {

	public enum OSType {
		Windows, MacOS, Linux, Other
	}

	private static OSType detected;

	public static OSType getOperatingSystemType() {
		if (detected == null) {
			String os = java.lang.System.getProperty("os.name", "generic").toLowerCase(Locale.ENGLISH);
			// Mac is checked before win because "darwin" contains "win"; "Mac OS X" lowercases and
			// matches mac.
			if (os.contains("mac") || os.contains("darwin")) {
				detected = OSType.MacOS;
			} else if (os.contains("win")) {
				detected = OSType.Windows;
			} else if (os.contains("nux")) {
				detected = OSType.Linux;
			} else {
				detected = OSType.Other;
			}
		}
		return detected;
	}
}
