/*
 * Every table-data query is inherited unchanged from MysqlCommonTableDataQueryProvider, since this
 * subclass adds no behaviour of its own.
 */
package com.pelvovex.service.watchDogs.product.mysql;

import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.product.mysql.common.MysqlCommonTableDataQueryProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Mysql5TableDataQueryProvider extends MysqlCommonTableDataQueryProvider {
    private static final Logger log = LoggerFactory.getLogger(Mysql5TableDataQueryProvider.class);

    /**
     * Hands the factory provider to the superclass constructor unchanged, with no other setup
     * performed here.
     */
    public Mysql5TableDataQueryProvider(ProductFactoryProvider productFactoryProvider) {
        super(productFactoryProvider);
    }
}
