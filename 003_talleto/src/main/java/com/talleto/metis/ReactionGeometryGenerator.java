package com.talleto.metis;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

import org.apache.log4j.Logger;
import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.io.MDLRXNWriter;
import org.openscience.cdk.layout.StructureDiagramGenerator;

/**
 * Utility class to take a CDK reaction having arbitrary geometry and to return
 * an RXN record with 2D coordinates represented by a string. The reactant and
 * product coefficients of the original reaction are preserved.
 *
 */
public class ReactionGeometryGenerator {

	private Logger log;
	private SimpleDateFormat sdf;

	/**
	 * Constructor
	 */
	public ReactionGeometryGenerator() {
		log = Logger.getLogger(ReactionGeometryGenerator.class);
		// The four leading spaces are part of the pattern and appear after "$DATM " in the header.
		sdf = new SimpleDateFormat("    MM/dd/yy HH:mm:ss");
	}

	/**
	 * Method will create a CDK IReaction with newly generated 2D coordinates for
	 * each reactant and product using a CDK generator. It then outputs the
	 * reaction as an RXN record preceded by an RDF header with the current date.
	 *
	 * @param reaction     Arbitrary geometry reaction
	 *
	 * @return An RXN record in string form.
	 */
	public String getRXRecord(IReaction reaction) {
		// Builds a new reaction instead of changing the input. Coefficients are looked up with the
		// original molecule, because generate2D may return a different object.
		IReaction reac = DefaultChemObjectBuilder.getInstance().newReaction();
		// add reactants and products with new geometry
		for (Iterator it = reaction.getReactants().atomContainers().iterator(); it.hasNext();) {
			IAtomContainer mol = (IAtomContainer) it.next();
			reac.addReactant(this.generate2D(mol), reaction.getReactantCoefficient(mol));
		}
		for (Iterator it = reaction.getProducts().atomContainers().iterator(); it.hasNext();) {
			IAtomContainer mol = (IAtomContainer) it.next();
			reac.addProduct(this.generate2D(mol), reaction.getProductCoefficient(mol));
		}
		// create an RXN string
		StringWriter result = new StringWriter();
		PrintWriter writer = new PrintWriter(result);
		// These header lines come before $RFMT. ReactionExporter keeps them only for the first
		// record in a file.
		writer.println("$RDFILE 1");
		writer.println("$DATM "+this.sdf.format(new Date()));
		writer.println("$RFMT");
		StringWriter rxnResult = new StringWriter();
		MDLRXNWriter rxnWriter = new MDLRXNWriter(rxnResult);
		try {
			rxnWriter.write(reac);
		} catch (Exception e) {
			this.log.error("RXN record could not be created", e);
		} finally {
			try {
				rxnWriter.close();
			} catch (IOException e) {
				this.log.error("RXN record could not be created", e);
			}
		}
		writer.println(rxnResult); // the RXN part of the record
		writer.close();
		return result.toString();
	}

	/**
	 * Takes a molecule and generates new 2D coordinates, scaled by a factor of
	 * 10. In the case of a failed coordinate generation the original molecule is
	 * returned.
	 *
	 * @param mol  A molecule with any geometry
	 *
	 * @return Molecule with 2D coordinates
	 */
	private IAtomContainer generate2D(IAtomContainer mol) {
		IAtomContainer result = mol;
		StructureDiagramGenerator coordGen = new StructureDiagramGenerator();
		try {
			coordGen.setMolecule(mol);
			// The vector is passed to the generator as the layout direction for the structure.
			coordGen.generateCoordinates(new Vector2d(0, 100));
			result = coordGen.getMolecule();
			// scale coordinates by a factor of 10
			for (Iterator<IAtom> it = result.atoms().iterator(); it.hasNext();) {
				IAtom atomi = it.next();
				Point2d point = atomi.getPoint2d();
				// Atoms without 2D coordinates are left as they are.
				if (null != point) {
					point.x *= 10;
					point.y *= 10;
					atomi.setPoint2d(point);
				}
			}
		} catch (Exception e) {
			// If generation throws before getMolecule, the input molecule is returned.
			this.log.warn("Could not generate 2D coordinates : " + e.getMessage());
		}
		return result;
	}
}
