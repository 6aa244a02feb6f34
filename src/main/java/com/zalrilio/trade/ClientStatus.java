/*
 * Reads a client's login state from a Record: client code, agent code, login status and an
 * optional agent group type. Four margin and balance amounts are read into a local and discarded,
 * so the record must still carry them.
 */
package com.zalrilio.trade;

import com.zalrilio.i.tagged.FieldNotFoundException;
import com.zalrilio.i.tagged.Record;
import java.math.BigDecimal;

/**
 * The client status.
 */
public class ClientStatus{
	private String clientCode;
	private String agentCode;
	private int loginStatus; 
	private int agentGroupType;
	
	/**
	 * Retrieve the Client Status
	 * @param record
	 * @throws FieldNotFoundException
	 */
	public ClientStatus(Record record) throws FieldNotFoundException{

		BigDecimal bb = BigDecimal.ZERO;

		agentCode = null;
		loginStatus = 0;
		agentGroupType = 0;
		
		clientCode = record.getString("sClientCode");
		agentCode = record.getString("sAgentCode");
		bb = record.getBigDecimal("numEffMargin");
		bb = record.getBigDecimal("numNecessaryMargin");
		bb = record.getBigDecimal("numFloatingPL");
		bb = record.getBigDecimal("numBalance");
		
		// nLoginStatus has no presence or null check, unlike nAgentGroupType, so it must be
		// present and non-null.
		loginStatus = record.getInteger("nLoginStatus");
		// nAgentGroupType is optional: an absent field and a null value both give 0, which
		// getAgentGroupType then returns.
		if (record.hasField("nAgentGroupType")){
			if (record.getInteger("nAgentGroupType")==null){
				agentGroupType = 0;	
			}else{
				agentGroupType = record.getInteger("nAgentGroupType");	
			}
		}else{
			agentGroupType = 0;
		}
		
		
	}

	public String getAgentCode(){
		return agentCode;
	}

	/**
	 * @return the agent group type, 0 if absent
	 */
	public int getAgentGroupType(){
		return agentGroupType;
	}
	/**
	 * @return Returns the clientCode.
	 */
	public String getClientCode(){
		return clientCode;	
		
	}
	
	/**
	 * @return the login status
	 */
	public int getLoginStatus() {
		return loginStatus;
	}
}
