package com.zalrilio.client.base;

import java.io.Serializable;
import java.sql.Date;
import java.util.HashMap;

/**
 * Identity is the name, not the code.
 */
public class Counterparty  implements Serializable  {
    protected String code;
    protected String name;
    protected Integer type;
    protected String address;
    protected String city;
    protected String country;
    protected String phone;
    protected Integer rating;
    protected Boolean active;
    protected  HashMap attributes;
    protected Long creditLimit;
    protected Long exposure;
    protected Long openLimit;
    protected Long usedLimit;
    protected Long availableLimit;
    protected Long pendingAmount;
    protected Long settledAmount;
    protected Date registeredDate;
    protected  Boolean verified;
    protected Boolean blocked;
    protected char[] padding;

    public Counterparty()
    {
        // padding starts as a one-element array holding a single space character.
        padding = new char[]{0x20};

    }


    @Override
    public boolean equals(Object obj) {
       // There is no identity check first, so with a null name even comparing an object to itself
       // throws NullPointerException.
       if(obj instanceof Counterparty)
           return ((Counterparty)obj).name.equals(name);
       else
           return false;
    }


    @Override
    public int hashCode() {
        // Throws NullPointerException while name is null.
        return name.hashCode();
    }


    @Override
    public String toString() {
        return name ;
    }

}
