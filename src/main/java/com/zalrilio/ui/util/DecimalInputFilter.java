/*
 * Limits typing in an EditText to a number with a set count of digits after the point and,
 * optionally, before it. Returning "" rejects the inserted text, and null accepts it. The checks
 * read the field's current text, not the proposed result.
 */
package com.zalrilio.ui.util;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

public class DecimalInputFilter implements InputFilter {

	int integerDigits, decimalPlaces;
	EditText editText;
	
	public DecimalInputFilter(int integerDigits, int decimalPlaces, EditText editText) {
		super();
		this.integerDigits = integerDigits;
		this.decimalPlaces = decimalPlaces;
		this.editText = editText;
	}

	/**
	 * An integer limit of -1 turns off every check before the point.
	 */
	public DecimalInputFilter(int decimalPlaces, EditText editText) {
		this.integerDigits = -1;
		this.decimalPlaces = decimalPlaces;
		this.editText = editText;
	}

	@Override
	public CharSequence filter(CharSequence source, int sStart, int sEnd, Spanned dest, int oStart, int oEnd) {

		String sValue = editText.getText().toString();
		
        System.out.println("sValue: " + sValue);
        
        int dotPlaces = sValue.indexOf('.');
        
        if(sValue.contains("."))
        {
        	System.out.println("Contain '.'");
            
        	System.out.println("dotPlaces: " + dotPlaces + ", dstart: " + oStart);
            // dstart is the index of the character under the cursor before the user attempts to enter a new character
            if (oStart > dotPlaces)
            {
            	// Counts digits already after the point. With decimalPlaces 2 and text "1.23", 2 >
            	// 1, so more input after the point is rejected.
            	int decimalPlaces = sValue.length() - dotPlaces - 1;
            	
            	System.out.println("decimalPlaces: " + decimalPlaces + ", nDecimal: " + this.decimalPlaces);
            	if (decimalPlaces > this.decimalPlaces - 1) 
            	{
            		return "";
            	}
            }
        }
                      
        if (integerDigits != -1 && oStart < dotPlaces)
        {
           	System.out.println("dotPlaces: " + dotPlaces + ", nDigitsBeforeZero: " + integerDigits);
           	
        	if (dotPlaces > integerDigits - 1) 
        	{
        		return "";
        	}
            
		} 
        else if(integerDigits != -1 && dotPlaces == -1)
        {
			// With no point yet, once the text holds integerDigits characters only a lone "." is
			// accepted.
			if(sValue.length() > integerDigits - 1 && !".".equals(source.subSequence(sStart, sEnd).toString()))
			{
				return "";
			}
        }	
        
		
        return null;		
	}

}
