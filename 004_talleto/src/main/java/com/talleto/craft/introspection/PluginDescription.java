package com.talleto.craft.introspection;

import java.util.Objects;
import java.util.jar.JarFile;

/**
 * Describes a plug-in class found by the PluginLoader: its class name, the JAR it was found in
 * (null for a class on the class path) and, once loaded, the plug-in's own name. Two
 * descriptions are equal when their class names are.
 */
public class PluginDescription {

    private final String className;
    private final JarFile jarFile;
    private String pluginName = null;

    public PluginDescription(String className, JarFile jarFile) {
        this.className = className;
        this.jarFile = jarFile;
    }

    public String getClassName() {
        return className;
    }

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PluginDescription && Objects.equals(className, ((PluginDescription) o).className);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(className);
    }

    @Override
    public String toString() {
        return (null != pluginName ? pluginName + " " : "") + "[" + className
                + (null != jarFile ? " in " + jarFile.getName() : "") + "]";
    }
}
