/*
 * Returns Integer.MIN_VALUE as the fetch size, whatever value is requested.
 */
package com.pelvovex.service.watchDogs.product.dm;

import com.pelvovex.service.watchDogs.data.common.provider.query.ProductFeatures;

public class DmFeatures implements ProductFeatures {

	@Override
	public int convertFetchSize(int fetchSize) {
		return Integer.MIN_VALUE;
	}
}
