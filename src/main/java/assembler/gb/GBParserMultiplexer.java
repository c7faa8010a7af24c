/*
 * Picks the assembler dialect of a Game Boy source file and hands the file itself to the matching
 * parser, which reads it again from the start. Lines are scanned in order and blank lines and
 * lines starting with ';' are skipped. The first line whose first non-blank text is include or
 * section selects RGBDS. A leading '.' stops the scan, and a file that never gives a verdict also
 * goes to WLA-DX.
 */
package assembler.gb;

import assembler.Z80Assembler;
import assembler.Z80ParseResult;
import assembler.parsers.ExpressionEvaluator;
import assembler.rgbds.RGBDSParser;
import assembler.wladx.WLAParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import util.string.StringUtilities;

public final class GBParserMultiplexer {

	private GBParserMultiplexer() {
	}

	public static Z80ParseResult readLines( final File file, final Z80Assembler assembler, final ExpressionEvaluator evaluator ) throws IOException {
		final BufferedReader in = new BufferedReader( new InputStreamReader( new FileInputStream( file ) ) );
		// A directive starting with '.' indicates WLA-DX syntax, "include"/"section" indicate RGBDS syntax.
		boolean wla = false;
		for (String line = in.readLine(); line != null && !wla; line = in.readLine()) {
			if (!line.isEmpty()) {
				if (line.charAt( 0 ) != ';') {
					if (line.charAt( 0 ) == '.')
						wla = true;
					else {
						int i = 0;
						// Every character up to and including space counts as indentation here, so
						// tabs and control characters are skipped too.
						while (i < line.length() && line.charAt( i ) <= ' ')
							i++;
						if (i < line.length()) {
							if (line.charAt( i ) == '.')
								wla = true;
							else if (StringUtilities.startsWithIgnoreCase( line, "include", i ) || StringUtilities.startsWithIgnoreCase( line, "section", i )) {
								// The probe reader is closed before delegating, because
								// RGBDSParser is given the File rather than this reader.
								in.close();
								return RGBDSParser.readLines( file, assembler, evaluator );
							}
						}
					}
				}
			}
		}
		in.close();
		return WLAParser.readLines( file, assembler, evaluator );
	}

}
