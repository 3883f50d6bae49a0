/*
 * Table management for Oracle 11g. Every operation comes from the shared Oracle provider, which is
 * built with the factory passed to the constructor.
 */
package com.pelvovex.service.watchDogs.product.oracle;

import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.product.oracle.common.OracleCommonTableManageProvider;

/**
 * oracle 11g
 * 表数据管理 - 用于切换的实现数据库
 *
 */
public class Oracle11TableManageProvider extends OracleCommonTableManageProvider {

    public Oracle11TableManageProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }
}
