/*
 * Builds a two-group rule tree in a TreeSelector and checks several behaviours in one pass. It
 * checks that a node under an unknown parent is refused and that a preset leaf is the only
 * selection after update. It also checks that the root's box shows a partial tick, that clicking a
 * group's box ticks all its leaves, and that search moves the selection to a matching leaf.
 */
package com.talleto.craft.controls.treeselector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import org.junit.Test;

public class TreeSelectorTest {

    @Test
    public void tickingParentSelectsLeavesAndSearchFinds() {
        TreeSelector ts = new TreeSelector("Rules");
        assertTrue(ts.addNode("Oxidation", "g1", null, false));
        assertTrue(ts.addNode("alcohol oxidation", "r1", "g1", false));
        assertTrue(ts.addNode("aldehyde oxidation", "r2", "g1", false));
        assertTrue(ts.addNode("Hydrolysis", "g2", null, false));
        assertTrue(ts.addNode("ester hydrolysis", "r3", "g2", true));
        // The parent id "nope" was never added, so addNode returns false and the node stays out of
        // the tree.
        assertFalse(ts.addNode("orphan", "r9", "nope", false));
        ts.update();
        assertEquals(Arrays.asList("r3"), ts.getSelected().stream().toList());
        // the root has one group ticked and one not: its box is drawn semi-selected (disabled)
        DegradationTreeNodeRenderer renderer = new DegradationTreeNodeRenderer();
        renderer.getTreeCellRendererComponent(ts.tree, ts.tree.getModel().getRoot(), false, true, false, 0, false);
        assertTrue(renderer.checkbox.isSelected());
        assertFalse(renderer.checkbox.isEnabled());

        // Without a size the tree has no row bounds to click in; expanding row 0 shows the two
        // groups.
        ts.tree.setSize(400, 400);
        ts.tree.expandRow(0);
        int row = -1;
        // The loop keeps the last row whose trimmed label matches; if none matches, row stays -1
        // and getRowBounds gives no bounds to click.
        for (int i = 0; i < ts.tree.getRowCount(); i++) {
            if ("Oxidation".equals(ts.tree.getPathForRow(i).getLastPathComponent().toString().trim())) {
                row = i;
            }
        }
        Rectangle b = ts.tree.getRowBounds(row);
        // The click lands 5 pixels inside the row's left edge at mid-height, carrying the
        // selector's own click count, so mouseClicked treats it as a tick on the Oxidation box.
        ts.mouseClicked(new MouseEvent(ts.tree, MouseEvent.MOUSE_CLICKED, 0, 0, b.x + 5, b.y + b.height / 2,
                ts.getClickCount(), false));
        assertEquals(Arrays.asList("r1", "r2", "r3"), ts.getSelected().stream().toList());

        assertTrue(ts.search("ester", true));
        assertEquals("ester hydrolysis", ts.getSelectionPath().getLastPathComponent().toString().trim());
        // Searching the same term with false as the second argument reports no match.
        assertFalse(ts.search("ester", false));
    }
}
