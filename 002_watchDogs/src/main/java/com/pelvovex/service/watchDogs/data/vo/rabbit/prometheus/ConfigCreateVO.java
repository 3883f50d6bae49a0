/*
 * Carries two connection strings and two Integer times, with Lombok-generated accessors and
 * equality.
 */
package com.pelvovex.service.watchDogs.data.vo.rabbit.prometheus;

import lombok.Data;

@Data
public class ConfigCreateVO {
    private String connectionP;
    private String connectionG;
    private Integer timeP;
    private Integer timeG;
}
