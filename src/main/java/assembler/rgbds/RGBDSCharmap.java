package assembler.rgbds;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * A map of character sequences to single characters, as used by the RGBDS assembler to
 * encode text data.
 * 
 * Text is converted by replacing the longest mapped sequence found at each position.
 */
@SuppressWarnings("java:S1192")
public class RGBDSCharmap {

	static class Node {

		/**
		 * The character value that results from a conversion ending at this node.
		 */
		Character value;

		/**
		 * The set of nodes that can follow this node (indexed by byte - 1).
		 */
		Node[] next;

		Node getNext(final byte b) {
			if (next == null)
				return null;
			// Byte values 1..255 map to slots 0..254; byte 0 wraps to slot 255, past the 255-slot
			// array, and throws.
			return next[(b - 1) & 0xff];
		}

		void setNext(final byte b, final Node child) {
			if (next == null)
				next = new Node[0xff];
			next[(b - 1) & 0xff] = child;
		}

	}

	/**
	 * The root of the charmap conversion tree.
	 */
	private final Node root = new Node();

	/**
	 * Create an empty charmap.
	 */
	public RGBDSCharmap() {
		// no action required
	}

	/**
	 * Copy another charmap.
	 */
	public RGBDSCharmap(final RGBDSCharmap charmap) {
		if (charmap != null) {
			copy(root, charmap.root);
		}
	}

	/**
	 * Recursively copy another tree.
	 * 
	 * @param target
	 *          target node to copy to.
	 * @param source
	 *          source node to copy from
	 * @return target, or null if source is null
	 */
	private Node copy(final Node target, final Node source) {
		// A null source child yields a null target child, so the copied arrays keep the source's
		// shape.
		if (source == null) {
			return null;
		}
		target.value = source.value;
		if (source.next != null) {
			// Each copy gets fresh arrays and nodes, so later puts on either map never touch the
			// other.
			target.next = new Node[0xff];
			for (int i = 0; i < source.next.length; i++) {
				target.next[i] = copy(new Node(), source.next[i]);
			}
		}
		return target;
	}

	/**
	 * Maps a character sequence, encoded as UTF-8, to a single character.
	 * 
	 * @param key
	 *          key.
	 * @param value
	 *          mapping.
	 * @return previous mapping for the exact key, if any, otherwise null
	 */
	public Character put(final String key, final char value) {
		try {
			// Keys are walked one UTF-8 byte at a time, so a multi-byte character becomes a chain
			// of nodes.
			final byte[] bytes = key.getBytes("UTF-8");
			Node root = this.root;
			for (int i = 0; i < bytes.length; i++) {
				Node next = root.getNext(bytes[i]);
				if (next != null) {
					root = next;
				} else {
					next = new Node();
					root.setNext(bytes[i], next);
					root = next;
				}
			}
			// An empty key sets the value on the root itself.
			final Character previous = root.value;
			root.value = value;
			return previous;
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Converts a String to another String based on this charmap.
	 * 
	 * @param text
	 *          text to convert.
	 * @return the converted text
	 */
	public String map(final String text) {
		// With no mappings at all the input is returned as the same instance.
		if (root.next == null) {
			return text;
		}
		try {
			final StringBuilder builder = new StringBuilder();

			int start = 0;
			Node node = root;
			Node lastMatch = null;

			final byte[] bytes = text.getBytes("UTF-8");

			// start counts bytes read past the last match, so the loop runs on past the end until
			// the pending bytes are settled.
			for (int i = 0; (i - start) < bytes.length; i++) {
				// Reading past the end acts as a dead end and forces the pending match or
				// fallback.
				final Node next = (i < bytes.length) ? node.getNext(bytes[i]) : null;
				if (next != null) {
					node = next;
					if (node.value != null) {
						// record opportunistic match
						lastMatch = node;
						start = 0;
					} else {
						start++;
					}
				} else {
					// Rewind to the byte just after the longest match, or to the first unmatched
					// byte if none matched.
					i = i - start;
					if (lastMatch != null) {
						builder.append(lastMatch.value);
						// Cancels the loop's increment so scanning resumes right after the match.
						i--;
					} else if (i < bytes.length) {
						if (bytes[i] >= 0) {
							// avoid the string functions for simple (ASCII) characters
							builder.append((char) bytes[i]);
						} else {
							// unmapped character - copy it to the result and then skip it
							final char c = (new String(bytes, i, bytes.length - i, "UTF-8")).charAt(0);
							builder.append(c);
							// Skip the remaining bytes of this character, e.g. 2 more for a 3-byte
							// UTF-8 character.
							i += Character.toString(c).getBytes("UTF-8").length - 1;
						}
					}
					start = 0;
					node = root;
					lastMatch = null;
				}
			}
			return builder.toString();
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	private List<String> collectEntries(final Node node, final String prefix, final List<String> entries) {
		if (node != null) {
			if (node.value != null) {
				entries.add(prefix + " = " + ((int) node.value.charValue()));
			}
			if (node.next != null) {
				for (int i = 0; i < node.next.length; i++) {
					// The prefix rebuilds each byte as a char, so multi-byte keys print one char
					// per byte.
					collectEntries(node.next[i], prefix + (char) (i + 1), entries);
				}
			}
		}

		return entries;
	}

	@Override
	public String toString() {
		return collectEntries(root, "", new ArrayList<>()).toString();
	}

}
