package com.pelvovex.service.watchDogs.data.common.schema.meta;

/**
 * 同义词
 */
public class Synonym {
}
