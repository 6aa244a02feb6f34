/*
 * Holds one host, port and SSL flag plus a measured connect latency; equals and hashCode use only
 * host, port and SSL, so changing latency does not affect lookups.
 */
package com.zalrilio.session.net;

public class ServerAddress {
  /**
   * -1 means not measured, and ServerAddressList sorts such addresses last.
   */
  private long latencyMillis = -1;
  private String host;
  private int port;
  private boolean ssl;
  public ServerAddress(String host, int port, boolean ssl) {
    this.host = host;
    this.port = port;
    this.ssl = ssl;
  }
  public long getLatencyMillis() {
    return latencyMillis;
  }
  public String getHost() {
    return host;
  }
  public int getPort() {
    return port;
  }
  public boolean isSsl() {
    return ssl;
  }
  public void setLatencyMillis(long connectTimeMillis) {
    this.latencyMillis = connectTimeMillis;
  }
  @Override public boolean equals(Object o) {
    if(this == o)
      return true;
    if(o instanceof ServerAddress) {
      ServerAddress sa = (ServerAddress) o;
      return (sa.host.equals(host) && sa.port == port && sa.ssl == ssl);
    }
    return false;
  }
  @Override public int hashCode() {
    return host.hashCode() + port + (ssl ? 1 : 0);
  }
  @Override public String toString() {
    return host + ":" + port + ", SSL: " + ssl;
  }
}
