/*
 * Keeps one socket connection to a market server alive on its own thread and turns the server's
 * packets into MarketListener callbacks. The constructor expands each host's port range into
 * server entries. run() loops on connectToNextServer, which measures connect latency, fills a
 * queue ordered fastest first and pops entries until one connects, with a growing pause between
 * failures. While connected, a PacketReader reads the input stream and hands each packet to
 * onPacket, which checks header and CRC and dispatches by message id to handlers that unpack
 * tagged field rows. Request methods build a row carrying the login fields and send it through the
 * synchronized sendMessage.
 */
package com.zalrilio.market;

import com.zalrilio.chart2.ChartData;
import com.zalrilio.chart2.SymbolEntry;
import com.zalrilio.chart2.TimeframeLookup;
import com.zalrilio.chart2.Bar;
import com.zalrilio.i.tagged.FieldRow;
import com.zalrilio.i.tagged.RowSet;
import com.zalrilio.packet.ByteArrayBuffer;
import com.zalrilio.packet.Packet;
import com.zalrilio.packet.PacketException;
import com.zalrilio.packet.PacketListener;
import com.zalrilio.packet.PacketReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <code>MarketClient</code> is a client for market server API using sockets.
 * Client runs on its own thread and is able to reconnect and handle errors.
 * 
 *
 */
public class MarketClient extends Thread implements PacketListener {
    /**
     * Host and port of the entry being tried or in use; the connect error logs read them.
     */
    private String host;
    private int port;
    private Logger logger = Logger.getLogger("MarketClient");
    /**
     * Set by shutdown() or when there are no hosts; run() checks it before each connect attempt
     * and before each pause.
     */
    private boolean stopped = false;
    /**
     * Entries still to try in the current round, fastest first; connectToNextServer removes from
     * the front and refills from serverList when it is empty.
     */
    private ArrayList<ServerEntry> connectQueue = new ArrayList<ServerEntry>();
    /**
     * Every host and port pair built by the constructor; sortServersByLatency re-sorts it in place
     * and copies it into connectQueue.
     */
    private ArrayList<ServerEntry> serverList = new ArrayList<ServerEntry>();
    /**
     * -1 makes isServerCheckDue report a check as due.
     */
    private long lastServerCheck = -1;
    private Socket socket = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    /**
     * True only between a successful connect and disconnect(); every request method and the run
     * loop branch on it.
     */
    private boolean connected = false;
    /**
     * When true, the next connect attempt re-sorts the servers if a check is due; it is reset to
     * true after each successful connect.
     */
    private boolean firstAttempt = true;
    /**
     * Failed attempts since the last success; run() uses it to lengthen the pause between
     * attempts.
     */
    private int reconnectAttempts;
    private PacketReader messageReader;
    /**
     * True from the first empty-queue refill until a connect succeeds, so onConnectionCheck fires
     * once per stretch of failures rather than once per round.
     */
    private boolean connecting;
    private String[] serverHosts;
    /**
     * Read timeout applied with setSoTimeout after connecting.
     */
    private int timeout;
    private long retryDelay;
    private String user;
    private int clientType;
    private int version;
    private String password;
    private MarketListener listener;

    /**
     * 
     * Constructs a MarketClient object with specified number of servers.
     * @param serverHosts array of host names
     * @param startPorts array of port numbers corresponding to start port of each server
     * @param endPorts array of port numbers corresponding to end port of each server
     * @param connectTimeout socket read timeout in milliseconds
     * @param retryInterval milliseconds to wait between 2 retries to next server
     * @param userLogin user login
     * @param pClientType type of this client
     * @param libVersion version of this client
     * @param password password
     * @param marketListener an instance of a class capable of responding to the market server API
     */
    public MarketClient(String[] serverHosts, int[] startPorts, int[] endPorts, int connectTimeout, long retryInterval,
                        String userLogin, int pClientType, int libVersion, String password,
                        MarketListener marketListener) {
        // No copy of the array is made, and a later change to it is seen by connectToNextServer's
        // length check.
        this.serverHosts = serverHosts;
        this.timeout = connectTimeout;
        this.retryDelay = retryInterval;
        this.user = userLogin;
        this.clientType = pClientType;
        this.version = libVersion;
        this.password = password;
        // The listener is used on every connect, disconnect and packet, so a null one is rejected
        // up front.
        if(marketListener == null)
            throw new IllegalArgumentException("listener cannot be null!");
        this.listener = marketListener;
        // startPorts and endPorts must be at least as long as serverHosts. Each range is
        // inclusive, so ports 8000 to 8002 give three entries and a start above its end gives
        // none. The build order does not matter because the list is shuffled and sorted before
        // use.
        for (int i = serverHosts.length - 1; i >= 0; i--) {
            int startPort = startPorts[i];
            int endPort = endPorts[i];
            for(int port = startPort; port <= endPort; port++) {
                this.serverList.add(new ServerEntry(serverHosts[i], port));
            }
        }
    }

    /**
     * Makes one connect attempt and reports whether it succeeded. It refills the queue when
     * needed, pops the next entry, opens the socket and streams, and tells the listener. Any
     * failure is logged, then disconnect() is called and false is returned, so the caller decides
     * when to retry.
     */
    private synchronized boolean connectToNextServer() { 
        try {
            // Sorting here costs one probe connect per host, which is why it happens only on the
            // first attempt after a success and only when isServerCheckDue allows it.
            if (firstAttempt) { // Measure server latency before filling the connect queue
                if (isServerCheckDue()) {
                    firstAttempt = false;
                    sortServersByLatency();
                }
            }
            // An empty queue means every entry in the round has failed, or none has been tried
            // yet, so the list is probed and queued again.
            if (connectQueue.isEmpty()) { // Connect queue is empty, reset to the server list again.
                if (!connecting) {
                    listener.onConnectionCheck();
                    connecting = true;
                }
                // With no hosts there is nothing to connect to, so the thread is told to stop
                // instead of looping forever.
                if (serverHosts.length == 0) {
                    stopped = true;
                    return false;
                } else
                    sortServersByLatency(); //sort servers by latency and add to the queue
            }
            if (logger.isLoggable(Level.INFO))
                logger.info("Connecting to Market Server");
            // The entry is removed whether or not the connect below succeeds, so a failing server
            // is skipped until the next refill.
            ServerEntry entry = connectQueue.remove(0);
            host = entry.host;
            port = entry.port;
            socket = new Socket(host, port);
            // Linger on with a zero timeout makes close() drop the connection at once instead of
            // waiting for unsent data.
            socket.setSoLinger(true, 0);
            // A read blocked longer than timeout ends in an IOException in run(), which
            // disconnects and reconnects.
            socket.setSoTimeout(timeout);
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            // Set before onLoggedIn so that a listener sending requests from that callback passes
            // their connected check.
            connected = true;
            logger.info("Connected market server " + host + ":" + port + " successfully");
            connecting = false;
            firstAttempt = true; // Measure latency again on the next reconnect
            listener.onLoggedIn(host, port);
            return true;
        }
        catch (ConnectException ex) {
            logger.log(Level.INFO, "Fail to connect to market server at: "+host+":"+port+" "+ex);
        } catch (UnknownHostException ex) {
            logger.log(Level.SEVERE, "Fail to resolve host while connecting to market server at: "+host+":"+port, ex);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Fail to connect to market server at: "+host+":"+port, ex);
        }
        // Clean up any resources if the connection fails
        disconnect();
        return false;
    }

    /**
     * Every request carries user, version, password and client type plus the request id; logout
     * passes -1 as the id.
     */
    private FieldRow newRequest(int requestId) {
        FieldRow row = new FieldRow();
        row.addString(1, user);
        row.addIntField(3, version);
        row.addString(5, password);
        row.addIntField(4, clientType);
        row.addIntField(2, requestId);
        return row;
    }

    /**
     * Tears down in order: shut input down so a read in progress ends, close both streams, then
     * close the socket. Each step catches its own IOException so a failure in one still lets the
     * rest run. The early return makes repeat calls from onPacket and run() harmless.
     */
    private synchronized void disconnect() {
        if (!connected)
            return;
        connected = false;
        logger.info("Disconnecting from market server");
        try {
            if (socket != null)
                socket.shutdownInput();
        } catch(IOException ex) {
            logger.log(Level.INFO, "Fail to shutdown input!", ex);
        }
        try {
            if (inputStream != null)
                inputStream.close();
        } catch(IOException ex) {
            logger.log(Level.INFO, "Fail to close input stream!", ex);
        } finally {
            inputStream = null;
        }
        try {
            if (outputStream != null)
                outputStream.close();
        } catch(IOException ex) {
            logger.log(Level.INFO, "Fail to close output stream!", ex);
        } finally {            
            outputStream = null;
        }
        try {
            if(socket != null)
                socket.close();
            // onDisconnected is reached only when the socket close does not throw.
            listener.onDisconnected();
        } catch(IOException ex) {
            logger.log(Level.INFO, "Fail to close socket!", ex);
        } finally {            
            socket = null;
        }
    }

    /**
     * Handles both the first chart reply and later chart updates; fInitialReply tells the listener
     * which one it is. An error code of 1 is the success case. The bars come as a compressed
     * RowSet, and a success with no rows gives a null series.
     */
    private void handleHistoryChartReply(Packet message, boolean fInitialReply) 
    throws PacketException, IOException {
        FieldRow row = FieldRow.read(message);
        Integer requestId = (Integer) row.getValue(2);
        Integer period = (Integer) row.getValue(2001);
        String symbol = (String) row.getValue(2002);
        Integer precision = (Integer) row.getValue(2003);
        Integer maxBars = (Integer) row.getValue(2004);
        Integer errorCode =  (Integer) row.getValue(800000);
        if (errorCode != null && errorCode == 1) {
            byte[] compressedData = (byte[]) row.getValue(2005);
            RowSet bars = RowSet.parse(new ByteArrayBuffer(compressedData, compressedData.length, true).decompressed());
            int count = bars.getRowCount();
            if (count == 0)
                listener.onChartSeries(requestId, fInitialReply, null);
            else {
                double[] dateTime = new double[count];
                double[] open = new double[count];
                double[] high = new double[count];
                double[] low = new double[count];
                double[] volume = new double[count];
                for (int i = 0; i < count; i++) {
                    // Rows are read last to first, so the arrays hold the server's order reversed;
                    // with 3 rows, index 0 gets row 2 and index 2 gets row 0.
                    FieldRow bar = bars.getRow(count - i - 1);
                    // A positive precision means full bar rows. Otherwise the rows are ticks with
                    // only a time and one price, so high, low and volume stay 0.0.
                    if (precision > 0) { // bar row
                        dateTime[i] = ((Long) bar.getValue(2020)).doubleValue();
                        open[i] = ((Float) bar.getValue(2023)).doubleValue();
                        high[i] = ((Float) bar.getValue(2021)).doubleValue();
                        low[i] = ((Float) bar.getValue(2022)).doubleValue();
                        volume[i] = ((Float) bar.getValue(2024)).doubleValue();
                    }
                    else  // tick row
                    {
                        dateTime[i] = ((Long) bar.getValue(2040)).doubleValue();
                        open[i] = ((Float) bar.getValue(2041)).doubleValue();
                    }
                }
                // The symbol is passed for both of the first two arguments, and the label is
                // looked up with the precision's decimal string, so precision 5 is looked up as
                // "5".
                ChartData data = new ChartData(symbol, symbol, precision, 
                    TimeframeLookup.findLabel(String.valueOf(precision)),
                    dateTime, open, high, low, volume);
                listener.onChartSeries(requestId, fInitialReply, data);
            }
        }
        else {
            // Any code other than 1, including a missing one, goes to the failure callback along
            // with the request's period, precision and max bars.
            listener.onChartFailed(requestId, period, precision, maxBars, errorCode);
        }
    }    

    /**
     * Unpacks the fields of a message-10 reply and passes them to onChartReady whatever the error
     * code is.
     */
    private void handleChartUnsubscribeReply(Packet message) throws PacketException {
        FieldRow row = FieldRow.read(message);
        Integer requestId = (Integer) row.getValue(2);
        Integer period = (Integer) row.getValue(2001);
        Integer precision = (Integer) row.getValue(2003);
        Integer maxBars = (Integer) row.getValue(2004);
        Integer errorCode =  (Integer) row.getValue(800000);
        listener.onChartReady(requestId, period, precision, maxBars, errorCode);
    }    
    
    /**
     * Only logs the server's error; no listener callback is made, so a request that gets this
     * reply gets no other answer from this method.
     */
    private void handleErrorReply(Packet message) throws PacketException {
        FieldRow row = FieldRow.read(message);
        Integer requestId = (Integer) row.getValue(2);
        Integer errorType =  (Integer) row.getValue(990000);
        String errorMsg = (String) row.getValue(990001);
        logger.info("Error reply found: ReqestID-"+requestId+", errorType-"+errorType+", errorMsg-"+errorMsg);          
    }    
    
    /**
     * Handles message ids 3 and 4. On success it unpacks the compressed story rows into Bar
     * objects in server order; an empty set gives a null list.
     */
    private void handleNewsReply(Packet message, boolean fInitialReply) throws PacketException, IOException {
        FieldRow row = FieldRow.read(message);
        Integer requestId = (Integer) row.getValue(2);
        String newsTag = (String) row.getValue(1000);
        // Read once from the outer row, so every story in the reply gets the same description.
        String description = (String) row.getValue(1007);
        Integer errorCode =  (Integer) row.getValue(800000);
        if (errorCode != null && errorCode == 1) {
            byte[] compressedData = (byte[]) row.getValue(1003);
            RowSet rows = RowSet.parse(new ByteArrayBuffer(compressedData, compressedData.length, true).decompressed());
            if (rows.getRowCount() == 0) {
                listener.onHistoryData(requestId, newsTag, fInitialReply, null);
                return;
            }
            ArrayList<Bar> stories = new ArrayList<Bar>(rows.getRowCount());
            for (int i = 0; i < rows.getRowCount(); i++) {
                FieldRow r = rows.getRow(i);
                String newsId = (String) r.getValue(1001);
                Timestamp articleDate = (Timestamp)r.getValue(1004);
                Timestamp dateTime = (Timestamp)r.getValue(1005);
                String subject = (String) r.getValue(1006);
                Integer newsPreprocessMethod = 0; // always 0 for news replies
                Boolean hasDetail = (Boolean) r.getValue(1009);
                stories.add(new Bar(newsId, articleDate, dateTime, newsTag, subject, description, newsPreprocessMethod, hasDetail));
            }
            listener.onHistoryData(requestId, newsTag, fInitialReply, stories);
        }
        else {
            listener.onHistoryFailed(requestId, newsTag, errorCode);
        }
    }

    /**
     * Decompresses the story body and decodes it with the charset the server names, trimming
     * surrounding whitespace. An unknown charset name throws an IOException, which onPacket logs
     * and reports as false.
     */
    private void handleNewsDetailReply(Packet message) throws PacketException, IOException {
        FieldRow row = FieldRow.read(message);
        Integer requestId = (Integer) row.getValue(2);
        String newsId = (String) row.getValue(1020);
        String charsetName = (String) row.getValue(1021);
        Integer errorCode =  (Integer) row.getValue(800000);
        if (errorCode!=null && errorCode == 1) {
            byte[] compressedData = (byte[]) row.getValue(1022);
            byte[] decompressedData = new ByteArrayBuffer(compressedData, compressedData.length, true).decompressed().getBuffer();
            String details = new String(decompressedData, 0, decompressedData.length, charsetName).trim();
            listener.onSymbolEntry(requestId, new SymbolEntry(newsId, details, charsetName));
        }
        else {
            listener.onHistoryStarted(requestId, newsId, errorCode);
        }
    }

    private void handleNewsFailReply(Packet message) throws PacketException {
        FieldRow row = FieldRow.read(message);
        Integer requestId = (Integer) row.getValue(2);
        String newsTag = (String) row.getValue(1000);
        Integer errorCode =  (Integer) row.getValue(800000);
        listener.onHistoryFinished(requestId, newsTag, errorCode);
    }
    
    /**
     * Like handleNewsReply, but each row carries its own description and preprocess method, and
     * the results go to onTickerUpdate, or onHistoryReady on error.
     */
    private void handleNewsListReply(Packet message) throws PacketException, IOException {
        FieldRow row = FieldRow.read(message);
        Integer requestId = (Integer) row.getValue(2);
        String newsTag = (String) row.getValue(1000);
        Integer errorCode =  (Integer) row.getValue(800000);
        if (errorCode != null && errorCode == 1) {
            byte[] compressedData = (byte[]) row.getValue(1003);
            RowSet rows = RowSet.parse(new ByteArrayBuffer(compressedData, compressedData.length, true).decompressed());
            if (rows.getRowCount() == 0) {
                listener.onTickerUpdate(requestId, newsTag, null);
                return;
            }
            ArrayList<Bar> stories = new ArrayList<Bar>(rows.getRowCount());
            for (int i = 0; i < rows.getRowCount(); i++) {
                FieldRow r = rows.getRow(i);
                String newsId = (String) r.getValue(1001);
                Timestamp articleDate = (Timestamp)r.getValue(1004);
                Timestamp dateTime = (Timestamp)r.getValue(1005);
                String subject = (String) r.getValue(1006);
                String description = (String) r.getValue(1007);
                Integer preprocessMethod = (Integer) r.getValue(1008); 
                Boolean hasDetail = (Boolean) r.getValue(1009);
                stories.add(new Bar(newsId, articleDate, dateTime, newsTag, subject, description, preprocessMethod, hasDetail));
            }
            listener.onTickerUpdate(requestId, newsTag, stories);
        }
        else {
            listener.onHistoryReady(requestId, newsTag, errorCode);
        }
    }

    private boolean isServerCheckDue() {
        // Due when no check has been recorded, or when the last one is more than 60000 ms old.
        return lastServerCheck == -1 || (System.currentTimeMillis() - lastServerCheck) > 60000;
    }

    private void logServerMessage(String src, String msg) {
        logger.severe("Message from server: "+src+" Error: "+msg);            
    }

    /**
     * Probes each host once per call with a one-second connect and uses the time taken as latency
     * for all of that host's ports. Only successes are stored in map, so an unreachable host is
     * probed again for each of its ports and keeps latency -1. Shuffling before the sort, which is
     * stable, puts equal latencies in random order, so load spreads across equally fast servers.
     */
    private void sortServersByLatency() {
        HashMap<String, Long> map = new HashMap<String, Long>();
        for (ServerEntry entry : serverList) {
            Long latency = map.get(entry.host);
            if (latency != null) {
                entry.setLatency(latency);
            } else {
                long start = System.currentTimeMillis();
                try {
                    Socket s = new Socket();
                    s.connect(new InetSocketAddress(entry.host, entry.port), 1000);
                    entry.setLatency((System.currentTimeMillis() - start));
                    map.put(entry.host, entry.getLatency());
                    s.close();
                } catch (IOException ignored) {}
            }
        }
        Collections.shuffle(serverList);
        Collections.sort(serverList, new LatencyComparator());
        connectQueue.clear();
        for (ServerEntry entry : serverList) {
            connectQueue.add(entry);
        }
    }
    
    /**
     * Synchronized so that requests sent from different threads cannot interleave their bytes on
     * the stream.
     */
    private synchronized void sendMessage(Packet message) throws IOException {
      outputStream.write(message.toByteArray(true), 0, message.getLength());
    }
    
    /**
     * Sets the message id on the packet. If that throws, it builds a new packet with a header and
     * the same length, timestamp and CRC flags, loads the old bytes into it, and returns that
     * instead of the original.
     */
    private static Packet ensureHeader(Packet msg, byte msgId) {
        try { 
            msg.setMsgId(msgId); 
        } catch(PacketException ex) {
            Packet newMsg = new Packet(msg.isExtendedLength(), msg.isTimestamped(),
                    msg.isCrcEnabled(), true, 
                    128, 128, 128);
            newMsg.getPayload(msg.toByteArray(false), 0);
            try {
                msg.setMsgId(msgId);
            } catch(PacketException e) {
                // ignored
            }
            msg = newMsg;
        }
        return msg;
    }

    /**
     * processing packet read from input stream.
     */
    @Override
    public boolean onPacket(Packet msg) {
        // Three checks in order: header present, CRC present, CRC correct. Failing any of them
        // drops the connection, and run() then reconnects to the next server.
        if (!msg.isHeaderEnabled()) {
            logger.info("Message doesn't have header, resetting connection!");
            disconnect();
            return false;
        }

        if (!msg.isCrcEnabled()) {
            logger.info("Message don't have CRC, but we expect it, resetting connection!");
            disconnect();
            return false;
        }
        
        if (!msg.verifyCrc()) {
            logger.info("CRC incorrect, resetting connection!");
            disconnect();
            return false;
        }

        try {
            // Dispatch by message id. A handler that throws PacketException or IOException makes
            // this method return false without disconnecting; an unknown id does disconnect.
            if(msg.getMsgId() == 7) { //Initial historical chart reply
                handleHistoryChartReply(msg, true);
                return true;
            }
            else if(msg.getMsgId() == 10) { //Chart unsubscribe reply
                handleChartUnsubscribeReply(msg);
                return true;
            }
            else if(msg.getMsgId() == 1) {
                listener.onConnected(); //notify server ready
                return true;
            }
            else if(msg.getMsgId() == 2) { //Initial server connection info reply
                // Accepted without any action or callback.
                return true;
            }
            else if(msg.getMsgId() == 3) { //initial news subscribe Reply
                handleNewsReply(msg, true);
                return true;
            }
            else if(msg.getMsgId() == 4) { //News notify message
                handleNewsReply(msg, false);
                return true;
            }
            else if(msg.getMsgId() == 6) { //News Story message
                handleNewsDetailReply(msg);
                return true;
            }
            else if(msg.getMsgId() == 8) { //Historical Chart notify message
                handleHistoryChartReply(msg, false);
                return true;
            }
            else if(msg.getMsgId() == 99) { //Error Reply from server
                handleErrorReply(msg);
                return true;
            }
            else if(msg.getMsgId() == 5) { //News list message
                handleNewsListReply(msg);
                return true;
            }
            else if(msg.getMsgId() == 9) { //News request failure reply
                handleNewsFailReply(msg);
                return true;
            }
            else {
                logger.info("Invalid header "+msg.getMsgId());
                disconnect();
            }
            return false;
        } catch (PacketException ex) {
            if(logger.isLoggable(Level.SEVERE)) logger.log(Level.SEVERE, "Message exception", ex);
            return false;
        } catch (IOException ex) {
            if(logger.isLoggable(Level.SEVERE)) logger.log(Level.SEVERE, "IO exception", ex);
            return false;
        }
    }

    /**
     * handle error throw by packet reader.
     */
    @Override
    public void onError(PacketException ex) {
        // Parser errors are only logged; the connection stays open.
        logServerMessage("OnPaserError: ", ex.toString());
    }

    /**
     * stop the client thread.
     */
    public void shutdown() {
        // interrupt() wakes run() from its retry sleep, where the InterruptedException is
        // swallowed and the loop then sees stopped. The final disconnect() in run() closes the
        // socket.
        stopped = true;
        interrupt();
    }
   
    /**
     * return if market server is connected by the client.
     * @return market server connection status
     */
    public boolean isConnected() {
        return connected;
    }
    
    /**
     * used to notify the disconnection from server
     * @throws PacketException
     * @throws IOException
     */
    public void logout() throws PacketException, IOException {
        // Sends message id 8 with request id -1 and no other fields; it does not close the socket
        // itself.
        if(!connected) throw new IOException("Fail to notifyDisconnection - not connected!");
        FieldRow f = newRequest(-1);
        // Arguments match ensureHeader's rebuild: no extended length, no timestamp, CRC on, header
        // on. This layout passes the checks onPacket applies to incoming packets.
        Packet message = new Packet(false, false, true, true, 
                128, 128, 128);
        ensureHeader(message,  (byte) 8);
        // The id is set before the fields are written, and the packet is finalized only after, the
        // same order every request method uses.
        f.write(message);
        message.finalizeMessage();
        sendMessage(message);
    }
    
    @Override
    public void run() {
        // Created on the client thread, and onPacket is called back with each packet it reads.
        messageReader = new PacketReader(1024, 1024, 2048, this, false);
        while (!stopped) {
            try {
                if (!connected) {
                    if(!stopped && connectToNextServer()) {
                        reconnectAttempts = 0;
                    } else {
                        if(!stopped) {
                            // The pause grows by one second per failure and is capped at 20 s;
                            // with retryDelay 2000 the waits are 2000, 3000, 4000 ms and so on,
                            // reaching 20000 once 18 attempts have failed.
                            long interval = retryDelay + 1000L * reconnectAttempts++;
                            if (interval > 20000)
                                interval = 20000; // Do not wait more than 20 sec after each retry
                            Thread.sleep(interval);
                        }
                        // Goes back to the loop check so a stop requested during the sleep ends
                        // the loop before another attempt.
                        continue;
                    }
                }
                // -1 marks the end of the stream, so the server has closed the connection;
                // disconnecting lets the next pass reconnect.
                if(messageReader.read(inputStream) == -1) {
                    disconnect();
                }
            } catch (InterruptedException intEx) {
            } catch (IOException ex) {
                if (!stopped && logger.isLoggable(Level.SEVERE)) 
                    logger.log(Level.SEVERE, "Disconnect on IO exception", ex);
                disconnect();
            } catch (Throwable ex) {
                if (logger.isLoggable(Level.SEVERE)) 
                    logger.log(Level.SEVERE, "Unhandled exception", ex);
                disconnect();
            }
        }
        disconnect();
    }

    private class ServerEntry {
        String host;
        int port;
        /**
         * -1 means the host could not be reached, or has not been probed yet.
         */
        long latency = -1;

        ServerEntry(String pHost, int pPort) {
            this.host = pHost;
            this.port = pPort;
        }

        public long getLatency() {
            return latency;
        }

        public void setLatency(long clatency) {
            this.latency = clatency;
        }

    }

    /**
     * Orders entries by rising latency with -1 last; for example 40, -1, 12 sorts to 12, 40, -1.
     * Two equal values, including two -1s, compare as 0, which keeps their shuffled order.
     */
    private class LatencyComparator implements Comparator<ServerEntry> {
        @Override
        public int compare(ServerEntry e1, ServerEntry e2) {
            if (e1.getLatency() == e2.getLatency()) {
                return 0;
            }
            // Needed because -1 would otherwise sort before any real latency.
            if (e1.getLatency() == -1 || e2.getLatency() == -1) {
                return (e1.getLatency() == -1) ? 1 : -1;
            }
            return (e1.getLatency() < e2.getLatency()) ? -1 : 1;
        }
    }

    /**
     * request a news story
     * @param requestId request Id
     * @param newsTag news tag
     * @param charSet second request field
     * @throws PacketException
     * @throws IOException
     */
    public void requestSymbolEntry(int requestId, String newsTag, String charSet) throws PacketException, IOException 
    {
        // Sends message id 4 with the tag in field 1000 and charSet in field 1001; the reply comes
        // back as message id 6.
        if(!connected) throw new IOException("Fail to requestStory - not connected!");
        FieldRow f = newRequest(requestId);
        f.addString(1000, newsTag); 
        f.addString(1001, charSet); 
        Packet message = new Packet(false, false, true, true, 
                128, 128, 128);
        ensureHeader(message,  (byte) 4);
        f.write(message);
        message.finalizeMessage();
        sendMessage(message);
    }   

    /**
     * This message is sent when the connection is established with server.
     * @throws PacketException
     * @throws IOException
     */
    public void requestSnapshot() throws PacketException, IOException 
    {
        if(!connected) throw new IOException("Fail to send Info - not connected!");
        // Same login fields as newRequest but with no request id field.
        FieldRow f = new FieldRow();
        f.addString(1, user);
        f.addIntField(3, version);
        f.addString(5, password);
        f.addIntField(4, clientType);
        Packet message = new Packet(false, false, true, true, 
                128, 128, 128);
        // Message id 1; the server's message id 1 is the one that makes onPacket call onConnected.
        ensureHeader(message,  (byte) 1);
        f.write(message);
        message.finalizeMessage();
        sendMessage(message);
    }
    
    /**
     * request to subscribe for a chart
     * @param requestId request ID
     * @param timeframe timeframe value
     * @param barCount number of data record
     * @param precision precision of data
     * @param dateTime start date
     * @throws PacketException
     * @throws IOException
     */
    public void requestChartData(int requestId, int timeframe, int barCount,
            int precision, long dateTime) throws PacketException, IOException 
    {
        if(!connected) throw new IOException("Fail to subscribeChart - not connected!");
        // Sends message id 6; the timeframe, bar count, precision and start time go in fields
        // 2001, 2003, 2004 and 2007.
        FieldRow f = newRequest(requestId);
        f.addIntField(2001, timeframe);
        f.addIntField(2003, barCount);
        f.addIntField(2004, precision);
        f.addLongField(2007, dateTime);
        Packet message = new Packet(false, false, true, true, 
                128, 128, 128);
        ensureHeader(message,  (byte) 6);
        f.write(message);
        message.finalizeMessage();
        sendMessage(message);
    }
        
    /**
     * This message is sent when a user subscribes for news for any symbol for the first time.
     * @param requestId request ID
     * @param newsTag news subscribe tag
     * @param newsCount news count subcribed
     * @param dateTime start date-time of the news
     * @param showOnlyWithDetails Returns the News only with details if set to true
     * @throws PacketException
     * @throws IOException
     */
    public void requestHistory(int requestId, String newsTag, int newsCount,
            long dateTime, boolean showOnlyWithDetails) throws PacketException, IOException 
    {
        if(!connected) throw new IOException("Fail to subscribeNews - not connected!");
        // Sends message id 2 with the tag, count, start time and details-only flag in fields 1000,
        // 1002, 1010 and 1012.
        FieldRow f = newRequest(requestId);
        f.addString(1000, newsTag); 
        f.addIntField(1002, newsCount); 
        f.addLongField(1010, dateTime); 
        f.addBool(1012, showOnlyWithDetails); 
        Packet message = new Packet(false, false, true, true, 
                128, 128, 128);
        ensureHeader(message,  (byte) 2);
        f.write(message);
        message.finalizeMessage();
        sendMessage(message);        
    }

    /**
     * send to unsubscribe for a chart
     * @param requestId request ID
     * @param timeframe timeframe for which we request data
     * @param barCount number of data records to subscribe for
     * @param precision data precision
     * @throws PacketException
     * @throws IOException
     */
    public void requestChartInfo(int requestId, int timeframe, int barCount,
            int precision) throws PacketException, IOException 
    {
        if(!connected) throw new IOException("Fail to unsubscribeChart - not connected!");
        // Sends message id 7; the same fields as requestChartData but with no start time.
        FieldRow f = newRequest(requestId);
        f.addIntField(2001, timeframe);
        f.addIntField(2003, barCount);
        f.addIntField(2004, precision);
        Packet message = new Packet(false, false, true, true, 
                128, 128, 128);
        ensureHeader(message,  (byte) 7);
        f.write(message);
        message.finalizeMessage();
        sendMessage(message);
    }

    /**
     * This message is unsubscribe for a news symbols when a user subscribed
     * @param requestId
     * @param newsTag
     * @throws PacketException
     * @throws IOException
     */
    public void requestDetails(int requestId, String newsTag) throws PacketException, IOException {
        // Sends message id 3 with only the news tag added to the login fields.
        if(!connected) throw new IOException("Fail to unsubscribeNews - not connected!");
            FieldRow f = newRequest(requestId);
            f.addString(1000, newsTag); 
            Packet message = new Packet(false, false, true, true, 
                    128, 128, 128);
            ensureHeader(message,  (byte) 3);
            f.write(message);
            message.finalizeMessage();
            sendMessage(message);
    }   
}
