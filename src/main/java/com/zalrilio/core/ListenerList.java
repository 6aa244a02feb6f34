/*
 * Keeps an ordered set of listeners without duplicates and calls a Visitor on each of them.
 * dispatch walks a copy of the list, so a listener may add or remove listeners while it is being
 * visited, and a Throwable from one listener is logged without stopping the others.
 */
package com.zalrilio.core;

import com.zalrilio.trade.listener.AppLogger;

import java.util.ArrayList;

public class ListenerList<L> {
	public interface Visitor<L> {
		public void visit(L listener);
	}

	private ArrayList<L> listeners = new ArrayList<L>();
	private AppLogger logger;

	public synchronized void dispatch(Visitor<L> visitor) {
		for (L listener : new ArrayList<L>(listeners)) {
			try {
				visitor.visit(listener);
			}
			catch (Throwable e) {
				if (logger != null) {
					String msg = "";
					// Adds the class and method of frame 2 of the current stack trace to the
					// message, when the trace has that many frames.
					if (Thread.currentThread().getStackTrace().length > 2)
						msg = " in " + Thread.currentThread().getStackTrace()[2].getClassName() + "." + Thread.currentThread().getStackTrace()[2].getMethodName();
					logger.logSevere("Error while visiting a listener" + msg, e);
				}
				else
					e.printStackTrace();
			}
		}
	}

	public synchronized void addListener(L listener) {
		// contains uses equals, so a listener equal to one already present is not added again.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public synchronized void removeListener(L listener) {
		listeners.remove(listener);
	}

	public void setLogger(AppLogger logger) {
		this.logger = logger;
	}
}
