/*
 * Reads one branch's data from a tagged record in a fixed field order. It keeps the branch code
 * and name, currency type, current trade date, an overall change counter and a set of currency and
 * cross rates, all in fields inherited from Statement. After the fixed fields are read,
 * MessageCodec.extractParameterMap turns the record into a settings map. The flag methods look
 * their keys up in that map and count only the string "1" as true, while the rate getters return
 * the BigDecimal values stored at construction.
 */
package com.zalrilio.trade;

import com.zalrilio.client.base.Statement;
import com.zalrilio.i.tagged.Record;
import com.zalrilio.packet.PacketException;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;

/**
    Branch information with its exchange rates and settings.
**/
public class BranchInfo extends Statement
{
	/**
	 * Any PacketException or IOException from a read or from the settings extraction propagates
	 * out, so no partly built BranchInfo reaches the caller.
	 */
	public BranchInfo(Record r) throws PacketException, IOException
	{
		branchCode = r.getInteger("nBranchCode");
		branchName = r.getString("sBranchName");
		
		branchCurrencyType = r.getInteger("nBranchCurrencyType");
		
		r.getInteger("nBranchType");
		r.getInteger("nMarketType");
		
		r.getString("sPhone");
		currentTradeDate = r.getString("sCurrentTradeDate");
		r.getBigDecimal("nOutstandingSizeLimit");
		r.getBigDecimal("nMinSize");
		r.getBigDecimal("nMaxSize");
		
		r.getInteger("nOCOLimit");
		r.getInteger("nPriceLimitVariationLimit");
		r.getInteger("nPriceStopVariationLimit");
		r.getInteger("nPriceLimitOpenVariationLimit");
		r.getInteger("nSLTPVariationLimit");
		r.getInteger("nAutoRejectLimit");
		r.getBigDecimal("nAutoSizeLimit");
		
		r.getBigDecimal("numAutoHedgeStrikePoint");
		r.getBigDecimal("numAutoSettleStrikePoint");
		r.getBigDecimal("numAgentCommissionOpen");
		r.getBigDecimal("numAgentCommissionSettle");
		
		r.getBoolean("bFXQuote");
		
		r.getInteger("nUndoTimeout");
		r.getInteger("nUndoLimit");
		r.getBoolean("bAutoAccept");
		r.getBoolean("bOTMarginCall");
		
		r.getBigDecimal("numFXDayEndStrikePoint");
		r.getBigDecimal("numFXWeekendStrikePoint");
		r.getBigDecimal("numCFDDayEndStrikePoint");
		r.getBigDecimal("numCFDWeekendStrikePoint");
		r.getBigDecimal("numCFDMarketCloseStrikePoint");
		r.getBigDecimal("numFXMarketCloseStrikePoint");
		
		usdRate = r.getBigDecimal("numUSDRate");
		jpyRate = r.getBigDecimal("numJPYRate");
		chfJpyRate = r.getBigDecimal("numCHFJPYRate");
		cadJpyRate = r.getBigDecimal("numCADJPYRate");
		eurGbpRate = r.getBigDecimal("numEURGBPRate");
		usdIdrRate = r.getBigDecimal("numUSDIDRRate");
		audUsdRate = r.getBigDecimal("numAUDUSDRate");
		eurAudRate = r.getBigDecimal("numEURAUDRate");
		audJpyRate = r.getBigDecimal("numAUDJPYRate");
		
		overallChange = r.getLong("nChgOverall");
		eurRate = r.getBigDecimal("numEURRate");
		gbpRate = r.getBigDecimal("numGBPRate");
		eurJpyRate = r.getBigDecimal("numEURJPYRate");
		gbpJpyRate = r.getBigDecimal("numGBPJPYRate");
		usdCnyRate = r.getBigDecimal("numUSDCNYRate");
		usdTwdRate = r.getBigDecimal("numUSDTWDRate");
		gbpTwdRate = r.getBigDecimal("numGBPTWDRate");
		eurTwdRate = r.getBigDecimal("numEURTWDRate");
		twdJpyRate = r.getBigDecimal("numTWDJPYRate");
		usdHkdRate = r.getBigDecimal("numUSDHKDRate");
		gbpHkdRate = r.getBigDecimal("numGBPHKDRate");
		eurHkdRate = r.getBigDecimal("numEURHKDRate");
		hkdJpyRate = r.getBigDecimal("numHKDJPYRate");
		
		r.getDate("dtDate");
		
		r.getBoolean("bRealtimeExchangeRate");
		r.getBoolean("bEnableStopLossTakeProfit");
		
		// Runs last, after all fixed fields are read; the result is cast to HashMap, so a
		// different Map implementation returned by extractParameterMap would throw
		// ClassCastException here.
		settings = (java.util.HashMap) MessageCodec.extractParameterMap(r);
	}
	
	public boolean isMultiAgent()
	{
		// Map values are cast to String, so a non-String entry throws ClassCastException; a
		// missing key gives false, and only exactly "1" gives true, so "0", "true" or " 1" all
		// give false.
		String multiAgent = (String) settings.get("nMultiAgent");
		if (multiAgent == null) return false;
		
		return multiAgent.equals("1");
	}

	public boolean isRealtimeExchangeRate()
	{
		// Same rule as isMultiAgent, applied to the settings entry nRealtimeExchangeRate rather
		// than to any flag read earlier in the constructor.
		String v = (String) settings.get("nRealtimeExchangeRate");
		if (v == null) return false;
		
		return v.equals("1");
	}
	
	/**
	 * Each rate getter returns the value read from its num...Rate field at construction; nothing
	 * here converts between rates or rounds them.
	 */
	public BigDecimal getAudJpyRate()
	{
		return audJpyRate;
	}
	
	public BigDecimal getAudUsdRate()
	{
		return audUsdRate;
	}
	
	/**
	    Branch currency.
	**/
	public Integer getCurrencyType()
	{
		return branchCurrencyType;
	}
	
	/**
	    All setting variables.
	**/
	public HashMap getSettings()
	{
		// Returns the live map, not a copy, so changes a caller makes to it are seen by
		// isMultiAgent and isRealtimeExchangeRate.
		return settings;
	}
	
	public BigDecimal getCadJpyRate()
	{
		return cadJpyRate;
	}
	
	public BigDecimal getChfJpyRate()
	{
		return chfJpyRate;
	}
	
	/**
	    Trade date.
	**/
	public String getCurrentTradeDate()
	{
		return currentTradeDate;
	}
	
	public BigDecimal getEurAudRate()
	{
		return eurAudRate;
	}
	
	public BigDecimal getEurGbpRate()
	{
		return eurGbpRate;
	}
	
	public BigDecimal getEurHkdRate()
	{
		return eurHkdRate;
	}
	
	public BigDecimal getEurJpyRate()
	{
		return eurJpyRate;
	}
	
	/**
	    EUR rate.
	**/
	public BigDecimal getEurRate()
	{
		return eurRate;
	}
	
	public BigDecimal getEurTwdRate()
	{
		return eurTwdRate;
	}
	
	public BigDecimal getGbpHkdRate()
	{
		return gbpHkdRate;
	}
	
	public BigDecimal getGbpJpyRate()
	{
		return gbpJpyRate;
	}
	
	/**
	    GBP rate.
	**/
	public BigDecimal getGbpRate()
	{
		return gbpRate;
	}
	
	public BigDecimal getGbpTwdRate()
	{
		return gbpTwdRate;
	}
	
	public BigDecimal getHkdJpyRate()
	{
		return hkdJpyRate;
	}
	
	/**
	    JPY rate.
	**/
	public BigDecimal getJpyRate()
	{
		return jpyRate;
	}
	
	public BigDecimal getTwdJpyRate()
	{
		return twdJpyRate;
	}
	
	public BigDecimal getUsdCnyRate()
	{
		return usdCnyRate;
	}
	
	public BigDecimal getUsdHkdRate()
	{
		return usdHkdRate;
	}
	
	public BigDecimal getUsdIdrRate()
	{
		return usdIdrRate;
	}
	
	/**
	    USD rate.
	**/
	public BigDecimal getUsdRate()
	{
		return usdRate;
	}
	
	public BigDecimal getUsdTwdRate()
	{
		return usdTwdRate;
	}
}
