/*
 * Wraps one record whose sObjName is MatrixPL: a matrix id, the branch, product and market values
 * it applies to, and two operator and currency pairs. Construction rejects any other object name,
 * and equality rests on the matrix id alone.
 */
package com.zalrilio.trade;

import com.zalrilio.packet.PacketException;
import com.zalrilio.i.tagged.Record;

public class MatrixPL {
    private Integer matrixId;
    private Integer branchCurrency = Integer.valueOf(0);
    private Integer productCurrency = Integer.valueOf(0);
    private Integer marketCode = Integer.valueOf(0);
    private Integer operator1 = Integer.valueOf(0);
    private Integer currency1 = Integer.valueOf(0);
    private Integer operator2 = Integer.valueOf(0);
    private Integer currency2 = Integer.valueOf(0);

    /**
     * The name check comes first so a record of another type fails with PacketException before any
     * field is read; a non-String sObjName makes the cast throw ClassCastException instead.
     */
    public MatrixPL(Record rec) throws PacketException   {
        if (!((String) rec.getValueByName("sObjName")).equals("MatrixPL")) {
            throw new PacketException();
        }
        matrixId = rec.getInteger("nMatrixID");
        branchCurrency = rec.getInteger("nBranchCurrency");
        productCurrency = rec.getInteger("nProductCurrency");
        marketCode = rec.getInteger("nMarketCode");
        operator1 = rec.getInteger("nOperator1");
        currency1 = rec.getInteger("nCurrency1");
        operator2 = rec.getInteger("nOperator2");
        currency2 = rec.getInteger("nCurrency2");
    }
    public Integer getCurrency1() {
        return currency1;
    }
    public Integer getCurrency2() {
        return currency2;
    }

    public Integer getMatrixId() {
        return matrixId;
    }
    public Integer getOperator1() {
        return operator1;
    }
    public Integer getOperator2() {
        return operator2;
    }

    /**
     * Two instances with the same matrix id are equal even when every other field differs.
     */
    public boolean equals(Object obj) {
        if ((obj == null) || !(obj instanceof MatrixPL)) {
            return false;
        }
        MatrixPL matrixPl = (MatrixPL) obj;
        return matrixPl.getMatrixId().equals(matrixId);
    }

    /**
     * Prints the eight values comma-separated in declaration order, e.g. 12,1,3,0,1,2,0,0; a null
     * field prints as null.
     */
    public String toString() {
        return new StringBuffer().append(matrixId).append(",").append(branchCurrency).append(",").append(productCurrency).append(",").append(marketCode).append(",").append(operator1).append(",").append(currency1).append(",").append(operator2).append(",").append(currency2).toString();
    }
}
