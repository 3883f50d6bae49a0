/*
 * One http_sd_configs entry of a Prometheus scrape job: the URL Prometheus polls for its targets.
 */
package com.pelvovex.service.watchDogs.data.dto.prometheus.config;

import lombok.Data;

@Data
public class HttpSdConfig {

    private String url;
}
