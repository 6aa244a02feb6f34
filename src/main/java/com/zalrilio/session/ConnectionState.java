/*
 * Names the states SessionController moves a session through, starting and ending at NotStarted.
 */
package com.zalrilio.session;

public enum ConnectionState {
  NotStarted,
  LoggedIn,
  Authenticated,
  WaitingForRequest,
  SendingRequest,
  RequestSucceeded,
  RequestFailed,
  Suspended,
  Resumed,
  ConnectionLost,
  RetryingToConnect,
  Overrided,
  LoggedOut;
}
