/*
 * Lookup key built either from three ints or from a record named MatrixPLKey, matching on branch
 * plus product, or on branch plus market when no product is set. Its hash depends only on branch,
 * which every match compares.
 */
package com.zalrilio.trade;

import com.zalrilio.packet.PacketException;
import com.zalrilio.i.tagged.Record;

public class MatrixPLKey {
    private Integer branchCurrency = Integer.valueOf(0);
    private Integer productCurrency = Integer.valueOf(0);
    private Integer marketCode = Integer.valueOf(0);


    public MatrixPLKey(int branchCurrency, int productCurrency, int marketCode) {
        this.branchCurrency = Integer.valueOf(branchCurrency);
        this.productCurrency = Integer.valueOf(productCurrency);
        this.marketCode = Integer.valueOf(marketCode);
    }   

    /**
     * Rejects any record whose sObjName is not MatrixPLKey before reading fields.
     */
    public MatrixPLKey(Record rec) throws PacketException {
        if (!((String) rec.getValueByName("sObjName")).equals("MatrixPLKey")) {
            throw new PacketException();
        }
        branchCurrency = rec.getInteger("nBranchCurrency");
        productCurrency = rec.getInteger("nProductCurrency");
        marketCode = rec.getInteger("nMarketCode");
    }

    public Integer getBranchCurrency() {
        return branchCurrency;
    }
    public Integer getMarketCode() {
        return marketCode;
    }
    public Integer getProductCurrency() {
        return productCurrency;
    }

    public boolean equals(Object obj) {
        if ((obj == null) || !(obj instanceof MatrixPLKey)) {
            return false;
        }
        MatrixPLKey key = (MatrixPLKey) obj;
        // The mode is taken from this key's fields, not the argument's: (1,5,9) equals (1,5,2)
        // because product 5 is set and market is ignored.
        if (productCurrency.intValue() > 0) {
            return key.getBranchCurrency().equals(branchCurrency) && key.getProductCurrency().equals(productCurrency);
        }
        // Reached only when product is 0 or less: (1,0,9) equals (1,7,9); with market also 0 or
        // less the result is false, even against itself.
        if ((marketCode.intValue() > 0) && key.getBranchCurrency().equals(branchCurrency) && key.getMarketCode().equals(marketCode)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * For example, branch 3 gives 3*1000 = 3000, whatever the product and market.
     */
    public int hashCode() {
        return branchCurrency.intValue() * 1000;
    }
}
