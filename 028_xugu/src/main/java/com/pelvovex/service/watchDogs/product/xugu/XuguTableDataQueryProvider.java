/*
 * Table-data query provider for XUGUDB. It takes all of its behaviour from the shared Xugu query
 * provider and only passes the factory up to it.
 */
package com.pelvovex.service.watchDogs.product.xugu;

import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.product.xugu.common.XuguCommonTableDataQueryProvider;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class XuguTableDataQueryProvider extends XuguCommonTableDataQueryProvider {

    public XuguTableDataQueryProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }

}
