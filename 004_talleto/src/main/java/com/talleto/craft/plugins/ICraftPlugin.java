package com.talleto.craft.plugins;

import java.awt.event.ActionListener;

import javax.swing.JPanel;

/**
 * Describes how CrAFT initializes plug-ins and gets them ready for use.
 * 
 * To complete initialization, the control panel is set
 * as well as the actions the plug-in should handle.
 * 
 * The host application may configure the plug-in starting value
 * before use by calling the setConfiguration method.
 * 
 * NOTE: Implementors must, at a minimum, provide a constructor 
 * that requires no arguments.
 */
public interface ICraftPlugin {
    
    /**
     * For plug-ins that require a configuration string.
     * NOTE: configuration strings should be valid and immediately
     * usable upon return from this method.
     * @param config configuration string specific to plug-in implementation
     */
    public void setConfiguration(String config);
    
    /**
     * String used to save all plug-in configuration information
     * @return configuration string to store
     */
    public String getConfiguration();
    
    /**
     * Set up and return the dialog used to configure this plug-in.
     * @return JPanel the control panel used for this plug-in
     */
    public JPanel getControlPanel();
    
    /**
     * This plug-in is being terminated, clean up as needed.
     */
    public void cancel();
    
    /**
     * Add an action listener for events from this plug-in (typically
     * removing it from the pipeline).
     * @param al the fully configured ActionListener
     */
    public void addActionListener(ActionListener al);
    
    /**
     * Remove the given action listener from notifications
     * @param al the ActionListener to remove
     */
    public void removeActionListener(ActionListener al);
    
    /**
     * Clear all registered action listeners in this plugin
     */
    public void clearActionListeners();
    
    /**
     * Once initialized, add a listener to receive status updates about operation
     * @param cpl ICraftPluginListener to add
     */
    public void addPluginListener(ICraftPluginListener cpl);
    
    /**
     * Remove an ICraftPluginListener from the collection.
     * @param cpl the listener to remove
     */
    public void removePluginListener(ICraftPluginListener cpl);
    
    /**
     * Clear all registered plugin listeners in this plugin
     */
    public void clearPluginListeners();

    /**
     * Return a user-friendly name for this plugin
     * @return a name for the plugin such as "Format Converter"
     */
    public String getName();
    
    /**
     * Return a user-friendly description for this plug-in. 
     * @return the plugin's description, such as SDF to CSV conversion
     */
    public String getDescription();
}
