/* Tests JdbcUrlUtils: the URL templates shown for new PostgreSQL and MySQL connections. */
package com.pelvovex.service.watchDogs.common.util;

import static org.assertj.core.api.Assertions.assertThat;

import com.pelvovex.service.watchDogs.common.type.ProductTypeEnum;

import org.junit.jupiter.api.Test;

class JdbcUrlUtilsTest {

    @Test
    void templateKeepsHostPortDatabaseAndDropsParams() {
        // Each product's first URL is the template source. The result ends at {database}, so no
        // query parameters from the product URL are kept.
        assertThat(JdbcUrlUtils.getTemplateUrl(ProductTypeEnum.POSTGRESQL.getUrl()[0]))
                .isEqualTo("jdbc:postgresql://{host}:{port}/{database}");
        assertThat(JdbcUrlUtils.getTemplateUrl(ProductTypeEnum.MYSQL8.getUrl()[0]))
                .isEqualTo("jdbc:mysql://{host}:{port}/{database}");
        // Null input gives null instead of an exception.
        assertThat(JdbcUrlUtils.getTemplateUrl(null)).isNull();
    }
}
