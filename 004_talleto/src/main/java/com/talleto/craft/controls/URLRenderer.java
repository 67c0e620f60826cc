/*
 * Renders table cells as HTML links and, on an Alt-left-click, opens the clicked cell's text in
 * the system browser. As a mouse and key listener it tracks whether the pointer is inside the
 * watched component and shows a hand cursor on the table while Alt is held there. Clicks act only
 * on cells whose renderer is this instance, and nothing opens when the browser launcher could not
 * be created.
 */
package com.talleto.craft.controls;

import edu.stanford.ejalbert.BrowserLauncher;
import edu.stanford.ejalbert.exception.BrowserLaunchingInitializingException;
import edu.stanford.ejalbert.exception.UnsupportedOperatingSystemException;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * This cell renderer shows the URL within a label and opens default system
 * browser when user Alt-clicks over one of them
 * 
 */
public class URLRenderer extends DefaultTableCellRenderer implements MouseListener, KeyListener {
	private static final long serialVersionUID = -5439926661982317842L;

	private JTable table;
	private JLabel cell = new JLabel();
	private String url = null;
	private BrowserLauncher browserLauncher;
	private boolean isMouseIn = false;

	public URLRenderer(JTable table) {
		// Either setup failure leaves the launcher null, which omits the tooltip and icon and
		// stops clicks from opening anything.
		try {
			browserLauncher = new BrowserLauncher();
		} catch (BrowserLaunchingInitializingException e) {
			browserLauncher = null;
		} catch (UnsupportedOperatingSystemException e) {
			browserLauncher = null;
		}

		this.table = table;

		cell.setOpaque(false);
		if (null != browserLauncher) {
			cell.setToolTipText("<html>Hold <b>Alt</b> and click to open URL in browser");
			cell.setIcon(new ImageIcon(getClass().getResource("/com/talleto/craft/resources/www.png")));
		}
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// String concatenation turns a null value into the text "null".
		cell.setText("<html><a href=\"" + value + "\">" + value + "</a>");

		return cell;
	}

	public void mouseClicked(MouseEvent e) {
		// the URL of the cell under the pointer, if this renderer draws that cell
		int row = table.rowAtPoint(e.getPoint());
		int column = table.columnAtPoint(e.getPoint());
		// A negative row or column means the click missed every cell; the cast expects the cell
		// value to be a String.
		url = (row < 0 || column < 0 || table.getCellRenderer(row, column) != this) ? null : (String) table.getValueAt(row, column);
		if (isMouseIn && (null != url) && (!"".equals(url)) && (null != browserLauncher)) {
			if (e.isAltDown() && (e.getButton() == MouseEvent.BUTTON1)) {
				// The wait cursor stays up while the launcher call runs, and the default cursor is
				// restored after it returns.
				table.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

				browserLauncher.openURLinBrowser(url.contains("://") ? url : "http://" + url);

				table.setCursor(Cursor.getDefaultCursor());
			}
		}
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
		isMouseIn = true;
	}

	public void mouseExited(MouseEvent e) {
		isMouseIn = false;
	}

	public void keyTyped(KeyEvent e) {
		modifyCursor(e);
	}

	public void keyPressed(KeyEvent e) {
		modifyCursor(e);
	}

	public void keyReleased(KeyEvent e) {
		modifyCursor(e);
	}

	private void modifyCursor(KeyEvent e) {
		// Every key event re-evaluates the cursor, so releasing Alt or leaving the component turns
		// the hand back to the default cursor.
		if (isMouseIn && e.isAltDown()) {
			table.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		} else {
			table.setCursor(Cursor.getDefaultCursor());
		}
	}

}
