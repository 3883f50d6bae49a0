/*
 * Oracle 12 table management provider that inherits all behaviour from the common Oracle
 * implementation and only passes the factory on.
 */
package com.pelvovex.service.watchDogs.product.oracle;

import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.product.oracle.common.OracleCommonTableManageProvider;

/**
 * 对table的管理提供者 (Oracle 12c 版本)
 */
public class Oracle12TableManageProvider extends OracleCommonTableManageProvider {

    public Oracle12TableManageProvider(ProductFactoryProvider factory) {
        super(factory);
    }

}
