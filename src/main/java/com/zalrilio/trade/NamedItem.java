package com.zalrilio.trade;

/**
 * The named item.
 */
public class NamedItem {
	/** ID */
	private Integer id;

	/** Name */
	private String name;

	/** Sort Order */
	private Integer sortOrder;

	/** Type */
	private Integer type;
	
	/** Code */
	private String code;

	/**
	 * Constructor.
	 * 
	 * @param id
	 *            ID
	 * @param name
	 *            name
	 * @param reserved1
	 *            Reserved #1
	 * @param reserved2
	 *            Reserved #2
	 * @param reserved4
	 *            Reserved #4
	 * @param sortOrder
	 *            sort order
	 * @param type
	 *            type
	 * @param code
	 *            code
	 */
	public NamedItem(int id, String name, int reserved1, int reserved2, int reserved4, int sortOrder, int type,String code) {
		// The reserved arguments are accepted but not stored.
		this.id = id;
		this.name = name;
		this.sortOrder = sortOrder;
		this.type = type;
		this.code = code;
	}
	
	public NamedItem(int id, String name, int reserved1, int reserved2, int reserved4, int sortOrder,String code) {
		// This seven-argument form always sets type 0.
		this(id,name,reserved1,reserved2,reserved4,sortOrder,0,code);
	}

	public Integer getSortOrder() {
		return sortOrder;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the id
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * @return the type
	 */
	public Integer getType() {
		return type;
	}

	
	/**
	 * @return the code
	 */
	public String getCode() {
		return code;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o){
		// Equality is by id only; two items with the same id are equal whatever their name, type
		// or code.
		if (o instanceof NamedItem){
			NamedItem m = (NamedItem)o;
			if (m.id.equals(this.id)){
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return this.id.hashCode();
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return this.name;
	}
}
