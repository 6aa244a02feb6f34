/*
 * Builds an agent's settings from a tagged record: the agent code is kept, and the record is then
 * passed to MessageCodec.extractParameterMap, whose result becomes the map that getSettings
 * returns as the same object.
 */
package com.zalrilio.trade;

import com.zalrilio.client.base.KeyedRecord;
import com.zalrilio.i.tagged.Record;
import com.zalrilio.packet.PacketException;
import java.io.IOException;
import java.util.HashMap;

/**
    Agent settings.
    <p>Properties:</p>
    <ul>
		<li>Agent Code: code, **String**.</li>
		<li>Settings: attributes, **HashMap**.</li>
    </ul>
**/
public class AgentSettings extends KeyedRecord
{
	public AgentSettings(Record r) throws PacketException, IOException
	{
		r.getInteger("nBranchCode");
		code = r.getString("sAgentCode");
		r.getString("sLoginID");
		
		attributes = (java.util.HashMap) MessageCodec.extractParameterMap(r);
	}
	
	public HashMap getSettings()
	{
		return attributes;
	}
}
