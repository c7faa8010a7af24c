/*
 * Runs the debugger of the live emulator against a small Master System ROM that loops calling a
 * routine which increments A, then stores A to $C000. A @BeforeAll writes the ROM to a temp
 * directory, opens it with debugging and keeps the system debugger in a static field shared by
 * every test. Each test starts with breakpoints cleared and emulation resumed, stops it through
 * breakpoints or watchpoints, and polls until suspended before reading registers or memory. Other
 * cases check the window, register table model, message handler, debug files and the assembler,
 * which switches to a Game Boy ROM and reopens the Master System one. ProfilerWindowTest reuses
 * writeROM, field and openWithDebugging.
 */
package platform.debugger;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import disassembler.Z80Disassembler;
import disassembler.dialects.WlaGbDialect;

import platform.Emulicious;
import platform.debugger.messages.Z80MessageHandler;

/** The debugger on a Master System running a ROM written here, opened as File > Open with debugging does (needs xvfb-run). */
class DebuggerTest {

	/**
	 * Since A grows by one per pass and each value is stored at $C000, a breakpoint at $04 or $10
	 * or a write watchpoint there has a predictable place and value to stop on.
	 */
	private static final int[] PROGRAM = {
		0xF3, 0x31, 0xF0, 0xDF, // 0000 DI; LD SP,DFF0
		0xCD, 0x10, 0x00,       // 0004 loop: CALL 0010
		0x32, 0x00, 0xC0,       // 0007 LD (C000),A
		0x18, 0xF8,             // 000A JR loop
		0, 0, 0, 0,
		0x3C, 0xC9              // 0010 INC A; RET
	};

	/**
	 * Static, so JUnit creates one directory for the whole class; the ROMs and the .dbg file all
	 * go there.
	 */
	@TempDir
	static File dir;

	/**
	 * Set in openDebugger and set again when the assembler test calls openDebugger to restore the
	 * Master System ROM.
	 */
	private static SystemDebugger system;

	/** Writes a Master System ROM of size bytes that starts with program. */
	static File writeROM(File dir, String name, int size, int... program) throws IOException {
		final File file = new File(dir, name);
		try (OutputStream out = new FileOutputStream(file)) {
			// Bytes past the program stay zero, which the Z80 runs as NOP; size must be at least
			// program.length or the copy throws ArrayIndexOutOfBoundsException.
			final byte[] rom = new byte[size];
			for (int i = 0; i < program.length; i++) {
				// The cast keeps the low 8 bits, so 0xF3 becomes a negative byte but is written
				// unchanged.
				rom[i] = (byte) program[i];
			}
			out.write(rom);
		}
		return file;
	}

	/** Reads the private field name of object, or a static one when object is null. */
	static Object field(Class<?> type, Object object, String name) throws ReflectiveOperationException {
		final Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	/** Starts the program once and opens the ROM as File > Open with debugging does. */
	static void openWithDebugging(File file) throws Exception {
		// Emulicious.main runs only once per JVM; later calls, including those from
		// ProfilerWindowTest, skip to opening the file.
		if (!Emulicious.isReady()) {
			Emulicious.main(new String[0]);
			// Polls every 20 ms, for at most about 10 seconds.
			for (int i = 0; i < 500 && !Emulicious.isReady(); i++) {
				Thread.sleep(20);
			}
		}
		Emulicious.getProperties().setProperty("MasterSystemBIOS", "NO_BIOS");
		// invokeAndWait runs the open on the Swing event thread and blocks, so callers read
		// Debugger.debugger only after the open has run.
		SwingUtilities.invokeAndWait(() -> Emulicious.openFile(file, true, true));
	}

	@BeforeAll
	static void openDebugger() throws Exception {
		openWithDebugging(writeROM(dir, "debugger.sms", 0x8000, PROGRAM));
		system = Debugger.debugger.systemDebugger;
	}

	@AfterAll
	static void closeDebugger() throws Exception {
		system.clearBreakpoints();
		SwingUtilities.invokeAndWait(Debugger::close);
		Emulicious.unloadROM();
	}

	@BeforeEach
	void run() {
		// Whatever the previous test left, each test starts running with no breakpoints; one that
		// ended suspended is resumed here.
		system.clearBreakpoints();
		system.resume();
	}

	private static void waitUntilSuspended() throws InterruptedException {
		// Checks every 10 ms for about 5 seconds, then fails the test if the system never stopped.
		for (int i = 0; i < 500 && !system.isSuspended(); i++) {
			Thread.sleep(10);
		}
		assertTrue(system.isSuspended());
	}

	private static long a() throws Exception {
		return system.getVariables().getValue("a", false);
	}

	@Test
	void breakpointsWatchpointsAndStepOverStopWhereTheyShould() throws Exception {
		// The address strings are hex: "10" is $10, the INC A routine, as the PC assertion
		// confirms.
		system.addROMbreakpoint(-1, "10", "10");
		waitUntilSuspended();
		assertEquals(0x10, system.getPC());

		// A increases by one per call: the condition is false on the next two calls.
		final long expected = a() + 3 & 0xFF;
		system.clearBreakpoints();
		system.setBreakpointCondition(system.addROMbreakpoint(-1, "10", "10"), "a == " + expected);
		system.resume();
		waitUntilSuspended();
		assertEquals(0x10, system.getPC());
		assertEquals(expected, a());

		system.clearBreakpoints();
		// A one-byte write watchpoint at RAM offset 0; the only store in the ROM is LD (C000),A at
		// $07, so it can stop only there.
		final Breakpoint watchpoint = system.addRAMbreakpoint(0, 1);
		system.resume();
		waitUntilSuspended();
		assertSame(watchpoint, system.getBreakpointHit());
		// $0A is the address just after the three-byte store at $07.
		assertEquals(0x0A, system.getPC());
		// It stops before the store: the message tells the value written, the RAM still holds the old one.
		assertTrue(system.getBreakpointMessage().startsWith(String.format("Watchpoint hit: Writing %02X ", a())));
		// The RAM holds the previous A; when A is 0 the mask makes the expected value $FF.
		assertEquals(a() - 1 & 0xFF, system.getByte(0xC000, 0));

		system.clearBreakpoints();
		system.addROMbreakpoint(-1, "4", "4");
		system.resume();
		waitUntilSuspended();
		final long before = a();
		system.clearBreakpoints();
		// Stepping over the CALL at $04 runs the routine and its RET, so it stops at $07 with A
		// incremented exactly once.
		system.stepOver();
		waitUntilSuspended();
		assertEquals(0x07, system.getPC());
		assertEquals(before + 1 & 0xFF, a());
	}

	private static void stopsOnCondition(String condition) throws Exception {
		// Suspends first so breakpoint and condition are both in place before code runs again; the
		// assertSame then requires this breakpoint, not another cause, to be the stop.
		system.suspend();
		waitUntilSuspended();
		final Breakpoint breakpoint = system.addROMbreakpoint(-1, "10", "10");
		system.setBreakpointCondition(breakpoint, condition);
		system.resume();
		waitUntilSuspended();
		assertSame(breakpoint, system.getBreakpointHit());
	}

	@Test
	void conditionOnImeStops() throws Exception {
		// the ROM runs with interrupts disabled (DI)
		stopsOnCondition("ime == 0");
	}

	@Test
	void conditionOnASignedDwordReadsAllFourBytes() throws Exception {
		// the dword at 0 is $DFF031F3 (F3 31 F0 DF)
		stopsOnCondition("(dword@@0) >> 8 & $FFFF == $F031");
	}

	@Test
	void registerTableOpensOnAShorterSavedLayout() {
		final String property = Emulicious.getRegistersProperty();
		// setProperty returns the previous value, kept so the finally block can restore or remove
		// it.
		final Object saved = Emulicious.getProperties().setProperty(property, "BC,AF");
		try {
			// The saved layout lists only two registers; the model must still build its rows in
			// that order.
			final RegisterTableModel model = new RegisterTableModel(system);
			assertEquals("BC", model.getValueAt(0, 0));
			assertEquals("AF", model.getValueAt(1, 0));
		} finally {
			if (saved != null) {
				Emulicious.getProperties().put(property, saved);
			} else {
				Emulicious.getProperties().remove(property);
			}
		}
	}

	@Test
	void messageWithASemicolonBeforeAToken() {
		// The %1+1% token is evaluated and printed as two hex digits, while the text before it,
		// semicolon included, passes through unchanged.
		assertEquals("a;b 02", Z80MessageHandler.getInstance().handleMessage(system, "a;b %1+1%"));
	}

	@Test
	void debugFileSendsMessageSetsRegisterAndBreaks() throws Exception {
		final File file = new File(dir, "test.dbg");
		// One debug-file line: on a write to $C000, send a message with the written value, set B
		// and C, then break.
		Files.write(file.toPath(), Arrays.asList("$C000 w : message \"stored {value}\"; set b := $42; set c := $43; break"));
		final List<String> messages = new ArrayList<>();
		final SystemDebugger.MessageReceiver receiver = new SystemDebugger.MessageReceiver() {
			@Override
			public void messageReceived(String message) {
				messages.add(message);
			}

			@Override
			public void alert(String message) {
			}
		};
		system.addMessageReceiver(receiver);
		try {
			// The receiver and this callback append to the same list, so anything reported through
			// either path shows up in the exact-list assertion.
			system.loadDebugFile(file, Emulicious.parseEmuliciousVersion(), messages::add);
			waitUntilSuspended();
			assertEquals(0x0A, system.getPC());
			assertEquals(0x42, system.getVariables().getValue("b", false));
			assertEquals(0x43, system.getVariables().getValue("c", false));
			// Exactly one message; the written value equals A, and long concatenation prints it in
			// decimal.
			assertEquals(Arrays.asList("stored " + a() + "\n"), messages);
		} finally {
			system.removeMessageReceiver(receiver);
		}
	}

	/**
	 * Depth-first search for the first JTable backed by the disassembler model; null if there is
	 * none.
	 */
	private static JTable findDisassembly(Container container) {
		for (Component component : container.getComponents()) {
			if (component instanceof JTable && ((JTable) component).getModel() instanceof Debugger.DisassemblerTableModel) {
				return (JTable) component;
			}
			final JTable inside = component instanceof Container ? findDisassembly((Container) component) : null;
			if (inside != null) {
				return inside;
			}
		}
		return null;
	}

	@Test
	void windowShowsTheDisassemblyOfTheROM() throws Exception {
		assertTrue(Debugger.debugger.window.isShowing());
		final JTable table = findDisassembly(Debugger.debugger.window);
		boolean found = false;
		// The disassembly fills in asynchronously, so every row is rescanned each 10 ms, for about
		// 5 seconds, until column 1 shows the CALL at $04 with its generated label.
		for (int i = 0; i < 500 && !found; i++) {
			Thread.sleep(10);
			for (int row = 0; row < table.getRowCount() && !found; row++) {
				found = table.getValueAt(row, 1).toString().trim().equalsIgnoreCase("call _LABEL_10_");
			}
		}
		assertTrue(found);
	}

	private static JTextPane findEditor(Container container) {
		for (Component component : container.getComponents()) {
			final JTextPane inside = component instanceof JTextPane ? (JTextPane) component : component instanceof Container ? findEditor((Container) component) : null;
			if (inside != null) {
				return inside;
			}
		}
		return null;
	}

	/** On a Game Boy with the WLA-DX dialect, the assembler window writes Game Boy encodings. */
	@Test
	void assemblerWindowWritesGameBoyCodeInWlaDx() throws Exception {
		// Zeros up to $100 run as NOPs; JR with offset $FE (-2) at $101 jumps to itself, so the
		// CPU stays in that loop.
		final int[] program = new int[0x103];
		program[0x101] = 0x18; // 0100 NOP; JR $
		program[0x102] = 0xFE;
		Emulicious.getProperties().setProperty("AssemblerDialectGameBoy", "1");
		try {
			openWithDebugging(writeROM(dir, "assembler.gb", 0x8000, program));
			// Waits for the Game Boy session to switch the disassembler to the WLA-DX dialect
			// before assembling.
			for (int i = 0; i < 500 && !(Z80Disassembler.getDialect() instanceof WlaGbDialect); i++) {
				Thread.sleep(10);
			}
			// $104 lies just past the loop, where the ROM holds zeros, so the assembled bytes are
			// easy to tell apart.
			SwingUtilities.invokeLater(() -> AssemblerWindow.open(Debugger.debugger.window, Debugger.debugger, 'l', 0x104, new HashMap<>(), new HashMap<>()));
			JTextPane editor = null;
			for (int i = 0; i < 500 && editor == null; i++) {
				Thread.sleep(10);
				for (Window window : Window.getWindows()) {
					// Scans all windows each pass until a showing AssemblerWindow contains an
					// editor.
					editor = window instanceof AssemblerWindow && window.isShowing() ? findEditor(window) : editor;
				}
			}
			final JTextPane pane = editor;
			SwingUtilities.invokeAndWait(() -> {
				pane.setText("ld ($c000),a");
				// Menu shortcut key + Enter; released too, else the emulator's input keeps Enter held
				for (int id : new int[] { KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED }) {
					// getMenuShortcutKeyMaskEx gives the platform's shortcut modifier, such as
					// Ctrl, or Command on macOS.
					pane.dispatchEvent(new KeyEvent(pane, id, 0, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx(), KeyEvent.VK_ENTER, '\n'));
				}
			});
			final int[] memory = (int[]) field(Debugger.class, Debugger.debugger, "memory");
			// $EA $00 $C0 is the Game Boy encoding of LD ($C000),A, address little-endian; a Z80
			// encoding here would mean the wrong dialect was used.
			assertArrayEquals(new int[] { 0xEA, 0x00, 0xC0 }, Arrays.copyOfRange(memory, 0x104, 0x107));
		} finally {
			Emulicious.getProperties().remove("AssemblerDialectGameBoy");
			// back to the Master System ROM of the other cases
			openDebugger();
		}
	}
}
