/*
 * Holds the settings of one monitored table, such as its record threshold and check interval,
 * along with two counters that callers advance. isGather counts nextRunTime down, reports when a
 * collection is due and then restarts the countdown from interval_time. lessTime is a separate
 * counter that changes only through its setter and its increment and reset helpers.
 */
package com.pelvovex.service.watchDogs.data.cm;

/**
 * 创建表监测项实体类
 */
public class DB_CmMonitor_tab {

    public DB_CmMonitor_tab() {
    }

    private String id;//交易流水
    private String db_name;// 数据库名
    private String schema_name;//模式名
    private String table_name;//表名
    private Integer record_threshold = 0;//记录数阈值
    private String desci;//描述
    private Integer fk_clusterid;//所属簇id
    private Boolean checked;//是否监测
    /**
     * Number of isGather calls between collections; it is copied into nextRunTime each time the
     * countdown expires.
     */
    private Integer interval_time = 5;
    /**
     * Only stored and printed; no logic in this class reads it.
     */
    private Integer warning_times = 5;
    /**
     * Countdown decremented by isGather; starting at 2 makes the first collection due on the
     * second call, not the first.
     */
    private Integer nextRunTime = 2;//下次执行时间

    /**
     * Primitive counter, so it starts at 0 and is never null, unlike the boxed fields.
     */
    private int lessTime ;

    public int getLessTime() {
        return lessTime;
    }

    public void setLessTime(int lessTime) {
        this.lessTime = lessTime;
    }

    /**
     * Adds one with no upper bound; past Integer.MAX_VALUE it wraps to a negative value.
     */
    public void setLessTimeIncrease() {
        this.lessTime = lessTime + 1;
    }

    public void setLessTimeZero() {
        this.lessTime = 0;
    }

    public Boolean getChecked() {
        return checked;
    }

    public void setChecked(Boolean checked) {
        this.checked = checked;
    }

    public Integer getFk_clusterid() {
        return fk_clusterid;
    }

    public void setFk_clusterid(Integer fk_clusterid) {
        this.fk_clusterid = fk_clusterid;
    }

    private String gather;
    private String create_time;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDb_name() {
        return db_name;
    }

    public void setDb_name(String db_name) {
        this.db_name = db_name;
    }

    public String getSchema_name() {
        return schema_name;
    }

    public void setSchema_name(String schema_name) {
        this.schema_name = schema_name;
    }

    public String getTable_name() {
        return table_name;
    }

    public void setTable_name(String table_name) {
        this.table_name = table_name;
    }

    public String getDesci() {
        return desci;
    }

    public void setDesci(String descI) {
        this.desci = descI;
    }

    public Integer getRecord_threshold() {
        return record_threshold;
    }

    public void setRecord_threshold(Integer record_threshold) {
        this.record_threshold = record_threshold;
    }

    public Integer getInterval_time() {
        return interval_time;
    }

    public void setInterval_time(Integer interval_time) {
        this.interval_time = interval_time;
    }

    public Integer getNextRunTime() {
        return nextRunTime;
    }

    public void setNextRunTime(Integer nextRunTime) {
        this.nextRunTime = nextRunTime;
    }

    /**
     * Changes state on every call, so it is not a pure check: with interval_time 5 and nextRunTime
     * 2, calls 1 and 2 return false and true, and true comes again on calls 7, 12 and so on.
     */
    public boolean isGather(){
        // Unboxes nextRunTime, so a null set through setNextRunTime throws NullPointerException
        // here.
        nextRunTime--;
        // Because the test is <= rather than ==, an interval_time of 0 or less makes every later
        // call return true.
        if (nextRunTime <= 0){
            nextRunTime = interval_time;
            return true;
        }else {
            return false;
        }
    }

    public String getGather() {
        return gather;
    }

    public void setGather(String gather) {
        this.gather = gather;
    }

    public Integer getWarning_times() {
        return warning_times;
    }

    public void setWarning_times(Integer warning_times) {
        this.warning_times = warning_times;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    @Override
    public String toString() {
        return "DB_CmMonitor_tab [id=" + id + ", db_name=" + db_name + ", schema_name=" + schema_name + ", table_name="
                + table_name + ", record_threshold=" + record_threshold + ", desci=" + desci + ", fk_clusterid="
                + fk_clusterid + ", checked=" + checked + ", interval_time=" + interval_time + ", warning_times="
                + warning_times + ", nextRunTime=" + nextRunTime + ", lessTime=" + lessTime + ", gather=" + gather
                + ", create_time=" + create_time + "]";
    }

}
