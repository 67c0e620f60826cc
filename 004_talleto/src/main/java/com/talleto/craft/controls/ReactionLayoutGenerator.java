/*
 * Lays out a reaction's molecules left to right along x: reactants first, then agents, then
 * products. Molecules without 2D coordinates get them from a shared CDK structure diagram
 * generator. Agents and products are shifted right of everything placed so far. The shared maxX
 * field tracks the right edge between calls to doLayout, so generateLayout resets it and must run
 * the three groups in this order.
 */
package com.talleto.craft.controls;

import java.util.Iterator;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

import org.apache.log4j.Logger;
import org.openscience.cdk.AtomContainerSet;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomContainerSet;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.layout.StructureDiagramGenerator;

public class ReactionLayoutGenerator {

    private Logger log = Logger
            .getLogger(ReactionLayoutGenerator.class);

    /**
     * One diagram generator and one maxX serve every caller through the single instance.
     */
    private static final StructureDiagramGenerator sdg = 
            new StructureDiagramGenerator();
    private static final ReactionLayoutGenerator INSTANCE = new ReactionLayoutGenerator();
    /**
     * Rightmost atom x seen so far; it starts at the smallest positive double, so it is
     * effectively zero.
     */
    private double maxX = Double.MIN_VALUE;

    private ReactionLayoutGenerator() {
    }

    public static final ReactionLayoutGenerator getInstance() {
        return INSTANCE;
    }

    /**
     * Atoms are moved in place, so the returned reaction is the same object that was passed in;
     * any failure is logged and rethrown as a CDKException.
     */
    public IReaction generateLayout(IReaction reaction) throws CDKException {
        maxX = Double.MIN_VALUE;
        try {
            // start processing the reactants and drawing at x=0
            if (null != reaction.getReactants()) {
                INSTANCE.doLayout(reaction.getReactants().atomContainers().iterator(), false);
            }
            // Example: reactants reaching x = 3.2 leave maxX at 3.7 here, so an agent atom at x =
            // 1 moves to 1 + 3.7 + 10 = 14.7.
            maxX += 0.5;
            // do the agents
            if (null != reaction.getAgents()) {
                INSTANCE.doLayout(reaction.getAgents().atomContainers().iterator(), true);
            }
            maxX += 0.5;
            // and the products
            if (null != reaction.getProducts()) {
                INSTANCE.doLayout(reaction.getProducts().atomContainers().iterator(), true);
            }

        } catch (Exception e) {
            log.error("Could not generate 2D coordinates", e);
            throw new CDKException("Could not generate 2D coordinates", e);
        }
        return reaction;
    }

    private IAtomContainerSet doLayout(Iterator<IAtomContainer> iterMolecules,
            boolean shift) throws Exception {
        IAtomContainerSet ms = new AtomContainerSet();
        Iterator<IAtom> iterAtoms;
        IAtomContainer laidOut = null;
        IAtomContainer m;
        IAtom a;
        Point2d p;
        while (iterMolecules.hasNext()) {
            m = iterMolecules.next();
            // check if does not have 2D coordinates create a new molecule and
            // assign 2D coordinates
            if (!check2D(m)) {
                // With clone set to false, the generator writes coordinates onto m itself, and
                // getMolecule() returns that molecule.
                sdg.setMolecule(m, false);
                sdg.generateCoordinates(new Vector2d(0, 1));
                laidOut = sdg.getMolecule();
            } else {
                laidOut = m;
            }
            // Reactants are not shifted and keep their own coordinates; only agents and products
            // are pushed right by maxX plus 10.
            if (shift) {
                iterAtoms = laidOut.atoms().iterator();
                // shift the molecule to the right of the previous ones
                while (iterAtoms.hasNext()) {
                    a = iterAtoms.next();
                    p = a.getPoint2d();
                    p.x = maxX + p.x + 10;
                    a.setPoint2d(p);
                }
            }
            // Update the maximum x coordinate
            checkCoordinates(laidOut);
            ms.addAtomContainer(laidOut);
        }
        return ms;
    }

    /**
     * A molecule with no atoms counts as having 2D coordinates and is left untouched.
     */
    private boolean check2D(IAtomContainer molecule) {
        boolean has2D = true;
        Iterator<IAtom> iterAtoms = molecule.atoms().iterator();
        while (iterAtoms.hasNext()) {
            if (null == iterAtoms.next().getPoint2d()) {
                has2D = false;
                break;
            }
        }
        return has2D;
    }

    /**
     * Expects every atom to have a 2D point, which doLayout ensures by laying out molecules that
     * lack one before calling this.
     */
    private void checkCoordinates(IAtomContainer molecule) {
        Point2d point = null;
        Iterator<IAtom> iterAtoms = molecule.atoms().iterator();
        while (iterAtoms.hasNext()) {
            point = iterAtoms.next().getPoint2d();
            if (point.x > maxX) {
                maxX = point.x;
            }
        }
    }
}
