/*
 * Xugu 11 table management provider that reuses the common Xugu implementation unchanged, bound to
 * the given factory.
 */
package com.pelvovex.service.watchDogs.product.xugu;

import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.product.xugu.common.XuguCommonTableManageProvider;

public class Xugu11TableManageProvider extends XuguCommonTableManageProvider {

	public Xugu11TableManageProvider(ProductFactoryProvider factoryProvider) {
		super(factoryProvider);
	}

}
