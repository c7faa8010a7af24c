/*
 * Gives debug adapters a shared base: the constructor builds a DebugAdapterProtocol on the given
 * port and hands it this adapter, and the protected send methods and isConnected forward to that
 * one protocol object. Requests this base does not handle get empty defaults, which subclasses
 * override when they support them.
 */
package dap;

import dap.messages.events.BreakpointEvent;
import dap.messages.events.StoppedEvent;
import dap.types.Breakpoint;
import dap.types.SteppingGranularity;

import java.io.IOException;

public abstract class AbstractDebugAdapter implements DebugAdapter {

  /**
   * Shared zero-length result, so the default setExceptionBreakpoints returns no breakpoints
   * without allocating a new array on each call.
   */
  protected static final Breakpoint[] NO_BREAKPOINTS = new Breakpoint[0];

  private final DebugAdapterProtocol protocol;

  /**
   * The protocol is created inside the constructor, so an IOException from it aborts construction
   * and no adapter is produced.
   */
  protected AbstractDebugAdapter(int port) throws IOException {
    this.protocol = new DebugAdapterProtocol(port, this);
  }

  protected void close() {
    protocol.close();
  }

  protected void sendInitializedEvent() {
    protocol.sendInitializedEvent();
  }

  protected void sendStoppedEvent(StoppedEvent.Reason reason, int threadID) {
    protocol.sendStoppedEvent(reason, threadID);
  }

  protected void sendStoppedEvent(StoppedEvent.Reason reason, String text, int threadID,
      Boolean allThreadsStopped, String description, Boolean preserveFocusHint) {
    protocol.sendStoppedEvent(reason, text, threadID, allThreadsStopped, description, preserveFocusHint);
  }

  protected void sendContinuedEvent(int threadID) {
    protocol.sendContinuedEvent(threadID);
  }

  protected void sendContinuedEvent(int threadID, Boolean allThreadsContinued) {
    protocol.sendContinuedEvent(threadID, allThreadsContinued);
  }

  protected void sendBreakpointEvent(BreakpointEvent.Reason reason, Breakpoint breakpoint) {
    protocol.sendBreakpointEvent(reason, breakpoint);
  }

  protected void sendTerminatedEvent() {
    protocol.sendTerminatedEvent();
  }

  protected void sendOutputEvent(String output) {
    protocol.sendOutputEvent(output);
  }

  protected boolean isConnected() {
    return protocol.isConnected();
  }

  @Override
  public void disconnect(boolean restart, Boolean terminateDebuggee) {}

  @Override
  public Breakpoint[] setExceptionBreakpoints(String[] filters) {
    return NO_BREAKPOINTS;
  }

  /**
   * Stepping back, reverse continue, restart frame and goTo are ignored here; a subclass that
   * supports them must override these.
   */
  @Override
  public void stepBack(int threadID, SteppingGranularity granularity) {}

  @Override
  public void reverseContinue(int threadID) {}

  @Override
  public void restartFrame(int frameId) {}

  @Override
  public void goTo(int threadID, int targetId) {}
}
