/*
 * Fills the Position fields for one day's balance from a Record. Unlike AccountBalance, numBalance
 * is stored as total, and commissions keep the sign they arrive with. The getters round to
 * calcDecimal places half-up, and those with a null check turn a null amount into zero. Only
 * credit and settlement limit are optional; a FieldNotFoundException for any other field
 * propagates out of the constructor.
 */
package com.zalrilio.trade;

import com.zalrilio.i.tagged.FieldNotFoundException;
import com.zalrilio.i.tagged.Record;
import com.zalrilio.client.base.Position;
import java.math.BigDecimal;

/**
 * The daily balance.
 */
public class DailyBalance extends Position {

	/**
	 * Constructor.
	 * 
	 * @param record
	 *            record
	 * @throws FieldNotFoundException
	 */
	public DailyBalance(Record record) throws FieldNotFoundException {
		clientCode = record.getString("sClientCode");
		// The date is read and not stored, so its only effect is to require the field.
		record.getDate("dtDate");
		commission = record.getBigDecimal("numCommission");
		agentCommission = record.getBigDecimal("numAgentCommission");
		interest = record.getBigDecimal("numInterest");
		pl = record.getBigDecimal("numPL");
		total = record.getBigDecimal("numBalance");
		adjustment = record.getBigDecimal("numStorageAdjustment");
		boe = record.getBigDecimal("numBOE");
		deposit = record.getBigDecimal("numMarginDeposit");
		withdrawal = record.getBigDecimal("numMarginWithdrawal");
		dividend = record.getBigDecimal("numDividend");
		performanceFees = record.getBigDecimal("numPerformanceFees");
		// calcDecimal sets the scale that every getter below rounds to.
		calcDecimal = record.getInteger("nCalcDecimal");
		lockAmount = record.getBigDecimal("numLockAmount");
		record.getBigDecimal("numOptPremium");
		optLongFloatingPL = record.getBigDecimal("numOptLongFloatingPL");
		optShortFloatingPL = record.getBigDecimal("numOptShortFloatingPL");
		optShortBinaryPayout = record.getBigDecimal("numOptShortBinaryPayout");
		optShortBinaryFloatingPL = record.getBigDecimal("numOptShortBinaryFloatingPL");
		optNM = record.getBigDecimal("numOptNM");
		optFloatingLockAmount = record.getBigDecimal("numOptFloatingLockAmount");

		// Both fields share one try. If numCredit is present but numSettlementLimit is missing,
		// the credit just read is overwritten with zero as well.
		try {
			credit = record.getBigDecimal("numCredit");
			settlementLimit = record.getBigDecimal("numSettlementLimit");
		} catch (FieldNotFoundException e) {
			credit = settlementLimit = BigDecimal.ZERO;
		}
	}

	/**
	 * Get Balance.
	 * 
	 * @return Balance
	 */
	public BigDecimal getBalance() {
		// Balance comes from total, which was filled from numBalance. For example, 12.345 with
		// calcDecimal 2 rounds half-up to 12.35.
		return total.setScale(calcDecimal, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * Get Client Code.
	 * 
	 * @return Client Code
	 */
	public String getClientCode() {
		return this.clientCode;
	}

	/**
	 * Get Lock Amount.
	 * 
	 * @return Lock Amount
	 */

	public BigDecimal getLockAmount() {
		BigDecimal r = this.lockAmount;
		// A null amount becomes zero before rounding, so this getter never returns null.
		if (r == null) {
			r = BigDecimal.ZERO;
		}
		return r.setScale(calcDecimal, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * Get Option Short Binary Payout.
	 * 
	 * @return Option Short Binary Payout
	 */

	public BigDecimal getOptShortBinaryPayout() {
		BigDecimal r = this.optShortBinaryPayout;
		if (r == null) {
			r = BigDecimal.ZERO;
		}
		return r.setScale(calcDecimal, BigDecimal.ROUND_HALF_UP);
	}
}
