package com.zalrilio.quote;

import com.zalrilio.AppContext;
import com.zalrilio.client.TradeFacade;
import com.zalrilio.trade.listener.SessionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is used to manage instrument subscription. It tracks instrument
 * updates based on the subscription list. <br>
 * Usage: <blockquote>
 * 
 * <pre>
 *            QuoteSubscriber scriber = null;
 *            final Listener quoteListener = new QuoteSubscriber.Listener() {
 * 
 *        public void onQuoteUnavailable() {
 *        }
 * 
 *        public void onQuoteAvailable() {
 *        }
 * 
 *        public void onQuoteChanged(Quote2 quote) {
 *        }
 *    };
 * 
 *    public void onCreate(Bundle savedInstanceState) {
 *        scriber = new QuoteSubscriber(symbol, quoteListener);
 *    }
 * 
 *    public void onResume() {
 *        scriber.start();
 *    }
 * 
 *    public void onPause() {
 *        scriber.stop();
 *}</pre>
 * 
 * </blockquote> It's important to call <tt>start()</tt> and <tt>stop()</tt>
 * since the code behind controls subscription and event binding.
 */
public class QuoteSubscriber {

   /**
    * Keep reference on the trade facade for quick access.
    */
   private final TradeFacade feed = AppContext.getInstance().getSession();

   /**
    * Subscription hash map.
    */
   private final HashMap<Listener, Subscription> subscriptions;

   /**
    * Guards start() and stop() so the feed listener is added once per start and removed once per
    * stop.
    */
   private boolean started;

   /**
    * Instantiate the class with symbol and callback
    * 
    * @param symbol
    *           Instrument code
    * @param listener
    *           Listener class
    */
   public QuoteSubscriber(String symbol, Listener listener) {
      // Keyed by listener, so subscribing the same listener again replaces its earlier symbol and
      // quote.
      subscriptions = new HashMap<Listener, Subscription>();
      subscribe(symbol, listener);
   }

   /**
    * Subscribe a instrument to the quote engine. The listener class will call
    * back on quote updates.
    * 
    * @param symbol
    *           Instrument code
    * @param listener
    *           Listener for subscription events.
    */
   public void subscribe(String symbol, Listener listener) {
      // Each subscription owns one Quote2 that snapshots update in place, so getQuote returns the
      // same object that listeners receive.
      Subscription sub = new Subscription(symbol, new Quote2());
      subscriptions.put(listener, sub);
   }

   /**
    * For the given listener, find the subscribed quote.
    * 
    * @param l
    *           Listener object
    * @return Quote object.
    */
   public Quote2 getQuote(Listener l) {
      // The listener must have been subscribed; otherwise get() returns null and this throws
      // NullPointerException.
      return subscriptions.get(l).quote;
   }

   /**
    * Start the engine and bind all the event listeners.
    */
   public void start() {
      // Repeated start() calls do not register the feed listener twice; the shared quote stream
      // is only listened to, never started here.
      if (!started) {
         feed.addTradeListener(feedListener);
      }
      
      started = true;
   }

   /**
    * Stop the feed and unbind all the event listeners.
    */
   public void stop() {
      // Calling stop() without a prior start() only clears the flag.
      if (feed != null && started) {
         feed.removeTradeListener(feedListener);
      }

      started = false;
   }

   private static class Subscription {
      final String symbol;
      final Quote2 quote;

      public Subscription(String symbol, Quote2 quote) {
         this.symbol = symbol;
         this.quote = quote;
      }
   }

   public interface Listener {

      public void onQuoteUnavailable();

      public void onQuoteAvailable();

      public void onQuoteChanged(Quote2 quote);

   }

   /**
    * Forwards session events to every subscribed listener, in HashMap order.
    */
   private final SessionListener feedListener = new SessionListener() {

      @Override
      public void onOpen() {
         for (Listener l : subscriptions.keySet()) {
            l.onQuoteUnavailable();
         }
      }

      @Override
      public void onClose() {
         for (Listener l : subscriptions.keySet()) {
            l.onQuoteAvailable();
         }
      }

      @SuppressWarnings("rawtypes")
      @Override
      public void onSnapshot(Map quote, ArrayList indices, ArrayList groups) {
         for (Map.Entry<Listener, Subscription> item : subscriptions.entrySet()) {
            Listener l = item.getKey();
            Subscription sub = item.getValue();

            String symbol = sub.symbol;
            Quote2 old = sub.quote;

            QuoteRecord rec = (QuoteRecord) quote.get(symbol);
            // A record whose time equals the quote's last update time is treated as unchanged and
            // skipped. When the symbol is absent from the snapshot, update() ignores the null
            // record, but the listener is still called with the unchanged quote.
            if (rec != null && rec.getTime() == old.getUpdateTime()) {
               continue;
            }

            // Updates in place; the listener gets the same Quote2 instance on every call.
            old.update(rec);
            l.onQuoteChanged(old);
         }
      }
   };
}
