/*
 * design() builds a model with every resource kind (bitmap, font, colour, gradient, control tag)
 * and a view nested one container deep. The first test writes it with backupToStream and reads it
 * back with restoreFromStream. It compares the whole serialized text and spot-checks values. The
 * second test checks that copy gives the same text but shares no view objects.
 */
package dsp.gui.designer.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dsp.gui.designer.model.classes.cknob;
import dsp.gui.designer.model.classes.ctextlabel;
import dsp.gui.designer.model.classes.cviewcontainer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.jupiter.api.Test;

class VstGuiModelTest {

	private static VstGuiModel design() {
		VstGuiModel m = new VstGuiModel();
		bitmap b = new bitmap();
		b.setName("knob");
		b.setPath("knob.png");
		m.getBitmaps().add(b);
		font f = new font();
		f.setName("label");
		f.setFontname("Arial");
		f.setSize("12");
		m.getFonts().add(f);
		// The colour is given with no alpha and reads back below as #FF8000FF, with full alpha
		// added.
		m.getColors().add(VstGuiModel.createColorResource("accent", javafx.scene.paint.Color.web("#FF8000")));
		gradient g = new gradient();
		g.setName("fade");
		g.color1.setValue("#000000FF");
		g.color2.setValue("#FFFFFFFF");
		g.setStart1("0");
		g.setStart2("1");
		m.getGradients().add(g);
		controltag t = new controltag();
		t.setName("gain");
		m.setControlTags(List.of(t));

		cviewcontainer root = m.getContainers().get(0);
		cknob k = new cknob();
		k.setControltag("gain");
		k.setOrigin("10,20");
		k.setBitmap("knob");
		root.addView(k);
		cviewcontainer inner = new cviewcontainer();
		inner.setOrigin("100,0");
		ctextlabel label = new ctextlabel();
		// The title holds an ampersand, angle brackets and quotes, so the round trip exercises XML
		// escaping of attribute text.
		label.setTitle("Gain & <\"Level\">");
		label.setFont("label");
		inner.addView(label);
		root.addView(inner);
		return m;
	}

	@Test
	void savedDesignLoadsBackTheSame() throws Exception {
		VstGuiModel m = design();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		m.backupToStream(out);

		VstGuiModel loaded = new VstGuiModel();
		loaded.restoreFromStream(new ByteArrayInputStream(out.toByteArray()));

		// The reloaded model must serialize to exactly the text that was written, decoded as
		// UTF-8.
		assertEquals(out.toString("UTF-8"), loaded.backupToString());
		cviewcontainer root = loaded.getContainers().get(0);
		cknob k = (cknob) root.getViews().get(0);
		assertEquals("gain", k.getControltag());
		assertEquals("10,20", k.getOrigin());
		ctextlabel label = (ctextlabel) ((cviewcontainer) root.getViews().get(1)).getViews().get(0);
		assertEquals("Gain & <\"Level\">", label.getTitle());
		assertEquals("Arial", loaded.findFont("label").getFontname());
		assertEquals("#FF8000FF", loaded.findColor("accent").toHashHex());
		assertEquals("gain", loaded.getControlTags().get(0).getName());
		// The gradient's second colour is written as a color-stop with its rgba and start
		// attributes.
		assertTrue(loaded.backupToString().contains("<color-stop rgba=\"#FFFFFFFF\" start=\"1\" />"));
	}

	@Test
	void copyIsDeep() {
		VstGuiModel m = design();
		VstGuiModel c = m.copy();
		assertEquals(m.backupToString(), c.backupToString());

		view copied = c.getContainers().get(0).getViews().get(0);
		assertNotSame(m.getContainers().get(0).getViews().get(0), copied);
		// Moving the copy's knob must leave the original at 10,20, which shows the views were
		// duplicated and not shared.
		copied.setOrigin("0,0");
		assertEquals("10,20", m.getContainers().get(0).getViews().get(0).getOrigin());
	}
}
