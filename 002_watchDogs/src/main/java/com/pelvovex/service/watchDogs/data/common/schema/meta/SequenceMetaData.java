package com.pelvovex.service.watchDogs.data.common.schema.meta;

/**
 * 序列类
 */
public class SequenceMetaData {
}
