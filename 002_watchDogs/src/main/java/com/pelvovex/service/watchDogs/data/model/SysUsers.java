/*
 * Describes a database user or role and turns it into a single CREATE statement through getSql.
 * For a role only the name is used. For a user, optional clauses are appended in a fixed order
 * (login alias, password, expiry, lock, password expiry, cursor quota, session quota), each only
 * when its field is set. Names pass through quoteIdentifier and the password through quote
 * doubling before concatenation, and equals and hashCode cover every field, including dbId and
 * userId, which getSql never reads.
 */
package com.pelvovex.service.watchDogs.data.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class SysUsers {
    private Integer dbId;
    private Integer userId;

    private String userName;
    private String passWord;
    /**
     * When true, getSql ignores every field except userName.
     */
    private boolean role;

    private Date untilTime;
    private boolean locked;

    private boolean expired;
    private String alias;
    /**
     * A value of -1, like null, means no QUOTA clause is written.
     */
    private Integer cursorQuota;
    private Integer sessionQuota;

    /**
     * Example: userName u1, alias a1, password p, locked true, cursorQuota 5 and sessionQuota -1
     * yield CREATE USER "u1" LOGIN "a1" IDENTIFIED BY 'p' ACCOUNT LOCK QUOTA 5 ON CURSOR; each
     * clause brings its own leading space, and the user statement always ends with a semicolon.
     */
    public String getSql(){
        if (isRole()){
            return "CREATE ROLE "+ quoteIdentifier(getUserName()) +";";
        }
        String base = "CREATE USER " + quoteIdentifier(getUserName());
        // isNotBlank skips null, empty and whitespace-only aliases, so an empty LOGIN clause is
        // never produced.
        if (StringUtils.isNotBlank(getAlias())) {
            base += " LOGIN " + quoteIdentifier(getAlias());
        }
        // 单引号需转义，避免破坏字符串字面量
        base += " IDENTIFIED BY \'" + StringUtils.trimToEmpty(getPassWord()).replace("'", "''") + "\'";
        if (Objects.nonNull(getUntilTime())) {
            // A new formatter on each call means no SimpleDateFormat state is shared between
            // threads. It formats to the second in the JVM default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            base += " VALID UNTIL \'" + sdf.format(getUntilTime()) + "\'";
        }
        if (isLocked()) {
            base += " ACCOUNT LOCK";
        }
        if (isExpired()) {
            base += " PASSWORD EXPIRE";
        }
        // Objects.equals boxes the literal -1 and compares values, so the check holds for any
        // Integer instance, not only cached ones.
        if (Objects.nonNull(getCursorQuota()) && !Objects.equals(getCursorQuota(), -1)) {
            base += " QUOTA " + getCursorQuota() + " ON CURSOR";
        }
        if (Objects.nonNull(getSessionQuota()) && !Objects.equals(getSessionQuota(), -1)) {
            base += " QUOTA " + getSessionQuota() + " ON SESSION";
        }
        base += ";";
        return base;
    }

    /**
     * Wraps the name in double quotes and doubles any embedded double quote, so a"b becomes
     * "a""b".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + StringUtils.replace(name, "\"", "\"\"") + "\"";
    }

    public Integer getDbId() {
        return dbId;
    }

    public Integer getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassWord() {
        return passWord;
    }

    public boolean isRole() {
        return role;
    }

    public Date getUntilTime() {
        return untilTime;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isExpired() {
        return expired;
    }

    public String getAlias() {
        return alias;
    }

    public Integer getCursorQuota() {
        return cursorQuota;
    }

    public Integer getSessionQuota() {
        return sessionQuota;
    }

    public void setDbId(Integer dbId) {
        this.dbId = dbId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassWord(String passWord) {
        this.passWord = passWord;
    }

    public void setRole(boolean role) {
        this.role = role;
    }

    public void setUntilTime(Date untilTime) {
        this.untilTime = untilTime;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setCursorQuota(Integer cursorQuota) {
        this.cursorQuota = cursorQuota;
    }

    public void setSessionQuota(Integer sessionQuota) {
        this.sessionQuota = sessionQuota;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof SysUsers)) return false;
        final SysUsers other = (SysUsers) o;
        // Calling canEqual on the other object keeps the comparison symmetric when subclasses are
        // involved.
        if (!other.canEqual(this)) return false;
        if (this.isRole() != other.isRole()) return false;
        if (this.isLocked() != other.isLocked()) return false;
        if (this.isExpired() != other.isExpired()) return false;
        final Object this$dbId = this.getDbId();
        final Object other$dbId = other.getDbId();
        if (this$dbId == null ? other$dbId != null : !this$dbId.equals(other$dbId)) return false;
        final Object this$userId = this.getUserId();
        final Object other$userId = other.getUserId();
        if (this$userId == null ? other$userId != null : !this$userId.equals(other$userId)) return false;
        final Object this$cursorQuota = this.getCursorQuota();
        final Object other$cursorQuota = other.getCursorQuota();
        if (this$cursorQuota == null ? other$cursorQuota != null : !this$cursorQuota.equals(other$cursorQuota))
            return false;
        final Object this$sessionQuota = this.getSessionQuota();
        final Object other$sessionQuota = other.getSessionQuota();
        if (this$sessionQuota == null ? other$sessionQuota != null : !this$sessionQuota.equals(other$sessionQuota))
            return false;
        final Object this$userName = this.getUserName();
        final Object other$userName = other.getUserName();
        if (this$userName == null ? other$userName != null : !this$userName.equals(other$userName)) return false;
        final Object this$passWord = this.getPassWord();
        final Object other$passWord = other.getPassWord();
        if (this$passWord == null ? other$passWord != null : !this$passWord.equals(other$passWord)) return false;
        final Object this$untilTime = this.getUntilTime();
        final Object other$untilTime = other.getUntilTime();
        if (this$untilTime == null ? other$untilTime != null : !this$untilTime.equals(other$untilTime)) return false;
        final Object this$alias = this.getAlias();
        final Object other$alias = other.getAlias();
        if (this$alias == null ? other$alias != null : !this$alias.equals(other$alias)) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof SysUsers;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + (this.isRole() ? 79 : 97);
        result = result * PRIME + (this.isLocked() ? 79 : 97);
        result = result * PRIME + (this.isExpired() ? 79 : 97);
        final Object $dbId = this.getDbId();
        result = result * PRIME + ($dbId == null ? 43 : $dbId.hashCode());
        final Object $userId = this.getUserId();
        result = result * PRIME + ($userId == null ? 43 : $userId.hashCode());
        final Object $cursorQuota = this.getCursorQuota();
        result = result * PRIME + ($cursorQuota == null ? 43 : $cursorQuota.hashCode());
        final Object $sessionQuota = this.getSessionQuota();
        result = result * PRIME + ($sessionQuota == null ? 43 : $sessionQuota.hashCode());
        final Object $userName = this.getUserName();
        result = result * PRIME + ($userName == null ? 43 : $userName.hashCode());
        final Object $passWord = this.getPassWord();
        result = result * PRIME + ($passWord == null ? 43 : $passWord.hashCode());
        final Object $untilTime = this.getUntilTime();
        result = result * PRIME + ($untilTime == null ? 43 : $untilTime.hashCode());
        final Object $alias = this.getAlias();
        result = result * PRIME + ($alias == null ? 43 : $alias.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Lists every field in declaration order, and a null prints as null.
        return "SysUsers(dbId=" + this.getDbId() + ", userId=" + this.getUserId() + ", userName=" + this.getUserName() + ", passWord=" + this.getPassWord() + ", role=" + this.isRole() + ", untilTime=" + this.getUntilTime() + ", locked=" + this.isLocked() + ", expired=" + this.isExpired() + ", alias=" + this.getAlias() + ", cursorQuota=" + this.getCursorQuota() + ", sessionQuota=" + this.getSessionQuota() + ")";
    }
}
