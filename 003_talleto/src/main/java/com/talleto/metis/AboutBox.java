/*
 * Shows a modal About dialog with the program title from MainWindow.APP_TITLE and an icon loaded
 * from the classpath. The title is centred in the dialog, which sits over the parent frame; the OK
 * button is the only action and disposes of the dialog.
 */
package com.talleto.metis;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

/**
 * The Info › About dialog: program title and icon.
 */
public class AboutBox extends JDialog implements ActionListener {

    private static final long serialVersionUID = 2940356105287513645L;

    public AboutBox(Frame parent) {
        super(parent, "About", true);
        JLabel title = new JLabel(MainWindow.APP_TITLE, new ImageIcon(getClass().getResource("/com/talleto/craft/resources/MN-16x16.png")), JLabel.CENTER);
        // The empty border pads the title by 20 pixels above and below and 40 pixels at either
        // side.
        title.setBorder(BorderFactory.createEmptyBorder(20, 40, 20, 40));
        JButton ok = new JButton("OK");
        ok.addActionListener(this);
        getContentPane().add(title, BorderLayout.CENTER);
        getContentPane().add(ok, BorderLayout.SOUTH);
        setResizable(false);
        // pack sets the final size first, so setLocationRelativeTo can centre the finished dialog
        // on the parent.
        pack();
        setLocationRelativeTo(parent);
    }

    /**
     * OK is the only component with this listener, so any action closes the dialog.
     */
    public void actionPerformed(ActionEvent evt) {
        dispose();
    }
}
