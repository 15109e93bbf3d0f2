/*
 * Checks how SchematicModel names added components and the round trip through backupToString and
 * restoreFromString.
 */
package dsp.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dsp.graph.components.Phaseformer;
import dsp.graph.components.Waveformer;

import org.junit.jupiter.api.Test;

class SchematicModelTest {

	@Test
	void namesComponentsUniquelyAndRestoresABackup() throws Exception {
		SchematicModel m = new SchematicModel();
		Phaseformer p1 = new Phaseformer("Osc");
		Phaseformer p2 = new Phaseformer("Osc");
		Waveformer w = new Waveformer("");
		m.addComponent(p1);
		m.addComponent(p2);
		m.addComponent(w);
		// The first "Osc" keeps its name and the second gets "Osc1". A component with an empty
		// name gets its type name plus 1, "Waveformer1".
		assertEquals("Osc", p1.getAssignedName());
		assertEquals("Osc1", p2.getAssignedName());
		assertEquals("Waveformer1", w.getAssignedName());

		m.connect(p1.getOutputPort("Phase"), w.getInputPort("Phase"));
		// The backup is taken while all three components exist and p1 feeds w. After the wire and
		// p2 are removed, restoring must bring both back, so the components are looked up again by
		// name.
		String backup = m.backupToString();
		m.disconnect(w.getInputPort("Phase"), p1.getOutputPort("Phase"));
		m.removeComponent(p2);
		assertNull(m.getGraph().getSource(w.getInputPort("Phase")));

		m.restoreFromString(backup);
		assertEquals(3, m.getGraph().getComponents().size());
		Waveformer w2 = (Waveformer) m.getGraph().getComponent("Waveformer1");
		assertEquals(m.getGraph().getComponent("Osc").getOutputPort("Phase"), m.getGraph().getSource(w2.getInputPort("Phase")));
	}
}
