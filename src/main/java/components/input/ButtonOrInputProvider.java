/*
 * Combines two button providers, so a button reads as down when either of them reports it down.
 * Listener registration is forwarded to both.
 */
package components.input;

public class ButtonOrInputProvider extends AbstractButtonInputProvider
{
  private final ButtonInputProvider left;
  private final ButtonInputProvider right;

  public ButtonOrInputProvider(ButtonInputProvider left,
      ButtonInputProvider right)
  {
    this.left = left;
    this.right = right;
  }

  @Override
  public boolean isButtonDown(int buttonIndex)
  {
    // Short-circuit evaluation means right is only queried when left reports the button up.
    return left.isButtonDown(buttonIndex) || right.isButtonDown(buttonIndex);
  }

  @Override
  public void addButtonListener(ButtonListener listener)
  {
    // Presses come from the inner providers, so the listener is registered with both.
    left.addButtonListener(listener);
    right.addButtonListener(listener);
  }

  @Override
  public void removeButtonListener(ButtonListener listener)
  {
    // Removal is forwarded to both, matching addButtonListener. Because add and remove are
    // overridden, the inherited listener list stays empty.
    left.removeButtonListener(listener);
    right.removeButtonListener(listener);
  }
}
