/*
 * Declares a query for whether a note, given by its number, is on.
 */
package components.input;

public interface NoteInputProvider
{
  public boolean isNoteOn(int note);
}
