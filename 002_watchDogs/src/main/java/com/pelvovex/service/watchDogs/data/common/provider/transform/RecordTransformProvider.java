package com.pelvovex.service.watchDogs.data.common.provider.transform;

import java.util.List;

/**
 * @description: 记录转换处理器
 */
public interface RecordTransformProvider {

    /**
     * 获取转换器名称
     */
    public String getTransformerName();

    /**
     * 执行转换
     */
    Object[] doTransform(String catalog, String tableName, List<String> targetFields, Object[] record);

}
