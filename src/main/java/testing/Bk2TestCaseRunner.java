/*
 * Replays a recorded test case frame by frame and checks per-frame assertions parsed from the
 * replay's Assertions.txt entry. The constructor opens the replay, builds its input log and reads
 * every assertion up front. The caller feeds that input log to the emulation and calls
 * frameStarted once per frame. Each call checks the assertions stored under the current frame
 * counter. The run ends, and the replay data is closed, when input runs out, an assertion is false
 * or the checker throws.
 */
package testing;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import platform.Emulicious;

import replay.Bk2ReplayData;
import replay.InputLog;

import util.map.HashMap;
import util.map.Map;

public class Bk2TestCaseRunner implements InputBasedTestCaseRunner {
	private final Bk2ReplayData replayData;
	private final InputLog inputLog;
	private final AssertionChecker assertionChecker;
	/**
	 * Assertion strings keyed by frame number; each list keeps the order the lines appear in the
	 * file.
	 */
	private final Map<List<String>> assertions;
	
	private final String name;
	private boolean done;
	private Exception exception;
	private String failedAssertion;
	/**
	 * Stays 0 when every assertion passes; set to 1 for a false assertion and -1 when the checker
	 * throws.
	 */
	private int result;
	
	private int frame = 0;
	
	public Bk2TestCaseRunner(File testCaseFile, AssertionChecker assertionChecker) throws IOException {
		this.replayData = new Bk2ReplayData(testCaseFile);
		this.inputLog = Emulicious.getInputLog(replayData);
		this.assertionChecker = assertionChecker;
		
		try {
			this.assertions = readAssertions(replayData);
		} catch(IOException e) {
			replayData.close();
			throw e;
		}
		
		String filename = testCaseFile.getName();
		int dotPos = filename.lastIndexOf('.');
		// Strips only the last extension: "run.v2.zip" becomes "run.v2", and a name with no dot is
		// kept whole.
		this.name = dotPos >= 0 ? filename.substring(0, dotPos) : filename;
	}
	
	private static Map<List<String>> readAssertions(Bk2ReplayData replayData) throws IOException {
		Map<List<String>> assertions = new HashMap<List<String>>();
		InputStream in = replayData.getFile("Assertions.txt");
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		
		// Each line has the form "frame: assertion", so "120: x == 3" adds "x == 3" to frame 120's
		// list. Repeated frame numbers append to the same list. A line with no colon, including a
		// blank line, fails the whole read.
		String line = reader.readLine();
		while(line != null) {
			int colonPos = line.indexOf(':');
			if(colonPos < 0) {
				reader.close();
				throw new IOException("Missing colon in line: " + line);
			}
			
			String frameString = line.substring(0, colonPos).trim();
			String assertion = line.substring(colonPos + 1).trim();
			try {
				int frame = Integer.parseInt(frameString);
				List<String> frameAssertions = assertions.get(frame);
				if(frameAssertions == null) {
					frameAssertions = new ArrayList<String>();
					assertions.put(frame, frameAssertions);
				}
				frameAssertions.add(assertion);
			} catch(NumberFormatException e) {
				throw new IOException("Failed to parse frame number in line: " + line + " (" + e.getMessage() + ")");
			}
			
			line = reader.readLine();
		}
		reader.close();
		
		return assertions;
	}
	
	public InputLog getInputLog() throws IOException {
		return inputLog;
	}

	public void frameStarted() {
		if(done) {
			return;
		}
		
		if(!inputLog.hasNext()) {
			done = true;
			try {replayData.close();} catch (IOException e) {e.printStackTrace();}
		}
		
		// The assertions of the last frame are still checked after the input has run out
		List<String> frameAssertions = assertions.get(frame++);
		// The first false assertion is recorded and ends the run, so later assertions for the same
		// frame are not checked.
		if(frameAssertions != null) {
			try {
				for(String assertion : frameAssertions) {
					if(!assertionChecker.checkAssertion(assertion)) {
						result = 1;
						failedAssertion = assertion;
						done = true;
						try {replayData.close();} catch (IOException e) {e.printStackTrace();}
						return;
					}
				}
			} catch(Exception e) {
				// A throwing checker marks the case as an error (-1), which is kept separate from
				// an ordinary failed assertion.
				exception = e;
				result = -1;
				done = true;
				try {replayData.close();} catch (IOException e1) {e1.printStackTrace();}
			}
		}
	}
	
	public boolean isRunning() {
		return !done;
	}
	public String getTestCaseName() {
		return name;
	}
	public int getResult() {
		return result;
	}
	public String getFailedAssertion() {
		return failedAssertion;
	}
	public Exception getException() {
		return exception;
	}
	public int getFrame() {
		return frame;
	}
}
