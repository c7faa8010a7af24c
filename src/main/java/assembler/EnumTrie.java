package assembler;

import java.util.ArrayList;
import java.util.List;

/** Simple trie implementation for enums. */
public class EnumTrie {

  /** The root ("") of the trie. */
  private final Node root;

  /** Constructor building the trie for the specified enum type. */
  public EnumTrie(Class<? extends Enum<?>> enumType) {
    root = new Node();
    for (Enum<?> e : enumType.getEnumConstants()) {
      put(e.toString(), e);
    }
  }

  /**
   * Puts a value into this trie.
   *
   * @return the old value, or null if no mapping existed
   */
  private Enum<?> put(String key, Enum<?> value) {
    final int length = key.length();
    Node node = root;
    for (int i = 0; i < length; i++) {
      // Keys are narrowed to bytes, so only ASCII names index reliably; constants sharing a name
      // overwrite each other.
      final byte in = (byte) key.charAt(i);
      Node next = node.getNext(in);
      if (next != null) {
        node = next;
      } else {
        next = new Node();
        node.setNext(in, next);
        node = next;
      }
    }
    final Enum<?> oldValue = node.value;
    node.value = value;
    return oldValue;
  }

  /** Retrieves the longest enum constant that is a prefix of the char sequence. */
  public <T extends Enum<?>> T get(CharSequence key) {
    return get(key, false);
  }

  /** Retrieves the longest enum constant that is a prefix of the char sequence. */
  @SuppressWarnings("unchecked")
  public <T extends Enum<?>> T get(final CharSequence key, final boolean caseSensitive) {
    Node node = root;
    Node lastNonNullValue = null;
    for (int i = 0, keyLength = key.length(); i < keyLength; i++) {
      final char k = key.charAt(i);
      // Characters at 0x80 and above are fed to the trie rather than ending the scan.
      if (k >= 0x80 || Character.isJavaIdentifierPart(k)) {
        final byte in;
        if (caseSensitive) {
          in = (byte) key.charAt(i);
        } else {
          in = (byte) (key.charAt(i) & ~(1 << 5));
        }
        final Node n = node.getNext(in);
        if (n != null) {
          node = n;
        } else {
          // A character with no child ends the lookup with null, even if a shorter constant
          // already matched.
          return null;
        }
        if (node.value != null) {
          lastNonNullValue = node;
        }
      } else {
        // stop at the first ASCII character that can't be part of an identifier
        break;
      }
    }
    return (T) (lastNonNullValue != null ? lastNonNullValue.value : null);
  }

  /** Recursively collect all the entries below the node as strings. */
  private List<String> collectEntries(Node node, String key, List<String> entries) {
    if (node != null) {
      if (node.value != null) {
        entries.add(key + " = " + node.value);
      }
      if (node.next != null) {
        for (int i = 0; i < node.next.length; i++) {
          // Child index i stands for byte i + 1, matching the minus-one shift in getNext.
          collectEntries(node.next[i], key + (char) (i + 1), entries);
        }
      }
    }
    return entries;
  }

  @Override
  public String toString() {
    return collectEntries(root, "", new ArrayList<String>()).toString();
  }

  /** Node of the trie. */
  static class Node {
    /** The data of this node. */
    Enum<?> value;

    /** Child nodes, indexed by the byte value minus one. Created on first use. */
    Node[] next;

    /** Returns the next node for the specified byte. */
    Node getNext(byte b) {
      // Subtracting one and masking keeps the index within 0..127, so byte 0 maps to slot 127.
      return next == null ? null : next[(b - 1) & 127];
    }

    /** Sets the specified next node. */
    void setNext(byte b, Node n) {
      if (next == null) {
        next = new Node[128];
      }
      next[(b - 1) & 127] = n;
    }
  }
}
