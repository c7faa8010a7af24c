package platform.debugger;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import platform.Emulicious;

/** The tracer on a Master System running a ROM written here (needs xvfb-run). */
class TracerWindowTest {

	/** Increments A forever. */
	private static final int[] PROGRAM = {
		0xF3, 0x3C, 0x18, 0xFD // DI; loop: INC A; JR loop
	};

	@Test
	void theTraceShowsAnAdditionalExpressionWithAModulus(@TempDir File dir) throws Exception {
		DebuggerTest.openWithDebugging(DebuggerTest.writeROM(dir, "tracer.sms", 0x8000, PROGRAM));
		final SystemDebugger system = Debugger.debugger.systemDebugger;
		try {
			SwingUtilities.invokeAndWait(() -> TracerWindow.open(Debugger.debugger.window, Debugger.debugger, system, false));
			final TracerWindow window = (TracerWindow) DebuggerTest.field(TracerWindow.class, null, "tracerWindow");
			// The expression and the checkbox are set in the same event before tracing is toggled
			// on.
			SwingUtilities.invokeAndWait(() -> {
				window.textFieldAdditionalExpression.setText("a%10");
				window.checkBoxIncludeExpression.setSelected(true);
				window.toggleTracing();
			});
			// the first instructions may be traced before the expression is parsed
			String trace = "";
			// Up to 20 rounds. Each runs 20 ms, suspends, waits 50 ms, then refreshes and reads
			// the console.
			for (int i = 0; i < 20 && !trace.contains("   a%10 = "); i++) {
				system.resume();
				Thread.sleep(20);
				system.suspend();
				Thread.sleep(50);
				SwingUtilities.invokeAndWait(TracerWindow::update);
				trace = ((JTextArea) DebuggerTest.field(TracerWindow.class, window, "console")).getText();
			}
			assertTrue(trace.contains("   a%10 = "), trace);
		} finally {
			SwingUtilities.invokeAndWait(Debugger::close);
			Emulicious.unloadROM();
		}
	}
}
