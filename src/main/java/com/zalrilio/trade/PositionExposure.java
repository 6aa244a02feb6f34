/*
 * Tracks a position's value, price and contract, and recomputes derived figures whenever an input
 * is set: quantity is value divided by price, and notional is the contract's return rate, or 0
 * without a contract.
 */
package com.zalrilio.trade;

import java.math.BigDecimal;
import java.math.MathContext;

/**
    Exposure of a position: the quantity is the value divided by the price,
    the notional comes from the contract.
**/
public class PositionExposure
{
	private BigDecimal value;
	private CutoffSchedule contract;
	private BigDecimal zero = new BigDecimal("0");
	private BigDecimal quantity = new BigDecimal("0");
	private BigDecimal notional = new BigDecimal("0");
	private BigDecimal price = new BigDecimal("0");
	
	public PositionExposure() {
	}
	
	public CutoffSchedule getContract() {
		return contract;
	}

	public BigDecimal getQuantity() {
		return quantity;
	}
	
	public BigDecimal getNotional()
	{
		return notional;
	}
	
	public BigDecimal getValue()
	{
		return value;
	}
	
	public void setContract(CutoffSchedule contract) {
		this.contract = contract;
		this.notional = contract == null ? new BigDecimal("0") : contract.getReturnRate();
	}
	
	/**
	 * Call setValue before setting a positive price, since this divides the stored value, which
	 * starts null. A price of zero or less gives quantity 0. Example: value 1000 and price 4 give
	 * quantity 250, computed to 34 significant digits.
	 */
	public void setPrice(BigDecimal price) {
		this.price = price;
		this.quantity = price.compareTo(this.zero) > 0 ? this.value.divide(price, MathContext.DECIMAL128) :
				new BigDecimal("0");
	}
	
	public void setValue(BigDecimal value) {
		this.value = value;
		this.quantity = price.compareTo(this.zero) > 0 ? value.divide(this.price, MathContext.DECIMAL128) :
				new BigDecimal("0");
	}
}
