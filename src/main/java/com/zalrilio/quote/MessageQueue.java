/*
 * A blocking FIFO queue whose methods all lock the queue object: enqueue appends and wakes one
 * waiting thread, dequeue waits until an item exists, and dequeueTimed waits at most once.
 */
package com.zalrilio.quote;

import java.util.LinkedList;

public class MessageQueue {

	public LinkedList items;

	public MessageQueue() {
		items = new LinkedList();
	}

	public synchronized void enqueue(final Object newItem) {
		items.addLast(newItem);
		notify();
	}

	public synchronized Object dequeue() throws InterruptedException {
		while (this.size() == 0) {
			wait();
		}
		return items.removeFirst();
	}

	public synchronized Object dequeueTimed(long timeout) throws InterruptedException {
		boolean breakNext = false; // give up after a single timed wait
		while ( size() == 0 ) {
			if ( timeout <= 0 ) {
				return null;
			} else {
				if (breakNext) {
					return null;
				}
				// After this one wait, a still-empty queue gives null, whether the wait timed out
				// or another consumer took the item.
				wait(timeout);
				breakNext = true;
			}
		}
		return items.removeFirst();
	}

	public synchronized int size() {
		return items.size();
	}

}
