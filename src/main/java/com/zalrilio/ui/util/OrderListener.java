/*
 * A callback pair for position screens: one for order-list changes and one for P/L updates.
 */
package com.zalrilio.ui.util;

/**
 * Position screens registered with FEControlManager: the order lists changed, or PlCalculator
 * recomputed the floating P/L.
 */
public interface OrderListener {
	public void onOrderListChange();

	public void onOrderPLChange();
}
