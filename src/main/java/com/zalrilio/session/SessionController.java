/*
 * Runs one session state machine. Each transition method checks that the current state is one it
 * may leave from and throws IllegalStateException otherwise. It then stores the new state and
 * tells every SessionListener through ListenerList.dispatch. The usual path is login,
 * authenticate, waitForRequest, sendRequest, then completeRequest or failRequest and back to
 * waitForRequest. Suspend, resume, retryConnect, reportConnectionLost, markOverridden and logout
 * branch off that path, and stop returns to NotStarted. Every transition and getState lock the
 * same monitor, so listeners run while that lock is held.
 */
package com.zalrilio.session;

import com.zalrilio.core.ListenerList;
import com.zalrilio.trade.LoginInfo;

public class SessionController {
  /**
   * Only the transition methods write this, each under the object lock; a new controller starts in
   * NotStarted, so login is the only legal first call.
   */
  private ConnectionState state = ConnectionState.NotStarted;
  private ListenerList<SessionListener> listeners = new ListenerList<SessionListener>();
  /**
   * Allowed from LoggedIn on first connect and from RetryingToConnect after a reconnect; the
   * LoginInfo reaches listeners unchanged.
   */
  public synchronized void authenticate(final LoginInfo position) {
    if(state != ConnectionState.LoggedIn && state != ConnectionState.RetryingToConnect)
      throw new IllegalStateException("Unexpected state: " + state);
    state = ConnectionState.Authenticated;
    // Dispatch comes after the state is stored, so a listener calling getState sees Authenticated,
    // and a listener calling another transition on the same thread re-enters the lock and starts
    // from the new state.
    listeners.dispatch(new ListenerList.Visitor<SessionListener>() {
      @Override public void visit(SessionListener listener) { listener.onAuthenticated(position); }
    });
  }
  /**
   * Entered from RequestFailed or RetryingToConnect; from ConnectionLost the session can only
   * suspend, retryConnect or logout.
   */
  public synchronized void reportConnectionLost(final int reason) {
    if(state != ConnectionState.RequestFailed && state != ConnectionState.RetryingToConnect)
      throw new IllegalStateException("Unexpected state: " + state);
    state = ConnectionState.ConnectionLost;
    listeners.dispatch(new ListenerList.Visitor<SessionListener>() {
      @Override public void visit(SessionListener listener) { listener.onConnectionLost(reason); }
    });
  }
  public synchronized void login() {
    if(state != ConnectionState.NotStarted)
      throw new IllegalStateException("Unexpected state: " + state);
    state = ConnectionState.LoggedIn;
    listeners.dispatch(new ListenerList.Visitor<SessionListener>() {
      @Override public void visit(SessionListener listener) { listener.onLoggedIn(); }
    });
  }
  public synchronized void logout() {
    if(state != ConnectionState.WaitingForRequest && state != ConnectionState.ConnectionLost)
      throw new IllegalStateException("Unexpected state: " + state);
    state = ConnectionState.LoggedOut;
    listeners.dispatch(new ListenerList.Visitor<SessionListener>() {
      @Override public void visit(SessionListener listener) { listener.onLoggedOut(); }
    });
  }
  /**
   * An override can arrive while idle, after a failed request or during a retry; afterwards stop
   * is the only transition that accepts Overrided.
   */
  public synchronized void markOverridden() {
    if(state != ConnectionState.WaitingForRequest &&
        state != ConnectionState.RequestFailed &&
        state != ConnectionState.RetryingToConnect)
      throw new IllegalStateException("Unexpected state: " + state);
    state = ConnectionState.Overrided;
    listeners.dispatch(new ListenerList.Visitor<SessionListener>() {
      @Override public void visit(SessionListener listener) { listener.onOverridden(); }
    });
  }
  /**
   * After RequestFailed the caller picks waitForRequest, retryConnect, reportConnectionLost or
   * markOverridden.
   */
  public synchronized void failRequest(final Exception error, final boolean retry) {
    if(state != ConnectionState.SendingRequest)
      throw new IllegalStateException("Unexpected state: " + state);
    state = ConnectionState.RequestFailed;
    listeners.dispatch(new ListenerList.Visitor<SessionListener>() {
      @Override public void visit(SessionListener listener) { listener.onRequestFailed(error, retry); }
    });
  }
  /**
   * The state becomes RequestSucceeded whatever the flag holds, and the flag only reaches
   * listeners; from here only waitForRequest is accepted.
   */
  public synchronized void completeRequest(final boolean success) {
    if(state != ConnectionState.SendingRequest)
      throw new IllegalStateException("Unexpected state: " + state);
    state = ConnectionState.RequestSucceeded;
    listeners.dispatch(new ListenerList.Visitor<SessionListener>() {
      @Override public void visit(SessionListener listener) { listener.onRequestSucceeded(success); }
    });
  }
  /**
   * Resumed leads only to retryConnect or stop, so a resumed session reconnects before it can
   * authenticate again.
   */
  public synchronized void resume(final boolean success) {
    if(state != ConnectionState.Suspended)
      throw new IllegalStateException("Unexpected state: " + state);
    state = ConnectionState.Resumed;
    listeners.dispatch(new ListenerList.Visitor<SessionListener>() {
      @Override public void visit(SessionListener listener) { listener.onResumed(success); }
    });
  }
  /**
   * From RetryingToConnect the session can authenticate, lose the connection again or be
   * overridden.
   */
  public synchronized void retryConnect(final int retry) {
    if(state != ConnectionState.RequestFailed &&
        state != ConnectionState.ConnectionLost &&
        state != ConnectionState.Resumed)
      throw new IllegalStateException("Unexpected state: " + state);
    state = ConnectionState.RetryingToConnect;
    listeners.dispatch(new ListenerList.Visitor<SessionListener>() {
      @Override public void visit(SessionListener listener) { listener.onRetrying(retry); }
    });
  }
  public synchronized void sendRequest(final boolean nextLogout) {
    if(state != ConnectionState.WaitingForRequest)
      throw new IllegalStateException("Unexpected state: " + state);
    state = ConnectionState.SendingRequest;
    listeners.dispatch(new ListenerList.Visitor<SessionListener>() {
      @Override public void visit(SessionListener listener) { listener.onSendingRequest(nextLogout); }
    });
  }
  /**
   * Suspending during SendingRequest means a later completeRequest or failRequest throws, because
   * the state is no longer SendingRequest.
   */
  public synchronized void suspend() {
    if(state != ConnectionState.WaitingForRequest &&
        state != ConnectionState.SendingRequest &&
        state != ConnectionState.ConnectionLost)
      throw new IllegalStateException("Unexpected state: " + state);
    state = ConnectionState.Suspended;
    listeners.dispatch(new ListenerList.Visitor<SessionListener>() {
      @Override public void visit(SessionListener listener) { listener.onSuspended(); }
    });
  }
  /**
   * Stop is accepted before authentication or after a logged-out, overridden or resumed state;
   * currentState is captured before the reset so listeners learn what was stopped, for example
   * LoggedOut.
   */
  public synchronized void stop(final Exception error) {
    if(state != ConnectionState.NotStarted &&
        state != ConnectionState.LoggedIn &&
        state != ConnectionState.LoggedOut &&
        state != ConnectionState.Overrided &&
        state != ConnectionState.Resumed)
      throw new IllegalStateException("Unexpected state: " + state);
    final ConnectionState currentState = state;
    state = ConnectionState.NotStarted;
    listeners.dispatch(new ListenerList.Visitor<SessionListener>() {
      @Override public void visit(SessionListener listener) { listener.onStopped(currentState, error); }
    });
  }
  public synchronized void waitForRequest(final boolean nextLogout) {
    if(state != ConnectionState.Authenticated &&
        state != ConnectionState.RequestSucceeded &&
        state != ConnectionState.RequestFailed)
      throw new IllegalStateException("Unexpected state: " + state);
    state = ConnectionState.WaitingForRequest;
    listeners.dispatch(new ListenerList.Visitor<SessionListener>() {
      @Override public void visit(SessionListener listener) { listener.onWaitingForRequest(nextLogout); }
    });
  }
  /**
   * Not synchronized and returns the live list, so listeners registered through it are the ones
   * the transitions dispatch to.
   */
  public ListenerList<SessionListener> getListeners() {
    return listeners;
  }
  public synchronized ConnectionState getState() {
    return state;
  }
}
