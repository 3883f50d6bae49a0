/*
 * Maps numeric object-type ids 1 to 35 to display labels, with reverse lookups and a label-to-id
 * map. All lookups go through the label and id fields and never use the constant names, so the
 * label is what callers see and match against.
 */
package com.pelvovex.service.watchDogs.common.type;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public enum ObjTypeEnum {
    //with id and name
    AUDIT_CONNECT(1, "数据库"),
    AUDIT_DATABASE(2, "表空间"),
    AUDIT_USER(3, "回滚段"),
    AUDIT_ROLE(4, "模式"),
    AUDIT_SCHEMA(5, "表"),
    AUDIT_TABLE(6, "表字段"),
    AUDIT_VIEW(7, "函数或过程"),
    AUDIT_INDEX(8, "序列值"),
    AUDIT_PROCEDURE(9, "视图"),
    AUDIT_TRIGGER(10, "index"),
    AUDIT_SEQUENCE(11, "trigger"),
    AUDIT_GRANT(12, "数据库连接"),
    AUDIT_REVOKE(13, "数据复制"),
    AUDIT_AUDIT(14, "snapshot"),
    AUDIT_NOAUDIT(15, "同义词"),
    AUDIT_INSERT(16, "用户"),
    AUDIT_UPDATE(17, "角色"),
    AUDIT_DELETE(18, "程序包"),
    AUDIT_SELECT(19, "UDT"),
    AUDIT_LOCK_TAB(20, "文件目录"),
    AUDIT_EXECUTE(21, "簇集"),
    AUDIT_POLICY(22, "任务"),
    AUDIT_USER_POLICY(23, "策略"),
    AUDIT_TAB_POLICY(24, "用户策略"),
    AUDIT_SPACE(25, "表策略"),
    AUDIT_PACKAGE(26, "审计"),
    AUDIT_TYPE(27, "DBC"),
    AUDIT_DB_LINK(28, "视图字段"),
    AUDIT_SYNONYM(29, "DOMAIN"),
    AUDIT_VPD(30, "VPD策略"),
    AUDIT_Table(31,"表分区"),
    AUDIT_Table_son(32,"表子分区"),
    AUDIT_Index(33,"索引分区"),
    AUDIT_Index_son(34,"索引子分区"),
    AUDIT_Synonyms(35,"全局同义词");

    private Integer id;

    private String name;

    /**
     * Compares the argument with each label, ignoring case, and returns the first match. For
     * example, "udt" returns AUDIT_SELECT, whose label is "UDT". Null or empty input returns null
     * without scanning.
     */
    public static ObjTypeEnum of(String name) {
        if (!StringUtils.isEmpty(name)) {
            for (ObjTypeEnum type : ObjTypeEnum.values()) {
                if (type.getName().equalsIgnoreCase(name)) {
                    return type;
                }
            }
        }
        return null;
    }

    /**
     * Returns the label, not the constant. Integer.equals compares values, so any boxed id
     * matches; for example, 12 gives "数据库连接". A null or unknown id gives null.
     */
    public static String of(Integer id){
        for(ObjTypeEnum obj : ObjTypeEnum.values()){
            if(obj.getId().equals(id)){
                return obj.getName();
            }
        }
        return null;
    }

    /**
     * Builds a new HashMap on every call, keyed by label with the id as value. All 35 labels
     * differ, so no entry overwrites another, and callers may modify the result freely.
     */
    public static Map<String,Integer> toMap() {
        Map<String,Integer> map = new HashMap<>();
        for (ObjTypeEnum type : ObjTypeEnum.values()) {
            map.put(type.name, type.id);
        }
        return map;
    }


    ObjTypeEnum(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
