/*
 * Presents two button providers as one. A button is down when either provider reports it, and
 * listener add and remove go to both providers. Mapping and focus settings throw
 * UnsupportedOperationException.
 */
package components.input;

public class UnionButtonInputProvider implements ButtonInputProvider
{
  private final ButtonInputProvider inputProvider0;
  private final ButtonInputProvider inputProvider1;

  public UnionButtonInputProvider(ButtonInputProvider inputProvider0,
      ButtonInputProvider inputProvider1)
  {
    this.inputProvider0 = inputProvider0;
    this.inputProvider1 = inputProvider1;
  }

  @Override
  public boolean isButtonDown(int buttonIndex)
  {
    // inputProvider1 is queried only when inputProvider0 reports the button up.
    return inputProvider0.isButtonDown(buttonIndex)
        || inputProvider1.isButtonDown(buttonIndex);
  }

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

  @Override
  public void addButtonListener(ButtonListener listener)
  {
    // No listener list is kept here. A listener added through this class is registered with both
    // inner providers, so it is told of presses from either one.
    inputProvider0.addButtonListener(listener);
    inputProvider1.addButtonListener(listener);
  }

  @Override
  public void removeButtonListener(ButtonListener listener)
  {
    inputProvider0.removeButtonListener(listener);
    inputProvider1.removeButtonListener(listener);
  }

}
