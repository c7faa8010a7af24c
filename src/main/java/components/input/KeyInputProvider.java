/*
 * Declares a key-down query by index and a window-focus requirement setting.
 */
package components.input;

public interface KeyInputProvider
{

  public boolean isKeyDown(int keyIndex);

  public void setRequireWindowFocus(boolean requireWindowFocus);
}
