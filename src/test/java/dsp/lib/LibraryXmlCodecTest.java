/*
 * Reads library descriptors with LibraryXmlCodec.load, passing null as its first argument. The
 * first test uses an inline document with two sections to check the name, type, section order and
 * the attributes of an item. The second reads the core descriptor shipped with LibraryManagerBase.
 */
package dsp.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

public class LibraryXmlCodecTest {

	@Test
	public void readsSectionsAndItemsOfADescriptor() throws Exception {
		String xml = "<library name=\"Mine\" type=\"User\">"
				+ "<section name=\"Filters\"><component name=\"Lp\" class=\"a.Lp\" icon=\"lp.png\" symbol=\"a.LpSymbol\"/></section>"
				+ "<section name=\"Bench\"><component name=\"Scope\" class=\"a.Scope\"/></section></library>";
		LibraryModel model = LibraryXmlCodec.load(null, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		assertEquals("Mine", model.getName());
		assertEquals(Library.LibraryType.User, model.getLibType());
		// Sections keep the order of the document, not alphabetical order.
		assertEquals("[Filters, Bench]", model.getSectionNames().toString());
		LibraryItem lp = model.getSection("Filters").iterator().next();
		assertEquals("a.Lp", lp.getComponentClazz());
		assertEquals("lp.png", lp.getComponentIcon());
		assertEquals("a.LpSymbol", lp.getComponentSymbol());
	}

	@Test
	public void coreDescriptorListsTheBuiltInComponents() throws Exception {
		LibraryModel model = LibraryXmlCodec.load(null, LibraryManagerBase.class.getResourceAsStream(LibraryManagerBase.CORE_DESCRIPTOR));
		int n = 0;
		// The items of all sections are summed, and the core descriptor is expected to list 8.
		for (String section : model.getSectionNames()) n += model.getSection(section).size();
		assertEquals(8, n);
	}
}
