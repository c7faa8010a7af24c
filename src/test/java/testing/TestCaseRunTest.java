package testing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import platform.Emulicious;
import platform.debugger.Debugger;
import platform.debugger.DebuggerTestCaseExecutor;

/**
 * A folder of two .bk2 test cases run by the debugger on a Game Boy ROM whose RAM byte C000 shows the
 * pressed action buttons (needs a display: xvfb-run).
 */
class TestCaseRunTest {

	/**
	 * Static, so both tests share one folder and use separate subfolders ("broken", "cases").
	 */
	@TempDir
	static File dir;

	/** At 150: LD A,10; LDH (00),A; LDH A,(00); CPL; AND 0F; LD (C000),A; JR 150. */
	private static byte[] gbRom() {
		final byte[] rom = new byte[0x8000];
		// NOP; JP 0150 at the entry point 0100.
		final int[] code = { 0x00, 0xC3, 0x50, 0x01 };
		for (int i = 0; i < code.length; i++) {
			rom[0x100 + i] = (byte) code[i];
		}
		int checksum = 0;
		for (int i = 0x134; i < 0x14D; i++) {
			checksum = checksum - rom[i] - 1;
		}
		// All header bytes are zero, so the checksum is (byte) -25 = 0xE7.
		rom[0x14D] = (byte) checksum;
		// Writing 0x10 to P1 selects the action buttons, and CPL, AND 0F turn pressed into 1. With
		// A (bit 0) held C000 is 1. JR F2 jumps -14 from 015E back to 0150.
		final int[] loop = { 0x3E, 0x10, 0xE0, 0x00, 0xF0, 0x00, 0x2F, 0xE6, 0x0F, 0xEA, 0x00, 0xC0, 0x18, 0xF2 };
		for (int i = 0; i < loop.length; i++) {
			rom[0x150 + i] = (byte) loop[i];
		}
		return rom;
	}

	/** A .bk2 zip: 60 frames without input, then 60 frames with A pressed (the eighth button). */
	private static void writeTestCase(File file, String assertions) throws IOException {
		// Nine columns, so A is the eighth and the last is Power, matching "|.......A.|".
		final StringBuilder log = new StringBuilder("[Input]\nLogKey:#P1 Up|P1 Down|P1 Left|P1 Right|P1 Start|P1 Select|P1 B|P1 A|Power|\n");
		// Frames 0-59 have no input and 60-119 hold A, so C000 reads 0 at frame 50 and 1 at frame
		// 110.
		for (int frame = 0; frame < 120; frame++) {
			log.append(frame < 60 ? "|.........|\n" : "|.......A.|\n");
		}
		log.append("[/Input]\n");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry("Input Log.txt"));
			zip.write(log.toString().getBytes("UTF-8"));
			zip.putNextEntry(new ZipEntry("Assertions.txt"));
			zip.write(assertions.getBytes("UTF-8"));
		}
	}

	/** A case whose runner cannot be created, here for a line without a colon, is reported as an error. */
	@Test
	void recordsCaseThatFailsToLoadAsError() throws Exception {
		final File cases = new File(dir, "broken");
		cases.mkdir();
		// "110 @$C000" lacks the colon after the frame number, which makes runner creation fail.
		writeTestCase(new File(cases, "noColon.zip"), "110 @$C000 == 1\n");
		final MultiTestCaseRunner runner = new MultiTestCaseRunner(cases, file -> new Bk2TestCaseRunner(file, assertion -> true));
		// One frame is enough because the only case fails to load. Result -1 marks an error and
		// the exception is kept.
		runner.frameStarted();
		assertFalse(runner.isRunning());
		assertEquals(-1, runner.getResult(0));
		assertNotNull(runner.getException(0));
	}

	@Test
	void reportsPassedAndFailedCase() throws Exception {
		final File rom = new File(dir, "buttons.gb");
		Files.write(rom.toPath(), gbRom());
		final File cases = new File(dir, "cases");
		cases.mkdir();
		writeTestCase(new File(cases, "pressA.zip"), "50: @$C000 == 0\n110: @$C000 == 1\n");
		// C000 is 1 at frame 110, so expecting 2 fails there while pressA passes.
		writeTestCase(new File(cases, "wrong.zip"), "110: @$C000 == 2\n");

		// The emulator starts asynchronously, so the loop below waits up to 10 s for it to be
		// ready with a system loaded.
		Emulicious.main(new String[] { rom.getPath() });
		final long start = System.currentTimeMillis();
		while ((!Emulicious.isReady() || Emulicious.getEmulatedSystem() == null) && System.currentTimeMillis() < start + 10000) {
			Thread.sleep(20);
		}
		// Swing components are opened on the event dispatch thread.
		SwingUtilities.invokeAndWait(() -> Emulicious.openDebugger(false));

		// What Ctrl+Alt+Shift+T and the folder chooser do: the debugger's executor runs the folder.
		final Field field = Debugger.class.getDeclaredField("debugger");
		field.setAccessible(true);
		final Debugger debugger = (Debugger) field.get(null);
		final DebuggerTestCaseExecutor executor = new DebuggerTestCaseExecutor(null, debugger);
		final Field executorField = Debugger.class.getDeclaredField("testCaseExecutor");
		executorField.setAccessible(true);
		// The debugger's own field must refer to the executor that runs the cases.
		executorField.set(debugger, executor);
		final Method runTestCase = DebuggerTestCaseExecutor.class.getDeclaredMethod("runTestCase", File.class);
		runTestCase.setAccessible(true);
		SwingUtilities.invokeAndWait(() -> {
			try {
				runTestCase.invoke(executor, cases);
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		});

		// The results dialog comes up after the report is written; closing it leaves the report unopened.
		JDialog dialog = null;
		final long end = System.currentTimeMillis() + 30000;
		// Polls up to 30 s for the dialog, which appears only after the report is written.
		while (dialog == null && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing() && ((JDialog) window).getTitle().equals("Test Cases failed")) {
					dialog = (JDialog) window;
				}
			}
		}
		assertNotNull(dialog);
		dialog.dispose();

		final File[] reports = new File(cases, "reports").listFiles();
		assertNotNull(reports);
		// Only the first file in the reports folder is read.
		final String report = new String(Files.readAllBytes(reports[0].toPath()), "UTF-8");
		assertTrue(report.contains("Pass 1 Failure 1 Error 0"), report);
		assertTrue(report.contains("<td>pressA</td>\n<td>Success</td>"), report);
		assertTrue(report.contains("<td>wrong</td>\n<td>Failure</td>\n<td>110</td>\n<td>Assertion failed: @$C000 == 2</td>"), report);
	}
}
