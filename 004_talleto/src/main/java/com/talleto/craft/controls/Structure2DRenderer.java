package com.talleto.craft.controls;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.layout.StructureDiagramGenerator;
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
 * A basic 2D renderer for molecules, using the CDK AtomContainerRenderer.
 * This class can render molecules in two different modes: simple (normal)
 * and alert. In alert mode, implicit hydrogens are always shown, structures
 * are drawn in Kekule format, aromatic bonds use alternating single and double
 * bond display, showing aromaticity is turned on, and atoms are not colored
 * by type.
 */
public class Structure2DRenderer extends JLabel {
    private static final long serialVersionUID = -7796020450469652358L;
    // The molecule being displayed
    private IAtomContainer molecule;
    // The cdk renderer
    private AtomContainerRenderer renderer;
    private AtomContainerRenderer alertRenderer;
    private AtomContainerRenderer normalRenderer;
    /**
     * The alert and normal models belong to their own renderers; setStructureAlert() and
     * setMolecule() make one of them the active renderer.
     */
    private RendererModel alertModel;
    private RendererModel normalModel;
    private final StructureDiagramGenerator sdg = new StructureDiagramGenerator();
    private String defaultText = "<html><h1> </h1></html>";

    public Structure2DRenderer() {
        alertRenderer = newRenderer();
        normalRenderer = newRenderer();
        renderer = alertRenderer;

        alertModel = alertRenderer.getRenderer2DModel();
        // Only the alert model's colour is copied to the component here. After that, paint()
        // copies the component background into whichever model is active.
        setBackground(alertModel.get(BasicSceneGenerator.BackgroundColor.class));
        alertModel.set(AtomNumberGenerator.WillDrawAtomNumbers.class, false);
        alertModel.set(BasicSceneGenerator.UseAntiAliasing.class, true);
        alertModel.set(BasicAtomGenerator.ColorByType.class, false);
        alertModel.set(ExtendedAtomGenerator.ShowImplicitHydrogens.class, true);
        alertModel.set(BasicAtomGenerator.KekuleStructure.class, true);
        alertModel.set(RingGenerator.ShowAromaticity.class, true);
        alertModel.set(RingGenerator.CDKStyleAromaticity.class, false);
        alertModel.set(BasicAtomGenerator.ShowEndCarbons.class, true);

        normalModel = normalRenderer.getRenderer2DModel();
        normalModel.set(AtomNumberGenerator.WillDrawAtomNumbers.class, false);
        normalModel.set(BasicSceneGenerator.UseAntiAliasing.class, true);
        normalModel.set(BasicAtomGenerator.ColorByType.class, true);
        normalModel.set(ExtendedAtomGenerator.ShowImplicitHydrogens.class, false);
        normalModel.set(BasicAtomGenerator.ShowExplicitHydrogens.class, true);
        normalModel.set(BasicAtomGenerator.KekuleStructure.class, false);
        normalModel.set(BasicAtomGenerator.ShowEndCarbons.class, true);
        normalModel.set(RingGenerator.ShowAromaticity.class, true);
        normalModel.set(RingGenerator.CDKStyleAromaticity.class, false);
    }

    /**
     * Alert mode draws the container as given, without generating coordinates. A null container
     * keeps the previous model and shows the default text.
     */
    public void setStructureAlert(IAtomContainer m) {
        molecule = m;
        if (null != molecule) {
            renderer = alertRenderer;
            drawMolecule();
        }
    }
    
    /**
     * This applies only to the drawing in normal mode.
     * @return whether explicit hydrogens are shown in normal mode.
     */
    public boolean getShowExplicitHydrogens() {
    	// The hydrogen, aromaticity and Kekule accessors touch only the normal model; alert mode
    	// keeps its fixed settings.
    	return normalModel.get(BasicAtomGenerator.ShowExplicitHydrogens.class);
    }
    
    /**
     * Renders explicit hydrogens for the setMolecule mode.
     * @param showHs show explicit hydrogens. 
     */
    public void setShowExplicitHydrogens(boolean showHs) {
    	normalModel.set(BasicAtomGenerator.ShowExplicitHydrogens.class, showHs);
    }

    /**
     * Returns the molecule currently managed by this renderer.
     */
    public final IAtomContainer getMolecule() {
        return molecule;
    }

    /**
     * Assigns the molecule to be drawn by this renderer. 2D coordinates are
     * generated on a copy of the molecule, which is then drawn.
     * @param m the molecule to draw
     */
    public void setMolecule(IAtomContainer m) {
        // After successful layout, molecule holds the laid-out copy, so getMolecule() returns that
        // copy rather than m. If layout fails, m itself is drawn.
        molecule = m;
        if (null != molecule) {
            try {
                // Coordinates are generated on a clone, so the caller's molecule keeps its own
                // coordinates.
                sdg.setMolecule(molecule.clone());
                sdg.generateCoordinates();
                molecule = sdg.getMolecule();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The model is switched before drawing, so scaling uses the normal model's rendering
            // coordinates.
            renderer = normalRenderer;
            drawMolecule();
        }
    }
    
    /**
     * This applies only to the normal drawing mode.
     * @param showAromaticity
     */
    public void setShowAromaticity(boolean showAromaticity) {
        normalModel.set(RingGenerator.ShowAromaticity.class, showAromaticity);
    }
    
    /**
     * This applies only to the normal drawing mode.
     */
    public boolean getShowAromaticity() {
        return normalModel.get(RingGenerator.ShowAromaticity.class);
    }

    /**
     * This applies only to the normal drawing mode.
     * @param kekuleStructure
     */
    public void setKekuleStructure(boolean kekuleStructure) {
        normalModel.set(BasicAtomGenerator.KekuleStructure.class, kekuleStructure);
    }

    /**
     * This applies only to the normal drawing mode.
     */
    public boolean getKekuleStructure() {
        return normalModel.get(BasicAtomGenerator.KekuleStructure.class);
    }

    public void paint(final Graphics g) {
        super.paint(g);
        // The component background is copied into the active model on every paint.
        renderer.getRenderer2DModel().set(BasicSceneGenerator.BackgroundColor.class, getBackground());
        if (null != molecule) {
            setText("");
            try {
                // drawn at 75 % of the size, centred
                Dimension size = getSize();
                renderer.paint(molecule, new AWTDrawVisitor((Graphics2D) g), new Rectangle2D.Double(size.width * 0.125,
                        size.height * 0.125, size.width * 0.75, size.height * 0.75), true);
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

    private static AtomContainerRenderer newRenderer() {
        List<IGenerator<IAtomContainer>> generators = new ArrayList<IGenerator<IAtomContainer>>();
        generators.add(new BasicSceneGenerator());
        generators.add(new ThinRingGenerator());
        generators.add(new ExtendedAtomGenerator());
        generators.add(new AtomNumberGenerator());
        return new AtomContainerRenderer(generators, new AWTFontManager());
    }

    private void drawMolecule() {
        Dimension size = getSize();
        // A zero width or height would give a degenerate scale. The component must be laid out
        // before a molecule is assigned.
        if (null == size || size.width == 0 || size.height == 0) {
            throw new IllegalStateException("Invalid renderer size ("
                    + size.width + ", " + size.height + "). Make sure the "
                    + "renderer is visible and layed out before assigning "
                    + "a molecule to it");
        }
        // Forces a repaint; paint() scales and centres the molecule.
        invalidate();
        repaint();
    }
}
