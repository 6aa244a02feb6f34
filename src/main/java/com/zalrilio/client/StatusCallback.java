/*
 * Callback that receives the connection state and may throw service, packet or I/O exceptions.
 */
package com.zalrilio.client;

import com.zalrilio.exception.ServiceException;
import com.zalrilio.packet.PacketException;

import java.io.IOException;

public interface StatusCallback {
    void setConnected(boolean isConnected) throws ServiceException, PacketException, IOException;
}
