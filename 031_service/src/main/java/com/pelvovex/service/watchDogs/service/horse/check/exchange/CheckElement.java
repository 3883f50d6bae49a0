/*
 * One paired unit: a source map and a destination map of CheckValue entries, plus their size and
 * side flags.
 */
package com.pelvovex.service.watchDogs.service.horse.check.exchange;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CheckElement {

    private Map<String, CheckValue> srcMap;

    private Map<String, CheckValue> destMap;

    private Integer size;

    private Boolean src;

    private Boolean dest;
}
