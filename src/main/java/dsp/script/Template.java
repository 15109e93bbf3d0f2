/*
 * Fills a text template. Plain variables and row sets are stored first, then get walks the text:
 * it copies each row block once per stored row and substitutes ${name} placeholders through fill.
 * Row lookups fall back to the plain variables. The stored text is never changed, so get may be
 * called again after more variables are put.
 */
package dsp.script;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A text with variables "${name}" and row blocks. A row block is written
 * <pre>
 * ${rows:set}text with ${var}s${endrows:set}
 * </pre>
 * and is repeated once per row put into the row set, its variables taken from the row first and
 * then from the plain variables. Unset variables give empty text; a block without rows gives
 * nothing. Rows put for a set the text has no block for are ignored.
 */
public class Template {

	String text;
	Map<String, String> variables = new HashMap<String, String>();
	Map<String, List<Map<String, String>>> rows = new LinkedHashMap<String, List<Map<String, String>>>();

	public Template(String text) {
		this.text = text;
	}

	public Template(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		in.close();
		this.text = new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	public void putVariable(String name, String value) {
		variables.put(name, value);
	}

	/**
	 * Puts a variable into the last row of the set. A variable that the last row already has
	 * starts a new row, so a row is filled by putting its variables one after the other.
	 */
	public void putRowVariable(String rowSet, String var, String value) {
		List<Map<String, String>> set = rows.computeIfAbsent(rowSet, k -> new ArrayList<Map<String, String>>());
		// Putting a, b, then a again gives two rows, {a,b} and {a}, because the second a is
		// already in the last row.
		if (set.isEmpty() || set.get(set.size() - 1).containsKey(var)) set.add(new HashMap<String, String>());
		set.get(set.size() - 1).put(var, value);
	}

	/**
	 * @return the text with every block and variable filled in
	 */
	public String get() {
		StringBuilder out = new StringBuilder();
		int pos = 0;
		while (true) {
			// Only row blocks are located here; the text before, between and after them goes to
			// fill with no row, so only plain variables apply there.
			int start = text.indexOf("${rows:", pos);
			if (start == -1) break;
			int nameEnd = text.indexOf('}', start);
			String set = text.substring(start + 7, nameEnd);
			String endTag = "${endrows:" + set + "}";
			int end = text.indexOf(endTag, nameEnd);
			out.append(fill(text.substring(pos, start), null));
			String block = text.substring(nameEnd + 1, end);
			List<Map<String, String>> setRows = rows.get(set);
			if (setRows != null) for (Map<String, String> row : setRows) {
				out.append(fill(block, row));
			}
			// For ${rows:r}x${endrows:r} at the start, start is 0, nameEnd 8, the block is "x",
			// end is 10, and pos becomes 10 + 12 = 22, the text's length.
			pos = end + endTag.length();
		}
		out.append(fill(text.substring(pos), null));
		return out.toString();
	}

	private String fill(String part, Map<String, String> row) {
		StringBuilder out = new StringBuilder();
		int pos = 0;
		while (true) {
			int start = part.indexOf("${", pos);
			if (start == -1) break;
			int end = part.indexOf('}', start);
			// An opening ${ with no closing brace stops substitution, and the rest is copied
			// unchanged.
			if (end == -1) break;
			String name = part.substring(start + 2, end);
			// A row entry wins even when its value is null, because containsKey is checked; a null
			// value then appends nothing.
			String value = row != null && row.containsKey(name) ? row.get(name) : variables.get(name);
			out.append(part, pos, start);
			if (value != null) out.append(value);
			pos = end + 1;
		}
		out.append(part.substring(pos));
		return out.toString();
	}
}
