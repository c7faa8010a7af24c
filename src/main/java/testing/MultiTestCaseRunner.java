/*
 * Runs every .zip test case in a directory one after another, driven by the same per-frame calls
 * as a single runner. frameStarted starts each case lazily through the executor and forwards
 * frames to it. When a case stops, its name, result, failed assertion, exception and frame count
 * are copied into arrays indexed by case number, and the next case starts. The run ends once the
 * index passes the last file.
 */
package testing;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

public class MultiTestCaseRunner implements TestCaseRunner {
	private final TestCaseExecutor executor;
	private final File[] files;
	
	private final String[] names;
	private final int[] results;
	private final String[] failedAssertions;
	private final Exception[] exceptions;
	private final int[] frames;
	
	private int testCase;
	private TestCaseRunner testCaseRunner;
	
	public MultiTestCaseRunner(File directory, TestCaseExecutor executor) {
		if(!directory.isDirectory()) {
			throw new IllegalArgumentException("A MultiTestCaseRunner must be provided with a directory.");
		}
		
		this.executor = executor;
		// The extension match ignores case. File.listFiles gives no guaranteed order, so case
		// numbers need not follow the alphabetical order of file names.
		this.files = directory.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(".zip");
			}
		});
		
		this.names = new String[files.length];
		this.results = new int[files.length];
		this.failedAssertions = new String[files.length];
		this.exceptions = new Exception[files.length];
		this.frames = new int[files.length];
	}
	
	public void frameStarted() {
		if(!isRunning()) {
			return;
		}
		
		// With two files, the first call starts case 0 and forwards the frame. The call after case
		// 0 stops records its outcome, starts case 1 and forwards that same frame to it.
		if(testCaseRunner == null || !testCaseRunner.isRunning()) {
			if(testCaseRunner != null) {
				results[testCase] = testCaseRunner.getResult();
				exceptions[testCase] = testCaseRunner.getException();
				failedAssertions[testCase] = testCaseRunner.getFailedAssertion();
				frames[testCase] = testCaseRunner.getFrame();
				testCase++;
				
				// Once the last case is recorded, isRunning turns false and later calls return
				// immediately.
				if(testCase >= files.length) {
					return;
				}
			}
			
			try {
				// If this throws, the case keeps the exception as its result and is skipped.
				testCaseRunner = executor.executeTestCase(files[testCase]);
				names[testCase] = testCaseRunner.getTestCaseName();
			} catch(IOException e) {
				e.printStackTrace();
				// A case that fails to start is listed under its file name, extension included,
				// because no runner supplied a name.
				names[testCase] = files[testCase].getName();
				results[testCase] = -1;
				exceptions[testCase] = e;
				testCaseRunner = null;
				testCase++;
				return;
			}
		}
		
		testCaseRunner.frameStarted();
	}

	public boolean isRunning() {
		if(testCase < files.length) {
			return true;
		}
		return false;
	}
	
	public String getTestCaseName() {
		return null;
	}
	public int getResult() {
		return 0;
	}
	public String getFailedAssertion() {
		return null;
	}
	public Exception getException() {
		return null;
	}
	public int getFrame() {
		return 0;
	}
	
	/**
	 * Results are read per case through these index overloads; valid indexes run from 0 to
	 * getNumberOfTestCases() - 1.
	 */
	public int getNumberOfTestCases() {
		return files.length;
	}
	public String getTestCaseName(int testCaseNumber) {
		return names[testCaseNumber];
	}
	public int getResult(int testCaseNumber) {
		return results[testCaseNumber];
	}
	public String getFailedAssertion(int testCaseNumber) {
		return failedAssertions[testCaseNumber];
	}
	public Exception getException(int testCaseNumber) {
		return exceptions[testCaseNumber];
	}
	public int getFrame(int testCaseNumber) {
		return frames[testCaseNumber];
	}
}
