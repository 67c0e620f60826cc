package com.talleto.craft.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JTable;

import org.junit.Test;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

public class RendererTest {

    private final SmilesParser sp = new SmilesParser(SilentChemObjectBuilder.getInstance());

    /** Paints the component on white and counts the pixels that are not white. */
    private static int inkedPixels(JComponent c) {
        BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        c.paint(g);
        g.dispose();
        int n = 0;
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                if ((img.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void paintsMolecule() throws Exception {
        Structure2DRenderer r = new Structure2DRenderer();
        r.setSize(300, 200);
        assertTrue(inkedPixels(r) < 50);
        r.setMolecule(sp.parseSmiles("c1ccccc1C(=O)O"));
        assertTrue(inkedPixels(r) > 200);
        // the circle in an aromatic ring is a thin line, not a disc: a twentieth of the picture at most
        assertTrue(inkedPixels(r) < 300 * 200 / 20);
        IAtomContainer phenol = sp.parseSmiles("c1ccccc1O");
        new StructureDiagramGenerator().generateCoordinates(phenol);
        r.setStructureAlert(phenol);
        assertTrue(inkedPixels(r) < 300 * 200 / 20);
    }

    @Test
    public void paintsReactionWithLayout() throws Exception {
        IReaction rxn = sp.parseReactionSmiles("CCO.CC(=O)O>>CC(=O)OCC.O");
        Reaction2DRenderer r = new Reaction2DRenderer();
        r.setSize(600, 200);
        r.setReaction(rxn);
        for (IAtomContainer m : rxn.getProducts().atomContainers()) {
            for (IAtom a : m.atoms()) {
                assertNotNull(a.getPoint2d());
            }
        }
        assertTrue(inkedPixels(r) > 200);
    }

    /** The circle in an aromatic ring is a thin line inside the ring, not a disc filling it. */
    @Test
    public void paintsAromaticReactionWithThinCircles() throws Exception {
        Reaction2DRenderer r = new Reaction2DRenderer();
        r.setSize(600, 300);
        r.setReaction(sp.parseReactionSmiles("c1ccccc1>>Oc1ccccc1"));
        // a fiftieth of the picture at most: the two discs took a thirtieth
        assertTrue(inkedPixels(r) < 600 * 300 / 50);
    }

    /** A click takes the URL of the clicked cell; a cell that URLRenderer does not draw holds no URL. */
    @Test
    public void urlRendererIgnoresClicksOnOtherCells() throws Exception {
        JTable table = new JTable(new Object[][] {{1, "www.example.org"}, {2, "www.example.com"}}, new Object[] {"n", "url"});
        URLRenderer renderer = new URLRenderer(table);
        table.getColumnModel().getColumn(1).setCellRenderer(renderer);
        table.setSize(200, 2 * table.getRowHeight());
        table.doLayout();
        java.lang.reflect.Field url = URLRenderer.class.getDeclaredField("url");
        url.setAccessible(true);
        for (int row = 1; row >= 0; row--) {
            renderer.getTableCellRendererComponent(table, table.getValueAt(row, 1), false, false, row, 1);
        }
        renderer.mouseClicked(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 150, table.getRowHeight() + 5, 1, false));
        assertEquals("www.example.com", url.get(renderer));
        renderer.mouseClicked(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 10, 5, 1, false));
        assertNull(url.get(renderer));
    }
}
