/*
 * Builds the application's single main frame: a pathway editing panel above a status bar that
 * holds a text label and an animated progress label, plus a menu bar whose items all report to
 * this same object. actionPerformed routes each menu event by its source to a handler, and most
 * handlers delegate to the editor panel. Closing the window and choosing Quit both end in
 * mainWindowClosing, which may save, discard or cancel before exiting the JVM.
 * startProgressIndicator and stopProgressIndicator share the progress field, which is non-null
 * only between a start and the next stop. block and release work as a pair: release puts back the
 * bounds and state that block saved.
 */
package com.talleto.metis;

import com.talleto.craft.CraftCommons;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

/**
 * The frame is its own window listener and action listener, so this one object receives every menu
 * event and window event it registers for.
 */
public class MainWindow extends javax.swing.JFrame implements java.awt.event.WindowListener, java.awt.event.ActionListener {
	private static final long serialVersionUID = 7893542754002547086L;
	
	public static final String APP_TITLE = "METIS Editor 1.0";
	private static final Logger log = Logger.getLogger(MainWindow.class);
	/**
	 * Created eagerly when the class initializes, so the constructor runs once, on first use of
	 * the class. That run sets the status text and installs the default exception handler. The
	 * private constructor leaves getInstance as the only way to reach the window.
	 */
	private static final MainWindow INSTANCE = new MainWindow();
	public static final MainWindow getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Window bounds and extended state captured by block and applied again by release; both stay
	 * unset until block first runs.
	 */
	private Rectangle mainWindowBounds;
    private int myWindowState;
    /**
     * Animation worker for the progress label; non-null from startProgressIndicator until
     * stopProgressIndicator, and both methods use it as the running flag.
     */
    private SwingWorker<Void, Void> progress;
    /**
     * Ten animation frames filled by the constructor; the background loop indexes them 0 to 9.
     */
    private final ImageIcon[] progressFrames = new ImageIcon[10];
    /**
     * Blank image shown whenever no animation is running.
     */
    private final ImageIcon noIcon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(MainWindow.class.getResource("/com/talleto/metis/progress/empty.png")));
    
    /** Creates new form MainWindow*/
    private MainWindow() {
        // Must come first, because it creates jlblStatus and pathwayEditor, which the following
        // lines use. The status text set next replaces the "Welcome!" placed there by
        // initComponents.
        initComponents();
        this.jlblStatus.setText("<html>Connected to: <b>" + DatabaseLoginDialog.getDbUrl() + "</b></html>");
        
        // setting up the default exception handler
        Thread.setDefaultUncaughtExceptionHandler(new com.talleto.metis.exception.DefaultExceptionHandler(this.jlblStatus));
        // The handler installed just above writes to the status label, and the editor panel is
        // given that same handler object, read back from Thread.
        this.pathwayEditor.setDefaultUncaughtExceptionHandler(Thread.getDefaultUncaughtExceptionHandler());
        
        // loading progress bar frames from the resources [yes, it's hard-coded!!!]
        for (int i = 0; i < 10; i++) {
            // File names are built from i + 1 with two digits, so i = 0 loads frame01.png and i =
            // 9 loads frame10.png; slot i of the array holds the (i + 1)-th file.
            this.progressFrames[i] = new ImageIcon(Toolkit.getDefaultToolkit().createImage(MainWindow.class.getResource(String.format("/com/talleto/metis/progress/frame%02d.png", (i + 1)))));
        }
    }
    
    /**
     * Hands out the live status label, so callers can set its text directly.
     */
    public final JLabel getStatusLabel() {
    	return jlblStatus;
    }
    
    /**
     * State and bounds are saved before iconifying, because iconifying changes the extended state;
     * saving afterwards would store ICONIFIED for release to restore. The window then stays
     * disabled and hidden until release.
     */
    public void block() {
        this.mainWindowBounds = this.getBounds();
        this.myWindowState = this.getExtendedState();
        this.setExtendedState(JFrame.ICONIFIED);
        this.setEnabled(false);
        this.setVisible(false);
    }
    
    /**
     * Meant to follow block, since it reapplies the state and bounds that block saved. Showing the
     * window first goes through the overridden setVisible, which recenters it.
     */
    public void release() {
        this.setVisible(true);
        this.setEnabled(true);
        this.setExtendedState(this.myWindowState);
        // Runs last so the saved position wins over the centering done by setVisible.
        this.setBounds(this.mainWindowBounds);
    }

    @Override
    public void setVisible(boolean visible) {
    	// Centers the window on each show, using its current size; hiding leaves the bounds
    	// untouched.
    	if (visible) {
	    	Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	    	Rectangle bounds = this.getBounds();
	    	// For example, on a 1920 x 1080 screen an 800 x 600 window gets x = 960 - 400 = 560
	    	// and y = 540 - 300 = 240.
	    	this.setBounds(screenSize.width / 2 - bounds.width / 2, screenSize.height / 2 - bounds.height / 2, bounds.width, bounds.height);
    	}
    	super.setVisible(visible);
    }
    
    public void startProgressIndicator() {
        // A second start only logs; the existing worker keeps running.
        if (null == this.progress) {
            this.progress = new SwingWorker<Void, Void>() {

                @Override
                protected Void doInBackground() throws Exception {
                    int i = 0;
                    // Repeats until cancel is called on this worker and draws one frame every 100
                    // ms, so the ten frames cycle about once a second.
                    while (!this.isCancelled()) {
                        // Wraps the index: after frame 9 the counter reaches 10 and is reset to 0.
                        if (i >= 10) {
                            i = 0;
                        }
                        // Copied into a final local because the Runnable below reads it later,
                        // after i has moved on.
                        final int frame = i;
                        // The label is changed on the event thread; a frame queued before the
                        // stop is not drawn after it.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                if (!isCancelled()) jlblProgress.setIcon(progressFrames[frame]);
                            }
                        });
                        // This sleep runs on the worker's background thread. cancel(false) does
                        // not interrupt it, so the loop exits at its next isCancelled check, at
                        // most about 100 ms after the stop.
                        Thread.sleep(100);
                        i++;
                    }
                    // Runs once the loop sees the cancellation, so the label ends on the empty
                    // image, unless an indicator was started again meanwhile.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // Reads the window's field, not the worker's state, so a newer worker
                            // started after the stop is left alone.
                            if (null == progress) jlblProgress.setIcon(noIcon);
                        }
                    });
                    return null;
                }
            };
            // execute hands doInBackground to a SwingWorker background thread, so this call
            // returns at once.
            this.progress.execute();
            log.debug("Progress bar started");
        } else {
            log.debug("Progress bar is already active");
        }
    }
    
    /**
     * Does nothing when no indicator is running, so a second stop in a row only returns.
     */
    public void stopProgressIndicator() {
        if (null != this.progress) {
            // Passing false leaves the background thread uninterrupted. The cancelled flag alone
            // ends its loop and makes any queued frame Runnables skip drawing.
            this.progress.cancel(false);            
            try {
				while (!this.progress.isDone()) {
				    Thread.sleep(100);
				}
			} catch (InterruptedException e) {
				// An interrupt of the calling thread ends the wait and is dropped here; the
				// finally block still blanks the label.
				; /* do nothing */
			} finally {
				// Set in finally so the label shows the blank image whatever happened during the
				// wait. The worker's own final Runnable sets it again later only if progress is
				// still null at that point.
				jlblProgress.setIcon(noIcon);
			}
            // Clearing the field lets the next startProgressIndicator create a new worker and
            // allows the old worker's final Runnable to blank the label.
            this.progress = null;            
            log.debug("Progress bar stopped");
        }

    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        pathwayEditor = new com.talleto.metis.PathwayEditPanel();
        jpnlStatus = new javax.swing.JPanel();
        jlblStatus = new javax.swing.JLabel();
        mainMenu = new javax.swing.JMenuBar();
        menuFile = new javax.swing.JMenu();
        jmiConnectTo = new javax.swing.JMenuItem();
        jSeparator1 = new javax.swing.JSeparator();
        menuPrint = new javax.swing.JMenu();
        jmiPrintPathway = new javax.swing.JMenuItem();
        jmiPrintReactions = new javax.swing.JMenuItem();
        jSeparator2 = new javax.swing.JSeparator();
        menuImport = new javax.swing.JMenu();
        jmiImportPathway = new javax.swing.JMenuItem();
        jmiImportReaction = new javax.swing.JMenuItem();
        menuExport = new javax.swing.JMenu();
        jmiExportPathway = new javax.swing.JMenuItem();
        jmiExportReaction = new javax.swing.JMenuItem();
        jSeparator3 = new javax.swing.JSeparator();
        jmiExit = new javax.swing.JMenuItem();
        menuCRAFT = new javax.swing.JMenu();
        menuPublish = new javax.swing.JMenu();
        jmiPublishPathway = new javax.swing.JMenuItem();
        jmiPublishReaction = new javax.swing.JMenuItem();
        menuRevoke = new javax.swing.JMenu();
        jmiRevokePathway = new javax.swing.JMenuItem();
        jmiRevokeReaction = new javax.swing.JMenuItem();
        menuTools = new javax.swing.JMenu();
        jmiProperties = new javax.swing.JMenuItem();
        jSeparator4 = new javax.swing.JSeparator();
        jmiOptions = new javax.swing.JMenuItem();
        menuInfo = new javax.swing.JMenu();
        jmiAbout = new javax.swing.JMenuItem();

        // The title-bar close button does nothing by itself; the windowClosing callback registered
        // next decides, through mainWindowClosing, whether to exit.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle(APP_TITLE);
        setMinimumSize(new java.awt.Dimension(800, 600));
        addWindowListener(this);

        jpnlStatus.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        jlblStatus.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        jlblStatus.setText("Welcome!");
        jlblStatus.setFocusable(false);

        jlblProgress.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/talleto/metis/progress/empty.png"))); // NOI18N
        jlblProgress.setIconTextGap(0);
        // Equal minimum, maximum and preferred sizes pin the label at 222 x 19, so the layout
        // cannot stretch or shrink it.
        jlblProgress.setMaximumSize(new java.awt.Dimension(222, 19));
        jlblProgress.setMinimumSize(new java.awt.Dimension(222, 19));
        jlblProgress.setPreferredSize(new java.awt.Dimension(222, 19));

        javax.swing.GroupLayout jpnlStatusLayout = new javax.swing.GroupLayout(jpnlStatus);
        jpnlStatus.setLayout(jpnlStatusLayout);
        // The status text has a preferred width of 786 and may grow without limit, so it takes all
        // spare width. The progress label is pinned at 218 on the right.
        jpnlStatusLayout.setHorizontalGroup(
            jpnlStatusLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jpnlStatusLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jlblStatus, javax.swing.GroupLayout.DEFAULT_SIZE, 786, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jlblProgress, javax.swing.GroupLayout.PREFERRED_SIZE, 218, javax.swing.GroupLayout.PREFERRED_SIZE))
        );
        jpnlStatusLayout.setVerticalGroup(
            jpnlStatusLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jpnlStatusLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(jpnlStatusLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jlblStatus, javax.swing.GroupLayout.PREFERRED_SIZE, 19, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jlblProgress, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                )
        );

        menuFile.setText("File");

        // Ctrl+K opens the login dialog; the other accelerators below are Ctrl+Q for Quit, Ctrl+D
        // for properties and Ctrl+S for options.
        jmiConnectTo.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_K, java.awt.event.InputEvent.CTRL_MASK));
        jmiConnectTo.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/talleto/craft/resources/database_connect.png"))); // NOI18N
        jmiConnectTo.setMnemonic('C');
        jmiConnectTo.setText("Database login...");
        // Every menu item registers this window as its listener; actionPerformed tells the items
        // apart by their source.
        jmiConnectTo.addActionListener(this);
        menuFile.add(jmiConnectTo);

        menuFile.add(jSeparator1);

        menuPrint.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/talleto/craft/resources/printer.png"))); // NOI18N
        menuPrint.setText("Print...");

        jmiPrintPathway.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/talleto/craft/resources/print_pathway.png"))); // NOI18N
        jmiPrintPathway.setText("Print pathways...");
        jmiPrintPathway.addActionListener(this);
        menuPrint.add(jmiPrintPathway);

        jmiPrintReactions.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/talleto/craft/resources/print_rxn.png"))); // NOI18N
        jmiPrintReactions.setText("Print reactions...");
        jmiPrintReactions.addActionListener(this);
        menuPrint.add(jmiPrintReactions);

        menuFile.add(menuPrint);

        menuFile.add(jSeparator2);

        menuImport.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/talleto/craft/resources/import.png"))); // NOI18N
        menuImport.setText("Import...");

        jmiImportPathway.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/talleto/craft/resources/pathway-import.png"))); // NOI18N
        jmiImportPathway.setText("Import pathway...");
        jmiImportPathway.addActionListener(this);
        menuImport.add(jmiImportPathway);

        jmiImportReaction.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/talleto/craft/resources/reaction-import.png"))); // NOI18N
        jmiImportReaction.setText("Import reactions...");
        jmiImportReaction.addActionListener(this);
        menuImport.add(jmiImportReaction);

        menuFile.add(menuImport);

        menuExport.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/talleto/craft/resources/database_go.png"))); // NOI18N
        menuExport.setText("Export...");

        jmiExportPathway.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/talleto/craft/resources/pathway-export.png"))); // NOI18N
        jmiExportPathway.setText("Export pathways...");
        jmiExportPathway.addActionListener(this);
        menuExport.add(jmiExportPathway);

        jmiExportReaction.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/talleto/craft/resources/reaction-export.png"))); // NOI18N
        jmiExportReaction.setText("Export reactions...");
        jmiExportReaction.addActionListener(this);
        menuExport.add(jmiExportReaction);

        menuFile.add(menuExport);

        menuFile.add(jSeparator3);

        jmiExit.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_Q, java.awt.event.InputEvent.CTRL_MASK));
        jmiExit.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/talleto/craft/resources/off.png"))); // NOI18N
        jmiExit.setText("Quit...");
        jmiExit.addActionListener(this);
        menuFile.add(jmiExit);

        mainMenu.add(menuFile);

        menuCRAFT.setText("CRAFT knowledge base");

        menuPublish.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/talleto/craft/resources/database_add.png"))); // NOI18N
        menuPublish.setText("Publish...");

        jmiPublishPathway.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/talleto/craft/resources/chart_organisation_add.png"))); // NOI18N
        jmiPublishPathway.setText("Publish pathways...");
        jmiPublishPathway.addActionListener(this);
        menuPublish.add(jmiPublishPathway);

        jmiPublishReaction.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/talleto/craft/resources/chart_line_add.png"))); // NOI18N
        jmiPublishReaction.setText("Publish reactions...");
        jmiPublishReaction.addActionListener(this);
        menuPublish.add(jmiPublishReaction);

        menuCRAFT.add(menuPublish);

        menuRevoke.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/talleto/craft/resources/database_delete.png"))); // NOI18N
        menuRevoke.setText("Revoke...");

        jmiRevokePathway.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/talleto/craft/resources/chart_organisation_delete.png"))); // NOI18N
        jmiRevokePathway.setText("Revoke pathways...");
        jmiRevokePathway.addActionListener(this);
        menuRevoke.add(jmiRevokePathway);

        jmiRevokeReaction.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/talleto/craft/resources/chart_line_delete.png"))); // NOI18N
        jmiRevokeReaction.setText("Revoke reactions...");
        jmiRevokeReaction.addActionListener(this);
        menuRevoke.add(jmiRevokeReaction);

        menuCRAFT.add(menuRevoke);

        mainMenu.add(menuCRAFT);

        menuTools.setText("Tools");

        jmiProperties.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_D, java.awt.event.InputEvent.CTRL_MASK));
        jmiProperties.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/talleto/craft/resources/layout_edit.png"))); // NOI18N
        jmiProperties.setText("Manage properties...");
        jmiProperties.addActionListener(this);
        menuTools.add(jmiProperties);

        menuTools.add(jSeparator4);

        jmiOptions.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_S, java.awt.event.InputEvent.CTRL_MASK));
        jmiOptions.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/talleto/craft/resources/book_edit.png"))); // NOI18N
        jmiOptions.setText("Program options...");
        jmiOptions.addActionListener(this);
        menuTools.add(jmiOptions);

        mainMenu.add(menuTools);

        menuInfo.setText("Info");

        jmiAbout.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/talleto/craft/resources/MN-16x16.png"))); // NOI18N
        jmiAbout.setText("About...");
        jmiAbout.addActionListener(this);
        menuInfo.add(jmiAbout);

        mainMenu.add(menuInfo);

        setJMenuBar(mainMenu);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The editor panel takes all leftover width and height, with a preferred size of 1024 x
        // 682. The status bar sits directly below it with no gap and keeps its preferred height.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(pathwayEditor, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 1024, Short.MAX_VALUE)
            .addComponent(jpnlStatus, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(pathwayEditor, javax.swing.GroupLayout.DEFAULT_SIZE, 682, Short.MAX_VALUE)
                .addGap(0, 0, 0)
                .addComponent(jpnlStatus, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        );

        // pack sizes the frame from the preferred sizes, enlarged where needed to the 800 x 600
        // minimum set earlier.
        pack();
    }//GEN-END:initComponents    
    
    /* ##############################################################################################################################################
     *     ACTION LISTENER AND ASSOCIATED METHODS
     * ############################################################################################################################################*/
    
    public void actionPerformed(java.awt.event.ActionEvent evt) {
        // Matches each event by object identity against the item fields; an event from any other
        // source falls through every branch and is ignored.
        if (evt.getSource() == this.jmiConnectTo) {
            this.jmiConnectToActionPerformed(evt);
        } else if (evt.getSource() == this.jmiPrintPathway) {
            this.jmiPrintPathwayActionPerformed(evt);
        } else if (evt.getSource() == this.jmiPrintReactions) {
            this.jmiPrintReactionsActionPerformed(evt);
        } else if (evt.getSource() == this.jmiImportPathway) {
            this.jmiImportPathwayActionPerformed(evt);
        } else if (evt.getSource() == this.jmiImportReaction) {
            this.jmiImportReactionActionPerformed(evt);
        } else if (evt.getSource() == this.jmiExportPathway) {
            this.jmiExportPathwayActionPerformed(evt);
        } else if (evt.getSource() == this.jmiExportReaction) {
            this.jmiExportReactionActionPerformed(evt);
        } else if (evt.getSource() == this.jmiExit) {
            this.jmiExitActionPerformed(evt);
        } else if (evt.getSource() == this.jmiPublishPathway) {
            this.jmiPublishPathwayActionPerformed(evt);
        } else if (evt.getSource() == this.jmiPublishReaction) {
            this.jmiPublishReactionActionPerformed(evt);
        } else if (evt.getSource() == this.jmiRevokePathway) {
            this.jmiRevokePathwayActionPerformed(evt);
        } else if (evt.getSource() == this.jmiRevokeReaction) {
            this.jmiRevokeReactionActionPerformed(evt);
        } else if (evt.getSource() == this.jmiProperties) {
            this.jmiPropertiesActionPerformed(evt);
        } else if (evt.getSource() == this.jmiOptions) {
            this.jmiOptionsActionPerformed(evt);
        } else if (evt.getSource() == this.jmiAbout) {
            this.jmiAboutActionPerformed(evt);
        }
    }
    
    /* ##############################################################################################################################################
     *     MENU HANDLERS
     * ############################################################################################################################################*/
    
    /***
     * Exit the Application
     */
    private void jmiExitActionPerformed(java.awt.event.ActionEvent evt) {
        // Quit goes through the same unsaved-changes check as closing the window. Null is passed
        // because mainWindowClosing never reads its event.
        this.mainWindowClosing(null);
    }
    
    private void jmiAboutActionPerformed(java.awt.event.ActionEvent evt) {
        new AboutBox(this).setVisible(true);
    }
    
    private void jmiConnectToActionPerformed(java.awt.event.ActionEvent evt) {
        // The dialog is modal (true), so setVisible below blocks until the user closes it.
        DatabaseLoginDialog dialog = new DatabaseLoginDialog(this, true);
        dialog.setVisible(true);
        if (!dialog.isCancelled()) {
        	try {
        		// Reads the URL from DatabaseLoginDialog's static getter again after the dialog
        		// has closed.
        		this.jlblStatus.setText("<html>Connected to: <b>" + DatabaseLoginDialog.getDbUrl() + "</b></html>");
        		// If reset throws, the status text has already changed. The error dialog then
        		// shows a message that CraftCommons builds from the exception and the credentials
        		// hint.
        		this.pathwayEditor.reset();
        	} catch (Exception e) {
        		JOptionPane.showMessageDialog(this, CraftCommons.getInstance().getRootCauseExceptionMessage(e, "Please provide correct database credentials."), APP_TITLE, JOptionPane.ERROR_MESSAGE);
        	}
        }
        // Runs on both the cancel path and the confirm path, after the static URL has been read.
        dialog.dispose();
    }
    
    private void jmiPropertiesActionPerformed(java.awt.event.ActionEvent evt) {
        // Blocks while the modal dialog is open. The registry is reloaded every time the dialog
        // closes, whatever the user did in it, so the editor sees the current properties.
        new PropertySelectDialog(this, true).setVisible(true);
        this.pathwayEditor.loadPropertyRegistry();
    }
    
    private void jmiOptionsActionPerformed(java.awt.event.ActionEvent evt) {
        // getInstance returns this same window, so the options dialog gets this frame as its
        // owner.
        new OptionsDialog(getInstance(), true).setVisible(true);
    }
    
    private void jmiExportReactionActionPerformed(java.awt.event.ActionEvent evt) {
        this.pathwayEditor.exportSelectedReactions();
    }
    
    private void jmiExportPathwayActionPerformed(java.awt.event.ActionEvent evt) {
        this.pathwayEditor.exportSelectedPathways();
    }
    
    private void jmiImportPathwayActionPerformed(java.awt.event.ActionEvent evt) {
        this.pathwayEditor.importPathwayFromFile();
    }
    
    private void jmiImportReactionActionPerformed(java.awt.event.ActionEvent evt) {
        this.pathwayEditor.importReactionsFromFile();
    }
    
    private void jmiPublishPathwayActionPerformed(java.awt.event.ActionEvent evt) {
        this.pathwayEditor.publishPathways();
    }
    
    private void jmiPublishReactionActionPerformed(java.awt.event.ActionEvent evt) {
        this.pathwayEditor.publishReactions();
    }
    
    private void jmiRevokePathwayActionPerformed(java.awt.event.ActionEvent evt) {
        this.pathwayEditor.revokePathways();
    }
    
    private void jmiRevokeReactionActionPerformed(java.awt.event.ActionEvent evt) {
        this.pathwayEditor.revokeReactions();
    }
    
    private void jmiPrintPathwayActionPerformed(ActionEvent e) {
        this.pathwayEditor.printPathways();
    }

    private void jmiPrintReactionsActionPerformed(ActionEvent e) {
        this.pathwayEditor.printReactions();
    }
    
    /* ##############################################################################################################################################
     *     WINDOW LISTENER and its methods
     * ############################################################################################################################################*/
    
    public void windowActivated(java.awt.event.WindowEvent evt) {
    }
    
    public void windowClosed(java.awt.event.WindowEvent evt) {
    }
    
    public void windowClosing(java.awt.event.WindowEvent evt) {
        // Acts only when the closing window is this frame.
        if (evt.getSource() == this) {
            this.mainWindowClosing(evt);
        }
    }
    
    public void windowDeactivated(java.awt.event.WindowEvent evt) {
    }
    
    public void windowDeiconified(java.awt.event.WindowEvent evt) {
    }
    
    public void windowIconified(java.awt.event.WindowEvent evt) {
    }
    
    public void windowOpened(java.awt.event.WindowEvent evt) {
    }

    private void mainWindowClosing(java.awt.event.WindowEvent event) {
        // An editor that is not dirty closes without asking.
        boolean close = this.pathwayEditor.isDirty() ? false : true;
        int ret = 0;
        if (!close) {
            // Yes saves and exits, No discards and exits, and Cancel keeps the editor open.
            ret = javax.swing.JOptionPane.showConfirmDialog(this, "There are some unsaved changes left! Press 'Yes' to save them now and close\nthe program, 'No' to discard the changes, or 'Cancel' to return to the editor.", "Some changes are not saved yet!", javax.swing.JOptionPane.YES_NO_CANCEL_OPTION, javax.swing.JOptionPane.WARNING_MESSAGE);
            switch (ret) {
                case javax.swing.JOptionPane.NO_OPTION:
                    close = true;
                    break;
                case javax.swing.JOptionPane.YES_OPTION:
                    // If saveChanges throws, the exception leaves this method before close is set,
                    // so the program stays open.
                    this.pathwayEditor.saveChanges();
                    close = true;
                    break;
                // Cancel and closing the confirm dialog itself (CLOSED_OPTION) both land here.
                // They leave close false, so the editor stays open.
                default:
                    break;
            }
        }
        if (close) {
            this.setVisible(false);            
            // The window is hidden first. Then the JVM ends with status 0, which also stops a
            // progress worker that is still running.
            System.exit(0);
        }
    }

    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JSeparator jSeparator2;
    private javax.swing.JSeparator jSeparator3;
    private javax.swing.JSeparator jSeparator4;
    /**
     * Created by its field initializer rather than in initComponents, so it already exists when
     * initComponents configures it. Being final, it can never be replaced.
     */
    private final javax.swing.JLabel jlblProgress = new javax.swing.JLabel();
    private javax.swing.JLabel jlblStatus;
    private javax.swing.JMenuItem jmiAbout;
    private javax.swing.JMenuItem jmiConnectTo;
    private javax.swing.JMenuItem jmiExit;
    private javax.swing.JMenuItem jmiExportPathway;
    private javax.swing.JMenuItem jmiExportReaction;
    private javax.swing.JMenuItem jmiImportPathway;
    private javax.swing.JMenuItem jmiImportReaction;
    private javax.swing.JMenuItem jmiOptions;
    private javax.swing.JMenuItem jmiPrintPathway;
    private javax.swing.JMenuItem jmiPrintReactions;
    private javax.swing.JMenuItem jmiProperties;
    private javax.swing.JMenuItem jmiPublishPathway;
    private javax.swing.JMenuItem jmiPublishReaction;
    private javax.swing.JMenuItem jmiRevokePathway;
    private javax.swing.JMenuItem jmiRevokeReaction;
    private javax.swing.JPanel jpnlStatus;
    private javax.swing.JMenuBar mainMenu;
    private javax.swing.JMenu menuCRAFT;
    private javax.swing.JMenu menuExport;
    private javax.swing.JMenu menuFile;
    private javax.swing.JMenu menuImport;
    private javax.swing.JMenu menuInfo;
    private javax.swing.JMenu menuPrint;
    private javax.swing.JMenu menuPublish;
    private javax.swing.JMenu menuRevoke;
    private javax.swing.JMenu menuTools;
    /**
     * The editor panel that nearly every menu handler delegates to. Its dirty flag decides how
     * mainWindowClosing proceeds.
     */
    private com.talleto.metis.PathwayEditPanel pathwayEditor;
    // End of variables declaration//GEN-END:variables
}
