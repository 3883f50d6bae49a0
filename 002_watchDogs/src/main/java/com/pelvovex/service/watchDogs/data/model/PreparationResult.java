/*
 * Carries the outcome of a migration preparation step: either a success with the temporary table
 * names and schema list, or a failure with only an error message.
 */
package com.pelvovex.service.watchDogs.data.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 迁移准备结果
 */
@Data
@AllArgsConstructor
public class PreparationResult {
    /**
     * 是否成功
     */
    private boolean success;
    
    /**
     * 错误信息（如果失败）
     */
    private String errorMessage;
    
    /**
     * 临时表名
     */
    private String tempTableName;
    
    /**
     * 临时兼容表名
     */
    private String tempTableCompatibleName;
    
    /**
     * 模式列表
     */
    private List<String> schemaList;
    
    /**
     * 创建成功结果
     */
    public static PreparationResult success(String tempTableName, String tempTableCompatibleName, List<String> schemaList) {
        // On success errorMessage is null, so callers should branch on success rather than on the
        // message.
        return new PreparationResult(true, null, tempTableName, tempTableCompatibleName, schemaList);
    }
    
    /**
     * 创建失败结果
     */
    public static PreparationResult failed(String errorMessage) {
        // Failure leaves both table names and the schema list null.
        return new PreparationResult(false, errorMessage, null, null, null);
    }
}
