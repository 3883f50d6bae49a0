/*
 * Binds the DM product type to its set of providers. The annotation and getProductType both name
 * DM. Metadata queries go to a DmMetadataQueryProvider built around this factory, table writes go
 * through AutoCastTableDataWriteProvider, and fetch-size handling comes from DmFeatures. Record
 * transformation is delegated unchanged to the parent class.
 */
package com.pelvovex.service.watchDogs.product.dm;

import com.pelvovex.service.watchDogs.common.annotation.Product;
import com.pelvovex.service.watchDogs.common.type.ProductTypeEnum;
import com.pelvovex.service.watchDogs.data.common.provider.AbstractFactoryProvider;
import com.pelvovex.service.watchDogs.data.common.provider.meta.MetadataProvider;
import com.pelvovex.service.watchDogs.data.common.provider.query.ProductFeatures;
import com.pelvovex.service.watchDogs.data.common.provider.transform.RecordTransformProvider;
import com.pelvovex.service.watchDogs.data.common.provider.write.AutoCastTableDataWriteProvider;
import com.pelvovex.service.watchDogs.data.common.provider.write.TableDataWriteProvider;
import com.pelvovex.service.watchDogs.data.entity.FieldRule;

import java.util.List;

import javax.sql.DataSource;

@Product(ProductTypeEnum.DM)
public class DmFactoryProvider extends AbstractFactoryProvider {

	public DmFactoryProvider(DataSource dataSource) {
		super(dataSource);
	}

	public DmFactoryProvider(final DataSource dataSource, final List<FieldRule> fieldDetailRules) {
		super(dataSource, fieldDetailRules);
	}

	@Override
	public ProductTypeEnum getProductType() {
		return ProductTypeEnum.DM;
	}

	@Override
	public MetadataProvider createMetadataQueryProvider() {
		return new DmMetadataQueryProvider(this);
	}

	@Override
	public RecordTransformProvider createRecordTransformProvider() {
		return super.createRecordTransformProvider();
	}

	@Override
	public TableDataWriteProvider createTableDataWriteProvider(boolean useInsert) {
		return new AutoCastTableDataWriteProvider(this);
	}

	@Override
	public ProductFeatures getProductFeatures() {
		// A fresh DmFeatures is created on each call; it holds no state.
		return new DmFeatures();
	}
}
