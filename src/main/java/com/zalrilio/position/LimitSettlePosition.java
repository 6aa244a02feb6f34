/*
 * Shows the current limit settle orders as a list inside a tab group and lets the user open an
 * order's detail or amend screen. The order manager taken from the app state supplies the orders,
 * and the activity is registered as its listener only while resumed. Every list change or manual
 * refresh goes through refreshHandler, which copies the manager's limits into the orders list that
 * backs the adapter. The loading indicator is shown on create and on refresh, and is hidden once
 * the list has been replaced.
 */
package com.zalrilio.position;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.zalrilio.AppContext;
import com.zalrilio.ProiTrader.R;
import com.zalrilio.trade.LimitSettleOrder;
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

public class LimitSettlePosition extends BaseActivity2 implements OrderListener {
    /**
     * Message codes for refreshHandler; a message's what field holds the ordinal, and
     * handleMessage maps it back through values().
     */
    enum MessageType {
        ORDER_LIST_CHANGE
    }

    private AppContext appContext;
    private TabActivityGroup parentGroup;
    private FEControlManager orderManager;
    /**
     * Backing list shared with OrderAdapter, which was built on this same instance; it is changed
     * in place and never reassigned, so the adapter sees the new contents after
     * notifyDataSetChanged.
     */
    private final List<LimitSettleOrder> orders = new ArrayList<LimitSettleOrder>();

    /**
     * Opens the amend screen in the parent tab group, passing the order under the same extra key
     * that LimitSettlePositionAmend reads in onCreate.
     */
    private void openAmend(LimitSettleOrder order){
        Intent intent = new Intent(this, LimitSettlePositionAmend.class);
        intent.putExtra("com.zalrilio.FXLimitOrderSettle", order);
        parentGroup.launchActivity(intent.getComponent().getClassName(), intent);
    }

    /**
     * Opens the detail screen, passing the order under a different extra key from the one the
     * amend screen uses.
     */
    private void openDetail(LimitSettleOrder order){
        Intent intent = new Intent(this, PositionDetail.class);
        intent.putExtra("com.zalrilio.FXLimitOrder", order);
        parentGroup.launchActivity(intent.getComponent().getClassName(), intent);
    }

    /**
     * Replaces the whole list with the given orders and redraws; an empty input clears all rows.
     */
    private void updateOrders(List<LimitSettleOrder> limits) {
        //Hide loading dialog
        setLoading(false);

        orders.clear();
        orders.addAll(limits);
        ((OrderAdapter) getListAdapter()).notifyDataSetChanged();
    }

    /**
     * Manual refresh shows the loading indicator, then queues the same message that the order
     * listener uses, so the reload runs later from the handler's queue and not inside the click.
     */
    public void ibtnRefresh_onClick(View view) {
        setLoading(true);
        refreshHandler.sendEmptyMessage(MessageType.ORDER_LIST_CHANGE.ordinal());
    }

    /**
     * Handler to update order list in UI thread.
     */
    private final Handler refreshHandler = new Handler() {
        // Runs on the looper of the thread that built the activity (the UI thread), so
        // updateOrders may touch the adapter; a what value outside the enum range would throw
        // ArrayIndexOutOfBoundsException.
        public void handleMessage(Message message) {
            switch (LimitSettlePosition.MessageType.values()[message.what]) {
                case ORDER_LIST_CHANGE:
                    updateOrders(orderManager.getLimits());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Posts a message instead of updating directly, so the list is rebuilt on the handler's thread
     * whatever thread the manager calls from.
     */
    @Override
    public void onOrderListChange() {
        refreshHandler.sendEmptyMessage(MessageType.ORDER_LIST_CHANGE.ordinal());
    }

    /**
     * Profit and loss changes are ignored, since the rows show no such values.
     */
    @Override
    public void onOrderPLChange() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Create the view page.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.limit_settle_position);
        //Bind loading and error message view
        bindViews();
        setEmptyViewId(android.R.id.empty);

        // Get the reference of parent group.
        parentGroup = (TabActivityGroup) getParent();

        // Prepare controller.
        appContext = getAppContext();
        // The app state object serves as the order manager, supplying both the limits and the
        // listener registration.
        orderManager = appContext.getState();

        // Create the adapter to convert the list to View objects
        setListAdapter(new OrderAdapter(this));
        //Show loading dialog when page init
        setLoading(true);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so no list changes are delivered while the
        // screen is paused.
        orderManager.removeOrderListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers for changes and queues one reload right away, because changes made while
        // paused were not delivered.
        orderManager.addOrderListener(this);
        refreshHandler.sendEmptyMessage(MessageType.ORDER_LIST_CHANGE.ordinal());
        //Need invalidateViews to refresh the ListView
        getListView().invalidateViews();
    }

    /**
     * Custom adapter class.
     */
    private class OrderAdapter extends ArrayAdapter<LimitSettleOrder> {
        /**
         * The -1 resource id is never used because getView inflates its own row layout; passing
         * orders makes the adapter read the activity's list directly.
         */
        public OrderAdapter(Context context) {
            super(context, -1, orders);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ItemHolder holder;

            // Holder pattern: a row is inflated and its views injected only when no recycled view
            // exists; the translated labels are fixed text, so they are set once here and kept on
            // reuse.
            if (convertView == null) {
                LayoutInflater inflater = getLayoutInflater();
                convertView = inflater.inflate(R.layout.limit_settle_position_itemrow, parent, false);
                holder = new ItemHolder();
                UiHelper.injectViews(holder, convertView);
                holder.sizeLabel.setText(translate("Lot Size") + ":");
                holder.limitPriceLabel.setText(translate("Limit Price") + ":");
                holder.filledSizeLabel.setText(translate("Filled Size") + ":");
                holder.remainSizeLabel.setText(translate("Remain Size") + ":");
                holder.stopPriceLabel.setText(translate("Stop Price") + ":");
                holder.amendCancelButton.setText(translate("Amend") + "\n" + translate("Cancel"));
                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }

            final LimitSettleOrder order = getItem(position);
            // Both prices are rescaled to the order's decimal count; a missing price stays null
            // and shows as the translated N/A text.
            int scale = order.getDecimal();
            BigDecimal limitPrice = DisplayFormat.scaleOrNull(order.getLimitPrice(), scale);
            BigDecimal stopPrice = DisplayFormat.scaleOrNull(order.getStopPrice(), scale);

            holder.clientCode.setText(order.getClientCode());
            holder.product.setText(order.getProductName());
            holder.side.setText(translate(DisplayFormat.formatSideLabel(order.getSide())));
            // The displayed lot size is filled plus remaining; for example, 3 filled and 7
            // remaining shows 10.
            holder.size.setText(order.getFilledSize().add(order.getRemainSize()).toString());
            holder.orderType.setText(DateFormats.getOrderTypeText(appContext.getTranslator(), order.getSettleType().getCode()));
            holder.limitPrice.setText(formatPrice(limitPrice));

            //format the Filled Size
            holder.filledSize.setText(order.getFilledSize().toString());
            //format the Remain Size
            holder.remainSize.setText(order.getRemainSize().toString());
            //format the Stop Price
            holder.stopPrice.setText(formatPrice(stopPrice));

            // Listeners are set again on every bind because a recycled row may have held a
            // different order; each one captures the final order for this position.
            holder.container.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openDetail(order);
                }
            });


            holder.amendCancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openAmend(order);
                }
            });
            // When the server config enables consolidated positions, rows offer no amend or cancel
            // button.
            if (ServerConfig.getInstance().isShowConsolidatedPosition()) {
                holder.amendCancelButton.setVisibility(View.GONE);
            }

            return convertView;
        }

        private String formatPrice(BigDecimal price) {
            return price == null ? translate("N/A") : price.toString();
        }

        private class ItemHolder {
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

            @BindId(R.id.lytLimitSettlePosition)
            ViewGroup container;

            @BindId(R.id.btnAmendCancel)
            Button amendCancelButton;
        }
    }
}
