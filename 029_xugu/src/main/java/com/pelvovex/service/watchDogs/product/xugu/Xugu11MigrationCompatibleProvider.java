/*
 * Column type compatibility checker for Xugu 11 that reports nothing, so every column pairing is
 * treated as compatible; other migration compatibility logic comes from the common Xugu provider.
 */
package com.pelvovex.service.watchDogs.product.xugu;

import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.data.model.MigrationCompatibleConstants;
import com.pelvovex.service.watchDogs.data.model.MigrationCompatibleTemp;
import com.pelvovex.service.watchDogs.data.model.MigrationTmp;
import com.pelvovex.service.watchDogs.product.xugu.common.XuguCommonMigrationCompatibleProvider;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Xugu11MigrationCompatibleProvider 列类型兼容性检查不报告任何不兼容项
 */
public class Xugu11MigrationCompatibleProvider extends XuguCommonMigrationCompatibleProvider {
	
	private static final Logger log = LoggerFactory.getLogger(Xugu11MigrationCompatibleProvider.class);
	

	/**
	 * Protected, so it is built from this package, as the factory does, or from subclasses.
	 */
	protected Xugu11MigrationCompatibleProvider(ProductFactoryProvider factoryProvider) {
		super(factoryProvider);
	}

	@Override
	public List<MigrationCompatibleTemp> checkColumnTypeCompatibility(List<MigrationTmp> migrationTmpList,
			List<MigrationCompatibleConstants> mccList) {
		// Inputs are ignored, even null or empty lists; the result is an immutable empty list, so
		// callers must not add to it.
		return Collections.emptyList();
	}


}
