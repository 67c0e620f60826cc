/*
 * Shows a modal progress dialog for a LongTaskWorker and cancels it on request. The constructor
 * hands the dialog to the task as its monitor and listens for the task's "progress" property,
 * moving the bar and logging a line for each change. setVisible(true) centres the dialog, starts
 * the task, then shows the dialog. The Cancel button sets the cancel flag, cancels the task, stops
 * the main window's progress indicator and hides the dialog.
 */
package com.talleto.metis;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class CustomProgressDialog extends javax.swing.JDialog implements java.awt.event.ActionListener {

	private static final long serialVersionUID = 1860000552303487854L;

	/**
	 * Set to true only by the Cancel button and never reset, so a dialog instance serves one run.
	 */
	private boolean isCanceled = false;

	private LongTaskWorker<?, ?> task;

	public CustomProgressDialog(LongTaskWorker<?, ?> longTask) {
		// Modal and owned by the MainWindow singleton, so showing it blocks input to the main
		// window.
		super(MainWindow.getInstance(), true);
		task = longTask;
		this.initComponents();
		// Registered before any execute call, so the task can reach this dialog from its first
		// step.
		task.setMonitor(this);
		task.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if ("progress".equals(evt.getPropertyName())) {
					int progress = (Integer) evt.getNewValue();
					setProgress(progress);
					// The %% gives a literal percent sign, so a value of 40 logs "Completed 40%"
					// and a newline.
					String message = String.format("Completed %d%%\n", progress);
					appendText(message);
				}
			}
		});
	}

	public boolean isCanceled() {
		return isCanceled;
	}

	public void appendText(String text) {
		jtaInfo.append(text);
		// Moving the caret to the end of the document makes the scroll pane follow the newest
		// line.
		jtaInfo.setCaretPosition(jtaInfo.getDocument().getLength());
		jtaInfo.validate();
	}

	public void setProgress(int percent) {
		this.progressBar.setValue(percent);
	}

	public void setText(String text) {
		// Replaces the whole log instead of appending, and ends the text with the platform line
		// separator.
		jtaInfo.setText(text + System.getProperty("line.separator"));
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			Rectangle frameSize = this.getBounds();
			// Centres the dialog on the screen: on a 1920-pixel-wide screen a 400-pixel dialog
			// gets x = 960 - 200 = 760.
			this.setBounds((screenSize.width / 2) - (frameSize.width / 2),
					(screenSize.height / 2) - (frameSize.height / 2),
					frameSize.width, frameSize.height);
		}
		// Started before super.setVisible because showing a modal dialog blocks until it is
		// hidden, so the task would otherwise start only after the dialog closed.
		task.execute();
		super.setVisible(visible);
	}
	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	// <editor-fold defaultstate="collapsed" desc="Generated Code">
	private void initComponents() {

		jspInfo = new javax.swing.JScrollPane();
		jtaInfo = new javax.swing.JTextArea();
		progressBar = new javax.swing.JProgressBar();
		jbtnCancel = new javax.swing.JButton();

		// The window's close button is ignored, so Cancel is the only way for the user to dismiss
		// the dialog.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		setTitle("Progress");
		setResizable(false);

		jtaInfo.setColumns(20);
		jtaInfo.setEditable(false);
		jtaInfo.setFont(new java.awt.Font("Verdana", 0, 12));
		jtaInfo.setLineWrap(true);
		jtaInfo.setRows(5);
		jtaInfo.setWrapStyleWord(true);
		jspInfo.setViewportView(jtaInfo);

		jbtnCancel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/talleto/craft/resources/cancel.png"))); // NOI18N
		jbtnCancel.setText("Cancel");
		jbtnCancel.addActionListener(this);

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
					.addComponent(jspInfo, javax.swing.GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
					.addComponent(progressBar, javax.swing.GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
					.addComponent(jbtnCancel))
				.addContainerGap())
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(jspInfo, javax.swing.GroupLayout.PREFERRED_SIZE, 100, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(progressBar, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(jbtnCancel)
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		pack();
	}
	// </editor-fold>

	@Override
	public void actionPerformed(java.awt.event.ActionEvent evt) {
		if (evt.getSource() == jbtnCancel) {
			jbtnCancelActionPerformed(evt);
		}
	}

	private void jbtnCancelActionPerformed(java.awt.event.ActionEvent evt) {
		isCanceled = true;
		// Passing false asks for cancellation without interrupting the running thread.
		task.cancel(false);
		MainWindow.getInstance().stopProgressIndicator();
		this.setVisible(false);
	}
	// Variables declaration
	private javax.swing.JButton jbtnCancel;
	private javax.swing.JScrollPane jspInfo;
	private javax.swing.JTextArea jtaInfo;
	private javax.swing.JProgressBar progressBar;
	// End of variables declaration
}
