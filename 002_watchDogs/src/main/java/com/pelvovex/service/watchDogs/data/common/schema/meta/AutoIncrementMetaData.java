package com.pelvovex.service.watchDogs.data.common.schema.meta;

/**
 * 自增列核心信息
 */
public class AutoIncrementMetaData {
}
