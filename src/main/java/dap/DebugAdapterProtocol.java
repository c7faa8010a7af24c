/*
 * Connects a DebugAdapter implementation to a message channel that a base protocol opens on the
 * given port. Each incoming message reaches an anonymous handler, which converts it to a typed
 * ProtocolMessage. For a request, the handler picks the branch matching its concrete class, calls
 * the matching adapter method and sends back a response built from the request and the adapter's
 * result. An exception thrown while handling a request becomes an ErrorResponse for that request
 * instead of escaping the handler. Responses and events arriving from the client are only printed.
 * The package-private send methods let the adapter push events through the same base protocol, and
 * stop and close delegate to it.
 */
package dap;

import dap.base.DebugAdapterBaseProtocol;
import dap.base.DebugAdapterProtocolMessage;
import dap.base.DebugAdapterProtocolMessageHandler;
import dap.messages.Event;
import dap.messages.ProtocolMessage;
import dap.messages.Request;
import dap.messages.Response;
import dap.messages.events.BreakpointEvent;
import dap.messages.events.ContinuedEvent;
import dap.messages.events.InitializedEvent;
import dap.messages.events.OutputEvent;
import dap.messages.events.StoppedEvent;
import dap.messages.events.TerminatedEvent;
import dap.messages.requests.AttachRequest;
import dap.messages.requests.ContinueRequest;
import dap.messages.requests.DisconnectRequest;
import dap.messages.requests.EvaluateRequest;
import dap.messages.requests.GoToRequest;
import dap.messages.requests.InitializeRequest;
import dap.messages.requests.LaunchRequest;
import dap.messages.requests.NextRequest;
import dap.messages.requests.PauseRequest;
import dap.messages.requests.RestartFrameRequest;
import dap.messages.requests.ReverseContinueRequest;
import dap.messages.requests.ScopesRequest;
import dap.messages.requests.SetBreakpointsRequest;
import dap.messages.requests.SetExceptionBreakpoints;
import dap.messages.requests.SourceRequest;
import dap.messages.requests.StackTraceRequest;
import dap.messages.requests.StepBackRequest;
import dap.messages.requests.StepInRequest;
import dap.messages.requests.StepOutRequest;
import dap.messages.requests.ThreadsRequest;
import dap.messages.requests.VariablesRequest;
import dap.messages.responses.AttachResponse;
import dap.messages.responses.ContinueResponse;
import dap.messages.responses.DisconnectResponse;
import dap.messages.responses.ErrorResponse;
import dap.messages.responses.EvaluateResponse;
import dap.messages.responses.InitializeResponse;
import dap.messages.responses.LaunchResponse;
import dap.messages.responses.NextResponse;
import dap.messages.responses.PauseResponse;
import dap.messages.responses.RestartFrameResponse;
import dap.messages.responses.ReverseContinueResponse;
import dap.messages.responses.ScopesResponse;
import dap.messages.responses.SetBreakpointsResponse;
import dap.messages.responses.SetExceptionBreakpointsResponse;
import dap.messages.responses.SourceResponse;
import dap.messages.responses.StackTraceResponse;
import dap.messages.responses.StepBackResponse;
import dap.messages.responses.StepInResponse;
import dap.messages.responses.StepOutResponse;
import dap.messages.responses.ThreadsResponse;
import dap.messages.responses.VariablesResponse;
import dap.types.Breakpoint;
import dap.types.DebugThread;
import dap.types.EvaluateResult;
import dap.types.Message;
import dap.types.Scope;
import dap.types.SourceResult;
import dap.types.StackFrame;
import dap.types.Variable;

import java.io.IOException;

/**
 * This class defines debug adapter protocol methods to be used by the debug adapter implementor.
 * 
 *
 */
class DebugAdapterProtocol {

	private static final boolean DEBUG = false; //Debugging the debugger :)

	/**
	 * The single transport: responses from the handler and events from the send methods below all
	 * pass through it, and it is assigned once in the constructor.
	 */
	private final DebugAdapterBaseProtocol baseProtocol;

	/**
	 * @param port the communication endpoint handed to the base protocol
	 * @param debugAdapter the debug adapter implementation
	 * @throws IOException 
	 */
	public DebugAdapterProtocol(int port, DebugAdapter debugAdapter) throws IOException {

		// Rejected up front because the handler below calls debugAdapter for every request, so a
		// null here would only surface later as a failure inside each request.
		if(debugAdapter == null)
			throw new IllegalArgumentException("debugAdapter must not be null");

		// The handler is registered at construction time; when and on which thread handleMessage
		// runs is decided by the base protocol.
		baseProtocol = new DebugAdapterBaseProtocol(port, new DebugAdapterProtocolMessageHandler() {

			@Override
			public void handleMessage(DebugAdapterProtocolMessage protocolMessage) {

				// The instanceof chain below relies on this typed subclass to choose a branch; a
				// request whose class matches no branch is answered with nothing at all.
				ProtocolMessage msg =  ProtocolMessage.from(protocolMessage);

				if(msg instanceof Request) {
					try{
						//TODO(maybe) some code generation magic to make this better/automatic?
						//TODO think about queuing concurrent requests
						//TODO make sure that the protocol messages get called on the adapter in the correct order, i.e. sequential requests get processed sequentially

						if(msg instanceof InitializeRequest) {

							InitializeRequest request = (InitializeRequest)msg;

							// The null second argument, passed by almost every response here, sits
							// in the same position where the launch branch passes the adapter's
							// error string.
							DebugAdapter.Capabilities capabilities = debugAdapter.initialize(request);

							InitializeResponse response = new InitializeResponse(request, null, capabilities);

							sendMessage(response);
						}
						else if(msg instanceof DisconnectRequest) {

							DisconnectRequest request = (DisconnectRequest)msg;

							// The adapter disconnects first, then the response is handed to the
							// base protocol, and only after that is the protocol stopped, so the
							// reply is queued while the transport is still running.
							debugAdapter.disconnect(request.isRestart(), request.getTerminateDebuggee());

							sendMessage(new DisconnectResponse(request, null));

							DebugAdapterProtocol.this.stop();
						}
						else if(msg instanceof SetExceptionBreakpoints) {

							SetExceptionBreakpoints exceptionRequest = (SetExceptionBreakpoints)msg;

							Breakpoint[] breakpoints = debugAdapter.setExceptionBreakpoints(exceptionRequest.getFilters());

							sendMessage(new SetExceptionBreakpointsResponse(exceptionRequest, null, breakpoints));
						}
						else if(msg instanceof LaunchRequest) {

							LaunchRequest request = (LaunchRequest)msg;

							// The one branch with a non-null second argument: the adapter's
							// returned string goes into the response as is, and a null return
							// gives the same shape as the other successful responses.
							String errorMessage = debugAdapter.launch(request.isNoDebug(), request.getArguments());

							sendMessage(new LaunchResponse(request, errorMessage));

						}
						else if(msg instanceof ThreadsRequest) {

							ThreadsRequest request = (ThreadsRequest)msg;

							DebugThread[] threads = debugAdapter.getThreads();

							sendMessage(new ThreadsResponse(request, null, threads));

						}
						else if(msg instanceof SetBreakpointsRequest) {

							SetBreakpointsRequest request = (SetBreakpointsRequest)msg;

							Breakpoint[] breakpoints = debugAdapter.setBreakpoints(request.getSource(), request.getBreakpoints(), request.getLines(), request.isSourceModified());

							sendMessage(new SetBreakpointsResponse(request, null, breakpoints));
						}
						else if(msg instanceof ContinueRequest) {

							ContinueRequest request = (ContinueRequest)msg;

							// The adapter's boolean tells the client whether all threads were
							// resumed rather than only the requested one, and it is forwarded
							// unchanged.
							boolean allThreadsContinued = debugAdapter.resume(request.getThreadId());

							sendMessage(new ContinueResponse(request, null, allThreadsContinued));
						}
						else if(msg instanceof PauseRequest) {

							PauseRequest request = (PauseRequest)msg;

							debugAdapter.pause(request.getThreadId());

							sendMessage(	new PauseResponse(request, null));
						}
						else if(msg instanceof NextRequest) {

							NextRequest request = (NextRequest)msg;

							// Like the other stepping branches, the response is sent only after
							// the adapter call returns, so an exception from the adapter yields an
							// ErrorResponse in place of the normal reply.
							debugAdapter.next(request.getThreadId(), request.getGranularity());

							sendMessage(new NextResponse(request, null));
						}
						else if(msg instanceof StepInRequest) {

							StepInRequest request = (StepInRequest)msg;

							debugAdapter.stepIn(request.getThreadId(), request.getGranularity());

							sendMessage(new StepInResponse(request, null));
						}
						else if(msg instanceof StepOutRequest) {

							StepOutRequest request = (StepOutRequest)msg;

							debugAdapter.stepOut(request.getThreadId(), request.getGranularity());

							sendMessage(new StepOutResponse(request, null));
						}
						else if(msg instanceof StepBackRequest) {

							StepBackRequest request = (StepBackRequest)msg;

							debugAdapter.stepBack(request.getThreadId(), request.getGranularity());

							sendMessage(new StepBackResponse(request, null));
						}
						else if(msg instanceof ReverseContinueRequest) {

							ReverseContinueRequest request = (ReverseContinueRequest)msg;

							debugAdapter.reverseContinue(request.getThreadId());

							sendMessage(new ReverseContinueResponse(request, null));
						}
						else if(msg instanceof RestartFrameRequest) {

							RestartFrameRequest request = (RestartFrameRequest)msg;

							debugAdapter.restartFrame(request.getFrameId());

							sendMessage(new RestartFrameResponse(request, null));
						}
						else if(msg instanceof GoToRequest) {

							GoToRequest request = (GoToRequest)msg;

							debugAdapter.goTo(request.getThreadId(), request.getTargetId());

							sendMessage(new RestartFrameResponse(request, null));
						}
						else if(msg instanceof StackTraceRequest) {

							StackTraceRequest request = (StackTraceRequest)msg;

							// startFrame, levels and format are passed through untouched, so any
							// paging or formatting of frames is left to the adapter.
							StackFrame[] stackFrames = debugAdapter.getStackFrames(request.getThreadId(), request.getStartFrame(), request.getLevels(), request.getStackFrameFormat());

							sendMessage(new StackTraceResponse(request, null, stackFrames));
						}
						else if(msg instanceof ScopesRequest) {

							ScopesRequest request = (ScopesRequest)msg;

							Scope[] scopes = debugAdapter.getScopes(request.getFrameId());

							sendMessage(new ScopesResponse(request, null, scopes));
						}
						else if(msg instanceof VariablesRequest) {

							VariablesRequest request = (VariablesRequest)msg;

							// Reference, filter, start, count and format go to the adapter
							// unchanged; this class does not slice or check the returned array.
							Variable[] variables = debugAdapter.getVariables(request.getVariablesReference(), request.getFilter(), request.getStart(), request.getCount(), request.getFormat());

							sendMessage(new VariablesResponse(request, null, variables));

						}
						else if(msg instanceof AttachRequest) {

							AttachRequest request = (AttachRequest)msg;

							debugAdapter.attach(request.getArguments());

							sendMessage(new AttachResponse(request, null));

						}
						else if(msg instanceof SourceRequest) {

							SourceRequest request = (SourceRequest)msg;

							SourceResult sourceResult = debugAdapter.getSource(request.getSource(), request.getSourceReference());

							sendMessage(new SourceResponse(request, null, sourceResult));

						}
						else if(msg instanceof EvaluateRequest) {

							EvaluateRequest request = (EvaluateRequest)msg;

							EvaluateResult evaluateResult = debugAdapter.evaluate(request.getExpression(), request.getFrameId(), request.getContext(), request.getFormat());

							sendMessage(new EvaluateResponse(request, null, evaluateResult));

						}
					}
					catch(Exception e) {
						// Only the top frame of the exception is reported to the client; the null
						// and length checks cover an empty trace, which the JVM may produce when
						// it omits stack traces.
						StackTraceElement[] elements = e.getStackTrace();
						String traceElement = null;
						if(elements != null && elements.length > 0) {
							traceElement = elements[0].toString();
						}
						// For example, an IllegalStateException with message "busy" thrown while
						// handling a ThreadsRequest gives "Error handling request ThreadsRequest:
						// IllegalStateException : busy", then a newline and the top frame. The
						// cast cannot fail because this catch sits inside the Request branch.
						sendMessage(new ErrorResponse((Request)msg, "exception", new Message(1, "Error handling request " + msg.getClass().getSimpleName() + ": " +e.getClass().getSimpleName()+ (e.getLocalizedMessage() != null ? " : " + e.getLocalizedMessage() : "") + (traceElement != null ? "\n" + traceElement : "") , true)));
						// The full trace goes to standard error, while the client only receives
						// the single frame included above.
						e.printStackTrace();
					}
				}

				else if(msg instanceof Response) {
					// Messages from the client that are not requests are never passed to the
					// adapter; they are only written to standard output.
					System.out.println("Response received: " + msg);
				}
				else if(msg instanceof Event) {
					System.out.println("Event received: " + msg);
				}
			}
		});
	}

	/**
	 * Delegates to the base protocol; the disconnect branch calls this after sending its response.
	 */
	void stop() {
		baseProtocol.stop();
	}
	
	/**
	 * Delegates to the base protocol's close, which is separate from stop; this class calls
	 * neither on its own except stop on disconnect.
	 */
	void close() {
		baseProtocol.close();
	}
	
	/**
	 * Shared by the handler's responses and the event helpers below, so every outgoing message
	 * takes the same path through the base protocol.
	 */
	void sendMessage(ProtocolMessage message) {
		baseProtocol.sendMessage(message);
	}

	/**
	 * The event helpers only build and send; the adapter decides when each event is due.
	 */
	void sendInitializedEvent() {
		sendMessage(new InitializedEvent());
	}

	/**
	 * Short form carrying only reason and thread id; the overload below also sets description,
	 * focus hint, text and whether all threads stopped.
	 */
	void sendStoppedEvent(StoppedEvent.Reason reason, int threadId) {
		sendMessage(new StoppedEvent(reason, threadId));
	}

	/**
	 * The Boolean parameters are objects, so callers may pass null for them.
	 */
	void sendStoppedEvent(StoppedEvent.Reason reason, String description, int threadId, Boolean preserveFocusHint, String text, Boolean allThreadsStopped) {
		sendMessage(new StoppedEvent(reason, description, threadId, preserveFocusHint, text, allThreadsStopped));
	}

	void sendContinuedEvent(int threadId) {
		sendMessage(new ContinuedEvent(threadId));
	}

	/**
	 * Adds the allThreadsContinued flag, mirroring the value returned by resume in the continue
	 * branch.
	 */
	void sendContinuedEvent(int threadId, Boolean allThreadsContinued) {
		sendMessage(new ContinuedEvent(threadId, allThreadsContinued));
	}

	/**
	 * Reports a change to a single breakpoint with the given reason, outside the reply to any
	 * setBreakpoints request.
	 */
	void sendBreakpointEvent(BreakpointEvent.Reason reason, Breakpoint breakpoint) {
		sendMessage(new BreakpointEvent(reason, breakpoint));
	}

	void sendTerminatedEvent() {
		sendMessage(new TerminatedEvent());
	}

	/**
	 * Sends the text as one output event.
	 */
	void sendOutputEvent(String output) {
		sendMessage(new OutputEvent(output));
	}
	
	/**
	 * Answers from the base protocol's own connection state; this class keeps no flag of its own.
	 */
	boolean isConnected() {
		return baseProtocol.isConnected();
	}

}
