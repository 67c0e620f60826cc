package com.talleto.craft.controls;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.vecmath.Point2d;

import org.openscience.cdk.geometry.GeometryTools;
import org.openscience.cdk.interfaces.IMolecule;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.renderer.Renderer2D;
import org.openscience.cdk.renderer.Renderer2DModel;

/**
 * A basic 2D renderer for reactions, using the CDK Renderer2D.
 */
public class Reaction2DRenderer extends JLabel {
    private static final long serialVersionUID = -7796020450469652358L;
    // The reaction being displayed
    private IReaction reaction;
    // The cdk renderer
    private Renderer2D renderer;
    private Renderer2DModel r2dm;
    /**
     * A single generator instance is shared by every renderer.
     */
    private static final ReactionLayoutGenerator layoutGenerator =
        ReactionLayoutGenerator.getInstance();
    private String defaultText = "<html><h1> </h1></html>";
    private double zoomFactor;

    public Reaction2DRenderer() {
        renderer = new Renderer2D();
        r2dm = new Renderer2DModel();
        // The size is normally 0x0 at construction; paint() sets the real size before each
        // drawing.
        r2dm.setBackgroundDimension(getSize());
        r2dm.setDrawNumbers(false);
        r2dm.setUseAntiAliasing(true);
        r2dm.setColorAtomsByType(true);
        r2dm.setShowImplicitHydrogens(false);
        r2dm.setShowExplicitHydrogens(true);
        r2dm.setKekuleStructure(false);
        r2dm.setShowEndCarbons(true);
        r2dm.setShowAromaticity(true);
        r2dm.setShowAromaticityInCDKStyle(false);
        r2dm.setShowReactionBoxes(false);
        renderer.setRenderer2DModel(r2dm);
        zoomFactor = 1.0;
    }
    
    /**
     * Renders explicit hydrogens.
     * @param showHs show explicit hydrogens.
     */
    public void setShowExplicitHydrogens(boolean showHs) {
    	r2dm.setShowExplicitHydrogens(showHs);
    }
    
    public boolean getShowExplicitHydrogens() {
    	return r2dm.getShowExplicitHydrogens();
    }
    
    public void setExternalZoomFactor(double factor) {
    	// Takes effect at the next draw(), where it scales the molecule size factor; a repaint
    	// alone does not apply it.
    	zoomFactor = factor;
    }
    
    public boolean getKekuleStructure() {
        return r2dm.getKekuleStructure();
    }

    public void setKekuleStructure(boolean kekuleStructure) {
        r2dm.setKekuleStructure(kekuleStructure);
    }
    
    public boolean getShowAromaticity() {
        return r2dm.getShowAromaticity();
    }

    public void setShowAromaticity(boolean showAromaticity) {
        r2dm.setShowAromaticity(showAromaticity);
    }
    
    /**
     * Sets the reaction to be drawn. This method also generates 2D coordinates
     * for the reaction if it does not have them.
     * @param reaction the reaction to draw. The renderer should have a
     * (non-zero) size since it will be used to layout and scale the reaction
     * for its rendering.
     */
    public void setReaction(IReaction reaction) {
        // Null clears the view, and paint() then shows the default text. A non-null reaction needs
        // a non-zero size, or draw() throws.
        this.reaction = reaction;
        if(null != this.reaction) {
            draw();
        }
    }

    public void paint(final Graphics g) {
        super.paint(g);
        // The size is read again on every paint, but the positions computed by draw() are not
        // recomputed.
        renderer.getRenderer2DModel().setBackgroundDimension(getSize());
        setBackground(renderer.getRenderer2DModel().getBackColor());
        if(null != reaction) {
            setText("");
            try {
                renderer.paintReaction(reaction, (Graphics2D) g);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            setHorizontalAlignment(CENTER);
            setText(defaultText);
        }
    }
    
    public void setDefaultText(String defaultText) {
        this.defaultText = defaultText;
    }
    
    /**
     * This function is provided for whoever wants to draw a reaction but it
     * assumes that the renderer size has been properly set. It needs to be
     * called after the UI is generated.
     * Do not use this method unless you know what you are doing.
     */
    public void draw() {
        Dimension size = getSize();
        // A zero width or height would give a zero slot width and scale. The check runs before any
        // coordinates are changed.
        if(null == size || size.width == 0 || size.height == 0) {
            throw new IllegalStateException("Invalid renderer size ("
                + size.width + ", " + size.height + "). Make sure the " 
                + "renderer is visible and layed out before assigning "
                + "a reaction to it");
        }
        try {
            try {
                // If layout fails, the stack trace is printed and drawing continues with the
                // existing coordinates.
                reaction = layoutGenerator.generateLayout(reaction);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Coordinates are shifted to positive values before scaling and placement.
            GeometryTools.translateAllPositive(reaction, r2dm
                .getRenderingCoordinates());
            // Ok, some panel size fine tuning here
            // Adjust molecule sizes. A zoomFactor is applied over 0.9 to
            // adjust the rendering size
            
            int numMolecules = reaction.getReactantCount()
                + reaction.getAgents().getMoleculeCount()
                + reaction.getProductCount();
            // E.g. 2 reactants, no agents, 1 product and zoom 1.0 give 0.9 / 4.2 ≈ 0.214.
            double factor = 0.9 * zoomFactor / (numMolecules + 1.2);
            
            // Move the reaction to the center:
            int totalSlots = (int) (numMolecules + 3.5);
            // Each molecule is centred in its slot, starting at 0.75 slots: with w = 100 the first
            // is at x = 125 and the second at 225.
            double xi = 0.75;
            double yi = size.height / 2.0;
            double w = size.width / (double) totalSlots;
            
            // Add some space at the start.
            Iterator<IMolecule> imols = reaction.getReactants().molecules();
            IMolecule m;
            while(imols.hasNext()) {
                m = imols.next();
                GeometryTools.scaleMolecule(m, size, factor, r2dm
                    .getRenderingCoordinates());
                GeometryTools.translate2DCenterTo(m, new Point2d(xi * w + w / 2,
                    yi), r2dm.getRenderingCoordinates());
                xi++;
            }
            
            imols = reaction.getAgents().molecules();
            // A half-slot gap separates each group. In the example the product lands at 3.75 * 100
            // + 50 = 425.
            xi += 0.5;
            while(imols.hasNext()) {
                m = imols.next();
                GeometryTools.scaleMolecule(m, size, factor, r2dm
                    .getRenderingCoordinates());
                GeometryTools.translate2DCenterTo(m, new Point2d(xi * w + w / 2,
                    yi), r2dm.getRenderingCoordinates());
                xi++;
            }
            xi += 0.5;
            imols = reaction.getProducts().molecules();
            while(imols.hasNext()) {
                m = imols.next();
                GeometryTools.scaleMolecule(m, size, factor, r2dm
                    .getRenderingCoordinates());
                GeometryTools.translate2DCenterTo(m, new Point2d(xi * w + w / 2,
                    yi), r2dm.getRenderingCoordinates());
                xi++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Forces a repaint so the new rendering coordinates are drawn.
        invalidate();
        repaint();
    }

}
