/*
 * Represents a breakpoint built without an expression evaluator, holding an attribute map and the
 * exception given as its cause. Its state is fixed: the enabled, suspend, condition and message
 * setters do nothing and newInstance throws. recreate asks Breakpoint.create to rebuild from the
 * stored attributes, and toString writes those attributes out as key=value pairs.
 */
package platform.debugger;

import expressions.ParseException;
import expressions.UnknownVariableException;

import java.util.Map;

public class InvalidBreakpoint extends Breakpoint {

  private final Map<String, String> attributes;
  private final Exception cause;

  protected InvalidBreakpoint(String expression, String condition, boolean enabled, boolean suspend, String name, String description, Map<String, String> attributes, Exception cause) throws ParseException, UnknownVariableException {
    super(expression, condition, null, enabled, suspend, name, description);
    // super.toString() is needed here because this class's toString reads attributes, which is not
    // yet assigned.
    if (attributes == null) {
      attributes = parseAttributes(super.toString());
    }
    this.attributes = attributes;
    this.cause = cause;
  }

  /**
   * Turns the constructor's checked exceptions into IllegalStateException so callers need no
   * handler.
   */
  protected static InvalidBreakpoint create(String expression, String condition, boolean enabled, boolean suspend, String name, String description, Map<String, String> attributes, Exception cause) {
    try {
      return new InvalidBreakpoint(expression, condition, enabled, suspend, name, description, attributes, cause);
    } catch (ParseException ex) {
      throw new IllegalStateException("This cannot happen");
    } catch (UnknownVariableException uvEx) {
      throw new IllegalStateException("This cannot happen");
    }
  }

  /**
   * Builds an enabled, suspending breakpoint with no name or description; its attributes come from
   * the superclass's text form.
   */
  protected static InvalidBreakpoint create(String expression, String condition, Exception cause) {
    try {
      return new InvalidBreakpoint(expression, condition, true, true, null, null, null, cause);
    } catch (ParseException ex) {
      throw new IllegalStateException("This cannot happen");
    } catch (UnknownVariableException uvEx) {
      throw new IllegalStateException("This cannot happen");
    }
  }

  @Override
  public Breakpoint newInstance(String expression, String condition, ExpressionEvaluator ee) {
    throw new IllegalStateException("Cannot create new instancef from InvalidBreakpoint");
  }

  public Exception getCause() {
    return cause;
  }

  public Map<String, String> getAttributes() {
    return attributes;
  }

  /**
   * Has no effect on an invalid breakpoint.
   *
   * @param enabled
   */
  @Override
  public void setEnabled(boolean enabled) {
  }

  /**
   * Has no effect on an invalid breakpoint.
   *
   * @param suspend
   */
  @Override
  public void setSuspend(boolean suspend) {
  }

  /**
   * Has no effect on an invalid breakpoint.
   *
   * @param condition
   */
  @Override
  public void setCondition(String condition) {
  }

  /**
   * Has no effect on an invalid breakpoint.
   *
   * @param message
   */
  @Override
  public void setMessage(String message) {
  }

  /**
   * The rebuilt breakpoint is returned only when it is no longer invalid; otherwise this instance,
   * with its original cause, is kept.
   */
  public Breakpoint recreate(ExpressionEvaluator ee) {
    if (attributes == null) {
      return this;
    }
    Breakpoint bp = Breakpoint.create(attributes, ee);
    // Keep this instance if the breakpoint is still invalid
    if (bp instanceof InvalidBreakpoint) {
      return this;
    }
    return bp;
  }

  @Override
  public String toString() {
    // Pairs follow the map's iteration order, separated by single spaces, with each value passed
    // through escape.
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, String> entry : attributes.entrySet()) {
      if (sb.length() > 0) {
        sb.append(' ');
      }
      sb.append(entry.getKey() + "=" + escape(entry.getValue()));
    }
    return sb.toString();
  }
}
