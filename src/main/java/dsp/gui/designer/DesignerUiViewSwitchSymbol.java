/*
 * A view switch adds no behaviour of its own; it is displayed and edited through the inherited
 * container symbol.
 */
package dsp.gui.designer;

/**
 * The container of a view switch (tab container): shown and edited like any container.
 */
public class DesignerUiViewSwitchSymbol extends DesignerContainerSymbol {

	public DesignerUiViewSwitchSymbol(DesignerView designerView) {
		super(designerView);
	}
}
