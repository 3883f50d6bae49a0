/*
 * Carries one node fault-log entry: names, ids, an error code, a time, client and user details,
 * and the error and SQL text. It is built either in one call with the ten-argument constructor or
 * empty and then filled through setters. Either way any field may be null. Equality, hashing and
 * the text form all cover all ten fields.
 */
package com.pelvovex.service.watchDogs.data.cm;

import java.sql.Timestamp;

/**
 * 节点故障日志
 */
public class DB_ErrorLog {
    private String cname;

    /**
     * An Integer here, while the node-log and cluster records keep node ids as Long.
     * Integer.equals never matches a Long, so ids must be converted before they are compared
     * across these types.
     */
    private Integer nodeId;

    private Integer errCode;

    private Timestamp exTime;

    private String clientIp;

    private String user;

    private String dbName;

    private Integer dbId;

    private String errStr;

    private String sqlStr;

    public String getCname() {
        return cname;
    }

    public Integer getNodeId() {
        return nodeId;
    }

    public Integer getErrCode() {
        return errCode;
    }

    public Timestamp getExTime() {
        return exTime;
    }

    public String getClientIp() {
        return clientIp;
    }

    public String getUser() {
        return user;
    }

    public String getDbName() {
        return dbName;
    }

    public Integer getDbId() {
        return dbId;
    }

    public String getErrStr() {
        return errStr;
    }

    public String getSqlStr() {
        return sqlStr;
    }

    public void setCname(String cname) {
        this.cname = cname;
    }

    public void setNodeId(Integer nodeId) {
        this.nodeId = nodeId;
    }

    public void setErrCode(Integer errCode) {
        this.errCode = errCode;
    }

    public void setExTime(Timestamp exTime) {
        this.exTime = exTime;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public void setDbId(Integer dbId) {
        this.dbId = dbId;
    }

    public void setErrStr(String errStr) {
        this.errStr = errStr;
    }

    public void setSqlStr(String sqlStr) {
        this.sqlStr = sqlStr;
    }

    /**
     * Checks the three Integer fields first and then the seven others, returning false at the
     * first mismatch. The order only changes how soon it stops, not the result. Two nulls in one
     * field count as a match. Strings are compared exactly, so an errStr or sqlStr that differs by
     * one trailing space makes the entries unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof DB_ErrorLog)) return false;
        final DB_ErrorLog other = (DB_ErrorLog) o;
        if (!other.canEqual(this)) return false;
        final java.lang.Object this$nodeId = this.getNodeId();
        final java.lang.Object other$nodeId = other.getNodeId();
        if (this$nodeId == null ? other$nodeId != null : !this$nodeId.equals(other$nodeId)) return false;
        final java.lang.Object this$errCode = this.getErrCode();
        final java.lang.Object other$errCode = other.getErrCode();
        if (this$errCode == null ? other$errCode != null : !this$errCode.equals(other$errCode)) return false;
        final java.lang.Object this$dbId = this.getDbId();
        final java.lang.Object other$dbId = other.getDbId();
        if (this$dbId == null ? other$dbId != null : !this$dbId.equals(other$dbId)) return false;
        final java.lang.Object this$cname = this.getCname();
        final java.lang.Object other$cname = other.getCname();
        if (this$cname == null ? other$cname != null : !this$cname.equals(other$cname)) return false;
        final java.lang.Object this$exTime = this.getExTime();
        final java.lang.Object other$exTime = other.getExTime();
        if (this$exTime == null ? other$exTime != null : !this$exTime.equals(other$exTime)) return false;
        final java.lang.Object this$clientIp = this.getClientIp();
        final java.lang.Object other$clientIp = other.getClientIp();
        if (this$clientIp == null ? other$clientIp != null : !this$clientIp.equals(other$clientIp)) return false;
        final java.lang.Object this$user = this.getUser();
        final java.lang.Object other$user = other.getUser();
        if (this$user == null ? other$user != null : !this$user.equals(other$user)) return false;
        final java.lang.Object this$dbName = this.getDbName();
        final java.lang.Object other$dbName = other.getDbName();
        if (this$dbName == null ? other$dbName != null : !this$dbName.equals(other$dbName)) return false;
        final java.lang.Object this$errStr = this.getErrStr();
        final java.lang.Object other$errStr = other.getErrStr();
        if (this$errStr == null ? other$errStr != null : !this$errStr.equals(other$errStr)) return false;
        final java.lang.Object this$sqlStr = this.getSqlStr();
        final java.lang.Object other$sqlStr = other.getSqlStr();
        if (this$sqlStr == null ? other$sqlStr != null : !this$sqlStr.equals(other$sqlStr)) return false;
        return true;
    }

    /**
     * equals calls this on the other side, so a subclass can refuse equality with a plain
     * DB_ErrorLog and the answer stays the same in both directions.
     */
    protected boolean canEqual(final java.lang.Object other) {
        return other instanceof DB_ErrorLog;
    }

    /**
     * Combines the fields in the same order as equals with result = result * 59 + hash, using 43
     * for a null field, so equal entries always share a hash. With nodeId 7 and the rest null, the
     * first step gives 1*59+7 = 66, and each null then gives result*59+43. Int overflow wraps
     * silently.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final java.lang.Object $nodeId = this.getNodeId();
        result = result * PRIME + ($nodeId == null ? 43 : $nodeId.hashCode());
        final java.lang.Object $errCode = this.getErrCode();
        result = result * PRIME + ($errCode == null ? 43 : $errCode.hashCode());
        final java.lang.Object $dbId = this.getDbId();
        result = result * PRIME + ($dbId == null ? 43 : $dbId.hashCode());
        final java.lang.Object $cname = this.getCname();
        result = result * PRIME + ($cname == null ? 43 : $cname.hashCode());
        final java.lang.Object $exTime = this.getExTime();
        result = result * PRIME + ($exTime == null ? 43 : $exTime.hashCode());
        final java.lang.Object $clientIp = this.getClientIp();
        result = result * PRIME + ($clientIp == null ? 43 : $clientIp.hashCode());
        final java.lang.Object $user = this.getUser();
        result = result * PRIME + ($user == null ? 43 : $user.hashCode());
        final java.lang.Object $dbName = this.getDbName();
        result = result * PRIME + ($dbName == null ? 43 : $dbName.hashCode());
        final java.lang.Object $errStr = this.getErrStr();
        result = result * PRIME + ($errStr == null ? 43 : $errStr.hashCode());
        final java.lang.Object $sqlStr = this.getSqlStr();
        result = result * PRIME + ($sqlStr == null ? 43 : $sqlStr.hashCode());
        return result;
    }

    /**
     * Joins every field under its name and prints null for unset ones. errStr and sqlStr go in
     * whole, so the text grows with the stored SQL.
     */
    @Override
    public java.lang.String toString() {
        return "DB_ErrorLog(cname=" + this.getCname() + ", nodeId=" + this.getNodeId() + ", errCode=" + this.getErrCode() + ", exTime=" + this.getExTime() + ", clientIp=" + this.getClientIp() + ", user=" + this.getUser() + ", dbName=" + this.getDbName() + ", dbId=" + this.getDbId() + ", errStr=" + this.getErrStr() + ", sqlStr=" + this.getSqlStr() + ")";
    }

    /**
     * Arguments are positional and six of them are String. A swapped pair such as user and dbName,
     * or errStr and sqlStr, compiles without warning and lands in the wrong fields.
     */
    public DB_ErrorLog(String cname, Integer nodeId, Integer errCode, Timestamp exTime, String clientIp, String user, String dbName, Integer dbId, String errStr, String sqlStr) {
        this.cname = cname;
        this.nodeId = nodeId;
        this.errCode = errCode;
        this.exTime = exTime;
        this.clientIp = clientIp;
        this.user = user;
        this.dbName = dbName;
        this.dbId = dbId;
        this.errStr = errStr;
        this.sqlStr = sqlStr;
    }

    /**
     * Leaves every field null for code that fills the entry through setters. equals treats two
     * such empty entries as equal.
     */
    public DB_ErrorLog() {}
}
