/*
 * Describes one database object with its database and schema ids and names and three int counters,
 * as a value object built through the nested builder. Callers outside the package reach it only
 * through builder(): they set the wanted fields by chaining and then call build(). After that, the
 * setters can still change the object. equals, hashCode and toString cover all nine fields, so two
 * instances for the same object with different counters are not equal.
 */
package com.pelvovex.service.watchDogs.data.cm;

public class TableInfo {

    private int dbId;
    private String dbName;
    private int schemaId;
    private String schemaName;
    private int objId;
    private String objName;
    private int tableCount;
    private int idxCount;
    private int lobCount;

    /**
     * Package-private, so code in other packages cannot call it and must go through the builder.
     * The argument order must match the order build() passes its values in.
     */
    TableInfo(int dbId, String dbName, int schemaId, String schemaName, int objId, String objName, int tableCount, int idxCount, int lobCount) {
        this.dbId = dbId;
        this.dbName = dbName;
        this.schemaId = schemaId;
        this.schemaName = schemaName;
        this.objId = objId;
        this.objName = objName;
        this.tableCount = tableCount;
        this.idxCount = idxCount;
        this.lobCount = lobCount;
    }

    /**
     * Returns a fresh builder on each call, so separate callers never share builder state.
     */
    public static TableInfoBuilder builder() {
        return new TableInfoBuilder();
    }

    public int getDbId() {
        return this.dbId;
    }

    public String getDbName() {
        return this.dbName;
    }

    public int getSchemaId() {
        return this.schemaId;
    }

    public String getSchemaName() {
        return this.schemaName;
    }

    public int getObjId() {
        return this.objId;
    }

    public String getObjName() {
        return this.objName;
    }

    public int getTableCount() {
        return this.tableCount;
    }

    public int getIdxCount() {
        return this.idxCount;
    }

    public int getLobCount() {
        return this.lobCount;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public void setSchemaId(int schemaId) {
        this.schemaId = schemaId;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public void setObjId(int objId) {
        this.objId = objId;
    }

    public void setObjName(String objName) {
        this.objName = objName;
    }

    public void setTableCount(int tableCount) {
        this.tableCount = tableCount;
    }

    public void setIdxCount(int idxCount) {
        this.idxCount = idxCount;
    }

    public void setLobCount(int lobCount) {
        this.lobCount = lobCount;
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof TableInfo)) {
            return false;
        } else {
            TableInfo other = (TableInfo) o;
            if (!other.canEqual(this)) {
                return false;
            } else if (this.getDbId() != other.getDbId()) {
                return false;
            } else if (this.getSchemaId() != other.getSchemaId()) {
                return false;
            } else if (this.getObjId() != other.getObjId()) {
                return false;
            } else if (this.getTableCount() != other.getTableCount()) {
                return false;
            } else if (this.getIdxCount() != other.getIdxCount()) {
                return false;
            } else if (this.getLobCount() != other.getLobCount()) {
                return false;
            } else {
                Object this$dbName = this.getDbName();
                Object other$dbName = other.getDbName();
                // Two null names count as equal; a null name against a non-null name makes the
                // objects unequal.
                if (this$dbName == null) {
                    if (other$dbName != null) {
                        return false;
                    }
                } else if (!this$dbName.equals(other$dbName)) {
                    return false;
                }

                Object this$schemaName = this.getSchemaName();
                Object other$schemaName = other.getSchemaName();
                if (this$schemaName == null) {
                    if (other$schemaName != null) {
                        return false;
                    }
                } else if (!this$schemaName.equals(other$schemaName)) {
                    return false;
                }

                Object this$objName = this.getObjName();
                Object other$objName = other.getObjName();
                if (this$objName == null) {
                    if (other$objName != null) {
                        return false;
                    }
                } else if (!this$objName.equals(other$objName)) {
                    return false;
                }

                return true;
            }
        }
    }

    /**
     * Subclasses may override this to narrow equality. equals calls it on the other object so that
     * the relation stays symmetric.
     */
    protected boolean canEqual(Object other) {
        return other instanceof TableInfo;
    }

    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        // Int fields enter the hash directly, and names go in through String.hashCode, with 43 for
        // null. For example, dbId 2 gives 1*59+2 = 61 after this step, and dbId 0 gives 59.
        // Multiplying through nine fields overflows int, which wraps silently.
        result = result * 59 + this.getDbId();
        result = result * 59 + this.getSchemaId();
        result = result * 59 + this.getObjId();
        result = result * 59 + this.getTableCount();
        result = result * 59 + this.getIdxCount();
        result = result * 59 + this.getLobCount();
        Object $dbName = this.getDbName();
        result = result * 59 + ($dbName == null ? 43 : $dbName.hashCode());
        Object $schemaName = this.getSchemaName();
        result = result * 59 + ($schemaName == null ? 43 : $schemaName.hashCode());
        Object $objName = this.getObjName();
        result = result * 59 + ($objName == null ? 43 : $objName.hashCode());
        return result;
    }

    public String toString() {
        return "TableInfo(dbId=" + this.getDbId() + ", dbName=" + this.getDbName() + ", schemaId=" + this.getSchemaId() + ", schemaName=" + this.getSchemaName() + ", objId=" + this.getObjId() + ", objName=" + this.getObjName() + ", tableCount=" + this.getTableCount() + ", idxCount=" + this.getIdxCount() + ", lobCount=" + this.getLobCount() + ")";
    }

    /**
     * Collects field values one call at a time. Fields never set keep Java defaults, 0 for the ids
     * and counts and null for the names, and build() passes them on as they are without checks.
     */
    public static class TableInfoBuilder {
        private int dbId;
        private String dbName;
        private int schemaId;
        private String schemaName;
        private int objId;
        private String objName;
        private int tableCount;
        private int idxCount;
        private int lobCount;

        /**
         * Package-private, so outside the package a builder comes only from TableInfo.builder().
         */
        TableInfoBuilder() {
        }

        /**
         * Every setter returns this builder so calls can be chained, and a later call for the same
         * field overwrites the earlier value.
         */
        public TableInfoBuilder dbId(int dbId) {
            this.dbId = dbId;
            return this;
        }

        public TableInfoBuilder dbName(String dbName) {
            this.dbName = dbName;
            return this;
        }

        public TableInfoBuilder schemaId(int schemaId) {
            this.schemaId = schemaId;
            return this;
        }

        public TableInfoBuilder schemaName(String schemaName) {
            this.schemaName = schemaName;
            return this;
        }

        public TableInfoBuilder objId(int objId) {
            this.objId = objId;
            return this;
        }

        public TableInfoBuilder objName(String objName) {
            this.objName = objName;
            return this;
        }

        public TableInfoBuilder tableCount(int tableCount) {
            this.tableCount = tableCount;
            return this;
        }

        public TableInfoBuilder idxCount(int idxCount) {
            this.idxCount = idxCount;
            return this;
        }

        public TableInfoBuilder lobCount(int lobCount) {
            this.lobCount = lobCount;
            return this;
        }

        /**
         * Each call creates a new TableInfo from the values held at that moment. One builder can
         * therefore produce several instances, and later builder changes do not reach instances
         * already built.
         */
        public TableInfo build() {
            return new TableInfo(this.dbId, this.dbName, this.schemaId, this.schemaName, this.objId, this.objName, this.tableCount, this.idxCount, this.lobCount);
        }

        public String toString() {
            // Lists the pending values, including defaults for fields never set, for example
            // dbId=0 and dbName=null.
            return "TableInfo.TableInfoBuilder(dbId=" + this.dbId + ", dbName=" + this.dbName + ", schemaId=" + this.schemaId + ", schemaName=" + this.schemaName + ", objId=" + this.objId + ", objName=" + this.objName + ", tableCount=" + this.tableCount + ", idxCount=" + this.idxCount + ", lobCount=" + this.lobCount + ")";
        }
    }
}
