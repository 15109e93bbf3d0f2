/*
 * Lets an element carry a label for export, alone or joined with the labels of its enclosing
 * graphs.
 */
package dsp.graph;

/**
 * Something that carries a label when it is exported.
 */
public interface Exportable {

	void setExportLabel(String label);

	String getExportLabel();

	/** The export label with those of the enclosing graphs. */
	String getExportLabelHierarchy();
}
