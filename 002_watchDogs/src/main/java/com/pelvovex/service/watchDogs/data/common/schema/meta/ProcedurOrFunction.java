package com.pelvovex.service.watchDogs.data.common.schema.meta;

/**
 * 函数过程核心信息
 */
public class ProcedurOrFunction {
}
