/*
 * Reads a forex product's market code and description from a Record. Contract size, day margins
 * and margin type are read and dropped, so they must be present, and the intValue calls need them
 * non-null.
 */
package com.zalrilio.trade;

import com.zalrilio.i.tagged.FieldNotFoundException;
import com.zalrilio.i.tagged.Record;

public class ForexProductInfo {

	private int marketCode;
	private String forexProductDescription;

	public ForexProductInfo(Record record)throws FieldNotFoundException{
		marketCode = record.getInteger("nMarketCode").intValue();
		record.getInteger("nContractSize").intValue();
		forexProductDescription = record.getString("sForexProductDescription");
		record.getBigDecimal("numDayMargin");
		record.getBigDecimal("numDayHedgeMargin");
		record.getInteger("nMarginType").intValue();
	}

	public int getMarketCode(){
		return marketCode;
	}
	public String getForexProductDescription(){
		return forexProductDescription;
	}
}
