/*
 * Holds the display state of one product's quote and derives price trends and change figures from
 * it. A QuoteRecord fills the price strings, and the shared FEControlManager supplies the product
 * parameter and rates that give the last and open prices and the digit counts. update repeats this
 * for each new record and also compares the new closePrice and bid with the float bits kept from
 * the previous record to pick up, down or neutral colours. Equality and hashing use only the
 * instrument id, and the Parcelable methods write and read the record fields and previous-update
 * state in one fixed order.
 */
package com.zalrilio.quote;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.zalrilio.Main;
import com.zalrilio.localization.Localizer;
import com.zalrilio.trade.NamedItem;
import com.zalrilio.trade.ProductInfo;
import com.zalrilio.ui.util.DisplayFormat;
import com.zalrilio.ui.util.FEControlManager;

import java.math.BigDecimal;

/**
 * Product quote class.
 */
public class Quote2 implements android.os.Parcelable {

   private String ask;
   private String bid;
   private QuoteColor bidTrend;
   private String closePrice;
   private int decimals;
   private String exchange;
   private int instrumentId;
   private int tickDigits;
   private String lastPrice;
   private QuoteColor lastTrend;
   private String name;
   /**
    * Float bits of bid and closePrice from the last update that parsed them, the baseline for the
    * next trend.
    */
   private int previousBidBits;
   private int previousPriceBits;
   private QuoteColor previousBidTrend;
   private QuoteColor previousLastTrend;
   /**
    * Zero until the first update, which makes getTrend give TEXT for both trends on that update.
    */
   private long previousUpdateTime;
   private String symbol;
   private long updateTime;
   private String openPrice;
   /**
    * Shared application state supplying product parameters and rates; assigned before any
    * constructor body runs, the Parcel one included.
    */
   private FEControlManager formatter = Main.getApp().getState();

   public Quote2() {
   }

   public Quote2(QuoteRecord rec) {
      if (rec == null) {
         return;
      }

      symbol = rec.getSymbol();
      closePrice = rec.getName();
      bid = rec.getMarket();
      ask = rec.getDescription();
      name = rec.getPrice();
      exchange = rec.getFlag();
      updateTime = rec.getTime();
      instrumentId = rec.getRank();
      NamedItem param = formatter.findProductParam(instrumentId);
      // Last and open prices come from the formatter's rates for the instrument, scaled by the
      // product parameter; each stays null when scaling gives null, and the getters then show N/A.
      BigDecimal last = DisplayFormat.scaleToCurrency(formatter.getRate(instrumentId), param);
      if (last != null) {
         lastPrice = last.toString();
      }
      BigDecimal open = DisplayFormat.scaleToCurrency(formatter.getRateDisplay(instrumentId), param);
      if (open != null) {
         openPrice = open.toString();
      }

      bidTrend = lastTrend = QuoteColor.TEXT;
      // Without a product parameter both digit counts fall back to 0.
      tickDigits = param != null ? param.getSortOrder().intValue() : 0;
      decimals = param != null ? param.getType().intValue() : 0;
   }

   /**
    * Creates a quote from a record, taking the symbol and instrument id from the product.
    * 
    * @param rec
    *           quote record
    * @param product
    *           product supplying symbol and instrument id
    */
   public Quote2(QuoteRecord rec, ProductInfo product) {
      // The product overrides symbol and instrument id, so the last price, open price and digit
      // counts are recomputed for that id.
      this(rec);
      symbol = product.getQsDescription();
      instrumentId = product.getMarketCode();
      NamedItem param = formatter.findProductParam(instrumentId);
      BigDecimal last = DisplayFormat.scaleToCurrency(formatter.getRate(instrumentId), param);
      if (last != null) {
         lastPrice = last.toString();
      }
      BigDecimal open = DisplayFormat.scaleToCurrency(formatter.getRateDisplay(instrumentId), param);
      // Unlike the one-argument constructor, a missing open price here clears any value set by
      // this(rec).
      openPrice = (open != null) ? open.toString() : null;

      tickDigits = param != null ? param.getSortOrder().intValue() : 0;
      decimals = param != null ? param.getType().intValue() : 0;
   }

   private Quote2(Parcel in) {
      readFromParcel(in);
   }

   /**
    * Returns -1 for a blank or unparseable string. floatToIntBits maps every NaN to one canonical
    * pattern that is not -1, so -1 never comes from a parsed value and can mark no price.
    */
   private int getFloatIntBitsFromString(String str) {
      if (DisplayFormat.isBlankOrNull(str)) {
         return (-1);
      }
      try {
         return (Float.floatToIntBits(Float.parseFloat(str)));
      } catch (NumberFormatException e) {
         Log.e("ProductQuote", String.format("getFloatIntBitsFromString: %s, %s", symbol, str), e);
         return (-1);
      }
   }

   /**
    * Keeps oldBits for a blank or unparseable string, so a missing price does not reset the
    * baseline used by the next trend.
    */
   private int getIntBits(String str, int oldBits) {
      if (DisplayFormat.isBlankOrNull(str)) {
         return (oldBits);
      }
      int bits = (getFloatIntBitsFromString(str));
      return ((bits == -1) ? (oldBits) : (bits));
   }

   /**
    * closePrice minus lastPrice; null when either is empty or closePrice is the text null, which
    * the change getters turn into N/A and a neutral colour.
    */
   private BigDecimal getChange() {
      if (TextUtils.isEmpty(lastPrice) || TextUtils.isEmpty(closePrice) ||
          "null".equalsIgnoreCase(closePrice)) {
         return null;
      }

      return new BigDecimal(closePrice).subtract(new BigDecimal(lastPrice));
   }

   private BigDecimal getChangePercent() {
      if (TextUtils.isEmpty(lastPrice) || TextUtils.isEmpty(closePrice) ||
          "null".equalsIgnoreCase(closePrice)) {
         return null;
      }

      BigDecimal last = new BigDecimal(lastPrice);

      // closePrice is scaled to 2 first, so the quotient keeps scale 2 with half-up rounding:
      // close 105 and last 100 give (105.00 - 100) x 100 = 500.00, then / 100 = 5.00.
      return (new BigDecimal(closePrice)).setScale(2, BigDecimal.ROUND_HALF_UP).subtract(last)
                  .multiply(new BigDecimal(100)).divide(last, BigDecimal.ROUND_HALF_UP);
   }

   /**
    * TEXT before the first update or when the new value is -1. Otherwise raw int bits are
    * compared, and for non-negative floats bit order matches numeric order, so a higher price
    * gives PRICE_UP; an unchanged value keeps previousTrend while the updates are at most 2000
    * apart in updateTime units.
    */
   private QuoteColor getTrend(int previousVal, int newVal, QuoteColor previousTrend) {
      QuoteColor newTrend = QuoteColor.TEXT;

      if (previousUpdateTime != 0 && newVal != -1) {
         if (newVal > previousVal) {
            newTrend = QuoteColor.PRICE_UP;
         } else if (newVal < previousVal) {
            newTrend = QuoteColor.PRICE_DOWN;
         } else if ((updateTime - previousUpdateTime) > 2000) {
            /*
             * Same price, check when the last update is(might be due to bid
             * update), if > 2 secs, make em white
             */
            newTrend = QuoteColor.TEXT;
         } else {
            newTrend = previousTrend;
         }
      }

      return newTrend;
   }

   public int describeContents() {
      return (0);
   }

   @Override
   public boolean equals(Object obj) {
      // Matches a QuoteRecord by its rank, or another Quote2 by instrument id; hashCode returns
      // the same id, so equal Quote2 objects hash alike.
      if (obj instanceof QuoteRecord) {
         return (this.instrumentId == ((QuoteRecord) obj).getRank());
      } else if (obj instanceof Quote2) {
         return (this.instrumentId == ((Quote2) obj).instrumentId);
      }
      return (super.equals(obj));
   }

   public String getAsk() {
      return (ask);
   }

   public String getBid() {
      return (bid);
   }

   public QuoteColor getBidTrend() {
      return (bidTrend);
   }

   /**
    * @return the closePrice
    */
   public String getClosePrice() {
      return closePrice;
   }

   public String getExchange() {
      return (exchange);
   }

   @Override
   public int hashCode() {
      return (instrumentId);
   }

   public int getInstrumentId() {
      return this.instrumentId;
   }

   public String getName() {
      return (name);
   }

   public QuoteColor getLastTrend() {
      return lastTrend;
   }

   public int getDecimals() {
      return decimals;
   }

   public String getChangeText() {
      BigDecimal change = getChange();
      if (change == null) {
         return Localizer.lookup("N/A");
      }
      // compareTo above -1 means zero or more, so an unchanged price reads as plus zero, e.g.
      // +0.00.
      String sign = change.compareTo(BigDecimal.ZERO) > -1 ? "+" : "";
      return sign + change.toString();
   }

   public QuoteColor getChangeTrend() {
      if (getChange() == null) {
         return QuoteColor.TEXT;
      }

      // BigDecimal.compareTo returns only -1, 0 or 1, so these cases cover every result.
      switch (getChange().compareTo(BigDecimal.ZERO)) {
      case -1:
         return QuoteColor.PRICE_DOWN;
      case 1:
         return QuoteColor.PRICE_UP;
      default:
         return QuoteColor.TEXT;
      }
   }

   public String getChangePercentText() {
      BigDecimal percent = getChangePercent();
      if (percent == null) {
         return Localizer.lookup("N/A");
      }
      String sign = percent.compareTo(BigDecimal.ZERO) > -1 ? "+" : "";
      // Rounded half-up to two places and suffixed with %, e.g. +5.00%.
      return sign + percent.setScale(2, BigDecimal.ROUND_HALF_UP).toString() + "%";
   }

   /**
    * A null last price is shown as the localized N/A text, as getOpenPrice does for the open
    * price.
    */
   public String getLastPrice() {
      return (lastPrice == null) ? Localizer.lookup("N/A") : lastPrice;
   }

   public String getSymbol() {
      return (symbol);
   }

   public long getUpdateTime() {
      return (updateTime);
   }

   @Override
   public String toString() {
      return symbol;
   }
   
   public String getOpenPrice() {
      return (openPrice == null) ? Localizer.lookup("N/A") : openPrice;
   }

   public static final Parcelable.Creator<Quote2> CREATOR = new Parcelable.Creator<Quote2>() {
      @Override
      public Quote2 createFromParcel(Parcel in) {
         return (new Quote2(in));
      }

      @Override
      public Quote2[] newArray(int size) {
         return (new Quote2[size]);
      }
   };

   /**
    * Must read in exactly the order writeToParcel writes; lastPrice, openPrice and the current
    * trends are not parcelled and are null after unparcelling.
    */
   public void readFromParcel(Parcel in) {
      symbol = in.readString();
      closePrice = in.readString();
      bid = in.readString();
      ask = in.readString();
      name = in.readString();
      exchange = in.readString();
      updateTime = in.readLong();
      instrumentId = in.readInt();
      previousPriceBits = in.readInt();
      previousBidBits = in.readInt();
      // Trends are written as getColor2 ints and mapped back through QuoteColor.fromColor.
      previousLastTrend = QuoteColor.fromColor(in.readInt());
      previousBidTrend = QuoteColor.fromColor(in.readInt());
      previousUpdateTime = in.readLong();
      tickDigits = in.readInt();
      decimals = in.readInt();
   }

   public void setDecimals(int decimals) {
      this.decimals = decimals;
   }

   public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(symbol);
      dest.writeString(closePrice);
      dest.writeString(bid);
      dest.writeString(ask);
      dest.writeString(name);
      dest.writeString(exchange);
      dest.writeLong(updateTime);
      dest.writeInt(instrumentId);
      dest.writeInt(previousPriceBits);
      dest.writeInt(previousBidBits);
      dest.writeInt(previousLastTrend.getColor2());
      dest.writeInt(previousBidTrend.getColor2());
      dest.writeLong(previousUpdateTime);
      dest.writeInt(tickDigits);
      dest.writeInt(decimals);
   }

   /**
    * Refreshes the quote from a new record and advances the trend state; a null record changes
    * nothing, and unlike the constructors openPrice is not recomputed.
    */
   void update(QuoteRecord rec) {
      if (rec == null) {
         return;
      }

      symbol = rec.getSymbol();
      closePrice = rec.getName();
      bid = rec.getMarket();
      ask = rec.getDescription();
      name = rec.getPrice();
      exchange = rec.getFlag();
      updateTime = rec.getTime();
      instrumentId = rec.getRank();
      NamedItem param = formatter.findProductParam(instrumentId);
      BigDecimal last = DisplayFormat.scaleToCurrency(formatter.getRate(instrumentId), param);
      if (last != null) {
         lastPrice = last.toString();
      }
      // Trends must be computed before the previous bits and time are overwritten below, since
      // getTrend compares against them; updateTime already holds the new time, so the gap is new
      // minus old.
      lastTrend = getTrend(previousPriceBits, getFloatIntBitsFromString(closePrice),
                  previousLastTrend);
      bidTrend = getTrend(previousBidBits, getFloatIntBitsFromString(bid), previousBidTrend);

      // Previous closePrice 1.5 and new 1.6 give PRICE_UP and store the bits of 1.6; a next record
      // with a blank closePrice gives TEXT and keeps the bits of 1.6.
      previousPriceBits = getIntBits(closePrice, previousPriceBits);
      previousBidBits = getIntBits(bid, previousBidBits);

      previousLastTrend = lastTrend;
      previousBidTrend = bidTrend;
      previousUpdateTime = updateTime;

      tickDigits = param != null ? param.getSortOrder().intValue() : 0;
      decimals = param != null ? param.getType().intValue() : 0;
   }
}
