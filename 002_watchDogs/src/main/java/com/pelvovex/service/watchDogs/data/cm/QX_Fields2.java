/*
 * Holds one record of eight values that fastjson maps to and from JSON keys spelled exactly like
 * the field names. Instances are built through the nested builder because the constructor is
 * package-private. Callers set any subset of values on the builder and then call build(), which
 * passes them to the constructor in a fixed order. Lombok supplies getters, setters, toString and
 * equality over all eight fields.
 */
package com.pelvovex.service.watchDogs.data.cm;

import com.alibaba.fastjson.annotation.JSONField;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@Builder
public class QX_Fields2 {
    @JSONField(name = "GROUP_NAME")
    private String GROUP_NAME;
    @JSONField(name = "DATA_TIME")
    private String DATA_TIME;
    @JSONField(name = "DATA_FLOW")
    private String DATA_FLOW;
    @JSONField(name = "SUBGROUP")
    private String SUBGROUP;
    @JSONField(name = "HEALTH_INDEX")
    private String HEALTH_INDEX;
    /**
     * These two are boxed Float, so a value missing from input or never set stays null rather than
     * 0 and must be checked before unboxing.
     */
    @JSONField(name = "MAX_CAPACITY")
    private Float MAX_CAPACITY;
    @JSONField(name = "BIZ_NUM")
    private Float BIZ_NUM;
    @JSONField(name = "PERIOD_STAT")
    private String PERIOD_STAT;

    /**
     * The parameters are positional and several share the String type, so their order must match
     * the call in build() or values land in the wrong fields without any compile error.
     */
    QX_Fields2(String GROUP_NAME, String DATA_TIME, String DATA_FLOW, String SUBGROUP, String HEALTH_INDEX, Float MAX_CAPACITY, Float BIZ_NUM, String PERIOD_STAT) {
        this.GROUP_NAME = GROUP_NAME;
        this.DATA_TIME = DATA_TIME;
        this.DATA_FLOW = DATA_FLOW;
        this.SUBGROUP = SUBGROUP;
        this.HEALTH_INDEX = HEALTH_INDEX;
        this.MAX_CAPACITY = MAX_CAPACITY;
        this.BIZ_NUM = BIZ_NUM;
        this.PERIOD_STAT = PERIOD_STAT;
    }

    public static QX_Fields2.QX_Fields2Builder builder() {
        return new QX_Fields2.QX_Fields2Builder();
    }

    /**
     * Every builder field starts as null and stays null unless its setter is called, and no field
     * is required.
     */
    public static class QX_Fields2Builder {
        private String GROUP_NAME;
        private String DATA_TIME;
        private String DATA_FLOW;
        private String SUBGROUP;
        private String HEALTH_INDEX;
        private Float MAX_CAPACITY;
        private Float BIZ_NUM;
        private String PERIOD_STAT;

        QX_Fields2Builder() {
        }

        /**
         * Each setter overwrites the stored value and returns the same builder for chaining, so
         * calling it twice keeps only the last value.
         */
        public QX_Fields2.QX_Fields2Builder GROUP_NAME(String GROUP_NAME) {
            this.GROUP_NAME = GROUP_NAME;
            return this;
        }

        public QX_Fields2.QX_Fields2Builder DATA_TIME(String DATA_TIME) {
            this.DATA_TIME = DATA_TIME;
            return this;
        }

        public QX_Fields2.QX_Fields2Builder DATA_FLOW(String DATA_FLOW) {
            this.DATA_FLOW = DATA_FLOW;
            return this;
        }

        public QX_Fields2.QX_Fields2Builder SUBGROUP(String SUBGROUP) {
            this.SUBGROUP = SUBGROUP;
            return this;
        }

        public QX_Fields2.QX_Fields2Builder HEALTH_INDEX(String HEALTH_INDEX) {
            this.HEALTH_INDEX = HEALTH_INDEX;
            return this;
        }

        public QX_Fields2.QX_Fields2Builder MAX_CAPACITY(Float MAX_CAPACITY) {
            this.MAX_CAPACITY = MAX_CAPACITY;
            return this;
        }

        public QX_Fields2.QX_Fields2Builder BIZ_NUM(Float BIZ_NUM) {
            this.BIZ_NUM = BIZ_NUM;
            return this;
        }

        public QX_Fields2.QX_Fields2Builder PERIOD_STAT(String PERIOD_STAT) {
            this.PERIOD_STAT = PERIOD_STAT;
            return this;
        }

        /**
         * No validation happens here, and the builder can be reused: each call makes a new
         * instance from whatever values are currently stored.
         */
        public QX_Fields2 build() {
            return new QX_Fields2(GROUP_NAME, DATA_TIME, DATA_FLOW, SUBGROUP, HEALTH_INDEX, MAX_CAPACITY, BIZ_NUM, PERIOD_STAT);
        }

        @Override
        public String toString() {
            // Unset fields print as "null", for example GROUP_NAME=null.
            return "QX_Fields2.QX_Fields2Builder(GROUP_NAME=" + this.GROUP_NAME + ", DATA_TIME=" + this.DATA_TIME + ", DATA_FLOW=" + this.DATA_FLOW + ", SUBGROUP=" + this.SUBGROUP + ", HEALTH_INDEX=" + this.HEALTH_INDEX + ", MAX_CAPACITY=" + this.MAX_CAPACITY + ", BIZ_NUM=" + this.BIZ_NUM + ", PERIOD_STAT=" + this.PERIOD_STAT + ")";
        }
    }
}
