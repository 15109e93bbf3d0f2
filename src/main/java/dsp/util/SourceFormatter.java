/*
 * Reindents source line by line. Each line is scanned for braces outside literals and comments,
 * and closing braces at its start lower the depth before it is indented. The remaining opens and
 * closes set the depth for the next line, while block comment and text block state carries across
 * lines.
 */
package dsp.util;

/**
 * Tidies generated source: every line is indented with tabs by its brace depth, trailing blanks
 * are cut and runs of blank lines become one. Braces in strings, character literals, comments and
 * Java text blocks do not count, and text block lines are kept as they are. In C style,
 * preprocessor lines stay at the first column.
 */
public class SourceFormatter {

	public static String format(String src, boolean cStyle) {
		StringBuilder out = new StringBuilder();
		int depth = 0;
		boolean inBlockComment = false;
		boolean inTextBlock = false;
		boolean lastBlank = false;
		for (String line : src.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1)) {
			String trimmed = line.trim();
			if (inTextBlock) {
				out.append(line.replaceAll("\\s+$", "")).append('\n');
				// An odd count of triple quotes on the line means it holds the closing delimiter;
				// the line keeps its indentation and loses only trailing blanks.
				if (count(line, "\"\"\"") % 2 == 1) inTextBlock = false;
				continue;
			}
			if (trimmed.length() == 0) {
				if (!lastBlank) out.append('\n');
				lastBlank = true;
				continue;
			}
			lastBlank = false;

			// braces of this line, outside literals and comments
			int opens = 0, leadingCloses = 0, closes = 0;
			boolean leading = true;
			for (int i = 0; i < trimmed.length(); i++) {
				char ch = trimmed.charAt(i);
				if (inBlockComment) {
					if (trimmed.startsWith("*/", i)) {
						inBlockComment = false;
						i++;
					}
					continue;
				}
				if (trimmed.startsWith("//", i)) break;
				if (trimmed.startsWith("/*", i)) {
					inBlockComment = true;
					i++;
					continue;
				}
				if (trimmed.startsWith("\"\"\"", i)) {
					inTextBlock = true;
					break;
				}
				if (ch == '"' || ch == '\'') {
					for (i++; i < trimmed.length() && trimmed.charAt(i) != ch; i++) {
						// A backslash skips the next character, so an escaped quote does not end
						// the literal.
						if (trimmed.charAt(i) == '\\') i++;
					}
					leading = false;
					continue;
				}
				if (ch == '{') {
					opens++;
					leading = false;
				} else if (ch == '}') {
					// Closing braces before any other code dedent the line itself; parentheses and
					// semicolons do not end that leading part. For "} else {" at depth 2, the line
					// is indented once and leaves depth 2.
					if (leading) leadingCloses++;
					else closes++;
				} else if (!Character.isWhitespace(ch) && ch != ')' && ch != ';') leading = false;
			}
			depth = Math.max(0, depth - leadingCloses);
			if (!(cStyle && trimmed.startsWith("#"))) {
				for (int i = 0; i < depth; i++) out.append('\t');
			}
			out.append(trimmed).append('\n');
			depth = Math.max(0, depth + opens - closes);
		}
		return out.toString();
	}

	private static int count(String s, String what) {
		int n = 0;
		for (int i = s.indexOf(what); i != -1; i = s.indexOf(what, i + what.length())) n++;
		return n;
	}
}
