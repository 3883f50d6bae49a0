/*
 * Table-data query provider for this product. It adds nothing of its own: all query work comes
 * from the shared Kingbase common base, and the factory is passed straight up to it.
 */
package com.pelvovex.service.watchDogs.product.kingbase;

import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.product.kingbase.common.KingbaseCommonTableDataQueryProvider;

public class KingbaseMysqlTableDataQueryProvider extends KingbaseCommonTableDataQueryProvider {

    public KingbaseMysqlTableDataQueryProvider(ProductFactoryProvider producerFactoryProvider) {
        super(producerFactoryProvider);
    }

}
