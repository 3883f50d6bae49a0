/*
 * Models one storage entry read over SNMP, with the index, type, description, allocation unit,
 * size and used values of one table row, plus tree-node fields (id, parentId, open, iconClass,
 * children) so entries can be shown nested. The static strings are the OIDs a caller queries:
 * column OIDs under OID_ROOT, and scalar OIDs for RAM, free, buffer and cache values. OID_ROOT,
 * WIN_RAM and OID_OTHER start with a dot while the column and scalar OIDs do not, so code
 * comparing them as strings must allow for that. The setters for the read values and for id return
 * this, so a row can be filled in one chained expression.
 */
package com.pelvovex.service.watchDogs.service.cm.snmp;

import java.io.Serializable;
import java.util.List;

/**
 * 存储设备实体类
 */
public class SNMP_Storage implements Serializable {

    /**
     * 获取存储设备相关信息的根OID
     */
    public static String OID_ROOT = ".1.3.6.1.2.1.25.2.3.1";
    /**
     * 索引OID（.1.1）
     */
    public static String OID_IDEX = "1.3.6.1.2.1.25.2.3.1.1";
    /**
     * 类型OID（.1.2）
     */
    public static String OID_TYPE = "1.3.6.1.2.1.25.2.3.1.2";
    /**
     * 存储描述OID（.1.3）
     */
    public static String OID_DESCR = "1.3.6.1.2.1.25.2.3.1.3";
    /**
     * 分配单位OID（.1.4）
     */
    public static String OID_UNIT = "1.3.6.1.2.1.25.2.3.1.4";
    /**
     * 存储大小OID（.1.5）
     */
    public static String OID_SIZE = "1.3.6.1.2.1.25.2.3.1.5";
    /**
     * 已使用存储大小（.1.6）
     */
    public static String OID_USED = "1.3.6.1.2.1.25.2.3.1.6";
    /**
     * windows 物理内存
     */
    public static String WIN_RAM = ".1.3.6.1.2.1.25.2.2.0";
    /**
     * 通过扩展的其他命令获取信息的根
     */
    public static String OID_OTHER = ".1.3.6.1.4.1.2021.4";
    /**
     * 设备空闲空间大小
     */
    public static String OID_FREE = "1.3.6.1.4.1.2021.4.11.0";
    /**
     * 设备缓冲区大小
     */
    public static String OID_BUFFER = "1.3.6.1.4.1.2021.4.14.0";
    /**
     * 设备缓存大小
     */
    public static String OID_CACHE = "1.3.6.1.4.1.2021.4.15.0";

    /**
     * 主机id
     */
    private int id;
    /**
     * 父节点ID
     */
    private int parentId;
    /**
     * 是否打开
     */
    private boolean open = false;
    /**
     * 存储设备索引
     */
    private int index;
    /**
     * 存储设备存储类型
     */
    private String type;
    /**
     * 存储设备描述
     */
    private String descr;
    /**
     * 存储设备分配单位
     */
    private int unit;
    /**
     * 存储大小
     */
    private long size;
    /**
     * 已使用空间
     */
    private long used;
    /**
     * 图标样式类
     */
    private String iconClass;
    /**
     * 子节点集合
     */
    private List<SNMP_Storage> children;

    /**
     * children stays null until setChildren is called; no empty list is created here.
     */
    public List<SNMP_Storage> getChildren() {
        return children;
    }

    public void setChildren(List<SNMP_Storage> children) {
        this.children = children;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Returning this lets a row be built as new SNMP_Storage().setIndex(i).setType(t) and so on;
     * the parentId, open and iconClass setters return void and cannot be chained.
     */
    public SNMP_Storage setIndex(int index) {
        this.index = index;
        return this;
    }

    public String getType() {
        return type;
    }

    public SNMP_Storage setType(String type) {
        this.type = type;
        return this;
    }

    public String getDescr() {
        return descr;
    }

    public SNMP_Storage setDescr(String descr) {
        this.descr = descr;
        return this;
    }

    public int getUnit() {
        return unit;
    }

    public SNMP_Storage setUnit(int unit) {
        this.unit = unit;
        return this;
    }

    public long getSize() {
        return size;
    }

    public SNMP_Storage setSize(long size) {
        this.size = size;
        return this;
    }

    public long getUsed() {
        return used;
    }

    public SNMP_Storage setUsed(long used) {
        this.used = used;
        return this;
    }

    public int getId() {
        return id;
    }

    public SNMP_Storage setId(int id) {
        this.id = id;
        return this;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    /**
     * Gives usage in tenths of a percent by long integer division, which truncates: used 250 and
     * size 1000 give 250 (25.0%), and used 1 and size 3 give 333. A size of 0 throws
     * ArithmeticException, so call this only on rows with a non-zero size.
     */
    public long getPerct() {
        return 1000 * used / size;
    }

    public String getIconClass() {
        return iconClass;
    }

    public void setIconClass(String iconClass) {
        this.iconClass = iconClass;
    }

    @Override
    public String toString() {
        // children is printed through its own toString, so a nested tree is rendered recursively
        // in one string.
        return "SNMP_Storage{" +
                "id=" + id +
                ", parentId=" + parentId +
                ", open=" + open +
                ", index=" + index +
                ", type='" + type + '\'' +
                ", descr='" + descr + '\'' +
                ", unit=" + unit +
                ", size=" + size +
                ", used=" + used +
                ", iconClass='" + iconClass + '\'' +
                ", children=" + children +
                '}';
    }
}
