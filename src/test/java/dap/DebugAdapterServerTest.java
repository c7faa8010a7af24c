/*
 * Starts the debug adapter through the program's main with "-dap PORT", connects over loopback,
 * and frames messages as a Content-Length header followed by a JSON body. request sends one
 * numbered request and reads until the matching response, keeping every other message in events.
 * waitForEvent consumes those kept messages before reading new ones. The tests launch small ROMs
 * written to a temporary folder, then set breakpoints, step and inspect; each ends with
 * DAPDebugger.dispose in a finally block.
 */
package dap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import json.JSONObject;
import json.JSONParser;
import platform.Emulicious;
import platform.debugger.DAPDebugger;

/**
 * A client on loopback drives the program's debug adapter, started by the option "-dap PORT",
 * through a ROM written here.
 */
class DebugAdapterServerTest {

	/**
	 * These are the streams of the current connection. connect sets them, and the reconnect test
	 * swaps them for a second socket.
	 */
	private InputStream in;
	private OutputStream out;
	/**
	 * This counter numbers requests; a response is matched by its request_seq field.
	 */
	private int seq;
	/**
	 * Messages that arrive while a response is awaited are kept here in arrival order.
	 */
	private final List<JSONObject> events = new ArrayList<>();

	@Test
	void launchStopsOnEntryAndAtABreakpointWithTheRegisters(@TempDir File dir) throws Exception {
		try (Socket socket = connect()) {
			// SG-1000 ROM: di; ld a,$42; ld b,0; loop: inc b; jr loop
			final File rom = new File(dir, "test.sg");
			// From address 0: F3 is di, 3E 42 is ld a,$42, 06 00 is ld b,0, 04 at address 5 is inc
			// b, and 18 FD jumps back by 3 to address 5.
			Files.write(rom.toPath(), new byte[] { (byte) 0xF3, 0x3E, 0x42, 0x06, 0x00, 0x04, 0x18, (byte) 0xFD });
			// With stopOnEntry set, the first stopped event must give the reason "entry", and the
			// adapter's ROM file must be the one just launched.
			assertTrue(request("launch", "{\"program\":\"" + rom.getPath() + "\",\"stopOnEntry\":true}").getBoolean("success"));
			assertEquals("entry", waitForEvent("stopped").getObject("body").getString("reason"));
			assertEquals(Emulicious.getROMfile(), rom);

			// a breakpoint on the line of "inc b" in the disassembly (source reference 1)
			final List<String> lines = Arrays.asList(request("source", "{\"sourceReference\":1}").getObject("body").getString("content").split("\n"));
			int line = 0;
			while (!lines.get(line).toLowerCase().contains("inc b")) {
				line++;
			}
			// The loop found a zero-based list index; adding 1 turns it into a one-based protocol
			// line.
			line++;
			final JSONObject bps = request("setBreakpoints", "{\"source\":{\"name\":\"test.sg\",\"sourceReference\":1},\"breakpoints\":[{\"line\":" + line + "}]}");
			// verified means the adapter placed the breakpoint on that line.
			assertTrue(((JSONObject) bps.getObject("body").getArray("breakpoints").get(0)).getBoolean("verified"));
			assertTrue(request("continue", "{\"threadId\":1}").getBoolean("success"));
			assertEquals("breakpoint", waitForEvent("stopped").getObject("body").getString("reason"));
			final JSONObject frame = (JSONObject) request("stackTrace", "{\"threadId\":1}").getObject("body").getArray("stackFrames").get(0);
			assertEquals(line, frame.getInt("line"));

			// register A through the Registers scope and through evaluate
			int registers = -1;
			// registers stays -1 unless a scope named Registers is returned.
			for (Object scope : request("scopes", "{\"frameId\":0}").getObject("body").getArray("scopes")) {
				if ("Registers".equals(((JSONObject) scope).getString("name"))) {
					registers = ((JSONObject) scope).getInt("variablesReference");
				}
			}
			final Map<String, String> values = new HashMap<>();
			for (Object variable : request("variables", "{\"variablesReference\":" + registers + "}").getObject("body").getArray("variables")) {
				values.put(((JSONObject) variable).getString("name"), ((JSONObject) variable).getString("value"));
			}
			// the named children alone, with the protocol's filter value "named"
			assertTrue(request("variables", "{\"variablesReference\":" + registers + ",\"filter\":\"named\"}").getBoolean("success"));
			// A is the high byte of AF, so AF must start with $42.
			assertTrue(values.get("AF").startsWith("$42"), values.get("AF"));
			// B is still 0: the entry stop held the ROM at its start, before the loop ran
			assertEquals("$0000", values.get("BC"));
			final String result = request("evaluate", "{\"expression\":\"A\",\"context\":\"repl\"}").getObject("body").getString("result");
			// A repl evaluation of A must be formatted as "A = $42".
			assertEquals("A = $42", result);

			// a step lands on the next instruction; disconnecting unloads the launched ROM
			assertTrue(request("next", "{\"threadId\":1}").getBoolean("success"));
			assertEquals("step", waitForEvent("stopped").getObject("body").getString("reason"));
			// A step must land on the next disassembly line, the jr back to the loop, and
			// disconnect must leave no ROM loaded.
			assertEquals(line + 1, ((JSONObject) request("stackTrace", "{\"threadId\":1}").getObject("body").getArray("stackFrames").get(0)).getInt("line"));
			assertTrue(request("disconnect", "{\"restart\":false}").getBoolean("success"));
			assertEquals(null, Emulicious.getROMfile());
		} finally {
			DAPDebugger.dispose();
		}
	}

	@Test
	void launchDebugsCInAFolderAsSdccLeavesIt(@TempDir File dir) throws Exception {
		try (Socket socket = connect()) {
			// the ROM, the C file and the .cdb and .map SDCC leaves beside it; crt0: di; ld sp,$DFF0; jp _main
			// _add ($07): ld hl,_counter; add a,(hl); ld (hl),a; ret
			// _main ($0D): ld hl,_counter; ld (hl),2; ld a,(hl); add a,3; ld (hl),a; ld a,(hl); call _add; jr $; ret
			final File rom = new File(dir, "game.sms");
			// Arrays.copyOf pads the code with zeros to 0x8000 bytes. _add starts at $07 and _main
			// at $0D, matching the .cdb and .map entries.
			Files.write(rom.toPath(), Arrays.copyOf(new byte[] { (byte) 0xF3, 0x31, (byte) 0xF0, (byte) 0xDF, (byte) 0xC3, 0x0D, 0x00,
					0x21, 0x00, (byte) 0xC0, (byte) 0x86, 0x77, (byte) 0xC9,
					0x21, 0x00, (byte) 0xC0, 0x36, 0x02, 0x7E, (byte) 0xC6, 0x03, 0x77, 0x7E, (byte) 0xCD, 0x07, 0x00, 0x18, (byte) 0xFE, (byte) 0xC9 }, 0x8000));
			final File c = new File(dir, "game.c");
			Files.write(c.toPath(), Arrays.asList("unsigned char counter;", "", "void add(unsigned char n)", "{", "\tcounter += n;", "}", "",
					"void main(void)", "{", "\tcounter = 2;", "\tcounter += 3;", "\tadd(counter);", "\twhile (1);", "}"));
			Files.write(new File(dir, "game.cdb").toPath(), Arrays.asList("M:game", "F:G$add$0_0$0({2}DF,SV:S),C,0,0,0,0,0",
					"S:Lgame.add$n$1_0$0({1}SC:U),R,0,0,[a]", "F:G$main$0_0$0({2}DF,SV:S),C,0,0,0,0,0", "S:G$counter$0_0$0({1}SC:U),E,0,0",
					"L:C$game.c$4$0_0$2:7", "L:C$game.c$5$1_0$2:7", "L:G$add$0$0:7", "L:C$game.c$6$1_0$2:C", "L:XG$add$0$0:C",
					"L:C$game.c$9$1_0$4:D", "L:C$game.c$10$1_0$4:D", "L:G$main$0$0:D", "L:C$game.c$11$1_0$4:12", "L:C$game.c$12$1_0$4:16",
					"L:C$game.c$13$1_0$4:1A", "L:C$game.c$14$1_0$4:1C", "L:XG$main$0$0:1C", "L:G$counter$0_0$0:C000"));
			Files.write(new File(dir, "game.map").toPath(), Arrays.asList("\fASxxxx Linker V03.00 + NoICE + sdld,  page 1.", "Hexadecimal  [32-Bits]", "",
					"_CODE                               00000000    0000001D =          29. bytes (REL,CON)",
					"     00000007  _add                               game", "     0000000D  _main                              game"));
			// additionalSrcFolders points at the temporary folder so the adapter can find game.c
			// and its symbol files.
			assertTrue(request("launch", "{\"program\":\"" + rom.getPath() + "\",\"additionalSrcFolders\":\"" + dir.getPath() + "\",\"stopOnEntry\":true}").getBoolean("success"));
			waitForEvent("stopped");

			// the entry stop waits for main's first C line; a breakpoint on the next one stops there, in game.c
			final JSONObject bps = request("setBreakpoints", "{\"source\":{\"name\":\"game.c\",\"path\":\"" + c.getPath() + "\"},\"breakpoints\":[{\"line\":11}]}");
			assertTrue(((JSONObject) bps.getObject("body").getArray("breakpoints").get(0)).getBoolean("verified"));
			assertTrue(request("continue", "{\"threadId\":1}").getBoolean("success"));
			assertEquals("breakpoint", waitForEvent("stopped").getObject("body").getString("reason"));
			JSONObject frame = (JSONObject) request("stackTrace", "{\"threadId\":1}").getObject("body").getArray("stackFrames").get(0);
			assertEquals(11, frame.getInt("line"));
			assertEquals(c.getPath(), frame.getObject("source").getString("path"));

			// next goes to "add(counter);", whose two instructions stepIn passes to land in add
			assertTrue(request("next", "{\"threadId\":1}").getBoolean("success"));
			waitForEvent("stopped");
			assertEquals(12, ((JSONObject) request("stackTrace", "{\"threadId\":1}").getObject("body").getArray("stackFrames").get(0)).getInt("line"));
			assertTrue(request("stepIn", "{\"threadId\":1}").getBoolean("success"));
			waitForEvent("stopped");
			frame = (JSONObject) request("stackTrace", "{\"threadId\":1}").getObject("body").getArray("stackFrames").get(0);
			assertEquals("add()", frame.getString("name"));
			assertEquals(5, frame.getInt("line"));
			// counter at C000 holds 2 + 3 = 5, since add has not stored its sum yet.
			assertEquals(5, request("evaluate", "{\"expression\":\"counter\",\"context\":\"watch\",\"frameId\":0}").getObject("body").getInt("result"));
			assertTrue(request("disconnect", "{\"restart\":false}").getBoolean("success"));
		} finally {
			DAPDebugger.dispose();
		}
	}

	@Test
	void aBadHeaderClosesOnlyThatConnection() throws Exception {
		try (Socket socket = connect()) {
			// A 10 s read timeout makes a server that never closes fail the test instead of
			// hanging it.
			socket.setSoTimeout(10000);
			// The header value "x" is not a number.
			out.write("Content-Length: x\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			// A read of -1 means the adapter closed this connection.
			assertEquals(-1, in.read());
			// The second connection on the same port must still complete initialize, which shows
			// only the first connection was dropped.
			try (Socket again = new Socket("127.0.0.1", socket.getPort())) {
				again.setSoTimeout(10000);
				in = again.getInputStream();
				out = again.getOutputStream();
				assertTrue(request("initialize", "{\"adapterID\":\"test\"}").getBoolean("success"));
			}
		} finally {
			DAPDebugger.dispose();
		}
	}

	/** Starts the adapter with "-dap PORT" on a free port, connects to it and initializes the session. */
	private Socket connect() throws Exception {
		final int port;
		// Port 0 lets the system choose a free port, which is closed again before the adapter
		// binds it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Emulicious.main(new String[] { "-dap", Integer.toString(port) });
		// The status must already be "Listening" when main returns.
		assertEquals("Listening", DAPDebugger.getStatus());
		final Socket socket = new Socket("127.0.0.1", port);
		socket.setSoTimeout(60000);
		in = socket.getInputStream();
		out = socket.getOutputStream();
		// The session is usable only after the initialize response and the initialized event.
		assertTrue(request("initialize", "{\"adapterID\":\"test\"}").getBoolean("success"));
		waitForEvent("initialized");
		return socket;
	}

	private JSONObject request(String command, String arguments) throws Exception {
		// Pre-incrementing numbers the first request 1.
		final int requestSeq = ++seq;
		final byte[] body = ("{\"seq\":" + requestSeq + ",\"type\":\"request\",\"command\":\"" + command + "\",\"arguments\":" + arguments + "}").getBytes(StandardCharsets.UTF_8);
		// The length counts the UTF-8 bytes of the body, not characters, and the blank CRLF line
		// ends the header.
		out.write(("Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(body);
		out.flush();
		while (true) {
			final JSONObject message = read();
			if ("response".equals(message.getString("type")) && message.getInt("request_seq") == requestSeq) {
				return message;
			}
			events.add(message);
		}
	}

	private JSONObject waitForEvent(String event) throws Exception {
		while (true) {
			// Kept messages are consumed before new reads, and those that are not the wanted event
			// are discarded.
			final JSONObject message = events.isEmpty() ? read() : events.remove(0);
			if (event.equals(message.getString("event"))) {
				return message;
			}
		}
	}

	private JSONObject read() throws Exception {
		int length = -1;
		// Header lines are read until an empty one. Only Content-Length is used, and 15 is the
		// length of "Content-Length:". If that header is missing, length stays -1 and readNBytes
		// rejects it.
		for (String line = readLine(); !line.isEmpty(); line = readLine()) {
			if (line.startsWith("Content-Length:")) {
				length = Integer.parseInt(line.substring(15).trim());
			}
		}
		final byte[] body = in.readNBytes(length);
		return JSONParser.parse(new String(body, StandardCharsets.UTF_8));
	}

	private String readLine() throws Exception {
		final StringBuilder line = new StringBuilder();
		// Bytes are read one by one, and carriage returns are dropped so CRLF and LF both end a
		// line. End of stream raises EOFException.
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0) {
				throw new java.io.EOFException();
			}
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}
}
