/*
 * Holds a currency's id, name, code and decimal places, rounds amounts to those places, and
 * identifies currencies by id alone.
 */
package com.zalrilio.trade;

import java.math.BigDecimal;

/**
    Trading currency.
**/
public class Currency
{
	protected Integer id;
	protected String name;
	protected String code;
	protected Integer decimals;
	
	public Currency(int id, String name, String code, int decimals)
	{
		this.id = id;
		this.name = name;
		this.code = code;
		this.decimals = decimals; 
	}
	
	/**
	    Currency ID.
	**/
	public int getId()
	{
		return id;
	}
	
	/**
	    Number of decimal places.
	**/
	public Integer getDecimals()
	{
		return decimals;
	}
	
	/**
	    Currency code.
	**/
	public String getCode()
	{
		return code;
	}
	
	public BigDecimal roundAmount(BigDecimal amount)
	{
        return DecimalUtil.roundHalfUp(amount, decimals);
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		// Two currencies with the same id are equal even if their name, code or decimals differ;
		// hashCode returns that same id, which keeps the two methods consistent.
		if (obj instanceof Currency) return ((Currency) obj).id.equals(this.id);
		return false;
	}
	
	@Override
	public int hashCode()
	{
		return this.id;
	}
	
	@Override
	public String toString()
	{
		return name;
	}
}
