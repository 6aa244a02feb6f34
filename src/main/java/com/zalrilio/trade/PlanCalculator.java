/*
 * Computes figures for a return plan over a price range. setLowerBound and setUpperBound fix the
 * range, setPlan supplies the deltas and return rate, and setSchedule supplies the period count
 * and duration type. The price methods add a delta to lowerBound and round half-up to
 * decimalPlaces. calcInterest prorates the plan rate over the scheduled periods. Units are
 * recomputed as investmentAmount divided by investment, so setInvestmentAmount must come before a
 * positive setInvestment.
 */
package com.zalrilio.trade;

import java.math.BigDecimal;
import java.math.MathContext;

public class PlanCalculator {
	private static int MONTHS_PER_YEAR = 12;
	private static int DAYS_PER_YEAR = 365;
	private static int WEEKS_PER_YEAR = 52;

	private BigDecimal upperBound;
	private BigDecimal lowerBound;
	private BigDecimal returnRate;
	private int periodSeq;

	private ReturnPlan plan;
	private StructInfo schedule;
	private BigDecimal investment;
	private BigDecimal investmentAmount;
	private BigDecimal units;
	private BigDecimal minimumAmount;

	private int decimalPlaces = 0;

	public PlanCalculator() {
		// minimumAmount has no setter and stays 0, so units are nonzero only for a positive
		// investment.
		minimumAmount = new BigDecimal("0");
		units = new BigDecimal("0");
		returnRate = new BigDecimal("0");
		periodSeq = 1;
		investment = new BigDecimal("0");

		decimalPlaces = 0;
	}
	
	public void setDecimalPlaces(int value) {
		this.decimalPlaces = value;
	}

	public BigDecimal lowerPriceAt(BigDecimal pricePercent) {
		// Subtracts the range width from lowerBound plus the delta. With bounds 100 and 110 and a
		// delta of 5, this gives 100 + 5 - 10 = 95.
		return DecimalUtil.roundHalfUp(lowerBound.add(pricePercent).subtract(upperBound.subtract(lowerBound)), decimalPlaces);
	}

	public BigDecimal upperPriceAt(BigDecimal pricePercent) {
		// Adds the range width to lowerBound plus the delta. With bounds 100 and 110 and a delta
		// of 5, this gives 115.
		return DecimalUtil.roundHalfUp(lowerBound.add(pricePercent).add(upperBound.subtract(lowerBound)), decimalPlaces);
	}

	public ReturnPlan getPlan() {
		return plan;
	}

	public StructInfo getSchedule() {
		return schedule;
	}

	public int getUbSeq() {
		return plan.getUbSeq();
	}

	public BigDecimal getLowerPrice() {
		return priceAt(plan.getUbDelta());
	}

	public int getLbSeq() {
		return plan.getLbSeq();
	}

	public BigDecimal getUpperPrice() {
		return priceAt(plan.getLbDelta());
	}

	public BigDecimal getUpperBound() {
		return upperBound;
	}

	public BigDecimal getLowerBound() {
		return lowerBound;
	}

	public BigDecimal calcInterest(int decimal) {
		// Interest = Investment Amount * (ReturnRate / 100) * N / (PeriodsPerYear).
		BigDecimal rr = DecimalUtil.truncate(returnRate, plan.getReturnRateDecimal());
		// The rate is first truncated to the plan's returnRateDecimal places. Division by 100
		// always terminates, so no rounding mode is needed. Example: 10000 at 5.25 gives 525; with
		// periodSeq 3 and monthly periods, 525 × 3 / 12 = 131.25.
		BigDecimal y = this.investmentAmount.multiply(rr).divide(new BigDecimal("100"));
		y = y.multiply(new BigDecimal(periodSeq + ""));
		// ROUND_HALF_DOWN rounds an exact half toward zero, so 0.125 at two places becomes 0.12.
		y = y.divide(new BigDecimal(getPeriodsPerYear() + ""), decimal, BigDecimal.ROUND_HALF_DOWN);
		return y;
	}

	public BigDecimal getUnits() {
		return units;
	}

	public BigDecimal getReturnRate() {
		return returnRate;
	}

	public BigDecimal getInvestmentAmount() {
		return investmentAmount;
	}

	public BigDecimal getRange() {
		return upperBound.subtract(lowerBound);
	}

	// Obtains price at specified delta above lower bound price.
	public BigDecimal priceAt(BigDecimal pricePercent) {
		return DecimalUtil.roundHalfUp(lowerBound.add(pricePercent), decimalPlaces);
	}

	public int getPeriodsPerYear() {
		// A missing schedule or an unrecognised duration type counts as monthly (12). Y gives 1, W
		// gives 52 and D gives 365.
		int RET = MONTHS_PER_YEAR;
		if (schedule != null) {
			if (schedule.getDurationType().equalsIgnoreCase("Y")) {
				RET = 1;
			} else if (schedule.getDurationType().equalsIgnoreCase("M")) {
				RET = MONTHS_PER_YEAR;
			} else if (schedule.getDurationType().equalsIgnoreCase("W")) {
				RET = WEEKS_PER_YEAR;
			} else if (schedule.getDurationType().equalsIgnoreCase("D")) {
				RET = DAYS_PER_YEAR;
			}
		}
		return RET;
	}

	// Checks whether or not spot is in range (start upper, end lower).
	// Excludes lower and upper bounds.

	public boolean isInRange(BigDecimal s, BigDecimal e) {
		BigDecimal lp = lowerPriceAt(s);
		BigDecimal up = upperPriceAt(e);
		// Both computed prices must lie strictly inside the bounds, and lp must exceed up. With
		// bounds 100 and 110, that needs s > 10, e < 0 and s > e + 20.
		boolean RET = (lowerBound.compareTo(lp) < 0) && (upperBound.compareTo(up) > 0);
		if (RET) {
			RET = lp.compareTo(up) > 0;
		}
		return RET;
	}

	// Checks whether or not spot is currently in range.

	public boolean isInRangeNow() {
		return isInRange(plan.getUbDelta(), plan.getLbDelta());
	}

	// Resets return rate.
	public void resetReturnRate() {
		returnRate = new BigDecimal("0");
	}

	public void setPlan(ReturnPlan value) {
		plan = value;
		// A null plan resets the rate to zero, but getUbSeq, calcInterest and the other methods
		// that read plan then throw NullPointerException.
		returnRate = (value == null) ? new BigDecimal("0") : value.getReturnRate();
	}

	public void setSchedule(StructInfo value) {
		schedule = value;
		// The value is dereferenced, so null throws. periodSeq becomes the N multiplier in
		// calcInterest.
		periodSeq = schedule.getPeriodDuration(); // Per period.
	}

	public void setUpperBound(BigDecimal value) {
		upperBound = value;
	}

	public void setLowerBound(BigDecimal value) {
		lowerBound = value;
	}

	// investment * unit = investmentAmount

	// Set investment (unit cost). Recalculate the units.
	public void setInvestment(BigDecimal value) {
		investment = value;
		// Units are zero unless the cost exceeds minimumAmount. The divide throws
		// NullPointerException before investmentAmount is set.
		units = (value.compareTo(minimumAmount) > 0) ? investmentAmount.divide(value, MathContext.DECIMAL128) : new BigDecimal("0");
	}

	// Set Investment amount (margin). Recalculate the units.
	public void setInvestmentAmount(BigDecimal value) {
		investmentAmount = value;
		// For example, 1000 with an investment of 25 gives 40 units. DECIMAL128 bounds
		// non-terminating quotients such as 1000 / 3, which an unbounded divide would reject.
		units = (investment.compareTo(minimumAmount) > 0) ? investmentAmount.divide(investment, MathContext.DECIMAL128) : new BigDecimal("0");
	}
}
