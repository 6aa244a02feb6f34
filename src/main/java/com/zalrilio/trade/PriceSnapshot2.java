/*
 * Holds a mutable set of price values as `BigDecimal`s, plus two integer indexes. Callers fill it
 * through the setters and read the values back through the getters. Price fields stay null until
 * they are set.
 */
package com.zalrilio.trade;

import java.math.BigDecimal;

public class PriceSnapshot2 {

    private BigDecimal openPrice;

    private BigDecimal closePrice;

    /**
     * Starts at -1, which lets callers tell whether `setIndex(1, …)` has been called, provided
     * real indexes are never negative.
     */
    private int firstIndex = -1;

    /**
     * Starts at -1 until `setIndex(2, …)` stores a value.
     */
    private int secondIndex = -1;

    private BigDecimal averagePrice;

    private BigDecimal highPrice;

    private BigDecimal lowPrice;

    private BigDecimal lastPrice;

    private BigDecimal referencePrice;

    public BigDecimal getOpenPrice() {
        return openPrice;
    }

    public BigDecimal getClosePrice() {
        return closePrice;
    }

    public int getFirstIndex() {
        return firstIndex;
    }

    public int getSecondIndex() {
        return secondIndex;
    }

    public BigDecimal getAveragePrice() {
        return averagePrice;
    }

    public BigDecimal getHighPrice() {
        return highPrice;
    }

    public BigDecimal getLowPrice() {
        return lowPrice;
    }

    public BigDecimal getLastPrice() {
        return lastPrice;
    }

    public BigDecimal getReferencePrice() {
        return referencePrice;
    }

    public void setOpenPrice(BigDecimal m_openPrice) {
        openPrice = m_openPrice;
    }

    public void setClosePrice(BigDecimal m_closePrice) {
        closePrice = m_closePrice;
    }

    public void setTime(long m_time) {
    }

    /**
     * Selects the field by `id`: 1 sets `firstIndex` and 2 sets `secondIndex`. Any other id is
     * ignored without error, so `setIndex(3, 7)` leaves both fields unchanged.
     */
    public void setIndex(int id, int val) {
        switch (id) {
        case 1:
            firstIndex = val;
            break;
        case 2:
            secondIndex = val;
            break;
        default:
            break;
        }
    }

    public void setAveragePrice(BigDecimal m_averagePrice) {
        averagePrice = m_averagePrice;
    }

    public void setHighPrice(BigDecimal m_highPrice) {
        highPrice = m_highPrice;
    }

    public void setLowPrice(BigDecimal m_lowPrice) {
        lowPrice = m_lowPrice;
    }

    public void setLastPrice(BigDecimal m_lastPrice) {
        lastPrice = m_lastPrice;
    }

    public void setReferencePrice(BigDecimal m_referencePrice) {
        referencePrice = m_referencePrice;
    }
}
