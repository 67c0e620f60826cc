/*
 * Checks that HashCode.calculateForMolecule depends on the structure rather than on how it was
 * written. A different atom order, and aromatic versus Kekulé notation, give the same code, while
 * an isomer of the same formula does not.
 */
package com.talleto.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

public class HashCodeTest {

    private static IAtomContainer mol(String smiles) throws Exception {
        return new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(smiles);
    }

    @Test
    public void sameStructureGivesSameCode() throws Exception {
        String ethanol = HashCode.calculateForMolecule(mol("CCO"), true);
        assertEquals(ethanol, HashCode.calculateForMolecule(mol("OCC"), true));
        assertEquals(HashCode.calculateForMolecule(mol("c1ccccc1"), true),
                HashCode.calculateForMolecule(mol("C1=CC=CC=C1"), false));
        // Dimethyl ether shares ethanol's formula C2H6O but has a different connectivity, so its
        // code must differ.
        assertNotEquals(ethanol, HashCode.calculateForMolecule(mol("COC"), true));
        // The code is upper-case hexadecimal, 41 to 48 characters long.
        assertTrue(ethanol.matches("[0-9A-F]{41,48}"));
    }
}
