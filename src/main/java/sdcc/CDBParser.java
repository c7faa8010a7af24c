/*
 * Reads an SDCC CDB debug file line by line and turns each line into a Record chosen by its
 * leading type letter, keeping them in file order. The File and InputStream overloads both funnel
 * into the Reader overload. Empty, malformed and unknown lines become null entries in the returned
 * list.
 */
package sdcc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import sdcc.cdb.FunctionRecord;
import sdcc.cdb.LinkerRecord;
import sdcc.cdb.ModuleRecord;
import sdcc.cdb.Record;
import sdcc.cdb.SymbolRecord;
import sdcc.cdb.TypeRecord;

public class CDBParser {
	private static Record parseRecord(final String str) {
		// Records have the format "X:...", where X identifies the record type.
		// Invalid or unknown records are reported and skipped.
		
		if (str.isEmpty()) {
			return null;
		}
		// Requires the type letter followed by a colon, so "M" or "Mx..." is rejected.
		if (str.length() < 2 || str.charAt(1) != ':') {
			System.err.println("Invalid line in CDB file: " + str);
			return null;
		}
		
		final char recordIdentifier = str.charAt(0);
		switch (recordIdentifier) {
			case 'M':
				// substring(2) strips the "X:" prefix, so each from() sees only the record body.
				return ModuleRecord.from(str.substring(2));
			case 'F':
				return FunctionRecord.from_2(str.substring(2));
			case 'L':
				return LinkerRecord.from(str.substring(2));
			case 'T':
				return TypeRecord.from(str.substring(2));
			case 'S':
				return SymbolRecord.from(str.substring(2));
			default:
				// Unknown types go to standard output, while malformed lines go to standard error.
				System.out.println("Unknown record in CDB file: " + str);
				return null;
		}
	}
	
	public static List<Record> parse(final File file) throws FileNotFoundException, IOException {
		// The stream is closed once parsing finishes or throws.
		try (final InputStream in = new FileInputStream(file)) {
			return parse(in);
		}
	}
	
	public static List<Record> parse(final InputStream in) throws IOException {
		// No charset is given, so the platform default decodes the file.
		return parse(new InputStreamReader(in));
	}
	
	public static List<Record> parse(final Reader in) throws IOException {
		final List<Record> list = new ArrayList<>();
		// An existing BufferedReader is used as it is rather than wrapped again.
		final BufferedReader reader = in instanceof BufferedReader ? (BufferedReader) in
				: new BufferedReader(in);
		String line = reader.readLine();
		while (line != null) {
			list.add(parseRecord(line));
			line = reader.readLine();
		}
		return list;
	}
	
	public static String nextToken(final String str, final char delimiter) {
		// A missing delimiter (-1) masks to 0xFFFF, so the whole string is returned.
		final int id = str.indexOf(delimiter);
		// "a:b" with ':' gives index 1 and so "a"; with no ':', 65535 is capped by the length,
		// returning "a:b".
		return str.substring(0, Math.min(str.length(), id & 0xFFFF));
	}
}
