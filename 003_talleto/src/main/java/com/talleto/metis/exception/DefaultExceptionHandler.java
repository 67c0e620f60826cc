/*
 * Logs every uncaught exception and stops the main window's progress indicator. For all types
 * except UnsupportedOperationException and LazyInitializationException, it also shows the
 * root-cause message in a modal error dialog. When a status label was supplied, it briefly shows
 * the error on that label and then sets the label back to the database URL.
 */
package com.talleto.metis.exception;

import com.talleto.craft.CraftCommons;
import com.talleto.metis.DatabaseLoginDialog;
import com.talleto.metis.MainWindow;

import java.sql.SQLException;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;
import org.hibernate.LazyInitializationException;

public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler
{
	private Logger log = Logger.getLogger(DefaultExceptionHandler.class);
	/**
	 * Stays null with the no-argument constructor, so only the dialog reports errors.
	 */
	private JLabel statusLabel = null;
	
	public DefaultExceptionHandler()
	{
	}
	
	public DefaultExceptionHandler(JLabel statusBarLabelToUpdate)
	{
		statusLabel = statusBarLabelToUpdate;
	}
	
	@Override
	public void uncaughtException(Thread t, Throwable e)
	{
		log.error("Unhandled exception:\n", e);
		// This runs before the type filter, so ignored exception types still stop the indicator.
		MainWindow.getInstance().stopProgressIndicator();

		if(!(e instanceof UnsupportedOperationException) && !(e instanceof LazyInitializationException))
	    {
			// Computed once and reused by the label for non-RuntimeError exceptions and by the
			// dialog.
			String errMsg = CraftCommons.getInstance().getRootCauseExceptionMessage(e, "");
			if(null != statusLabel)
			{
				// A RuntimeError shows its cause class plus message, while other types show the
				// root-cause text.
				statusLabel.setText("<html>Runtime error: " + (e instanceof RuntimeError ? ((RuntimeError) e).getOneLineMessage() : errMsg));
				// Restore the connection status after a few seconds
				final Timer timer = new Timer();
				// After 5000 ms the label reverts to the connection text; each exception starts a
				// new Timer, which ends once its task ran.
				timer.schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						statusLabel.setText("<html>Connected to: <b>" + DatabaseLoginDialog.getDbUrl() + "</b></html>");
						timer.cancel();
					}
				}, 5000);
			}
			// SQLExceptions add a reconnect hint. The dialog blocks this thread until the user
			// dismisses it.
			JOptionPane.showMessageDialog(null, errMsg + "\n" + (e instanceof SQLException ? "Reconnecting to the database might solve the problem." : ""), MainWindow.APP_TITLE, JOptionPane.ERROR_MESSAGE);
	    }
	}
}
