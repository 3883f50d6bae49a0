/*
 * Defines metric keys, each paired with a six-field cron expression (seconds first, "?" for day of
 * week) that sets when that metric is collected. A prefix lookup maps a space or datafile name to
 * its space metric. A second enum gives integer codes for real-time data versus detailed history
 * data.
 */
package com.pelvovex.service.watchDogs.common.type;

public interface MoMetricEnum {

    /**
     * 指标- key
     */
    enum MetricKey {
        /**
         * "0 0 2 * * ?" fires daily at 02:00:00. The next key's "0 * * * * ?" fires every minute
         * at second 0. UNDO's "0 0 0/1 * * ?" fires every hour on the hour.
         */
        STORAGE_CAPACITY_TOTAL("storage_capacity_total", "0 0 2 * * ?"),
        STORAGE_CAPACITY_ADD("storage_capacity_add", "0 * * * * ?"),
        SPACE_DATAFILE_TOTAL_UNDO("space_datafile_total_undo", "0 0 0/1 * * ?"),
        SPACE_DATAFILE_TOTAL_TEMP("space_datafile_total_temp", "0 0 2 * * ?"),
        SPACE_DATAFILE_TOTAL_LSYS("space_datafile_total_lsys", "0 0 2 * * ?"),
        SPACE_DATAFILE_TOTAL_DATA("space_datafile_total_data", "0 0 2 * * ?"),
        SPACE_DATAFILE_TOTAL_GSYS("space_datafile_total_gsys", "0 0 2 * * ?"),
        SPACE_DATAFILE_TOTAL_USYS("space_datafile_total_usys", "0 0 2 * * ?");

        private final String name;

        private final String cron;

        public String getName() {
            return name;
        }

        public String getCron() {
            return cron;
        }

        MetricKey(String name, String cron){
            this.name = name;
            this.cron = cron;
        }
    }

    /**
     * Prefixes are tested in this order and are case-sensitive. For example, "UNDO_01" gives
     * SPACE_DATAFILE_TOTAL_UNDO, while "undo_01" or any other prefix gives null, which callers
     * must handle. A null name throws NullPointerException at startsWith.
     */
    static MetricKey getSpaceMetric(String name){
        if(name.startsWith("UNDO")){
            return MetricKey.SPACE_DATAFILE_TOTAL_UNDO;
        } else if (name.startsWith("TEMP")) {
            return MetricKey.SPACE_DATAFILE_TOTAL_TEMP;
        } else if (name.startsWith("LSYS")) {
            return MetricKey.SPACE_DATAFILE_TOTAL_LSYS;
        } else if (name.startsWith("DATA")) {
            return MetricKey.SPACE_DATAFILE_TOTAL_DATA;
        } else if (name.startsWith("GSYS")) {
            return MetricKey.SPACE_DATAFILE_TOTAL_GSYS;
        } else if (name.startsWith("USYS")) {
            return MetricKey.SPACE_DATAFILE_TOTAL_USYS;
        }else {
            return null;
        }
    }

    /**
     * 指标数据类型
     */
    enum MetricDataType {

        ACTUAL_DATA(1), // 实时数据

        ACTUAL_DETAIL_DATA(2);  // 历史详细数据

        private final int type;

        public int getType() {
            return type;
        }

        MetricDataType(int type) {
            this.type = type;
        }
    }

}
