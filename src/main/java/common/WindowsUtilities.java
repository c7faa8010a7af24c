package common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * Utilities for performing tasks specifically on Windows computers
 * 
 */
public final class WindowsUtilities {
    
    /**
     * Holds only static helpers, so no instances are created.
     */
    private WindowsUtilities() {
        
    }
    
    /**
     * Runs the given file as an administrator and returns the exit value.
     * 
     * @param file
     *            the file to run
     * @param parameters
     *            custom parameters
     * @param workingDirectory
     *            the directory in which the file is located
     * @return an errorlevel value (0 if successful)
     * @throws IOException
     *             if an error occurs reading through files or executing/waiting for a process
     */
    public static int runAsAdministrator(final File file, final String parameters, final File workingDirectory)
                                                                                                                throws IOException {
        // The script is written to a temporary file because ShellExecute with the "runas" verb is
        // reached through the Shell.Application COM object.
        File vbsFile = File.createTempFile("temp", ".vbs");
        vbsFile.deleteOnExit();
        PrintStream vbsPS = new PrintStream(new FileOutputStream(vbsFile));
        vbsPS.println("Set UAC = CreateObject(\"Shell.Application\") ");
        // The arguments are placed inside double quotes unescaped, so a value that contains a
        // quote breaks the script line.
        vbsPS.println("UAC.ShellExecute \"" + file + "\", \"" + parameters + "\", \"" + workingDirectory
                + "\", \"runas\", 1");
        vbsPS.close();
        
        // The exit value comes from the script host. ShellExecute does not wait for the elevated
        // program, so the result does not show whether that program succeeded.
        Process p = Runtime.getRuntime().exec("cmd /c \"" + vbsFile + "\"");
        try {
            return p.waitFor();
        } catch (final InterruptedException ex) {
            // If the wait is interrupted, exitValue throws IllegalThreadStateException while the
            // process is still running.
            return p.exitValue();
        }
    }
    
    /**
     * Returns a map containing file type associations. The map contains the file extensions as keys, and the
     * corresponding file type IDs as values.
     * 
     * @param extensions
     *            the list of extensions whose associations to get
     * @return the map of file type associations, where the keys are extensions and the values are file type IDs
     * @throws IOException
     *             if an error occurs
     */
    public static Map<String, String> getFileTypeAssociations(final List<String> extensions) throws IOException {
        Map<String, String> associations = new HashMap<String, String>();
        
        // Retrieve filetype associations
        Process p = Runtime.getRuntime().exec("cmd /c assoc");
        BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
        for (String line = br.readLine(); line != null; line = br.readLine()) {
            // assoc prints lines of the form ".ext=TypeID". Lines with no '=' or with more than
            // one are skipped.
            String[] assoc = line.split("=");
            // The match is exact and case-sensitive against the list, although assoc itself
            // ignores case.
            if (assoc.length == 2 && extensions.contains(assoc[0])) {
                associations.put(assoc[0], assoc[1]);
            }
        }
        return associations;
    }
    
    /**
     * Registers a filetype association.
     * <ul>
     * <li><i><b>fileExtension</b></i> - for use with <b>assoc</b>: The extension for which to register a filetype. This
     * String <b>must</b> begin with a period '{@code .}'. This parameter is case-insensitive.</li>
     * <li><i><b>fileTypeID</b></i> - for use with <b>assoc</b>: The type ID to register</li>
     * <li><i><b>command</b></i> - for use with <b>filetype</b>: The command which to run</li>
     * <li><i><b>defaultIcon</b></i> - for use with the registry key {@code HKCR\[fileTypeID]\DefaultIcon</i>}: A link
     * to the icon file to use for files with the given fileExtension. This String should consist of the file <i>and</i>
     * an icon index in the form {@code iconFile,iconIndex}</li>
     * </ul>
     * 
     * @param fileExtension
     *            - for use with <b>assoc</b>: the extension for which to register a filetype. This String
     *            <b>must</b> begin with a period '{@code .}'. This parameter is case-insensitive.
     * @param fileTypeID
     *            - for use with <b>assoc</b>: the type ID to register
     * @param executable
     *            - for use with <b>filetype</b>: the executable which to run
     * @param iconFile
     *            - for use with <b>filetype</b>'s \DefaultIcon: the icon file which to use for files with the given
     *            fileTypeID
     * @param iconIndex
     *            - for use with <b>filetype</b>'s \DefaultIcon: the icon index to use in the icon file to use for the
     *            given fileTypeID
     * @return a String array in the form {fileExtension, fileTypeID, command, defaultIcon}, where <i><b>command</b></i>
     *         is for use with <b>ftype</b> and <i><b>defaultIcon</b></i> is for use with <b>reg add
     *         {@code HKCR\[fileTypeID]\DefaultIcon /f /d [defaultIcon]</i>}
     */
    public static String[] fileTypeAssociation(final String fileExtension, final String fileTypeID, final File executable, final File iconFile, final int iconIndex) {
        // Inside a batch file "%%1" becomes %1, the path of the opened file. Example:
        // (".gb","T",C:\e.exe,C:\i.ico,0) gives command "\"C:\e.exe\" \"%%1\"" and icon
        // "\"C:\i.ico,0\"".
        return new String[] {fileExtension, fileTypeID, '"' + executable.toString() + '"' + " " + '"' + "%%1" + '"',
                '"' + iconFile.toString() + "," + iconIndex + '"'};
    }
    
    /**
     * Updates the filetype associations in the registry for the given extensions (if supported by this OS). Any previous
     * registrations are undone prior to registering new ones.
     * 
     * @param fileTypes
     *            the list of fileTypes whose associations to update, in the form specified by
     *            {@link #fileTypeAssociation(String, String, File, File, int)}
     * @param oldFileTypeIDs
     *            the map containing the fileTypeIDs to unregister, where the keys are extensions and the values are
     *            file type IDs (this would be the return value of {@link #getFileTypeAssociations(List)})
     * @throws IOException
     *             if an error occurs
     */
    public static void updateFileTypeAssociations(final List<String[]> fileTypes, final Map<String, String> oldFileTypeIDs) throws IOException {
        for (String[] fileType : fileTypes) {
            // All entries are checked before any file is written, so invalid input leaves the
            // registry untouched.
            if (fileType.length != 4) {
                throw new IllegalArgumentException(
                        "A filetype association must consist of the following 4 Strings: extension, filetype, command, defaulticon");
            }
            if (fileType[0].isEmpty() || fileType[0].charAt(0) != '.') {
                throw new IllegalArgumentException("The extension for a filetype must begin with '.'");
            }
        }
        
        File batchFile = File.createTempFile("temp", ".bat");
        batchFile.deleteOnExit();
        PrintStream ps = new PrintStream(new FileOutputStream(batchFile));
        
        ps.println("@echo off");
        
        // unregister old file type IDs
        for (Map.Entry<String, String> entry : oldFileTypeIDs.entrySet()) {
            // Old entries are removed before new ones are added, so an extension found in both
            // ends up with its new mapping.
            ps.println("reg delete HKCR\\" + entry.getValue() + " /f");
            ps.println("assoc " + entry.getKey() + "=");
        }
        
        // register new file type IDs
        for (String[] fileType : fileTypes) {
            ps.println("assoc " + fileType[0] + "=" + fileType[1]);
            ps.println("ftype " + fileType[1] + "=" + fileType[2]);
            ps.println("reg add HKCR\\" + fileType[1] + "\\DefaultIcon /f /d " + fileType[3]);
        }
        
        ps.close();
        
        // The commands change HKCR, which needs elevation, so the batch file runs through the
        // elevated path.
        runAsAdministrator(batchFile, "", batchFile.getParentFile());
    }
    
    /**
     * Returns whether the operating system is Windows.
     * 
     * @return {@code true} if the operating system is Windows; {@code false} otherwise
     */
    public static boolean isWindows() {
        // Unlike the check in SourceUtilities, this test is case-sensitive and matches only a name
        // that starts with "Windows".
        return (System.getProperty("os.name")).startsWith("Windows");
    }
    
}
