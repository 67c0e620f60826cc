/*
 * Renders a CDK molecule as a PNG, either to a file or to a stream. Both public methods build the
 * picture through setupImage and only log encoding errors. setupImage optionally computes 2D
 * coordinates and shifts them positive. It then draws bonds, atoms and the scene with a margin
 * onto a white RGB image, picking the paint bounds from the three flags given to the constructor.
 * In variable-size mode it overwrites the width and height fields, so one instance carries each
 * molecule's size into the next call.
 */
package com.belreno.sdf2image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.geometry.GeometryTools;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.renderer.AtomContainerRenderer;
import org.openscience.cdk.renderer.font.AWTFontManager;
import org.openscience.cdk.renderer.generators.BasicAtomGenerator;
import org.openscience.cdk.renderer.generators.BasicBondGenerator;
import org.openscience.cdk.renderer.generators.BasicSceneGenerator;
import org.openscience.cdk.renderer.generators.IGenerator;
import org.openscience.cdk.renderer.generators.IGeneratorParameter;
import org.openscience.cdk.renderer.visitor.AWTDrawVisitor;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Allows molecule to be rendered into an image.
 *
 */
public class MoleculeRenderer {

    private int height;
    private int width;
    private boolean generate2DCoordinates;
    private boolean fitToImage;
    private boolean variableImageSize;

    /**
     * Boxed as Double because it is passed to a parameter typed IGeneratorParameter<Double>.
     */
    private static final Double MARGIN = 20.0;

    private static final XLogger logger = XLoggerFactory.getXLogger("MoleculeRenderer");

    public MoleculeRenderer(int width, int height, boolean fitToImage, boolean generate2DCoordinates, boolean variableImageSize) {
        this.height = height;
        this.width = width;
        this.fitToImage = fitToImage;
        this.generate2DCoordinates = generate2DCoordinates;
        this.variableImageSize = variableImageSize;
    }

    /**
     * Creates image from a molecule and saves it into a file.
     * @param mol
     * @param filePath
     */
    public void createImage(IAtomContainer mol, String filePath) {
        Image image = setupImage(mol);

        try {
            // The cast holds because setupImage always creates a BufferedImage.
            ImageIO.write((RenderedImage) image, "PNG", new File(filePath));
        } catch (IOException ioEx) {
            logger.catching(ioEx);
        }
    }

    /**
     * Generates an image based on molecule and writes it into a stream.
     * @param mol
     * @param out
     */
    public void renderMolecule(IAtomContainer mol, OutputStream out) {
        Image image = setupImage(mol);
        try {
            ImageIO.write((RenderedImage) image, "PNG", out);
        } catch (IOException ioEx) {
            logger.catching(ioEx);
        }
    }

    private Image setupImage(IAtomContainer mol) {

        Rectangle drawArea = new Rectangle(width, height);

        // If layout fails, the exception is only logged and rendering continues with whatever
        // coordinates the molecule then has.
        if (generate2DCoordinates) {
            StructureDiagramGenerator sdg = new StructureDiagramGenerator();
            sdg.setMolecule(mol);

            try {
                sdg.generateCoordinates();
            } catch (CDKException ex) {
                logger.catching(ex);
            }
            mol = sdg.getMolecule();
        }

        // Move all atom coordinates into the positive range.
        GeometryTools.translateAllPositive(mol);

        // create an array of all the atom specific renders to do
        ArrayList<IGenerator<IAtomContainer>> generators = new ArrayList<IGenerator<IAtomContainer>>();
        generators.add(new BasicBondGenerator());
        generators.add(new BasicAtomGenerator());

        BasicSceneGenerator sceneGenerator = new BasicSceneGenerator();
        // The parameter at index 2 of the scene generator's parameter list receives MARGIN;
        // because of the raw cast, the Double type is not checked here.
        IGeneratorParameter<Double> parameter = (IGeneratorParameter) sceneGenerator.getParameters().get(2);
        parameter.setValue(MARGIN);
        generators.add(sceneGenerator);

        // setup the renderer
        AtomContainerRenderer renderer = new AtomContainerRenderer(generators, new AWTFontManager());

        // The renderer is set up against the requested draw area before any bounds are computed or
        // painted.
        renderer.setup(mol, drawArea);

        Rectangle bounds;

        // With fitToImage the diagram is painted into the full draw area; otherwise it is painted
        // into the diagram's own computed bounds.
        if (fitToImage) {
            bounds = drawArea;
        } else {
            bounds = renderer.calculateDiagramBounds(mol);
        }

        // Overrides both choices above: the image takes the size of the diagram bounds, the
        // renderer is reset and set up again for that area, and painting fills it. Because the
        // fields are overwritten, a 300 by 300 start with 180 by 120 bounds yields a 180 by 120
        // image, and the next molecule then starts from 180 by 120.
        if (variableImageSize) {
            bounds = renderer.calculateDiagramBounds(mol);
            width = bounds.width;
            height = bounds.height;

            renderer.reset();
            drawArea = new Rectangle(width, height);
            renderer.setup(mol, drawArea);
            bounds = drawArea;
        }

        // TYPE_INT_RGB has no alpha channel, so the white fill below is the background wherever
        // nothing is drawn.
        Image image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = (Graphics2D) image.getGraphics();

        // paint the background
        g2.setColor(Color.WHITE);
        g2.fillRect(0, 0, width, height);

        renderer.paint(mol, new AWTDrawVisitor(g2), bounds, false);

        return image;
    }
}
