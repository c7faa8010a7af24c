/*
 * Parses rgblink map text line by line into banks, the sections inside each bank and the symbols
 * inside each section. The parser classifies each line by its leading whitespace and the character
 * after the first non-blank one. An unindented line starts a bank, an 'E' after it marks a section
 * header, an 'L' marks a slack line, and anything else is taken as a symbol of the current
 * section. Lines before any valid bank header are skipped, and malformed numbers are silently
 * ignored. The toString methods render the parsed tree back in a similar layout.
 */
package assembler.rgbds;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents the map file emitted by the RGBDS rgblink tool.
 */
@SuppressWarnings("java:S1192")
public class RGBDSMapFile {

	/**
	 * Represents a symbol within a section.
	 */
	public static class Symbol {

		private final String name;
		private final int offset;

		public Symbol(final String name, final int offset) {
			this.name = name;
			this.offset = offset;
		}

		public String getName() {
			return name;
		}

		public int getOffset() {
			return offset;
		}

		@Override
		public String toString() {
			// Offset is shown as four lowercase hex digits, e.g. 0x150 prints "$0150 = name";
			// offsets above 0xffff print more digits.
			return "           $" + String.format("%04x", offset) + " = " + name;
		}

	}

	/**
	 * Represents a ROM section in the map file.
	 */
	public static class Section {

		private final String name;
		private final int org;
		private final int size;

		/**
		 * Kept in file order; only the parser adds to it, through addSymbol, and callers get a
		 * read-only view.
		 */
		private final List<Symbol> symbols = new ArrayList<>();

		public Section(final String name, final int org, final int size) {
			this.name = name;
			this.org = org;
			this.size = size;
		}

		public String getName() {
			return name;
		}

		public int getOrg() {
			return org;
		}

		public int getSize() {
			return size;
		}

		public List<Symbol> getSymbols() {
			return Collections.unmodifiableList(symbols);
		}

		void addSymbol(final Symbol symbol) {
			symbols.add(symbol);
		}

		@Override
		public String toString() {
			final StringBuilder builder = new StringBuilder();

			// The end address is org + size - 1, e.g. org 0x4000 and size 0x10 print
			// "$4000-$400f".
			builder.append("  SECTION: $")
			    .append(String.format("%04x", org))
			    .append("-$")
			    .append(String.format("%04x", (org + size - 1)))
			    .append(" ($")
			    .append(String.format("%04x", size))
			    .append(" bytes) [\"")
			    .append(name)
			    .append("\"]\n");

			for (final Symbol symbol : symbols) {
				builder.append(symbol).append('\n');
			}

			return builder.toString();
		}

	}

	/**
	 * Represents one of the banks.
	 */
	public static class Bank {

		/**
		 * The String identifier for the bank type, such as "ROM0".
		 */
		private final String type;

		/**
		 * The index of the bank.
		 */
		private final int bankNumber;

		private final List<Section> sections = new ArrayList<>();
		/**
		 * Stays 0 unless a SLACK line for this bank is parsed.
		 */
		private int slack;

		public Bank(final String type, final int bankNumber) {
			this.type = type;
			this.bankNumber = bankNumber;
		}

		public String getType() {
			return type;
		}

		public int getBankNumber() {
			return bankNumber;
		}

		public List<Section> getSections() {
			return Collections.unmodifiableList(sections);
		}

		public void setSlack(final int slack) {
			this.slack = slack;
		}

		public int getSlack() {
			return slack;
		}

		void addSection(final Section section) {
			sections.add(section);
		}

		@Override
		public String toString() {
			final StringBuilder builder = new StringBuilder();

			builder.append(type)
			    .append(" bank #")
			    .append(bankNumber)
			    .append(":\n");

			for (final Section section : sections) {
				builder.append(section);
			}

			builder.append("    SLACK: $")
			    .append(String.format("%04x", slack))
			    .append(" bytes\n");

			return builder.toString();
		}

	}

	/**
	 * Banks appear in the order their header lines occur in the file.
	 */
	private final List<Bank> banks = new ArrayList<>();

	/**
	 * Parses a map file from the given reader, which is closed afterwards.
	 * 
	 * @param reader
	 *          reader over a map file from rgblink.
	 * @throws IOException
	 *           if an I/O error occurs while reading.
	 */
	@SuppressWarnings("java:S3776")
	private RGBDSMapFile(final BufferedReader reader) throws IOException {
		// These are 10, 8 and 3 characters; added to the first non-blank index, they skip directly
		// to the hex digits.
		final int sectionIndexLength = "SECTION: $".length();
		final int slackIndexLength = "SLACK: $".length();
		final int valueSeparatorLength = " = ".length();

		Bank bank = null;
		Section section = null;

		String line = reader.readLine();
		while (line != null) {
			final int length = line.length();

			if (length > 0) {
				int start = 0;
				// Any character at or below the space character counts as indentation.
				while (start < length) {
					if (line.charAt(start) > ' ') {
						break;
					}
					start++;
				}

				// This is the length of the text after the indentation, not the indentation width;
				// it guards the fixed-offset substrings below.
				final int indent = length - start;

				// no leading whitespace: a bank header line
				if (start <= 0) {
					// a new bank starts here
					bank = null;

					// The header must split into exactly three space-separated tokens, e.g. "ROM0
					// bank #1:" gives type ROM0 and, after dropping '#' and ':', bank 1. Otherwise
					// bank stays null and the lines that follow are skipped.
					final String[] tokens = line.split(" ");
					if (tokens.length == 3) {
						try {
							bank = new Bank(tokens[0], Integer.parseInt(tokens[2].substring(1, tokens[2].length() - 1)));
							banks.add(bank);
						} catch (final NumberFormatException e) {
							// Illegal bank line: ignore it
						}
					}
				} else if (bank != null && indent > sectionIndexLength && line.charAt(start + 1) == 'E') {
					// we are now in a section (and not in any symbols)
					section = null;
					try {
						// If "[\"" is missing, indexOf returns -1 and sn becomes 1, so the sn - 2
						// check detects absence.
						final int sn = line.indexOf("[\"") + 2;
						if (sn - 2 >= 0) {
							final int en = line.indexOf("\"]", sn + 2);
							if (en >= 0) {
								// en1 points past " ($", which is searched for after the four
								// start digits; the size is the four hex digits at that point.
								final int en1 = line.indexOf(" ($", start + sectionIndexLength + 4) + 3;
								if (en1 - 3 >= 0) {
									if (line.length() > (en1 + 4)) {
										// E.g. "  SECTION: $4000-$400f ($0010 bytes) [\"Main\"]"
										// yields org 0x4000, size 0x10 and name Main; the end
										// address is not read.
										final int index = Integer.parseInt(line.substring(start + sectionIndexLength, start + sectionIndexLength + 4), 16);
										final int size = Integer.parseInt(line.substring(en1, en1 + 4), 16);
										section = new Section(line.substring(sn, en), index, size);
										bank.addSection(section);
									}
								}
							}
						}
					} catch (final NumberFormatException e) {
						// ignore illegal section line
					}
				} else if (bank != null && (indent > slackIndexLength && line.charAt(start + 1) == 'L')) {
					try {
						// E.g. "    SLACK: $3ff0 bytes" sets slack to 0x3ff0.
						bank.setSlack(Integer.parseInt(line.substring(start + slackIndexLength, start + slackIndexLength + 4), 16));
					} catch (final NumberFormatException e) {
						// ignore illegal slack line
					}
				} else if (section != null) {
					final int bars = line.indexOf(" = ");
					if (bars >= 0) {
						// The first non-blank character is the '$' and is skipped, so "$0150 =
						// Start" gives offset 0x150 and name Start.
						final String index = line.substring((start + 1), bars);
						final String name = line.substring(bars + valueSeparatorLength);
						try {
							section.addSymbol(new Symbol(name, Integer.parseInt(index, 16)));
						} catch (final NumberFormatException e) {
							// ignore illegal symbol line
						}
					}
				}
			}

			line = reader.readLine();
		}

		reader.close();
	}

	public static RGBDSMapFile parse(final File file) throws IOException {
		// FileReader decodes with the platform default charset.
		return new RGBDSMapFile(new BufferedReader(new FileReader(file)));
	}

	public List<Bank> getBanks() {
		return Collections.unmodifiableList(banks);
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		// Each bank block is followed by a blank line.
		for (final Bank bank : banks) {
			builder.append(bank).append('\n');
		}
		return builder.toString();
	}

}
