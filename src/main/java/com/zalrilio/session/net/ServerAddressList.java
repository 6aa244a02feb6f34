/*
 * Builds one ServerAddress per host and port in each configured range. On refresh it probes them,
 * orders them by measured latency and queues them, and next hands them out one at a time.
 * Connection refreshes it when isStale or when the queue is empty.
 */
package com.zalrilio.session.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Random;

public class ServerAddressList {
  private long lastRefreshMillis = -1;
  private ArrayList<ServerAddress> allAddresses = new ArrayList<ServerAddress>();
  private ArrayList<ServerAddress> availableAddresses = new ArrayList<ServerAddress>();
  /**
   * The arrays are read by the same index i, so host a with ports 5000 to 5002 yields three
   * addresses; hosts are added from the last index to the first.
   */
  public ServerAddressList(String[] host, int[] portMin, int[] portMax, boolean[] ssl) {
    Random rand = new Random(System.currentTimeMillis());
    for(int i = host.length - 1; i >= 0; i--)
      for(int port = portMin[i]; port <= portMax[i]; port++)
        allAddresses.add(new ServerAddress(host[i], port, ssl[i]));
  }
  public boolean hasAvailable() {
    return availableAddresses.size() > 0;
  }
  /**
   * True before the first refresh, or once more than 60000 ms have passed since the last one.
   */
  public boolean isStale() {
    return (lastRefreshMillis == -1 || System.currentTimeMillis() - lastRefreshMillis > 60000);
  }
  /**
   * Sorts by rising latency, with unmeasured addresses (-1) after all measured ones.
   */
  private class LatencyComparator implements Comparator<ServerAddress> {
    @Override public int compare(ServerAddress left, ServerAddress right) {
      long leftMillis = left.getLatencyMillis();
      long rightMillis = right.getLatencyMillis();
      if(leftMillis == rightMillis)
        return 0;
      else if(leftMillis == -1)
        return 1;
      else if(rightMillis == -1)
        return -1;
      else
        return leftMillis < rightMillis ? -1 : 1;
    }
  }
  public ServerAddress next() {
    if(availableAddresses.size() <= 0)
      return null;
    return availableAddresses.remove(0);
  }
  /**
   * Each host is probed at most once per refresh with a one second connect timeout, and later
   * ports reuse its cached latency. A failed probe caches nothing, so the next port of that host
   * is probed again, and the failed address keeps whatever latency it had before.
   */
  public void refresh() {
    HashMap<String, Long> latencyCache = new HashMap<String, Long>();
    for(ServerAddress address : allAddresses) {
      Long cachedLatency = latencyCache.get(address.getHost());
      if(cachedLatency != null)
        address.setLatencyMillis(cachedLatency);
      else {
        long startTimeMillis = System.currentTimeMillis();
        try {
          Socket socket = new Socket();
          socket.connect(new InetSocketAddress(address.getHost(), address.getPort()), 1000);
          address.setLatencyMillis(System.currentTimeMillis() - startTimeMillis);
          latencyCache.put(address.getHost(), address.getLatencyMillis());
          socket.close();
        } catch(IOException ex) {
          // unreachable server
        }
      }
    }
    // Shuffling before the stable sort puts addresses with equal latency in random order.
    Collections.shuffle(allAddresses);
    Collections.sort(allAddresses, new LatencyComparator());
    availableAddresses.clear();
    for(ServerAddress address : allAddresses) {
      // addresses sharing a host report the latency first measured for that host
      System.out.println("###### reset sort serverAddress:" + address.getHost() + ", port:" + address.getPort() +
          ", connectTimeMillis:" + address.getLatencyMillis());
      availableAddresses.add(address);
    }
    lastRefreshMillis = System.currentTimeMillis();
  }
}
