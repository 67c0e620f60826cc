package com.talleto.craft.controls;

import java.util.Hashtable;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.DefaultListModel;

import org.openscience.cdk.interfaces.IAtomContainer;

/**
 * This class extends DefaultListModel to store molecules and their assigned 
 * names (in a label).
 */
public class StructureListModel extends DefaultListModel {

    private static final long serialVersionUID = -3807939512960200818L;
    /**
     * Maps names to molecules. Names are keys here, so a repeated name appears twice in the list
     * but maps only to the last molecule.
     */
    private Hashtable<String, IAtomContainer> records;
    
    public StructureListModel() {
        records = new Hashtable<String, IAtomContainer>();
    }
    
    /**
     * Adds a molecule to the model with the specified name.
     * @param name
     * @param molecule
     */
    public void addMolecule(String name, IAtomContainer molecule) {
        // The name goes into the visible list and the molecule into the lookup map.
        super.addElement(name);
        records.put(name, molecule);
    }
    
    /**
     * Returns a molecule by name from the model.
     * @param name 
     */
    public final IAtomContainer getMolecule(String name) {
        return records.get(name);
    }
    
    
    public boolean removeElement(Object name) {
        // Removes the map entry as well. With a repeated name, one list entry remains without a
        // molecule.
        records.remove(name);
        return super.removeElement(name);
    }
    
    public void clear() {
        super.clear();
        records.clear();
    }
    
    public final Set<String> getTitles() {
        // Returns a sorted copy; changing it does not affect the model.
        return new TreeSet<String>(records.keySet());
    }

}
