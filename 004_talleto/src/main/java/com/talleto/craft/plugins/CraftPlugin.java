/*
 * Abstract base for plug-ins that builds a default Swing control panel on first request, holding
 * the plug-in's description and an "Unload" button, and keeps the plug-in listener list.
 * Subclasses supply the name and description, which are read only when that panel is first built.
 * The button exists only after getControlPanel has run, so the action-listener methods rely on
 * that call coming first.
 */
package com.talleto.craft.plugins;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

/**
 * Default implementation of the ICraftPlugin interface.
 */
public abstract class CraftPlugin implements ICraftPlugin {
    /**
     * Action command of the Unload button, so a shared listener can tell its events apart.
     */
    public static final String REMOVE_ACTION = "remove";
    
    private JPanel controlPanel;
    private JButton remove;
    
    /**
     * Subclasses reach the listeners through this field; the Vector keeps duplicates, and remove
     * drops only one occurrence.
     */
    protected Collection<ICraftPluginListener> pluginListeners = new Vector<ICraftPluginListener>();
    
    public abstract String getName();

    public abstract String getDescription();

    public JPanel getControlPanel() {
        // The panel is built once and cached, so later changes to the name or description do not
        // reach its border or label.
        if (null == controlPanel) {
            // we're not initialized yet, so set up the default control panel
            controlPanel = new JPanel();
            controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.PAGE_AXIS));
            controlPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED),
                    BorderFactory.createTitledBorder(getName())));
            controlPanel.setBackground(Color.WHITE);
            
            JPanel buttonHolder = new JPanel();
            buttonHolder.setLayout(new BoxLayout(buttonHolder, BoxLayout.LINE_AXIS));
            buttonHolder.setOpaque(false);
            
            buttonHolder.add(new JLabel(getDescription()));
            
            remove = new JButton("Unload", new ImageIcon(CraftPlugin.class.getResource("/com/talleto/craft/resources/fileclose.png")));
            remove.setToolTipText("Remove plug-in");
            remove.setMargin(new Insets(2, 2, 2, 2));
            remove.setActionCommand(REMOVE_ACTION);
            buttonHolder.add(remove);
            controlPanel.add(buttonHolder);
        }
        return controlPanel;
    }

    /**
     * The button is created in getControlPanel; calling this first throws NullPointerException.
     */
    public void addActionListener(ActionListener listener) {
        remove.addActionListener(listener);
    }

    public void removeActionListener(ActionListener listener) {
        remove.removeActionListener(listener);
    }

    public void clearActionListeners() {
        // The loop runs over the array returned by getActionListeners, so removing listeners
        // inside it is fine.
        for (ActionListener al : remove.getActionListeners()) {
            remove.removeActionListener(al);
        }
    }

    public void addPluginListener(ICraftPluginListener listener) {
        pluginListeners.add(listener);
    }

    public void clearPluginListeners() {
        pluginListeners.clear();
    }    
    
    public void removePluginListener(ICraftPluginListener listener) {
        pluginListeners.remove(listener);
    }
}
