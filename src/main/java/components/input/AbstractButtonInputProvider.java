/*
 * Base for button providers that keeps a duplicate-free listener list and notifies every entry
 * from fireButtonPressed. Button mapping and window-focus settings throw
 * UnsupportedOperationException unless a subclass overrides them.
 */
package components.input;

import java.util.LinkedList;
import java.util.List;

public abstract class AbstractButtonInputProvider implements ButtonInputProvider
{
  private final List<ButtonListener> listeners = new LinkedList<ButtonListener>();

  @Override
  public void setButtonMap(int[][] buttonMap)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public int[] getButtonMap(int buttonIndex)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setRequireWindowFocus(boolean requireWindowFocus)
  {
    throw new UnsupportedOperationException();
  }

  protected void fireButtonPressed()
  {
    for (ButtonListener listener : listeners)
      listener.buttonPressed();
  }

  @Override
  public void addButtonListener(ButtonListener listener)
  {
    // The contains check stops a listener from being registered twice, so a single press reaches
    // it only once.
    if (!listeners.contains(listener))
      listeners.add(listener);
  }

  @Override
  public void removeButtonListener(ButtonListener listener)
  {
    listeners.remove(listener);
  }
}
