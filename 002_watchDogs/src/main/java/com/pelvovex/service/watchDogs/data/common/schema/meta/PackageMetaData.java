package com.pelvovex.service.watchDogs.data.common.schema.meta;

/**
 * 程序包核心信息
 */
public class PackageMetaData {
}
