package com.talleto.craft;

import java.awt.Dimension;
import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.log4j.Logger;
import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.applications.jchempaint.JChemPaintEditorPanel;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.inchi.InChIGenerator;
import org.openscience.cdk.inchi.InChIGeneratorFactory;
import org.openscience.cdk.inchi.InChIToStructure;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomContainerSet;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemFile;
import org.openscience.cdk.interfaces.IChemObject;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.interfaces.IRingSet;
import org.openscience.cdk.io.ISimpleChemObjectReader;
import org.openscience.cdk.io.MDLRXNV2000Reader;
import org.openscience.cdk.io.ReaderFactory;
import org.openscience.cdk.io.iterator.IteratingSMILESReader;
import org.openscience.cdk.tools.CDKHydrogenAdder;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;
import org.openscience.cdk.tools.manipulator.ChemFileManipulator;
import org.openscience.cdk.tools.manipulator.ReactionManipulator;

import io.github.dan2097.jnainchi.InchiStatus;

/**
 * Structure handling shared by the CRAFT parts: InChI, bond systems, the normalisation done
 * before and after rules are applied, query properties, structure files and the embeddable
 * editor. A singleton, reached through getInstance().
 */
public class CraftCommons {

    private static CraftCommons INSTANCE = null;
    private Logger log = Logger.getLogger(CraftCommons.class);

    private CraftCommons() {
    }

    public static synchronized CraftCommons getInstance() {
        if (null == INSTANCE) {
            INSTANCE = new CraftCommons();
        }
        return INSTANCE;
    }

    /**
     * @return the caller's text, followed on a new line by the message of the innermost cause
     */
    public String getRootCauseExceptionMessage(Throwable t, String text) {
        Throwable root = t;
        while (null != root.getCause() && root != root.getCause()) {
            root = root.getCause();
        }
        String msg = null != root.getMessage() ? root.getMessage() : root.getClass().getName();
        return (null == text || text.length() == 0) ? msg : text + "\n" + msg;
    }

    /**
     * Removes the properties of the molecule, its atoms and its bonds, in place.
     * @return the same molecule
     */
    public IAtomContainer stripAllProperties(IAtomContainer mol) {
        mol.setProperties(null);
        for (IAtom a : mol.atoms()) {
            a.setProperties(null);
        }
        for (IBond b : mol.bonds()) {
            b.setProperties(null);
        }
        return mol;
    }

    /**
     * As {@link #stripAllProperties(IAtomContainer)}; the molecule stays in its set.
     * @return the same molecule
     */
    public IAtomContainer stripAllProperties(IAtomContainer mol, IAtomContainerSet set) {
        return stripAllProperties(mol);
    }

    /**
     * @param addImplicitHydrogens type the atoms of a copy and add the implicit hydrogens first
     * @return the standard InChI, or null if none could be made
     */
    public String generateInchi(IAtomContainer mol, boolean addImplicitHydrogens) throws CDKException {
        IAtomContainer m = mol;
        if (addImplicitHydrogens) {
            try {
                m = mol.clone();
            } catch (CloneNotSupportedException e) {
                throw new CDKException("Could not clone molecule", e);
            }
            addImplicitHydrogens(m);
        }
        InChIGenerator gen = InChIGeneratorFactory.getInstance().getInChIGenerator(m);
        if (InchiStatus.SUCCESS != gen.getStatus() && InchiStatus.WARNING != gen.getStatus()) {
            log.debug("No InChI: " + gen.getMessage());
            return null;
        }
        return gen.getInchi();
    }

    /**
     * @return the molecule of the InChI, or null if it cannot be read; built like the products it
     *         becomes (org.openscience.cdk.AtomContainer, serialisable)
     */
    public IAtomContainer parseInchi(String inchi) throws CDKException {
        InChIToStructure its = InChIGeneratorFactory.getInstance().getInChIToStructure(inchi,
                DefaultChemObjectBuilder.getInstance());
        if (InchiStatus.SUCCESS != its.getStatus() && InchiStatus.WARNING != its.getStatus()) {
            return null;
        }
        return its.getAtomContainer();
    }

    /**
     * Gives the bonds of the aromatic systems, and bonds without an order, Kekulé orders, in place.
     * @return the same molecule
     */
    public IAtomContainer deduceBondSystem(IAtomContainer mol) {
        for (IBond b : mol.bonds()) {
            if (null == b.getOrder() || IBond.Order.UNSET == b.getOrder()) {
                b.setIsAromatic(true);
                b.getBegin().setIsAromatic(true);
                b.getEnd().setIsAromatic(true);
            }
        }
        for (IAtom a : mol.atoms()) {
            if (null == a.getImplicitHydrogenCount()) {
                a.setImplicitHydrogenCount(0);
            }
        }
        try {
            Kekulization.kekulize(mol);
        } catch (CDKException e) {
            log.warn("Could not deduce bond system: " + e.getMessage());
        }
        return mol;
    }

    /**
     * Normalises a copy of the molecule before hashing and matching: atom types, aromaticity and
     * the query properties.
     * @return the normalised copy
     */
    public IAtomContainer preProcessMolecule(IAtomContainer mol) {
        IAtomContainer m = mol;
        try {
            m = mol.clone();
            computeQueryProperties(m);
        } catch (Exception e) {
            log.warn("Could not preprocess molecule: " + e.getMessage());
        }
        return m;
    }

    /**
     * Cleans a product: the ring and aromatic flags and atom types are perceived again.
     * @return the product, or null for a product without atoms
     */
    public IAtomContainer postProcessMolecule(IAtomContainer mol) throws CDKException {
        if (null == mol || 0 == mol.getAtomCount()) {
            return null;
        }
        for (IAtom a : mol.atoms()) {
            a.setFlag(CDKConstants.ISAROMATIC, false);
            a.setFlag(CDKConstants.ISINRING, false);
            a.setFlag(CDKConstants.ISALIPHATIC, false);
        }
        for (IBond b : mol.bonds()) {
            b.setFlag(CDKConstants.ISAROMATIC, false);
            b.setFlag(CDKConstants.ISINRING, false);
            b.setFlag(CDKConstants.ISALIPHATIC, false);
        }
        computeQueryProperties(mol);
        return mol;
    }

    /**
     * Sets the atom properties CRAFT.AtomConnectivity (X), CRAFT.AtomValency (v),
     * CRAFT.ExplicitHydrogenCount (H) and CRAFT.RingMembership (R), and the ISINRING, ISAROMATIC
     * and ISALIPHATIC flags of atoms and bonds, that the query annotations read.
     */
    public void computeQueryProperties(IAtomContainer mol) throws CDKException {
        AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(mol);
        Cycles.markRingAtomsAndBonds(mol);
        Aromaticity.cdkLegacy().apply(mol);
        IRingSet sssr = Cycles.sssr(mol).toRingSet();
        for (IAtom a : mol.atoms()) {
            int implicitH = null == a.getImplicitHydrogenCount() ? 0 : a.getImplicitHydrogenCount();
            int h = implicitH;
            for (IAtom n : mol.getConnectedAtomsList(a)) {
                if ("H".equals(n.getSymbol())) {
                    h++;
                }
            }
            int valency = implicitH;
            for (IBond b : mol.getConnectedBondsList(a)) {
                valency += (null == b.getOrder() || IBond.Order.UNSET == b.getOrder()) ? 1 : b.getOrder().numeric();
            }
            a.setProperty("CRAFT.AtomConnectivity", mol.getConnectedBondsCount(a) + implicitH);
            a.setProperty("CRAFT.AtomValency", valency);
            a.setProperty("CRAFT.ExplicitHydrogenCount", h);
            a.setProperty("CRAFT.RingMembership", sssr.getRings(a).getAtomContainerCount());
            a.setFlag(CDKConstants.ISALIPHATIC, !a.getFlag(CDKConstants.ISAROMATIC));
        }
        for (IBond b : mol.bonds()) {
            b.setFlag(CDKConstants.ISALIPHATIC, !b.getFlag(CDKConstants.ISAROMATIC));
        }
    }

    /**
     * @return an editor panel, already sized to the given dimension
     */
    public JChemPaintEditorPanel getEmbeddableEditor(Dimension size, boolean b1, boolean b2, boolean b3, boolean b4, boolean b5) {
        JChemPaintEditorPanel editor = new JChemPaintEditorPanel();
        editor.setPreferredSize(size);
        editor.setBounds(0, 0, size.width, size.height);
        return editor;
    }

    /**
     * Reads the molecules of a structure file: MDL mol/SDF, RXN or RD (the molecules of the
     * reactions), SMILES (.smi, .smiles) or CML, built as the legacy containers the callers cast to.
     * @return the molecules, or null when the file cannot be read or holds none
     */
    public IAtomContainerSet loadFile(Frame parent, File file) {
        IAtomContainerSet set = DefaultChemObjectBuilder.getInstance().newInstance(IAtomContainerSet.class);
        String name = file.getName().toLowerCase();
        try {
            if (name.endsWith(".smi") || name.endsWith(".smiles")) {
                IteratingSMILESReader r = new IteratingSMILESReader(new FileReader(file), DefaultChemObjectBuilder.getInstance());
                while (r.hasNext()) {
                    set.addAtomContainer(r.next());
                }
                r.close();
            } else if (name.endsWith(".rd") || name.endsWith(".rdf")) {
                String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                String[] blocks = text.split("\\$RFMT[^\n]*\n");
                for (int i = 1; i < blocks.length; i++) {
                    String rxn = blocks[i].split("\n\\$DTYPE")[0];
                    MDLRXNV2000Reader r = new MDLRXNV2000Reader(new StringReader(rxn));
                    addReaction(set, r.read(DefaultChemObjectBuilder.getInstance().newInstance(IReaction.class)));
                    r.close();
                }
            } else {
                InputStream in = new FileInputStream(file);
                ISimpleChemObjectReader r = new ReaderFactory().createReader(in);
                if (null == r) {
                    in.close();
                    return null;
                }
                IChemObject read;
                if (r.accepts(IChemFile.class)) {
                    read = r.read(DefaultChemObjectBuilder.getInstance().newInstance(IChemFile.class));
                } else {
                    read = r.read(DefaultChemObjectBuilder.getInstance().newInstance(IReaction.class));
                }
                r.close();
                if (read instanceof IReaction) {
                    addReaction(set, (IReaction) read);
                } else {
                    for (IAtomContainer ac : ChemFileManipulator.getAllAtomContainers((IChemFile) read)) {
                        set.addAtomContainer(ac);
                    }
                }
            }
        } catch (Exception e) {
            log.error("Could not read " + file, e);
            return null;
        }
        return 0 == set.getAtomContainerCount() ? null : set;
    }

    private void addReaction(IAtomContainerSet set, IReaction reaction) {
        for (IAtomContainer ac : ReactionManipulator.getAllAtomContainers(reaction)) {
            set.addAtomContainer(ac);
        }
    }

    private void addImplicitHydrogens(IAtomContainer m) throws CDKException {
        AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(m);
        CDKHydrogenAdder adder = CDKHydrogenAdder.getInstance(m.getBuilder());
        for (IAtom a : m.atoms()) {
            if (null != a.getAtomTypeName() && !"X".equals(a.getAtomTypeName())) {
                adder.addImplicitHydrogens(m, a);
            }
        }
    }
}
