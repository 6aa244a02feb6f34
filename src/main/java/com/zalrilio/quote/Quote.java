/*
 * Shows a list of quote rows for the logged-in user's products, fed by snapshots from the trade
 * session and by product-list changes from the product control manager. Rows live in allRows,
 * every known instrument indexed through positionById, and activeRows, the subset the adapter
 * displays: rows whose product has a visible price and that are checked. Session and product
 * callbacks are posted to uiHandler, so list changes happen on the main thread. A first snapshot
 * or a product change rebuilds all rows from the quote map, and later snapshots add new records
 * and update existing ones in place. Per-instrument checked states are read from and written back
 * to a SharedPreferences file named after the login name and can be changed in a config dialog;
 * listeners are registered in onResume and removed in onPause.
 */
package com.zalrilio.quote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zalrilio.AppContext;
import com.zalrilio.ProiTrader.R;
import com.zalrilio.client.TradeFacade;
import com.zalrilio.trade.listener.SessionListener;
import com.zalrilio.trade.ProductInfo;
import com.zalrilio.ui.util.BaseActivity2;
import com.zalrilio.ui.util.BindId;
import com.zalrilio.ui.util.FEControlManager;
import com.zalrilio.ui.util.ServerConfig;
import com.zalrilio.ui.util.TabActivityGroup;
import com.zalrilio.ui.util.UiHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives session callbacks as a SessionListener, and each one is turned into a message or
 * runnable for uiHandler rather than touching the views directly.
 */
public class Quote extends BaseActivity2 implements SessionListener {

    /**
     * Login name, used as the preference file suffix and, together with an instrument id, as the
     * lookup key for quoteProvider.findProduct; while it is null, rows still enter allRows but
     * never activeRows, and clicks do nothing.
     */
    private String symbol;
    private TradeFacade dataManager;
    /**
     * Product list last used for a rebuild; onResume compares it by reference with the provider's
     * current list.
     */
    private List<ProductInfo> quotes;

    /**
     * Every row ever added since the last refresh, in insertion order; positionById stores indexes
     * into this list.
     */
    private final List<Quote2> allRows = new ArrayList<Quote2>();
    /**
     * Backing list of the adapter, so any change must be followed by adapter.notifyDataSetChanged
     * on the main thread.
     */
    private final List<Quote2> activeRows = new ArrayList<Quote2>();

    /**
     * Maps an instrument id to its index in allRows, with -1 as the "absent" default; this is what
     * stops the same id from being added twice.
     */
    private final SparseIntArray positionById = new SparseIntArray();
    /**
     * Checked flag per instrument id, kept in insertion order and written to preferences in onStop
     * under the id as a string key.
     */
    private final Map<Integer, Boolean> checkedStates = new LinkedHashMap<Integer, Boolean>();

    /**
     * Completed in onCreate by appending the login name, so login "abc" gives the preference file
     * "QuoteConfig_abc".
     */
    private final StringBuilder prefsPrefix = new StringBuilder("QuoteConfig_");
    private String prefsName;

    @BindId(R.id.tvHighLowBid) private TextView highLowBidView;
    @BindId(R.id.empty) private TextView emptyView;

    private ArrayAdapter<Quote2> adapter;
    private FEControlManager quoteProvider;

    /**
     * Configured display order from the server config, split on commas, so "X,Y" puts matches for
     * X before those for Y; it stays null if loading failed.
     */
    private String[] configuredSymbols;
    /**
     * Set from the login info's active flag; when false, onItemSelected treats every product as
     * tradable for account purposes.
     */
    private boolean isMultiAccount;
    /**
     * Stays false for the first second after onCreate so updateStatusText keeps the banner blank
     * instead of flashing the retry message.
     */
    private boolean ready = false;

    /**
     * Appends records whose id is not yet known to the end of allRows; positions continue from the
     * current size, so with 5 rows two new records get positions 5 and 6. A missing preference
     * counts as checked.
     */
    private void addNewItems(Iterable<QuoteRecord> updates) {

        SharedPreferences prefs = getSharedPreferences(prefsName, 0);
        int index = allRows.size();

        for (QuoteRecord qs : updates) {

            int ins = qs.getRank();

            // Already-known ids are skipped here; updateItems refreshes them instead.
            if (positionById.get(ins, -1) != -1) {
                continue;
            }

            Quote2 item = new Quote2(qs);
            boolean checked = prefs.getBoolean(String.valueOf(ins), true);

            allRows.add(item);
            positionById.put(ins, index++);
            checkedStates.put(ins, checked);

            // Only checked rows whose product exists for this login and has a visible price are
            // shown.
            if (symbol != null) {
                ProductInfo product = quoteProvider.findProduct(symbol, ins);
                if (hasPrice(product) && checked) {
                    activeRows.add(item);
                }
            }
        }

        // A single notification after the whole batch avoids redrawing the list once per record.
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds allRows from scratch in two passes: first the configured symbols in configured order,
     * then every remaining product from quotes. Positions start at 0, so callers must call it only
     * when allRows is empty, as handleQuoteUpdate and refresh do.
     */
    private void rebuildItems(Map<String, QuoteRecord> quoteMap) {

        SharedPreferences prefs = getSharedPreferences(prefsName, 0);
        int index = 0;

        // Holding the map's lock keeps other code that synchronizes on the same map from changing
        // it while its keys are read and looked up.
        synchronized(quoteMap) {
            // 從 quoteMap 中抓取對應的健值
            if (null != configuredSymbols && configuredSymbols.length > 0 &&
                    configuredSymbols[0].length() > 0) {

                // The keys are copied once so each configured entry can be prefix-searched without
                // walking the map again.
                ArrayList<String> sKeys = getKeys(quoteMap);

                for (int i = 0; i < configuredSymbols.length; i++) {

                    int p = 0;
                    // An exact key match wins; otherwise every key starting with the configured
                    // entry is used in the map's iteration order. For example, entry "AB" with
                    // keys "ABC" and "ABD" yields both, with p advancing to 1 and then 2.
                    QuoteRecord qs = quoteMap.get(configuredSymbols[i]);
                    ArrayList<String> qsAry = new ArrayList<String>();

                    if (null == qs) {
                        qsAry = filterByPrefix(configuredSymbols[i], sKeys);
                        if (qsAry.size() > 0) {
                            qs = quoteMap.get(qsAry.get(p++));
                        }
                    }

                    // Walks the match list; ids already present are skipped but the walk continues
                    // to the next match.
                    while (null != qs) {
                        final int id = qs.getRank();
                        if (positionById.get(id, -1) == -1) {
                            Quote2 item = new Quote2(qs);
                            boolean checked = prefs.getBoolean(String.valueOf(id), true);
                            allRows.add(item);
                            positionById.put(qs.getRank(), index++);
                            checkedStates.put(id, checked);

                            if (symbol != null) {
                                ProductInfo product = quoteProvider.findProduct(symbol, id);
                                if (hasPrice(product) && checked) {
                                    activeRows.add(item);
                                }
                            }
                        }
                        // After an exact match qsAry is empty, so the loop ends after one record.
                        if (p < qsAry.size()) {
                            qs = quoteMap.get(qsAry.get(p++));
                        } else {
                            qs = null;
                        }
                    }
                }
            }

            // 將剩餘的加進 items
            for (ProductInfo q : quotes) {
                // Second pass: the record is looked up by the product's description and may be
                // null when the map has no entry. The id comes from the product's market code, so
                // products whose code equals a rank added in the first pass are skipped.
                QuoteRecord qs = quoteMap.get(q.getQsDescription());
                final int id = q.getMarketCode();
                if (positionById.get(id, -1) != -1) {
                    continue;
                }
                Quote2 item = new Quote2(qs, q);
                boolean checked = prefs.getBoolean(String.valueOf(id), true);
                allRows.add(item);
                positionById.put(id, index++);
                checkedStates.put(id, checked);

                if (symbol != null) {
                    ProductInfo product = quoteProvider.findProduct(symbol, id);
                    if (hasPrice(product) && checked) {
                        activeRows.add(item);
                    }
                }
            }
        }

        // Update all of them at once
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the session's column names when the login is multi-account, otherwise a one-element
     * list holding the login name; onItemSelected only needs to know whether the list is
     * non-empty.
     */
    private List<String> getActiveAccounts() {

        AppContext app = (AppContext) getApplicationContext();

        if (app.getLoginInfo().getActive()) {
            return app.getSession().getColumnNames(); // Multi accounts
        } else {
            return Arrays.asList(app.getLoginInfo().getName()); // Single account
        }
    }

    /**
     * Copies the map's keys into a list in the map's iteration order.
     */
    private ArrayList<String> getKeys(Map<String, QuoteRecord> quoteMap) {
        ArrayList<String> sKeys = new ArrayList<String>();
        Iterator<Map.Entry<String, QuoteRecord>> iter = quoteMap.entrySet().iterator();

        while (iter.hasNext()) {
            sKeys.add(iter.next().getKey());
        }
        return sKeys;
    }

    /**
     * Keeps the entries that start with prefix, compared case-sensitively, in their original
     * order.
     */
    private ArrayList<String> filterByPrefix(String prefix, ArrayList<String> twoSymbol) {
        ArrayList<String> filteredList = new ArrayList<String>();
        for (int i = 0; i < twoSymbol.size(); i++) {
            if (twoSymbol.get(i).startsWith(prefix)) {
                filteredList.add(twoSymbol.get(i));
            }
        }
        return filteredList;
    }

    /**
     * Runs on the main thread via onSnapshot. An empty allRows means nothing has been built yet,
     * so the whole map is used; otherwise only the delta is applied.
     */
    private void handleQuoteUpdate(Map map,
                                   ArrayList<QuoteRecord> updates,
                                   ArrayList<QuoteRecord> newItem) {
        if (allRows.isEmpty()) {
            rebuildItems(map);
        }
        else {
            // New records are added before updates are applied, so updates for those ids find a
            // position.
            if (newItem != null && !newItem.isEmpty()) {
                addNewItems(newItem);
            }
            updateItems(updates);
        }

        // EMPTY lets the handler show why nothing is listed; otherwise only the connection banner
        // is refreshed.
        if (activeRows.isEmpty()) {
            uiHandler.obtainMessage(QuoteUpdateType.EMPTY.ordinal(),translate("handleQuoteDataChange")).sendToTarget();
        }
        else {
            uiHandler.obtainMessage(QuoteUpdateType.STATUS_CHANGE.ordinal(),translate("handleQuoteDataChange")).sendToTarget();
        }
    }

    /** Sets up click listener for selecting list items from the quote list. */
    private void setupItemClick() {

        // The index is a position in activeRows, because that is the adapter's data.
        AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int index, long id) {
                onItemSelected(index);
            }
        };
        getListView().setOnItemClickListener(clickListener);
    }

    /** Sets up the quote list adapter to map each item into into a row view. */
    private void setupAdapter() {

        // The adapter is backed directly by activeRows; the resource id is unused because getView
        // inflates its own row layout.
        setListAdapter(adapter =new ArrayAdapter<Quote2>(this, -1, activeRows) {

            // Caches the row's child views, found through BindId injection and kept in the row's
            // tag, so recycled rows skip the view lookups.
            class RowHolder {

                @BindId(R.id.tvProduct) TextView productText;
                @BindId(R.id.ptBid) PriceText bidText;
                @BindId(R.id.ptAsk) PriceText askText;
                @BindId(R.id.ivTradeArrow) ImageView arrowImage;
                @BindId(R.id.lytHighLowBid) TableLayout highLowLayout;
            }

            @Override
            public View getView(int index, View row, ViewGroup parent) {

                RowHolder holder;
                // A null row means a fresh inflation; otherwise the recycled row's holder is
                // reused.
                if (row == null)
                {
                    row = getLayoutInflater().inflate(R.layout.quote_itemrow, parent, false);

                    holder = new RowHolder();
                    UiHelper.injectViews(holder, row);

                    // The high/low block is hidden once at inflation and never shown by this
                    // adapter.
                    holder.highLowLayout.setVisibility(View.INVISIBLE);

                    row.setTag(holder);
                }
                else {
                    holder = (RowHolder) row.getTag();
                }

                // Rows alternate colours by position: odd indexes use ROW and even ones ALT_ROW.
                row.setBackgroundColor((index % 2 != 0? QuoteColor.ROW : QuoteColor.ALT_ROW).getColor2());

                Quote2 item = getItem(index);

                holder.productText.setText(item.getSymbol());

                holder.bidText.setPriceParts(item.getClosePrice(), item.getDecimals(), 2);
                holder.askText.setPriceParts(item.getBid(), item.getDecimals(), 2);

                // The trade arrow shows only for orderable products on exchange "A"; with no login
                // name its visibility is left as it is.
                if (symbol != null){
                    boolean show = isOrderable(quoteProvider.findProduct(symbol, item.getInstrumentId())) &&
                            "A".equals(item.getExchange());
                    holder.arrowImage.setVisibility(show? View.VISIBLE : View.INVISIBLE);
                }

                // Rows on exchange "A" colour prices by their trends; all other rows are drawn in
                // the inactive colour.
                if ("A".equals(item.getExchange())) {
                    holder.productText.setTextColor(QuoteColor.TEXT.getColor2());

                    holder.bidText.setPriceColor(item.getLastTrend());
                    holder.askText.setPriceColor(item.getBidTrend());
                }
                else {
                    holder.productText.setTextColor(QuoteColor.INACTIVE.getColor2());

                    holder.bidText.setPriceColor(QuoteColor.INACTIVE);
                    holder.askText.setPriceColor(QuoteColor.INACTIVE);
                }
                return row;
            }
        });
    }

    /**
     * Reads the comma-separated list from ServerConfig; onCreate catches any exception, leaving
     * configuredSymbols null, which rebuildItems treats as no configured order.
     */
    private void loadSymbols() {
        ServerConfig pref = ServerConfig.getInstance();
        configuredSymbols = pref.getTradableOrderList().split(",");
    }

    /**
     * False for a null product, whenever consolidated positions are shown, or when tradability is
     * null; otherwise true only for tradability 1 or 3.
     */
    private static boolean isOrderable(ProductInfo product) {

        if (product == null) {
            return false;
        }

        ServerConfig pref = ServerConfig.getInstance();
        boolean showConsolidated = pref.isShowConsolidatedPosition();

        if (showConsolidated) {
            return false;
        }

        Integer tradability = product.getTradability();

        if (tradability == null) {
            return false;
        }

        return tradability == 1 || tradability == 3;
    }

    /**
     * Same pattern as isOrderable but on visibility: true only for 1 or 3, false for a null
     * product or value.
     */
    private boolean hasPrice(ProductInfo product) {

        if (product == null) {
            return false;
        }

        Integer visibility = product.getVisibility();

        if (visibility == null) {
            return false;
        }

        return visibility == 1 || visibility == 3;
    }

    /** Shows the details of a quote record and start trading if the quote is active for trade. */
    private void onItemSelected(int index) {
        TabActivityGroup group = (TabActivityGroup)getParent();
        Quote2 q = adapter.getItem(index);
        ProductInfo selectedSymbol;
        boolean sharedTradable, backupTradable, fullTradable;

        if (symbol != null) {

            selectedSymbol = quoteProvider.findProduct(symbol, q.getInstrumentId());
            sharedTradable = quoteProvider.isProductTradable(selectedSymbol);
            backupTradable = quoteProvider.isProductAvailable(selectedSymbol, 8);
            fullTradable = quoteProvider.isProductAvailable(selectedSymbol, 2);
            // A single-account login is always tradable here; a multi-account login needs at least
            // one of the three provider checks to pass.
            boolean tradable = !isMultiAccount || sharedTradable || fullTradable || backupTradable;

            // Orderable, tradable rows on exchange "A" open OpenOrder inside the tab group with
            // the row as an extra; every other row shows the details dialog instead.
            if ("A".equals(q.getExchange()) && isOrderable(selectedSymbol) && tradable)
            {
                if (getActiveAccounts().size() > 0) {

                    Intent intent = new Intent(Quote.this, OpenOrder.class);
                    intent.putExtra("com.zalrilio.ProductQuote", q);
                    group.launchActivity(OpenOrder.class.getName(), intent);
                }
                else {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(group);

                    dialog.setMessage("No Active Client.").setPositiveButton(translate("OK"), null).show();
                }
            }
            else {
                showDetails(q);
            }
        }
    }

    /**
     * A null or empty map leaves the current rows untouched. Otherwise rows and positions are
     * cleared but checkedStates is not, and rebuildItems then overwrites each added id's flag with
     * the stored preference.
     */
    private void refresh(Map<String, QuoteRecord> quoteMap) {
        if (quoteMap != null && !quoteMap.isEmpty()) {
            allRows.clear();
            activeRows.clear();
            positionById.clear();

            rebuildItems(quoteMap);
        }
    }

    /** Shows the details of a quote record. */
    private void showDetails(Quote2 q) {

        StringBuilder quoteInfo = new StringBuilder();

        String closeP = q.getClosePrice();
        String bid = q.getBid();

        if (closeP == null || "null".equalsIgnoreCase(closeP)) {
            closeP = translate("N/A");
        }
        if (bid == null || "null".equalsIgnoreCase(bid)) {
            bid = translate("N/A");
        }

        quoteInfo.append(translate("Quote-Bid")).append(": ").append(closeP).append('\n')
                .append(translate("Quote-Ask")).append(": ").append(bid).append('\n')
                .append(translate("Quote-Prev Close")).append(": ").append(q.getLastPrice()).append('\n')
                .append(translate("Quote-Pips Change")).append(": ").append(q.getChangeText()).append('\n')
                .append(translate("Quote-High Bid")).append(": ").append(q.getAsk()).append('\n')
                .append(translate("Quote-Low Bid")).append(": ").append(q.getName());

        String title = q.getSymbol();

        new AlertDialog.Builder(getParent())
                .setTitle(title)
                .setMessage(quoteInfo)
                .setPositiveButton(translate("OK"), null)
                .show();
    }

    /**
     * Updates known rows in place by id; unknown ids, and positions past the end of allRows, are
     * ignored.
     */
    private void updateItems(Iterable<QuoteRecord> updates) {

        for (QuoteRecord qs : updates) {

            int loc = positionById.get(qs.getRank(), -1);

            if (loc != -1 && loc < allRows.size()) {

                Quote2 item = allRows.get(loc);
                item.update(qs);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The message text is ignored by the handler: STATUS_CHANGE just re-evaluates the banner from
     * the connection state.
     */
    @Override
    public void onOpen() {
        String message = translate("onQuoteServerLost");
        uiHandler.obtainMessage(QuoteUpdateType.STATUS_CHANGE.ordinal(), message).sendToTarget();
    }

    @Override
    public void onClose() {
        String message = translate("onQuoteServerResumed");
        uiHandler.obtainMessage(QuoteUpdateType.STATUS_CHANGE.ordinal(), message).sendToTarget();
    }

    /**
     * Order matters: views are bound before highLowBidView is used, prefsName is set before any
     * rebuild reads preferences, and the adapter exists before onResume registers listeners that
     * notify it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.quote);

        bindViews();

        translateViews(R.id.tvProduct, R.id.tvBid, R.id.tvAsk);

        highLowBidView.setVisibility(View.INVISIBLE);

        AppContext ctx = getAppContext();

        dataManager = ctx.getSession();
        symbol = ctx.getLoginInfo().getName();
        isMultiAccount = ctx.getLoginInfo().getActive();
        quoteProvider = ctx.getState();

        prefsPrefix.append(symbol);
        prefsName = prefsPrefix.toString();

        try {
            loadSymbols();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        setupAdapter();
        setupItemClick();

        // After one second updateStatusText may show the retry banner when disconnected.
        uiHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                ready = true;
            }
        }, 1000);
    }

    /**
     * Dialog id 1 is the config dialog. The activity creates it once and caches it, and
     * onPrepareDialog reloads its checks each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        if (id != 1) {
            return super.onCreateDialog(id);
        }
        return new QuoteConfigDialog(getParent());
    }

    /**
     * The config menu item opens dialog 1; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id != R.id.miQuoteConfig) {
            return super.onOptionsItemSelected(item);
        }
        showDialog(1);
        return true;
    }

    /**
     * Unregisters both listeners so no snapshots or product changes arrive while paused; onResume
     * adds them back.
     */
    @Override
    protected void onPause() {

        super.onPause();

        if (dataManager != null)
            dataManager.removeTradeListener(this);

        if (quoteProvider != null)
            quoteProvider.getProductListeners().removeListener(quoteListener);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id != 1) {
            super.onPrepareDialog(id, dialog);
        }
        else
            ((QuoteConfigDialog) dialog).loadChecks();
    }

    /**
     * The menu is cleared and rebuilt on every preparation so the config item appears exactly
     * once.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        menu.clear();
        super.onPrepareOptionsMenu(menu);

        menu.add(0, R.id.miQuoteConfig, 0, translate("Quote Config"));
        return true;
    }

    /**
     * Posts to the main thread, stores the new product list and rebuilds from the session's
     * current quote map; it does nothing while dataManager is null.
     */
    private FEControlManager.ProductListener quoteListener = new FEControlManager.ProductListener() {

        @Override
        public void onProductsChanged(final List<ProductInfo> products) {

            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (dataManager != null) {
                        quotes = products;
                        refresh(dataManager.getQuoteMap());
                    }
                }
            });
        }
    };

    /**
     * Relies on dataManager and quoteProvider having been set in onCreate.
     */
    @Override
    protected void onResume() {

        super.onResume();

        dataManager.addTradeListener(this);
        quoteProvider.getProductListeners().addListener(quoteListener);

        // 如果舊商品列表為空或者不同於新的產品清單，重新載入quoteMap
        if (this.quotes == null || this.quotes != quoteProvider.getProducts()) {

            // The comparison is by reference: if the provider returns the same list object as
            // before, no rebuild happens even if its contents changed.
            this.quotes = quoteProvider.getProducts();
            refresh(dataManager.getQuoteMap());
        }

        uiHandler.obtainMessage(QuoteUpdateType.STATUS_CHANGE.ordinal(), translate("onResume")).sendToTarget();
    }

    /**
     * Writes every checked flag under its id and commits synchronously, so choices survive into
     * the next rebuild.
     */
    @Override
    protected void onStop() {

        super.onStop();

        SharedPreferences active = getSharedPreferences(prefsName, 0);
        SharedPreferences.Editor persistentState    = active.edit();

        for (Map.Entry<Integer, Boolean> e : checkedStates.entrySet()) {
            persistentState.putBoolean(e.getKey().toString(), e.getValue());
        }
        persistentState.commit();
    }

    /**
     * Clears the banner while connected or during the first second; otherwise shows the retry
     * message on a half-transparent background.
     */
    public void updateStatusText() {

        if (quoteProvider.getTradingSettings().isConnected() || !ready) {
            emptyView.setBackgroundColor(0);
            emptyView.setText("");
        }
        else {
            emptyView.setBackgroundColor(AppContext.getInstance().getResources().getColor(R.color.half_transparent));
            emptyView.setText(translate("Quote-Quote Data is not available now, Retrying..."));
        }
    }

    /**
     * Message what values are QuoteUpdateType ordinals; the message object is never read.
     */
    private final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // what must be a valid ordinal, or the array lookup throws.
            QuoteUpdateType type = QuoteUpdateType.values()[msg.what];
            switch (type) {
                case STATUS_CHANGE: {
                    updateStatusText();
                    break;
                }
                case EMPTY: {
                    // activeRows is checked again because rows may have arrived between posting
                    // and handling. No rows at all shows the retry text; rows that exist but are
                    // all hidden ask the user to update the config.
                    if (getListView() != null) {
                        if (activeRows.isEmpty()) {

                            emptyView.setBackgroundColor(AppContext.getInstance().getResources().
                                    getColor(R.color.half_transparent));
                            emptyView.setText(
                                    allRows.isEmpty()?
                                            translate("Quote-Quote Data is not available now, Retrying...") :
                                            translate("Please update Quote Config"));
                        }
                        else {
                            updateStatusText();
                        }
                    }
                    break;
                }
            }
        }
    };

    /**
     * Posts the raw map and lists to the main thread, where handleQuoteUpdate treats the lists as
     * QuoteRecord lists.
     */
    @Override
    public void onSnapshot(final Map map, final ArrayList updates,
                           final ArrayList newItem) {

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                handleQuoteUpdate(map, updates, newItem);
            }
        });
    }

    /**
     * Multi-choice dialog listing rows whose product has a visible price; OK copies the choices
     * into checkedStates and rebuilds activeRows.
     */
    private class QuoteConfigDialog extends Dialog {

        @BindId(R.id.lvQuoteConfig) private ListView configList;
        @BindId(R.id.btnSelectAll) private Button selectAllButton;
        @BindId(R.id.btnClearAll) private Button clearAllButton;
        @BindId(R.id.btnOK) private Button okButton;

        /**
         * Backing list of the dialog's adapter, refilled by loadChecks before each showing.
         */
        private List<Quote2> items = new ArrayList<Quote2>();

        /**
         * Rebuilds activeRows in dialog order rather than allRows order, adding for each checked
         * id every allRows row with that id. Rows absent from the dialog keep their checkedStates
         * value but drop out of activeRows.
         */
        private void applySelection() {
            activeRows.clear();
            for (int i = 0; i < configList.getCount(); i++) {
                int id = ((Quote2) configList.getItemAtPosition(i)).getInstrumentId();
                boolean checked = configList.isItemChecked(i);
                checkedStates.put(id, checked);

                if (checked) {
                    for (Quote2 item : allRows) {
                        if (item.getInstrumentId() == id) {
                            activeRows.add(item);
                        }
                    }
                }
            }
            adapter.notifyDataSetChanged();
        }

        /**
         * Only changes the list's check marks; nothing is applied until OK.
         */
        private void setAllChecked(boolean value) {
            for (int i = 0; i < configList.getCount(); i++) {
                configList.setItemChecked(i, value);
            }
        }

        public QuoteConfigDialog(Context context) {
            super(context);
            setContentView(R.layout.quote_config_dialog);
            setTitle(translate("Quote Config"));

            // Views are injected after setContentView so the BindId fields resolve against the
            // dialog's layout.
            UiHelper.injectViews(this, getWindow().getDecorView());
            UiHelper.translateViewsById(getWindow().getDecorView(),
                    R.id.btnOK, R.id.btnSelectAll, R.id.btnClearAll);

            // This local adapter shadows the activity's adapter field, so only the dialog list
            // uses it.
            ArrayAdapter<Quote2> adapter =
                    new ArrayAdapter<Quote2>(context, android.R.layout.select_dialog_multichoice, items) {
                @Override
                public View getView(int index, View row, ViewGroup parent) {
                    TextView view = (TextView) super.getView(index, row, parent);
                    view.setBackgroundColor((index % 2 != 0? QuoteColor.ROW :
                            QuoteColor.ALT_ROW).getColor2());
                    view.setTextColor(getResources().getColor(R.color.labelColor));
                    return view;
                }
            };
            configList.setAdapter(adapter);
            configList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

            View.OnClickListener onClick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.btnSelectAll:
                            setAllChecked(true);
                            break;
                        case R.id.btnClearAll:
                            setAllChecked(false);
                            break;
                        // OK applies the selection and then closes; the other two buttons only
                        // change check marks.
                        case R.id.btnOK:
                            applySelection();
                            dismiss();
                            break;
                        default: break;
                    }
                }
            };
            selectAllButton.setOnClickListener(onClick);
            clearAllButton.setOnClickListener(onClick);
            okButton.setOnClickListener(onClick);
        }

        /**
         * Fills items with the rows that have a visible price, in allRows order, then restores
         * each check mark. Every id in allRows was put into checkedStates when its row was added,
         * so the lookup finds a value.
         */
        public void loadChecks() {
            if (symbol == null) { return; }
            items.clear();

            for (Quote2 item : allRows) {
                ProductInfo product = quoteProvider.findProduct(symbol, item.getInstrumentId());
                if (hasPrice(product)) {
                    items.add(item);
                }
            }
            ((ArrayAdapter<?>) configList.getAdapter()).notifyDataSetChanged();
            // List positions match the order of items, so the running index lines up each check
            // with its row.
            int index = 0;
            for (Quote2 item : items) {
                configList.setItemChecked(index++,
                        checkedStates.get(item.getInstrumentId()));
            }
        }
    }
}
