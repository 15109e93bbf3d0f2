package dsp.gui.help.engine.func;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dsp.func.FunctionManager;

import org.junit.jupiter.api.Test;

class FunctionUrlWrapperTest {

	@Test
	void functionUrlWithVersionRoundTrips() throws Exception {
		String url = new FunctionUrlWrapper(FunctionManager.getFunction("iir", "bpexec")).toUrlString();
		FunctionUrlWrapper w = new FunctionUrlWrapper(url);
		assertTrue(w.isDocumentUrl());
		assertFalse(w.isStruct());
		assertTrue(w.hasVersion());
		assertEquals("iir", w.getTribe());
		assertEquals("bpexec", w.getName());
		assertEquals(1, w.getVersion());
		assertEquals(url, w.toUrlString());
	}

	@Test
	void structUrlWithoutVersion() throws Exception {
		FunctionUrlWrapper w = new FunctionUrlWrapper("func://content/struct/fft/fftprecomp#members");
		assertTrue(w.isDocumentUrl());
		assertTrue(w.isStruct());
		assertFalse(w.hasVersion());
		assertEquals("fftprecomp", w.getName());
		// The "#members" fragment is not part of the rebuilt URL.
		assertEquals("func://content/struct/fft/fftprecomp", w.toUrlString());
	}

	@Test
	void otherPathsAreDocFiles() throws Exception {
		FunctionUrlWrapper w = new FunctionUrlWrapper("func://content/css/site.css");
		assertTrue(w.isSearchUrl());
		assertEquals("css/site.css", w.getPath());
	}
}
