/*
 * Reads table data for PostgreSQL 15 entirely through the common PostgreSQL table data query
 * provider.
 */
package com.pelvovex.service.watchDogs.product.postgresql;

import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.product.postgresql.common.PostgresqlCommonTableDataQueryProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Postgresql15TableDataQueryProvider extends PostgresqlCommonTableDataQueryProvider {

    private static final Logger log = LoggerFactory.getLogger(Postgresql15TableDataQueryProvider.class);

    /**
     * Takes the factory as the ProductFactoryProvider interface, so any factory implementation is
     * accepted, not only the PostgreSQL 15 one.
     */
    public Postgresql15TableDataQueryProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }

}
