package com.zalrilio.trade;

/**
 * setReserved4 keeps the minimum password length; the other setReserved methods accept a value and
 * drop it.
 */
public class BaseRecord {
    protected Integer id;
    protected String name;
    protected Integer sortOrder;
    protected Integer type;
    protected Integer minPasswordLength;

    /**
     * @return the type
     */
    public Integer getType() {
        return type;
    }

    /**
     * @return the sortOrder
     */
    public Integer getSortOrder() {
        return sortOrder;
    }

    /**
     * @param id
     *            the id to set
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @param reserved1
     *            the reserved1 to set
     */
    public void setReserved1(int reserved1) {
    }

    /**
     * @param reserved2
     *            the reserved2 to set
     */
    public void setReserved2(int reserved2) {
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o instanceof BaseRecord) {
            BaseRecord bo = (BaseRecord) o;

            // Equal only when both id and name match. A null id or name on the argument throws
            // NullPointerException.
            if (bo.id.equals(this.id) && bo.name.equals(this.name)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * @param type
     *            the type to set
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * @param reserved3
     *            the reserved3 to set
     */
    public void setReserved3(int reserved3) {
    }

    /**
     * @param sortOrder
     *            the sortOrder to set
     */
    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Hashes the "id(name)" text from toString, so equal records (same id and name) get equal
     * hashes.
     */
    public int hashCode() {
        return toString().hashCode();
    }

    /**
     * @param reserved4
     *            the reserved4 to set
     */
    public void setReserved4(int reserved4) {
        this.minPasswordLength = reserved4;
    }

    /** The nPasswordMinLength setting, or null when the server gave none. */
    public Integer getMinPasswordLength() {
        return minPasswordLength;
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    public String toString() {
        StringBuffer b = new StringBuffer();
        // A null id or name is appended as "null"; id 5 with name A gives "5(A)".
        b.append(id).append("(").append(name).append(")");

        return b.toString();
    }

}
