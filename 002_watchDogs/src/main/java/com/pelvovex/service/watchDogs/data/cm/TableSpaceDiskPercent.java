/*
 * Carries a node's nid, nip and a BigDecimal store size as a mutable bean whose equality and hash
 * cover all three fields.
 */
package com.pelvovex.service.watchDogs.data.cm;

import java.math.BigDecimal;

public class TableSpaceDiskPercent {
    private Long nid;
    private String nip;
    /**
     * BigDecimal keeps the size exact; this class never scales or rounds it.
     */
    private BigDecimal storeSize;

    public Long getNid() {
        return nid;
    }

    public String getNip() {
        return nip;
    }

    public BigDecimal getStoreSize() {
        return storeSize;
    }

    public void setNid(Long nid) {
        this.nid = nid;
    }

    public void setNip(String nip) {
        this.nip = nip;
    }

    public void setStoreSize(BigDecimal storeSize) {
        this.storeSize = storeSize;
    }

    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof TableSpaceDiskPercent)) return false;
        final TableSpaceDiskPercent other = (TableSpaceDiskPercent) o;
        if (!other.canEqual(this)) return false;
        final Object this$nid = this.getNid();
        final Object other$nid = other.getNid();
        if (this$nid == null ? other$nid != null : !this$nid.equals(other$nid)) return false;
        final Object this$nip = this.getNip();
        final Object other$nip = other.getNip();
        if (this$nip == null ? other$nip != null : !this$nip.equals(other$nip)) return false;
        final Object this$storeSize = this.getStoreSize();
        final Object other$storeSize = other.getStoreSize();
        // BigDecimal.equals also compares scale, so store sizes of 1.0 and 1.00 make two otherwise
        // identical objects unequal, and their hashes differ as well.
        if (this$storeSize == null ? other$storeSize != null : !this$storeSize.equals(other$storeSize)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof TableSpaceDiskPercent;
    }

    /**
     * Folds nid, nip and storeSize in that order as result * 59 plus the field's hash, adding 43
     * for null. With all three fields null, the steps give 102, then 6061, then 357642.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $nid = this.getNid();
        result = result * PRIME + ($nid == null ? 43 : $nid.hashCode());
        final Object $nip = this.getNip();
        result = result * PRIME + ($nip == null ? 43 : $nip.hashCode());
        final Object $storeSize = this.getStoreSize();
        result = result * PRIME + ($storeSize == null ? 43 : $storeSize.hashCode());
        return result;
    }

    public String toString() {
        return "TableSpaceDiskPercent(nid=" + this.getNid() + ", nip=" + this.getNip() + ", storeSize=" + this.getStoreSize() + ")";
    }
}
