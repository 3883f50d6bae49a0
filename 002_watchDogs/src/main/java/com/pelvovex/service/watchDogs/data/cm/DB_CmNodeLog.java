/*
 * Holds one row of node state changes as a mutable bean with four nullable fields, filled through
 * setters after the default constructor. equals and hashCode read every field through its getter.
 * Two instances with the same id, fkNId, currState and checkTime therefore count as one entry in a
 * set or as one map key.
 */
package com.pelvovex.service.watchDogs.data.cm;

import java.sql.Timestamp;

/**
 * 节点状态变更记录
 */
public class DB_CmNodeLog {
    private Long id;

    private String currState;

    private Timestamp checkTime;

    private Long fkNId;

    public Long getId() {
        return id;
    }

    public String getCurrState() {
        return currState;
    }

    public Timestamp getCheckTime() {
        return checkTime;
    }

    public Long getFkNId() {
        return fkNId;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setCurrState(String currState) {
        this.currState = currState;
    }

    public void setCheckTime(Timestamp checkTime) {
        this.checkTime = checkTime;
    }

    public void setFkNId(Long fkNId) {
        this.fkNId = fkNId;
    }

    /**
     * Equal only when the other object is a DB_CmNodeLog, passes its canEqual check and matches on
     * every field. Two nulls match each other, but null against a value does not. checkTime is
     * compared with Timestamp.equals, so the nanosecond parts must agree too.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof DB_CmNodeLog)) return false;
        final DB_CmNodeLog other = (DB_CmNodeLog) o;
        if (!other.canEqual(this)) return false;
        final java.lang.Object this$id = this.getId();
        final java.lang.Object other$id = other.getId();
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        final java.lang.Object this$fkNId = this.getFkNId();
        final java.lang.Object other$fkNId = other.getFkNId();
        if (this$fkNId == null ? other$fkNId != null : !this$fkNId.equals(other$fkNId)) return false;
        final java.lang.Object this$currState = this.getCurrState();
        final java.lang.Object other$currState = other.getCurrState();
        if (this$currState == null ? other$currState != null : !this$currState.equals(other$currState)) return false;
        final java.lang.Object this$checkTime = this.getCheckTime();
        final java.lang.Object other$checkTime = other.getCheckTime();
        if (this$checkTime == null ? other$checkTime != null : !this$checkTime.equals(other$checkTime)) return false;
        return true;
    }

    /**
     * equals calls this on the other object, so a subclass that narrows it to its own type makes
     * equality fail in both directions and keeps it symmetric.
     */
    protected boolean canEqual(final java.lang.Object other) {
        return other instanceof DB_CmNodeLog;
    }

    /**
     * Folds the fields in the same order as equals: each step multiplies by 59 and adds the
     * field's hash, or 43 for null. With every field null the result goes 1, 102, 6061, 357642,
     * 21100921. Changing a field after the object is stored in a hash set or map changes this
     * value, and the entry can no longer be found.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final java.lang.Object $id = this.getId();
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        final java.lang.Object $fkNId = this.getFkNId();
        result = result * PRIME + ($fkNId == null ? 43 : $fkNId.hashCode());
        final java.lang.Object $currState = this.getCurrState();
        result = result * PRIME + ($currState == null ? 43 : $currState.hashCode());
        final java.lang.Object $checkTime = this.getCheckTime();
        result = result * PRIME + ($checkTime == null ? 43 : $checkTime.hashCode());
        return result;
    }

    @Override
    public java.lang.String toString() {
        return "DB_CmNodeLog(id=" + this.getId() + ", currState=" + this.getCurrState() + ", checkTime=" + this.getCheckTime() + ", fkNId=" + this.getFkNId() + ")";
    }
}
