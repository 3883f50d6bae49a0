package com.pelvovex.service.watchDogs.data.common.schema.meta;

/**
 * 约束核心信息
 */
public class ConstraintMetaData {
}
