/*
 * Keeps the application's settings in a Properties table that is read from metis.ini in the user's
 * home directory at startup and written back by store, both in UTF-16. A single instance is
 * created during class initialization. Its constructor sets the toolkit default, loads the file
 * over it, then makes sure each predefined reaction property exists as a protected PropertyKey in
 * the database. Image-size getters parse stored strings and fall back to fixed defaults, and
 * confirmation flags default to asking.
 */
package com.talleto.metis;

import com.talleto.metis.db.PropertyKey;
import com.talleto.metis.db.controller.PropertyKeyJpaController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public class Configuration {

	/**
	 * These names fill the first column of the predefined table below, which becomes the
	 * PropertyKey name.
	 */
	public static final String MDL_COMMENT = "MDL_COMMENT";
	public static final String MDL_REGISTRY = "MDL_REGISTRY";

	public static final String RXN_NAME = "Reaction name";
	public static final String RXN_COMMENT = "Comment";
	public static final String RXN_REFERENCE = "References";
	public static final String RXN_URL = "URL";
	
	public static final String HAS_2D_COORDINATES = "2D_GEOMETRY_DEFINED";
	
	// predefined properties
	private final String[][] predefinedProperties = {
			{MDL_REGISTRY, "CTAB block title or registry ID of the reaction", "MDL_REGISTRY"},
			{MDL_COMMENT, "CTAB block comments of the reaction", "MDL_COMMENT"},
			{RXN_NAME, "Descriptive name of the reaction", "RXN:NAME"},
			{RXN_COMMENT, "Optional comments", "RXN:COMMENT"},
			{RXN_REFERENCE, "Reaction references", "RXN:REFERENCE"},
			{RXN_URL, "URL of the reaction", "RXN:URL"}
	};

	private static final Logger log = Logger.getLogger(Configuration.class);
    /**
     * Holds both file-loaded values and values set at runtime; store writes all of them, including
     * the toolkit default.
     */
    private Properties properties;
    private String fileName;
    private static final String TOOLKIT_PATH = "metis.toolkit";
    private static final String RXN_IMG_WIDTH = "rxn.image.width";
    private static final String RXN_IMG_HEIGHT = "rxn.image.height";
    private static final String MOL_IMG_WIDTH = "mol.image.width";
    private static final String MOL_IMG_HEIGHT = "mol.image.height";

    /**
     * Built during class initialization, so the file read and database registration happen once,
     * before getConfiguration can return.
     */
    private static final Configuration INSTANCE = new Configuration(); 
    public static final String CONFIRM_QUIT = "confirmation.quit"; 
    public static final String CONFIRM_UNSAVED_CHANGES = "confirmation.unsaved.changes";

    /**
     * A relative path; getAbsolutePath resolves it against the process working directory when it
     * becomes the toolkit default.
     */
    private File mocoBinary = new File("bin" + System.getProperty("file.separator") + "moco.dll"); 
    private boolean fileWasThere = false;

    private Configuration() {
        init();
    }

    /**
     * Initializes the configuration data from file
     */
    private final void init() {
        try {
            fileName = System.getProperty("user.home") + System.getProperty("file.separator") + "metis.ini";
        } catch (Exception e) {
            log.error("Cannot read defatul configuration", e);
            fileName = "metis.ini"; // In the worst case let's write a file here
        }
        properties = new Properties();
        // if the file exists, it overrides defaults, otherwise defaults
        // are used
        setToolkitPath(mocoBinary.getAbsolutePath());
        try {
            // UTF-16 matches the encoding store writes with.
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-16"));
            properties.load(reader);
            reader.close();
            fileWasThere = true;
            log.debug("Loaded system options from " + fileName);
        } catch (IOException iOException) {
            log.error("Error reading: "+iOException);
            fileWasThere = false;
        }
        // Runs whether or not the file was read.
        registerProperties();
    }

    public static final Configuration getConfiguration() {
        return INSTANCE;
    }
    
    public final int getMolImageWidth() {
        int defaultValue = 500;
        String s = null;
        // A missing key gives null and parseInt(null) throws, so 500 is returned; a value such as
        // "abc" does the same, logging a warning.
        try {
        	s = (String) properties.get(MOL_IMG_WIDTH);
            defaultValue = Integer.parseInt(s);
        } catch (Exception e) {
        	log.warn("Invalid molecule image widthvalue: ["+s+"]");
        }
        return defaultValue;
    }

    public final int getMolImageHeight() {
        int defaultValue = 300;
        String s = null;
        try {
        	s = (String) properties.get(MOL_IMG_HEIGHT);
            defaultValue = Integer.parseInt(s);
        } catch (Exception e) {
        	log.warn("Invalid molecule image height value: ["+s+"]");
        }
        return defaultValue;
    }

    public File getToolkitPath() {
        String path = properties.getProperty(TOOLKIT_PATH);
        File file = null;
        // new File(null) throws NullPointerException, so an absent key yields null.
        try {
            file = new File(path);
        } catch (NullPointerException e) {
            file = null;
        }
        return file;
    }

    public void setToolkitPath(String toolkitPath) {
        // Null or empty input is ignored, keeping the previous value.
        if (null != toolkitPath && !toolkitPath.isEmpty()) {
           properties.put(TOOLKIT_PATH, toolkitPath);
        }
    }

    public void setRxnImageWidth(String width) {
        if (null != width && !width.isEmpty()) {
           properties.put(RXN_IMG_WIDTH, width);
        }
    }

    public int getRxnImageWidth() {
        // Same fallback pattern as the molecule sizes, with defaults 1000 here and 300 for height.
        int defaultValue = 1000;
        String s = null;
        try {
            s = properties.getProperty(RXN_IMG_WIDTH);
            defaultValue = Integer.parseInt(s);
        } catch (Exception e) {
        	log.warn("Invalid reaction image witdh value: ["+s+"]");
        }
        return defaultValue;
    }

    public void setRxnImageHeight(String height) {
        if (null != height && !height.isEmpty()) {
           properties.put(RXN_IMG_HEIGHT, height);
        }
    }

    public int getRxnImageHeight() {
        int defaultValue = 300;
        String s = null;
        try {
            s = properties.getProperty(RXN_IMG_HEIGHT);
            defaultValue = Integer.parseInt(s);
        } catch (Exception e) {
        	log.warn("Invalid reaction image height value: ["+s+"]");
        }
        return defaultValue;
    }
    
    // saves the properties to file
    public void store() throws IOException {
        // Overwrites the file chosen in init with every current property.
        PrintWriter pw =
                new PrintWriter(
                new OutputStreamWriter(
                new FileOutputStream(fileName), "UTF-16"));
        properties.store(pw, "# [METIS settings]");
        pw.flush();
        pw.close();
    }
    
    public final boolean isLoadedFromFile() {
        return fileWasThere;
    }

    public String getFileName() {
        return fileName;
    }

    public synchronized void setConfirmation(String confirmation, boolean value) {
        // Stores the flag as "true" or "false"; a null or empty name is ignored.
        if (null != confirmation && ! "".equalsIgnoreCase(confirmation) ) {
           properties.put(confirmation, new Boolean(value).toString());
        }
    }

    public synchronized boolean needConfirmation(String confirmation) {
        // An unset key or empty name means confirm; a stored value counts as true only when it
        // reads "true" ignoring case, so "yes" turns confirmation off.
        boolean res = true;
        if (null != confirmation && ! "".equalsIgnoreCase(confirmation) ) {
            String value = properties.getProperty(confirmation);
            if(null == value) {
                res = true;
            } else {
                res = Boolean.parseBoolean(value);
            }
        }
        return res;
    }

    /**
     * Registers properties in the database
     */
	private void registerProperties() {
		// register properties
		PropertyKeyJpaController controller = new PropertyKeyJpaController();
		// Existing keys are loaded once, and each predefined entry is checked against this
		// snapshot.
		List<PropertyKey> list = controller.findPropertyKeyEntities();
		for (String[] s : predefinedProperties) {
			boolean isRegistered = false;
			for (PropertyKey p : list) {
				// A match needs name, comment and description all equal, so a predefined name
				// already stored with different text gets a second key created.
				if (s[0].equals(p.getName()) && s[1].equals(p.getComment()) && s[2].equals(p.getDescription())) {
					isRegistered = true;
					break;
				}
				if (isRegistered)
					break;
			}
			if (!isRegistered) {
				PropertyKey pk = new PropertyKey();
				pk.setName(s[0]);
				pk.setComment(s[1]);
				pk.setDescription(s[2]);
				// Protected keys are the ones the properties panel shows read-only and skips on
				// delete.
				pk.setProtected(true);
				controller.create(pk);
			}
		}
	}

}
