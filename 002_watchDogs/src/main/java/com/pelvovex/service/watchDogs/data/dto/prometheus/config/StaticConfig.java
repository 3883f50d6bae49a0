/*
 * One static_configs entry of a Prometheus scrape job: a fixed list of host:port targets.
 */
package com.pelvovex.service.watchDogs.data.dto.prometheus.config;

import lombok.Data;

import java.util.List;

@Data
public class StaticConfig {

    private List<String> targets;
}
