/*
 * Modal options dialog that shows and edits the toolkit path and the reaction image width and
 * height kept in the shared Configuration. The constructor builds the widgets, then fills the
 * fields from Configuration, and setVisible centers the dialog before showing it. The dialog is
 * the listener for all three buttons, and actionPerformed routes each click by its source. Browse
 * writes the chosen path into Configuration at once, OK passes the width and height text to
 * Configuration and calls store, and Cancel only hides the dialog.
 */
package com.talleto.metis;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileFilter;

import org.apache.log4j.Logger;

/**
 * Modal dialog window called to modify some options of the MOSES Toolkit wrapper.
 * 
 * 
 */
public class OptionsDialog extends JDialog implements ActionListener {

    private static final long serialVersionUID = -9025581284533477770L;

    private static final Logger log = Logger.getLogger(OptionsDialog.class);

    private JButton jbtnBrowse;

    private JButton jbtnCancel;

    private JButton jbtnOK;

    private JLabel jlHeight;

    private JLabel jlPath;

    private JLabel jlWidth;

    private JPanel jpMocoPath;

    private JPanel jpReactionImage;

    private JTextField jtfHeight;

    private JTextField jtfPath;

    private JTextField jtfWidth;

    /** Creates new form OptionsDialog */
    public OptionsDialog(Frame parent, boolean modal) {
        super(parent, modal);
        // The widgets are created here, so this must run before the setText calls below, which
        // would otherwise hit null fields.
        initComponents();
        // String concatenation turns whatever getRxnImageHeight returns into field text.
        jtfHeight.setText("" + Configuration.getConfiguration()
                                            .getRxnImageHeight());
        jtfWidth.setText("" + Configuration.getConfiguration()
                                           .getRxnImageWidth());
        // getToolkitPath must return a non-null file here, because getAbsolutePath is called on it
        // directly.
        jtfPath.setText(Configuration.getConfiguration()
                                     .getToolkitPath()
                                     .getAbsolutePath());
    }

    /**
     * Sets up the location of the dialog on the screen and opens it.
     * 
     * @param visible
     *            flag indicating whether the dialog should be either shown or
     *            not
     */
    @Override
    public void setVisible(boolean visible) {
        // The position comes from the size that pack gave the dialog. For example, a 1920x1080
        // screen and a 600x200 dialog give a location of (660, 440).
        if (visible) {
            // center dialog on the screen
            Dimension screenSize = Toolkit.getDefaultToolkit()
                                  .getScreenSize();
            Dimension dialogSize = this.getSize();
            this.setLocation(screenSize.width / 2 - dialogSize.width / 2, screenSize.height / 2
                - dialogSize.height / 2);
        }

        // Positioning happens before this call so the dialog appears already placed. On a modal
        // dialog, showing it blocks the caller until it is hidden again.
        super.setVisible(visible);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {
        // Every widget must exist before the GroupLayout code below refers to it.
        jpMocoPath = new JPanel();
        jlPath = new JLabel();
        jtfPath = new JTextField();
        jbtnBrowse = new JButton();
        jpReactionImage = new JPanel();
        jlWidth = new JLabel();
        jlHeight = new JLabel();
        jtfWidth = new JTextField();
        jtfHeight = new JTextField();
        jbtnOK = new JButton();
        jbtnCancel = new JButton();

        // Closing from the title bar disposes the dialog without going through the OK handler, so
        // nothing is saved.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setTitle("Options");
        setResizable(false);
        jpMocoPath.setBorder(BorderFactory.createTitledBorder("Location of MOSES.ReactionEditorEmbedded binary module"));
        jlPath.setText("Reaction editor location");

        // The path can't be typed in, so the Browse button is the only way to change it.
        jtfPath.setEditable(false);
        jtfPath.setToolTipText("Path to MOSES.ReactionEditorEmbedded binary module (moco.dll)");
        jtfPath.setMinimumSize(new java.awt.Dimension(20, 20));
        jbtnBrowse.setIcon(new ImageIcon(getClass().getResource("/com/talleto/craft/resources/folder.png")));
        jbtnBrowse.setToolTipText("<html>\nBrowse file system and select<br>\nthe location of <b>moco.dll</b> to use");
        jbtnBrowse.setMargin(new Insets(2, 2, 2, 2));

        // The dialog itself handles every button; actionPerformed tells them apart by event
        // source.
        jbtnBrowse.addActionListener(this);
        GroupLayout gl_jpMocoPath = new GroupLayout(jpMocoPath);
        jpMocoPath.setLayout(gl_jpMocoPath);
        // Horizontally the row is label, gap, path field, browse button. Only the path field
        // stretches, from a preferred width of 456 up to Short.MAX_VALUE.
        gl_jpMocoPath.setHorizontalGroup(gl_jpMocoPath.createParallelGroup(Alignment.LEADING)
            .addGroup(gl_jpMocoPath.createSequentialGroup()
                .addContainerGap()
                .addComponent(jlPath)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(jtfPath, GroupLayout.DEFAULT_SIZE, 456, Short.MAX_VALUE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jbtnBrowse)));
        // One row centered vertically, with a trailing gap that takes up any extra height.
        gl_jpMocoPath.setVerticalGroup(gl_jpMocoPath.createParallelGroup(Alignment.LEADING)
            .addGroup(gl_jpMocoPath.createSequentialGroup()
                .addGroup(gl_jpMocoPath.createParallelGroup(Alignment.CENTER)
                    .addComponent(jlPath)
                    .addComponent(jtfPath, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jbtnBrowse))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        jpReactionImage.setBorder(BorderFactory.createTitledBorder("Reaction image"));
        jlWidth.setText("Size of the reaction image: width");
        jlHeight.setText(" x height");
        jtfWidth.setToolTipText("Width of reaction image in pixels");
        jtfWidth.setMinimumSize(new java.awt.Dimension(20, 20));
        jtfHeight.setToolTipText("Height of reaction image in pixels");

        GroupLayout gl_jpReactionImage = new GroupLayout(jpReactionImage);
        jpReactionImage.setLayout(gl_jpReactionImage);
        // The two size fields keep fixed preferred widths, 61 and 45. The closing gap, from 277 up
        // to Short.MAX_VALUE, takes the extra width instead of the fields.
        gl_jpReactionImage.setHorizontalGroup(gl_jpReactionImage.createParallelGroup(Alignment.LEADING)
            .addGroup(gl_jpReactionImage.createSequentialGroup()
                .addContainerGap()
                .addComponent(jlWidth)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jtfWidth, GroupLayout.PREFERRED_SIZE, 61, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jlHeight)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jtfHeight, GroupLayout.PREFERRED_SIZE, 45, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(277, Short.MAX_VALUE)));
        // Linking gives both fields the larger of the two widths, so both end up 61 pixels wide.
        gl_jpReactionImage.linkSize(SwingConstants.HORIZONTAL, new Component[] {jtfHeight, jtfWidth});
        // Baseline alignment lines up the label text with the text inside the fields.
        gl_jpReactionImage.setVerticalGroup(gl_jpReactionImage.createParallelGroup(Alignment.LEADING)
            .addGroup(gl_jpReactionImage.createSequentialGroup()
                .addGroup(gl_jpReactionImage.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jlWidth)
                    .addComponent(jtfWidth, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jlHeight)
                    .addComponent(jtfHeight, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        jbtnOK.setIcon(new ImageIcon(getClass().getResource("/com/talleto/craft/resources/ok.png")));
        jbtnOK.setText("OK");
        jbtnOK.addActionListener(this);

        jbtnCancel.setIcon(new ImageIcon(getClass().getResource("/com/talleto/craft/resources/cancel.png")));
        jbtnCancel.setText("Cancel");
        jbtnCancel.addActionListener(this);

        // Both panels span the full width. The button row is pushed to the right by a leading gap
        // that grows from 446.
        GroupLayout gl_contentPane = new GroupLayout(getContentPane());
        getContentPane().setLayout(gl_contentPane);
        gl_contentPane.setHorizontalGroup(gl_contentPane.createParallelGroup(Alignment.LEADING)
            .addComponent(jpMocoPath, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jpReactionImage, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(Alignment.TRAILING, gl_contentPane.createSequentialGroup()
                .addContainerGap(446, Short.MAX_VALUE)
                .addComponent(jbtnOK)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(jbtnCancel)
                .addContainerGap()));
        // OK and Cancel get the same width, that of the wider of the two.
        gl_contentPane.linkSize(SwingConstants.HORIZONTAL, new Component[] {jbtnCancel, jbtnOK});
        gl_contentPane.setVerticalGroup(gl_contentPane.createParallelGroup(Alignment.LEADING)
            .addGroup(gl_contentPane.createSequentialGroup()
                .addComponent(jpMocoPath, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jpReactionImage, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(gl_contentPane.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jbtnCancel)
                    .addComponent(jbtnOK))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        // pack sets the size from preferred sizes, and setVisible relies on that size to center
        // the dialog.
        pack();
    }

    /**
     * Dispatches event between interested listeners of this dialog.
     * 
     * @param event
     *            Triggered event (fired when a user clicks a button of the
     *            dialog)
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        // Sources are compared by identity; clicks from any other source are ignored.
        if (event.getSource() == jbtnBrowse)
            jbtnBrowseActionPerformed(event);
        else if (event.getSource() == jbtnOK)
            jbtnOKActionPerformed(event);
        else if (event.getSource() == jbtnCancel)
            jbtnCancelActionPerformed(event);
    }

    /**
     * Saves changes made to the options of Reaction Editor and closes the
     * dialog.
     * 
     * @param event
     *            Triggered event
     */
    private void jbtnOKActionPerformed(ActionEvent event) {
        // process the changes made
        Configuration.getConfiguration()
                     .setRxnImageHeight(jtfHeight.getText());
        // The raw text is passed on unchanged; nothing here checks that it is a number.
        Configuration.getConfiguration()
                     .setRxnImageWidth(jtfWidth.getText());
        // Both values are already set in Configuration before store runs, so they stay in effect
        // even if store throws. A failure is only logged, and the dialog still closes.
        try {
            // save user's preference into the config file
            Configuration.getConfiguration()
                         .store();
        }
        catch (Exception e) {
            log.error("Could not save options", e);
        }

        // close configuration dialog
        setVisible(false);
    }

    /**
     * Discards any changes made and closes the dialog.
     * 
     * @param event
     *            Triggered event
     */
    private void jbtnCancelActionPerformed(ActionEvent event) {
        // simply hide dialog box, no action will be taken
        setVisible(false);
    }

    /**
     * Opens file browser and prompts user for selecting the file.
     * 
     * @param event
     *            Triggered event
     */
    private void jbtnBrowseActionPerformed(ActionEvent event) {
        // The chooser opens in the folder of the current path. For example, /opt/moses/moco.dll
        // opens /opt/moses.
        File cfg = Configuration.getConfiguration()
                                .getToolkitPath(), starting = null;
        // A bare file name has no parent, so getParentFile returns null and the next line applies.
        if (null != cfg) starting = cfg.getParentFile();
        // The fallback is the process working directory.
        if (null == starting) starting = new File(System.getProperty("user.dir"));

        JFileChooser chooser = new JFileChooser(starting);
        chooser.setDialogTitle("Specify the location of MOSES.ReactionEditorEmbedded binary module (moco.dll)");
        // The accept-all filter stays available, so a file with any name can still be picked.
        chooser.setAcceptAllFileFilterUsed(true);
        // Directories pass the filter so the user can navigate. Files pass only when named
        // moco.dll, in any letter case.
        chooser.addChoosableFileFilter(new FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.isDirectory()
                    || ("moco.dll".equalsIgnoreCase(f.getName()));
            }

            @Override
            public String getDescription() {
                return "MOSES.ReactionEditorEmbedded binary (moco.dll)";
            }
        });
        // Directories can be selected too, and an approved directory is stored as the toolkit path
        // just like a file.
        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        chooser.setMultiSelectionEnabled(false);
        // The current path is preselected, so approving at once keeps it.
        chooser.setSelectedFile(cfg);
        // The chooser is modal over the main window and returns which button closed it.
        int option = chooser.showOpenDialog(MainWindow.getInstance());
        File selectedFile = chooser.getSelectedFile();
        // Only a file the user approved is taken; the chooser's Cancel keeps the path.
        if (selectedFile != null && option == JFileChooser.APPROVE_OPTION) {
            // The path goes into Configuration right away rather than waiting for OK, so pressing
            // Cancel on this dialog afterwards leaves it set.
            Configuration.getConfiguration()
                         .setToolkitPath(selectedFile.getAbsolutePath());
            // The field is refreshed because it only shows the path and is never read back.
            jtfPath.setText(selectedFile.getAbsolutePath());
        }
    }
}
