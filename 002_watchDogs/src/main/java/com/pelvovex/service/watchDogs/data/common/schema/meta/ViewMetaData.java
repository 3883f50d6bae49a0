package com.pelvovex.service.watchDogs.data.common.schema.meta;

/**
 * 视图表结构
 */
public class ViewMetaData {
}
