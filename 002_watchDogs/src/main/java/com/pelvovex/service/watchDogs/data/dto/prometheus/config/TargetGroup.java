/*
 * One entry of the HTTP service-discovery answer Prometheus reads: a list of targets and the labels
 * they share.
 */
package com.pelvovex.service.watchDogs.data.dto.prometheus.config;

import lombok.Data;

import java.util.List;

@Data
public class TargetGroup {

    private List<String> targets;

    private Labels labels;
}
