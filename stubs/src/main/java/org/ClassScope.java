package org;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.CodeSource;

/**
 * Stand-in for the ClassScope utility (not on any registry): tells where a class was loaded from.
 */
public class ClassScope {

    /**
     * @return the URL of the jar or folder the class was loaded from, or null if unknown
     */
    public static URL getClassLocation(Class<?> cls) {
        CodeSource cs = cls.getProtectionDomain().getCodeSource();
        if (null != cs && null != cs.getLocation()) {
            return cs.getLocation();
        }
        String res = cls.getName().replace('.', '/') + ".class";
        URL url = null == cls.getClassLoader() ? ClassLoader.getSystemResource(res) : cls.getClassLoader().getResource(res);
        if (null == url) {
            return null;
        }
        String s = url.toString();
        s = s.startsWith("jar:") ? s.substring(4, s.indexOf("!/")) : s.substring(0, s.length() - res.length());
        try {
            return new URL(s);
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
