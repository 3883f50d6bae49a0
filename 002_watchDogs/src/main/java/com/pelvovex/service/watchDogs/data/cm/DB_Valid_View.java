/*
 * Mutable bean for one view row: its id, name and valid flag, plus the id and name of its
 * database, user and schema. Equality is by value over all nine fields, with a null field and an
 * empty string counted as the same. hashCode uses the same nine fields in the same order and gives
 * an empty field 0, so objects that equals accepts always land in the same hash bucket. Any field
 * added later must go into both methods, or sets and maps holding these objects will stop
 * matching.
 */
package com.pelvovex.service.watchDogs.data.cm;

import org.apache.commons.lang3.StringUtils;

public class DB_Valid_View {

    private String view_id;
    private String view_name;
    private String valid;
    private String db_id;
    private String db_name;
    private String user_id;
    private String user_name;
    private String schema_id;
    private String schema_name;


    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getSchema_name() {
        return schema_name;
    }

    public void setSchema_name(String schema_name) {
        this.schema_name = schema_name;
    }

    public String getView_id() {
        return view_id;
    }

    public void setView_id(String view_id) {
        this.view_id = view_id;
    }

    public String getDb_id() {
        return db_id;
    }

    public void setDb_id(String db_id) {
        this.db_id = db_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getSchema_id() {
        return schema_id;
    }

    public void setSchema_id(String schema_id) {
        this.schema_id = schema_id;
    }

    public String getView_name() {
        return view_name;
    }

    public void setView_name(String view_name) {
        this.view_name = view_name;
    }

    public String getValid() {
        return valid;
    }

    public void setValid(String valid) {
        this.valid = valid;
    }

    public String getDb_name() {
        return db_name;
    }

    public void setDb_name(String db_name) {
        this.db_name = db_name;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The instanceof test means a subclass instance can equal this one when all nine fields
        // match.
        if (obj instanceof DB_Valid_View) {
            DB_Valid_View other = (DB_Valid_View) obj;
            // Both the ids and the names are compared, so two rows with the same view_id but a
            // renamed schema are unequal.
            if (equalsStr(this.view_id, other.view_id) && equalsStr(this.view_name, other.view_name)
                    && equalsStr(this.valid, other.valid) && equalsStr(this.db_id, other.db_id)
                    && equalsStr(this.db_name, other.db_name) && equalsStr(this.user_id, other.user_id)
                    && equalsStr(this.user_name, other.user_name) && equalsStr(this.schema_id, other.schema_id)
                    && equalsStr(this.schema_name, other.schema_name)) {
                return true;
            }
        }
        return false;
    }

    // null and empty strings are treated as equal
    private boolean equalsStr(String str1, String str2) {
        if (StringUtils.isEmpty(str1) && StringUtils.isEmpty(str2)) {
            return true;
        } else if (!StringUtils.isEmpty(str1) && str1.equals(str2)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The 17 seed and 31 multiplier follow the usual polynomial hash; each step multiplies the
        // running value, and int overflow just wraps.
        final int prime = 31;
        int result = 17;
        // Empty or null view_id contributes 0, so result is 31 * 17 = 527 after this step for both
        // forms.
        result = prime * result + (StringUtils.isEmpty(this.view_id) ? 0 : this.view_id.hashCode());
        result = prime * result + (StringUtils.isEmpty(this.view_name) ? 0 : this.view_name.hashCode());
        result = prime * result + (StringUtils.isEmpty(this.valid) ? 0 : this.valid.hashCode());
        result = prime * result + (StringUtils.isEmpty(this.db_id) ? 0 : this.db_id.hashCode());
        result = prime * result + (StringUtils.isEmpty(this.db_name) ? 0 : this.db_name.hashCode());
        result = prime * result + (StringUtils.isEmpty(this.user_id) ? 0 : this.user_id.hashCode());
        result = prime * result + (StringUtils.isEmpty(this.user_name) ? 0 : this.user_name.hashCode());
        result = prime * result + (StringUtils.isEmpty(this.schema_id) ? 0 : this.schema_id.hashCode());
        // schema_name is the last term, matching the last field checked in equals.
        result = prime * result + (StringUtils.isEmpty(this.schema_name) ? 0 : this.schema_name.hashCode());
        return result;
    }
}
