/*
 * Shows the user's pending limit-open orders in a list screen hosted by a tab activity group, and
 * keeps the list in step with the shared order manager. While the screen is resumed it is
 * registered as an order listener. List-change callbacks, resume and the refresh button each post
 * a message to a handler. The handler copies the manager's current orders into the list that backs
 * the adapter and notifies it. Each row is built fresh: a barrier layout for order type code 7, a
 * limit layout otherwise. Tapping a row opens a detail screen, and the amend/cancel button opens
 * an amend screen, both through the parent navigator.
 */
package com.zalrilio.position;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.zalrilio.AppContext;
import com.zalrilio.ProiTrader.R;
import com.zalrilio.trade.LimitOpenOrder;
import com.zalrilio.ui.util.BaseActivity2;
import com.zalrilio.ui.util.BindId;
import com.zalrilio.ui.util.DateFormats;
import com.zalrilio.ui.util.DisplayFormat;
import com.zalrilio.ui.util.FEControlManager;
import com.zalrilio.ui.util.OrderListener;
import com.zalrilio.ui.util.ServerConfig;
import com.zalrilio.ui.util.TabActivityGroup;
import com.zalrilio.ui.util.UiHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class LimitOpenPosition extends BaseActivity2 implements OrderListener {

    /**
     * This same list instance is handed to the adapter's constructor, so showOrders must change it
     * in place with clear and addAll; assigning a new list would leave the adapter showing the old
     * one.
     */
    private final List<LimitOpenOrder> orders = new ArrayList<LimitOpenOrder>();

    private TabActivityGroup navigator;
    private FEControlManager orderManager;
    private AppContext appContext;

    /**
     * The message's what value is an OrderEvent ordinal used as an index into values(), so any
     * what outside the enum's range throws; only ORDER_LIST_CHANGE triggers a reload.
     */
    private final Handler refreshHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            OrderEvent event = OrderEvent.values()[msg.what];
            switch (event) {
                case ORDER_LIST_CHANGE:
                    showOrders(orderManager.getPositionDetails());
                    break;

                default:
                    break;
            }

        }

    };

    private void openAmend(LimitOpenOrder order) {
        Intent intent = new Intent(this, LimitOpenPositionAmend.class);
        intent.putExtra("com.zalrilio.FXLimitOrderOpen", order);
        // The intent is built with an explicit class, so getComponent is set and its class name is
        // what the navigator uses to launch the screen inside the tab group.
        navigator.launchActivity(intent.getComponent().getClassName(), intent);
    }

    private void openDetail(LimitOpenOrder order) {
        Intent intent = new Intent(this, PositionDetail.class);
        intent.putExtra("com.zalrilio.FXLimitOrder", order);
        navigator.launchActivity(intent.getComponent().getClassName(), intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.limit_open_position);
        bindViews();
        setEmptyViewId(android.R.id.empty);
        // The cast requires this activity to be hosted by a TabActivityGroup; any other parent
        // throws ClassCastException here.
        navigator = (TabActivityGroup) this.getParent();
        appContext = getAppContext();
        orderManager = appContext.getState();
        this.setListAdapter(new LimitOpenPositionAdapter(this));
        // The loading state stays on until the first showOrders call, which the refresh posted in
        // onResume triggers.
        setLoading(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Changes that arrive while paused are not delivered because the listener is removed here;
        // onResume makes up for them with a full reload.
        orderManager.removeOrderListener(this);
    }

    @Override
    public void onOrderPLChange() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        orderManager.addOrderListener(this);
        // The refresh is queued on the handler, not run inline, so the adapter is notified after
        // onResume returns.
        refreshHandler.sendEmptyMessage(OrderEvent.ORDER_LIST_CHANGE.ordinal());
        getListView().invalidateViews();
    }

    private void showOrders(List<LimitOpenOrder> orders) {
        // The whole list is replaced on every refresh. For example, three cached orders and two
        // current ones leave exactly the two current ones.
        setLoading(false);
        this.orders.clear();
        this.orders.addAll(orders);
        ((LimitOpenPositionAdapter) this.getListAdapter()).notifyDataSetChanged();
    }

    /**
     * The method name must match the click handler named in the layout, which is why it stays
     * public and looks unused.
     */
    @SuppressWarnings("unused") // implicit onClick
    public void ibtnRefresh_onClick(View view) {
        setLoading(true);
        // Queuing the reload lets the loading state set just above take effect before showOrders
        // turns it off again.
        refreshHandler.sendEmptyMessage(OrderEvent.ORDER_LIST_CHANGE.ordinal());
    }

    /**
     * Message what codes come from ordinal() on both the sending and the receiving side, so adding
     * or reordering constants keeps them consistent.
     */
    enum OrderEvent {
        ORDER_LIST_CHANGE;
    }

    @Override
    public void onOrderListChange() {
        // Routing the callback through the handler means the list and adapter are changed on the
        // handler's thread rather than the caller's.
        refreshHandler.sendEmptyMessage(OrderEvent.ORDER_LIST_CHANGE.ordinal());
    }

    private class LimitOpenPositionAdapter extends ArrayAdapter<LimitOpenOrder> {

        public LimitOpenPositionAdapter(Context context) {
            // The -1 layout id is never used for inflation, because getView inflates its own row
            // layout.
            super(context, -1, orders);
        }

        private String formatPrice(BigDecimal price) {
            // A missing price shows the translated "N/A" instead of an empty field.
            return (price == null ? translate("N/A") : price.toString());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final LimitOpenOrder order = getItem(position);
            // order type code 7: barrier order
            final boolean isBarrierOrder = order.getOrderType().getCode() == 7;
            LayoutInflater inflater = getLayoutInflater();
            // convertView is ignored, so every call builds a fresh row. Views hidden with GONE in
            // a barrier row therefore never carry over into a limit row.
            View view = inflater.inflate(R.layout.limit_open_position_itemrow, parent,
                    false);

            RowViewHolder holder = new RowViewHolder();
            // The holder's fields are filled from their BindId annotations, so the row layout must
            // contain every id the holder lists.
            UiHelper.injectViews(holder, view);

            holder.sizeLabel.setText(translate("Lot Size") + ":");
            if (!isBarrierOrder) {
                holder.limitPriceLabel.setText(translate("Limit Price") + ":");
                holder.filledSizeLabel.setText(translate("Filled Size") + ":");
                holder.remainSizeLabel.setText(translate("Remain Size") + ":");
                holder.stopPriceLabel.setText(translate("Stop Price") + ":");
                holder.stopLossLabel.setText(translate("Stop Loss") + ":");
                holder.takeProfitLabel.setText(translate("Take Profit") + ":");
                holder.amendCancelButton.setText(translate("Amend") + "\n" + translate("Cancel"));
            } else { // barrier order type
                holder.limitPriceLabel.setText(translate("Upper Barrier") + ":");
                holder.stopPriceLabel.setText(translate("Lower Barrier") + ":");
                holder.filledSizeLabel.setVisibility(View.GONE);
                holder.remainSizeLabel.setVisibility(View.GONE);
                holder.stopLossLabel.setVisibility(View.GONE);
                holder.takeProfitLabel.setVisibility(View.GONE);
                holder.amendCancelButton.setVisibility(View.GONE);
            }

            view.setTag(holder);

            // The order's own decimal count sets the scale of every price shown in its row.
            int decimal = order.getDecimal();
            holder.clientCode.setText(order.getClientCode());
            holder.product.setText(order.getProductName());
            holder.side.setText(translate(DisplayFormat.formatSideLabel(order.getSide())));
            holder.size.setText(order.getSize().toString());
            holder.orderType.setText(DateFormats.getOrderTypeText(
                    appContext.getTranslator(), order.getOrderType().getCode()));

            if (!isBarrierOrder) {
                BigDecimal orderLimitPrice = DisplayFormat.scaleOrNull(order.getLimitPrice(),
                        decimal);
                BigDecimal stopPrice = DisplayFormat.scaleOrNull(order.getStopPrice(), decimal);
                BigDecimal stopLoss = DisplayFormat.scaleOrNull(order.getStopLoss(), decimal);
                BigDecimal takeProfit = DisplayFormat.scaleOrNull(order.getTakeProfit(), decimal);

                holder.limitPrice.setText(formatPrice(orderLimitPrice));
                holder.filledSize.setText(order.getFilledSize().toString());
                holder.remainSize.setText(order.getRemainSize().toString());
                holder.stopPrice.setText(formatPrice(stopPrice));
                // This overwrites the size set a few lines up: a limit row shows remain plus
                // filled, so remain 3 and filled 2 shows 5, while barrier rows keep getSize.
                holder.size.setText(order.getRemainSize().add(order.getFilledSize()).toString());
                holder.stopLoss.setText(formatPrice(stopLoss));
                holder.takeProfit.setText(formatPrice(takeProfit));

                // Each listener captures this row's final order, so each button acts only on the
                // order it was built for.
                holder.amendCancelButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openAmend(order);
                    }
                });
            } else { // barrier order type

                // Barrier rows reuse the limit price and stop price views, whose labels were
                // changed to upper and lower barrier above.
                BigDecimal upperBarrier = DisplayFormat.scaleOrNull(order.getUpperBarrier(),
                        decimal);
                BigDecimal lowerBarrier = DisplayFormat.scaleOrNull(order.getLowerBarrier(),
                        decimal);
                holder.limitPrice.setText(formatPrice(upperBarrier));
                holder.stopPrice.setText(formatPrice(lowerBarrier));

                holder.filledSize.setVisibility(View.GONE);
                holder.remainSize.setVisibility(View.GONE);
                holder.stopLoss.setVisibility(View.GONE);
                holder.takeProfit.setVisibility(View.GONE);
            }

            // Hide the Amend/Cancel button when consolidated orders are shown
            if (ServerConfig.getInstance().isShowConsolidatedPosition()) {
                // This hides the button for every order type; for barrier rows it was already
                // hidden.
                holder.amendCancelButton.setVisibility(View.GONE);
            }

            // The row tap opens the detail screen for both barrier and limit orders.
            holder.rowLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDetail(order);
                }
            });

            return view;
        }

        /**
         * Each field is bound to the row view with the id in its annotation, and labels and values
         * are kept as separate views.
         */
        private class RowViewHolder {
            @BindId(R.id.tvClientCode)
            TextView clientCode;

            @BindId(R.id.tvProduct)
            TextView product;

            @BindId(R.id.tvSide)
            TextView side;

            @BindId(R.id.tvSizeLabel)
            TextView sizeLabel;

            @BindId(R.id.tvSize)
            TextView size;

            @BindId(R.id.tvOrderType)
            TextView orderType;

            @BindId(R.id.tvLimitPriceLabel)
            TextView limitPriceLabel;

            @BindId(R.id.tvLimitPrice)
            TextView limitPrice;

            @BindId(R.id.tvFilledSizeLabel)
            TextView filledSizeLabel;

            @BindId(R.id.tvFilledSize)
            TextView filledSize;

            @BindId(R.id.tvRemainSizeLabel)
            TextView remainSizeLabel;

            @BindId(R.id.tvRemainSize)
            TextView remainSize;

            @BindId(R.id.tvStopPriceLabel)
            TextView stopPriceLabel;

            @BindId(R.id.tvStopPrice)
            TextView stopPrice;

            @BindId(R.id.tvStopLossLabel)
            TextView stopLossLabel;

            @BindId(R.id.tvStopLoss)
            TextView stopLoss;

            @BindId(R.id.tvTakeProfitLabel)
            TextView takeProfitLabel;

            @BindId(R.id.tvTakeProfit)
            TextView takeProfit;

            @BindId(R.id.lytLimitOpenPosition)
            ViewGroup rowLayout;

            @BindId(R.id.btnAmendCancel)
            Button amendCancelButton;
        }
    }

}
