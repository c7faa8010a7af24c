package lansator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Debug information of a lansator program, read from its .evd file.
 * <p>
 * The file is UTF-8 text with one record per line and tab-separated fields; empty lines and lines
 * starting with '#' are ignored:
 * <pre>
 * line	&lt;source file&gt;	&lt;line number, 1-based&gt;	&lt;label&gt;
 * var	&lt;name&gt;	&lt;offset&gt;	&lt;size: 1 or 2&gt;	&lt;s (signed) or u (unsigned)&gt;
 * </pre>
 * A var record belongs to the line record before it. The label names the symbol at which the code
 * of the source line starts; variable offsets are relative to the frame register.
 */
public class LansatorDebugInfo {
	private final List<DebugLine> debugLines;

	private LansatorDebugInfo(List<DebugLine> debugLines) {
		// Wraps the list built by read, which keeps no other reference to it. The variable lists
		// inside each line are not wrapped.
		this.debugLines = Collections.unmodifiableList(debugLines);
	}

	/**
	 * @throws IllegalArgumentException if the file contains a malformed record
	 */
	public static LansatorDebugInfo read(File file) throws IOException {
		List<DebugLine> lines = new ArrayList<DebugLine>();
		// Decodes as UTF-8 whatever the platform's default charset is.
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try {
			// Counts every physical line, skipped ones included, so the number in the error
			// message is the 1-based line in the file.
			int n = 0;
			for (String s = in.readLine(); s != null; s = in.readLine()) {
				n++;
				// Only a '#' in the first column starts a comment; lines of white space only are
				// skipped too.
				if (s.trim().isEmpty() || s.startsWith("#"))
					continue;
				// split drops trailing empty fields, so a record ending in an empty field has too
				// few fields and is rejected.
				String[] f = s.split("\t");
				try {
					// The record type and file name are compared and stored untrimmed; numbers and
					// the label are trimmed.
					if (f[0].equals("line") && f.length == 4) {
						lines.add(new DebugLine(f[1], Integer.parseInt(f[2].trim()), f[3].trim()));
					} else if (f[0].equals("var") && f.length == 5 && !lines.isEmpty()
							&& (f[4].equals("s") || f[4].equals("u"))) {
						int size = Integer.parseInt(f[3].trim());
						// A var record needs a line record before it, a size of 1 or 2 and a sign
						// flag of s or u.
						if (size != 1 && size != 2)
							throw new NumberFormatException();
						lines.get(lines.size() - 1).variables.add(new Variable(f[1], Integer.parseInt(f[2].trim()), size, f[4].equals("s")));
					} else {
						// Thrown on purpose, so that every malformed record ends in the one catch
						// below with the same message.
						throw new NumberFormatException();
					}
				} catch (NumberFormatException e) {
					// Unchecked, unlike IOException. The reader is still closed by the finally
					// block.
					throw new IllegalArgumentException(file.getName() + ": invalid record in line " + n + ": " + s);
				}
			}
		} finally {
			in.close();
		}
		return new LansatorDebugInfo(lines);
	}

	public List<DebugLine> getDebugLines() {
		return debugLines;
	}

	public static class DebugLine {
		private final String filename;
		private final int lineNumber;
		private final String label;
		private final List<Variable> variables = new ArrayList<Variable>();

		DebugLine(String filename, int lineNumber, String label) {
			this.filename = filename;
			this.lineNumber = lineNumber;
			this.label = label;
		}

		/** 1-based */
		public int getLineNumber() {
			return lineNumber;
		}

		public String getFilename() {
			return filename;
		}

		public String getLabel() {
			return label;
		}

		public List<Variable> getVariables() {
			return variables;
		}
	}

	public static class Variable {
		private final String name;
		private final int offset;
		private final int size;
		private final boolean signed;

		Variable(String name, int offset, int size, boolean signed) {
			this.name = name;
			this.offset = offset;
			this.size = size;
			this.signed = signed;
		}

		public String getName() {
			return name;
		}

		public int getOffset() {
			return offset;
		}

		public int getSize() {
			return size;
		}

		public boolean isSigned() {
			return signed;
		}
	}
}
