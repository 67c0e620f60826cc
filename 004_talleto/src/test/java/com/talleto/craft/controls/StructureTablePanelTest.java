/*
 * Builds a StructureTablePanel over three molecules and checks the titles it gives them. It also
 * checks that the selection follows calls made on the panel and on its molecule list.
 */
package com.talleto.craft.controls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomContainerSet;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

public class StructureTablePanelTest {

    @Test
    public void listsMoleculesAndSelection() throws Exception {
        SmilesParser sp = new SmilesParser(SilentChemObjectBuilder.getInstance());
        IAtomContainerSet set = SilentChemObjectBuilder.getInstance().newInstance(IAtomContainerSet.class);
        for (String s : new String[] {"CCO", "c1ccccc1", "CC(=O)O"}) {
            set.addAtomContainer(sp.parseSmiles(s));
        }
        StructureTablePanel panel = new StructureTablePanel(set);
        panel.setSize(500, 300);
        panel.doLayout();
        // Titles are numbered from 1 in set order and padded to four digits.
        assertArrayEquals(new String[] {"Molecule 0001", "Molecule 0002", "Molecule 0003"},
                panel.getMolecules().getTitles().toArray());
        // Nothing is selected at first.
        assertEquals(0, panel.getSelection().size());

        // Index 1 is the second molecule, benzene, whose title is Molecule 0002.
        panel.setSelection(1);
        StructureListModel selection = panel.getSelection();
        assertEquals(1, selection.size());
        IAtomContainer benzene = set.getAtomContainer(1);
        // The selection hands out the very object held in the set, not a copy.
        assertSame(benzene, selection.getMolecule("Molecule 0002"));

        // Selecting on the list component directly also changes getSelection; the interval 0 to 2
        // is inclusive, so all three are selected.
        panel.jlMolecules.setSelectionInterval(0, 2);
        assertEquals(3, panel.getSelection().getTitles().size());
    }
}
