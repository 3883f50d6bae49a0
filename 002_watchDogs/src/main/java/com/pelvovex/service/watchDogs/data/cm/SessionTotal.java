/*
 * Holds one row of per-node session totals together with the login user, IP and database, as a
 * mutable bean with value equality over all seven fields. Fields start null and are filled through
 * the setters. equals, hashCode and toString read the fields only through the getters, so a
 * subclass that overrides a getter changes all three.
 */
package com.pelvovex.service.watchDogs.data.cm;

/**
 * Session总数
 **/
public class SessionTotal {
    private Long cid;
    private String nodeIp;                     // 节点IP
    /**
     * Boxed, so an unset count stays null rather than 0, and equals and hashCode treat null as a
     * distinct value.
     */
    private Integer total;
    private String loginUser;
    private String loginIp;
    private String loginDatabase;
    private Integer nid;

    public Long getCid() {
        return cid;
    }

    public String getNodeIp() {
        return nodeIp;
    }

    public Integer getTotal() {
        return total;
    }

    public String getLoginUser() {
        return loginUser;
    }

    public String getLoginIp() {
        return loginIp;
    }

    public String getLoginDatabase() {
        return loginDatabase;
    }

    public Integer getNid() {
        return nid;
    }

    public void setCid(Long cid) {
        this.cid = cid;
    }

    public void setNodeIp(String nodeIp) {
        this.nodeIp = nodeIp;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    public void setLoginUser(String loginUser) {
        this.loginUser = loginUser;
    }

    public void setLoginIp(String loginIp) {
        this.loginIp = loginIp;
    }

    public void setLoginDatabase(String loginDatabase) {
        this.loginDatabase = loginDatabase;
    }

    public void setNid(Integer nid) {
        this.nid = nid;
    }

    @Override
    public boolean equals(Object o) {
        // A null argument fails the instanceof test below and yields false; identity returns true
        // before any field is read.
        if (o == this) return true;
        if (!(o instanceof SessionTotal)) return false;
        final SessionTotal other = (SessionTotal) o;
        // Asking the other object as well keeps equality symmetric when a subclass overrides
        // canEqual to refuse plain SessionTotal instances.
        if (!other.canEqual(this)) return false;
        final Object this$cid = this.getCid();
        final Object other$cid = other.getCid();
        // Each field check is null-safe: two nulls match, a null and a value do not, and otherwise
        // the value's own equals decides.
        if (this$cid == null ? other$cid != null : !this$cid.equals(other$cid)) return false;
        final Object this$total = this.getTotal();
        final Object other$total = other.getTotal();
        if (this$total == null ? other$total != null : !this$total.equals(other$total)) return false;
        final Object this$nid = this.getNid();
        final Object other$nid = other.getNid();
        if (this$nid == null ? other$nid != null : !this$nid.equals(other$nid)) return false;
        final Object this$nodeIp = this.getNodeIp();
        final Object other$nodeIp = other.getNodeIp();
        if (this$nodeIp == null ? other$nodeIp != null : !this$nodeIp.equals(other$nodeIp)) return false;
        final Object this$loginUser = this.getLoginUser();
        final Object other$loginUser = other.getLoginUser();
        if (this$loginUser == null ? other$loginUser != null : !this$loginUser.equals(other$loginUser)) return false;
        final Object this$loginIp = this.getLoginIp();
        final Object other$loginIp = other.getLoginIp();
        if (this$loginIp == null ? other$loginIp != null : !this$loginIp.equals(other$loginIp)) return false;
        final Object this$loginDatabase = this.getLoginDatabase();
        final Object other$loginDatabase = other.getLoginDatabase();
        if (this$loginDatabase == null ? other$loginDatabase != null : !this$loginDatabase.equals(other$loginDatabase))
            return false;
        return true;
    }

    /**
     * Subclasses that add state can override this to return false for other types, and the equals
     * check above honours that.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof SessionTotal;
    }

    @Override
    public int hashCode() {
        // Fields are folded in a fixed order as result = result * 59 + fieldHash, adding 43 for a
        // null field. For example, with cid 2 and total null, the first two steps give 1*59+2 = 61
        // and 61*59+43 = 3642. The arithmetic may overflow and wrap, which only changes the hash
        // value.
        final int PRIME = 59;
        int result = 1;
        final Object $cid = this.getCid();
        result = result * PRIME + ($cid == null ? 43 : $cid.hashCode());
        final Object $total = this.getTotal();
        result = result * PRIME + ($total == null ? 43 : $total.hashCode());
        final Object $nid = this.getNid();
        result = result * PRIME + ($nid == null ? 43 : $nid.hashCode());
        final Object $nodeIp = this.getNodeIp();
        result = result * PRIME + ($nodeIp == null ? 43 : $nodeIp.hashCode());
        final Object $loginUser = this.getLoginUser();
        result = result * PRIME + ($loginUser == null ? 43 : $loginUser.hashCode());
        final Object $loginIp = this.getLoginIp();
        result = result * PRIME + ($loginIp == null ? 43 : $loginIp.hashCode());
        final Object $loginDatabase = this.getLoginDatabase();
        result = result * PRIME + ($loginDatabase == null ? 43 : $loginDatabase.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Null fields print as the text null, since string concatenation does not fail on null.
        return "SessionTotal(cid=" + this.getCid() + ", nodeIp=" + this.getNodeIp() + ", total=" + this.getTotal() + ", loginUser=" + this.getLoginUser() + ", loginIp=" + this.getLoginIp() + ", loginDatabase=" + this.getLoginDatabase() + ", nid=" + this.getNid() + ")";
    }
}
