package common;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Relaunches the application by calling the JAR file in a new {@code java} process.
 * If direct re-launching fails, the JAR file is opened using a desktop launch.
 * 
 * 
 */
public abstract class RestartRunnable implements Runnable {

	/**
	 * Tries to restart the application.
	 */
	@Override
	public void run() {
		// First try to invoke the JAR file directly via a new 'java' process:
		File binDir = new File(new File(System.getProperty("java.home")), "bin");
		// Direct launch is tried only when the runtime's bin directory exists.
		if (binDir.exists()) {
			String[] args = getArgs();
			// The command line is the java binary, "-jar", the JAR, then the arguments. Two
			// arguments give five entries.
			String[] commandLine = new String[3+args.length];
			commandLine[0] = new File(binDir, "java").getPath();
			commandLine[1] = "-jar";
			commandLine[2] = getJARFile().getPath();
			for (int i=0; i<args.length; i++) commandLine[i+3] = args[i];
			// Launch the new Java process:
			try {
				ProcessBuilder pb = new ProcessBuilder(commandLine);
				collectAdditionalEnvironmentVariables(pb.environment());
				Process process = pb.start();
				// Wait a bit to see if the process is alive:
				try {
					// Waits half a second. A process still running then counts as success; one
					// that has already exited falls through to the desktop launch.
					Thread.sleep(500);
				} catch (InterruptedException ignored) {}
				if (isAlive(process)) return; // Most likely this means success
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// If the direct JAR execution failed, try to use the Desktop:
		if (Desktop.isDesktopSupported()) {
			Desktop desktop = Desktop.getDesktop();
			if (desktop.isSupported(Desktop.Action.OPEN)) {
				try {
					prepareDesktopOpen();
					// If there are any arguments, write them to a text file:
					String[] args = this.getArgs();
					if (args.length>0) {
						// Written to the working directory under the same relative name that
						// parseArgs reads.
						PrintStream out=new PrintStream(new FileOutputStream("args.txt"));
						for (String arg : args) {
							if (!arg.isEmpty()) {
								// Arguments starting with '-' or '"' are written as is, and others
								// are wrapped in quotes. Empty arguments are dropped, and entries
								// are space-separated.
								if ((arg.charAt(0)=='-') || (arg.charAt(0)=='"')) out.print(arg+' ');
								else out.print('"'+arg+'"'+' ');
							}
						}
						out.close();
					}
					// The JAR Main-Class is expected to read the argument text file, if present:
					desktop.open(getJARFile());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Reads the first line of args.txt, splitting on spaces and treating double-quoted text as one
	 * argument. For example, `-v "my file"` gives ["-v", "my file"]. Returns an empty array when
	 * the file is absent.
	 */
	public static String[] parseArgs() {
		File argsFile=new File("args.txt");
		if (!argsFile.exists()) return new String[0];
		List<String> args=new ArrayList<String>();
		int start;
		try {
			BufferedReader reader=new BufferedReader(new FileReader(argsFile));
			try {
				String s=reader.readLine();
				if (s!=null) {
					start=0;
					for (int i=0; i<s.length(); i++) {
						char c=s.charAt(i);
						// An unterminated quote takes the rest of the line.
						if (c=='"') {
							// Quoted argument: take the text between the quotes
							start=i+1;
							i++;
							while (i<s.length() && s.charAt(i)!='"') i++;
							args.add(s.substring(start, i));
							start=i+1;
						}
						else if (c==' ') {
							if (i>start) args.add(s.substring(start, i));
							start=i+1;
						}
					}
					if (start<s.length()) args.add(s.substring(start));
				}
				reader.close();
			} catch (IOException ignored) {}
			// The file is deleted even if reading failed, so its arguments are consumed at most
			// once.
			argsFile.delete();
		} catch (FileNotFoundException ignored) {}
		return args.toArray(new String[args.size()]);
	}
	
	/**
	 * Checks whether the given process is (still) alive.
	 * 
	 * @param process the {@code Process} object to be checked
	 * @return {@code true} if the process is alive, {@code false} otherwise
	 */
	private static boolean isAlive(Process process) {
		try {
			// exitValue throws while the process is still running, which allows a check without
			// waiting.
			process.exitValue();
			return false;
		} catch (IllegalThreadStateException e) {
			return true;
		}
	}
	
	/**
	 * Subclasses may override this method to do required preparations before the JAR file is re-launched using
	 * the {@code Desktop}.
	 * <p>
	 * By default this method has no effect.
	 */
	protected void prepareDesktopOpen() {}
	
	/**
	 * Subclasses may override this method to add additional environment variables for the process called if the JAR
	 * file is re-launched directly.
	 * <p>
	 * By default this method effects no changes.
	 */
	protected void collectAdditionalEnvironmentVariables(Map<String, String> environment) {}
	
	/**
	 * The returned file should be the application's JAR file, that is, the application to be re-launched.
	 * 
	 * @return the application JAR file
	 */
	protected abstract File getJARFile();
	
	/**
	 * The returned command-line arguments will be used to re-launch the application.
	 * 
	 * @return the command-line arguments
	 */
	protected abstract String[] getArgs();
	
}
