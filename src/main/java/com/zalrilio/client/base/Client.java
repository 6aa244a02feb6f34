package com.zalrilio.client.base;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;

/**
 * Identity is the name alone. code and clientId play no part.
 */
public class Client  implements Serializable  {
    protected String name;
    protected Integer clientType;
    protected  String code;
    protected Boolean active;
    protected  Boolean verified;
    protected String email;
    protected Integer riskLevel;
    protected String phone;
    protected String address;
    protected String city;
    protected String country;
    protected Integer creditRating;
    protected ArrayList accounts;
    protected Long clientId;
    protected String note;
    protected  Date joinedDate;
    protected  Integer segment;
    protected   String region;
    protected  Integer tier;

 


    @Override
    public boolean equals(Object obj) {
        if(this == obj)
            return true;
        // Throws NullPointerException when the other client's name is null.
        if(obj instanceof Client)
            return ((Client)obj).name.equals(name);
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
    return name;
    }
}
