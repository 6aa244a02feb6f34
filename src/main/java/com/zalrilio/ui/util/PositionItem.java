/*
 * Adapter that wraps an FxOptionTrade for list display and exposes its fields under
 * display-oriented getters. update replaces the wrapped record and recomputes the derived state:
 * the settle amount and action label depend on the kind of position, and the floating P/L and
 * several labels come from the FEControlManager context. The context must be set before update
 * runs, since update reads it; the checked flag follows the record's active flag.
 */
package com.zalrilio.ui.util;

import com.zalrilio.localization.Localizer;
import com.zalrilio.trade.Currency;
import com.zalrilio.trade.DecimalUtil;
import com.zalrilio.client.base.FxOptionTrade;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;

/**
 * Represents a position item.  This is an adapter to the record.
 */
public class PositionItem implements Serializable, ListEntry {

    /**
     * Wrapped record; setPosition keeps it non-null once the constructor has finished.
     */
    protected FxOptionTrade position;
    private boolean checked;
	/**
	 * Source of open trade totals, balances and the agent currency used in descriptions.
	 */
	private FEControlManager context;
	/**
	 * Combined with the record's active flag: checked is true only when the record is active and
	 * hidden is false.
	 */
	private boolean hidden;
	/**
	 * Set only for FXO positions; reset to null on every update.
	 */
	private BigDecimal settleAmount;
	private String actionLabel;
	/**
	 * Refreshed only for FXO and alternate FXO positions; update does not clear it, so other kinds
	 * keep any earlier value.
	 */
	private BigDecimal floatingPL;
    /**
     * Creates a new item given a position.
     * @param position instance.
     * @throws NullPointerException if param is null
     */
    public PositionItem(FxOptionTrade position,
            int precision, FEControlManager context, boolean checked) {
        // Assigned before update because update reads context for FXO totals and balances.
        this.context = context;
    	update(position, precision);
    }

    
	/**
     * @see com.zalrilio.ui.util.ListEntry#isHeader()
     */
    @Override
    public boolean isHeader() {
    	return false;
    }
    
    /**
     * Replaces the wrapped position and refreshes its derived state.
     *
     * @param op   position record
     * @param prec precision (not used)
     */
    public void update(FxOptionTrade op, int prec) {
        boolean changed = !(position == null || position.getBuyCount() != op.getBuyCount());
        if (changed && position.getPrecision() != op.getPrecision())
            changed = false;

        // setPosition throws NullPointerException for a null record, so the code after it always
        // reads a non-null position.
        setPosition(op);

        /* lookup value of this position */
        settleAmount = null;
        actionLabel = null;
        // The first matching kind wins: FXO gets "Settle" with its open trade total, and limit
        // orders and limit swaps get "Amend/Cancel".
        if (position.isFxo()) {
        	// Calculate amount to settle
        	BigDecimal settleAmt = context.getOpenTradeTotal(op.getTradeId());
        	settleAmount = settleAmt;
        	actionLabel = Localizer.lookup("Settle");
        } else if (position.isLimitOrder()) {
            actionLabel = Localizer.lookup("Amend") + "/" + Localizer.lookup("Cancel");
        } else if (position.isLimitSwap()) {
            actionLabel = Localizer.lookup("Amend") + "/" + Localizer.lookup("Cancel");
        } else if (position.isOpen()) {
        	position.getVega();
        }
        
        updateAccount();
        
        // A null active flag leaves checked as it was; otherwise checked becomes active &&
        // !hidden.
        if (position.getActive() != null)
            setChecked(position.getActive() && !hidden);
    }

    public FxOptionTrade getPosition() {
        return position;
    }

    public int getType() {
        return position.getReturnRateDecimals();
    }


    public long getId() {
        return position.getTradeId();
    }
    

    public Integer getSize() {
        return position.getQuantity();
    }
    
    public Integer getLotSize() {
        return position.getLotSize();
    }

    public long getDisplayQuantity() {
        // Limit orders show the secondary id; all other positions show the side.
        return position.isLimitOrder() ? position.getSecondaryId() : position.getSide();
    }

    public Integer getStatusCode() {
        return position.getBookId();
    }

    public int getOrderType() {
        return position.getBuyCount();
    }

    public int getPrecision() {
        // Falls back to 2 when the record has no leg count.
        return position.getLegCount() == null ? 2 : position.getLegCount();
    }

    public int getMultiplier() {
        return position.getProductType();
    }

    public Integer getTradeTypeCode() {
        return position.getSequence();
    }

    public BigDecimal getPremium() {
        // A premium exists only for settled records whose decimals value is 2 or 8; every other
        // case gives null.
        if (position.isSettled() && (position.getDecimals() == 2 || position.getDecimals()== 8)) {
            return position.getNotionalAmount();
        }
        return null;
    }

    public String getSymbol() {
        return position.getReference();
    }

    public String getTypeLabel() {
        // Status 1 maps to "Cash", 0 to "Position" and any other value to null.
        if (position.getStatus() == 1) {
            return "Cash";
        } else if (position.getStatus() == 0) {
            return "Position";
        }
        return null;
    }

    public String getDescription() {
        String des = "";
        // Unsettled positions get an empty string; settled ones get "Position <quantity>: <note>
        // (<comment>) <delta>", with the delta formatted in the agent currency's code and
        // decimals.
        if (position.isSettled()) {
        	Currency account = this.context.getAgentInfo();
        	
            des = Localizer.lookup("Position") + " " + position.getQuantity() + ": " + position.getNote() +
            " (" + position.getComment() + ") " + DecimalUtil.formatCurrency(account.getCode(), 
            position.getDelta(), account.getDecimals(), true);
        }
        return des;
    }

    public String getQuantityText() {
        if (position.isSettled()) {
            // Decimals value 0xb adds an "X" and the tenor, so tenor days 3, type name "M" and
            // tenor 6 give "3MX6"; otherwise "3M".
            if(position.getDecimals() == 0xb) {
                return String.format("%d%sX%d", position.getTenorDays(), position.getTypeName(), position.getTenor());
            }
            return String.format("%d%s", position.getTenorDays(), position.getTypeName());
        }
        return null;
    }

    public String getContractName() {
        return position.getNote();
    }
    
    public String getDisplayText() {
        // Decimals value 0xc shows the unit label instead of the quantity text.
        if(position.getDecimals() == 0xc) {
            return getUnitLabel();
        }
       return getQuantityText();
    }

    public String getUnitLabel() {
        // Pluralizes the tenor unit by appending "s"; null when the record has no units.
        if(position.getTenorUnits() != null) 
        return position.getTenorUnits() + "s";
        
        else return null;
    }
    
    public boolean isChecked() {
        return checked;
    }

    public void setPosition(FxOptionTrade position) {
        Objects.requireNonNull(position, "Cannot be null");
        this.position = position; 
    }

    public void setChecked(Boolean checked) {
        // A null argument counts as unchecked.
        this.checked = (checked == null) ? Boolean.FALSE : checked; 
    }
    
    /**
     * Refreshes the account balance for settleable or updatable positions.
     */
	public void updateAccount() {
		if (position.isFxo() || position.isFxoAlt()) {
			floatingPL = context.getBalanceFor(position.getTradeId());
		}
	}

	public BigDecimal getFloatingPL() {
		return floatingPL;
	}

	public BigDecimal getSettleAmount() {
		return settleAmount;
	}

	public String getActionLabel() {
		return actionLabel;
	}
}
