/*
 * Node of a debugger outline: a non-empty label, a row, an optional address, an icon character and
 * an ordered list of child elements.
 */
package platform.debugger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OutlineElement {

  private final List<OutlineElement> children = new ArrayList<>();

  private final String text;
  private final int row;
  /**
   * -1 when the element has no address.
   */
  private final int address;
  private final char iconChar;

  public OutlineElement(String text, int row, int address, char iconChar) {
    if ((text == null) || (text.isEmpty())) {
      throw new IllegalArgumentException("text must be a non-empty string");
    }
    this.text = text;
    this.row = row;
    this.address = address;
    this.iconChar = iconChar;
  }

  public OutlineElement(String text, int row, char iconChar) {
    // Address -1 marks an element located by row only.
    this(text, row, -1, iconChar);
  }

  /**
   * Root placeholder labelled Outline, with row and address -1.
   */
  public OutlineElement() {
    this("Outline", -1, -1, ' ');
  }

  public List<OutlineElement> getChildren() {
    return Collections.unmodifiableList(children);
  }

  public void addChild(OutlineElement child) {
    // Duplicates are ignored; equals is not overridden, so this compares identity.
    if (!children.contains(child)) {
      children.add(child);
    }
  }

  public char getIconChar() {
    return iconChar;
  }

  public int getRow() {
    return row;
  }

  public int getAddress() {
    return address;
  }

  @Override
  public String toString() {
    return text;
  }
}
