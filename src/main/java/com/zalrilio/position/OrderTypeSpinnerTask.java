/*
 * Runs the order-type list task for a HistoricalPosition and, once the list is built, passes it to
 * that activity's spinner setup.
 */
package com.zalrilio.position;

import android.content.Context;

import com.zalrilio.ui.util.OrderTypeItem;

import java.util.List;

class OrderTypeSpinnerTask extends HistoricalPosition.OrderProductTypeInitTask {

        private final HistoricalPosition position;

        OrderTypeSpinnerTask(HistoricalPosition position, Context context) {
            // The qualified super call supplies the enclosing activity that the inner task class
            // needs.
            position.super(context);
            this.position = position;
        }

        @Override
        protected void onPostExecute(List<OrderTypeItem> result) {
            super.onPostExecute(result);
            if (result == null) {
                return;
            }
            position.populateOrderTypes( position.getParent(), result);
        }

    }
