package com.talleto.craft.controls;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JLabel;

import org.openscience.cdk.geometry.GeometryTools;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IMolecule;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.renderer.Renderer2D;
import org.openscience.cdk.renderer.Renderer2DModel;

/**
 * A basic 2D renderer for molecules, using the CDK Renderer2D.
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
    private Renderer2D renderer;
    /**
     * The alert and normal models are swapped into the single renderer by setStructureAlert() and
     * setMolecule().
     */
    private Renderer2DModel alertModel;
    private Renderer2DModel normalModel;
    private final StructureDiagramGenerator sdg = new StructureDiagramGenerator();
    private String defaultText = "<html><h1> </h1></html>";

    public Structure2DRenderer() {
        renderer = new Renderer2D();

        alertModel = new Renderer2DModel();
        alertModel.setBackgroundDimension(getSize());
        // Only the alert model's colour is copied to the component here. After that, paint()
        // copies the component background into whichever model is active.
        setBackground(alertModel.getBackColor());
        alertModel.setDrawNumbers(false);
        alertModel.setUseAntiAliasing(true);
        alertModel.setColorAtomsByType(false);
        alertModel.setShowImplicitHydrogens(true);
        alertModel.setKekuleStructure(true);
        alertModel.setShowAromaticity(true);
        alertModel.setShowAromaticityInCDKStyle(false);
        alertModel.setShowEndCarbons(true);
        alertModel.setShowReactionBoxes(false);

        normalModel = new Renderer2DModel();
        normalModel.setBackgroundDimension(getSize());
        normalModel.setDrawNumbers(false);
        normalModel.setUseAntiAliasing(true);
        normalModel.setColorAtomsByType(true);
        normalModel.setShowImplicitHydrogens(false);
        normalModel.setShowExplicitHydrogens(true);
        normalModel.setKekuleStructure(false);
        normalModel.setShowEndCarbons(true);
        normalModel.setShowAromaticity(true);
        normalModel.setShowAromaticityInCDKStyle(false);
        normalModel.setShowReactionBoxes(false);
    }

    /**
     * Alert mode draws the container as given, without generating coordinates. A null container
     * keeps the previous model and shows the default text.
     */
    public void setStructureAlert(IAtomContainer m) {
        molecule = m;
        if (null != molecule) {
            renderer.setRenderer2DModel(alertModel);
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
    	return normalModel.getShowExplicitHydrogens();
    }
    
    /**
     * Renders explicit hydrogens for the setMolecule mode.
     * @param showHs show explicit hydrogens. 
     */
    public void setShowExplicitHydrogens(boolean showHs) {
    	normalModel.setShowExplicitHydrogens(showHs);
    }

    /**
     * Returns the molecule currently managed by this renderer.
     */
    public final IMolecule getMolecule() {
        // Throws ClassCastException if the container was set through setStructureAlert() and is
        // not an IMolecule.
        return (IMolecule) molecule;
    }

    /**
     * Assigns the molecule to be drawn by this renderer. 2D coordinates are
     * generated on a copy of the molecule, which is then drawn.
     * @param m the molecule to draw
     */
    public void setMolecule(IMolecule m) {
        // After successful layout, molecule holds the laid-out copy, so getMolecule() returns that
        // copy rather than m. If layout fails, m itself is drawn.
        molecule = m;
        if (null != molecule) {
            try {
                // Coordinates are generated on a clone, so the caller's molecule keeps its own
                // coordinates.
                sdg.setMolecule((IMolecule) molecule.clone());
                sdg.generateCoordinates();
                molecule = sdg.getMolecule();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The model is switched before drawing, so scaling uses the normal model's rendering
            // coordinates.
            renderer.setRenderer2DModel(normalModel);
            drawMolecule();
        }
    }
    
    /**
     * This applies only to the normal drawing mode.
     * @param showAromaticity
     */
    public void setShowAromaticity(boolean showAromaticity) {
        normalModel.setShowAromaticity(showAromaticity);
    }
    
    /**
     * This applies only to the normal drawing mode.
     */
    public boolean getShowAromaticity() {
        return normalModel.getShowAromaticity();
    }

    /**
     * This applies only to the normal drawing mode.
     * @param kekuleStructure
     */
    public void setKekuleStructure(boolean kekuleStructure) {
        normalModel.setKekuleStructure(kekuleStructure);
    }

    /**
     * This applies only to the normal drawing mode.
     */
    public boolean getKekuleStructure() {
        return normalModel.getKekuleStructure();
    }

    public void paint(final Graphics g) {
        super.paint(g);
        renderer.getRenderer2DModel().setBackgroundDimension(getSize());
        // The component background is copied into the active model on every paint.
        renderer.getRenderer2DModel().setBackColor(getBackground());
        if (null != molecule) {
            setText("");
            try {
                renderer.paintMolecule(molecule, (Graphics2D) g);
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
        try {
            // move all coordinates to positive values
            GeometryTools.translateAllPositive(molecule, renderer
                    .getRenderer2DModel().getRenderingCoordinates());
            // adjust molecule size
            GeometryTools.scaleMolecule(molecule, size, 0.75, renderer
                    .getRenderer2DModel().getRenderingCoordinates());
            // Move the molecule to the center:
            GeometryTools.center(molecule, size, renderer.getRenderer2DModel()
                    .getRenderingCoordinates());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Forces a repaint so the updated rendering coordinates are drawn.
        invalidate();
        repaint();
    }
}
