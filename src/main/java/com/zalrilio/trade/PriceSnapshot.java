/*
 * Captures one pricing result from a tagged Record: price, premium values, markups, exchange
 * rates, payout rate, delta, vega, volatility, a timestamp and a hash. Most values are optional,
 * left null or -1 when absent, and some are kept only as groups. A constructor flag decides
 * whether delta, vega and volatility end up from guarded or unguarded reads.
 */
package com.zalrilio.trade;

import com.zalrilio.i.tagged.FieldNotFoundException;
import com.zalrilio.i.tagged.Record;
import java.io.Serializable;
import java.math.BigDecimal;

public class PriceSnapshot implements Serializable {
    private int calcDecimal;
    private BigDecimal price;
    private BigDecimal optPremium;
    private BigDecimal floatingPL;
    private BigDecimal payoutRate;
    private BigDecimal outDelta;
    private BigDecimal outVega;
    private BigDecimal outVolatility;
    private BigDecimal rawOptPremium;
    private BigDecimal markupPct1;
    private BigDecimal markupPct2;
    private BigDecimal markupPct3;
    private BigDecimal exchangeRate1;
    private BigDecimal exchangeRate2;
	private long timestamp;
	private int premiumTimeHash;

	/**
	 * Passes false, so this form always takes the unguarded reads of delta, vega and volatility.
	 */
	public PriceSnapshot(Record rec) throws FieldNotFoundException {
		this(rec, false);
	}

	public PriceSnapshot(Record rec, boolean reloadVolDeltVega) throws FieldNotFoundException {
        if (rec.hasField("dtOptionExpiryTrade")) {
            rec.getDate("dtOptionExpiryTrade");
        }
        // read but not kept
        int optionType = rec.hasField("nOptionType") ? rec.getInteger("nOptionType").intValue() : -1;
        int strategy = rec.hasField("nStrategy") ? rec.getInteger("nStrategy").intValue() : -1;

        // -1 stands for a missing nCalcDecimal, and price stays null when numPrice is absent.
        calcDecimal = rec.hasField("nCalcDecimal") ? rec.getInteger("nCalcDecimal").intValue() : -1;
        price = rec.hasField("numPrice") ? rec.getBigDecimal("numPrice") : null;
        if (rec.hasField("numSettlePrice")) {
            rec.getBigDecimal("numSettlePrice");
        }
        optPremium = rec.hasField("numOptPremium") ? rec.getBigDecimal("numOptPremium") : null;
        floatingPL = rec.hasField("numFloatingPL") ? rec.getBigDecimal("numFloatingPL") : null;
        payoutRate = rec.hasField("numPayoutRate") ? rec.getBigDecimal("numPayoutRate") : null;
        outDelta = rec.hasField("numOutDelta") ? rec.getBigDecimal("numOutDelta") : null;
        outVega = rec.hasField("numOutVega") ? rec.getBigDecimal("numOutVega") : null;
        outVolatility = rec.hasField("numOutVolity") ? rec.getBigDecimal("numOutVolity") : null;
        // The three are read as a group: if numOptPremiumRaw and numMarkupPct1 are present but
        // numMarkupPct2 is not, all three stay null.
        if (rec.hasField("numOptPremiumRaw") && rec.hasField("numMarkupPct1") && rec.hasField("numMarkupPct2")) {
            rawOptPremium = rec.getBigDecimal("numOptPremiumRaw");
            markupPct1 = rec.getBigDecimal("numMarkupPct1");
            markupPct2 = rec.getBigDecimal("numMarkupPct2");
        }
        // Same all-or-nothing rule for the third markup and both exchange rates.
        if (rec.hasField("numMarkupPct3") && rec.hasField("numExchangeRate1") && rec.hasField("numExchangeRate2")) {
            markupPct3 = rec.getBigDecimal("numMarkupPct3");
            exchangeRate1 = rec.getBigDecimal("numExchangeRate1");
            exchangeRate2 = rec.getBigDecimal("numExchangeRate2");
        }
		// With false, the three values are read again without a hasField check, replacing the
		// guarded results above; only with true does a missing field leave null.
		if (!reloadVolDeltVega) {
	        outDelta = rec.getBigDecimal("numOutDelta");
	        outVega = rec.getBigDecimal("numOutVega");
	        outVolatility = rec.getBigDecimal("numOutVolity");	
		}
		// Both values are taken together: if either field is missing, both become -1, even when
		// the other was present.
		if (rec.hasField("nTimestamp") && rec.hasField("nPremiumTimeHash"))					{
			this.timestamp = rec.getLong("nTimestamp").longValue();
			this.premiumTimeHash = rec.getInteger("nPremiumTimeHash").intValue();
		}
		else	{
			this.timestamp = -1;
			this.premiumTimeHash = -1;
		}
    }

    /**
     * Null unless numMarkupPct3 and both exchange rates were all present.
     */
    public BigDecimal getExchangeRate1() {
        return exchangeRate1;
    }

    public BigDecimal getExchangeRate2() {
        return exchangeRate2;
    }

    public BigDecimal getFloatingPL() {
        return floatingPL;
    }

    public BigDecimal getMarkupPct1() {
        return markupPct1;
    }

    public BigDecimal getMarkupPct2() {
        return markupPct2;
    }

    public BigDecimal getMarkupPct3() {
        return markupPct3;
    }

    public BigDecimal getOptPremium() {
        return optPremium;
    }

    /**
     * Null unless numOptPremiumRaw and the first two markups were all present.
     */
    public BigDecimal getRawOptPremium() {
        return rawOptPremium;
    }

    public BigDecimal getOutDelta() {
        return outDelta;
    }

    public BigDecimal getOutVega() {
        return outVega;
    }

    public BigDecimal getOutVolatility() {
        return outVolatility;
    }

    public BigDecimal getPayoutRate() {
        return payoutRate;
    }

    public BigDecimal getPrice() {
        return price;
    }

	public int getPremiumTimeHash()	{
		return this.premiumTimeHash;
	}

	public long getTimestamp()	{
		return this.timestamp;
	}

	public int getCalcDecimal()	{
		return this.calcDecimal;
	}
}
