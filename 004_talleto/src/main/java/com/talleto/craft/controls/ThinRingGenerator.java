package com.talleto.craft.controls;

import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IRing;
import org.openscience.cdk.renderer.RendererModel;
import org.openscience.cdk.renderer.elements.ElementGroup;
import org.openscience.cdk.renderer.elements.IRenderingElement;
import org.openscience.cdk.renderer.elements.OvalElement;
import org.openscience.cdk.renderer.generators.BasicBondGenerator;
import org.openscience.cdk.renderer.generators.BasicSceneGenerator;
import org.openscience.cdk.renderer.generators.RingGenerator;

/**
 * The ring generator of Structure2DRenderer and Reaction2DRenderer. CDK gives the circle inside an
 * aromatic ring a stroke of one model unit, which the draw visitor scales to about a bond length,
 * so the circle came out as a filled disc; here it has the width of a bond line.
 */
class ThinRingGenerator extends RingGenerator {

    @Override
    public IRenderingElement generateRingElements(IBond bond, IRing ring, RendererModel model) {
        IRenderingElement elements = super.generateRingElements(bond, ring, model);
        if (!(elements instanceof ElementGroup)) {
            return elements;
        }
        ElementGroup group = new ElementGroup();
        for (IRenderingElement element : (ElementGroup) elements) {
            if (element instanceof OvalElement) {
                OvalElement oval = (OvalElement) element;
                double stroke = model.get(BasicBondGenerator.BondWidth.class) / model.get(BasicSceneGenerator.Scale.class);
                element = new OvalElement(oval.xCoord, oval.yCoord, oval.radius, stroke, oval.fill, oval.color);
            }
            group.add(element);
        }
        return group;
    }
}
