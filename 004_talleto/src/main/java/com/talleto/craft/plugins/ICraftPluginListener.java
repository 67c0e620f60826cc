package com.talleto.craft.plugins;

/**
 * Notification system for loading and processing events.
 */
public interface ICraftPluginListener {
    
    /**
     * Send a short status message back to host UI for display
     * @param msg message to send
     */
    public void statusMessage(String msg);
    
    /**
     * Indicate how far along the plug-in is through a set of compounds
     * @param progress new progress indicator value
     */
    public void setProgress(int progress);
    
    /**
     * Total value of processed compounds.
     * @param maximum new value for the total number of compounds to process.
     */
    public void setTotalProgress(int maximum);
}
