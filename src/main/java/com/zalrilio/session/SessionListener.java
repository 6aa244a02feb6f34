/*
 * Gives every SessionController event an empty callback, so subclasses override only the ones they
 * need; each argument is the value passed to the matching transition method.
 */
package com.zalrilio.session;

import com.zalrilio.trade.LoginInfo;

public class SessionListener {
  public void onLoggedIn() {}
  public void onAuthenticated(LoginInfo credentials) {}
  public void onWaitingForRequest(boolean initialState) {}
  public void onSendingRequest(boolean nextLogout) {}
  public void onRequestSucceeded(boolean nextLogout) {}
  public void onRequestFailed(Exception error, boolean nextLogout) {}
  public void onSuspended() {}
  public void onResumed(boolean nextLogout) {}
  public void onRetrying(int retry) {}
  public void onConnectionLost(int reason) {}
  public void onStopped(ConnectionState preStopState, Exception error) {}
  public void onLoggedOut() {}
  public void onOverridden() {}
}
