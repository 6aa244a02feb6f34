/*
 * Computes profit figures for trades from live quotes, caches them per trade and rolls them up
 * into per-account totals for listeners. Session callbacks (onSnapshot, onClose) call refresh.
 * Refresh matches each quote to trades by market code and gets or creates a PriceSnapshot2 row per
 * trade id through getOrCreateRow and resolvePrice. It recomputes a row in calcOpen (via
 * calcProfit) or calcClosed only when the quote or its conversion rates moved. When anything
 * changed, reset zeroes the totals of the affected accounts, they are rebuilt from the rows, and
 * order listeners are notified. Rows and totals are written under dataLock's write lock, the
 * pending flag sits under refreshLock, and notifyLock serializes listener calls.
 */
package com.zalrilio.ui.util;

import android.util.Log;

import com.zalrilio.client.OrderCalculator;
import com.zalrilio.core.GrowableList;
import com.zalrilio.trade.listener.SessionListener;
import com.zalrilio.quote.QuoteEntry;
import com.zalrilio.quote.QuoteRecord;
import com.zalrilio.trade.BranchInfo;
import com.zalrilio.trade.ClientAccount;
import com.zalrilio.trade.Currency;
import com.zalrilio.trade.CurrencyTable;
import com.zalrilio.trade.ExecutionRecord;
import com.zalrilio.trade.FxSymbols;
import com.zalrilio.trade.MatrixPL;
import com.zalrilio.trade.PriceSnapshot2;
import com.zalrilio.trade.ProductInfo;
import com.zalrilio.trade.TradeRecord;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Registered for session callbacks in the constructor; dispose removes the registration.
 */
public class PlCalculator implements SessionListener
{

	/**
	 * One row per trade id, kept across refreshes. averagePrice holds the profit, or the fee for
	 * closed-list trades, and referencePrice the last quote applied. openPrice and closePrice hold
	 * the conversion rates last applied, and highPrice and lowPrice the fresh rates fetched for
	 * the current pass, which are cleared once a recalculation uses them.
	 */
	private HashMap<Long, PriceSnapshot2> rowsByOrderId;
	/**
	 * Per-account sum, keyed by client code, of the row profits of open or pending trades.
	 */
	private HashMap<String, BigDecimal> positionTotals;
	/**
	 * Per-account sum of the fees of settled trades whose side2 is 0.
	 */
	private HashMap<String, BigDecimal> realizedTotals = new HashMap<String, BigDecimal>();
	/**
	 * Per-account sum of the fees of settled trades with order type 8 and side2 1.
	 */
	private HashMap<String, BigDecimal> feeTotals = new HashMap<String, BigDecimal>();
	/**
	 * Per-account sum of the row lastPrice of settled trades.
	 */
	private HashMap<String, BigDecimal> holdingTotals = new HashMap<String, BigDecimal>();
	private boolean pending = false;
	/**
	 * Held for a whole notification pass, so two refreshes never interleave their listener
	 * callbacks.
	 */
	private Object notifyLock = new Object();

	private FEControlManager context;

	/**
	 * refresh and reset write the rows and totals under the write lock; getPositionPl and
	 * getOrderProfit read under the read lock.
	 */
	private ReentrantReadWriteLock dataLock = new ReentrantReadWriteLock();
	private ReentrantReadWriteLock.ReadLock dataReadLock = dataLock.readLock();
	private ReentrantReadWriteLock.WriteLock dataWriteLock = dataLock.writeLock();

	private ReentrantReadWriteLock refreshLock = new ReentrantReadWriteLock();
	private ReentrantReadWriteLock.ReadLock refreshReadLock = refreshLock.readLock();
	private ReentrantReadWriteLock.WriteLock refreshWriteLock = refreshLock.writeLock();

	/**
	 * The maps must exist before reset(null), which clears them and seeds zeros for each trading
	 * account; only after that is this object registered for session callbacks.
	 */
	public PlCalculator(FEControlManager context)
	{
		this.context = context;
		this.rowsByOrderId = new HashMap<Long, PriceSnapshot2>();
		this.positionTotals = new HashMap<String, BigDecimal>();
		reset(null);
		context.getTradingSettings().addListener(this);
	}

	/**
	 * Recomputes an open trade's profit only when the quote's high price differs from the last one
	 * applied, or when a freshly fetched conversion rate differs from the applied one. It returns
	 * whether the row changed. A null referencePrice marks a row never computed, so the first pass
	 * always recalculates.
	 */
	private boolean calcOpen(TradeRecord trade, PriceSnapshot2 row, BigDecimal timeHigh, BigDecimal timeLow)
	{
		boolean changed = false;
		BigDecimal avg;
		if ((row.getReferencePrice() == null || row.getReferencePrice().compareTo(timeHigh) != 0)
			|| (row.getHighPrice() != null && row.getOpenPrice().compareTo(row.getHighPrice()) != 0)
			|| (row.getLowPrice() != null && row.getClosePrice().compareTo(row.getLowPrice()) != 0))
		{
				avg =
					calcProfit(trade.getMarketCode(),
						trade.getOutstandingSize(),
						trade.getSide2(),
						trade.getOpenPrice(),
						timeHigh,
						timeLow,
						context.findProduct(trade.getClientCode(), trade.getMarketCode()),
						context.getSessionInfo(),
						context.getAgentInfo(),
						context.getTradingSettings().getQuoteRows(),
						context.getAgentInfo().getDecimals(), 
						row.getHighPrice(), 
						row.getLowPrice(), 
						trade.getUnitContractSize());
	
				row.setAveragePrice(avg);
			
			// Records the quote and rates just used and clears the fresh ones, so the next pass
			// compares against these values.
			row.setReferencePrice(timeHigh);
			row.setOpenPrice(row.getHighPrice());
			row.setClosePrice(row.getLowPrice());
			row.setHighPrice(null);
			row.setLowPrice(null);
			// New rows enter the map only here, once computed; getOrCreateRow does not store them.
			rowsByOrderId.put(trade.getId(), row);
			changed = true;
		}

		return changed;
	}

	/**
	 * Uses the same change test as calcOpen. Here the row's profit is the trade's fee, and
	 * lastPrice holds a strike-based loss converted into the agent currency.
	 */
	private boolean calcClosed(TradeRecord trade, PriceSnapshot2 row, BigDecimal timeHigh, BigDecimal timeLow)
	{

		boolean changed = false;
		if ((row.getReferencePrice() == null || row.getReferencePrice().compareTo(timeHigh) != 0)
			|| (row.getHighPrice() != null && row.getOpenPrice().compareTo(row.getHighPrice()) != 0)
			|| (row.getLowPrice() != null && row.getClosePrice().compareTo(row.getLowPrice()) != 0))
		{
			
			BigDecimal lastPrice = BigDecimal.ZERO;

			BigDecimal diff;
			BigDecimal multiplier;
			
			// When side2 and strategy are both 0 or both 1, the low price falling under the strike
			// counts. Example: strike 100, timeLow 98, size 2, unit size 1000 gives (98 - 100) * 2
			// * 1000 = -4000.
			if ((trade.getSide2().intValue() == 0 && trade.getStrategy().intValue() == 0)
					|| (trade.getSide2().intValue() == 1 && trade.getStrategy().intValue() == 1))
			{				
				if (timeLow.compareTo(trade.getStrikePrice()) < 0)
				{
					diff = timeLow.subtract(trade.getStrikePrice());		
					diff = diff.multiply(trade.getOutstandingSize());
					multiplier = new BigDecimal(trade.getUnitContractSize());
					lastPrice = diff.multiply(multiplier); 
                }
			}
			else
			{
				// For the other combinations, the high price rising above the strike counts.
				// Example: strike 100, timeHigh 103, size 1, unit size 500 gives (100 - 103) * 1 *
				// 500 = -1500.
				if (timeHigh.compareTo(trade.getStrikePrice()) > 0)
				{
					diff = trade.getStrikePrice().subtract(timeHigh);		
					diff = diff.multiply(trade.getOutstandingSize());
					multiplier = new BigDecimal(trade.getUnitContractSize());
					lastPrice = diff.multiply(multiplier); 
				}
			}
			
			// A price that did not cross the strike leaves zero, and conversion is skipped.
			if (lastPrice.compareTo(BigDecimal.ZERO) != 0)
			{
				if (context.getAgentInfo().equals(CurrencyTable.idr))
				{
					// An IDR agent multiplies by the session's USD/IDR rate, or by 1 when that
					// rate is missing.
					lastPrice = lastPrice.multiply(context.getSessionInfo().getUsdIdrRate() != null ? context.getSessionInfo().getUsdIdrRate() : BigDecimal.ONE);
				}
				
				ProductInfo thisProduct = context.findProduct(trade.getClientCode(), trade.getMarketCode());
				if (thisProduct != null)
				{
					int quoteScheme = 0;
					if (thisProduct.getDecimal() != null)
						quoteScheme = thisProduct.getDecimal();
					
					int decimal = 3;
					if (thisProduct.getPipette() != null)
						decimal = thisProduct.getPipette();

					// The matrix is keyed by agent id plus either the product's pipette (when its
					// decimal scheme is 1) or the market code. When the product leaves them null,
					// the scheme defaults to 0 and the pipette to 3.
					MatrixPL matrix =  context.getPriceHistory(context.getAgentInfo().getId(), quoteScheme == 1 ? decimal : 0, quoteScheme == 1 ? 0 : trade.getMarketCode());
					if (matrix != null && matrix.getOperator1() > 0)
					{
						// Conversion goes through double using the fresh rates set by
						// getOrCreateRow. The second operator runs only after the first is set.
						lastPrice = new BigDecimal(applyRate(lastPrice.doubleValue(), matrix.getOperator1(), row.getHighPrice().doubleValue()));
						if (matrix.getOperator2() > 0)
							lastPrice = new BigDecimal(applyRate(lastPrice.doubleValue(), matrix.getOperator2(), row.getLowPrice().doubleValue()));
					}
					
				}
			}

			row.setAveragePrice(trade.getFee());
			// Rounded half-up to the agent currency's decimal places.
			row.setLastPrice(lastPrice.setScale(context.getAgentInfo().getDecimals(), RoundingMode.HALF_UP)); //last price
			row.setReferencePrice(timeHigh);
			row.setOpenPrice(row.getHighPrice());
			row.setClosePrice(row.getLowPrice());
			row.setHighPrice(null);
			row.setLowPrice(null);
			rowsByOrderId.put(trade.getId(), row);
			changed = true;
		}

		return changed;
	}

	/**
	 * Operator 1 multiplies, operator 2 divides, and any other value returns the input unchanged.
	 * For example, 100 with operator 2 and rate 1.25 gives 80.
	 */
	private double applyRate(Double preRate, int operator, double rate)
	{
		if (operator == 1)
		{
			preRate = preRate * rate;
		}
		else if (operator == 2)
		{
			preRate = preRate / rate;
		}
		return preRate;
	}

	/**
	 * Finds the conversion rate for marketId, where 0 stands for the trade's own market.
	 */
	private BigDecimal resolvePrice(boolean isStream, 
		TradeRecord trade, 
		int marketId, 
		QuoteRecord quote, 
		Map<String, QuoteRecord> quoteMap)
	{

		BigDecimal thisPrice = null;

		if (marketId == 0)
		{
			marketId = trade.getMarketCode();
		}

		// Stream prices are looked up when realtime rates are on, or for the trade's own market.
		if (isStream || marketId == trade.getMarketCode())
		{
			// Flag "I" takes the price from the account setting of the trade's market: its amount
			// when its session id matches, otherwise its fee when its side matches.
			if (quote.getFlag().equals("I"))
			{
				ExecutionRecord request = context.getAccountSetting(trade
						.getMarketCode());
				if (request != null && request.getSessionId() == marketId)
				{
					thisPrice = request.getAmount();
				}
				else if (request != null && request.getSide() == marketId)
				{
					thisPrice = request.getFee();
				}
			}
			else if (quoteMap.containsKey(context.findProductParam(marketId)
					.getCode()))
			{
				QuoteRecord thisQuote = quoteMap.get(context.findProductParam(marketId)
						.getCode());
				thisPrice = new BigDecimal(thisQuote.getName());
			}
		}

		// Without realtime rates the session table always wins, even over a price found above.
		// With realtime rates it is only the fallback when nothing was found.
		if (!isStream || thisPrice == null)
		{
			thisPrice =
				priceByType(marketId,
						context.getSessionInfo(),
						context.getAgentInfo());
		}

		return thisPrice;

	}

	/**
	 * Maps a currency-pair market id to the matching rate in the session info. An id that matches
	 * no branch returns null.
	 */
	private BigDecimal priceByType(int marketId, BranchInfo sessionInfo, Currency balanceInfo)
	{
		BigDecimal thisPrice = null;
		Throwable lastError = null;
		if (marketId == FxSymbols.usdJpy.getId())
		{
			// USD/JPY returns getUsdRate for a JPY balance and getJpyRate for any other.
			thisPrice =
				(balanceInfo.equals(CurrencyTable.jpy)
					? sessionInfo.getUsdRate()
					: sessionInfo.getJpyRate());
		}
		else if (marketId == FxSymbols.chfJpy.getId())
		{
			thisPrice = sessionInfo.getChfJpyRate();
		}
		else if (marketId == FxSymbols.cadJpy.getId())
		{
			thisPrice = sessionInfo.getCadJpyRate();
		}
		else if (marketId == FxSymbols.eurUsd.getId())
		{
			thisPrice = sessionInfo.getEurRate();
		}
		else if (marketId == FxSymbols.gbpUsd.getId())
		{
			thisPrice = sessionInfo.getGbpRate();
		}
		else if (marketId == FxSymbols.eurJpy.getId())
		{
			thisPrice = sessionInfo.getEurJpyRate();
		}
		else if (marketId == FxSymbols.gbpJpy.getId())
		{
			thisPrice = sessionInfo.getGbpJpyRate();
		}
		else if (marketId == FxSymbols.eurGbp.getId())
		{
			thisPrice = sessionInfo.getEurGbpRate();
		}
		else if (marketId == FxSymbols.usdIdr.getId())
		{
			thisPrice = sessionInfo.getUsdIdrRate();
		}
		else if (marketId == FxSymbols.audUsd.getId())
		{
			thisPrice = sessionInfo.getAudUsdRate();
		}
		else if (marketId == FxSymbols.eurAud.getId())
		{
			thisPrice = sessionInfo.getEurAudRate();
		}
		else if (marketId == FxSymbols.audJpy.getId())
		{
			thisPrice = sessionInfo.getAudJpyRate();
		}
		else if (marketId == FxSymbols.usdCny.getId())
		{
			// For this pair and the ones after it, a null session, or any error thrown by the
			// getter, leaves the result null.
			if (sessionInfo != null)
			{
				try
				{
					thisPrice = sessionInfo.getUsdCnyRate();
				}
				catch (Throwable ex)
				{
					lastError = ex;
				}
			}
		}
		else if (marketId == FxSymbols.twdJpy.getId())
		{
			if (sessionInfo != null)
			{
				try
				{
					thisPrice = sessionInfo.getTwdJpyRate();
				}
				catch (Throwable ex)
				{
					lastError = ex;
				}
			}
		}
		else if (marketId == FxSymbols.usdTwd.getId())
		{
			if (sessionInfo != null)
			{
				try
				{
					thisPrice = sessionInfo.getUsdTwdRate();
				}
				catch (Throwable ex)
				{
					lastError = ex;
				}
			}
		}
		else if (marketId == FxSymbols.gbpTwd.getId())
		{
			if (sessionInfo != null)
			{
				try
				{
					thisPrice = sessionInfo.getGbpTwdRate();
				}
				catch (Throwable ex)
				{
					lastError = ex;
				}
			}
		}
		else if (marketId == FxSymbols.eurTwd.getId())
		{
			if (sessionInfo != null)
			{
				try
				{
					thisPrice = sessionInfo.getEurTwdRate();
				}
				catch (Throwable ex)
				{
					lastError = ex;
				}
			}
		}
		else if (marketId == FxSymbols.usdHkd.getId())
		{
			if (sessionInfo != null)
			{
				try
				{
					thisPrice = sessionInfo.getUsdHkdRate();
				}
				catch (Throwable ex)
				{
					lastError = ex;
				}
			}
		}
		else if (marketId == FxSymbols.gbpHkd.getId())
		{
			if (sessionInfo != null)
			{
				try
				{
					thisPrice = sessionInfo.getGbpHkdRate();
				}
				catch (Throwable ex)
				{
					lastError = ex;
				}
			}
		}
		else if (marketId == FxSymbols.eurHkd.getId())
		{
			if (sessionInfo != null)
			{
				try
				{
					thisPrice = sessionInfo.getEurHkdRate();
				}
				catch (Throwable ex)
				{
					lastError = ex;
				}
			}
		}
		else if (marketId == FxSymbols.hkdJpy.getId())
		{
			if (sessionInfo != null)
			{
				try
				{
					thisPrice = sessionInfo.getHkdJpyRate();
				}
				catch (Throwable ex)
				{
					lastError = ex;
				}
			}
		}
		return thisPrice;
	}

	/**
	 * Returns the cached row for the trade, or a new one not yet stored. In both cases it sets
	 * highPrice and lowPrice to the current rates for the row's first and second rate index.
	 */
	private PriceSnapshot2 getOrCreateRow(TradeRecord trade, 
		QuoteRecord quote, 
		Map<String, QuoteRecord> quoteMap)
	{

		PriceSnapshot2 row = null;

		row =
			rowsByOrderId.containsKey(trade.getId())
				? rowsByOrderId.get(trade.getId())
				: null;
		if (row == null)
		{
			row = new PriceSnapshot2();
			row.setTime(trade.getId());
			// Rate types are resolved only when a row is created, so a cached row keeps its rate
			// markets. Each entry i other than -1 goes into slot i + 1.
			int[] types = 
				resolveRateTypes(context.findProduct(trade.getClientCode(), trade.getMarketCode()), 
					context.getAgentInfo(), 
					trade.getMarketCode());
			if (types != null)
			{
				for (int i = 0; i < types.length; i++)
				{
					if (types[i] != -1)
					{
						row.setIndex(i + 1, types[i]);
					}
				}
			}
		}

		// An index of -1 means that slot needs no rate, and the matching price is left as it was.
		if (row.getFirstIndex() != -1)
			row.setHighPrice(resolvePrice(context.getSessionInfo().isRealtimeExchangeRate(), 
				trade, 
				row.getFirstIndex(), 
				quote,
				quoteMap));

		if (row.getSecondIndex() != -1)
			row.setLowPrice(resolvePrice(context.getSessionInfo().isRealtimeExchangeRate(), 
				trade, 
				row.getSecondIndex(), 
				quote,
				quoteMap));

		return row;

	}

	/**
	 * Calls listeners from last to first. A failing listener is logged, and the rest are still
	 * called.
	 */
	private void notifyListeners(List orderPlListeners)
	{
		synchronized (notifyLock)
		{
			int size = orderPlListeners.size();
			while ((size--) > 0)
			{
				try
				{
					((OrderListener) orderPlListeners.get(size))
						.onOrderPLChange();
				}
				catch (Exception ex)
				{
					Log.e("IFXOrderPLManager", 
						"refresh OrderListener.onOrderPLChange", 
						ex);
				}
			}
		}
	}

	@Override
	public void onOpen()
	{

	}

	/**
	 * A close with polling on runs a full refresh that recomputes every account.
	 */
	@Override
	public void onClose()
	{
		if (context.isPollEnabled())
			refresh(null, null);
	}

	/**
	 * Unregisters and drops the rows and position totals; the realized, fee and holding totals
	 * keep their values.
	 */
	public void dispose()
	{
		context.getTradingSettings().removeListener(this);
		rowsByOrderId.clear();
		positionTotals.clear();
	}

	/**
	 * Returns null for an account that reset never seeded.
	 */
	public BigDecimal getPositionPl(String symbol)
	{
		BigDecimal thisPrice = null;
		dataReadLock.lock();
		try
		{
			thisPrice = positionTotals.get(symbol);
		}
		finally
		{
			dataReadLock.unlock();
		}
		return thisPrice;
	}

	/**
	 * Returns null for an unknown account. A seeded account with no matching trades gives zero.
	 */
	public BigDecimal getRealizedTotal(String symbol)
	{
		return realizedTotals.containsKey(symbol) ? realizedTotals.get(symbol)
			: null;
	}

	public BigDecimal getFeeTotal(String symbol)
	{
		return feeTotals.containsKey(symbol) ? feeTotals.get(symbol) : null;
	}

	public BigDecimal getPrice(BranchInfo sessionInfo, 
		Currency balanceInfo, 
		List quoteList, 
		int marketId)
	{
		return getPriceForOrder(sessionInfo, balanceInfo, quoteList, marketId, null);
	}

	/**
	 * Price priority: first, a matching order with status 2 gives its amount. With realtime rates,
	 * next comes the first quote entry whose id equals marketId and whose name is non-empty text
	 * other than "null". Otherwise the session rate table is used.
	 */
	public BigDecimal getPriceForOrder(BranchInfo sessionInfo, 
		Currency balanceInfo, 
		List quoteList, 
		int marketId, 
		ExecutionRecord order)
	{
		BigDecimal thisPrice = null;
		QuoteRecord quote = null;

		if (order != null && order.getStatus() == 2
				&& order.getSessionId() == marketId)
		{
			thisPrice = order.getAmount();
		}

		if (thisPrice != null)
		{
			return thisPrice;
		}

		if (sessionInfo.isRealtimeExchangeRate())
		{
			// The loop stops once an entry matches, even if its name held no usable price; that
			// case then falls through to the session table.
			for (int i = 0; i < quoteList.size() && quote == null; i++)
			{
				QuoteEntry entry = (QuoteEntry) quoteList.get(i);
				if (entry.getId() == marketId)
					quote = entry.getQuote();
				if (quote != null && quote.getName() != null
						&& !quote.getName().equals("null")
						&& quote.getName().length() > 0)
					thisPrice = new BigDecimal(quote.getName());
			}
		}

		if (!sessionInfo.isRealtimeExchangeRate() || thisPrice == null)
		{
			thisPrice = priceByType(marketId, sessionInfo, balanceInfo);
		}

		return thisPrice;
	}

	/**
	 * Returns null when the rate, a quote price, the product, the session or the currency is null.
	 * Profit is first computed in the quote currency. Side 0 uses timeHigh minus the contract
	 * rate, and any other side uses the contract rate minus timeLow, scaled by amount times
	 * contract size. Example: amount 2, size 10000, side 0, rate 1.1000, timeHigh 1.1050 gives
	 * 20000 * 0.0050 = 100.
	 */
	public BigDecimal calcProfit(int productId,
		BigDecimal contractAmount,
		int side,
		BigDecimal contractRate,
		BigDecimal timeHigh,
		BigDecimal timeLow,
		ProductInfo product,
		BranchInfo sessionInfo,
		Currency balanceInfo,
		List<QuoteEntry> quoteList,
		int precision,
		BigDecimal currencyRate1,
		BigDecimal currencyRate2,
		Integer customContractSize)
	{
		if (contractRate == null || timeHigh == null || timeLow == null
				|| product == null || sessionInfo == null
				|| balanceInfo == null)
		{
			return null;
		}

		double profit;

		// customContractSize, when given, overrides the product's contract size.
		double contractSize =
			contractAmount.doubleValue()
				* (customContractSize != null
					? customContractSize
					: product.getContractSize());

		double thisPrice;

		if (side == 0)
		{
			profit =
				contractSize
					* (timeHigh.doubleValue() - contractRate.doubleValue());
			thisPrice = timeHigh.doubleValue();
		}
		else
		{
			profit =
				contractSize
					* (contractRate.doubleValue() - timeLow.doubleValue());
			thisPrice = timeLow.doubleValue();
		}

		int quoteScheme = 0;
		int decimal = 3;
		int type = 1;

		if (product instanceof ProductInfo)
		{
			if (product.getDecimal() != null)
				quoteScheme = product.getDecimal();
			if (product.getPipette() != null)
				decimal = product.getPipette();
			if (product.getMasterType() != null)
				type = product.getMasterType();
		}

		// Master type 3 always yields zero profit.
		if (type == 3)
		{
			return new BigDecimal("0");
		}

		// An IDR balance on a non-ratio product is first multiplied by the USD/IDR price from
		// getPrice.
		if (balanceInfo.equals(CurrencyTable.idr)
				&& !OrderCalculator.isRatioType(type))
		{
			profit *= getPrice(sessionInfo, balanceInfo, quoteList, FxSymbols.usdIdr.getId()).doubleValue();
		}

		// A matrix, when found, replaces the per-currency conversion below. A currency flag of 0
		// uses the quote price just used, and any other flag uses the supplied rate. The second
		// operator is applied only when the first is set.
		MatrixPL matrix = 
			context.getPriceHistory(balanceInfo.getId(), 
				quoteScheme == 1 ? decimal : 0, 
				quoteScheme == 1 ? 0 : productId);

		if (matrix != null)
		{
			if (matrix.getOperator1() > 0)
			{
				profit = applyRate(profit, 
					matrix.getOperator1(),
					matrix.getCurrency1() == 0 ? thisPrice : currencyRate1
						.doubleValue());

				if (matrix.getOperator2() > 0)
				{
					profit = applyRate(profit, 
						matrix.getOperator2(),
						matrix.getCurrency2() == 0 ? thisPrice : currencyRate2
							.doubleValue());
				}
			}

			// new BigDecimal(double) keeps the exact binary value, so the half-up rounding to
			// precision decides the result.
			return new BigDecimal(profit).setScale(precision, BigDecimal.ROUND_HALF_UP);
		}

		// Without a matrix, JPY, CNY, TWD and HKD balances multiply by their USD pair rate, and
		// EUR, GBP and AUD balances divide by theirs. currencyRate1, when given, replaces the
		// looked-up rate, and other currencies keep the raw profit. Example: 100 on a JPY balance
		// at 150 gives 15000.
		if (balanceInfo.equals(CurrencyTable.jpy))
		{
			profit *=
				currencyRate1 == null ? getPrice(sessionInfo,
					balanceInfo,
					quoteList,
					FxSymbols.usdJpy.getId()).doubleValue()
					: currencyRate1.doubleValue();
		}
		else if (balanceInfo.equals(CurrencyTable.eur))
		{
			profit /=
				currencyRate1 == null ? getPrice(sessionInfo,
					balanceInfo,
					quoteList,
					FxSymbols.eurUsd.getId()).doubleValue()
					: currencyRate1.doubleValue();
		}
		else if (balanceInfo.equals(CurrencyTable.gbp))
		{
			profit /=
				currencyRate1 == null ? getPrice(sessionInfo,
					balanceInfo,
					quoteList,
					FxSymbols.gbpUsd.getId()).doubleValue()
					: currencyRate1.doubleValue();
		}
		else if (balanceInfo.equals(CurrencyTable.cny))
		{
			profit *=
				currencyRate1 == null
					? getPrice(sessionInfo,
						balanceInfo,
						quoteList,
						FxSymbols.usdCny.getId()).doubleValue()
					: currencyRate1.doubleValue();
		}
		else if (balanceInfo.equals(CurrencyTable.twd))
		{
			profit *=
				currencyRate1 == null
					? getPrice(sessionInfo,
						balanceInfo,
						quoteList,
						FxSymbols.usdTwd.getId()).doubleValue()
					: currencyRate1.doubleValue();
		}
		else if (balanceInfo.equals(CurrencyTable.hkd))
		{
			profit *=
				currencyRate1 == null
					? getPrice(sessionInfo,
						balanceInfo,
						quoteList,
						FxSymbols.usdHkd.getId()).doubleValue()
					: currencyRate1.doubleValue();
		}
		else if (balanceInfo.equals(CurrencyTable.aud))
		{
			profit /=
				currencyRate1 == null
					? getPrice(sessionInfo,
						balanceInfo,
						quoteList,
						FxSymbols.audUsd.getId()).doubleValue()
					: currencyRate1.doubleValue();
		}
		
		return new BigDecimal(profit).setScale(precision, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * Reads only the cached row: the profit for open-list trades, the fee for closed-list ones, or
	 * null before a refresh has computed the trade.
	 */
	public BigDecimal getOrderProfit(long orderId)
	{
		BigDecimal thisProfit = null;
		dataReadLock.lock();
		try
		{
			PriceSnapshot2 pl = rowsByOrderId.get(orderId);
			thisProfit = pl != null ? pl.getAveragePrice() : null;
		}
		finally
		{
			dataReadLock.unlock();
		}
		return thisProfit;
	}

	/**
	 * Returns the market ids whose rates a trade needs for conversion. With a matrix, these are
	 * the currency of each operator above 0. Without one, JPY, EUR and GBP agents get USD/JPY,
	 * EUR/USD or GBP/USD. The result is null when nothing applies.
	 */
	public int[] resolveRateTypes(ProductInfo product, Currency agent, int productId)
	{
		int[] types = null;

		int quoteScheme = 0;
		int decimal = 3;
		if (product instanceof ProductInfo)
		{
			if (product.getDecimal() != null)
				quoteScheme = product.getDecimal();
			if (product.getPipette() != null)
				decimal = product.getPipette();
		}

		MatrixPL matrix = 
			context.getPriceHistory(agent.getId(), 
				quoteScheme == 1 ? decimal : 0, 
				quoteScheme == 1 ? 0 : productId);

		if (matrix != null)
		{
			if (matrix.getOperator1() > 0)
			{
				types = new int[]
				{ matrix.getCurrency1() };
			}
			// With only operator 2 set, the array holds currency2 alone at index 0.
			if (matrix.getOperator2() > 0)
			{
				if (types != null)
				{
					int[] newTypes = new int[types.length + 1];
					System.arraycopy(types, 0, newTypes, 0, types.length);
					newTypes[1] = matrix.getCurrency2();
					types = newTypes;
				}
				else
				{
					types = new int[]
					{ matrix.getCurrency2() };
				}
			}
		}
		else
		{

			if (agent.equals(CurrencyTable.jpy))
			{
				types = new int[]
				{ FxSymbols.usdJpy.getId() };
			}
			else if (agent.equals(CurrencyTable.eur))
			{
				types = new int[]
				{ FxSymbols.eurUsd.getId() };
			}
			else if (agent.equals(CurrencyTable.gbp))
			{
				types = new int[]
				{ FxSymbols.gbpUsd.getId() };
			}

		}

		return types;
	}

	/**
	 * Null quote arguments mean a full recompute for every trading account; otherwise only
	 * accounts whose rows changed are rebuilt. pending is cleared in every outcome.
	 */
	public void refresh(Map quoteMap, ArrayList quoteList)
	{

		refreshReadLock.lock();
		try
		{
			if (pending)
			{	
				refreshReadLock.unlock();
				refreshWriteLock.lock();
				pending = true;
				refreshWriteLock.unlock();
			}
			else
			{
				refreshReadLock.unlock();
			}
			// The trades are copied before the data lock is taken. The full list feeds the totals,
			// while the open list and the type -1 list feed the row updates.
			List<TradeRecord> tradeList = context.getTradeListCopy();
			List<TradeRecord> openList = context.getOpenTrades();
			List<TradeRecord>closedList = context.getTradesByType(-1);
			
			GrowableList dirtyAccounts = new GrowableList();

			boolean dirty = false;
			if (quoteMap == null && quoteList == null)
			{
				for (int i = 0; i < context.getTradingAccounts().size(); i++)
				{
					// all
					dirtyAccounts.add(((ClientAccount) context.getTradingAccounts().get(i)).getClientCode());
				}
				dirty = true;
			}

			// Without a quote list, a copy of the settings' quote rows is used. The settings'
			// quote map is used only when the map argument was null as well.
			Map useQuoteMap = quoteMap;
			ArrayList useQuoteList = quoteList;
			if (quoteList == null)
			{
				if (quoteMap == null)
				{
					useQuoteMap = context.getTradingSettings().getQuoteMap();
				}
				useQuoteList = new ArrayList(context.getTradingSettings().getQuoteRows());
			}

			dataWriteLock.lock();
			try
			{

				// Entries may be QuoteRecord or QuoteEntry. A trade matches a quote when its
				// market code equals the quote's rank, and the quote's name and market texts are
				// parsed as the high and low prices.
				for (Object quoteObj : useQuoteList)
				{
					QuoteRecord quote = null;
					if (quoteObj instanceof QuoteRecord)
						quote = (QuoteRecord) quoteObj;
					else if (quoteObj instanceof QuoteEntry)
						quote = ((QuoteEntry) quoteObj).getQuote();


					for (TradeRecord trade : openList)
					{//opened position

						if ((trade.isOpen() || trade.isPending()) && trade.getMarketCode() == quote.getRank())
						{
				
							PriceSnapshot2 row = getOrCreateRow(trade, quote, useQuoteMap);
							boolean changed = false;
							try
							{
								changed = 
									calcOpen(trade, 
										row, 
										new BigDecimal(quote.getName()), 
										new BigDecimal(quote.getMarket()));
								if (changed)
									dirtyAccounts.add(trade.getClientCode());
							}
							catch (Exception ex)
							{
								// A failed open calculation still counts as a change, so listeners
								// are notified, but its account is not added to dirtyAccounts.
								changed = true;
							}
							dirty = changed || dirty;
						}
					}

					for (TradeRecord trade : closedList)								
					{ // closed
						
						// From the type -1 list, only trades still reporting open are computed.
						if (trade.isOpen() && trade.getMarketCode() == quote.getRank())
						{
							PriceSnapshot2 row = getOrCreateRow(trade, quote, useQuoteMap);

							boolean changed = false;
							try
							{
								changed = 
									calcClosed(trade, 
										row, 
										new BigDecimal(quote.getName()), 
										new BigDecimal(quote.getMarket()));
								if (changed)
									dirtyAccounts.add(trade.getClientCode());
								dirty = changed || dirty;
							}
							catch (Exception ex)
							{
								dirty = true;
							}
						}
					}
				}
			}
			finally
			{
				dataWriteLock.unlock();
			}

			// Totals are rebuilt only for accounts in dirtyAccounts; rows of other accounts may
			// change while their totals stay as they were.
			if (dirty)
			{

				dataWriteLock.lock();
				try
				{	
			
					// Zeroes the four totals for the dirty accounts, keeping the rows, so the sums
					// below start at 0.
					reset(dirtyAccounts);
					
					for (TradeRecord orderObj : tradeList)
					{
						// Only open or pending trades count here, including for the holding,
						// realized and fee totals, which also require settled status.
						if ((orderObj.isOpen() || orderObj.isPending())
								&& dirtyAccounts.contains(orderObj.getClientCode())) // check account
						{
							PriceSnapshot2 pl = rowsByOrderId.get(orderObj.getId());
							if (pl != null)
							{
								// update position PL

								BigDecimal total = new BigDecimal("0");
								// The key exists after reset for every dirty account, so this adds
								// the row's profit, zero when it has none, to the account's total.
								if (positionTotals.containsKey(orderObj.getClientCode()))
								{
									total =
										positionTotals.get(orderObj.getClientCode());
									if (total == null)
										total = new BigDecimal("0");
									total = total.add(pl.getAveragePrice() == null ? BigDecimal.ZERO : pl.getAveragePrice());
								}
								positionTotals.put(orderObj.getClientCode(), total);
								
								if (orderObj.isSettled())
								{
									BigDecimal holdingTotal = BigDecimal.ZERO;
									if (holdingTotals.containsKey(orderObj.getClientCode()))
									{
										holdingTotal = 
											holdingTotals.get(orderObj.getClientCode()).add(pl.getLastPrice() == null ? BigDecimal.ZERO : pl.getLastPrice());
									}
									
									holdingTotals.put(orderObj.getClientCode(), holdingTotal);	
								}
							}
							else if (orderObj.isSettled() && orderObj.getOrderType().intValue() != 12)
							{
								orderObj.getOrderType().intValue();
							}

							// Fees of settled trades with side2 0 add to the realized total.
							if (orderObj.isSettled()
									&& orderObj.getSide2().equals(0))
							{
								BigDecimal total = new BigDecimal("0");

								if (realizedTotals.containsKey(orderObj.getClientCode()))
								{
									total =
										realizedTotals.get(orderObj.getClientCode()).add(orderObj.getFee() == null ? new BigDecimal("0")
												: orderObj.getFee());
								}

								realizedTotals.put(orderObj.getClientCode(), total);

							}

							// Settled trades with order type 8 and side2 1 add their fee to the
							// fee total.
							if (orderObj.isSettled()
									&& orderObj.getOrderType() == 8
									&& orderObj.getSide2().equals(1))
							{
								BigDecimal feeTotal = new BigDecimal("0");
								if (feeTotals.containsKey(orderObj.getClientCode()))
								{
									feeTotal =
											feeTotals.get(orderObj.getClientCode()).add(orderObj.getFee() == null ? new BigDecimal("0")
												: orderObj.getFee());
								}
								feeTotals.put(orderObj.getClientCode(), feeTotal);
							}
						}
					}

				}
				finally
				{
					dataWriteLock.unlock();
				}

			}
			
			if (dirty)
			{
				notifyListeners(context.getOrderListeners());
			}
		}
		catch (Exception ex)
		{
			// errors during a refresh are ignored and listeners are not notified
		}
		finally
		{
			refreshWriteLock.lock();
			pending = false;
			refreshWriteLock.unlock();
		}
	}

	/**
	 * Null clears every row and total and seeds zero for each trading account. A list only zeroes
	 * the four totals for those codes and keeps the rows; codes not seen before gain new entries.
	 */
	public void reset(GrowableList clientCodes)
	{
		dataWriteLock.lock();
		try
		{
			if (clientCodes == null)
			{
				rowsByOrderId.clear();
				positionTotals.clear();
				realizedTotals.clear();
				feeTotals.clear();
				holdingTotals.clear();
				for (ClientAccount account : context.getTradingAccounts())
				{
					positionTotals.put(account.getClientCode(), new BigDecimal("0"));
					realizedTotals.put(account.getClientCode(), new BigDecimal("0"));
					feeTotals.put(account.getClientCode(), new BigDecimal("0"));
					holdingTotals.put(account.getClientCode(), new BigDecimal("0"));
				}
			}
			else
			{
				for (Object clientCode : clientCodes)
				{
					positionTotals.put((String) clientCode, new BigDecimal("0"));
					realizedTotals.put((String) clientCode, new BigDecimal("0"));
					feeTotals.put((String) clientCode, new BigDecimal("0"));
					holdingTotals.put((String) clientCode, new BigDecimal("0"));
				}

			}
		}
		finally
		{
			dataWriteLock.unlock();
		}
	}

	/**
	 * With polling on, each snapshot triggers a refresh using the snapshot's quote map and list.
	 */
	@Override
	public void onSnapshot(Map quoteMap, ArrayList quoteList, ArrayList eventList)
	{
		if (context.isPollEnabled())
			this.refresh(quoteMap, quoteList);
	}
}
