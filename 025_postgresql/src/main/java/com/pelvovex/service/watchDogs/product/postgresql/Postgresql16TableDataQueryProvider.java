/*
 * Runs PostgreSQL 16 table data queries entirely through the common PostgreSQL implementation and
 * adds no queries of its own.
 */
package com.pelvovex.service.watchDogs.product.postgresql;

import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.product.postgresql.common.PostgresqlCommonTableDataQueryProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Postgresql16TableDataQueryProvider extends PostgresqlCommonTableDataQueryProvider {
    private static final Logger log = LoggerFactory.getLogger(Postgresql16TableDataQueryProvider.class);

    /**
     * Takes the owning factory as the base type, so any ProductFactoryProvider can be passed in.
     */
    public Postgresql16TableDataQueryProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }


}
