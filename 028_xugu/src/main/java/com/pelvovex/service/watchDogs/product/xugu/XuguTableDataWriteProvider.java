/*
 * Write provider for XUGUDB. It takes all of its write logic from the shared Xugu write provider
 * and passes the factory up to it.
 */
package com.pelvovex.service.watchDogs.product.xugu;

import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.product.xugu.common.XuguCommonTableDataWriteProvider;

public class XuguTableDataWriteProvider extends XuguCommonTableDataWriteProvider {
    public XuguTableDataWriteProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }
}
