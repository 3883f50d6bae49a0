package com.pelvovex.service.watchDogs.data.common.schema.meta;

/**
 * 索引核心信息
 */
public class IndexMetaData {
}
