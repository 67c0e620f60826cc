/*
 * Checks CraftCommons on small SMILES molecules. Preprocessing must annotate a copy and leave the
 * input alone, and an unordered benzene must get Kekulé bonds and round-trip through InChI.
 * Property stripping and root-cause messages must behave as documented.
 */
package com.talleto.craft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

public class CraftCommonsTest {

    private final CraftCommons cc = CraftCommons.getInstance();
    private final SmilesParser sp = new SmilesParser(SilentChemObjectBuilder.getInstance());

    @Test
    public void preProcessSetsQueryPropertiesOnCopy() throws Exception {
        IAtomContainer phenol = sp.parseSmiles("Oc1ccccc1");
        IAtomContainer p = cc.preProcessMolecule(phenol);
        assertNotSame(phenol, p);
        IAtom o = p.getAtom(0);
        IAtom ipso = p.getAtom(1);
        // For the oxygen, one single bond to the ring plus one implicit hydrogen gives
        // connectivity 2 and valency 2. Its hydrogen count of 1 comes from that implicit hydrogen,
        // since no H atom is attached.
        assertEquals(Integer.valueOf(2), o.getProperty("CRAFT.AtomConnectivity"));
        assertEquals(Integer.valueOf(2), o.getProperty("CRAFT.AtomValency"));
        assertEquals(Integer.valueOf(1), o.getProperty("CRAFT.ExplicitHydrogenCount"));
        assertEquals(Integer.valueOf(0), o.getProperty("CRAFT.RingMembership"));
        // The oxygen is not aromatic, so computeQueryProperties marks it aliphatic.
        assertTrue(o.getFlag(CDKConstants.ISALIPHATIC));
        assertTrue(ipso.getFlag(CDKConstants.ISAROMATIC) && ipso.getFlag(CDKConstants.ISINRING));
        // With Kekulé orders, the ipso carbon has one double and two single bonds, 2+1+1 = 4, and
        // no implicit hydrogen; it lies in the single SSSR ring.
        assertEquals(Integer.valueOf(4), ipso.getProperty("CRAFT.AtomValency"));
        assertEquals(Integer.valueOf(1), ipso.getProperty("CRAFT.RingMembership"));
        // The input carries no annotation, so the work was done on the clone.
        assertNull(phenol.getAtom(0).getProperty("CRAFT.AtomConnectivity"));
    }

    @Test
    public void inchiRoundTripAndBondSystem() throws Exception {
        IAtomContainer benzene = sp.parseSmiles("c1ccccc1");
        // Clears the orders and aromatic flags, so deduceBondSystem must rebuild everything from
        // the unset orders.
        for (IBond b : benzene.bonds()) {
            b.setOrder(IBond.Order.UNSET);
            b.setIsAromatic(false);
        }
        assertSame(benzene, cc.deduceBondSystem(benzene));
        int doubles = 0;
        for (IBond b : benzene.bonds()) {
            doubles += IBond.Order.DOUBLE == b.getOrder() ? 1 : 0;
        }
        // Kekulé benzene has three double bonds among its six bonds.
        assertEquals(3, doubles);
        // Passing true adds implicit hydrogens to a clone, which yields the C6H6 formula.
        String inchi = cc.generateInchi(benzene, true);
        assertEquals("InChI=1S/C6H6/c1-2-4-6-5-3-1/h1-6H", inchi);
        assertEquals(6, cc.parseInchi(inchi).getAtomCount());
        // An unreadable InChI comes back as null rather than as an exception.
        assertNull(cc.parseInchi("InChI=1S/garbage"));
    }

    @Test
    public void stripAndRootCause() throws Exception {
        IAtomContainer m = sp.parseSmiles("CCO");
        m.setProperty("x", 1);
        m.getAtom(0).setProperty("y", 2);
        // The set argument is ignored, so null is accepted.
        assertSame(m, cc.stripAllProperties(m, null));
        assertTrue(m.getProperties().isEmpty() && m.getAtom(0).getProperties().isEmpty());
        Exception e = new RuntimeException("outer", new IllegalStateException("inner"));
        // Empty text yields only the innermost message, with no leading newline.
        assertEquals("inner", cc.getRootCauseExceptionMessage(e, ""));
        assertEquals("Check:\ninner", cc.getRootCauseExceptionMessage(e, "Check:"));
        // A cause without a message falls back to its class name, so the result is not empty.
        assertFalse(cc.getRootCauseExceptionMessage(new Exception(), "").isEmpty());
    }
}
