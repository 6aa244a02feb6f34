/*
 * Groups trades by market code and works out the margin they require. addTrade keeps, for each
 * market code, the outstanding size summed per side and the list of trades. computeValue and
 * computeValueWithPricing read those for one product: when both sides are non-zero they pair long
 * and short lots, charge each paired quantity twice at the higher of two rates, then charge what
 * is left on the larger side at a single rate. Otherwise each trade is charged alone. The two
 * differ in where rates come from: product and lot fields, or OrderCalculator.calcMarginRange.
 */
package com.zalrilio.client;

import com.zalrilio.quote.QuoteEntry;
import com.zalrilio.trade.BranchInfo;
import com.zalrilio.trade.Currency;
import com.zalrilio.trade.ProductInfo;
import com.zalrilio.trade.TradeRecord;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class TradeAggregator {	
	/* Hashmap: Key = Market ID; value = {total size of side 0, total size of side 1} */
	public HashMap<Integer, BigDecimal[]> totals = new HashMap<Integer, BigDecimal[]>();
	/*Hashmap: Key = Market ID; value = Trades */
	public HashMap<Integer, ArrayList<TradeRecord>> tradesByKey = new HashMap<Integer, ArrayList<TradeRecord>>();
	
	/**
	 * Builds a new Lot for each trade whose style equals s and sorts them by ascending value, so
	 * pairing changes only these lots and never the trades.
	 */
	private List<Lot> lotsForSide(List<TradeRecord> trades, int s) {
		List<Lot> r = new ArrayList<Lot>();
		
		for (TradeRecord tr : trades) { 
			if (tr.getStyle().intValue() == s) {
				r.add(new Lot(tr, s));
			}
		}
		Collections.sort(r, new ValueComparator());
		return r;
	}
	
	public void addTrade(TradeRecord tr) {
		// getSide2 must be 0 or 1, since it indexes the two-element totals array. Example: adding
		// sizes 5 on side 0 and then 3 on side 1 gives {5, 3}.
		int key = tr.getMarketCode();
		if (totals.containsKey(key)) {
			BigDecimal[] t = totals.get(key);
			t[tr.getSide2()] = t[tr.getSide2()].add(tr.getOutstandingSize());
		} else {
			BigDecimal[] t = new BigDecimal[2];
			t[0] = t[1] = BigDecimal.ZERO;
			t[tr.getSide2()] = tr.getOutstandingSize();
			totals.put(key, t);
		}
		
		if (tradesByKey.containsKey(key)) {
			tradesByKey.get(key).add(tr);
		} else {
			ArrayList<TradeRecord> trades = new ArrayList<TradeRecord>();
			trades.add(tr);
			tradesByKey.put(key, trades);
		}
	}
	
	public BigDecimal computeValueWithPricing(ProductInfo pi, Currency ccy, BranchInfo branch, List<QuoteEntry> quotes, ClientSession logger) {

		BigDecimal reqMargin = new BigDecimal("0");

		int key = pi.getMarketCode();
		List<TradeRecord> trades = tradesByKey.get(key);
		BigDecimal[] s = totals.get(key);
		// A market code never passed to addTrade gives null here and throws NullPointerException.
		// b and a are the side totals and m is the smaller one, the quantity that can be hedged;
		// totals of {5, 3} give m = 3.
		BigDecimal b = s[0], a = s[1], m = BigDecimal.ZERO;
		if (b.compareTo(a) < 0) {
			m = b;
		} else {
			m = a;
		}
		BigDecimal net = (b.compareTo(a) >= 0 ? b.subtract(m) : a.subtract(m));
		// With one side at zero nothing can be hedged, so the else branch charges each trade
		// alone.
		if (m.compareTo(BigDecimal.ZERO) != 0) {
			List<Lot> long_lots = lotsForSide(trades, 0);
			List<Lot> short_lots = lotsForSide(trades, 1);

			// quantity hedged so far
			BigDecimal h = new BigDecimal("0");

			for (int i = 0; i < long_lots.size(); i++) {
				Lot buyLot = long_lots.get(i);
				if (buyLot.remaining.compareTo(BigDecimal.ZERO) > 0) {
					// Exhausted sell lots are not skipped; pairing with one gives a quantity of
					// zero and adds nothing.
					for (int j = 0; j < short_lots.size(); j++) {
						Lot sellLot = short_lots.get(j);
						BigDecimal lv= new BigDecimal("0");
						BigDecimal sv= new BigDecimal("0");
						
						// Hedge rates are element 1 of the one-unit range for side 0 and for side
						// 1, computed again for every pair; the leftover rate below uses element
						// 0.
						BigDecimal[] lvRange = OrderCalculator.calcMarginRange(key, new BigDecimal("1"), 0, pi, branch, ccy, quotes, false, logger, false);
						lv = lvRange[1];
						
						BigDecimal[] svRange = OrderCalculator.calcMarginRange(key, new BigDecimal("1"), 1, pi, branch, ccy, quotes, false, logger, false);
						sv = svRange[1];
						
						BigDecimal quantity = new BigDecimal("0");
						BigDecimal lvv =lv;
						BigDecimal svv =sv;
						// The pair hedges the smaller of the two remaining quantities.
						quantity = buyLot.remaining.compareTo(sellLot.remaining) <= 0 ? 
								buyLot.remaining : sellLot.remaining; 
						
						// a hedged pair is charged twice at the higher of the two rates
						reqMargin = reqMargin.add((lvv.compareTo(svv) > 0 ? lvv : svv).multiply(quantity).multiply(new BigDecimal("2")));
					 
						h = h.add(quantity);

						buyLot.remaining = buyLot.remaining.subtract(quantity);
						sellLot.remaining = sellLot.remaining.subtract(quantity);
						
						// Moves on to the next buy lot once this one is used up, but only when the
						// long rate is the higher one.
						if (lvv.compareTo(svv) > 0 && buyLot.remaining.compareTo(BigDecimal.ZERO) <= 0){
							break;
						}
				
					}
					// Stops once the hedged quantity reaches m. Example: a long lot of 5 against
					// short lots of 2 and 1 hedges 2 and then 1, h reaches 3, and 2 units stay on
					// the long lot.
					if (h.compareTo(m) >= 0) {
						break;
					}
				}
			}

			BigDecimal price;
			
			// the unhedged remainder lies on the larger side
			if (b.compareTo(a) > 0) {
				price = new BigDecimal("0");
				price = OrderCalculator.calcMarginRange(key, new BigDecimal("1"), 0, pi, branch, ccy, quotes, false, logger, false)[0];
			
				// Pointing short_lots at the long lots lets one loop charge the larger side's
				// leftovers; in the example the 2 remaining long units cost price times 2.
				short_lots = long_lots;		
			} else {
				price = OrderCalculator.calcMarginRange(key, new BigDecimal("1"), 1, pi, branch, ccy, quotes, false, logger, false)[0];
			}
			
			for (int i = 0; i < short_lots.size(); i++) {
				if (short_lots.get(i).remaining.compareTo(BigDecimal.ZERO) > 0) {					
					BigDecimal marginValue = price.multiply(short_lots.get(i).remaining);
					
					if (marginValue == null) {
						marginValue = BigDecimal.ZERO;
					}
					reqMargin = reqMargin.add(marginValue);
				}
			}	
			
		} else {
			for (TradeRecord trade : trades) {
				
				BigDecimal singleRequiredMargin = new BigDecimal("0");	
								
				// Each trade costs element 0 of its own style's range times its outstanding size.
				BigDecimal[] singleMarginRange = OrderCalculator.calcMarginRange(key, new BigDecimal("1"), trade.getStyle(), pi, branch, ccy, quotes, false, logger, false);
				singleRequiredMargin = singleMarginRange[0];
				
				BigDecimal marginValue = (singleRequiredMargin.multiply(trade.getOutstandingSize()));
				
				if (marginValue == null) {
					marginValue = BigDecimal.ZERO;
				}
				
				reqMargin = reqMargin.add(marginValue);
			}
		}
		
		return reqMargin;
		
	}
	
	/**
	 * Uses the same pairing as computeValueWithPricing, but takes its rates from the product and
	 * from lot fields.
	 */
	public BigDecimal computeValue(ProductInfo pi) {
		BigDecimal reqMargin = new BigDecimal("0");
		
		int key = pi.getMarketCode();
		List<TradeRecord> trades = tradesByKey.get(key);
		BigDecimal[] s = totals.get(key);
		BigDecimal b = s[0], a = s[1], m = BigDecimal.ZERO;
		if (b.compareTo(a) < 0) {
			m = b;
		} else {
			m = a;
		}
		BigDecimal net = (b.compareTo(a) >= 0 ? b.subtract(m) : a.subtract(m));
		if (m.compareTo(BigDecimal.ZERO) != 0) {
			List<Lot> long_lots = lotsForSide(trades, 0);
			List<Lot> short_lots = lotsForSide(trades, 1);

			// quantity hedged so far
			BigDecimal h = new BigDecimal("0");

			for (int i = 0; i < long_lots.size(); i++) {
				Lot buyLot = long_lots.get(i);
				if (buyLot.remaining.compareTo(BigDecimal.ZERO) > 0) {
					for (int j = 0; j < short_lots.size(); j++) {
						Lot sellLot = short_lots.get(j);
						BigDecimal lv= new BigDecimal("0");
						BigDecimal sv= new BigDecimal("0");
						
						// Margin types 0, 1, 3 and 4 use the product's day hedge margin for both
						// sides, and types 2, 5, 6 and 7 use each lot's value; any other type
						// leaves both rates at zero.
						if (pi.getMarginType().intValue() == 0
								|| pi.getMarginType().intValue() == 1
								|| pi.getMarginType().intValue() == 3
								|| pi.getMarginType().intValue() == 4) {					
							lv = pi.getDayHedgeMargin();
							sv = pi.getDayHedgeMargin();
						} else if (pi.getMarginType().intValue() == 2
								|| pi.getMarginType().intValue() == 5
								|| pi.getMarginType().intValue() == 6
								|| pi.getMarginType().intValue() == 7) {
							lv = buyLot.value;
							sv = sellLot.value;
						}
						
						BigDecimal quantity = new BigDecimal("0");
						BigDecimal lvv =lv;
						BigDecimal svv =sv;
						quantity = buyLot.remaining.compareTo(sellLot.remaining) <= 0 ? 
								buyLot.remaining : sellLot.remaining;
						
						// a hedged pair is charged twice at the higher of the two rates
						reqMargin = reqMargin.add((lvv.compareTo(svv) > 0 ? lvv : svv).multiply(quantity).multiply(new BigDecimal("2")));
					 
						h = h.add(quantity);

						buyLot.remaining = buyLot.remaining.subtract(quantity);
						sellLot.remaining = sellLot.remaining.subtract(quantity);
						
						if (lvv.compareTo(svv) > 0 && buyLot.remaining.compareTo(BigDecimal.ZERO) <= 0){
							break;
						}
				
					}
					if (h.compareTo(m) >= 0) {
						break;
					}
				}
			}

			// the unhedged remainder lies on the larger side
			if (b.compareTo(a) > 0) {
				short_lots = long_lots;
			} 
			for (int i = 0; i < short_lots.size(); i++) {
				if (short_lots.get(i).remaining.compareTo(BigDecimal.ZERO) > 0) {		
					
					// A leftover lot is charged at its own limit, or at the product's day margin
					// when its limit is null.
					BigDecimal marginValue = ((short_lots.get(i).limit != null ? short_lots.get(i).limit : pi.getDayMargin())
							.multiply(short_lots.get(i).remaining));
					
					if (marginValue == null) {
						marginValue = BigDecimal.ZERO;
					}
					reqMargin = reqMargin.add(marginValue);
				}
			}	
			
		} else {
			for (TradeRecord trade : trades) {
				
				BigDecimal singleRequiredMargin = new BigDecimal("0");	
								
				// The margin types are grouped as above: the day margin, or the trade's strike
				// value, which stays zero when it is null; other types add nothing.
				if (pi.getMarginType().intValue() == 0
						|| pi.getMarginType().intValue() == 1
						|| pi.getMarginType().intValue() == 3
						|| pi.getMarginType().intValue() == 4) {
					singleRequiredMargin = pi.getDayMargin();
				} else if (pi.getMarginType().intValue() == 2
						|| pi.getMarginType().intValue() == 5
						|| pi.getMarginType().intValue() == 6
						|| pi.getMarginType().intValue() == 7) {
					singleRequiredMargin = trade.getStrikeValue() != null ? trade.getStrikeValue() : singleRequiredMargin;
				}
				
				BigDecimal marginValue = (singleRequiredMargin.multiply(trade.getOutstandingSize()));
				
				if (marginValue == null) {
					marginValue = BigDecimal.ZERO;
				}
				
				reqMargin = reqMargin.add(marginValue);
			}
		}
		
		return reqMargin;
		
	}
	
/**
 * Orders lots by value ascending and returns -1 when the first lot's value is null, placing it
 * before a lot that has a value.
 */
class ValueComparator implements Comparator<Lot>  {

	@Override
	public int compare(Lot arg0, Lot arg1) {
		if (arg0.value == null) {
			return  -1;
		} else if (arg1.value == null) {
			return 1;
		}
		
		if (arg0.value.compareTo(arg1.value) > 0) {
			return 1;
		} else if (arg0.value.compareTo(arg1.value) < 0) {
			return -1;
		}
		return 0;
	}
	
}

/**
 * Working copy of one trade for pairing: remaining starts at the outstanding size and drops as
 * quantities are hedged, original keeps the starting size, limit holds the strike value and value
 * holds the vega.
 */
private class Lot {
	public BigDecimal limit;
	public BigDecimal value;
	public BigDecimal original;
	public BigDecimal remaining;
	
	public Lot(TradeRecord t, int s) {
		s = t.getSide2();
		limit = t.getStrikeValue();
		value = t.getVega();
		// Lot quantities are taken from getOutstandingSize, and pairing counts in that unit.
		remaining = original = t.getOutstandingSize();
	}
}
}
