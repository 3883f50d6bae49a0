/*
 * Abstract Oracle base for table data queries. It only passes the factory provider to
 * DefaultTableDataQueryProvider, so all query behaviour is inherited and only concrete subclasses
 * can be created.
 */
package com.pelvovex.service.watchDogs.product.oracle.common;

import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.data.common.provider.query.DefaultTableDataQueryProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * oracle公共迁移查询相关逻辑实现类
 */
public abstract class OracleCommonTableDataQueryProvider extends DefaultTableDataQueryProvider {

    private static final Logger log = LoggerFactory.getLogger(OracleCommonTableDataQueryProvider.class);


    public OracleCommonTableDataQueryProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }
}
