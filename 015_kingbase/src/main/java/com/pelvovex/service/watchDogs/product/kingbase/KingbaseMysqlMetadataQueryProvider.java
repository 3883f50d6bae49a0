/*
 * Metadata query provider for the KINGBASE_MYSQL product: all catalog reads come from the shared
 * Kingbase common base, and the factory is passed straight up to it.
 */
package com.pelvovex.service.watchDogs.product.kingbase;

import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.product.kingbase.common.KingbaseCommonMetadataQueryProvider;

public class KingbaseMysqlMetadataQueryProvider extends KingbaseCommonMetadataQueryProvider {

    public KingbaseMysqlMetadataQueryProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }

}
