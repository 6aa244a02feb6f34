package com.zalrilio.chart.indicator;

/**
 * Simple DTO Class to hold parameter info
 * Object type determine parameter appearance and allowed values on UI
 * 
 * There are 3 parameter data types :
 * <ul>
 * <li>INTERVAL - integer type. Depending on indicator it can be short term moving average, acceleration factor, signal interval etc.
 * <li>COLOR - display color for indicators
 * <li>FACTOR - percent value (0 to 1.0)
 * </ul>
 * 
 */
public class Param implements Cloneable {
	
	public enum ParamType {
		INTERVAL, 
		COLOR,
		FACTOR
	}
	
	/** Parameter name */
	private String name;
	/** Parameter type */
	private ParamType type;
	/** Actual object value */
	private Object value;

	public Param(String name, ParamType type, Object value) {
		this.name = name;
		this.type = type;
		this.value = value;
	}
		
	/**
	 * Simple parse parameter string integer objects are stored as int (for COLOR and INTERVAL) and float (for FACTOR)
	 * @param value - parameter string. Format Name,Type,Value
	 * @return new Param object
	 */
	public static Param parse(String value) {
		if (value == null) {
			return null;
		}
		// Format is Name,Type,Value, for example "W%R Interval,INTERVAL,10", as toString writes
		// it. A comma in the name, a type that is not an exact constant name, a missing part, or a
		// non-numeric value makes it throw.
		String[] parts = value.split(",", 3);
		String paramName = parts[0];
		ParamType paramType = ParamType.valueOf(parts[1]);
		Object paramValue = null;
		switch (paramType) {
		case INTERVAL:
		case COLOR:
			paramValue = Integer.valueOf(parts[2]);
			break;
		case FACTOR:
			paramValue = Float.valueOf(parts[2]);
			break;
		default: return null;
		}
		return new Param(paramName, paramType, paramValue);
	}

	@Override
	public Param clone() throws CloneNotSupportedException {
		// Shallow copy: name and value objects are shared with the original.
		return (Param)super.clone();
	}

	/**
	 * The typed getters only cast. Calling one on a parameter of another type throws
	 * ClassCastException.
	 */
	public Integer getColor() {
		return (Integer) getValue();
	}
	
	public Float getFactor() {
		return (Float) getValue();
	}
	
	public Integer getInterval() {
		return (Integer) getValue();
	}
	
	public String getName() {
		return name;
	}
	
	public ParamType getType() {
		return type;
	}

	@SuppressWarnings("unchecked")
	public <T> T getValue() {
		return (T)value;
	}

	public void setInterval(Integer value) {
		setValue(value);
	}
	
	public void setFactor(Float value) {
		setValue(value);
	}

	public void setColor(Integer value) {
		setValue(value);
	}
	
	
	@SuppressWarnings("unchecked")
	public <T> void setValue(T value) {
		// Any object is stored for every type. No check is made that it fits the type.
		switch (this.type) {
		case INTERVAL:
		case COLOR:
		case FACTOR:
			this.value = value;
			break;
		}
		
	}

	@Override
	public String toString() {
		return name + "," + type +"," + value;
	}
}
