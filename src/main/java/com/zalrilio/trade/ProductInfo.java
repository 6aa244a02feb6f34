/*
 * Fills the ContractSpec fields for one product from a Record and exposes them through plain
 * getters. The constructor reads the fields in a fixed sequence. Many are read and dropped, so the
 * record must still carry them, and a FieldNotFoundException from any read ends construction.
 * nPipette is the only field whose presence is checked first. When the product has a suffix, its
 * month is appended to the display name.
 */
package com.zalrilio.trade;

import com.zalrilio.i.tagged.FieldNotFoundException;
import com.zalrilio.i.tagged.Record;
import com.zalrilio.client.base.ContractSpec;
import java.math.BigDecimal;

public class ProductInfo extends ContractSpec {
		
		/**
		 * The getters return the stored fields as they are, with no rounding or null-to-zero
		 * defaulting, unlike the balance classes.
		 */
		public String getClientCode(){return clientCode;}
		public Integer getAskSide(){return askSide;}
		public Integer getBidSide(){return bidSide;}
		public String getCategory(){return category;}
		public Integer getCommissionType(){return commissionType;}
		public Integer getContractSize(){return contractSize;}
		public Integer getConversionType(){return conversionType;}
		public Integer getCurrencyType(){return currencyType;}
		public BigDecimal getDayCommission(){return dayCommission;}
		public BigDecimal getDayHedgeMargin(){return dayHedgeMargin;}
		public BigDecimal getDayMargin(){return dayMargin;}
		public Integer getDecimal(){return decimal;}
		/**
		 * The description comes from description2, which holds sDescription.
		 */
		public String getDescription(){return description2;}
		public BigDecimal getDiscountCommission(){return discountCommission;}
		public BigDecimal getHedgeMarginPct(){return hedgeMarginPct;}
		public Integer getLimitOpenPerm(){return limitOpenPerm;}
		public Integer getLimitStopPerm(){return limitStopPerm;}
		public BigDecimal getMarginPct(){return marginPct;}
		public Integer getMarginPctRoundUp(){return marginPctRoundUp;};
		public Integer getMarginType(){return marginType;}
		public Integer getMarketCode(){return marketCode;}
		public Integer getMarketType(){return marketType;}
		public Integer getMasterType(){return masterType;}
		public BigDecimal getMaxTrade(){ return maxTrade;}
		public Integer getMinChange(){return minChange;}
		public BigDecimal getMinTrade(){return minTrade;}
		public Boolean getMinTradeBySize(){return minTradeBySize;}
		public BigDecimal getMinTradeMultiple(){return minTradeMultiple;}
		public Integer getOcoLimit(){ return ocoLimit; }
		public Integer getOcoStop(){ return ocoStop; }
		public Integer getOptionId(){return optionId;}
		public Integer getOptionType(){return optionType;}
		public String getPayoutName(){return payoutName;}
		public Integer getPipette(){return pipette;}
		public BigDecimal getPremium(){return premium;}
		public Integer getPriceLimitVariationLimit(){return priceLimitVariationLimit;}
		public Integer getPriceStopVariationLimit(){return priceStopVariationLimit;}
		public String getQsDescription(){return qsDescription;}
		public Integer getSlTpVariationLimit(){return slTpVariationLimit;}
		public Integer getTradability(){return tradability;}
		public Integer getVisibility(){return visibility;}
		public String getOptionList(){return optionList;}
		
		public ProductInfo(Record r1)throws FieldNotFoundException{
			this.clientCode = r1.getString("sClientCode");
			// The market code stays an Integer here, so a null value passes through, whereas
			// ForexProductInfo unboxes it.
			this.marketCode = r1.getInteger("nMarketCode");
			this.description2 = r1.getString("sDescription");
			this.qsDescription = r1.getString("sQSDescription");
			this.marketType = r1.getInteger("nMarketType");
			this.bidSide = r1.getInteger("nBidSide");
			this.askSide = r1.getInteger("nAskSide");
			this.decimal = r1.getInteger("nDecimal");
 
			// nPipette is optional and an absent field gives 0. A present but null value would
			// fail in intValue.
			this.pipette = (r1.hasField("nPipette"))
					? (r1.getInteger("nPipette").intValue())
					: (0);
 
			r1.getInteger("nPriceSpread"); // data ignored
            this.ocoLimit = r1.getInteger("nOCOLimit");
            this.ocoStop = r1.getInteger("nOCOStop");
			this.priceLimitVariationLimit = r1.getInteger("nPriceLimitVariationLimit");
			this.priceStopVariationLimit = r1
					.getInteger("nPriceStopVariationLimit");
			this.slTpVariationLimit = r1.getInteger("nSLTPVariationLimit");

			// interestDayCount, forexProductCode, buyInterest and sellInterest are stored, but
			// this class gives them no getter.
			this.interestDayCount = r1.getInteger("nInterestDayCount");
			this.forexProductCode = r1.getInteger("nForexProductCode");
			this.contractSize = r1.getInteger("nContractSize");

			this.buyInterest = r1.getBigDecimal("numBuyInterest");
			this.sellInterest = r1.getBigDecimal("numSellInterest");

			r1.getInteger("nDay"); // data ignored

			this.dayCommission = r1.getBigDecimal("numDayCommission");
			this.dayMargin = r1.getBigDecimal("numDayMargin");
			this.dayHedgeMargin = r1.getBigDecimal("numDayHedgeMargin");
			r1.getInteger("nInterestType"); // data ignored
			this.marginType = r1.getInteger("nMarginType");
			this.commissionType = r1.getInteger("nCommissionType");
			this.marginPctRoundUp = r1.getInteger("nMarginPctRoundUp");
			this.marginPct = r1.getBigDecimal("numMarginPct");
			this.hedgeMarginPct = r1.getBigDecimal("numHedgeMarginPct");
			this.category = r1.getString("sCategory");

			// The name must be set before the suffix check, because the month is appended to it.
			this.name = r1.getString("sName");
            // A product with a suffix gets its month appended to the name.
            this.suffix = r1.getString("sSuffix"); 
            // An empty suffix or "NA" leaves the name unchanged. Otherwise, name GOLD with month
            // 12 becomes GOLD^12. nMonth is read only in this branch, so only suffixed products
            // need it.
            if(this.suffix.length() > 0 && !this.suffix.equals("NA")) {
                this.name = this.name +"^"+r1.getInteger("nMonth");
            }

			this.limitOpenPerm = r1.getInteger("nLimitOpenPerm");
			this.limitStopPerm = r1.getInteger("nLimitStopPerm");
			this.minChange = r1.getInteger("nMinChange");
			this.conversionType = r1.getInteger("nConversionType");
			this.currencyType = r1.getInteger("nCurrencyType");

			r1.getInteger("nSort"); // data ignored

			r1.getBigDecimal("numRescaleRatio"); // data ignored
			r1.getString("sUnit"); // data ignored

			this.discountCommission = r1.getBigDecimal("numDiscountCommission"); 
			r1.getInteger("nType"); // data ignored
			r1.getString("sTypeName"); // data ignored
			r1.getString("sNameEn"); // data ignored
			r1.getString("sNameZhS"); // data ignored
			r1.getString("sNameZhTw"); // data ignored
			// tradability and visibility are assigned without this, but they are the same
			// inherited fields the getters return.
			tradability = r1.getInteger("nTradability");
			visibility = r1.getInteger("nVisibility");
			r1.getInteger("nBOTradability"); // data ignored
			
			minTrade = r1.getBigDecimal("numMinTrade");
			// The flag comes from bMinTradeBySize, and getMinTradeBySize returns it unchanged.
			minTradeBySize = r1.getBoolean("bMinTradeBySize");
			minTradeMultiple = r1.getBigDecimal("numMinTradeMultiple");
			maxTrade = r1.getBigDecimal("numMaxTrade");
			optionId = r1.getInteger("nOptionID");
			optionType = r1.getInteger("nOptionType");

			r1.getInteger("nDecimalTrade"); // data ignored

			payoutName = r1.getString("sPayoutName");

			r1.getInteger("nCutTime"); // data ignored

			premium = r1.getBigDecimal("numPremium");

			r1.getInteger("nOptionOpenTime"); // data ignored
			r1.getInteger("nOptionCloseTime"); // data ignored

			masterType = r1.getInteger("nMasterType");

			r1.getDate("dtClose"); // data ignored

			// optionList is the last field read and is kept as the raw string that getOptionList
			// returns.
			optionList = r1.getString("sOptionList");
		}
}
