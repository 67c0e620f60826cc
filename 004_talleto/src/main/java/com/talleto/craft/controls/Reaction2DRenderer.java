package com.talleto.craft.controls;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.vecmath.Point2d;

import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.renderer.AtomContainerRenderer;
import org.openscience.cdk.renderer.RendererModel;
import org.openscience.cdk.renderer.font.AWTFontManager;
import org.openscience.cdk.renderer.generators.AtomNumberGenerator;
import org.openscience.cdk.renderer.generators.BasicAtomGenerator;
import org.openscience.cdk.renderer.generators.BasicSceneGenerator;
import org.openscience.cdk.renderer.generators.ExtendedAtomGenerator;
import org.openscience.cdk.renderer.generators.IGenerator;
import org.openscience.cdk.renderer.generators.RingGenerator;
import org.openscience.cdk.renderer.visitor.AWTDrawVisitor;

/**
 * A basic 2D renderer for reactions, using the CDK AtomContainerRenderer for each molecule.
 */
public class Reaction2DRenderer extends JLabel {
    private static final long serialVersionUID = -7796020450469652358L;
    // The reaction being displayed
    private IReaction reaction;
    // The cdk renderer
    private AtomContainerRenderer renderer;
    private RendererModel r2dm;
    // The slot of each molecule, set by draw()
    private final Map<IAtomContainer, Rectangle2D> slots = new IdentityHashMap<IAtomContainer, Rectangle2D>();
    /**
     * A single generator instance is shared by every renderer.
     */
    private static final ReactionLayoutGenerator layoutGenerator =
        ReactionLayoutGenerator.getInstance();
    private String defaultText = "<html><h1> </h1></html>";
    private double zoomFactor;

    public Reaction2DRenderer() {
        List<IGenerator<IAtomContainer>> generators = new ArrayList<IGenerator<IAtomContainer>>();
        generators.add(new BasicSceneGenerator());
        generators.add(new ThinRingGenerator());
        generators.add(new ExtendedAtomGenerator());
        generators.add(new AtomNumberGenerator());
        renderer = new AtomContainerRenderer(generators, new AWTFontManager());
        r2dm = renderer.getRenderer2DModel();
        r2dm.set(AtomNumberGenerator.WillDrawAtomNumbers.class, false);
        r2dm.set(BasicSceneGenerator.UseAntiAliasing.class, true);
        r2dm.set(BasicAtomGenerator.ColorByType.class, true);
        r2dm.set(ExtendedAtomGenerator.ShowImplicitHydrogens.class, false);
        r2dm.set(BasicAtomGenerator.ShowExplicitHydrogens.class, true);
        r2dm.set(BasicAtomGenerator.KekuleStructure.class, false);
        r2dm.set(BasicAtomGenerator.ShowEndCarbons.class, true);
        r2dm.set(RingGenerator.ShowAromaticity.class, true);
        r2dm.set(RingGenerator.CDKStyleAromaticity.class, false);
        zoomFactor = 1.0;
    }
    
    /**
     * Renders explicit hydrogens.
     * @param showHs show explicit hydrogens.
     */
    public void setShowExplicitHydrogens(boolean showHs) {
    	r2dm.set(BasicAtomGenerator.ShowExplicitHydrogens.class, showHs);
    }
    
    public boolean getShowExplicitHydrogens() {
    	return r2dm.get(BasicAtomGenerator.ShowExplicitHydrogens.class);
    }
    
    public void setExternalZoomFactor(double factor) {
    	// Takes effect at the next draw(), where it scales the molecule size factor; a repaint
    	// alone does not apply it.
    	zoomFactor = factor;
    }
    
    public boolean getKekuleStructure() {
        return r2dm.get(BasicAtomGenerator.KekuleStructure.class);
    }

    public void setKekuleStructure(boolean kekuleStructure) {
        r2dm.set(BasicAtomGenerator.KekuleStructure.class, kekuleStructure);
    }
    
    public boolean getShowAromaticity() {
        return r2dm.get(RingGenerator.ShowAromaticity.class);
    }

    public void setShowAromaticity(boolean showAromaticity) {
        r2dm.set(RingGenerator.ShowAromaticity.class, showAromaticity);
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
        // The positions computed by draw() are not recomputed.
        setBackground(renderer.getRenderer2DModel().get(BasicSceneGenerator.BackgroundColor.class));
        if(null != reaction) {
            setText("");
            try {
                for (Map.Entry<IAtomContainer, Rectangle2D> slot : slots.entrySet()) {
                    renderer.paint(slot.getKey(), new AWTDrawVisitor((Graphics2D) g), slot.getValue(), true);
                }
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
            slots.clear();
            // Ok, some panel size fine tuning here
            // Adjust molecule sizes. A zoomFactor is applied over 0.9 to
            // adjust the rendering size
            
            int numMolecules = reaction.getReactantCount()
                + reaction.getAgents().getAtomContainerCount()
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
            Iterator<IAtomContainer> imols = reaction.getReactants().atomContainers().iterator();
            IAtomContainer m;
            while(imols.hasNext()) {
                m = imols.next();
                slot(m, size, factor, new Point2d(xi * w + w / 2,
                    yi));
                xi++;
            }
            
            imols = reaction.getAgents().atomContainers().iterator();
            // A half-slot gap separates each group. In the example the product lands at 3.75 * 100
            // + 50 = 425.
            xi += 0.5;
            while(imols.hasNext()) {
                m = imols.next();
                slot(m, size, factor, new Point2d(xi * w + w / 2,
                    yi));
                xi++;
            }
            xi += 0.5;
            imols = reaction.getProducts().atomContainers().iterator();
            while(imols.hasNext()) {
                m = imols.next();
                slot(m, size, factor, new Point2d(xi * w + w / 2,
                    yi));
                xi++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Forces a repaint so the molecules are drawn in their new slots.
        invalidate();
        repaint();
    }

    /**
     * Gives the molecule a box of factor times the renderer size, centred on the point.
     */
    private void slot(IAtomContainer m, Dimension size, double factor, Point2d centre) {
        slots.put(m, new Rectangle2D.Double(centre.x - size.width * factor / 2,
            centre.y - size.height * factor / 2, size.width * factor, size.height * factor));
    }
}
