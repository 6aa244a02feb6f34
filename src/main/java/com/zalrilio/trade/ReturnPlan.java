package com.zalrilio.trade;

import com.zalrilio.i.tagged.FieldNotFoundException;
import com.zalrilio.i.tagged.Record;
import java.io.Serializable;
import java.math.BigDecimal;

/**
 * The return plan.
 */
public class ReturnPlan implements Serializable {

	// Delta range, lower bounds (percent).
	/** LB Delta */
	private BigDecimal lbDelta;

	/** Return Rate */
	private BigDecimal returnRate;

	// Delta range, upper bounds (percent).
	/** UB Delta */
	private BigDecimal ubDelta;

	/** Return Rate Decimal */
	private int returnRateDecimal;

	/** LB Sequence */
	private int lbSeq;

	/** UB Sequence */
	private int ubSeq;

	/**
	 * Constructor.
	 * 
	 * @param record
	 *            record
	 * @throws FieldNotFoundException
	 */
	public ReturnPlan(Record record) throws FieldNotFoundException {
		// Plan ID and update date are read but not kept. A null in any integer field here throws
		// NullPointerException.
		record.getInteger("nPlanID").intValue();
		// PlanCalculator passes ubDelta as the start of its range check and to getLowerPrice.
		ubDelta = record.getBigDecimal("numUBDelta");
		ubSeq = record.getInteger("nUBSeq").intValue();
		lbDelta = record.getBigDecimal("numLBDelta");
		lbSeq = record.getInteger("nLBSeq").intValue();
		returnRate = record.getBigDecimal("numReturnRate");
		// PlanCalculator.calcInterest truncates the return rate to this many decimals before use.
		returnRateDecimal = record.getInteger("nReturnRateDecimal").intValue();
		record.getDate("dtReturnUpdate");
	}

	/**
	 * Get LB Delta.
	 * 
	 * @return LB Delta
	 */
	public BigDecimal getLbDelta() {
		return this.lbDelta;
	}

	/**
	 * Get Return Rate.
	 * 
	 * @return Return Rate
	 */
	public BigDecimal getReturnRate() {
		return this.returnRate;
	}

	/**
	 * Get UB Delta.
	 * 
	 * @return UB Delta
	 */
	public BigDecimal getUbDelta() {
		return this.ubDelta;
	}

	/**
	 * Get Return Rate Decimal.
	 * 
	 * @return Return Rate Decimal
	 */
	public int getReturnRateDecimal() {
		return this.returnRateDecimal;
	}

	/**
	 * Get LB Sequence.
	 * 
	 * @return LB Sequence
	 */
	public int getLbSeq() {
		return this.lbSeq;
	}

	/**
	 * Get UB Sequence.
	 * 
	 * @return UB Sequence
	 */
	public int getUbSeq() {
		return this.ubSeq;
	}
}
