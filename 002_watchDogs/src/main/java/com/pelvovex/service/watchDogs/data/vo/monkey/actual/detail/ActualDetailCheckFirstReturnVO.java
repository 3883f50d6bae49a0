/*
 * Holds the outcome of a first-stage check as Boolean flags, integer lists and a string map. The
 * lists and the map stay null until they are set.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class ActualDetailCheckFirstReturnVO {

    /**
     * Starts false while the other flags start true, so a fresh instance reports a failed config
     * check.
     */
    private Boolean configFileResult = Boolean.FALSE;

    private List<Integer> openSSLMismatchResult;

    private Map<String,String> networkResult;

    private List<Integer> dbPathResult;

    private List<Integer> clientPathExistResult;

    private Boolean timeConsistencyResult = Boolean.TRUE;

    private Boolean dbPathRepeatCheckResult = Boolean.TRUE;

    private Boolean dbPathFormatCheckResult = Boolean.TRUE;

    private Boolean actualNameRepeatCheckResult = Boolean.TRUE;

    private List<Integer> dbExistCheckResult;
}
