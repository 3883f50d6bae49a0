/*
 * Table-management provider for XUGUDB. It takes all of its behaviour from the shared Xugu
 * provider, built with the given factory.
 */
package com.pelvovex.service.watchDogs.product.xugu;

import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.product.xugu.common.XuguCommonTableManageProvider;

public class XuguTableManageProvider extends XuguCommonTableManageProvider {

    public XuguTableManageProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }
}
