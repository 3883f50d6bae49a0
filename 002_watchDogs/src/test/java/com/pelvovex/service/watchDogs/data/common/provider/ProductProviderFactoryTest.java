/* Tests ProductProviderFactory: the @Product-tagged factory chosen for a product type or data source. */
package com.pelvovex.service.watchDogs.data.common.provider;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.withSettings;

import com.pelvovex.service.watchDogs.common.type.ProductTypeEnum;
import com.pelvovex.service.watchDogs.data.entity.FieldRule;
import com.pelvovex.service.watchDogs.product.mysql.Mysql5FactoryProvider;
import com.pelvovex.service.watchDogs.product.mysql8.Mysql8FactoryProvider;
import com.pelvovex.service.watchDogs.product.postgresql.Postgresql15FactoryProvider;
import com.pelvovex.service.watchDogs.product.postgresql.Postgresql16FactoryProvider;

import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

/**
 * The tests call ProductProviderFactory.newProvider directly, with no Spring context or database;
 * the DataSource is a Mockito mock with no stubbing.
 */
class ProductProviderFactoryTest {

    private final DataSource dataSource = mock(DataSource.class);

    @Test
    void productTypeSelectsTheFactoryTaggedWithIt() {
        // Plain POSTGRESQL resolves to the 16 provider and POSTGRESQL15 to the 15 one. Plain MYSQL
        // likewise resolves to the 5 provider, not the 8 one.
        assertThat(ProductProviderFactory.newProvider(ProductTypeEnum.POSTGRESQL, dataSource))
                .isInstanceOf(Postgresql16FactoryProvider.class);
        assertThat(ProductProviderFactory.newProvider(ProductTypeEnum.POSTGRESQL15, dataSource))
                .isInstanceOf(Postgresql15FactoryProvider.class);
        assertThat(ProductProviderFactory.newProvider(ProductTypeEnum.MYSQL8, dataSource))
                .isInstanceOf(Mysql8FactoryProvider.class);
        ProductFactoryProvider mysql = ProductProviderFactory.newProvider(ProductTypeEnum.MYSQL, dataSource);
        assertThat(mysql).isInstanceOf(Mysql5FactoryProvider.class);
        // The provider reports the type it was asked for. isSameAs checks that it keeps the very
        // DataSource passed in, by identity rather than equality.
        assertThat(mysql.getProductType()).isEqualTo(ProductTypeEnum.MYSQL);
        assertThat(mysql.getDataSource()).isSameAs(dataSource);
    }

    @Test
    void poolLabelSelectsTheFactoryAndFieldRulesAreKept() {
        // a connection pool labels itself TYPE___VERSION
        DataSource pool = mock(DataSource.class, withSettings().name("POSTGRESQL___15"));
        // A one-element rule list. isSameAs below checks that the provider keeps this list object
        // rather than a copy.
        List<FieldRule> rules = Collections.singletonList(new FieldRule());
        ProductFactoryProvider provider = ProductProviderFactory.newProvider(pool, rules);
        assertThat(provider).isInstanceOf(Postgresql15FactoryProvider.class);
        assertThat(provider.getFieldDetailRules()).isSameAs(rules);
        // The one-argument overload is checked with a MySQL label. Its version 5.7 resolves to the
        // 5 provider.
        assertThat(ProductProviderFactory.newProvider(mock(DataSource.class, withSettings().name("MYSQL___5.7"))))
                .isInstanceOf(Mysql5FactoryProvider.class);
    }

    @Test
    void productWithoutFactoryIsRefused() {
        // A known type that has no tagged factory (OPENGAUSS) gives UnsupportedOperationException,
        // while a null type gives IllegalArgumentException. The cast makes the null pick the
        // ProductTypeEnum overload rather than the DataSource one.
        assertThatThrownBy(() -> ProductProviderFactory.newProvider(ProductTypeEnum.OPENGAUSS, dataSource))
                .isInstanceOf(UnsupportedOperationException.class);
        assertThatThrownBy(() -> ProductProviderFactory.newProvider((ProductTypeEnum) null, dataSource))
                .isInstanceOf(IllegalArgumentException.class);
    }
}
