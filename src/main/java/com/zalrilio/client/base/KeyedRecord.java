/*
 * Pairs a code with an attributes map that starts null. equals, hashCode and toString all use code
 * alone, so a null code makes hashCode throw NullPointerException.
 */
package com.zalrilio.client.base;

import java.io.Serializable;
import java.util.HashMap;

public class KeyedRecord implements Serializable{

protected String code;
 protected   HashMap attributes = null;



@Override
public boolean equals(Object obj) {
       if(this == obj)
           return true;
      if(obj instanceof KeyedRecord)
          return ((KeyedRecord)obj).code.equals(code);
      else
          return false;
}


@Override
public int hashCode() {
    return code.hashCode();
}


@Override
public String toString() {
    return code;
}

}
