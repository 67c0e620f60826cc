package org.openscience.cdk.applications.jchempaint;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.openscience.cdk.exception.InvalidSmilesException;
import org.openscience.cdk.interfaces.IAtomContainerSet;
import org.openscience.cdk.interfaces.IChemModel;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

/**
 * Stand-in for JChemPaint's editor model (JChemPaint is on no registry): the chem model of the
 * structures typed into a JChemPaintEditorPanel, one SMILES per line.
 */
public class JChemPaintModel {

    private final Document document;

    JChemPaintModel(Document document) {
        this.document = document;
    }

    /**
     * @return a chem model whose molecule set holds one molecule per line that parses; lines
     *         that are not valid SMILES are left out
     */
    public IChemModel getChemModel() {
        IChemObjectBuilder builder = SilentChemObjectBuilder.getInstance();
        IChemModel chemModel = builder.newInstance(IChemModel.class);
        IAtomContainerSet set = builder.newInstance(IAtomContainerSet.class);
        SmilesParser sp = new SmilesParser(builder);
        String text;
        try {
            text = document.getText(0, document.getLength());
        } catch (BadLocationException e) {
            text = "";
        }
        for (String line : text.split("\n")) {
            if (line.trim().length() > 0) {
                try {
                    set.addAtomContainer(sp.parseSmiles(line.trim()));
                } catch (InvalidSmilesException e) {
                    System.err.println("Not a SMILES: " + line);
                }
            }
        }
        chemModel.setMoleculeSet(set);
        return chemModel;
    }
}
