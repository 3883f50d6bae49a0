package com.pelvovex.service.watchDogs.data.common.schema.meta;

/**
 * 分区核心信息
 */
public class PartitionMetaData {
}
