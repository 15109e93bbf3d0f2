/*
 * Static helpers in three groups: turning display names into C-style, upper-case or camel-case
 * identifiers; finding, reading, writing and copying files; and closing streams while ignoring
 * failures. The name helpers work one character at a time and depend only on their argument, and
 * capitaliseC builds on cify. The file writers create any missing parent folders first. Text is
 * always read and written as UTF-8, so loadFile gives back exactly what saveFile(File, String)
 * wrote.
 */
package dsp.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Objects;
import java.util.Set;

/**
 * Static helpers for names, files and streams.
 */
public class Util {

	/**
	 * C identifier from a name: letters and digits are kept, everything else becomes '_', all lower
	 * case. For example "All-pass filter" gives "all_pass_filter".
	 */
	public static String cify(String name) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);
			// Character.isLetterOrDigit accepts any Unicode letter or digit, so accented letters
			// pass through. Spaces, hyphens and dots each become one '_'.
			if (Character.isLetterOrDigit(ch)) sb.append(ch);
			else sb.append('_');
		}
		return sb.toString().toLowerCase();
	}

	/**
	 * Camel case identifier from a name: whitespace is dropped and capitalises the next letter or
	 * digit, other characters that are not letters or digits become '_'.
	 */
	public static String jify(String name) {
		StringBuilder sb = new StringBuilder();
		boolean nextCharCap = false;
		for (int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);
			// Whitespace writes nothing and only arms the flag. The flag stays armed past '_'
			// characters, so "a -b" gives "a_B". The first character is raised only when
			// whitespace comes before it, so "low pass" gives "lowPass".
			if (Character.isWhitespace(ch)) nextCharCap = true;
			else if (Character.isLetterOrDigit(ch)) {
				if (nextCharCap) {
					sb.append(Character.toUpperCase(ch));
					nextCharCap = false;
				} else sb.append(ch);
			} else sb.append('_');
		}
		return sb.toString();
	}

	/**
	 * Upper case C identifier from a name, e.g. "Mod Beta" gives "MOD_BETA".
	 */
	public static String capitaliseC(String name) {
		return cify(name).toUpperCase();
	}

	/**
	 * The string with its first character in upper case.
	 */
	public static String capitalize(String s) {
		if (s == null || s.isEmpty()) {
			return s;
		}
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	/**
	 * Null-safe equality.
	 */
	public static boolean compare(Object a, Object b) {
		return Objects.equals(a, b);
	}

	/**
	 * The name without its last extension, e.g. "song.dsp" gives "song".
	 */
	public static String removeExtension(String name) {
		int dot = name.lastIndexOf('.');
		int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		// A dot at or before the first character of the last path segment is not taken as an
		// extension. So "dir/.hidden" (sep 3, dot 4) and "notes" (dot -1, sep -1) come back whole,
		// while "a/b.c" gives "a/b".
		if (dot <= sep + 1) {
			return name;
		}
		return name.substring(0, dot);
	}

	/**
	 * Finds the file in the search paths: first as the path given, then by its bare file name.
	 * Returns null when no search path holds it.
	 */
	public static File getResourceFile(Set<String> searchPaths, String name) {
		if (searchPaths == null || name == null) {
			return null;
		}
		String baseName = new File(name).getName();
		// Paths are tried in the set's iteration order. Each path is checked for the full relative
		// name before the bare name, so "fx/echo.wav" under a path wins over "echo.wav" found by
		// its base name in that same path.
		for (String path : searchPaths) {
			File f = new File(path, name);
			if (f.exists()) {
				return f;
			}
			f = new File(path, baseName);
			if (f.exists()) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Copies the file, creating the target folder when needed.
	 */
	public static void copyFile(File from, File to) throws IOException {
		// Taking the absolute form first gives a bare name such as "out.txt" the working folder as
		// its parent instead of null.
		File parent = to.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		// REPLACE_EXISTING overwrites an older target instead of failing with
		// FileAlreadyExistsException.
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static void copyFile(String from, String to) throws IOException {
		copyFile(new File(from), new File(to));
	}

	public static String loadFile(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	public static String loadFile(String file) throws IOException {
		return loadFile(new File(file));
	}

	public static void saveFile(File file, String content) throws IOException {
		saveFile(file, content.getBytes(StandardCharsets.UTF_8));
	}

	public static void saveFile(File file, byte[] content) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		// FileOutputStream truncates an existing file, and the try block closes the stream even
		// when write fails.
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(content);
		}
	}

	public static void closeQuietly(Closeable c) {
		// A null argument does nothing, and an IOException from close is dropped; other exceptions
		// still propagate to the caller.
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			// nothing to do
		}
	}
}
