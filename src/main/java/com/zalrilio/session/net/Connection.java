/*
 * Keeps one TCP or TLS socket to a server chosen from a ServerAddressList and exchanges Packet
 * objects over it. connectNext walks the list in latency order and calls connect for each address
 * until one opens or a failure is not retryable. connect always closes the previous socket first.
 * receive keeps unparsed bytes in a shared buffer between calls, so a partial or extra packet from
 * one read is finished or returned by the next call. close and connect clear that buffer.
 */
package com.zalrilio.session.net;

import com.zalrilio.client.ClientSession;
import com.zalrilio.exception.RetryableException;
import com.zalrilio.packet.ByteArrayBuffer;
import com.zalrilio.packet.Packet;
import com.zalrilio.packet.PacketException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class Connection {
  /**
   * Set only after connect has opened both streams and cleared first in close; send and receive
   * throw while it is false.
   */
  private boolean connected = false;
  private Socket socket = null;
  /**
   * In milliseconds; configure replaces readTimeout, and only the SSL path uses connectTimeout.
   */
  private int readTimeout = 20 * 1000, connectTimeout = 10 * 1000;
  private ServerAddressList addresses = null;
  private InputStream input = null;
  private OutputStream output = null;
  private ByteArrayBuffer buffer = new ByteArrayBuffer(1024);
  private ClientSession logger = null;
  public Connection(ClientSession logger, String[] host, int[] portMin, int[] portMax, boolean[] ssl, int readTimeout) {
    this.logger = logger;
    configure(host, portMin, portMax, ssl, readTimeout);
  }
  private void log(int level, String message, Throwable error) {
    if(logger != null) {
      if(error != null)
        logger.logError(level, message, error);
      else
        logger.logMessage(level, message);
    }
  }
  /**
   * Each close has its own try, so a failure on one stream still lets the others close, and fields
   * are nulled in finally so a second close does nothing.
   */
  public synchronized void close() {
    connected = false;
    try {
      if(output != null)
        output.close();
    } catch(Throwable error) {
      log(3, "Error closing output stream!", error);
    } finally {
      output = null;
    }
    try {
      if(input != null)
        input.close();
    } catch(Throwable error) {
      log(3, "Error closing input stream!", error);
    } finally {
      input = null;
    }
    try {
      if(socket != null)
        socket.close();
    } catch(Throwable error) {
      log(3, "Error closing socket!", error);
    } finally {
      socket = null;
    }
    buffer.reset();
  }
  /**
   * Refreshes the list when it is stale or used up, then tries addresses in order. A retryable
   * failure moves to the next address and a non-retryable one is thrown at once. If all fail, the
   * last failure is thrown; with an empty list no attempt is made and nothing is thrown.
   */
  public synchronized void connectNext() throws RetryableException {
    if(addresses.isStale() || !addresses.hasAvailable())
      addresses.refresh();
    RetryableException lastFailure = null;
    ServerAddress address = addresses.next();
    try {
      while(address != null) {
        try {
          connect(address.getHost(), address.getPort(), address.isSsl());
          break;
        } catch(RetryableException error) {
          lastFailure = error;
        }
        if(lastFailure == null || lastFailure.getRetryable())
          address = addresses.next();
        else
          throw lastFailure;
      }
    } finally {
      // one more queued address is consumed whenever the attempt ends
      addresses.next();
    }
    if(address == null) {
      log(1, "All server addresses cannot be connected!", null);
      if(lastFailure != null)
        throw lastFailure;
    }
  }
  /**
   * A missing truststore and security failures pass false as RetryableException's flag and
   * IOExceptions pass true; connectNext reads that flag through getRetryable to decide whether to
   * try another address.
   */
  public void connect(final String host, final int port, final boolean ssl) throws RetryableException {
    log(1, "Connecting to " + host + ":" + port + ". SSL:" + ssl, null);
    close();
    try {
      if(ssl) {
        // The truststore is looked up first on the classpath, then at a fixed file path.
        InputStream in = getClass().getResourceAsStream("/ssltruststore");
        if(in == null) {
          try {
            in = new FileInputStream("C:/Development/iFX/Java/iFXFE/deploy/certificate/ssltruststore");
          } catch(FileNotFoundException fne) {
            throw new RetryableException("SSL truststore not found!", false, fne);
          }
        }
        if(in == null) {
          log(1, "Cannot download the sslTrustStore", null);
        } else {
          try {
            KeyStore trustStore = KeyStore.getInstance("BKS");
            String strPass = "<truststore-password>";
            trustStore.load(in, strPass.toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, tmf.getTrustManagers(), new SecureRandom());
            SSLSocket ssocket = (SSLSocket) sc.getSocketFactory().createSocket();
            socket = ssocket;
            ssocket.setSoTimeout(readTimeout);
            ssocket.connect(new InetSocketAddress(host, port), connectTimeout);
          } finally {
            in.close();
          }
        }
      } else {
        // This constructor connects at once, with no connect timeout, and the read timeout is only
        // set afterwards.
        socket = new Socket(host, port);
        socket.setSoTimeout(readTimeout);
        // linger with a zero timeout so closing does not wait for unsent data
        socket.setSoLinger(true, 0);
      }
      // Leftover bytes from an earlier socket must not be parsed as part of the new stream.
      buffer.reset();
      output = socket.getOutputStream();
      input = socket.getInputStream();
      connected = true;
      log(1, "Connected to " + host + ":" + port + ". SSL:" + ssl, null);
    } catch(GeneralSecurityException error) {
      String msg = "Security Exception, failed to connect to " + host + ":" + port + ". SSL:" + ssl + " " + error.getMessage();
      log(1, msg, error);
      throw new RetryableException(msg, false, error);
    } catch(IOException error) {
      String msg = "Failed to connect to " + host + ":" + port + ". SSL:" + ssl + " " + error.getMessage();
      log(1, msg, error);
      throw new RetryableException(msg, true, error);
    }
  }
  public void configure(String[] host, int[] portMin, int[] portMax, boolean[] ssl, int readTimeout) {
    this.readTimeout = readTimeout;
    addresses = new ServerAddressList(host, portMin, portMax, ssl);
  }
  /**
   * Blocks until a full packet is parsed. If at least 3 buffered bytes already hold one, it is
   * returned without reading. Otherwise it reads into free space, first growing the buffer when
   * under 1024 bytes are free: capacity 1024 holding 100 bytes leaves 924, so it grows to 2048.
   * The parsed length is then dropped from the front and any extra bytes stay for the next call.
   */
  public synchronized Packet receive() throws PacketException, IOException {
    if(!connected)
      throw new IOException("No connection!");
    Packet readPacket = new Packet(true, false, true, true, 1024, 1024, 1024);
    if(buffer.size() >= 3 && readPacket.parse(buffer.toByteArray(), buffer.size())) {
      buffer.discardFirst(readPacket.getLength());
      return readPacket;
    }
    while(true) {
      if(buffer.getCapacity() - buffer.size() < 1024)
        buffer.ensureCapacity(buffer.getCapacity() + 1024);
      int actualRead = input.read(buffer.getBuffer(), buffer.size(), buffer.getCapacity() - buffer.size());
      // A negative count means the peer closed the stream.
      if(actualRead < 0)
        throw new IOException("End of communication channel, read len: " + actualRead);
      else if(actualRead == 0)
        continue;
      buffer.setCount(buffer.size() + actualRead);
      if(readPacket.parse(buffer.toByteArray(), buffer.size())) {
        buffer.discardFirst(readPacket.getLength());
        return readPacket;
      }
    }
  }
  public synchronized void send(Packet packet) throws IOException {
    if(!connected)
      throw new IOException("No connection!");
    byte[] array = packet.toByteArray(true);
    output.write(array, 0, packet.getLength());
    output.flush();
  }
  /**
   * Holding the lock across both calls keeps other threads from sending or receiving between this
   * request and its reply.
   */
  public synchronized Packet sendAndReceive(Packet packet) throws PacketException, IOException {
    send(packet);
    return receive();
  }
}
