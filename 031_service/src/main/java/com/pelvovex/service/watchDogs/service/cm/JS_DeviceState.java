/*
 * Holds one snapshot of a device's memory, CPU, disk, network and packet readings, plus an
 * optional list of SNMP_StorageTotal entries. Lombok's @Data generates getters, setters, equals,
 * hashCode and toString, so two snapshots with equal field values compare equal.
 */
package com.pelvovex.service.watchDogs.service.cm;

import com.pelvovex.service.watchDogs.service.cm.snmp.SNMP_StorageTotal;

import java.util.List;

import lombok.Data;

@Data
public class JS_DeviceState {
    private String ip;

    private Long memTotal;
    private Long memUsed;
    private Double memRate;

    private Double cpuUsed;
    private String dskTotal;
    private String dskUsed;
    private Double dskRate;

    private String netIn;
    private String netOut;
    private String dskIoIn;
    private String dskIoOut;
    private String type;
    /**
     * Starts at 0 rather than null, so reading time from a fresh snapshot never yields null.
     */
    private Long time = 0L;
    private String desc;
    private String datetime;

    private String netInUsed;
    private String netOutUsed;

    private String netInSpeed;
    private String netOutSpeed;
    private String dskInSpeed;
    private String dskOutSpeed;
    private String inPackTotal;
    private String outPackTotal;
    private String inPack;
    private String outPack;

    private String inPackLossRate;
    private String outPackLossRate;

    private List<SNMP_StorageTotal> ssList;
}
