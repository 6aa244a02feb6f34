/*
 * Runs the order type init task for a ClosePosition and, when the task yields a list, builds the
 * spinner with the activity's parent as context.
 */
package com.zalrilio.position;

import android.content.Context;

import com.zalrilio.ui.util.OrderTypeItem;

import java.util.List;

class OrderTypeLoader extends ClosePosition.OrderTypeInitTask {

	final ClosePosition closePosition;
	
	OrderTypeLoader(ClosePosition closePosition, Context context) {
		// Supplies the enclosing instance that the inner superclass requires.
		closePosition.super(context);
		this.closePosition = closePosition;
	}

	@Override
	protected void onPostExecute(List<OrderTypeItem> result) {
		super.onPostExecute(result);
		if (result == null) {
			return;
		}
		closePosition.setupOrderTypeSpinner(closePosition.getParent(), result);
	}
	
}
