package com.syrobex.common.utilities.lib;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility methods that cannot be classified in another class in this project. These methods are
 * invoked directly from this class. They do not spawn any external process.
 */
public class CommonStaticUtilities {

    private CommonStaticUtilities() {
        // this class is non-instantiable; all of its methods are static
    }

    /**
     * Loads a class specified by the provided fully-qualified name.
     *
     * @param name the name of the class to load
     * @return the specified class
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<? extends T> loadClass(String name) {
        try {
            // The cast is not checked against T, so a mismatch surfaces as a ClassCastException
            // where the class is later used. Class.forName also initializes the class.
            return (Class<? extends T>) Class.forName(name);
        } catch (ClassNotFoundException ex) {
            // A missing class becomes an unchecked IllegalArgumentException so callers need no
            // throws clause.
            throw new IllegalArgumentException("Unable to load class '" + name + "'", ex);
        }
    }


    /**
     * Provides the version of the operating system that is currently in use.
     * @return the version in use or null if it can't be determined
     */
    public static Integer getCurrentOsVersionFromFile() {
        try {
            String osVersionFilePath = "/etc/redhat-release";
            // find() takes the first word run after "release "; since '.' is not a word character,
            // "release 7.9 (Maipo)" captures "7".
            Pattern pattern = Pattern.compile("release (\\w+).*");
            String osVersion =  new String(Files.readAllBytes(Paths.get(osVersionFilePath)));
            Matcher matcher = pattern.matcher(osVersion);
            if(matcher.find()) {
                return Integer.valueOf(matcher.group(1));
            }
            else {
                return null;
            }
        } catch (IOException ex) {
            // An unreadable or absent file yields null, the same as a file with no "release" text.
            return null;
        }
    }

    /**
     * Gets the current OS version by looking at Java's System Properties.
     * @return os version or null if it can't be determined
     */
    public static Integer getCurrentOsVersionFromSystemProperties() {
        String osVersion = System.getProperty("os.version");
        // For an os.version such as "3.10.0-1160.el7.x86_64" this captures "7". Without an "el"
        // followed by digits, null is returned.
        Pattern pattern = Pattern.compile("el(\\d+).*");
        Matcher matcher = pattern.matcher(osVersion);
        if(matcher.find()) {
            return Integer.valueOf(matcher.group(1));
        }
        return null;
    }
}
