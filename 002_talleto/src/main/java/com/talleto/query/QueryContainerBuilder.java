/*
 * Turns an ordinary atom container into a QueryAtomContainer for substructure matching. Atoms are
 * converted first, in iteration order, then bonds, which are reattached by index to the new atoms,
 * and finally container-level annotation properties are copied. Each atom or bond that carries at
 * least one IQueryAnnotationImplementation property becomes an AnnotatedQueryAtom or
 * AnnotatedQueryBond; the others become plain symbol, charge, aromatic or order queries.
 */
package com.talleto.query;

import com.talleto.interfaces.IAnnotationImplementation;
import com.talleto.interfaces.IQueryAnnotationImplementation;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.isomorphism.matchers.SymbolAndChargeQueryAtom;
import org.openscience.cdk.isomorphism.matchers.SymbolQueryAtom;
import org.openscience.cdk.isomorphism.matchers.smarts.AromaticQueryBond;
import org.openscience.cdk.isomorphism.matchers.smarts.OrderQueryBond;

/** Builder class responsible for converting an IAtomContainer to the corresponding QueryAtomContainer,
	keeping the order of atoms and bonds.
 */ 
public abstract class QueryContainerBuilder {

    /**
     * Convert an atom container into a query atom container. Atoms and bonds
     * carrying query annotations become annotated query atoms / bonds; the
     * container's annotation properties are copied over.
     *
     * @param container the mol <i>(required)</i>
     * @return a new query atom container
     */
    public static final QueryAtomContainer createQueryContainer(IAtomContainer container) {
        // The result is a fresh container, and no source atom or bond is added to it.
        QueryAtomContainer queryTarget = new QueryAtomContainer(DefaultChemObjectBuilder.getInstance());

        Iterator<IAtom> iter = container.atoms().iterator();

        // convert atom to query atoms (copy settings)
        while (iter.hasNext()) {
            IAtom atom = iter.next();
            IAtom queryAtom = null;
            boolean queryAtomIsAnnotated = false;

            // One query annotation is enough to choose the annotated path, so the scan breaks at
            // the first hit.
            Enumeration enumeration = Collections.enumeration(atom.getProperties().keySet());
            while (enumeration.hasMoreElements()) {
                Object key = enumeration.nextElement();
                if (atom.getProperty(key) instanceof IQueryAnnotationImplementation) {
                    queryAtom = new AnnotatedQueryAtom(atom);
                    queryAtomIsAnnotated = true;
                    break;
                }
            }

            // Only non-annotated atoms get flags, properties and features here, because
            // AnnotatedQueryAtom's constructor already copies them.
            if (!queryAtomIsAnnotated) {
                if (atom instanceof IPseudoAtom) {
                    // Pseudo atoms become wildcards that match any atom with an atomic number
                    // above 3.
                    queryAtom = new AnyHeavyQueryAtom(atom);
                } else {
                    // The formal charge, which SymbolAndChargeQueryAtom matches.
                    if (atom.getFormalCharge() != null && atom.getFormalCharge() != 0) {
                        // Chosen for a non-null, non-zero charge such as -1; a neutral atom or a
                        // null charge falls through to SymbolQueryAtom.
                        queryAtom = new SymbolAndChargeQueryAtom(atom);
                    } else {
                        queryAtom = new SymbolQueryAtom(atom);
                    }
                }
                queryAtom.setFlags(atom.getFlags());
                queryAtom.setProperties(atom.getProperties());
                copyFeatures(atom, queryAtom);
            }
            // Adding atoms in source order keeps query atom i aligned with source atom i, which
            // the bond step relies on.
            queryTarget.addAtom(queryAtom);
        }

        // copy bonds
        Iterator<IBond> bonds = container.bonds().iterator();

        while (bonds.hasNext()) {
            IBond bond = bonds.next();
            IBond queryBond = null;
            // Endpoint indices come from the source container and are reused on queryTarget; a
            // bond between source atoms 0 and 2 is bound to query atoms 0 and 2.
            int b = container.getAtomNumber(bond.getAtom(0));
            int e = container.getAtomNumber(bond.getAtom(1));

            boolean queryBondIsAnnotated = false;

            Enumeration enumeration = Collections.enumeration(bond.getProperties().keySet());
            while (enumeration.hasMoreElements()) {
                Object key = enumeration.nextElement();
                if (bond.getProperty(key) instanceof IQueryAnnotationImplementation) {
                    queryBond = new AnnotatedQueryBond(bond);
                    queryBondIsAnnotated = true;
                    break;
                }
            }

            if (!queryBondIsAnnotated) {
                // Aromatic bonds match on aromaticity rather than order; every other bond gets an
                // OrderQueryBond for its source order.
                if (bond.isAromatic()) {
                    queryBond = new AromaticQueryBond(DefaultChemObjectBuilder.getInstance());
                    queryBond.setIsAromatic(true);
                } else {
                    queryBond = new OrderQueryBond(bond.getOrder(), DefaultChemObjectBuilder.getInstance());
                }
                // The order is also set on the aromatic query, so the copied bond keeps its source
                // order value.
                queryBond.setOrder(bond.getOrder());
                queryBond.setElectronCount(bond.getElectronCount());
                queryBond.setID(bond.getID());
                queryBond.setNotification(bond.getNotification());
                queryBond.setStereo(bond.getStereo());
            }
            // Atom binding, flags and properties also apply to annotated bonds, whose constructor
            // sets none of these; the full property map, annotation entries included, is passed
            // along.
            queryBond.setAtom(queryTarget.getAtom(b), 0);
            queryBond.setAtom(queryTarget.getAtom(e), 1);
            queryBond.setFlags(bond.getFlags());
            queryBond.setProperties(bond.getProperties());
            queryTarget.addBond(queryBond);
        }

        // Only IAnnotationImplementation-valued container properties carry over, and every other
        // container property is dropped.
        Enumeration enumeration = Collections.enumeration(container.getProperties().keySet());
        while (enumeration.hasMoreElements()) {
            Object key = enumeration.nextElement();
            Object property = container.getProperty(key);
            if (property instanceof IAnnotationImplementation) {
                queryTarget.setProperty(key, property);
            }
        }

        return queryTarget;
    }

    /**
     * Copies coordinates and atom fields onto a non-annotated query atom.
     */
    private static void copyFeatures(IAtom originalAtom, IAtom query) {
        // set the atom features
        if (originalAtom.getPoint2d() != null) {
            query.setPoint2d(originalAtom.getPoint2d());
        } else {
            query.setPoint2d(new Point2d());
        }
        if (originalAtom.getPoint3d() != null) {
            query.setPoint3d(originalAtom.getPoint3d());
        } else {
            query.setPoint3d(new Point3d());
        }
        if (originalAtom.getFractionalPoint3d() != null) {
            query.setFractionalPoint3d(originalAtom.getFractionalPoint3d());
        } else {
            query.setFractionalPoint3d(new Point3d());
        }
        query.setAtomTypeName(originalAtom.getAtomTypeName());
        query.setAtomicNumber(originalAtom.getAtomicNumber());
        query.setBondOrderSum(originalAtom.getBondOrderSum());
        query.setCharge(originalAtom.getCharge());
        query.setCovalentRadius(originalAtom.getCovalentRadius());
        query.setExactMass(originalAtom.getExactMass());
        query.setFlags(originalAtom.getFlags());
        query.setFormalCharge(originalAtom.getFormalCharge());
        query.setHybridization(originalAtom.getHybridization());
        query.setImplicitHydrogenCount(originalAtom.getImplicitHydrogenCount());
        query.setID(originalAtom.getID());
        // The label is copied only when both atoms are pseudo atoms, which in this builder means
        // the AnyHeavyQueryAtom path.
        if (originalAtom instanceof IPseudoAtom && query instanceof IPseudoAtom) {
            ((IPseudoAtom) query).setLabel(((IPseudoAtom) originalAtom).getLabel());
        }
        query.setMassNumber(originalAtom.getMassNumber());
        query.setMaxBondOrder(originalAtom.getMaxBondOrder());
        query.setNaturalAbundance(originalAtom.getNaturalAbundance());
        query.setNotification(originalAtom.getNotification());
        query.setStereoParity(originalAtom.getStereoParity());
        query.setSymbol(originalAtom.getSymbol());
        query.setValency(originalAtom.getValency());
    }
}
