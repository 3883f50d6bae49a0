/*
 * Gives MySQL 8 its table data query provider. All querying is inherited from the shared MySQL
 * class, and the constructor only passes the factory to it.
 */
package com.pelvovex.service.watchDogs.product.mysql8;

import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.product.mysql.common.MysqlCommonTableDataQueryProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * mysql 数据库相关数据查询
 */
public class Mysql8TableDataQueryProvider extends MysqlCommonTableDataQueryProvider {

    private static final Logger log = LoggerFactory.getLogger(Mysql8TableDataQueryProvider.class);

    public Mysql8TableDataQueryProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }
}
