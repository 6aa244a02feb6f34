/*
 * Lets the user close matching buy and sell open orders of one client and market together in a
 * single hedge-settle request. onCreate reads the client, market and product from the intent,
 * filters and sorts the open orders into positions, renders one row per order and puts a size
 * spinner into each row. onResume and onPause start and stop a quote subscription, and its
 * callbacks reach the views only through the handler. Pressing submit runs validateSettle, then
 * the confirmation dialog checks the market flag before submitSettle packs the chosen sizes into
 * delimited lists for SettleTask to send in the background. Every size lookup relies on positions
 * and the rows of itemContainer sharing the same indexes.
 */
package com.zalrilio.position;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrilio.AppContext;
import com.zalrilio.ProiTrader.R;
import com.zalrilio.localization.Localizer;
import com.zalrilio.trade2.OrderRequest;
import com.zalrilio.trade2.StatusResult;
import com.zalrilio.trade.OrderDetail;
import com.zalrilio.trade.ProductInfo;
import com.zalrilio.quote.Quote2;
import com.zalrilio.quote.QuoteRecord;
import com.zalrilio.quote.QuoteSubscriber;
import com.zalrilio.quote.QuoteUpdateType;
import com.zalrilio.ui.util.BaseActivity;
import com.zalrilio.ui.util.BindId;
import com.zalrilio.ui.util.DisplayFormat;
import com.zalrilio.ui.util.FEControlManager;
import com.zalrilio.ui.util.NumberSpinner;
import com.zalrilio.ui.util.ProgressTask;
import com.zalrilio.ui.util.RowRenderer;
import com.zalrilio.ui.util.StopOrderComparator;
import com.zalrilio.ui.util.TabActivityGroup;
import com.zalrilio.ui.util.TradeStatusMessages;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HedgeSettle extends BaseActivity implements QuoteSubscriber.Listener {
    
    /**
     * Dialog ids passed to showDialog and resolved in onCreateDialog; the two error ids share
     * createMessageDialog.
     */
    private static final int CONFIRM_DIALOG = 1100;
    private static final int INVALID_SETTLE = 1101;
    private static final int INVALID_NUMBER_OF_SETTLE = 1102;
  
    /**
     * Keys of each row map, matched by position to the view ids onCreate passes to RowRenderer and
     * to the keys buildRowMap fills.
     */
    private final static String[] columnKeys = new String[]{
        "ClientCode", "Product", "Order", "Side", "OpenPrice", "Size",
    };
    
    private String clientCode;
    private int marketCode;
    private String product;
    private TabActivityGroup parentContext;
    private AppContext appContext;
    private FEControlManager accountManager;
    private QuoteSubscriber quoteFeed;
    /**
     * Open orders for this client and market in display order, where index i is row i of
     * itemContainer; stays null when onCreate is missing an intent extra.
     */
    private List<OrderDetail> positions;
    
    
    @BindId(R.id.tvSell)
    private TextView sellLabel;
    
    @BindId(R.id.tvBid)
    private TextView bidLabel;
    
    @BindId(R.id.tvBuy)
    private TextView buyLabel;
    
    @BindId(R.id.tvAsk)
    private TextView askLabel;
    
    @BindId(R.id.lytHedgeSettleItem)
    private LinearLayout itemContainer;
    
    @BindId(R.id.tvEmpty)
    private TextView emptyView;
    
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity, so quote
     * callbacks, whatever thread they arrive on, change views only inside handleMessage.
     */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // msg.what holds the ordinal of a QuoteUpdateType, as sent by onQuoteChanged and
            // onQuoteUnavailable; any other type is ignored.
            switch (QuoteUpdateType.values()[msg.what]) {
                case UPDATE_CHANGE:
                    updateQuote((Quote2) msg.obj);
                    break;
                case STATUS_CHANGE:
                    final String message = (String) msg.obj;
                    Toast.makeText(parentContext, message, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
        
    };

    /**
     * The product is looked up once, when the dialog is built; Android keeps managed dialogs by
     * id, so later showings reuse this instance.
     */
    private Dialog createConfirmDialog() {
        final String errorTitle = translate("Error");
        final ProductInfo pif = accountManager.findProduct(clientCode, marketCode);
        AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
        builder.setTitle(translate("Confirmation"));
        builder.setMessage(translate("Val_Confirm_Process"));
        builder.setPositiveButton(translate("Yes-Order"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        
                        // Market state is checked when Yes is pressed, not during validation, so a
                        // market that went inactive after the sizes were checked is still caught.
                        Map<String, QuoteRecord> qsMap = accountManager.getTradingSettings().getQuoteMap();
                        QuoteRecord qs = qsMap.get(pif.getQsDescription());
                        
                        // A missing quote record or flag "I" blocks the request with an error; any
                        // other flag goes on to submitSettle.
                        if (qs == null || qs.getFlag().equals("I")) {
                            showMessage(parentContext, errorTitle,
                                    translate("Err_Market_Inactive_Fail"), false);
                        } else {
                            submitSettle();
                        }
                        
                    }
                });
        builder.setNegativeButton(translate("No-Order"), null);
        return builder.create();

    }
    
    /**
     * Builds an error dialog whose message depends on the id; an id not listed here leaves the
     * message null.
     */
    private Dialog createMessageDialog(int dialogId) {
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
        builder.setTitle(translate("Error"));
        String message = null;
        switch (dialogId) {
            case INVALID_SETTLE:
                message = translate("Val_Input_Open_Or_Settle_Size");
                break;
            case INVALID_NUMBER_OF_SETTLE:
                message = translate("Val_Settle_Same_Number_Of_Buy_Sell_Order");
                break;
        }
        builder.setMessage(message);
        builder.setNegativeButton(translate("OK"), null);
        return builder.create();
        
    }
    
    /**
     * Reads the spinner onCreate placed as the first child of lytSpnSize in row position; zero
     * means the row is left out, and validateSettle treats -1 as an invalid entry.
     */
    private BigDecimal getSettleSize(int position) {
        View item = itemContainer.getChildAt(position);
        ViewGroup spinnerSize = (ViewGroup) item.findViewById(R.id.lytSpnSize);
        NumberSpinner size = (NumberSpinner) spinnerSize.getChildAt(0);
        return size.getValue();
    }
    
    private void submitSettle() {

        // Each list starts with ";" and gets one ";"-terminated entry for every row with a
        // non-zero size, so the five lists stay aligned entry by entry. Example: order ids 7 and 9
        // with sizes 2 and 0 give orderList ";7;", lotList ";2;" and ";;" for the other three.
        StringBuilder sOrderPasSettle = new StringBuilder(";");
        StringBuilder sLotClosePasSettle = new StringBuilder(";");
        StringBuilder sClosePricePasSettle = new StringBuilder(";");
        StringBuilder sBuySellPasSettle = new StringBuilder(";");
        StringBuilder sSideToCoverPasSettle = new StringBuilder(";");

        for (int i = 0; i < positions.size(); i++) {
            BigDecimal bdQuantity = getSettleSize(i);
            
            String nBlotCloseSizePasSettle;
            
            // compareTo rather than equals, so 0 and 0.00 both count as zero and skip the row.
            if (bdQuantity.compareTo(BigDecimal.ZERO) == 0) {
                nBlotCloseSizePasSettle = null;
            } else {
                nBlotCloseSizePasSettle = bdQuantity.toString();
            }

            if (!TextUtils.isEmpty(nBlotCloseSizePasSettle)) {

                sOrderPasSettle.append(positions.get(i).getId());
                sOrderPasSettle.append(";");

                sLotClosePasSettle.append(nBlotCloseSizePasSettle);
                sLotClosePasSettle.append(";");

                sClosePricePasSettle.append(";");

                sBuySellPasSettle.append(";");
                sSideToCoverPasSettle.append(";");

            } 
        }

        String orderList = sOrderPasSettle.toString();
        String lotList = sLotClosePasSettle.toString();
        String closeList = sClosePricePasSettle.toString();
        String buySellList = sBuySellPasSettle.toString();
        String sideToCoverList = sSideToCoverPasSettle.toString();

        // Both prices come from the feed's current quote for this listener: the close price
        // becomes bdBid and the quote's bid becomes bdAsk, the same fields updateQuote shows in
        // the bid and ask labels.
        BigDecimal bdBid = new BigDecimal(quoteFeed.getQuote(this).getClosePrice());
        BigDecimal bdAsk = new BigDecimal(quoteFeed.getQuote(this).getBid());
        new SettleTask(parentContext, bdBid, bdAsk,
            orderList, lotList, closeList, buySellList, sideToCoverList).execute();

    }
    
    /**
     * Range and step come from the order's product settings; zero is allowed so a row can be left
     * out of the settle.
     */
    private NumberSpinner createSizeSpinner(OrderDetail order) {
        ProductInfo pif = accountManager.findProduct(order.getClientCode(), order.getMarketCode());
        BigDecimal minSize = pif.getMinTrade();
        BigDecimal maxSize = pif.getMaxTrade();
        BigDecimal sizeStep = pif.getMinTradeMultiple();
        NumberSpinner spinner = new NumberSpinner(parentContext, null);
        spinner.setRange(minSize, maxSize);
        spinner.setStep(sizeStep);
        spinner.setIncrementButtonPadding(0, -1, 0, -1);
        spinner.setDecrementButtonPadding(0, -1, 0, -1);
        spinner.setAllowZero(true);
        // When min and step differ, the span from max - min + step to max - step is passed as
        // excluded; for example min 2, max 10, step 1 gives 9 to 9. When they are equal, no
        // excluded range is set.
        if (minSize.compareTo(sizeStep) != 0) {
            spinner.setExcludedRange(maxSize.subtract(minSize).add(sizeStep),
                    maxSize.subtract(sizeStep));
        } else {
            spinner.setExcludedRange(null, null);
        }
        return spinner;
    }
    
    /**
     * Treats the label's current text as a translation key and then appends the suffix, so "Sell"
     * becomes translate("Sell") + ":".
     */
    private void appendSuffix(String suffix, TextView... items) {
        for (TextView item : items) {
            String text = item.getText().toString();
            item.setText(translate(text) + suffix);
        }
    }

    /**
     * Works on the manager's copy of open orders, keeps those whose market code and client code
     * both match, and sorts them with the comparator set to side mode.
     */
    private List<OrderDetail> loadPositions() {
        List<OrderDetail> openOrders = accountManager.getOpenOrdersCopy();
        List<OrderDetail> positions = new ArrayList<OrderDetail>(openOrders.size());
        for (OrderDetail order : openOrders) {
            if (order.getMarketCode().intValue() == marketCode
                    && order.getClientCode().equals(clientCode)) {
                positions.add(order);
            }
        }
        StopOrderComparator comparator = StopOrderComparator.getInstance();
        comparator.setSortMode(StopOrderComparator.StopSortMode.SIDE);
        Collections.sort(positions, comparator);
        return positions;
    }

    /**
     * One map per order keyed by columnKeys; the open price is scaled to the order's decimals and
     * shown as translated "N/A" when scaleOrNull returns null.
     */
    private Map<String, String> buildRowMap(OrderDetail order) {
        Map<String, String> row = new HashMap<String, String>(columnKeys.length);
        BigDecimal openPrice = DisplayFormat.scaleOrNull(order.getPrice(), order.getDecimals());
        row.put(columnKeys[0], order.getClientCode());
        row.put(columnKeys[1], order.getProductName());
        row.put(columnKeys[2], order.getOrderNumber().toString());
        row.put(columnKeys[3], translate(DisplayFormat.formatSideLabel(order.getSide())));
        row.put(columnKeys[4], openPrice == null ? translate("N/A") : openPrice.toString());
        row.put(columnKeys[5], order.getSize().toString());
        return row;
    }
    
    /**
     * Called only from the handler; the label text and colour come from the close price with its
     * last trend, and from the bid with its bid trend.
     */
    private void updateQuote(Quote2 quote) {
        bidLabel.setText(quote.getClosePrice());
        bidLabel.setTextColor(quote.getLastTrend().getColor2());
        askLabel.setText(quote.getBid());
        askLabel.setTextColor(quote.getBidTrend().getColor2());
    }
    
    /**
     * Runs three passes in order: reject any -1 entry, require equal non-zero buy and sell totals,
     * then make sure no row settles more than its order's size.
     */
    private boolean validateSettle() {
        BigDecimal buyCount = BigDecimal.ZERO;
        BigDecimal sellCount = BigDecimal.ZERO;
        for (int i = 0; i < itemContainer.getChildCount(); i++) {
            BigDecimal size = getSettleSize(i);
            // A size of -1 stops validation with a toast before any totals are compared.
            if (size.compareTo(BigDecimal.ONE.negate()) == 0) {
                Toast.makeText(this, translate("Val_Invalid_Size"), Toast.LENGTH_SHORT).show();
                return false;
            }
            if (size.compareTo(BigDecimal.ZERO) != 0) {
                // Side 1 adds to the buy total and side 0 to the sell total; rows with any other
                // side are left out of both.
                switch (positions.get(i).getSide()) {
                    case 1:
                        buyCount = buyCount.add(size);
                        break;
                    case 0:
                        sellCount = sellCount.add(size); 
                        break;
                }
            }
        }
        // Totals must match; buy 2 and sell 1 fails here. All rows at zero pass this test, since 0
        // equals 0, and are caught by the next one.
        if (buyCount.compareTo(sellCount) != 0) {
            showDialog(INVALID_NUMBER_OF_SETTLE);
            return false;
        }
        if (buyCount.compareTo(BigDecimal.ZERO) == 0) {
            showDialog(INVALID_SETTLE);
            return false;
        }

        // Example: an order of size 5 with 6 chosen fails here; choosing 5 or less passes.
        for (int i = 0; i < positions.size(); i++) {
            BigDecimal bdSize = getSettleSize(i);

            String size;
            if (bdSize.compareTo(BigDecimal.ZERO) == 0) {
                size = null;
            } else {
                size = bdSize.toString();
            }

            if (!TextUtils.isEmpty(size)) {
                OrderDetail order = positions.get(i);
                if (order.getSize().compareTo(bdSize) < 0) {
                    // The message is built through TradeStatusMessages with fixed arguments and
                    // shown in a non-cancelable dialog whose OK button does nothing more.
                    String msg = TradeStatusMessages.pendingOrderMessage(
                            appContext.getTranslator(),
                            15, 
                            "Invalid Settle Size", null,
                            15, 
                            1);
                    AlertDialog.Builder builder = new AlertDialog.Builder(parentContext);
                    builder.setTitle(translate("Error"));
                    builder.setMessage(msg);
                    builder.setCancelable(false);
                    builder.setNegativeButton(translate("OK-Close"),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dlg, int which) {
                                    // Do nothing
                                }
                    });
                    builder.show();
                    return false;
                }
            }
        }
        
        return true;

    }

    @Override
    public void onQuoteUnavailable() {
        // May be called off the main thread, so the text goes to the handler, which shows it as a
        // toast.
        handler.obtainMessage(QuoteUpdateType.STATUS_CHANGE.ordinal(),
                translate("Quote-Quote Data is not available now, Retrying...")).sendToTarget();
    }

    @Override
    public void onQuoteAvailable() {
    }

    /**
     * The confirmation dialog appears only when every validation pass succeeds; otherwise
     * validateSettle has already shown its own error.
     */
    public void btnSubmit_onClick(View target) {
        if (validateSettle()) {
            showDialog(CONFIRM_DIALOG);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hedge_settle);
        bindViews();
        translateViews(R.id.tvEmpty, R.id.btnSubmit);

        appendSuffix(":", sellLabel, buyLabel);
        
        // The activity must be hosted in a TabActivityGroup, or this cast throws; toasts, dialogs
        // and the spinners use this parent as their context.
        parentContext = (TabActivityGroup) getParent();
        appContext = getAppContext();
        accountManager = appContext.getState();

        Intent intent = getIntent();
        clientCode = intent.getStringExtra("com.zalrilio.sClientCode");
        marketCode = intent.getIntExtra("com.zalrilio.nMarketCode", -1);
        product = intent.getStringExtra("com.zalrilio.sProduct");

        // -1 is the default that marks a missing market code; if any of the three extras is
        // missing, no feed is created and no rows are shown.
        if (clientCode != null && marketCode != -1 && product != null) {

            // Quote snapshots are keyed by the product's quote-server code, as the confirm check
            // reads them, not by its display name.
            quoteFeed = new QuoteSubscriber(accountManager.findProduct(clientCode, marketCode).getQsDescription(), this);

            // Must be loaded before rendering, since both the row maps and the spinners are built
            // from this list in the same order.
            positions = loadPositions();

            List<Map<String, String>> values = new ArrayList<Map<String, String>>(positions.size());
            for (OrderDetail order : positions) {
                values.add(buildRowMap(order));
            }

            // Each value map is bound to the row layout by matching columnKeys to the view ids at
            // the same index; emptyView is passed along with the container.
            new RowRenderer(this, values, R.layout.hedge_settle_itemrow, columnKeys,
                new int[] {
                    R.id.tvClientCode, R.id.tvProduct, R.id.tvOrder, R.id.tvSide,
                    R.id.tvOpenPrice, R.id.tvSize
                }, itemContainer, emptyView);

            // Spinners are attached after rendering, so row i receives the spinner built from
            // positions.get(i).
            for (int i = 0; i < positions.size(); i++) {
                NumberSpinner spinner = createSizeSpinner(positions.get(i));
                View item = itemContainer.getChildAt(i);
                ((ViewGroup) item.findViewById(R.id.lytSpnSize)).addView(spinner);
            }

        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        
        switch (id) {
            case CONFIRM_DIALOG:
                return createConfirmDialog();
            case INVALID_SETTLE:
            case INVALID_NUMBER_OF_SETTLE:
                return createMessageDialog(id);
            default:
                return super.onCreateDialog(id);
        }

    }
    
    /**
     * The feed is stopped in the background. Errors thrown by stop() are swallowed inside the task.
     * A failure to start the task lands in the catch and shows an alert.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (quoteFeed != null) {
            try {
                // Stops the feed off the main thread behind a progress dialog; cancelling that
                // dialog calls cancel(true), which leads to onCancelled and dismisses the
                // progress.
                new ProgressTask() {
                    @Override
                    protected StatusResult doInBackground(Void... params) {
                        try {
                            quoteFeed.stop();
                        } catch (Throwable ignore) {
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(StatusResult statusResult) {
                        dismissProgress();
                    }
                    
                    @Override
                    protected void onCancelled() {
                        dismissProgress();
                    }
                    
                    @Override
                    protected void onPreExecute() {
                        showProgress(getParent(), null, null, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                cancel(true);
                            }
                        });
                    }
                }.execute();
            } catch (Throwable t) {
                Log.e("HedgeSettle", "Error in advanced quote stop.", t);
                new AlertDialog.Builder(parentContext).setMessage(Localizer
                        .lookup("Stop Quote Fail")).setTitle(Localizer
                        .lookup("Error")).setNeutralButton(Localizer
                        .lookup("OK"), null).show();
            }
        }
        
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (quoteFeed != null) {
            try {
                // Starts the feed in the background the same way onPause stops it; errors from
                // start() are ignored, and a failure to launch the task is logged and shown as an
                // alert.
                new ProgressTask() {
                    @Override
                    protected StatusResult doInBackground(Void... params) {
                        try {
                            quoteFeed.start();
                        } catch (Throwable ignore) {
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(StatusResult statusResult) {
                        dismissProgress();
                    }
                    
                    @Override
                    protected void onCancelled() {
                        dismissProgress();
                    }
                    
                    @Override
                    protected void onPreExecute() {
                        showProgress(getParent(), null, null, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                cancel(true);
                            }
                        });
                    }
                }.execute();
            } catch (Throwable t) {
                Log.e("HedgeSettle", "Error in advanced quote start.", t);
                new AlertDialog.Builder(parentContext).setMessage(Localizer
                        .lookup("Start Quote Fail")).setTitle(Localizer
                        .lookup("Error")).setNeutralButton(Localizer
                        .lookup("OK"), null).show();
            }
        }
    }

    @Override
    public void onQuoteChanged(Quote2 quote) {
        // Hands the new quote to the handler so updateQuote runs on the handler's thread.
        handler.obtainMessage(QuoteUpdateType.UPDATE_CHANGE.ordinal(), quote)
                .sendToTarget();
    }


    /**
     * Sends the packed settle lists off the main thread, shows a progress dialog while the request
     * runs, and reports the outcome once it finishes.
     */
    private class SettleTask extends ProgressTask {
        
        private final Context context;
        private final BigDecimal bdBid;
        private final BigDecimal bdAsk;
        private final String orderList;
        private final String lotList;
        private final String closeList;
        private final String buySellList;
        private final String sideToCoverList;
        /**
         * Set in doInBackground and read in onPostExecute; when it is set, the task returns null.
         */
        private Throwable error;
        
        public SettleTask(Context context, BigDecimal bdBid, BigDecimal bdAsk,
                String orderList, String lotList, String closeList, 
                String buySellList, String sideToCoverList) {
            this.context = context;
            this.bdBid = bdBid;
            this.bdAsk = bdAsk;
            this.orderList = orderList;
            this.lotList = lotList;
            this.closeList = closeList;
            this.buySellList = buySellList;
            this.sideToCoverList = sideToCoverList;
        }

        @Override
        protected StatusResult doInBackground(Void... params) {
            // Any throwable from the session is stored rather than rethrown, so onPostExecute can
            // show it in the UI.
            try {
                return appContext.getSession().submitHedgeSettle(clientCode, marketCode, bdBid, bdAsk,
                        orderList, lotList, closeList, buySellList, sideToCoverList);
            } catch (Throwable t) {
                error = t;
                return null;
            }
        }

        @Override
        protected void onPostExecute(StatusResult status) {
            dismissProgress();
            // Error and status are checked separately; after a failure the status is null, so only
            // the error is shown.
            if (error != null) {
                Log.e("HedgeSettle", "Error in HedgeSettleTask", error);
                showError(error, context);
            }
            if (status != null) {
                // The payload is cast to OrderRequest; its clientId serves as the result code and
                // its branchId as the reference code, each passed as -1 when null.
                OrderRequest request = (OrderRequest) status.getPayload();
                Integer errorCode = request.getClientId();
                Integer refCode = request.getBranchId();
                String message = TradeStatusMessages.pendingOrderMessage(
                        appContext.getTranslator(),
                        errorCode == null ? -1 : errorCode.intValue(),
                        request.getSymbol(),
                        null, 
                        refCode == null ? -1 : refCode.intValue(),
                        1);
                // A result code of 1 means the settle order was accepted
                final boolean result = errorCode != null
                        && errorCode.intValue() == 1;
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(translate("Hedge Settle"));
                builder.setMessage(message);
                builder.setCancelable(false);
                builder.setNegativeButton(translate("OK-Close"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int which) {
                                // Only an accepted request marks the intent with isSuccess and
                                // closes the screen; any other result leaves it open so the user
                                // can change the sizes.
                                if (result) {
                                    getIntent().putExtra("com.zalrilio.isSuccess", true);
                                    finish();
                                }
                            }
                        });
                builder.show();
            }
        }

        @Override
        protected void onPreExecute() {
            showProgress(context, translate("Hedge Settle"), null, null);
        }

    }

}
