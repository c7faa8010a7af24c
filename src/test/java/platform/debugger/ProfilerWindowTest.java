package platform.debugger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import platform.Emulicious;

/** The profiler window on a Master System running a ROM written here (needs xvfb-run). */
class ProfilerWindowTest {

	/** Increments C000 forever without a CALL. */
	private static final int[] PROGRAM = {
		0xF3, 0x31, 0xF0, 0xDF, // DI; LD SP,DFF0
		0x21, 0x00, 0xC0,       // LD HL,C000
		0x34, 0x18, 0xFD        // loop: INC (HL); JR loop
	};

	@TempDir
	static File dir;

	private static File profile;

	@BeforeAll
	static void openProfiler() throws Exception {
		// A profiler saved by an earlier session: from 4 to 6, measured 5 times.
		profile = new File(Emulicious.getProjectsDirectory(), "profilerwindowtest.prf");
		profile.getParentFile().mkdirs();
		Files.write(profile.toPath(), "4 6 10 20 15.0 2 4 3.0 0 0 0.0 5\n".getBytes());
		DebuggerTest.openWithDebugging(DebuggerTest.writeROM(dir, "profilerwindowtest.sms", 0x8000, PROGRAM));
		SwingUtilities.invokeAndWait(() -> ProfilerWindow.open(Debugger.debugger.window, Debugger.debugger, profile, false));
		// Resumed so the ROM is running during the tests.
		Debugger.debugger.systemDebugger.resume();
	}

	private static ProfilerWindow window() throws ReflectiveOperationException {
		return (ProfilerWindow) DebuggerTest.field(ProfilerWindow.class, null, "profilerWindow");
	}

	@AfterAll
	static void closeProfiler() throws Exception {
		SwingUtilities.invokeAndWait(Debugger::close);
		Emulicious.unloadROM();
		profile.delete();
	}

	@Test
	void openingTheWindowRestoresTheSavedProfilers() throws Exception {
		// The one line of the file gives one restored profiler.
		assertEquals(1, window().profilingData.size());
	}

	@Test
	void resettingTheSystemWhileProfilingProceduresKeepsTheProgramRunning() throws Exception {
		final SystemDebugger system = Debugger.debugger.systemDebugger;
		final ProfilerWindow window = window();
		// doClick(0) presses the button without holding it, on the event thread.
		SwingUtilities.invokeAndWait(() -> window.enableProcedureProfiler.doClick(0));
		Emulicious.performReset();
		// Lets the reset finish before the base value is read.
		Thread.sleep(100);
		final int value = system.getByte(0xC000, 0);
		// Waits up to 200 * 10 ms = 2 s for C000 to change.
		for (int i = 0; i < 200 && system.getByte(0xC000, 0) == value; i++) {
			Thread.sleep(10);
		}
		assertNotEquals(value, system.getByte(0xC000, 0));
		// Cycles counted after the reset show that profiling went on.
		assertTrue(window.totalCycles > 0);
	}
}
