/*
 * Holds one performance reading for a node as a targ_name and targ_value pair tied to a node
 * number. nodeid is a primitive int, unlike the boxed ids in the other records here, so an unset
 * instance reports 0 rather than null. Equality and hashing use it as a plain number.
 */
package com.pelvovex.service.watchDogs.data.cm;

/**
 * 节点性能表
 */
public class DB_Monitor {
    /**
     * Defaults to 0, which cannot be told apart from a real node numbered 0.
     */
    private int nodeid;

    private String targ_name;

    private Long targ_value;

    public int getNodeid() {
        return nodeid;
    }

    public String getTarg_name() {
        return targ_name;
    }

    public Long getTarg_value() {
        return targ_value;
    }

    public void setNodeid(int nodeid) {
        this.nodeid = nodeid;
    }

    public void setTarg_name(String targ_name) {
        this.targ_name = targ_name;
    }

    public void setTarg_value(Long targ_value) {
        this.targ_value = targ_value;
    }

    /**
     * Compares nodeid with !=, then targ_value and targ_name with null-aware equals. Two readings
     * are equal only if all three parts agree, and a null matches only another null.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof DB_Monitor)) return false;
        final DB_Monitor other = (DB_Monitor) o;
        if (!other.canEqual(this)) return false;
        if (this.getNodeid() != other.getNodeid()) return false;
        final java.lang.Object this$targ_value = this.getTarg_value();
        final java.lang.Object other$targ_value = other.getTarg_value();
        if (this$targ_value == null ? other$targ_value != null : !this$targ_value.equals(other$targ_value))
            return false;
        final java.lang.Object this$targ_name = this.getTarg_name();
        final java.lang.Object other$targ_name = other.getTarg_name();
        if (this$targ_name == null ? other$targ_name != null : !this$targ_name.equals(other$targ_name)) return false;
        return true;
    }

    protected boolean canEqual(final java.lang.Object other) {
        return other instanceof DB_Monitor;
    }

    /**
     * Adds nodeid itself rather than a hash. With nodeid 3 and both other fields null: 1*59+3 =
     * 62, then 62*59+43 = 3701, then 3701*59+43 = 218402.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getNodeid();
        final java.lang.Object $targ_value = this.getTarg_value();
        result = result * PRIME + ($targ_value == null ? 43 : $targ_value.hashCode());
        final java.lang.Object $targ_name = this.getTarg_name();
        result = result * PRIME + ($targ_name == null ? 43 : $targ_name.hashCode());
        return result;
    }

    @Override
    public java.lang.String toString() {
        return "DB_Monitor(nodeid=" + this.getNodeid() + ", targ_name=" + this.getTarg_name() + ", targ_value=" + this.getTarg_value() + ")";
    }
}
