/*
 * Holds one count for each database and user pair, identified by ids and names, as a mutable bean
 * with null-safe value equality over all five fields.
 */
package com.pelvovex.service.watchDogs.data.cm;

/**
 * 每个用户所连的Session数
 **/
public class UserSessionWarningAndEI {
    /**
     * All fields are boxed, so any of them may be null until set, and null is compared and hashed
     * as its own value.
     */
    private Integer db_id;
    private String db_name;
    private Integer user_id;
    private String user_name;
    /**
     * The count is part of equals and hashCode, so two rows for the same database and user with
     * different counts are not equal.
     */
    private Integer num;

    public Integer getDb_id() {
        return this.db_id;
    }

    public String getDb_name() {
        return this.db_name;
    }

    public Integer getUser_id() {
        return this.user_id;
    }

    public String getUser_name() {
        return this.user_name;
    }

    public Integer getNum() {
        return this.num;
    }

    public void setDb_id(Integer db_id) {
        this.db_id = db_id;
    }

    public void setDb_name(String db_name) {
        this.db_name = db_name;
    }

    public void setUser_id(Integer user_id) {
        this.user_id = user_id;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public void setNum(Integer num) {
        this.num = num;
    }

    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof UserSessionWarningAndEI)) return false;
        final UserSessionWarningAndEI other = (UserSessionWarningAndEI) o;
        // Checking canEqual on the other side keeps equals symmetric if a subclass narrows
        // equality by overriding canEqual.
        if (!other.canEqual(this)) return false;
        final Object this$db_id = this.getDb_id();
        final Object other$db_id = other.getDb_id();
        // Ids and num are compared before the names; a null field equals only a null field.
        if (this$db_id == null ? other$db_id != null : !this$db_id.equals(other$db_id)) return false;
        final Object this$user_id = this.getUser_id();
        final Object other$user_id = other.getUser_id();
        if (this$user_id == null ? other$user_id != null : !this$user_id.equals(other$user_id)) return false;
        final Object this$num = this.getNum();
        final Object other$num = other.getNum();
        if (this$num == null ? other$num != null : !this$num.equals(other$num)) return false;
        final Object this$db_name = this.getDb_name();
        final Object other$db_name = other.getDb_name();
        if (this$db_name == null ? other$db_name != null : !this$db_name.equals(other$db_name)) return false;
        final Object this$user_name = this.getUser_name();
        final Object other$user_name = other.getUser_name();
        if (this$user_name == null ? other$user_name != null : !this$user_name.equals(other$user_name)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof UserSessionWarningAndEI;
    }

    public int hashCode() {
        // Combines db_id, user_id, num, db_name and user_name in that order as result * 59 plus
        // each hash, with 43 for null. With db_id 1 and the rest null, the first steps give 1*59+1
        // = 60, then 60*59+43 = 3583, and so on.
        final int PRIME = 59;
        int result = 1;
        final Object $db_id = this.getDb_id();
        result = result * PRIME + ($db_id == null ? 43 : $db_id.hashCode());
        final Object $user_id = this.getUser_id();
        result = result * PRIME + ($user_id == null ? 43 : $user_id.hashCode());
        final Object $num = this.getNum();
        result = result * PRIME + ($num == null ? 43 : $num.hashCode());
        final Object $db_name = this.getDb_name();
        result = result * PRIME + ($db_name == null ? 43 : $db_name.hashCode());
        final Object $user_name = this.getUser_name();
        result = result * PRIME + ($user_name == null ? 43 : $user_name.hashCode());
        return result;
    }

    public String toString() {
        // Includes every field in declaration order rather than the order equals uses, and prints
        // nulls as null.
        return "UserSessionWarningAndEI(db_id=" + this.getDb_id() + ", db_name=" + this.getDb_name() + ", user_id=" + this.getUser_id() + ", user_name=" + this.getUser_name() + ", num=" + this.getNum() + ")";
    }
}
