/*
 * Tests the profiler window on a ROM that increments $C000 forever with no calls, reusing
 * DebuggerTest's helpers to start the emulator and open the ROM. Before opening, a saved profile
 * is written to the projects directory and passed to the window; @AfterAll closes the debugger,
 * unloads the ROM and deletes that file. Tests read private window state by reflection and report
 * procedure events from the test thread to check that tree updates still arrive on the event
 * thread.
 */
package platform.debugger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicIntegerArray;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import platform.Emulicious;
import treetable.AbstractTreeTableModel;

/** The profiler window on a Master System running a ROM written here (needs xvfb-run). */
class ProfilerWindowTest {

	/** Increments C000 forever without a CALL. */
	private static final int[] PROGRAM = {
		0xF3, 0x31, 0xF0, 0xDF, // DI; LD SP,DFF0
		0x21, 0x00, 0xC0,       // LD HL,C000
		0x34, 0x18, 0xFD        // loop: INC (HL); JR loop
	};

	/**
	 * Holds only the ROM; the profile goes to the projects directory, where the window is given
	 * it.
	 */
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
		// Resumed only after the window is open, so the program runs while the window is up.
		Debugger.debugger.systemDebugger.resume();
	}

	private static ProfilerWindow window() throws ReflectiveOperationException {
		// profilerWindow is a static field, hence the null object.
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
		assertEquals(1, window().profilingData.size());
	}

	@Test
	void resettingTheSystemWhileProfilingProceduresKeepsTheProgramRunning() throws Exception {
		final SystemDebugger system = Debugger.debugger.systemDebugger;
		final ProfilerWindow window = window();
		// doClick(0) presses the button on the event thread with no pressed-state delay.
		SwingUtilities.invokeAndWait(() -> window.enableProcedureProfiler.doClick(0));
		Emulicious.performReset();
		// Gives the reset time to take effect; the loop below then waits up to 2 seconds for $C000
		// to change, showing the program runs again.
		Thread.sleep(100);
		final int value = system.getByte(0xC000, 0);
		for (int i = 0; i < 200 && system.getByte(0xC000, 0) == value; i++) {
			Thread.sleep(10);
		}
		assertNotEquals(value, system.getByte(0xC000, 0));
		assertTrue(window.totalCycles > 0);
	}

	@Test
	void aProcedureOvertakingItsSiblingIsMovedOnTheEventThread() throws Exception {
		final ProfilerWindow window = window();
		final AbstractTreeTableModel model = (AbstractTreeTableModel) DebuggerTest.field(ProfilerWindow.class, window, "procedureProfilerModel");
		// Slot 0 counts inserts seen on the event thread, slot 1 those seen elsewhere; atomic
		// since the listener may run on any thread.
		final AtomicIntegerArray moves = new AtomicIntegerArray(2);
		model.addTreeModelListener(new TreeModelListener() {
			public void treeNodesInserted(TreeModelEvent e) {
				moves.incrementAndGet(SwingUtilities.isEventDispatchThread() ? 0 : 1);
			}
			public void treeNodesChanged(TreeModelEvent e) {}
			public void treeNodesRemoved(TreeModelEvent e) {}
			public void treeStructureChanged(TreeModelEvent e) {}
		});
		// As the emulation thread reports them: a returns at once, b stays current, so the running
		// program's cycles go to b until it overtakes a.
		window.profiling = true;
		ProfilerWindow.procedureEntered("a");
		ProfilerWindow.procedureExited("a");
		ProfilerWindow.procedureEntered("b");
		// Waits up to 2 seconds for the first insert event from either thread.
		for (int i = 0; i < 200 && moves.get(0) + moves.get(1) == 0; i++) {
			Thread.sleep(10);
		}
		assertEquals(0, moves.get(1));
		assertTrue(moves.get(0) > 0);
	}
}
