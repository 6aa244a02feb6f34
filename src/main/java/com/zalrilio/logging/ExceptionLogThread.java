/*
 * Collects reported exceptions in a buffer and periodically sends them to a server through a
 * Processor. addException and flush share the object's monitor, so no entry is added during a
 * send. run creates the buffer's map before it loops, so addException relies on the thread having
 * started. Entries are cleared only when the server replies with nResult 1; otherwise they are
 * sent again at the next interval.
 */
package com.zalrilio.logging;

import com.zalrilio.packet.PacketException;
import com.zalrilio.packet.Packet;
import com.zalrilio.i.tagged.CharsetResolver;
import com.zalrilio.i.tagged.Record;
import com.zalrilio.i.tagged.Table;
import com.zalrilio.trade.ErrorLog;
import com.zalrilio.trade.MessageCodec;
import com.zalrilio.trade.RequestBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExceptionLogThread extends Thread {
	private static Logger logger = Logger.getLogger("ExceptionLog");

	/**
	 * Checked once per pass of the loop, so a stop takes effect after the current sleep and flush.
	 */
	private boolean stopped;
	private long intervalMillis;
	private String application;
	private String sessionId;

	private Processor sink;
	
	private ExceptionBuffer buffer;
	
	/**
	 * While true, exceptions are neither buffered nor sent.
	 */
	private boolean suppressed;
	
	public ExceptionLogThread(long intervalMillis, String application, String sessionId, Processor sink) {
		this.intervalMillis = intervalMillis;
		this.application = application;
		this.sessionId = sessionId;
		this.sink = sink;
		this.buffer = new ExceptionBuffer();
		this.suppressed = false;
	}
	
	/**
	 * Shares the monitor with addException, so no entry is added while a send is in progress.
	 */
	private synchronized void flush() {
		ArrayList<ErrorLog> temp = buffer.getSortedEntries();
		if (!suppressed && temp.size() > 0) {
			try {
				Table data = MessageCodec.collectDataList(temp);
				RequestBuilder req = new RequestBuilder("SEND_EXCEPTION_LOG", (byte) 6);
				req.addBytes(MessageCodec.serializeList(data));
				Packet response = sink.process(req.build());
				// No reply (no session to send through) keeps the entries for the next interval.
				if (response != null) {
					Record rcd = Record.read(response, new CharsetResolver());
					int nResult = rcd.getInteger("nResult").intValue();
					if (nResult == 1) {
						buffer.clear();
					}
				}
			} catch(IOException | PacketException e) {
				// A failed encode or send is only logged, and the entries stay buffered for the
				// next attempt.
				logger.log(Level.WARNING, "Failed to send exception log to server", e);
			}
		}
		// Every collected entry is printed to standard output after the send attempt, whether or
		// not the send succeeded.
		for(int i=0; i<temp.size(); i++) {
			System.out.println(temp.get(i).toString());
		}
	}
	
	public synchronized void addException(Throwable cause) {
		logger.log(Level.WARNING, "Exception found", cause);
		if (!suppressed) {
			String detail;

			StringBuilder sb = new StringBuilder();
			// The detail holds the class name and message, then stack frames until it reaches 500
			// characters. The frame that crosses the limit is still added, so the detail can run
			// past 500.
			sb.append(cause.getClass().getName()+ " " + cause.getMessage());
			sb.append("\n");
			for(StackTraceElement e : cause.getStackTrace()) {
				if (sb.length() < 500) {
					sb.append(e);
					sb.append("\n");
				} else break;
			}
			detail = sb.toString();

			// The current time becomes the entry's last occurrence, and that time sets its place
			// in the sorted send list.
			ErrorLog entry = new ErrorLog(application, detail, 
					Calendar.getInstance().getTimeInMillis(), sessionId);
			buffer.add(entry);
		}
	}
	
	public void requestStop() {
		stopped = true;
	}
		
	public void run() {
		buffer.initialize();
		
		while (!stopped) {
			try {
				Thread.sleep(intervalMillis);
				
				flush();
			} catch (InterruptedException e) {
				// An interrupt cuts the wait short and flushes at once; the loop then goes on
				// unless requestStop has been called.
				flush();
			}
		}
	}
	
}
