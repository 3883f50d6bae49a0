/*
 * Record of one executed SQL statement and its session context; Lombok generates all accessors
 * except setEx_time.
 */
package com.pelvovex.service.watchDogs.data.cm;

import lombok.Data;

@Data
public class CommandBean {

    private Integer nodeid;
    private String db_name;
    private String user;
    private Integer session_id;
    private String client_ip;
    private String ex_time;
    private String sql_str;

    public void setEx_time(String ex_time) {
        // Removes every " AD" suffix, so "10:00:00 AD" is stored as "10:00:00"; a null argument
        // throws NullPointerException.
        this.ex_time = ex_time.replace(" AD","");
    }
}
