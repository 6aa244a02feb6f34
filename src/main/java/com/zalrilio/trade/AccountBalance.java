package com.zalrilio.trade;

import com.zalrilio.i.tagged.FieldNotFoundException;
import com.zalrilio.i.tagged.Record;
import com.zalrilio.client.base.Position;
import java.math.BigDecimal;

/**
 * The account balance.
 */
public class AccountBalance extends Position {

	/**
	 * Constructor.
	 * 
	 * @param record
	 *            record
	 */
	public AccountBalance(Record record) {
		// A missing required field is caught below and rethrown as IllegalArgumentException, so
		// no object with unset fields is handed back.
		try {
			clientCode = record.getString("sClientCode");
			record.getDate("dtRecordTrade");
			adjustment = record.getBigDecimal("numAdjustment");
			performanceFees = record.getBigDecimal("numPerformanceFees");
			// All three commissions are stored with the sign flipped; a record value of 12.50 is
			// held as -12.50.
			commission = record.getBigDecimal("numCommission").multiply(new BigDecimal("-1"));
			agentCommission = record.getBigDecimal("numAgentCommission").multiply(new BigDecimal("-1"));
			clientCommission = record.getBigDecimal("numClientCommission").multiply(new BigDecimal("-1"));
			interest = record.getBigDecimal("numInterest");
			pl = record.getBigDecimal("numPL");
			boe = record.getBigDecimal("numBOE");
			balance = record.getBigDecimal("numBalance");
			projectedMargin = record.getBigDecimal("numProjectedMargin");
			floatingPL = record.getBigDecimal("numFloatingPL");
			record.getBigDecimal("numEM");
			deposit = record.getBigDecimal("numDeposit");
			withdrawal = record.getBigDecimal("numWithdrawal");
			necessaryMargin = record.getBigDecimal("numNecessaryMargin");
			currencyDescription = record.getString("sCurrencyDescription");
			firstName = record.getString("sFirstName");
			lastName = record.getString("sLastName");
			dividend = record.getBigDecimal("numDividend");
			premium = record.getBigDecimal("numPremium");
			// A null nCalcDecimal throws NullPointerException here, which the
			// FieldNotFoundException handler does not catch.
			calcDecimal = record.getInteger("nCalcDecimal").intValue();
			record.getString("sBranchName");
			lockAmount = record.getBigDecimal("numLockAmount");
			record.getBigDecimal("numOptPremium");
			optLongFloatingPL = record.getBigDecimal("numOptLongFloatingPL");
			optShortFloatingPL = record.getBigDecimal("numOptShortFloatingPL");
			optShortBinaryPayout = record.getBigDecimal("numOptShortBinaryPayout");
			optShortBinaryFloatingPL = record.getBigDecimal("numOptShortBinaryFloatingPL");
			optNM = record.getBigDecimal("numOptNM");
			optFloatingLockAmount = record.getBigDecimal("numOptFloatingLockAmount");

			// Both are optional; if either is missing both become zero, even a credit that was
			// already read.
			try {
				credit = record.getBigDecimal("numCredit");
				settlementLimit = record.getBigDecimal("numSettlementLimit");
			} catch (FieldNotFoundException e) {
				credit = settlementLimit = BigDecimal.ZERO;
			}

			// Optional field; zero when absent.
			try {
				marginSettlement = record.getBigDecimal("numMarginSettlement");
			} catch (FieldNotFoundException e) {
				marginSettlement = BigDecimal.ZERO;
			}

			// Client and agent commissions enter already negated, while commission, premium and
			// floating P/L are left out. Example: balance 1000, deposit 200, withdrawal 50, P/L
			// 30, client commission 5, rest zero gives 1175. Any null term throws
			// NullPointerException.
			total = balance.add(deposit).subtract(withdrawal).add(pl).add(interest).add(clientCommission).add(agentCommission).add(boe).add(dividend).add(adjustment).add(performanceFees);
			// Total adjusted by floating P/L and lock amounts; computed but not stored.
			BigDecimal adjustedTotal = total.add(((floatingPL == null) ? BigDecimal.ZERO : floatingPL)); // Adding floating pl.
			adjustedTotal = adjustedTotal.add(((optLongFloatingPL == null) ? BigDecimal.ZERO : optLongFloatingPL)); // Adding opt long floating pl.
			adjustedTotal = adjustedTotal.add(((optShortFloatingPL == null) ? BigDecimal.ZERO : optShortFloatingPL)); // Adding opt short floating pl.
			adjustedTotal = adjustedTotal.subtract(((lockAmount == null) ? BigDecimal.ZERO : lockAmount)); // Deduct the lock amount
			adjustedTotal = adjustedTotal.subtract(((optFloatingLockAmount == null) ? BigDecimal.ZERO : optFloatingLockAmount)); // Deduct the option floating lock amount
		} catch (FieldNotFoundException e) {
			// The failure is rethrown unchecked, so the constructor never returns a partly filled
			// object.
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Get Adjustment.
	 * 
	 * @return Adjustment
	 */
	public BigDecimal getAdjustment() {
		// Getters like this one have no null fallback and throw NullPointerException if the field
		// was never set.
		return adjustment.setScale(calcDecimal, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * Get Agent Commission.
	 * 
	 * @return Agent Commission
	 */
	public BigDecimal getAgentCommission() {
		return agentCommission.setScale(calcDecimal, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * Get BOE.
	 * 
	 * @return BOE
	 */
	public BigDecimal getBoe() {
		return boe.setScale(calcDecimal, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * Get Total.
	 * 
	 * @return Total
	 */
	public BigDecimal getTotal() {
		return total.setScale(calcDecimal, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * Get Currency Description.
	 * 
	 * @return Currency Description
	 */
	public String getCurrencyDescription() {
		return this.currencyDescription;
	}

	/**
	 * Get Commission.
	 * 
	 * @return Commission
	 */
	public BigDecimal getCommission() {
		return commission.setScale(calcDecimal, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * Get Credit.
	 * 
	 * @return Credit
	 */

	public BigDecimal getCredit() {
		BigDecimal r = this.credit;
		if (r == null) {
			r = BigDecimal.ZERO;
		}
		return r.setScale(calcDecimal, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * Get Dividend.
	 * 
	 * @return Dividend
	 */
	public BigDecimal getDividend() {
		return dividend.setScale(calcDecimal, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * Get First Name.
	 * 
	 * @return First Name
	 */
	public String getFirstName() {
		return this.firstName;
	}

	/**
	 * Get Option Floating Lock Amount.
	 * 
	 * @return Option Floating Lock Amount
	 */
	public BigDecimal getOptFloatingLockAmount() {
		BigDecimal r = this.optFloatingLockAmount;
		if (r == null) {
			r = BigDecimal.ZERO;
		}
		return r.setScale(calcDecimal, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * Get Floating P/L.
	 * 
	 * @return Floating P/L
	 */
	public BigDecimal getFloatingPL() {
		// Unlike the total computation, a null floating P/L is not treated as zero here.
		return this.floatingPL.setScale(calcDecimal, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * Get Interest.
	 * 
	 * @return Interest
	 */
	public BigDecimal getInterest() {
		return interest.setScale(calcDecimal, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * Get Last Name.
	 * 
	 * @return Last Name
	 */
	public String getLastName() {
		return this.lastName;
	}

	/**
	 * Get Lock Amount.
	 * 
	 * @return Lock Amount
	 */
	public BigDecimal getLockAmount() {
		BigDecimal r = this.lockAmount;
		if (r == null) {
			r = BigDecimal.ZERO;
		}
		return r.setScale(calcDecimal, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * Get Option Long Floating P/L.
	 * 
	 * @return Option Long Floating P/L
	 */
	public BigDecimal getOptLongFloatingPL() {
		BigDecimal r = this.optLongFloatingPL;
		if (r == null) {
			r = BigDecimal.ZERO;
		}
		return r.setScale(calcDecimal, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * Get Credited Amount (Deposit).
	 * 
	 * @return Credited Amount (Deposit)
	 */
	public BigDecimal getDeposit() {
		return deposit.setScale(calcDecimal, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * Get Margin Settlement.
	 * 
	 * @return Margin Settlement
	 */
	public BigDecimal getMarginSettlement() {
		BigDecimal r = this.marginSettlement;
		if (r == null) {
			r = BigDecimal.ZERO;
		}
		return r.setScale(calcDecimal, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * Get Debited Amount (Withdrawal).
	 * 
	 * @return Debited Amount (Withdrawal)
	 */
	public BigDecimal getWithdrawal() {
		return withdrawal.setScale(calcDecimal, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * Get Necessary Margin.
	 * 
	 * @return Necessary Margin
	 */
	public BigDecimal getNecessaryMargin() {
		return this.necessaryMargin.setScale(calcDecimal, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * Get Option NM.
	 * 
	 * @return Option NM
	 */
	public BigDecimal getOptNM() {
		BigDecimal r = this.optNM;
		if (r == null) {
			r = BigDecimal.ZERO;
		}
		return r.setScale(calcDecimal, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * Get P/L.
	 * 
	 * @return P/L
	 */
	public BigDecimal getPl() {
		return this.pl.setScale(calcDecimal, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * Get Performance Fees.
	 * 
	 * @return Performance Fees
	 */
	public BigDecimal getPerformanceFees() {
		return performanceFees.setScale(calcDecimal, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * Get Premium.
	 * 
	 * @return Premium
	 */
	public BigDecimal getPremium() {
		BigDecimal r = this.premium;
		if (r == null) {
			r = BigDecimal.ZERO;
		}
		return r.setScale(calcDecimal, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * Get Balance.
	 * 
	 * @return Balance
	 */
	public BigDecimal getBalance() {
		return balance.setScale(calcDecimal, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * Get Projected Margin.
	 * 
	 * @return Projected Margin
	 */
	public BigDecimal getProjectedMargin() {
		// Unlike the zero-defaulting getters, a missing projected margin comes back as null.
		return (projectedMargin == null) ? null : projectedMargin.setScale(calcDecimal, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * Get Settlement Limit.
	 * 
	 * @return Settlement Limit
	 */
	public BigDecimal getSettlementLimit() {
		BigDecimal r = this.settlementLimit;
		if (r == null) {
			r = BigDecimal.ZERO;
		}
		return r.setScale(calcDecimal, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * Get Option Short Binary Total (payout plus floating P/L).
	 * 
	 * @return Option Short Binary Total
	 */
	public BigDecimal getOptShortBinaryTotal() {
		BigDecimal r = this.optShortBinaryPayout;
		if (r == null) {
			r = BigDecimal.ZERO;
		}
		BigDecimal t = this.optShortBinaryFloatingPL;
		if (t == null) {
			t = BigDecimal.ZERO;
		}
		t = t.add(r);
		// Example: payout 100 and floating P/L -20.555 at 2 places give 79.445, rounded half up to
		// 79.45.
		return t.setScale(calcDecimal, BigDecimal.ROUND_HALF_UP);
	}
}
