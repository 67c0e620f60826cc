package org;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the LoadedClasses utility (not on any registry). Java 17 has no public list of
 * loaded classes, so this looks at the classes in the class-path folders of the class loader
 * (jars are searched by the caller itself) and loads those whose names match, without
 * initialising them.
 */
public class LoadedClasses {

    /**
     * @param regex pattern the fully qualified class name must match
     * @return the matching classes
     */
    public static List<Class<?>> classes(String regex) {
        List<Class<?>> found = new ArrayList<Class<?>>();
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (null == cl) {
            cl = LoadedClasses.class.getClassLoader();
        }
        try {
            for (URL root : Collections.list(cl.getResources(""))) {
                if ("file".equals(root.getProtocol())) {
                    scan(new File(root.toURI()), "", regex, cl, found);
                }
            }
        } catch (IOException e) {
            // no folders to look at
        } catch (URISyntaxException e) {
            // no folders to look at
        }
        return found;
    }

    private static void scan(File dir, String pkg, String regex, ClassLoader cl, List<Class<?>> found) {
        File[] files = dir.listFiles();
        if (null == files) {
            return;
        }
        for (File f : files) {
            String name = f.getName();
            if (f.isDirectory()) {
                scan(f, pkg + name + ".", regex, cl, found);
            } else if (name.endsWith(".class")) {
                String className = pkg + name.substring(0, name.length() - 6);
                if (className.matches(regex)) {
                    try {
                        found.add(Class.forName(className, false, cl));
                    } catch (Throwable t) {
                        // a class that cannot be loaded is left out
                    }
                }
            }
        }
    }
}
