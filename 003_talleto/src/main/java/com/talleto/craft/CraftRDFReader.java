/*
 * Turns an MDL RD file of reactions into a CDK reaction set, one reaction per $RFMT block. All
 * parsing pulls lines in order from one shared LineNumberReader. read hands off to readReaction,
 * which walks the block tags, passes each $RFMT block to parseReaction, and attaches the
 * $DTYPE/$DATUM pairs that follow to the most recent reaction. parseReaction reads a header, a
 * counts line and the reactant and product molfiles through parseMolecule, judges 2D layout with
 * has2DCoordinates, and maps reactant atoms to product atoms that share an ID. Molfiles embedded
 * in data fields become agents tagged with a role, and setField merges repeated field keys.
 */
package com.talleto.craft;

import com.talleto.metis.db.MoleculeValue;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.vecmath.Point2d;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.AtomContainer;
import org.openscience.cdk.Reaction;
import org.openscience.cdk.ReactionSet;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IChemObject;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IMapping;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.interfaces.IReactionSet;
import org.openscience.cdk.io.ISimpleChemObjectReader;
import org.openscience.cdk.io.MDLReader;

/**
 * Parses MDL RXN and RD files
 *
 */
public class CraftRDFReader
{

    /** Initializes the class-level logger. */
    private static final Logger log = Logger.getLogger(CraftRDFReader.class);

    /** Name of the property for role of agent molecules */
    public static final String COMPONENT_ROLE = "COMPONENT_ROLE";

    /**
     * Role given when the field key, upper-cased, contains this word; it is tested before
     * CATALYST, so a key naming both counts as a solvent.
     */
    public static final String SOLVENT = "SOLVENT";

    /**
     * Role given when the upper-cased key contains this word but not SOLVENT.
     */
    public static final String CATALYST = "CATALYST";

    /**
     * Role for an embedded molecule whose key names neither a solvent nor a catalyst.
     */
    public static final String UNKNOWN = "UNKNOWN";

    /**
     * Property key on the reaction set that holds the text after a $DATM tag.
     */
    public static final String RXN_CREATION_DATE = "RXN_CREATION_DATE";

    public static final String COMPONENT_MOLECULE = "COMPONENT_MOLECULE";

    /**
     * Platform line separator used to rebuild molfile text and multi-line values, so stored values
     * carry this separator rather than the file's own.
     */
    public static final String EOL = System.getProperty("line.separator");

    /**
     * Block tags are matched with startsWith; for $DTYPE and $DATUM the payload is taken from
     * index 7, just past the six-character tag and one space.
     */
    private static final String RD_RDFILE = "$RDFILE";

    private static final String RD_DATM = "$DATM";

    private static final String RD_RFMT = "$RFMT";

    private static final String RD_DTYPE = "$DTYPE";

    private static final String RD_DATUM = "$DATUM";

    private static final String RD_MFMT = "$MFMT";

    /**
     * Last line of a molfile; it is matched exactly, so the copy loops stop only on this precise
     * text.
     */
    private static final String RD_M_END = "M  END";

    /**
     * Shared by every parse method; each one consumes lines in order, so the position left by one
     * call is where the next must start.
     */
    private LineNumberReader input = null;

    /**
     * Demo entry point that reads 1000.rdf from the working directory and logs per-reaction
     * counts, numbering reactions from 1.
     */
    public static void main(String[] args) throws Exception
    {
        // Log4j is configured from a classpath resource before anything is logged.
        PropertyConfigurator.configure(CraftRDFReader.class.getResource("/com/talleto/metis/log4j.properties"));
        CraftRDFReader rxnr = new CraftRDFReader(new FileReader("1000.rdf"));
        // The set passed in only selects the branch in read; the returned set is a different one,
        // built at the $RDFILE line.
        ReactionSet rxns = (ReactionSet)rxnr.read(new ReactionSet());
        log.info("Read " + rxns.getReactionCount() + " reaction(s)");
        int reactionNumber = 1;
        Iterator rxnit = rxns.reactions().iterator();
        while (rxnit.hasNext())
        {
            IReaction rxn = (IReaction)rxnit.next();
            log.info("Reaction " + reactionNumber);
            log.info(rxn.getReactantCount() + " reactant(s), "
                    + rxn.getProductCount() + " product(s), "
                    + rxn.getAgents().getAtomContainerCount() + " agent(s)");
            reactionNumber++;
        }
    }

    /**
     * Constructs a new <code>CraftRDFReader</code> that will read RXN from the given <code>Reader</code>.
     *
     * @param in the Reader to read from
     */
    public CraftRDFReader(Reader in)
    {
        // The wrapping supplies the line number reported in read's error message.
        input = new LineNumberReader(in);
    }

    /**
     * Contructs a new CraftRDFReader by constructing an InputStreamReader to read
     * from the given InputStream <code>in</code>.
     *
     * @param in The InputStream to read from.
     */
    public CraftRDFReader(InputStream in)
    {
        // InputStreamReader decodes the bytes with the platform default charset.
        this(new InputStreamReader(in));
    }

    /**
     * Explicitly close the input Reader. Users are recommended to call this.
     *
     * @throws IOException if there is a problem closing the source Reader
     */
    public void close() throws IOException
    {
        input.close();
    }

    /**
     * Sets the Reader input source
     *
     * @param in Reader to be used as input source.
     * @throws CDKException
     */
    public void setReader(Reader in) throws CDKException
    {
        // An existing LineNumberReader is reused, so its line count carries on; any other reader
        // is wrapped and the count starts anew.
        if (in instanceof LineNumberReader)
        {
            input = (LineNumberReader)in;
        }
        else
        {
            input = new LineNumberReader(in);
        }
    }

    /**
     * Sets the InputStream input source
     *
     * @param input InputStream to be used as input source.
     * @throws CDKException
     */
    public void setReader(InputStream input) throws CDKException
    {
        setReader(new InputStreamReader(input));
    }

    /**
     * Read the content from RD input into a reaction set.
     *
     * <p>Only IReactionSet objects are acceptable objects.
     *
     * @param object The IChemObject to read
     * @throws CDKException
     */
    public IChemObject read(IChemObject object) throws CDKException
    {
        try
        {
            // The argument is only type-checked and never filled, so callers must use the returned
            // set.
            if (object instanceof IReactionSet)
            {
                return readReaction();
            }
        }
        catch (IOException e)
        {
            // getLineNumber gives the number of lines read when the failure happened.
            String error = "Error while reading file, line number: "
                    + input.getLineNumber();
            log.error(error, e);
            throw new CDKException(error, e);
        }
        // Reached only when the argument is not an IReactionSet.
        throw new CDKException("Only IReactionSet is supported.");
    }

    // reads a single molecule
    private IAtomContainer parseMolecule() throws CDKException, IOException
    {
        IChemObjectBuilder builder = DefaultChemObjectBuilder.getInstance();
        // parse a molfile within this RDF file
        StringBuffer molbuf = new StringBuffer();
        // The first line read is dropped; the molfile body starts on the next line.
        String line = input.readLine(); // $MFMT
        String moname = "";
        do
        {
            line = input.readLine();
            molbuf.append(line).append(EOL);
        }
        while (!line.equals(RD_M_END));
        // The buffered lines, M  END included, are parsed by MDLReader as a standalone molfile.
        MDLReader reader = new MDLReader(new StringReader(molbuf.toString()));
        IAtomContainer molecule = reader.read(builder.newAtomContainer());
        boolean has2DCoordinates = has2DCoordinates(molecule);
        // Stored as a Boolean; parseReaction compares it with equals(false), which autoboxes to
        // the same type, to count molecules that lack a layout.
        molecule.setProperty("2D_GEOMETRY_DEFINED",
                             has2DCoordinates);
        reader.close();
        return molecule;
    }

    private Reaction parseReaction() throws CDKException
    {
        IChemObjectBuilder builder = DefaultChemObjectBuilder.getInstance();
        log.debug("Reading next reaction");
        String line = "";
        Reaction reaction = (Reaction)builder.newReaction();

        // read header block
        try
        {
            // The header is four lines read by position. The first and third are discarded, the
            // second is stored as MDL_REGISTRY and the fourth as MDL_COMMENT, each only when
            // non-empty.
            line = input.readLine();

            line = input.readLine();
            if (null != line && !line.isEmpty()) reaction.setProperty("MDL_REGISTRY",
                                                                      line);

            line = input.readLine();

            line = input.readLine();
            if (null != line && !line.isEmpty()) reaction.setProperty("MDL_COMMENT",
                                                                      line);

        }
        catch (IOException ioe)
        {
            log.debug("Error while reading header of RXN file", ioe);
            throw new CDKException("Error parsing header of RXN file", ioe);
        }

        // read counts line
        int reactantCount = 0;
        int productCount = 0;
        int numberOfReactantsWithoutXY = 0;
        int numberOfProductsWithoutXY = 0;
        try
        {
            line = input.readLine();
            // A null counts line means the input ended, and null is returned. A $$$$ line yields
            // the reaction with only its header properties.
            if (line == null)
            {
                return null;
            }
            else if (line.startsWith("$$$$"))
            {
                log.warn("File is empty, returning empty reaction");
                return reaction;
            }
            // Only the first two whitespace-separated tokens are used, reactant count then product
            // count. A missing or non-numeric token is caught below and rethrown as CDKException.
            StringTokenizer tokenizer = new StringTokenizer(line);
            reactantCount = Integer.valueOf(tokenizer.nextToken());
            log.info("Expecting " + reactantCount + " reactants in file");
            productCount = Integer.valueOf(tokenizer.nextToken());
            log.info("Expecting " + productCount + " products in file");
        }
        catch (Exception exception)
        {
            log.error("Error parsing counts line of RXN file", exception);
            throw new CDKException("Error parsing counts line of RXN file",
                                   exception);
        }

        // now read the reactant molfiles
        IAtomContainer reactant = null;
        try
        {
            // Molecules are read back to back from the shared reader, reactants first, exactly as
            // many as the counts line gives.
            for (int i = 1; i <= reactantCount; i++)
            {
                reactant = parseMolecule();
                reaction.addReactant(reactant);
                if (reactant.getProperty("2D_GEOMETRY_DEFINED").equals(false)) numberOfReactantsWithoutXY++;
            }
        }
        catch (CDKException cdkException)
        {
            // A CDKException from parseMolecule passes through unchanged, while other exceptions
            // are wrapped with a message naming the stage.
            throw cdkException;
        }
        catch (Exception exception)
        {
            log.error("Error while reading reactant", exception);
            throw new CDKException("Error while reading reactant", exception);
        }

        // now read the product molfiles
        IAtomContainer product = null;
        try
        {
            for (int i = 1; i <= productCount; i++)
            {
                product = parseMolecule();
                reaction.addProduct(product);
                if (product.getProperty("2D_GEOMETRY_DEFINED").equals(false)) numberOfProductsWithoutXY++;
            }
        }
        catch (CDKException cdkException)
        {
            throw cdkException;
        }
        catch (Exception exception)
        {
            log.error("Error while reading products", exception);
            throw new CDKException("Error while reading products", exception);
        }

        // conclude whether this reaction has a 2D layout
        int totalNumberOfMolecules = reactantCount + productCount;
        // The reaction counts as laid out when at most two thirds of its molecules lack 2D
        // coordinates. With 3 molecules, 2 without gives 2 <= 2.0, true, and 3 without gives
        // false. With no molecules it is true.
        reaction.setProperty("2D_GEOMETRY_DEFINED",
                             numberOfReactantsWithoutXY + numberOfProductsWithoutXY <= 2.0 * totalNumberOfMolecules / 3.0);

        // map reactant atoms to product atoms carrying the same ID
        log.info("Reading atom-atom mapping from file");
        // Reactants and products are each merged into one container, so atoms can be indexed
        // across all the molecules on that side.
        IAtomContainer rMols = builder.newAtomContainer();
        Iterator it = reaction.getReactants().atomContainers().iterator();
        while (it.hasNext())
            rMols.add((IAtomContainer)it.next());
        IAtomContainer pMols = builder.newAtomContainer();
        Iterator pit = reaction.getProducts().atomContainers().iterator();
        while (pit.hasNext())
            pMols.add((IAtomContainer)pit.next());
        int mappedSoFar = 0;
        // Each reactant atom with a non-null ID maps to the first product atom, in product order,
        // with an equal ID. The break keeps one mapping per reactant atom, but a product atom can
        // be matched more than once if IDs repeat.
        for (int i = 0; i < rMols.getAtomCount(); i++)
        {
            for (int k = 0; k < pMols.getAtomCount(); k++)
            {
                IAtom atom1 = rMols.getAtom(i);
                IAtom atom2 = pMols.getAtom(k);
                if (atom1.getID() != null && atom1.getID().equals(atom2.getID()))
                {
                    reaction.addMapping(builder.newInstance(IMapping.class, atom1,
                                                           atom2));
                    mappedSoFar++;
                    break;
                }
            }
        }
        log.info("Mapped atom pairs: " + mappedSoFar);

        return reaction;
    }

    /**
     * Reads tag by tag until readLine returns null. Field data wait in key, value and tempMolecule
     * and are written to the current reaction only when the next $DTYPE or $RFMT arrives, or at
     * end of input, so the flush logic appears twice.
     */
    private IChemObject readReaction() throws CDKException, IOException
    {
        Reaction reaction = null;
        ReactionSet reactionSet = null;
        IAtomContainer molecule = null;

        String line;
        String key = "";
        StringBuffer value = new StringBuffer();
        StringBuffer tempMolecule = new StringBuffer();
        // a value line ending in + goes on in the next line, with no line break between them
        boolean continued = false;
        // Parsing stops at the end of the input; empty lines between blocks are skipped.
        while (true)
        {
            line = input.readLine();
            // Empty lines are skipped before any tag check and leave the continuation flag
            // unchanged.
            if (null != line && line.isEmpty()) continue;
            if (null != line)
            {
                if (line.startsWith(RD_RDFILE))
                {
                    // A reaction set is created only here, so $RDFILE must come before the first
                    // $DATM or $RFMT line.
                    reactionSet = new ReactionSet();
                }
                else if (line.startsWith(RD_DATM))
                {
                    // The text from index 7 onward, trimmed, is stored on the set.
                    reactionSet.setProperty(RXN_CREATION_DATE,
                                            line.substring(7).trim());
                }
                else if (line.startsWith(RD_DTYPE) || line.startsWith(RD_RFMT))
                {
                    // set data field; a $RFMT ends the last field of the reaction before it
                    if (tempMolecule.length() > 0)
                    {
                        // The buffered molfile becomes an agent of the reaction that precedes this
                        // tag, with the key as its ID and a role picked from the key.
                        StringReader stringReader = new StringReader(tempMolecule.toString());
                        ISimpleChemObjectReader reader = new MDLReader(stringReader);
                        molecule = reader.read(new AtomContainer());
                        reader.close();
                        molecule.setID(key);
                        String type = UNKNOWN;
                        if (key.toUpperCase().contains(SOLVENT))
                        {
                            type = SOLVENT;
                        }
                        else if (key.toUpperCase().contains(CATALYST))
                        {
                            type = CATALYST;
                        }
                        molecule.setProperty(COMPONENT_ROLE, type);
                        reaction.addAgent(molecule);
                        // Also set as MoleculeValue property
                        MoleculeValue molecularValue = new MoleculeValue();
                        // The same molfile text is also stored under the key through setField,
                        // wrapped in a MoleculeValue.
                        molecularValue.setContent(tempMolecule.toString());
                        setField(reaction, key, molecularValue);
                    }
                    else if (!key.isEmpty())
                    {
                        // A plain text field is stored as its accumulated string.
                        setField(reaction, key, value.toString());
                    }
                    // $RFMT clears the key, so the finished field is not written again at the next
                    // flush; for $DTYPE the new key is the text from index 7.
                    key = line.startsWith(RD_RFMT) ? "" : line.substring(7);
                    value.setLength(0);
                    tempMolecule.setLength(0);
                    if (line.startsWith(RD_RFMT))
                    {
                        // parseReaction continues from the line after $RFMT, and later fields
                        // attach to this reaction until the next $RFMT.
                        reaction = parseReaction();
                        reactionSet.addReaction(reaction);
                    }
                }
                else if (line.startsWith(RD_DATUM))
                {
                    String datum = line.substring(7);
                    // A datum ending in $MFMT means a molfile follows. Its lines through M  END
                    // are copied into tempMolecule, which marks the field as a molecule at the
                    // next flush.
                    if (datum.endsWith(RD_MFMT))
                    {
                        do
                        {
                            line = input.readLine();
                            tempMolecule.append(line).append(EOL);
                        }
                        while (!line.equals(RD_M_END));
                    }
                    else
                    {
                        // No MDL String, just a value, concat values
                        continued = datum.endsWith("+");
                        if (continued)
                        {
                            // The trailing + is dropped and the next line joins without a
                            // separator, so "ab+" followed by "cd" gives "abcd".
                            datum = datum.substring(0, datum.length() - 1);
                        }
                        value.append(datum);

                    }
                }
                else
                {
                    // Add new line as per file format, unless the line before went on in this one
                    if (value.length() > 0 && !continued) value.append(EOL);
                    // a trailing + marks line continuation
                    continued = line.endsWith("+");
                    if (continued)
                    {
                        line = line.substring(0, line.length() - 1);
                    }
                    // Lines that start with no known tag continue the current datum. Value "ab"
                    // followed by line "cd" gives ab, EOL, cd; if the earlier line was "ab+", the
                    // result is abcd.
                    value.append(line);
                }
            }
            else
            {
                break;
            }
        }
        // set data field
        if (tempMolecule.length() > 0)
        {
            // This is the same flush as at $DTYPE, applied to the last field of the input.
            StringReader stringReader = new StringReader(tempMolecule.toString());
            ISimpleChemObjectReader reader = new MDLReader(stringReader);
            molecule = reader.read(new AtomContainer());
            reader.close();
            molecule.setID(key);
            String type = UNKNOWN;
            if (key.toUpperCase().contains(SOLVENT))
            {
                type = SOLVENT;
            }
            else if (key.toUpperCase().contains(CATALYST))
            {
                type = CATALYST;
            }
            molecule.setProperty(COMPONENT_ROLE, type);
            reaction.addAgent(molecule);
            // Also set as MoleculeValue property
            MoleculeValue molecularValue = new MoleculeValue();
            molecularValue.setContent(tempMolecule.toString());
            setField(reaction, key, molecularValue);
        }
        else if (!key.isEmpty())
        {
            setField(reaction, key, value.toString());
        }

        // Stays null when the input held no $RDFILE line.
        return reactionSet;
    }

    /**
     * Sets a data field. A key met again on the same reaction keeps each of its distinct values,
     * in a list.
     */
    private void setField(IReaction reaction, String key, Object value)
    {
        // Values are compared by their toString text, and a value already present is ignored. A
        // first value is stored alone; from the second distinct value on, the property becomes a
        // list, so setting a, b, a leaves [a, b]. An existing list is added to in place.
        Object old = reaction.getProperty(key);
        List<Object> values = old instanceof List ? (List<Object>)old : new ArrayList<Object>();
        if (null != old && !(old instanceof List)) values.add(old);
        for (Object v : values)
        {
            if (v.toString().equals(value.toString())) return;
        }
        values.add(value);
        reaction.setProperty(key, values.size() == 1 ? value : values);
    }

    /**
     * An atom counts as unplaced when it has no 2D point, or when both coordinates lie within 0.1
     * of zero (x*x < 0.01). The molecule passes when at most two thirds of its atoms are unplaced:
     * 4 of 6 passes, 5 of 6 fails, and a molecule with no atoms passes.
     */
    private boolean has2DCoordinates(IAtomContainer mol)
    {
        Iterator atoms = mol.atoms().iterator();
        int atomCount = 0;
        int zeroCount = 0;
        while (atoms.hasNext())
        {
            IAtom a = (IAtom)atoms.next();
            Point2d p2 = a.getPoint2d();
            if (p2 == null)
                zeroCount++;
            else if (p2.x * p2.x < 0.01 && p2.y * p2.y < 0.01) zeroCount++;
            atomCount++;
        }
        return zeroCount <= 2.0 * atomCount / 3.0;
    }
}
