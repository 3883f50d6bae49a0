/*
 * Mutable bean for one trigger row: its id, name, valid flag and the database, user and schema it
 * * belongs to, compared by value rather than identity. equals and hashCode both treat a null
 * field  * and an empty string as the same value, so rows that mix the two still match in sets and
 * maps.  * hashCode keeps this consistent by giving any empty field a 0 term.
 */
package com.pelvovex.service.watchDogs.data.cm;

import org.apache.commons.lang3.StringUtils;

public class DB_Valid_Trig {

    private String trig_id;
    private String trig_name;
    private String valid;
    private String db_name;
    private String user_name;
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

    public String getTrig_id() {
        return trig_id;
    }

    public void setTrig_id(String trig_id) {
        this.trig_id = trig_id;
    }

    public String getTrig_name() {
        return trig_name;
    }

    public void setTrig_name(String trig_name) {
        this.trig_name = trig_name;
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
        // The instanceof test lets a subclass instance compare equal to this one when all six
        // fields match.
        if (obj instanceof DB_Valid_Trig) {
            DB_Valid_Trig other = (DB_Valid_Trig) obj;
            // Every field takes part, so two triggers with the same id but a different valid flag
            // or schema name are unequal.
            if (equalsStr(this.trig_id, other.trig_id) && equalsStr(this.trig_name, other.trig_name)
                    && equalsStr(this.valid, other.valid) && equalsStr(this.db_name, other.db_name)
                    && equalsStr(this.user_name, other.user_name) && equalsStr(this.schema_name, other.schema_name)) {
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

    /**
     * Each field adds one term to a running 31 * result sum, and overflow wraps silently as int
     * arithmetic allows.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 17;
        // A null or empty trig_id adds 0, so result becomes 31 * 17 = 527 either way, matching
        // equalsStr treating the two as equal.
        result = prime * result + (StringUtils.isEmpty(this.trig_id) ? 0 : this.trig_id.hashCode());
        result = prime * result + (StringUtils.isEmpty(this.trig_name) ? 0 : this.trig_name.hashCode());
        result = prime * result + (StringUtils.isEmpty(this.valid) ? 0 : this.valid.hashCode());
        result = prime * result + (StringUtils.isEmpty(this.db_name) ? 0 : this.db_name.hashCode());
        result = prime * result + (StringUtils.isEmpty(this.user_name) ? 0 : this.user_name.hashCode());
        result = prime * result + (StringUtils.isEmpty(this.schema_name) ? 0 : this.schema_name.hashCode());
        return result;
    }
}
