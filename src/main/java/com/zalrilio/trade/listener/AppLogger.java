/*
 * Declares the logging contract for the trade code. Five methods take a message with a Throwable
 * and five take only a message. isDebugEnabled can be checked before building debug text.
 */
package com.zalrilio.trade.listener;

public interface AppLogger
{
    public void logError(String logMessage, Throwable exception);

    public void logInfo(String logMessage);

    public boolean isDebugEnabled();

    public void logWarning(String logMessage, Throwable exception);

    public void logDebug(String logMessage);

    public void logException(String logMessage, Throwable exception);

    public void logSevere(String logMessage, Throwable exception);

    public void logCritical(String logMessage, Throwable exception);

    public void logNotice(String logMessage);

    public void logVerbose(String logMessage);

    public void logTrace(String logMessage);
}
