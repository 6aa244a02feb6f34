/*
 * Pairs an integer code with a label, and toString returns the label, so printing the object shows
 * the label.
 */
package com.zalrilio.trade;

import java.io.Serializable;

public class CodeLabel implements Serializable {
	private int code;
	private String label;
	
	public CodeLabel(int code, String label){
		this.code = code;
		this.label = label;
	}
	
	public int getCode(){
		return code;
	}
	
	public String toString(){
		return this.label;
	}
}
