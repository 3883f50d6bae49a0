/*
 * A process watched on a node machine over SNMP: the machine's IP and SNMP community, the process
 * id and its description.
 */
package com.pelvovex.service.watchDogs.data.cm;

import lombok.Data;

@Data
public class ProcInfo {

    private String ip;//节点机ip
    private String snmpPwd;//snmp团体名
    private Integer pid;//进程号
    private String desci;//进程描述
}
