/*
 * Builds the HTML for a function or struct reference page by appending sections to one
 * StringBuilder. The sections are a header with name, tribe, version and declaration, then the
 * parameter, return or member listing, then the body. Source text is HTML-escaped before link
 * scans it for #name references, so the anchors it adds are the only markup inside the code
 * blocks. Link lookups go through FunctionManager, which loads the public library on first use.
 */
package dsp.doc;

import dsp.func.Function;
import dsp.func.FunctionManager;
import dsp.func.ScriptCodeSource;
import dsp.func.Struct;
import dsp.gui.help.engine.func.FunctionUrlWrapper;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes the reference page (HTML body) of a library function or struct from its declaration,
 * its parameters or members and its code. Calls of other library functions link to their pages.
 */
public class DocGenerator {

	/**
	 * Group 1 is a tribe or a bare name, and group 2 is the name after a colon, e.g. "#t:f" gives
	 * t and f, while "#f" gives only f.
	 */
	private static final Pattern CALL = Pattern.compile("#(\\w+)(?::(\\w+))?");

	public static String generateDocs(Function f) {
		StringBuilder html = new StringBuilder();
		header(html, f, "Function");
		html.append("<h2>Parameters</h2>\n");
		members(html, f.getParams());
		// Only the return type is shown, because the return Param's name is just the function's
		// own name.
		html.append("<h2>Returns</h2>\n<p><code>").append(escape(f.getReturns().getType())).append("</code></p>\n");
		code(html, f);
		return html.toString();
	}

	public static String generateDocs(Struct s) {
		StringBuilder html = new StringBuilder();
		header(html, s, "Struct");
		html.append("<h2>Members</h2>\n");
		members(html, s.getMembers());
		code(html, s);
		return html.toString();
	}

	private static void header(StringBuilder html, ScriptCodeSource src, String kind) {
		html.append("<h1>").append(escape(src.getName())).append("</h1>\n");
		html.append("<p>").append(kind).append(" of the <b>").append(escape(src.getTribe())).append("</b> tribe, version ")
				.append(src.getVersion()).append(".</p>\n");
		html.append("<h2>Declaration</h2>\n<pre class=\"declaration\">").append(link(src, escape(src.getDeclaration().getRaw())))
				.append("</pre>\n");
	}

	private static void members(StringBuilder html, List<? extends ScriptCodeSource.Member> list) {
		// An empty list gives "None" instead of an empty table.
		if (list.isEmpty()) {
			html.append("<p>None</p>\n");
			return;
		}
		html.append("<table>\n<tr><th>Name</th><th>Type</th></tr>\n");
		for (ScriptCodeSource.Member m : list) {
			html.append("<tr><td>").append(escape(m.getName())).append("</td><td><code>").append(escape(m.getType()))
					.append("</code></td></tr>\n");
		}
		html.append("</table>\n");
	}

	private static void code(StringBuilder html, ScriptCodeSource src) {
		// The body is trimmed so that blank lines just inside the braces do not show in the block.
		html.append("<h2>Code</h2>\n<pre class=\"code\">").append(link(src, escape(src.getBody().getRaw().trim()))).append("</pre>\n");
	}

	/**
	 * Turns "#tribe:name" and "#name" (a name of the source's own tribe, else of any tribe) into
	 * links when they name a library function or struct.
	 */
	private static String link(ScriptCodeSource src, String text) {
		// Runs on text that is already escaped; escaping leaves '#', ':' and word characters
		// alone, so references still match.
		Matcher m = CALL.matcher(text);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			String url = null;
			try {
				// A qualified reference searches only that tribe. A bare name tries the source's
				// own tribe first, then every public tribe through the string lookups. In each
				// case a function wins over a struct of the same name.
				if (m.group(2) != null) {
					url = urlOf(FunctionManager.getFunction(m.group(1), m.group(2)), FunctionManager.getStruct(m.group(1), m.group(2)));
				} else {
					url = urlOf(FunctionManager.getFunction(src.getTribe(), m.group(1)), FunctionManager.getStruct(src.getTribe(), m.group(1)));
					if (url == null) {
						url = urlOf(FunctionManager.getFunction(m.group(1)), FunctionManager.getStruct(m.group(1)));
					}
				}
			} catch (Exception e) {
				// not a library name
			}
			// A failed or empty lookup keeps the text as it was; otherwise the whole match,
			// including '#' and the tribe, becomes the anchor text.
			String replacement = url == null ? m.group() : "<a href=\"" + url + "\">" + m.group() + "</a>";
			// quoteReplacement stops '$' and '\' in the text from being read as group references
			// by appendReplacement.
			m.appendReplacement(out, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(out);
		return out.toString();
	}

	private static String urlOf(Function f, Struct s) {
		if (f != null) {
			return new FunctionUrlWrapper(f).toUrlString();
		}
		if (s != null) {
			return new FunctionUrlWrapper(s).toUrlString();
		}
		return null;
	}

	public static String escape(String text) {
		// '&' is replaced first so the entities added by the later replacements are not escaped
		// again; single quotes are left as they are.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
