package com.pelvovex.service.watchDogs.data.common.schema.meta;

/**
 * 触发器元数据结构
 */
public class TriggerMetaData {
}
