/*
 * Maps a client account between a Record and the fields inherited from Counterparty. The
 * constructor reads the fields from an incoming Record, and buildRequest writes them into a new
 * Record under the same field names, adding sObjName. Both read or write only the client code,
 * branch code, change timestamp and lite flag when lite is set. The remaining parameters travel as
 * a map through MessageCodec.
 */
package com.zalrilio.trade;

import com.zalrilio.packet.PacketException;
import com.zalrilio.i.tagged.Record;
import com.zalrilio.client.base.Counterparty;
import java.io.IOException;
import java.util.HashMap;

public class ClientAccount extends Counterparty {
	
	public ClientAccount(Record record) throws PacketException,IOException {
		// objName is fixed here, and buildRequest sends it back as sObjName.
		objName = "FXClient";
		lite = record.getBoolean("bLite");
		clientCode = record.getString("sClientCode");
		branchCode = record.getInteger("nBranchCode");
		chgTimestamp = record.getDate("dtChgTimestamp");
		// A lite record stops here, so this constructor sets no agent, login, name, flag, password
		// or change-counter fields and does not fill changes.
		if (lite) return;
		agentCode = record.getString("sAgentCode");
		loginId = record.getString("sLoginID");
		firstName = record.getString("sFirstName");
		lastName = record.getString("sLastName");
		clientStatusType = record.getInteger("nClientStatusType"); 
		autoMargin = record.getBoolean("bAutoMargin");
		freeMargin = record.getBoolean("bFreeMargin");
		// The password is held as a char array, and buildRequest turns it back into a String with
		// String.valueOf.
		agentPassword = record.getString("sAgentPassword").toCharArray();
		chgDiscount = record.getLong("nChgDiscount");
		chgAccount = record.getLong("nChgAccount");
		chgProductParam = record.getLong("nChgProductParam");
		chgOrder = record.getLong("nChgOrder");
		chgOrderSettle = record.getLong("nChgOrderSettle");
		chgLimitOpen = record.getLong("nChgLimitOpen");
		chgLimitSettle = record.getLong("nChgLimitSettle");
		// The remaining record parameters are gathered by MessageCodec into changes. The cast
		// requires the returned map to be a HashMap, or a ClassCastException is thrown.
		changes = (HashMap)MessageCodec.extractParameterMap(record);
	} 
	
	public String getClientCode() {
		return clientCode; 
	}
	
	public HashMap getChanges() { 
		return changes; 
	}
	
	/**
	 * The lite argument alone decides how much is written, whatever lite flag the constructor
	 * read. A full request from a lite-built object writes fields that this constructor never set.
	 */
	public Record buildRequest(boolean lite) throws PacketException,IOException {
		Record record = new Record(); 
		record.putString("sObjName",objName);
		record.putString("sClientCode",clientCode);
		record.putIntegerObject("nBranchCode",branchCode); 
		record.putDate("dtChgTimestamp",chgTimestamp);
		record.putBoolean("bLite",lite);
		if (lite) return record; 
		record.putString("sAgentCode",agentCode);
		record.putString("sLoginID",loginId);
		record.putString("sFirstName",firstName); 
		record.putString("sLastName",lastName);
		record.putIntegerObject("nClientStatusType",clientStatusType);
		record.putBooleanObject("bAutoMargin",autoMargin); 
		record.putBooleanObject("bFreeMargin",freeMargin); 
		record.putString("sAgentPassword",String.valueOf(agentPassword));
		record.putLongObject("nChgDiscount",chgDiscount); 
		record.putLongObject("nChgAccount",chgAccount);
		record.putLongObject("nChgProductParam",chgProductParam);
		record.putLongObject("nChgOrder",chgOrder);
		record.putLongObject("nChgOrderSettle",chgOrderSettle);
		record.putLongObject("nChgLimitOpen",chgLimitOpen); 
		record.putLongObject("nChgLimitSettle",chgLimitSettle); 
		// The parameter map is written last, after every named field.
		MessageCodec.putParameterMap(changes,record); 
		return record; 
	}	
}
