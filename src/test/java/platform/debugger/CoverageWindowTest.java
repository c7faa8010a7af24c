package platform.debugger;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import platform.Emulicious;

/** The coverage window while ROMs are loaded with debugging (needs xvfb-run). */
class CoverageWindowTest {

	private static File writeROM(File dir, String name, int size) throws IOException {
		final File file = new File(dir, name);
		try (OutputStream out = new FileOutputStream(file)) {
			final byte[] rom = new byte[size];
			rom[0] = (byte) 0xF3; // DI
			rom[1] = 0x18;        // JR $
			rom[2] = (byte) 0xFE;
			out.write(rom);
		}
		return file;
	}

	private static Object field(Class<?> type, Object object, String name) throws ReflectiveOperationException {
		final Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	@Test
	void theROMTableFollowsTheSizeOfTheLoadedROM(@TempDir File dir) throws Exception {
		final File big = writeROM(dir, "big.sms", 0x10000);
		final File small = writeROM(dir, "small.sms", 0x8000);
		if (!Emulicious.isReady()) {
			Emulicious.main(new String[0]);
			for (int i = 0; i < 500 && !Emulicious.isReady(); i++) {
				Thread.sleep(20);
			}
		}
		Emulicious.getProperties().setProperty("MasterSystemBIOS", "NO_BIOS");
		SwingUtilities.invokeAndWait(() -> Emulicious.openFile(big, true, true));
		try {
			SwingUtilities.invokeAndWait(() -> CoverageWindow.open(Debugger.debugger.window, Debugger.debugger, false));
			final Object window = field(CoverageWindow.class, null, "coverageWindow");
			final JTable table = ((JTable[]) field(CoverageWindow.class, window, "tables"))[0];
			assertEquals(0x10000, table.getRowCount());
			SwingUtilities.invokeAndWait(() -> Emulicious.openFile(small, true, true));
			SwingUtilities.invokeAndWait(() -> assertEquals(0x8000, table.getRowCount()));
		} finally {
			SwingUtilities.invokeAndWait(Debugger::close);
			Emulicious.unloadROM();
		}
	}
}
