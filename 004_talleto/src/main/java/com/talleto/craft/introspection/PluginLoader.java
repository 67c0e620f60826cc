package com.talleto.craft.introspection;

import com.talleto.craft.plugins.ICraftPlugin;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLStreamHandlerFactory;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.ClassScope;
import org.LoadedClasses;
import org.apache.log4j.Logger;

/**
 * Custom class loader for managing CrAFT plug-ins
 */
public class PluginLoader extends URLClassLoader {

    private Logger log = Logger.getLogger(PluginLoader.class);
    // the registry for tracking instantiated plugins
    private Hashtable<PluginDescription, ICraftPlugin> registry = new Hashtable<PluginDescription, ICraftPlugin>();
    /**
     * Caches listPlugins results per requested interface. A cached entry, even an empty one, is
     * returned as is, and the JARs are not scanned again for that interface.
     */
    private Hashtable<Class<? extends ICraftPlugin>, Collection<PluginDescription>> knownPlugins
            = new Hashtable<Class<? extends ICraftPlugin>, Collection<PluginDescription>>();
    // plug-in directories
    private static final Vector<File> pluginDirs = new Vector<File>();
    // and references to JAR files previously added to the class path
    private static final Vector<JarFile> jarFiles = new Vector<JarFile>();
    /**
     * Matches names ending in ".jar". The file filter lowercases names first, so "X.JAR" is
     * accepted in plug-in directories, but class path entries are matched case-sensitively.
     */
    private static final String jarPattern = "(.*)\\.jar$";
    // a filter for detecting JAR files
    private static final FileFilter jarFileFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            return pathname.getName().toLowerCase().matches(jarPattern);           
        }
    };
    // and a variable for storing the current running instance
    private static final PluginLoader INSTANCE = new PluginLoader();
    // whether or not we've been initialized
    private boolean initialized = false;

    /**
     * Constructor, not to be used directly.  Use getInstance.
     * @see PluginLoader#getInstance 
     */
    private PluginLoader() {
        // Starts with no URLs; JARs and class locations are appended later through addURL. Lookups
        // ask the system class loader, as parent, before these URLs.
        super(new URL[] {});
    }

    /** {@inheritDoc} */
    private PluginLoader(URL[] urls) {
        super(urls);
    }

    /** {@inheritDoc} */
    private PluginLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    /** {@inheritDoc} */
    private PluginLoader(URL[] urls, ClassLoader parent, URLStreamHandlerFactory factory) {
        super(urls, parent, factory);
    }

    /**
     * Get the current running instance of PluginLoader
     * @return the global PluginLoader instance
     */
    public static PluginLoader getInstance() {
        // The first call triggers initInstance. pluginDirs and jarFiles are static and only
        // appended to, so a second initInstance would add every JAR twice.
        if (!INSTANCE.initialized) {
            INSTANCE.initInstance();
        }
        return INSTANCE;
    }

    /**
     * Get a list of URLs for addiontal resources referenced by the plugin loader
     * @return array of URLs
     */
    public URL[] getURLs() {
        return super.getURLs();
    }

    /**
     * Get a list of JAR file names in use
     * @return array of Strings, one for each JAR file in use
     */
    public String[] getJarFileNames() {
        String[] foundJars = new String[jarFiles.size()];
        int i = 0;
        for (JarFile jar : jarFiles) {
            foundJars[i++] = jar.getName();
        }
        return foundJars;
    }

    /**
     * Find plug-in instances that implement a given interface 
     * @param pluginClass the interface to match
     * @return collection of plug-in descriptions
     */
    public Collection<PluginDescription> listPlugins(Class<? extends ICraftPlugin> pluginClass) {
        // The cached collection itself is returned, so a caller that modifies it changes what
        // later calls see.
        if (null != INSTANCE.knownPlugins.get(pluginClass)) {
           return INSTANCE.knownPlugins.get(pluginClass); 
        }
        Collection<PluginDescription> plugins = new Vector<PluginDescription>();
        // look in each classpath-registered jar file for plug-ins that implement the requested interface
        for (JarFile jf : jarFiles) {
            Enumeration<JarEntry> je = jf.entries();
            while (je.hasMoreElements()) {
                JarEntry entry = je.nextElement();

                if (!entry.getName().endsWith(".class")) {
                    continue;
                }
                // For the entry "com/x/FooPlugin.class" this yields "com.x.FooPlugin"; nested
                // classes keep their "$" form.
                String className = entry.getName().replaceAll("/", ".");
                className = className.substring(0, className.lastIndexOf(".class"));

                // The name filter runs first because isImplementing loads and initializes the
                // class. The match is case-sensitive, so the lowercase "craft" package alone does
                // not qualify. A class whose dependency is missing is skipped.
                if (className.matches("(.*)(Craft|Plugin)(.*)") && isImplementing(className, pluginClass)
                        && !plugins.contains(new PluginDescription(className, jf))) {
                    plugins.add(new PluginDescription(className, jf));
                }
            }
        }
        // look in each loaded class for a suitable plug-in; any compiled code found 
        // near the Craft code we're already using is made available as well
        for (Class<?> candidate : LoadedClasses.classes("(.*)(Craft|Plugin)(.*)")) {
            // Every loaded class that matches the name pattern adds its location to this loader's
            // search path, whether or not it implements the interface.
            addURL(ClassScope.getClassLocation(candidate));
            if (isImplementing(candidate, pluginClass)
                    && !plugins.contains(new PluginDescription(candidate.getName(), null))) {
                plugins.add(new PluginDescription(candidate.getName(), null));
            }
        }
        INSTANCE.knownPlugins.put(pluginClass, plugins);
        return plugins;
    }
    
    /**
     * Get a ready-to-use plugin instance using the class name.
     * @param pluginDescription class name to get
     * @return a ready-to-use plugin instance
     */
    public ICraftPlugin getPlugin(PluginDescription pluginDescription) {
        // Repeated requests for the same description return the same instance.
        ICraftPlugin rval = INSTANCE.registry.get(pluginDescription);
        if (null != rval) {
            return rval;
        }
        
        Exception ex2Rethrow = null;
        String toRethrow = "";
        
        try {
            // Loading through this loader reaches classes in the added JARs. newInstance needs an
            // accessible no-argument constructor, and exceptions thrown by that constructor are
            // not caught here.
            rval = (ICraftPlugin) Class.forName(pluginDescription.getClassName(), true,
                    PluginLoader.getInstance()).newInstance();
            
             // update the descriptor so it knows the actual plug-in name, not just the class
            pluginDescription.setPluginName(rval.getName());
        } catch (ClassCastException cce) {
            toRethrow = "Incorrect plugin class " + pluginDescription;
            ex2Rethrow = cce;
            rval = null;
        } catch (InstantiationException ie) {
            toRethrow = "Unable to instantiate plugin " + pluginDescription;
            ex2Rethrow = ie;
            rval = null;
        } catch (IllegalAccessException iae) {
            toRethrow = "Unable to get plugin class instance " + pluginDescription;
            ex2Rethrow = iae;
            rval = null;
        } catch (ClassNotFoundException cnfe) {
            toRethrow = "Could not find class for plugin " + pluginDescription;
            ex2Rethrow = cnfe;
            rval = null;
        } catch (SecurityException se) {
            toRethrow = "Security exception for plugin " + pluginDescription;
            ex2Rethrow = se;
            rval = null;
        }
        
        // Every catch above sets a message, so any caught failure ends here as a RuntimeException
        // carrying its cause.
        if (null == rval && toRethrow.length() > 0) {
            if (null != ex2Rethrow) {
                throw new RuntimeException(toRethrow, ex2Rethrow);
            } else {
                throw new RuntimeException(toRethrow);
            }
        }
        
        // Only plug-ins that were created successfully are cached; a failed request is attempted
        // again in full on the next call.
        registry.put(pluginDescription, rval);
        return rval;
    }

    /**
     * Add a directory to the class loader, pulling in all JARs inside
     * @param dir the directory to look for JARs
     */
    private void addDirToClassLoader(File dir) {
        // listFiles returns null for a missing or unreadable directory, which is then skipped
        // without any message.
        File[] files = dir.listFiles(jarFileFilter);
        if (null != files) {
            for (int i = 0; i < files.length; i++) {
                log.debug("Adding " + files[i].getAbsolutePath() + " to classpath");
                addFileToClassLoader(files[i]);
            }
        }        
    }
    
    /**
     * Add a JAR to the class loader
     * @param file JAR file to add
     */
    private void addFileToClassLoader(File file) {
        try {
            // The JAR is opened before addURL. If it cannot be read, the IOException skips addURL
            // as well, so jarFiles and the URL list stay in step.
            jarFiles.add(new JarFile(file));
            addURL(file.toURI().toURL());
        } catch (MalformedURLException mue) {
            // should never ever happen
            log.error("Unable to add resource " + file, mue);
        } catch (IOException ioe) {
            log.error("Could not add JAR reference [" + file.getAbsolutePath() + "]", ioe);
        }        
    }
    
    /**
     * The instance initialization method which verifies we've got all 
     * classpath dirs and JARs available to plug-ins
     */
    private void initInstance() {
        // working directory
        pluginDirs.add(new File("."));
        // additional resources for plug-in usage
        pluginDirs.add(new File("./ext"));
        // Paths are relative to the working directory and searched in this order, so a class in an
        // earlier directory's JAR shadows the same class in a later one.
        pluginDirs.add(new File("./lib"));
        // default location for admin-installed plug-ins
        pluginDirs.add(new File("./plugin"));

        // put each directory to the class loader, in the order added
        for (File dir : pluginDirs) {
            addDirToClassLoader(dir);
        }

        // parse out the classpath
        String[] cps = System.getProperty("java.class.path").split(System.getProperty("path.separator"));
        // Class path JARs are added so that listPlugins scans their entries. Class path
        // directories do not match and are reached only through the loaded-class scan.
        for (String entry : cps) {
            if (entry.matches(jarPattern)) {
                addFileToClassLoader(new File(entry));
            }
        }        
        INSTANCE.initialized = true;
    }
    
    /**
     * Utility method that will inspect a given class, returning true if
     * is implementing a given interface.  If the given class is itself
     * abstract or an interface, the method always returns false.
     * @param pluginClass the class to inspect
     * @param find the interface type to find
     * @return true if pluginClass is not abstract and implements the given interface
     */
    private boolean isImplementing(Class<?> pluginClass, Class<?> find) {
        boolean rval = false;

        // getPlugin cannot create abstract classes or interfaces, so they never count as plug-ins.
        if (Modifier.isAbstract(pluginClass.getModifiers()) || pluginClass.isInterface()) {
            return false;
        } else {
            // The interfaces named in an implements clause of the class or a superclass are
            // collected; one that extends the interface searched for matches too, so a class
            // declaring only IStructurePreprocessor matches a search for ICraftPlugin.
            Class<?>[] interfaces = pluginClass.getInterfaces();
            Vector<Class<?>> queue = new Vector<Class<?>>();
            for (int i = 0; i < interfaces.length; i++) {
                queue.add(interfaces[i]);
            }

            Class<?> superClass = pluginClass.getSuperclass();
            while (superClass != null) {
                interfaces = superClass.getInterfaces();
                for (int i = 0; i < interfaces.length; i++) {
                    queue.add(interfaces[i]);
                }
                superClass = superClass.getSuperclass();
            }

            for (Iterator<Class<?>> it = queue.iterator(); it.hasNext();) {
                Class<?> next = it.next();
                // A copy of the interface loaded by another class loader does not match.
                if (find.isAssignableFrom(next)) {
                    rval = true;
                    break;
                }
            }
        }
        return rval;
    }

    /**
     * A convenience method for checking a class by name to see if it
     * does implement an interface
     * @see PluginLoader#isImplementing(java.lang.Class, java.lang.Class) 
     */
    private boolean isImplementing(String className, Class<?> interfaceClass) {
        boolean rval = false;
        
        Exception ex2Rethrow = null;
        String toRethrow = "";
        
        try {
            Class<?> pluginClass = null;
            // fall back to the default class loader if the class cannot be linked here
            try {
                // Initialization is requested, so the static initializers of every candidate run
                // during listing.
                pluginClass = Class.forName(className, true,
                                PluginLoader.getInstance());
            } catch (java.lang.LinkageError le) {
                log.warn("Attempt to redefine class " + className, le);
                try {
                    pluginClass = Class.forName(className);
                } catch (ClassNotFoundException | LinkageError e) {
                    // a dependency of the class is missing: it is no plug-in, the listing goes on
                    return false;
                }
            }
            rval = isImplementing(pluginClass, interfaceClass);
        } catch (ClassNotFoundException cnfe) {
            toRethrow = "Could not find class for plugin " + className;
            ex2Rethrow = cnfe;
        } catch (SecurityException se) {
            toRethrow = "Security exception for plugin " + className;
            ex2Rethrow = se;
        }
        // A failed lookup becomes an unchecked exception rather than a false result.
        if (!rval && toRethrow.length() > 0) {
            if (null != ex2Rethrow) {
                throw new RuntimeException(toRethrow, ex2Rethrow);
            } else {
                throw new RuntimeException(toRethrow);
            }
        }

        return rval;
    }
}
