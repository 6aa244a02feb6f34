/*
 * An order-type spinner entry; the code and label are held and exposed by CodeLabel.
 */
package com.zalrilio.ui.util;

import com.zalrilio.trade.CodeLabel;

/**
 * An order-type spinner entry: the type code and its label.
 */
public class OrderTypeItem extends CodeLabel {
	public OrderTypeItem(int code, String label) {
		super(code, label);
	}
}
