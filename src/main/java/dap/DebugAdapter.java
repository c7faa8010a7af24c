/*
 * Declares the operations a debug adapter answers, one method per client request, taking the
 * request's fields as plain arguments and returning result types or arrays of them. Capabilities
 * lists the feature flags reported from initialize, and AbstractCapabilities answers false or null
 * to each, so an implementation overrides only the features it offers. AbstractDebugAdapter fills
 * in no-op defaults for exception breakpoints, disconnect and the reverse and jump requests, so an
 * implementation built on it supplies only the remaining methods.
 */
package dap;

import dap.messages.requests.EvaluateRequest;
import dap.messages.requests.InitializeRequest;
import dap.messages.requests.VariablesRequest;
import dap.types.Breakpoint;
import dap.types.Checksum;
import dap.types.DebugThread;
import dap.types.EvaluateResult;
import dap.types.Scope;
import dap.types.Source;
import dap.types.SourceBreakpoint;
import dap.types.SourceResult;
import dap.types.StackFrame;
import dap.types.StackFrameFormat;
import dap.types.SteppingGranularity;
import dap.types.ValueFormat;
import dap.types.Variable;

import java.util.Map;

public interface DebugAdapter {

  /**
   * Returns the feature set declared by Capabilities; with an AbstractCapabilities subclass, every
   * flag not overridden stays off.
   */
  Capabilities initialize(InitializeRequest req);

  /**
   * AbstractDebugAdapter answers this with an empty array.
   */
  Breakpoint[] setExceptionBreakpoints(String[] filters);

  void disconnect(boolean restart, Boolean terminateDebuggee);

  /**
   * Options arrive as string keys and values; the meaning of the returned String is up to the
   * implementation.
   */
  String launch(boolean noDebug, Map<String, String> options);

  void attach(Map<String, String> options);

  DebugThread[] getThreads();

  /**
   * lines (may be null) and sourceModified come unchanged from the request: the breakpoints' line
   * numbers as the client sent them, and whether the client reports the source as modified.
   */
  Breakpoint[] setBreakpoints(Source source, SourceBreakpoint[] breakpoints,
      int[] lines, boolean sourceModified);

  /**
   * Unlike the other run-control methods, resume reports a boolean back to the caller.
   */
  boolean resume(int threadID);

  void pause(int threadID);

  void next(int threadID, SteppingGranularity granularity);

  void stepIn(int threadID, SteppingGranularity granularity);

  void stepOut(int threadID, SteppingGranularity granularity);

  /**
   * stepBack, reverseContinue, restartFrame and goTo have no-op defaults in AbstractDebugAdapter,
   * which pairs with the false flags in AbstractCapabilities.
   */
  void stepBack(int threadID, SteppingGranularity granularity);

  void reverseContinue(int threadID);

  void restartFrame(int frameId);

  void goTo(int threadID, int targetId);

  /**
   * startFrame and levels select a window of the thread's stack, and format carries display
   * options for the frames.
   */
  StackFrame[] getStackFrames(int threadID, int startFrame, int levels, StackFrameFormat format);

  Scope[] getScopes(int frameId);

  /**
   * start and count likewise page through the children of variablesReference; filter and format
   * narrow and shape them.
   */
  Variable[] getVariables(
      int variablesReference, VariablesRequest.Filter filter,
      int start, int count, ValueFormat format);

  /**
   * The source may be identified either by the Source object or by sourceReference, and both are
   * passed through.
   */
  SourceResult getSource(Source source, int sourceReference);

  /**
   * frameId and context tell where and why the expression is evaluated; format shapes the returned
   * value.
   */
  EvaluateResult evaluate(
      String expression, int frameId, EvaluateRequest.Context context, ValueFormat format);

  /**
   * Each method reports one optional feature; all but two return booleans, and those two return
   * arrays.
   */
  interface Capabilities {

    boolean supportsConfigurationDoneRequest();

    boolean supportsFunctionBreakpoints();

    boolean supportsConditionalBreakpoints();

    boolean supportsHitConditionalBreakpoints();

    boolean supportsEvaluateForHovers();

    boolean supportsStepBack();

    boolean supportsSetVariable();

    boolean supportsRestartFrame();

    boolean supportsGotoTargetsRequest();

    boolean supportsStepInTargetsRequest();

    boolean supportsCompletionsRequest();

    String[] getCompletionTriggerCharacters();

    boolean supportsModulesRequest();

    /**
     * AbstractCapabilities returns null here too, so callers of both array methods must handle
     * null.
     */
    Checksum.ChecksumAlgorithm[] getSupportedChecksumAlgorithms();

    boolean supportsRestartRequest();

    boolean supportsExceptionOptions();

    boolean supportsValueFormattingOptions();

    boolean supportsExceptionInfoRequest();

    boolean supportTerminateDebuggee();

    boolean supportsDelayedStackTraceLoading();

    boolean supportsLoadedSourcesRequest();

    boolean supportsLogPoints();

    boolean supportsTerminateThreadsRequest();

    boolean supportsSetExpression();

    boolean supportsTerminateRequest();

    boolean supportsDataBreakpoints();

    boolean supportsReadMemoryRequest();

    boolean supportsDisassembleRequest();

    boolean supportsCancelRequest();

    boolean supportsBreakpointLocationsRequest();

    boolean supportsClipboardContext();

    boolean supportsSteppingGranularity();

    /**
     * The last flag; adding a flag here means adding a matching default in AbstractCapabilities,
     * or every concrete subclass of it must implement the new method.
     */
    boolean supportsInstructionBreakpoints();
  }

  // convenience class for implementing {@link Capabilities}.
  public abstract class AbstractCapabilities implements Capabilities {

    /**
     * Every boolean flag in this class returns false, so a subclass turns on a feature by
     * overriding just its method.
     */
    @Override
    public boolean supportsConfigurationDoneRequest() {
      return false;
    }

    @Override
    public boolean supportsFunctionBreakpoints() {
      return false;
    }

    @Override
    public boolean supportsConditionalBreakpoints() {
      return false;
    }

    @Override
    public boolean supportsHitConditionalBreakpoints() {
      return false;
    }

    @Override
    public boolean supportsEvaluateForHovers() {
      return false;
    }

    @Override
    public boolean supportsStepBack() {
      return false;
    }

    @Override
    public boolean supportsSetVariable() {
      return false;
    }

    @Override
    public boolean supportsRestartFrame() {
      return false;
    }

    @Override
    public boolean supportsGotoTargetsRequest() {
      return false;
    }

    @Override
    public boolean supportsStepInTargetsRequest() {
      return false;
    }

    @Override
    public boolean supportsCompletionsRequest() {
      return false;
    }

    /**
     * Null signals no trigger characters; anything reading this must check for null before
     * iterating.
     */
    @Override
    public String[] getCompletionTriggerCharacters() {
      return null;
    }

    @Override
    public boolean supportsModulesRequest() {
      return false;
    }

    @Override
    public Checksum.ChecksumAlgorithm[] getSupportedChecksumAlgorithms() {
      return null;
    }

    @Override
    public boolean supportsRestartRequest() {
      return false;
    }

    @Override
    public boolean supportsExceptionOptions() {
      return false;
    }

    @Override
    public boolean supportsValueFormattingOptions() {
      return false;
    }

    @Override
    public boolean supportsExceptionInfoRequest() {
      return false;
    }

    @Override
    public boolean supportTerminateDebuggee() {
      return false;
    }

    @Override
    public boolean supportsDelayedStackTraceLoading() {
      return false;
    }

    @Override
    public boolean supportsLoadedSourcesRequest() {
      return false;
    }

    @Override
    public boolean supportsLogPoints() {
      return false;
    }

    @Override
    public boolean supportsTerminateThreadsRequest() {
      return false;
    }

    @Override
    public boolean supportsSetExpression() {
      return false;
    }

    @Override
    public boolean supportsTerminateRequest() {
      return false;
    }

    @Override
    public boolean supportsDataBreakpoints() {
      return false;
    }

    @Override
    public boolean supportsReadMemoryRequest() {
      return false;
    }

    @Override
    public boolean supportsDisassembleRequest() {
      return false;
    }

    @Override
    public boolean supportsCancelRequest() {
      return false;
    }

    @Override
    public boolean supportsBreakpointLocationsRequest() {
      return false;
    }

    @Override
    public boolean supportsClipboardContext() {
      return false;
    }

    @Override
    public boolean supportsSteppingGranularity() {
      return false;
    }

    @Override
    public boolean supportsInstructionBreakpoints() {
      return false;
    }
  }
}
