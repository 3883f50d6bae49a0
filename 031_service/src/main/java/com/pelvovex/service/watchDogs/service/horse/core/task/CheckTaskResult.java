/*
 * Holds the outcome of a check task: source-side values and target-side values keyed by name, plus
 * an error message. All three are set in the constructor and read through getters.
 */
package com.pelvovex.service.watchDogs.service.horse.core.task;

import com.pelvovex.service.watchDogs.service.horse.check.exchange.CheckValue;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public class CheckTaskResult implements TaskResult {


    /**
     * These default empty maps are replaced by the constructor arguments, so a caller passing null
     * gets null back.
     */
    private Map<String, CheckValue> souResult = new HashMap<>();
    private Map<String, CheckValue> desResult = new HashMap<>();
    private String errorMsg;

    /**
     * Raw IdentityHashMap matches keys by reference, not equals; getRes hands out this live map
     * itself.
     */
    IdentityHashMap res = new IdentityHashMap();


    public CheckTaskResult(Map<String, CheckValue> souResult, Map<String, CheckValue> desResult,
                           String errorMsg) {
        this.souResult = souResult;
        this.desResult = desResult;
        this.errorMsg = errorMsg;
    }

    /**
     * Empty here because the constructor supplies all result data.
     */
    @Override
    public void padding() {

    }

    public Map<String, CheckValue> getSouResult() {
        return souResult;
    }

    public Map<String, CheckValue> getDesResult() {
        return desResult;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public IdentityHashMap getRes() {
        return res;
    }
}
