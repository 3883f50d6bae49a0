/*
 * Holds one transaction entry as five string fields, with an equality that treats null and empty
 * strings as the same value.
 */
package com.pelvovex.service.watchDogs.data.cm;

import org.apache.commons.lang3.StringUtils;

public class TransBean {
    private String nodeid;

    private String tranid;

    private String start_t;

    private String r_node;

    private String r_transid;

    public String getNodeid() {
        return nodeid;
    }

    public void setNodeid(String nodeid) {
        this.nodeid = nodeid;
    }

    public String getTranid() {
        return tranid;
    }

    public void setTranid(String tranid) {
        this.tranid = tranid;
    }

    public String getStart_t() {
        return start_t;
    }

    public void setStart_t(String start_t) {
        this.start_t = start_t;
    }

    public String getR_node() {
        return r_node;
    }

    public void setR_node(String r_node) {
        this.r_node = r_node;
    }

    public String getR_transid() {
        return r_transid;
    }

    public void setR_transid(String r_transid) {
        this.r_transid = r_transid;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // There is no canEqual check, so an instance of a TransBean subclass with matching fields
        // compares equal.
        if (obj instanceof TransBean) {
            TransBean other = (TransBean) obj;
            if (equalsStr(nodeid, other.nodeid)
                    && equalsStr(tranid, other.tranid)
                    && equalsStr(start_t, other.start_t)
                    && equalsStr(r_node, other.r_node)
                    && equalsStr(r_transid, other.r_transid)) {
                return true;
            }
        }
        return false;
    }

    private boolean equalsStr(String str1, String str2) {
        // StringUtils.isEmpty is true for null and for "", so null and "" match each other. A
        // string of spaces is not empty and must match exactly.
        if (StringUtils.isEmpty(str1) && StringUtils.isEmpty(str2)) {
            return true;
        } else if (!StringUtils.isEmpty(str1) && str1.equals(str2)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = 17;
        // Null hashes to 0, the same as "".hashCode(), so objects that equals matches through null
        // versus empty still get the same hash.
        result = 31 * result + (nodeid == null ? 0 : nodeid.hashCode());
        result = 31 * result + (tranid == null ? 0 : tranid.hashCode());
        result = 31 * result + (start_t == null ? 0 : start_t.hashCode());
        result = 31 * result + (r_node == null ? 0 : r_node.hashCode());
        result = 31 * result + (r_transid == null ? 0 : r_transid.hashCode());
        return result;
    }
}
