/*
 * Holds one record of eight values that fastjson maps to JSON keys written exactly as the field
 * names. The field set is the same as its neighbour except for PERF_INDEX, PERF_THRESHOLD and
 * RUN_STAT. The package-private constructor is reached from outside the package only through the
 * nested builder, whose build() forwards the collected values in a fixed order. Lombok adds
 * accessors, toString and equality across every field.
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
public class QX_Fields3 {
    /**
     * The annotation keeps the serialized key equal to the uppercase text, independent of the
     * getter names Lombok generates.
     */
    @JSONField(name = "GROUP_NAME")
    private String GROUP_NAME;
    @JSONField(name = "DATA_TIME")
    private String DATA_TIME;
    @JSONField(name = "DATA_FLOW")
    private String DATA_FLOW;
    @JSONField(name = "SUBGROUP")
    private String SUBGROUP;
    @JSONField(name = "PERF_INDEX")
    private String PERF_INDEX;
    /**
     * PERF_THRESHOLD and RUN_STAT are nullable Float objects; a missing value is null, not zero,
     * so arithmetic on them needs a null check first.
     */
    @JSONField(name = "PERF_THRESHOLD")
    private Float PERF_THRESHOLD;
    @JSONField(name = "RUN_STAT")
    private Float RUN_STAT;
    @JSONField(name = "PERIOD_STAT")
    private String PERIOD_STAT;

    /**
     * The arguments are matched by position only, and five of them are Strings, so swapping two in
     * build() compiles cleanly but stores the wrong data.
     */
    QX_Fields3(String GROUP_NAME, String DATA_TIME, String DATA_FLOW, String SUBGROUP, String PERF_INDEX, Float PERF_THRESHOLD, Float RUN_STAT, String PERIOD_STAT) {
        this.GROUP_NAME = GROUP_NAME;
        this.DATA_TIME = DATA_TIME;
        this.DATA_FLOW = DATA_FLOW;
        this.SUBGROUP = SUBGROUP;
        this.PERF_INDEX = PERF_INDEX;
        this.PERF_THRESHOLD = PERF_THRESHOLD;
        this.RUN_STAT = RUN_STAT;
        this.PERIOD_STAT = PERIOD_STAT;
    }

    public static QX_Fields3.QX_Fields3Builder builder() {
        return new QX_Fields3.QX_Fields3Builder();
    }

    /**
     * Accumulates values between builder() and build(); nothing is mandatory, so any field left
     * untouched reaches the object as null.
     */
    public static class QX_Fields3Builder {
        private String GROUP_NAME;
        private String DATA_TIME;
        private String DATA_FLOW;
        private String SUBGROUP;
        private String PERF_INDEX;
        private Float PERF_THRESHOLD;
        private Float RUN_STAT;
        private String PERIOD_STAT;

        QX_Fields3Builder() {
        }

        /**
         * Stores the value and returns this builder so calls can be chained; a repeated call
         * replaces the earlier value.
         */
        public QX_Fields3.QX_Fields3Builder GROUP_NAME(String GROUP_NAME) {
            this.GROUP_NAME = GROUP_NAME;
            return this;
        }

        public QX_Fields3.QX_Fields3Builder DATA_TIME(String DATA_TIME) {
            this.DATA_TIME = DATA_TIME;
            return this;
        }

        public QX_Fields3.QX_Fields3Builder DATA_FLOW(String DATA_FLOW) {
            this.DATA_FLOW = DATA_FLOW;
            return this;
        }

        public QX_Fields3.QX_Fields3Builder SUBGROUP(String SUBGROUP) {
            this.SUBGROUP = SUBGROUP;
            return this;
        }

        public QX_Fields3.QX_Fields3Builder PERF_INDEX(String PERF_INDEX) {
            this.PERF_INDEX = PERF_INDEX;
            return this;
        }

        public QX_Fields3.QX_Fields3Builder PERF_THRESHOLD(Float PERF_THRESHOLD) {
            this.PERF_THRESHOLD = PERF_THRESHOLD;
            return this;
        }

        public QX_Fields3.QX_Fields3Builder RUN_STAT(Float RUN_STAT) {
            this.RUN_STAT = RUN_STAT;
            return this;
        }

        public QX_Fields3.QX_Fields3Builder PERIOD_STAT(String PERIOD_STAT) {
            this.PERIOD_STAT = PERIOD_STAT;
            return this;
        }

        /**
         * Creates a fresh instance on every call without checking any field, so one builder can
         * produce several objects.
         */
        public QX_Fields3 build() {
            return new QX_Fields3(GROUP_NAME, DATA_TIME, DATA_FLOW, SUBGROUP, PERF_INDEX, PERF_THRESHOLD, RUN_STAT, PERIOD_STAT);
        }

        @Override
        public String toString() {
            // Lists every stored value, printing null for fields never set.
            return "QX_Fields3.QX_Fields3Builder(GROUP_NAME=" + this.GROUP_NAME + ", DATA_TIME=" + this.DATA_TIME + ", DATA_FLOW=" + this.DATA_FLOW + ", SUBGROUP=" + this.SUBGROUP + ", PERF_INDEX=" + this.PERF_INDEX + ", PERF_THRESHOLD=" + this.PERF_THRESHOLD + ", RUN_STAT=" + this.RUN_STAT + ", PERIOD_STAT=" + this.PERIOD_STAT + ")";
        }
    }
}
