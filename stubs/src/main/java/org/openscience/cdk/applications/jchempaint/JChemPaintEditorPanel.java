package org.openscience.cdk.applications.jchempaint;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Stand-in for JChemPaint's editor panel (JChemPaint is on no registry). It is not a drawing
 * editor: the user types structures as SMILES, one per line, and the model reads them into
 * the molecule set of a CDK IChemModel.
 */
public class JChemPaintEditorPanel extends JPanel {

    private static final long serialVersionUID = 1L;
    private final JTextArea text = new JTextArea();
    private final JChemPaintModel model = new JChemPaintModel(text.getDocument());

    public JChemPaintEditorPanel() {
        super(new BorderLayout());
        add(new JLabel("Structures as SMILES, one per line:"), BorderLayout.NORTH);
        add(new JScrollPane(text), BorderLayout.CENTER);
    }

    public JChemPaintModel getJChemPaintModel() {
        return model;
    }
}
