package common;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;

/**
 * 
 * Utilities for obtaining information about the source of a program, so that a program can know where it's running from.
 * 
 */
public final class SourceUtilities {
    
    /**
     * Holds only static helpers, so no instances are created.
     */
    private SourceUtilities() { }
    
    /**
     * Returns the file or directory that contains the given class or interface. If the given class is part of a jar
     * file, the returned path will be that jar file's location.
     * 
     * @param clazz
     *            a class or interface
     * @return the file or directory that contains the given class or interface
     */
    public static File getLocation(final Class<?> clazz) {
        // Returns null when no location can be found, since the null URL is passed straight
        // through by toFile.
        return toFile(getSourceLocation(clazz));
    }
    
    /**
     * Returns the location path of the given class.
     * 
     * @param clazz
     *            the class to find the location of
     * @return the location path of the given class. Returns {@code null} if the location was not found.
     */
    private static URL getSourceLocation(final Class<?> clazz) {
        if (clazz == null) {
            throw new IllegalArgumentException("clazz must not be null.");
        }
        
        // try to get the code source of the given class
        try {
            // The protection domain or its code source may be null or refused by a security
            // manager; each case falls through to the resource lookup below.
            ProtectionDomain protectionDomain = clazz.getProtectionDomain();
            if (protectionDomain != null) {
                CodeSource codeSource = protectionDomain.getCodeSource();
                if (codeSource != null) {
                    URL location = codeSource.getLocation();
                    if (location != null) {
                        return location;
                    }
                }
            }
        } catch (final SecurityException ex) {
            
            /*
             * Swallowing the exception is okay because we attempted to retrieve it and it didn't work. So, try another
             * means of retrieving it below if getting it from the actual source location doesn't work.
             */
        }
        
        // get the URL to the .class file
        URL resource = clazz.getResource(clazz.getSimpleName() + ".class");
        // A class with no .class resource visible to its own loader yields no location.
        if (resource == null) {
            return null;
        }
        String location = resource.toString();
        // The canonical name is null for local and anonymous classes, so this line fails for them.
        // Example: a.b.C gives suffix "a/b/C.class".
        String suffix = clazz.getCanonicalName().replace('.', '/') + ".class";
        // A URL that does not end with the package path cannot be trimmed to its root, so no
        // location is reported.
        if (!location.endsWith(suffix)) {
            return null;
        }
        
        // get the URL to the actual file if it's in a .jar file
        location = location.substring(0, location.length() - suffix.length());
        // For a jar this turns "jar:file:/x.jar!/" into "file:/x.jar" by dropping the scheme
        // prefix here and the "!/" separator next.
        if (location.startsWith("jar:")) {
            location = location.substring("jar:".length(), location.length());
        }
        if (location.endsWith("!/")) {
            location = location.substring(0, location.length() - "!/".length());
        }
        try {
            return new URL(location);
        } catch (final MalformedURLException ex) {
            // A malformed location is reported on the error stream and treated as not found.
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Converts a {@code URL} to a {@code File}.
     * 
     * @param url
     *            the URL to convert
     * @return the {@code File} represented by the given {@code URL}
     * @throws IllegalArgumentException
     *             - if the given {@code URL} does not represent a valid {@code File} on this machine
     */
    private static File toFile(final URL url) {
        // A null URL maps to a null File rather than an exception.
        return url == null ? null : toFile(url.toString());
    }
    
    /**
     * Converts a URL string to a {@code File}.
     * 
     * @param url
     *            the URL to convert
     * @return the {@code File} represented by the given {@code URL}
     * @throws IllegalArgumentException
     *             - if the given URL does not represent a valid {@code File} on this machine
     */
    private static File toFile(final String url) {
        String modURL = url;
        if (modURL.startsWith("jar:")) {
            // Keeps only the text between "jar:" and the first "!/"; a jar URL without "!/" makes
            // indexOf return -1 and substring throw.
            modURL = modURL.substring("jar:".length(), modURL.indexOf("!/"));
        }
        try {
            // On Windows, "file:C:/x" gains a slash to become "file:/C:/x", which the URI-to-File
            // conversion needs to read the drive letter.
            if (System.getProperty("os.name").toLowerCase().contains("windows")
                    && modURL.matches("file:[A-Za-z]:.*")) {
                modURL = "file:/" + modURL.substring("file:".length());
            }
            return new File(new URL(modURL).toURI());
        } catch (final MalformedURLException | URISyntaxException ex) {
            // If the text is not a valid URL or URI, such as a path with spaces, the raw path
            // after "file:" is used as is.
            if (modURL.startsWith("file:")) {
                return new File(modURL.substring("file:".length()));
            }
            throw new IllegalArgumentException("Invalid URL: " + url);
        }
    }
    
}
