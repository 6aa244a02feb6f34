/*
 * Lookup key for rebase matrix entries, built from three ints or from a record named
 * MatrixRebaseKey, with the same matching as MatrixPLKey but a hash of the bare branch value.
 */
package com.zalrilio.trade;

import com.zalrilio.packet.PacketException;
import com.zalrilio.i.tagged.Record;

/*
 * Keys match on branchCurrency and productCurrency when productCurrency > 0;
 * otherwise, when marketCode > 0, on branchCurrency and marketCode.
 */
public class MatrixRebaseKey {
    private Integer branchCurrency = Integer.valueOf(0);
    private Integer productCurrency = Integer.valueOf(0);
    private Integer marketCode = Integer.valueOf(0);


    /**
     * Lets callers build a probe key directly, e.g. (2,0,7) to match on branch 2 and market 7.
     */
    public MatrixRebaseKey(int branchCurrency, int productCurrency, int marketCode) {
        this.branchCurrency = Integer.valueOf(branchCurrency);
        this.productCurrency = Integer.valueOf(productCurrency);
        this.marketCode = Integer.valueOf(marketCode);
    }   

    /**
     * Rejects records with any other sObjName before reading fields.
     */
    public MatrixRebaseKey(Record rec) throws PacketException {
        if (!((String) rec.getValueByName("sObjName")).equals("MatrixRebaseKey")) {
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
        if ((obj == null) || !(obj instanceof MatrixRebaseKey)) {
            return false;
        }
        MatrixRebaseKey key = (MatrixRebaseKey) obj;
        // The rule is chosen by this key's own productCurrency, not the argument's; (2,4,0) equals
        // (2,4,9) because market is not compared here.
        if (productCurrency.intValue() > 0) {
            return key.getBranchCurrency().equals(branchCurrency) && key.getProductCurrency().equals(productCurrency);
        }
        // With neither productCurrency nor marketCode above 0 this returns false, so such a key
        // matches no key, itself included.
        if ((marketCode.intValue() > 0) && key.getBranchCurrency().equals(branchCurrency) && key.getMarketCode().equals(marketCode)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only branchCurrency, which every match compares; for example, branch 1 gives 1.
     */
    public int hashCode() {
        return branchCurrency.intValue();
    }
}
