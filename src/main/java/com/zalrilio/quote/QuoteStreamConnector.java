package com.zalrilio.quote;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * This class connects to the QS
 * 
 */
public class QuoteStreamConnector extends Thread {
	
	/**
	 * the socket on which listen for the quote stream
	 */
	private Socket socket = null;

	/**
	 * connection status with quote stream server
	 */
	private boolean connected = false;

	/**
	 * stream indicator: TRUE if server is streaming data
	 */
	private boolean streaming = false;
	
	/**
	 * if set to TRUE (default) - reconnect upon disconnection
	 */
	private boolean reconnect = true;

	/**
	 * stop indicator. If set to TRUE, the connector and its helper threads stop
	 */
	private boolean stopped = false;

	/**
	 * TRUE indicate we should use BinaryDecoder instead
	 */
	private boolean binaryMode = false;

	/**
	 * the input stream
	 */
	private InputStream inputStream;
	
	/**
	 * the reader for the input stream
	 */
	private BufferedReader reader;

	/**
	 * the writer for the output stream
	 */
	private BufferedWriter writer;

	/**
	 * The socket read timeout for normal operation
	 */
	private int readTimeout = 30 * 1000;
	
	/**
	 * The socket read timeout after we heard the first quote 
	 */
	private int shortTimeout = 5 * 1000;

	/**
	 * number of retries to try the connection
	 */
	private int retryCount = 0;

	/**
	 * if set to TRUE, use HARD close, otherwise use GRACEFUL close
	 */
	private boolean hardClose = true;
	
	/**
	 * the absolute OS timestamp of when did we last got a update from the QS
	 */
	private long lastPriceTime = 0;
	
	/**
	 * the maximum OS time we may wait without getting an update (heart beat) from the QS before terminating the connection
	 */
	private long heartbeatTimeout = 20 * 1000;
	
	/**
	 * the last time we got the heartbeat
	 */
	private long lastHeartbeat = 0; 

	/**
	 * How much memory we will allocate for our ShiftableBuffer
	 */
	private int bufferSize = 2048;

	/**
	 * the minimum number of byte available in our ShiftableBuffer
	 * before we reallocate
	 */
	private int bufferThreshold = 512;
	
	/**
	 * This is the list of published hosts, ports sorted by latency (smallest first)
	 */
	private ArrayList<HostEntry> sortedHosts = new ArrayList<HostEntry>();
	
	/**
	 * This is the list of published hosts
	 */
	private ArrayList<HostEntry> hosts = new ArrayList<HostEntry>();
	
	/**
	 * Time when we connect to the QS host last time
	 */
	private long lastConnectTime = -1; 
	
    /**
     * list of host on which Quote server might reside
     */
    private String[] qsHosts;

    /**
     * client type
     */
    private String clientType;

    /**
     * session id
     */
    private String sessionId;

    /**
     * stream mode
     */
    private int mode = -1;

    /**
     * stream interval in msec, 0 for TICK mode
     */
    private long streamInterval = 1000;
    
    /**
     * stream price on day end, sent as "Y" or "N"
     */
    private boolean priceOnDayEnd;

    /**
     * high low, sent as "Y" or "N"
     */
    private boolean highLow;
    
    /**
     * stream time, sent as "Y" or "N"
     */
    private boolean streamTime;
    
    /**
     * stream active, sent as "Y" or "N"
     */
    private boolean streamActive;

    /**
     * update mode
     */ 
    private int updateMode = -1;
    
    /**
     * set of quotes for previous update
     */
    private Map quotes = Collections.synchronizedMap(new LinkedHashMap(30));
    
    /**
     * quote entries for previous update, in the order they first arrived
     */
    private List quoteGroups = Collections.synchronizedList(new ArrayList(20));

    /**
     * if set to true, events will be posted a event queue for asynchronous notification,
     * otherwise, events will be fired synchronously 
     */
    private boolean asyncMode = true;
    
    /**
     * list of listeners to be notified of quote updates
     */
    private ArrayList listeners = new ArrayList();
    
    /**
     * list of listeners which listen for stream status update
     */
    private ArrayList streamListeners = new ArrayList();

    /**
     * the event dispatcher 
     */
    private EventDispatcher dispatcher;
    
    /**
     * queue of events
     */
    private MessageQueue eventQueue;

    /**
     * extra parameters being passed to QS during initial stream request and all subsequence mobile change request
     */
    private String extraParams;
    
    /**
     * FeedUpdate indicator
     */
    private String feedUpdate;

	/**
	 * indicates whether we should stop and re-construct host list
	 */
	private boolean needsHostRefresh = true;
    
    /**
     * constructor
     * @param qsHosts list of potential qs host to be used
     */
    public QuoteStreamConnector(QuoteView listener, String[] qsHosts, int[] fromPorts, int[] toPorts, boolean firstHostOnly, String clientType, String sessionID,
    		int mode, long streamInterval) {
        // Defaults: no price on day end; high/low, time and active are streamed; update mode -1;
        // no extra parameters; asynchronous events.
        this(listener, qsHosts, fromPorts, toPorts, firstHostOnly, clientType, sessionID, mode, streamInterval, false, true, true, true, -1, null, true);
    }
    
    public QuoteStreamConnector(QuoteView listener, String[] qsHosts, int[] fromPorts, int[] toPorts, boolean firstHostOnly, String clientType, String sessionID,
    		int mode, long streamInterval, boolean priceOnDayEnd, boolean highLow, boolean streamTime, boolean streamActive, int updateMode, String extraParams, boolean asyncMode) {
		new Random();
		if (listener == null)
			throw new IllegalArgumentException("listener cannot be null");
		if (qsHosts == null || qsHosts.length == 0)
			throw new IllegalArgumentException("qsHosts is invalid");
		if (fromPorts == null || fromPorts.length == 0)
			throw new IllegalArgumentException("fromPorts is invalid");
		if (toPorts == null || toPorts.length == 0)
			throw new IllegalArgumentException("toPorts is invalid");
		if (qsHosts.length != fromPorts.length || qsHosts.length != toPorts.length) 
			throw new IllegalArgumentException("Numberr of items in qsHosts, fromPorts, toPorts does not match");
		if (! (clientType.equals("C") || clientType.equals("A") || clientType.equals("D")) )
			throw new IllegalArgumentException("invalid clientType {'A', 'C', 'D'}");
		if (sessionID == null || sessionID.length() == 0)
			throw new IllegalArgumentException("sessionID is invalid");
		if (streamInterval < 0)
			throw new IllegalArgumentException("streamInterval >= 0");
		if (streamInterval == 0 && priceOnDayEnd)
			throw new IllegalArgumentException("streamPriceOnDayEnd must be false");
		if (streamInterval == 0 && !highLow)
			throw new IllegalArgumentException("streamHighLow must be true for TICK mode");
		if (streamInterval == 0 && !streamTime)
			throw new IllegalArgumentException("streamTime must be true for TICK mode");
		if (streamInterval == 0 && !streamActive)
			throw new IllegalArgumentException("streamActive must be true for TICK mode");
		// Only priceOnDayEnd false with highLow, streamTime and streamActive true is accepted in
		// any mode. The checks above just give TICK mode a more specific message.
		if (priceOnDayEnd || !highLow || !streamTime || !streamActive)
			throw new IllegalArgumentException("Currently, streamPriceOnDayEnd = false, streamHighLow = true, streamTime = true and streamActive = true");

		this.updateMode = updateMode;
		
		// A null or empty value is stored as null, so no extra segment is sent.
		this.extraParams = (extraParams != null && extraParams.length() > 0) ? extraParams.trim() : null;
		
		// Add listener
		this.listeners.add(listener);
		this.qsHosts = qsHosts;
		
		// Build the HostList
		for (int i = firstHostOnly ? 1 : qsHosts.length; i > 0; i--) {
			int fromPort = fromPorts[i - 1];
			int toPort = toPorts[i - 1];
			for (int port = fromPort; port <= toPort; port++) {
				// Add this to the host list
				this.hosts.add(new HostEntry(qsHosts[i - 1], port));
			}
		}

        this.clientType = clientType;
        this.sessionId = sessionID;
		this.mode = mode;
		this.streamInterval = streamInterval;
        this.priceOnDayEnd = priceOnDayEnd;
        this.highLow = highLow;
        this.streamTime = streamTime;
        this.streamActive = streamActive;
		this.asyncMode = asyncMode;
	}
    
    /**
     * notify all the listener that the stream has stopped
     *
     */
    private void dispatchStopped() {
    	if(!asyncMode) {
	        for (int i = 0; i < listeners.size(); i++) {
	            ((QuoteView) listeners.get(i)).clear();
	        }    		
    	}
    	else {
    		postEvent(new StreamEvent(StreamEvent.QUOTE_STREAM_STOPPED, null, null, null));
    	}
    }
    
    /**
     * shorten the socket read timeout and notify all the listeners
     *
     */
    private void shortenSocketTimeout() throws SocketException {
    	// Update the retryCount first
    	this.retryCount = 0;
    	
    	// Change the timeout
    	this.socket.setSoTimeout(shortTimeout);
    	
    	// Verify if timeout was set correctly
		if (this.socket.getSoTimeout() != shortTimeout) {
			log("Failed to Shorten the Socket Timeout to " + shortTimeout + ", Value Set " + this.socket.getSoTimeout());
		} else {
			log("Shorten the Socket Timeout to " + shortTimeout);
		}

        if (!asyncMode) {	        
			for (int i = 0; i < listeners.size(); i++) {
				QuoteView listener = (QuoteView) listeners.get(i);
				listener.pause();
			}
		} else {
			postEvent(new StreamEvent(StreamEvent.SHORTEN_SOCKET_TIMEOUT, null, null, null));
		}
    }

	/**
	 * Applies one binary quote frame to the stored quotes and groups, then notifies listeners,
	 * under the same lock as text quotes and changeSetting.
	 */
	private void handleBinaryQuotes(byte[] data, int start, int length) {
		ArrayList records = BinaryDecoder.parseRecords(data, start, length);

		lastPriceTime = System.currentTimeMillis();
		synchronized (this) {
			int existingSize = this.quoteGroups.size();
			ArrayList newRecords = null;
			
			for (int i = 0; i < records.size(); i++) {
				QuoteRecord record = (QuoteRecord) records.get(i);
				
				// Save the quote description/record if available
				if (record.getDescription() == null || record.getPrice() == null) {
					QuoteRecord tmpRecord = (QuoteRecord) quotes.get(record.getSymbol());
					if (record.getDescription() == null && tmpRecord != null) {
						record.setDescription(tmpRecord.getDescription());
					}
					if (record.getPrice() == null && tmpRecord != null) {
						record.setPrice(tmpRecord.getPrice());
					}
				}
				quotes.put(record.getSymbol(), record);
				
				// Add this quote to the proper quoteGroup
				QuoteEntry entry = null;
				for (int j = 0; j < this.quoteGroups.size(); j++) {
					QuoteEntry tmpEntry = (QuoteEntry)this.quoteGroups.get(j);
					if (tmpEntry.getName().equals(record.getSymbol())) {
						entry = tmpEntry;
						break;
					}
				}
				if (entry == null) {
					entry = new QuoteEntry(record.getRank(), record.getSymbol());
					this.quoteGroups.add(entry);
					if (existingSize > 0) {
						if (newRecords == null) {
							newRecords = new ArrayList();
						}
						newRecords.add(record);
					}
				}
				entry.setQuote(record);
			}
			
			if (!asyncMode) {
				for (int i = 0; i < listeners.size(); i++) {
					QuoteView listener = (QuoteView) listeners.get(i);
					listener.update(quotes, records,newRecords);
				}
			} else {
				postEvent(new StreamEvent(StreamEvent.QUOTE_RECEIVED, quotes,
						records, newRecords));
			}
		}		
	}
    
    /**
     * process the message received from quote stream. Either it is a no data
     * message or a quote data message.
     * @param data message received from stream
     */
    private void processMessage(String data) {
    	if (data.equalsIgnoreCase("noData")) {
			// update last heart beat time
			lastHeartbeat = System.currentTimeMillis();

    		// no data is received from the stream server
			notifyNoData();
		} else if (data.startsWith("Invalid_Change")) {
			// The text kept starts at the first '|', which is included. A message without '|'
			// makes substring throw.
			String errorMsg = data.substring(data.indexOf('|'));
			if(!asyncMode) {
				for (int i = 0; i < listeners.size(); i++) {
					QuoteView listener = (QuoteView) listeners.get(i);
					listener.showMessage(errorMsg);
				}		    	    	
			}
			else {
				postEvent(new StreamEvent(StreamEvent.INVALID_CHANGE, errorMsg, null, null));
			}
		} else {
			// it is a quote data
			lastPriceTime = System.currentTimeMillis();
			if (data.startsWith("FPV$")) {
				ArrayList validStatus = new ArrayList();
				ArrayList modifiedStatus = new ArrayList();
				
				// it is an update that indicate what fields are enable/disable and/or modify within the stream 
				data = data.substring(4); // get the real data

				// Groups are separated by '&', values within a group by '^'
				StringTokenizer validStatusTokens = new StringTokenizer(data, "&");
				int strokes = 0;
				while(validStatusTokens.hasMoreTokens()) {
					
					StringTokenizer tokens = new StringTokenizer(validStatusTokens.nextToken(), "^");

					while (tokens.hasMoreTokens()) {
						String stringVal = tokens.nextToken();
						if (strokes == 0) {
							// valid status
							QuoteHeader status = new QuoteHeader(stringVal);
							if(status.getCode() != null) {
								validStatus.add(status);
							}
						} else {
							// modify status
							QuoteLabel status = new QuoteLabel(stringVal);
							if(status.getLabel() != null) {
								modifiedStatus.add(status);	
							}
						}
					}
					strokes++;					
				}
				
				if(!asyncMode) {
					for(int i=0;i<streamListeners.size();i++) {
						QuoteListener listener = (QuoteListener)streamListeners.get(i);
						listener.onStatusChange(validStatus, modifiedStatus);
					}
				}
				else {
					postEvent(new StreamEvent(StreamEvent.FIELD_PRICES, validStatus, modifiedStatus, null));
				}
				
			} else if(data.startsWith("FV$")) {
				// if it is FV$
				ArrayList fieldValues = new ArrayList();
				data = data.substring(3);
				StringTokenizer fieldValuesTokens = new StringTokenizer(data, "^");
				while(fieldValuesTokens.hasMoreTokens()) {
					QuoteLabel label = new QuoteLabel(fieldValuesTokens.nextToken());
					if(label.getLabel() != null) {
						fieldValues.add(label);
					}
				}
				if(!asyncMode) {
					for(int i=0;i<streamListeners.size();i++) {
						QuoteListener listener = (QuoteListener)streamListeners.get(i);
						listener.onSnapshot(fieldValues);
					}
				}
				else {
					postEvent(new StreamEvent(StreamEvent.FIELD_VALUES, fieldValues, null, null));
				}
			} else if(data.startsWith("FU$")) {
				// a latest FeedUpdate quote fields
				String updateTime = "0";
				ArrayList detailRecords = new ArrayList();
				ArrayList headerRecords = new ArrayList();

				data = data.substring(3);
				StringTokenizer detailHeaderTokens = new StringTokenizer(data, "&");
				int strokes = 0;

				// Same grouping as FPV$: the first non-empty group is the update time, the second
				// holds detail records, and all later groups hold header records. Because empty
				// groups are skipped, an empty time group shifts every later group down by one.
				// updateTime must parse as a long when listeners are notified.
				while(detailHeaderTokens.hasMoreTokens()) {
					
					StringTokenizer tokens = new StringTokenizer(detailHeaderTokens.nextToken(), "^");

					while (tokens.hasMoreTokens()) {
						String value = tokens.nextToken();
						if (strokes == 0) {
							// Last FeedUpdate Time
							updateTime = value;
						} else if ( strokes == 1) {
							DetailRecordParser detail = new DetailRecordParser(value);
							detailRecords.add(detail);
						}
						else {
							HeaderRecordParser header = new HeaderRecordParser(value);
							headerRecords.add(header);
						}
					}
					strokes++;					
				}
				if(!asyncMode) {
					for(int i=0;i<streamListeners.size();i++) {
						QuoteListener listener = (QuoteListener)streamListeners.get(i);
						listener.onUpdate(Long.parseLong(updateTime), detailRecords, headerRecords);
					}
				}
				else {
					// FeedUpdate messages travel as SHORTEN_TIMEOUT events, and the dispatcher
					// turns them into onUpdate calls, parsing the time there.
					postEvent(new StreamEvent(StreamEvent.SHORTEN_TIMEOUT, updateTime, detailRecords, headerRecords));
				}
			} else {
                synchronized (this) {
                    ArrayList records = new ArrayList(quotes.size());
                    int existingSize = this.quoteGroups.size();

                    ArrayList newRecords = null;
                    StringTokenizer quoteRecordTokens = new StringTokenizer(data, "^");
                    while (quoteRecordTokens.hasMoreTokens()) {
                        String stringVal = quoteRecordTokens.nextToken();
                        QuoteRecord record = new QuoteRecord(stringVal);
                        records.add(record);

                        // If the Market Status is "0" - Do not place the quote into the Quotes Map nor the QuoteEntry
                        if (record.getMarket().equals("0"))
                            continue;

                        quotes.put(record.getSymbol(), record);

                        // Add this quote to the proper quoteGroup
                        QuoteEntry entry = null;
                        for (int j = 0; j < this.quoteGroups.size(); j++) {
                            QuoteEntry tmpEntry = (QuoteEntry) this.quoteGroups.get(j);
                            if (tmpEntry.getName().equals(record.getSymbol())) {
                                entry = tmpEntry;
                                break;
                            }
                        }
                        if (entry == null) {
                            entry = new QuoteEntry(record.getRank(), record.getSymbol());
                            this.quoteGroups.add(entry);

                            // newRecords lists symbols first seen in this message, and only when
                            // groups existed before it. On the first batch after a start or a
                            // settings change it stays null.
                            if (existingSize > 0) {
                                if (newRecords == null)
                                    newRecords = new ArrayList();
                                newRecords.add(record);
                            }
                        }
                        entry.setQuote(record);
                    }

                    if (!asyncMode) {
                        for (int i = 0; i < listeners.size(); i++) {
                            QuoteView listener = (QuoteView) listeners.get(i);
                            listener.update(quotes, records, newRecords);
                        }
                    } else {
                        postEvent(new StreamEvent(StreamEvent.QUOTE_RECEIVED, quotes, records, newRecords));
                    }
                }
            }
		}
	}

	private void measureHostLatencies() {
		// Build a map containing a mapping between servers and latencies
		HashMap map = new HashMap();
		for (int i = 0; i < this.hosts.size(); i++) {
			HostEntry entry = (HostEntry)this.hosts.get(i);
			
			// Check if we've already calculated the latency for this server
			Long latency = (Long)map.get(entry.host);
			if (latency != null) {
				entry.setLatency(latency.longValue());
				continue;
			}
			
			long now = System.currentTimeMillis();
			try {
				// Measure the time needed to connect
				Socket s = new Socket();
				// Each probe may block up to 1 s, so a measurement can take about a second per
				// unreachable entry.
				s.connect(new InetSocketAddress(entry.host, entry.port), 1000);
				entry.setLatency(System.currentTimeMillis() - now);
				map.put(entry.host, entry.getLatency());
				s.close();
			} catch (IOException ex) {
			}
		}
		
		// Now sort the hostList based on the measured latencies
		Collections.shuffle(this.hosts);
		Collections.sort(this.hosts, new LatencyComparator());
		
		// Now update the sortedHosts entry
		this.sortedHosts.clear();
		// sortedHosts is a separate copy, so connectSocket can consume entries while hosts keeps
		// every entry for the next measurement.
		for (int i=0; i < this.hosts.size(); i++) {
			this.sortedHosts.add(this.hosts.get(i));
		}
	}
	
	/**
	 * parse the complete binary frames held in the buffer
	 * @param buffer 
	 * @return false if the buffered data was invalid and has been discarded
	 */
	private boolean parseBinaryFrames(ShiftableByteStream buffer) {
		byte[] data = buffer.getBuffer();

		int consumed = 0;
		
		// Walks the buffer frame by frame from offset 0. Start byte 1 is a 2-byte heartbeat, 2 is
		// a checksummed quote frame whose bytes 1 and 2 hold its total length, and 3 is
		// acknowledgement text preceded by a 1-byte length. A frame that is not fully buffered
		// stops the walk and waits for the next read. Anything unexpected discards the whole
		// buffer and returns false, which makes the read loop close the connection.
		frames:while(consumed < buffer.size()) {
			if(data[consumed] == 1) {
				if(buffer.size() - consumed < 2) {
					// wait for the rest of the heartbeat
					break;
				}
				// No data received - need to process the HeartBeat
				// update last heart beat time
				lastHeartbeat = System.currentTimeMillis();

				notifyNoData();
				consumed += 2;
				continue;
			}
			
			String errorMsg;
			
			if(data[consumed] == 2) {
				// there are quote binary data in the stream
				
				// check if this is a complete block of data
				if(buffer.size() - consumed < 4) {
					// not wise to do processing
					break;
				}
				
				// read the next 2 byte in the stream
				short length = readShort(data[consumed + 1], data[consumed + 2]);
				// The length counts the whole frame: start byte, two length bytes, payload and one
				// trailing checksum byte, so 4 is the smallest possible frame. A high length byte
				// of 0x80 or more reads as a negative length and is rejected here too.
				if(length < 4) {
					errorMsg = "Invalid frame length! " + length;
					log(errorMsg);
					buffer.reset();
					return false;
				}
				if(consumed + length > buffer.size()) {
					// we dont have enough data in the buffer to continue
					break;
				}
				// The checksum is the XOR of the payload bytes, offsets 3 to length-2, taken
				// modulo 11 and compared with the last byte. For a payload of 5 and 3 the XOR is 6
				// and 6 % 11 is 6, so the trailing byte must be 6.
				int actual = 0;
				for(int j=3;j<length-1;j++) {
					actual ^= data[consumed + j];
				}
				if(data[consumed + length - 1] != (actual % 11)) {
					errorMsg = "CRC check failed!";
				}
				else {					
					handleBinaryQuotes(buffer.getBuffer(), consumed + 3, consumed + length - 1);
					consumed += length;					
					continue;
				}
			}
            else if(data[consumed] == 3) {
				if(buffer.size() - consumed < 2) {
					// wait for the message length
					break;
				}
				int ackLength = data[consumed + 1] & 0xFF;
				if(consumed + 2 + ackLength > buffer.size()) {
					// we dont have enough data in the buffer to continue
					break;
				}
				// An acknowledgement is only logged. Like any other non-quote frame, it ends with
				// the buffer discarded and the connection dropped.
				errorMsg = "ACK Message: " + readString(data, consumed + 2, ackLength);
            }
			else {
				errorMsg = "Invalid starting byte! " + data[consumed];
			}

            log(errorMsg);
            buffer.reset();
			return false;
		}
		
		// Pop off the consumed front part
		buffer.discardPrefix(consumed);
		
		return true;
	}
	
	/**
	 * Add an event to the event queue
	 * @param event
	 */
    private void postEvent(StreamEvent event) {
		// Keeps the queue bounded when listeners fall behind: above 100 events, up to 25 are
		// removed before the new one is added. Losing a QUOTE_RECEIVED costs little, because every
		// such event carries the same live quotes map.
		if(eventQueue.size() > 100) {
			// we have 100 items in the event queue! Dump off 25 items!
			try {
				log("Event queue exceed its max. size: 100 drop off #events: 25");
				int counter = 25;
				while(counter-- > 0 && eventQueue.size() != 0)
					eventQueue.dequeueTimed(1);
			}
			catch(InterruptedException ex) {
				logError("Clearing event queue clear with exception", ex);
			}
		}
		eventQueue.enqueue(event);
    }

    /**
     * send request stream start to the server
     * @return true if streaming has started, false if error has occured
     */
    private boolean requestStreamStart() throws IOException {
        StringBuffer request = new StringBuffer(100);
		// Fields are joined by "|" and the request ends with "~". Interval 0 is sent as "TICK",
		// and booleans as "Y" or "N".
		request.append(binaryMode ? "REQUEST_QUOTE_STREAM_BINARY_START" : "REQUEST_QUOTE_STREAM_START");
		request.append("|");
		request.append(clientType);
		request.append("|");
		request.append(sessionId);
		request.append("|");
        request.append(mode);
		request.append("|");
		request.append(streamInterval == 0 ? "TICK" : Long.toString(streamInterval));
		
		request.append("|");
		request.append(priceOnDayEnd ? "Y" : "N");
		request.append("|");
		request.append(highLow ? "Y" : "N");
		request.append("|");
		request.append(streamTime ? "Y" : "N");
		request.append("|");
		request.append(streamActive ? "Y" : "N");
		request.append("|");
		request.append(updateMode);
		request.append("|");

		if(extraParams != null) {
			request.append(extraParams);
			request.append("|");
		}
        
        // FeedUpdate follows the last "|" without a separator of its own, right before the "~"
        // terminator.
        if(feedUpdate != null && feedUpdate != "null") {
            request.append("FeedUpdate=" + feedUpdate);
        }
		request.append("~");
       
        writer.write(request.toString());
        writer.flush();
        log("requestStreamStart: " + (binaryMode ? "Binary " : "String ") + clientType);
        if(!binaryMode) {
        	boolean okay = false;
        	String data = null;
        	try {
        		data = reader.readLine();
        		
        		// In text mode, the first reply is read under the 30 s connect-time timeout, and
        		// any reply starting with "Invalid" counts as a rejection. Binary mode does not
        		// wait for a reply here.
        		if(data != null && !data.equals("Invalid_Session") && !data.equals("Invalid_Request")&& !data.startsWith("Invalid")) {
        			okay = true;
        		}
        	}
        	catch(Exception ex) {
        		ex.printStackTrace();
        		throw ex;
        	}
        	
        	if(!asyncMode) {
        		for(int i=0;i<listeners.size();i++) {
        			QuoteView listener = (QuoteView)listeners.get(i);
        			listener.setLoading(okay);
        		}       	
        	}
        	else {
        		postEvent(new StreamEvent(StreamEvent.REQUEST_RESULT, Boolean.valueOf(okay), null, null));
        	}

            // Pass this data to processMessage to show the Invalid Change and No Data message
        	if (data != null) {
        		// The reply is also processed as a normal message, so a first noData or quote line
        		// is not lost. REQUEST_RESULT goes out before it, so listeners get setLoading
        		// before the first update.
        		processMessage(data);
        	}
        	
        	if (!okay)
        	    return false;
        }
        return true;
    }

    /**
     * issue the stop quote stream stop command to the server
     * @return TRUE if request has been successful
     */
    private boolean requestStreamStop() throws IOException {
        StringBuffer request = new StringBuffer(50);
        request.append("REQUEST_QUOTE_STREAM_STOP");
		request.append("~");
        
        writer.write(request.toString());
        writer.flush();
        
        streaming = false;
        
        log("requestStreamStop");
        return true;
    }
    
    /**
     * build a socket connection to the next host in the latency sorted host list
     */
    private void connectSocket() throws IOException, InterruptedException {
		try {
			// Set state to false
			connected = false;

			// Check if we need to refersh the hosts list
			if (this.needsHostRefresh && isHostListStale()) {
				this.needsHostRefresh = false;
				measureHostLatencies();
			}
			
			HostEntry hostEntry;
			String qsHost;
			int portNumber;
			
			// Check if we've ran out of hosts
			if (this.sortedHosts.isEmpty()) {
				if (this.qsHosts.length == 0) {
					// No point in retrying - the host has stopped streaming
					this.stopped = true;
					return;
				}
				
				// Refersh the sortedHost list
				measureHostLatencies();
			}
			// Get the entry from the top of the list
			hostEntry = (HostEntry)this.sortedHosts.remove(0);
			qsHost = hostEntry.host;
			portNumber = hostEntry.port;
			
			System.out.println("###### buildSocket => qsHost:" + qsHost + ", port:" + portNumber);
			
			// Back-off before each attempt: 0 ms on the first, then retryCount seconds plus 3 s,
			// capped at 20 s. Attempts 0, 1 and 2 wait 0, 4000 and 5000 ms, and from attempt 17 on
			// the wait is 20000 ms. retryCount grows in the finally block even when the attempt
			// fails, and is reset only once data arrives.
			long sleep = this.retryCount * 1000L + (this.retryCount == 0 ? 0 : 3000);
			// To make sure we sleep a least a time in this range: [0 second, 20 seconds]
			if (sleep > 20000) {
				sleep = 20000;
			}
			log("Sleep for " + sleep + " msec and try connecting to " + qsHost + ":" + portNumber);
			if (sleep > 0) {
				// Waiting on this monitor lets wakeUp() cut the back-off short. wait releases the
				// lock, so message processing and changeSetting are not blocked meanwhile. The
				// interrupt from shutdown ends the wait with an InterruptedException.
				synchronized(this) {
					wait(sleep);
				}
			}
			socket = new Socket(qsHost, portNumber);
			socket.setSoTimeout(readTimeout);
			
			// Verify if timeout was set correctly
			if (socket.getSoTimeout() != readTimeout) {
				log("Failed to set the Socket Timeout to " + readTimeout + ", Value Set " + socket.getSoTimeout());
			}
			
			log("Existing SoLinger: " + socket.getSoLinger());
			if (hardClose) {
				// Linger on with a 0 timeout makes close() reset the connection and drop unsent
				// data, instead of closing normally.
				socket.setSoLinger(true, 0);
				log("Enable Hard Close SoLinger: " + socket.getSoLinger());
			} else {
				socket.setSoLinger(false, -1);
				log("Enable Graceful Close SoLinger: " + socket.getSoLinger());
			}
			
			inputStream = socket.getInputStream();
			reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
			// Set only after the socket and both streams exist. run() relies on this to tell a
			// connect failure from a failed stream request.
			this.connected = true;
		} finally {
			this.retryCount++;
		}
    }
    
    /**
     * read a short value from 2 bytes
     * @param high the high order byte
     * @param low the low order byte
     * @return short
     */
    private static short readShort(byte high, byte low) {
        // Big-endian: bytes 0x01 and 0x02 give 258. Masking with 0xFF keeps a negative low byte
        // from setting the high bits.
        return (short) (((short) (high & 0xFF) << 8) | ((short) low & 0xFF));
    }
    
    /**
     * converts a byte array starting from the position (start) and length to Java String
     * @param data
     * @param start
     * @param length
     * @return String
     */
    private static String readString(byte[] data, int start, int length) {
    	StringBuilder sb = new StringBuilder(length);
		for(int i=0;i<length;i++) {
			// Each byte becomes one char, with no charset decoding.
			sb.append((char)data[start + i]);
		}
		
		return sb.toString();
    }

    /**
     * notify the listeners that the stream has stopped
     */
    private void notifyStopped() {
        int count = listeners.size();
        for (int i = 0; i < count; i++) {
            QuoteView listener = (QuoteView) listeners.get(i);
            listener.clear();
        }
    }

	/**
	 * Checks if it is time to refresh the host list
	 */
	private boolean isHostListStale() {
		// Check if we've already done a refresh
		if (this.lastConnectTime == -1)
			return true;
				
		// Check if 1 min has passed since last retrieval
		return ((System.currentTimeMillis() - this.lastConnectTime) > 60 * 1000);
	}
    
    /**
     * close the socket connection and perform cleanup
     *
     */
    private void closeConnection() {
        // Called from run(), the heartbeat monitor and changeSetting. Fields are nulled and both
        // flags reset even when closing fails, so run() and changeSetting see the connection as
        // gone.
        try {
			if(reader != null)
				reader.close();
			if(inputStream != null)
				inputStream.close();
			if(writer != null)
				writer.close();
        }
        catch(Throwable t) {
        	logError("Error kill socket, closing in/out stream!", t);
        }
        finally {
			reader = null;
			inputStream = null;
			writer = null;
        }
        
        try {
			if(socket != null)
				socket.close();        	
        }
        catch(Throwable t) {
        	logError("Error kill socket, closing socket!", t);
        }
        finally {
			socket = null;
			connected = false;
			streaming = false;
        }
    }
    
    /**
     * log the message to the standard output
     * @param message message to be logged
     */
    private void log(Object message) {
        System.out.println(message);
    }
    
    private void logError(Object message, Throwable error) {
    	System.out.println(message);
    	if (error != null) {
    		error.printStackTrace();
    	}
    }
    
    /**
     * notify the listeners there is no incoming data
     * from quote stream server
     */
    private void notifyNoData() {
        int count = listeners.size();
        for (int i = 0; i < count; i++) {
            QuoteView listener = (QuoteView) listeners.get(i);
            if (asyncMode) {
				postEvent(new StreamEvent(StreamEvent.NO_DATA, null, null, null));
			}
            else {
				listener.refresh();
            }
        }
    }

    /**
     * Remove the given listener
     * @param listener listener to be removed
     * @return TRUE if listener removal was successful
     */
    public boolean removeListener(QuoteView listener) {
        return listeners.remove(listener);
    }

	/**
	 * Wake the thread up
	 */
	public void wakeUp() {
		synchronized(this) {
			this.notify();
		}
	}

	/**
	 * Set whether events are dispatched asynchronously; only allowed before the thread is started
	 */
	public void setAsyncMode(boolean asyncMode) {
		// run() decides once, at start, whether to create the event queue and dispatcher.
		if (this.isAlive()) {
			throw new IllegalStateException("You can't change the async mode if the thread was started!");
		}
		this.asyncMode = asyncMode;
	}

	/**
	 * Set whether the binary stream protocol is used
	 */
	public void setBinaryMode(boolean binaryMode) {
		this.binaryMode = binaryMode;
	}
    
    /**
     * change stream setting only
     * @param mode stream mode
     * @param updateMode update mode
     * @param extraParams extra parameters passed to the QS
     * @param feedUpdate FeedUpdate indicator
     * @param streamInterval stream interval in msec
     */
    public void changeSetting(int mode, int updateMode, String extraParams, String feedUpdate, long streamInterval) {
    	// Clear all quotes
    	synchronized(this) {
    		// A new map is installed instead of clearing the old one, because QUOTE_RECEIVED
    		// events hand listeners the live map. Maps already passed out keep their contents, and
    		// quotes for the new settings go into the fresh map. This runs under the same lock as
    		// message processing, so no message is applied half to each map.
    		this.quotes = Collections.synchronizedMap(new LinkedHashMap(30));
    		this.quoteGroups.clear();
    	}
    	
    	// Save the settings
		this.mode = mode;
		if (extraParams != null && extraParams.length() > 0) {
			this.extraParams = extraParams.trim();
		} else {
			this.extraParams = null;
		}
        
        if(feedUpdate != null && feedUpdate.length() > 0) {
            this.feedUpdate = feedUpdate.trim();
        }
        else {
            this.feedUpdate = null;
        }
        
		this.updateMode = updateMode;

		this.streamInterval = streamInterval;
		
		boolean done = false;
		int retryCount = 0;
		while (!done) {
			try {
				// Runs on the caller's thread and waits for run() to re-establish the stream: one
				// second per attempt, giving up after the sixth, about 6 s in all. An interrupt
				// during the sleep is swallowed and the loop goes on.
				if (!connected || !streaming) {
					// Not connected to QS - no point in sending the changeSetting
					// message.  Lets sleep for a few seconds and try again later
					retryCount++;
					Thread.sleep(1000);
					if (retryCount > 5) {
						// Retried 5 times already - no way to recover
						log("Retry 5 times already. ChangeSetting failed.");
						break;
					}
					continue;
				}
				// Unlike the start request, the interval is sent as a number (0 rather than
				// "TICK"), and every optional part is preceded by "|".
				StringBuffer request = new StringBuffer(500);
				request.append("REQUEST_QUOTE_STREAM_MOBILE_CHANGE");
				request.append("|");
				request.append(mode);
				request.append("|");
				request.append(this.updateMode);
				request.append("|");
				request.append(this.streamInterval);

				if (this.extraParams != null) {
					request.append("|");
					request.append(this.extraParams);
				}
                
                if (this.feedUpdate != null) {
    				request.append("|");
    				request.append("FeedUpdate=");
                    request.append(feedUpdate);
                }
				request.append("~");

				writer.write(request.toString());
				writer.flush();
				log("changeSetting: " + request);
				done = true;
			}
			catch(IOException ex) {
				closeConnection();
			}
			catch (InterruptedException ex) {
			}
		}
    }
    
    /**
     * change stream setting only, keeping the current update mode
     * @param mode stream mode
     * @param extraParams extra parameters passed to the QS
     * @param feedUpdate FeedUpdate indicator
     * @param streamInterval stream interval in msec
     */
    public void changeSettingKeepMode(int mode, String extraParams, String feedUpdate, long streamInterval) {
    	changeSetting(mode, this.updateMode, extraParams, feedUpdate, streamInterval);
    }
    
    public void shutdown() {
        System.out.println("Close the StreamConnector");
        try {
        	stopped = true; 
            // The interrupt ends a back-off wait in connectSocket. A blocking socket read ignores
            // it and ends only at the read timeout, so the 2 s join may return while run() is
            // still exiting. stopped is set first so every loop sees it on waking.
            this.interrupt();
            
            if(dispatcher != null) {
            	// Breaks the dispatcher out of a blocking dequeue so it can see stopped.
            	dispatcher.interrupt();
            	try {
            		dispatcher.join(2000);
            	}
            	catch(InterruptedException ex) {
            	}
            }
            
            try { this.join(2000); } catch(InterruptedException ex) {}
        }
        catch(Throwable t) {
        	logError("Error closing StreamConnector!", t);
        }
    }

    /**
     * override the run() method
     */
    @Override
    public void run() {
        // if we are in async mode, start the event dispatcher thread
        if(asyncMode) {
        	// The queue and dispatcher exist only once run() has started in async mode, and
        	// postEvent must not be reached before that.
        	eventQueue = new MessageQueue();
        	dispatcher = new EventDispatcher();
        	dispatcher.start();
        }
        
        boolean toggle;
        ShiftableByteStream buffer = null;
        if(binaryMode) {
        	buffer = new ShiftableByteStream(bufferSize);
        }
        ByteArrayOutputStream baos = binaryMode ? new ShiftableByteStream(bufferSize) : null;
        HeartbeatMonitor hbMonitor = new HeartbeatMonitor();
        hbMonitor.start();
		main:while (!stopped) {
			// Setup the connection
            try {
				toggle = true;

                connectSocket();

                if(binaryMode) {
                	buffer.reset();
                	baos.reset();
                }
				streaming = false;
				
				// A rejected request, or no reply at all, stops the connector for good instead of
				// reconnecting.
				if (!requestStreamStart()) {
					// Stop streaming
					log("Stopping the StreamConnector due to invalid request");
					break main;
				}
                streaming = true;
			} catch (Throwable th) {
				// connected is still false when connectSocket failed, so there is nothing to
				// close. Otherwise the socket is open but the request failed.
				if (!connected) {
					logError("Error connecting to socket", th);
				} else {
					logError("Error requesting stream start", th);
					closeConnection();
                }
                // Listeners are cleared after every failed attempt, and the loop then retries with
                // a longer back-off.
                dispatchStopped();
                continue;
			}

			// Reset the price and heartbeat timestamps
			this.lastPriceTime = System.currentTimeMillis();
            this.lastHeartbeat = System.currentTimeMillis();

            in:while (!stopped) {
				try {
					if (!binaryMode) {
						// A null line means the server closed the stream, while a read timeout
						// throws instead. Both end in the close-and-reconnect path below.
						String data = reader.readLine();
						if (data != null) {
							processMessage(data);
							
							// Check if we need to set the Timeout to shorten it
							if (toggle) {
								shortenSocketTimeout();
								toggle = false;
							}
							continue in;
						}
					} else {
						// Grows the buffer by bufferThreshold whenever free room falls to the
						// threshold or below, so a frame larger than the buffer can still
						// accumulate. For example, capacity 2048 with 1600 bytes held leaves 448
						// free, so capacity becomes 2560.
						int count = buffer.getCapacity() - buffer.size();
						if(count <= bufferThreshold) {
							// We need more room - expand
							buffer.ensureCapacity(buffer.getCapacity() + bufferThreshold);
						}

						count = inputStream.read(buffer.getBuffer(), buffer.size(), buffer.getCapacity() - buffer.size());

						// read returns -1 at end of stream, which skips parsing and falls through
						// to closing the connection.
						if(count >=0 ) {
							// read something from the buffer
							buffer.setCount(buffer.size() + count);

							// Parse out the frames
							if(parseBinaryFrames(buffer)) {
								// Check if we need to set the Timeout to shorten it
								if (toggle) {
									shortenSocketTimeout();
									toggle = false;
								}
								continue in;
							}
						}
					}
				}
				catch(Throwable t) {
					logError("Error reading streaming update, closing the connection ...", t);
				}
				
				// Flow only reaches this point if reading the message had an error
				closeConnection();
				dispatchStopped();
				
				// Set toggle to true, incase when we retry we are able to recover
				toggle = true;
				break;				
            }

			if (reconnect) {
				continue;
			} else {
				notifyStopped();
				break;
			}
		}
        
        hbMonitor.requestStop();

		// send the stop request only if connected, then release the socket
		try {
			// The stop request is sent only while a connection is open. The socket is closed and
			// the listener lists are emptied either way.
			if(connected) {
				requestStreamStop();
			}
            
			closeConnection();
        }
        catch(IOException ex) {        		
            // ignore exception
        }
        
		listeners.clear();
		streamListeners.clear();
    }
	
	/**
	 * Returns the live map. changeSetting installs a new one, so a reference taken earlier stops
	 * receiving quotes after a settings change.
	 */
	public Map getQuotes() {
		return this.quotes;
	}
    
    /**
     * The same list for the connector's lifetime; changeSetting clears it in place.
     */
    public List getQuoteGroups() {
        return quoteGroups;
    }
    
	/**
	 * Drops the connection when neither a price nor a heartbeat arrived within heartbeatTimeout
	 * while streaming.
	 */
	private class HeartbeatMonitor extends Thread {
		private boolean stopRequested = false;
		
		/**
		 * The monitor is not interrupted, so it ends only after its current sleep of up to
		 * heartbeatTimeout.
		 */
		public void requestStop() {
			stopRequested = true;
		}
		
		@Override
		public void run() {
			stopRequested = false;
			while(!stopRequested) {
				try {
					// check if we currently streaming data
					if(connected && streaming) {
						// this is the timeout that we have
						long time = Math.max(lastPriceTime, lastHeartbeat);
						// The check runs once per heartbeatTimeout, so a stall is noticed 20 to 40
						// s after the last price or heartbeat. Closing the socket from this thread
						// makes the blocked read in run() fail, which triggers a reconnect.
						if(System.currentTimeMillis() - time > heartbeatTimeout) {
							log("No Price/HeartBeat updates...");
                            log("system:" + System.currentTimeMillis() + "|last Price:" + lastPriceTime + "|last HB:" + lastHeartbeat + "|Interval:" + (System.currentTimeMillis() - Math.max(lastPriceTime, lastHeartbeat)));
                            closeConnection();
						}
					}
					Thread.sleep(heartbeatTimeout);
				}
				catch(InterruptedException ex) {
				}
			}
		}
	}
	
	/**
	 * Carries one listener notification from the reading thread to the dispatcher. The meaning of
	 * each payload depends on eventType, as noted per constant.
	 */
	private static class StreamEvent {
		final static int QUOTE_STREAM_STOPPED = 300; // payload1 = null, payload2 = null
		final static int QUOTE_RECEIVED = 200; // payload1 = map, payload2 = quotes, payload3 = new additions
		final static int INVALID_CHANGE = 500; // payload1 = message, payload2 = null
		final static int REQUEST_RESULT = 50; // payload1 = Boolean, payload2 = null
		final static int NO_DATA = 100; // payload1 = null, payload2 = null
		final static int SHORTEN_SOCKET_TIMEOUT = 400; // payload1 = null, payload2 = null
		
		// FPV$
		final static int FIELD_PRICES = 600;//payload1 = validStatus, payload2 = modified status, payload3 = null
		
		// FV$
		final static int FIELD_VALUES = 700;//payload1 = FieldValue, payload2 = null, payload3 = null
		
		// FU$
		final static int SHORTEN_TIMEOUT = 800;//payload1 = FeedUpdate time, payload2 = detail records, payload3 = header records 
		
		int eventType;
		Object payload;
		Object payload2;
		Object payload3;
		
		StreamEvent(int eventType, Object payload, Object payload2, Object payload3) {
			this.eventType = eventType;
			this.payload = payload;
			this.payload2 = payload2;
			this.payload3 = payload3;
		}
	}
	
	private class HostEntry {
		String host;
		int port;
		long latency = -1;
		HostEntry(String host, int port) {
			this.host = host;
			this.port = port;
		}
		public long getLatency() {
			return latency;
		}
		public void setLatency(long latency) {
			this.latency = latency;
		}
	}
	
	private class LatencyComparator implements Comparator<HostEntry> {
		@Override
		public int compare(HostEntry he1, HostEntry he2) {
			// Hosts whose latency cannot be measured go last; ties keep
			// the shuffled order
			if (he1.getLatency() == he2.getLatency()) {
				return 0;
			}
			if (he1.getLatency() == -1 || he2.getLatency() == -1) {
				return he1.getLatency() == -1 ? 1 : -1;
			}

			if (he1.getLatency() < ((HostEntry)he2).getLatency()) {
				return -1;
			} else {
				return 1;
			}
		}
	}

	private class EventDispatcher extends Thread {
		/**
		 * Notify stream listeners of a FeedUpdate.
		 *
		 */
		private void dispatchTimeoutShortened(StreamEvent event) {
			synchronized (streamListeners) {
                for (int i = 0; i < streamListeners.size(); i++) {
                    QuoteListener listener = (QuoteListener) streamListeners.get(i);
                    listener.onUpdate(Long.parseLong((String)event.payload), (ArrayList)event.payload2, (ArrayList)event.payload3);
                }
            }
		}
		
		/**
		 * notify listeners that no data message was received
		 *
		 */
		private void dispatchNoData(StreamEvent event) {
			synchronized (listeners) {
                for (int i = 0; i < listeners.size(); i++) {
                    QuoteView listener = (QuoteView) listeners.get(i);
                    listener.refresh();
                }
            }
		}
		
		private void dispatchInvalidChange(StreamEvent event) {
			synchronized (listeners) {
                for (int i = 0; i < listeners.size(); i++) {
                    QuoteView listener = (QuoteView) listeners.get(i);
					listener.showMessage((String)event.payload);
                }
            }
		}
		
		private void dispatchFieldPrices(StreamEvent event) {
			synchronized(streamListeners) {
				for(int i=0;i<streamListeners.size();i++) {
					QuoteListener listener = (QuoteListener)streamListeners.get(i);
					listener.onStatusChange((ArrayList)event.payload, (ArrayList)event.payload2);
				}
			}
		}
		
		private void dispatchQuotes(StreamEvent event) {
			synchronized (listeners) {
                for (int i = 0; i < listeners.size(); i++) {
                    QuoteView listener = (QuoteView) listeners.get(i);
                    listener.update((Map)event.payload, (ArrayList)event.payload2, (ArrayList)event.payload3);
                }
			}
		}
		
		private void dispatchStopped(StreamEvent event) {
			synchronized (listeners) {
                for (int i = 0; i < listeners.size(); i++) {
                    QuoteView listener = (QuoteView) listeners.get(i);
                    listener.clear();
                }
			}
		}
		
		private void dispatchReconnectRequest(StreamEvent event) {
			synchronized (listeners) {
				for (int i = 0; i < listeners.size(); i++) {
                    QuoteView listener = (QuoteView) listeners.get(i);
					listener.pause();
				}
			}
		}
		
		private void dispatchRequestResult(StreamEvent event) {
			synchronized (listeners) {
                for (int i = 0; i < listeners.size(); i++) {
                    QuoteView listener = (QuoteView) listeners.get(i);
					listener.setLoading(((Boolean)event.payload).booleanValue());
                }
            }
		}
		
		private void dispatchFieldValues(StreamEvent event) {
			synchronized(streamListeners) {
				for(int i=0;i<streamListeners.size();i++) {
					QuoteListener listener = (QuoteListener)streamListeners.get(i);
					listener.onSnapshot((ArrayList)event.payload);
				}
			}
		}
		
		@Override
		public void run() {
			log("Event Dispatcher was started");
			while(!stopped) {
				try {
					StreamEvent event = (StreamEvent)eventQueue.dequeue();
					switch(event.eventType) {
                    case StreamEvent.REQUEST_RESULT:
                    	dispatchRequestResult(event);
                    	break;
					case StreamEvent.NO_DATA:
						dispatchNoData(event);
						break;
					case StreamEvent.QUOTE_RECEIVED:
						dispatchQuotes(event);
						break;
					case StreamEvent.QUOTE_STREAM_STOPPED:
						dispatchStopped(event);
						break;
					case StreamEvent.SHORTEN_SOCKET_TIMEOUT:
						dispatchReconnectRequest(event);
						break;
					case StreamEvent.INVALID_CHANGE:
						dispatchInvalidChange(event);
						break;
					case StreamEvent.FIELD_VALUES:
						dispatchFieldValues(event);
						break;
					case StreamEvent.FIELD_PRICES:
						dispatchFieldPrices(event);
						break;
					case StreamEvent.SHORTEN_TIMEOUT:
						dispatchTimeoutShortened(event);
						break;
					}
				}
				catch(InterruptedException ex) {
				}
				catch(Throwable t) {
					logError("Error dispatching event ", t);
				}
			}
			log("Event Dispatcher was stopped");
		}
	}
	
}
