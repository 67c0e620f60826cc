/*
 * Dialog for editing a property value as free text in a scrolling text pane, closed with OK or
 * Cancel. A caller fills it with setText, shows it, then reads isCancelled and getText once it is
 * hidden. The two buttons share one listener that records which one was pressed before hiding the
 * dialog. Each time it is shown, the dialog is centred on the screen using the size fixed by
 * pack().
 */
package com.talleto.metis;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

/**
 * Allows the user to edit the content of a property value using free text
 * editing.
 * 
 */
public class PropertyEditor extends JDialog implements ActionListener {

	/** serial version UID */
	private static final long serialVersionUID = 7867204856153822194L;

	private JButton jbtnCancel;
	private JButton jbtnOk;
	private JScrollPane jspTextPane;
	private JTextPane jtpTextPane;
	/**
	 * Starts true and only OK sets it false; closing the window by its frame control changes
	 * nothing, so it keeps its last value.
	 */
	private boolean isCancelled = true;

	/**
	 * Constructor
	 * 
	 * @param parent
	 *            A reference to the main window
	 * @param modal
	 *            Whether it is a modal dialogue
	 */
	public PropertyEditor(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    /**
     * Centring uses the current bounds, so pack() must have run first. Example: on a 1920x1080
     * screen a 400x300 dialog is placed at x = 960 - 200 = 760 and y = 540 - 150 = 390.
     */
    @Override
	public void setVisible(boolean b) {
    	if ( b ) {
    		Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
    		Rectangle bounds = this.getBounds();
    		this.setBounds((screensize.width / 2) - (bounds.width / 2),
    				       (screensize.height / 2) - (bounds.height / 2),
    				       bounds.width,
    				       bounds.height);
    	}
    	super.setVisible(b);
    }

	public void setText(String text) {
		jtpTextPane.setText(text);
	}

	/**
	 * Returns the pane's current text even after Cancel, so callers must check isCancelled before
	 * using it.
	 */
	public String getText() {
		return jtpTextPane.getText();
	}

	public boolean isCancelled() {
		return isCancelled;
	}

    private void initComponents() {
        jspTextPane = new JScrollPane();
        jtpTextPane = new JTextPane();
        jbtnOk = new JButton();
        jbtnCancel = new JButton();

        setTitle("Edit property content"); // NOI18N

        jspTextPane.setViewportView(jtpTextPane);

        jbtnOk.setText("OK"); // NOI18N
        jbtnOk.addActionListener(this);

        jbtnCancel.setText("Cancel"); // NOI18N
        jbtnCancel.addActionListener(this);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The text pane fills the width, preferring 380 pixels and growing without limit; the
        // buttons sit in a right-aligned row with 19 pixels after Cancel.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jspTextPane, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                        .addContainerGap())
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jbtnOk)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jbtnCancel)
                        .addGap(19, 19, 19))))
        );

        // Gives OK and Cancel the same width, whichever label is longer.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {jbtnCancel, jbtnOk});

        // The pane prefers 190 pixels of height and takes any extra; the buttons share a
        // baseline-aligned row under it.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jspTextPane, GroupLayout.DEFAULT_SIZE, 190, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jbtnOk)
                    .addComponent(jbtnCancel))
                .addContainerGap())
        );

        // Sizes the dialog to its preferred layout, and setVisible centres it from that size.
        pack();
    }

	/**
	 * Both buttons register this object, so the event source decides which handler runs; other
	 * sources are ignored.
	 */
	@Override
	public void actionPerformed(ActionEvent evt) {
		if (evt.getSource() == jbtnOk) {
			jbtnOkActionPerformed(evt);
		} else
		if (evt.getSource() == jbtnCancel) {
			jbtnCancelActionPerformed(evt);
		}
	}

    /**
     * The flag is set before hiding because, for a modal dialog, hiding is what lets the caller's
     * setVisible(true) call return and read it.
     */
    private void jbtnCancelActionPerformed(ActionEvent evt) {
		isCancelled = true;
		setVisible(false);
	}

	private void jbtnOkActionPerformed(ActionEvent evt) {
		isCancelled = false;
		setVisible(false);
	}
}
