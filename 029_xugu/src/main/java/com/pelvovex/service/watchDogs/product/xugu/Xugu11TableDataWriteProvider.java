/*
 * Xugu 11 table writer that adds nothing to the common Xugu writer; all write behaviour is
 * inherited.
 */
package com.pelvovex.service.watchDogs.product.xugu;

import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.product.xugu.common.XuguCommonTableDataWriteProvider;

public class Xugu11TableDataWriteProvider extends XuguCommonTableDataWriteProvider {

	public Xugu11TableDataWriteProvider(ProductFactoryProvider factoryProvider) {
		super(factoryProvider);
	}

}
