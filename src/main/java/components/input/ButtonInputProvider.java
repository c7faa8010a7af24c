/*
 * Declares button-down queries by index, button mapping and window-focus settings, and
 * registration of listeners told about button presses.
 */
package components.input;

public interface ButtonInputProvider
{
  public static interface ButtonListener
  {
    public void buttonPressed();
  }

  public boolean isButtonDown(int buttonIndex);

  public void setButtonMap(int[][] buttonMap);

  public int[] getButtonMap(int buttonIndex);

  public void setRequireWindowFocus(boolean requireWindowFocus);

  public void addButtonListener(ButtonListener listener);

  public void removeButtonListener(ButtonListener listener);
}
