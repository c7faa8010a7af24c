/*
 * Declares pointer position, on-screen state and a per-frame notification.
 */
package components.input;

public interface PointerInputProvider
{
  public int getX();

  public int getY();

  public boolean isOnScreen();

  public void frameFinished();
}
