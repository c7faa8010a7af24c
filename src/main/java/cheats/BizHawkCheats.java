/*
 * Reads and writes cheats as tab-separated text lines with ten fields each, moving them between a
 * file and a CheatModel. While reading, each line becomes a BizHawkCheat that is added to the
 * model and then activated if its own flag was set; a line that fails to parse is printed and
 * skipped. Writing emits the same ten fields in the same order, so a written file can be read
 * back.
 */
package cheats;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

public final class BizHawkCheats {
	
	private BizHawkCheats() {
		
	}
	
	public static void from(File file, CheatModel model) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			String line = reader.readLine();
			// An unreadable line is caught inside the loop, so one bad line does not stop the rest
			// of the file from loading.
			while (line != null) {
				BizHawkCheat bzc;
				try {
					bzc = new BizHawkCheat(line.split("\t"));
					model.addCheat(bzc);
					// Activation happens only after addCheat, so it applies to a cheat the model
					// already holds.
					if (bzc.isActive())
						model.setActive(bzc, true);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				line = reader.readLine();
			}
			reader.close();
		} catch (FileNotFoundException ex) {
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Holds one parsed line; its active flag is used only while loading, since the model tracks
	 * activity itself.
	 */
	private static class BizHawkCheat implements Cheat {
		
		private final int address;
		
		private final int value;
		
		private final int compare;
		
		private final String domain;
		
		private final boolean active;
		
		private final String name;
		
		private final int size;
		
		private final String displayType;
		
		private final boolean bigEndian;
		
		private final Comparator comparator;
		
		public BizHawkCheat(String[] parts) {
			// Field order: hex address, hex value, compare, domain, active as 0 or not, name, size
			// letter, display type, big-endian as 0 or not, comparator name. A line with fewer
			// than ten fields throws ArrayIndexOutOfBoundsException, which from catches.
			this(
					Integer.parseInt(parts[0], 16), Integer.parseInt(parts[1], 16), BizHawkCheat.parseCompare(parts[2]), parts[3],
					Integer.parseInt(parts[4]) != 0, parts[5], BizHawkCheat.parseSize(parts[6]), parts[7], Integer.parseInt(parts[8]) != 0,
					Comparator.from(parts[9]));
		}
		
		public BizHawkCheat(int address, int value, int compare, String domain, boolean active, String name, int size, String displayType, boolean bigEndian, Comparator comparator) {
			super();
			this.address = address;
			this.value = value;
			this.compare = compare;
			this.domain = domain;
			this.active = active;
			this.name = name;
			this.size = size;
			this.displayType = displayType;
			this.bigEndian = bigEndian;
			this.comparator = comparator;
		}

		/**
		 * Any text that is not hex, such as the N written for no compare, becomes -1.
		 */
		private static int parseCompare(String compareStr) {
			try {
				return Integer.parseInt(compareStr, 16);
			} catch (Exception ex) {
				return -1;
			}
		}
		
		private static int parseSize(String sizeStr) {
			// Only the first character is checked; an empty field throws
			// StringIndexOutOfBoundsException.
			switch (sizeStr.charAt(0)) {
				case 'b':
					return 1;
				case 'w':
					return 2;
				case 'd':
					return 4;
				default:
					throw new IllegalArgumentException("Unknown size: " + sizeStr.charAt(0));
			}
		}

		public boolean isActive() {
			return active;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public int getAddress() {
			return address;
		}

		@Override
		public int getValue() {
			return value;
		}

		@Override
		public int getCompare() {
			return compare;
		}

		@Override
		public Comparator getComparator() {
			return comparator;
		}

		@Override
		public String getDomain() {
			return domain;
		}

		@Override
		public int getSize() {
			return size;
		}

		@Override
		public String getDisplayType() {
			return displayType;
		}

		@Override
		public boolean isBigEndian() {
			return bigEndian;
		}
		
	}
	
	/**
	 * Any size other than 2 or 4 is written as b, so such a size reads back as 1.
	 */
	private static String sizeToString(int size) {
		switch (size) {
			case 1:
				return "b";
			case 2:
				return "w";
			case 4:
				return "d";
			default:
				return "b";
		}
	}
	
	public static void writeTo(File file, CheatModel model) {
		// With no model or no cheats the file is left untouched rather than truncated.
		if (model != null && model.getCheatCount() > 0) {
			try {
				PrintStream stream = new PrintStream(new BufferedOutputStream(new FileOutputStream(file)));
				for (int i = 0; i < model.getCheatCount(); i++) {
					Cheat cheat = model.getCheat(i);
					// Address 0xC0A2 with value 5 gives the fields c0a2 and 05; larger values
					// print more hex digits.
					stream.print(String.format("%04x", cheat.getAddress()));
					stream.print(String.format("\t%02x", cheat.getValue()));
					// A negative compare is written as N, which parseCompare reads back as -1.
					stream.print(cheat.getCompare() < 0 ? "\t" + 'N' : String.format("\t%02x", cheat.getCompare()));
					stream.print("\t" + cheat.getDomain());
					stream.print("\t" + (model.isActive(cheat) ? '1' : '0'));
					stream.print("\t" + cheat.getName());
					stream.print("\t" + sizeToString(cheat.getSize()));
					stream.print("\t" + cheat.getDisplayType());
					stream.print("\t" + (cheat.isBigEndian() ? '1' : '0'));
					// Written through Comparator.toString, which Comparator.from accepts again.
					stream.print("\t" + cheat.getComparator());
					stream.println();
				}
				stream.close();
			} catch (FileNotFoundException ex) {
				ex.printStackTrace();
			}
		}
	}

}
