/*
 * Finishes the order-type load for an OpenPosition: after the base task hides its dialog and
 * reports errors, a non-null type list goes to setupOrderTypeSpinner with the parent's tab
 * activity as context.
 */
package com.zalrilio.position;

import android.content.Context;

import com.zalrilio.ui.util.OrderTypeItem;

import java.util.List;

class OrderProductTypeSetupTask extends
    OpenPosition.OrderProductTypeInitTask
{
    final OpenPosition parentPosition;

    OrderProductTypeSetupTask(OpenPosition parent, Context context)
    {
        parent.super(context);
        parentPosition = parent;
    }

    @Override
    protected void onPostExecute(List<OrderTypeItem> result)
    {
        super.onPostExecute(result);

        if (result == null)
            return;

        parentPosition.setupOrderTypeSpinner(parentPosition
            .getParent(), result);
    }
}
