/*
 * Callbacks for a session opening, closing and delivering one combined account, position and order
 * snapshot.
 */
package com.zalrilio.trade.listener;

import java.util.ArrayList;
import java.util.Map;

public interface SessionListener
{
    public void onOpen();

    public void onClose();

    public void onSnapshot(Map accountData, ArrayList positionData, ArrayList orderData);
}
