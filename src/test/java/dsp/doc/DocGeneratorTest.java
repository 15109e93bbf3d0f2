/*
 * Checks the HTML page generated for library functions: it lists each parameter in a table row,
 * shows the array return type, and links calls of other library functions to their pages.
 */
package dsp.doc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dsp.func.FunctionManager;

import org.junit.jupiter.api.Test;

class DocGeneratorTest {

	@Test
	void pageNamesTheParameters() throws Exception {
		String html = DocGenerator.generateDocs(FunctionManager.getFunction("iir", "bpcoefs"));
		// Each name is also the assertion message, so a failure reports which parameter is
		// missing.
		for (String param : new String[] { "res", "fs", "gb", "q", "f" }) {
			assertTrue(html.contains("<tr><td>" + param + "</td>"), param);
		}
		assertTrue(html.contains("<code>float[]</code>"));
	}

	@Test
	void callsOfLibraryFunctionsLinkToTheirPages() throws Exception {
		String html = DocGenerator.generateDocs(FunctionManager.getFunction("window", "hanningwindow"));
		assertTrue(html.contains("<a href=\"func://content/function/window/hanning/1\">#window:hanning</a>"));
		assertTrue(html.contains("= #makeFloat("));
	}
}
