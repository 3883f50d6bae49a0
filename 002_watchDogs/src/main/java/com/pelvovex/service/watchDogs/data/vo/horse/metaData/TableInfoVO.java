/*
 * Lombok data holder that carries a DDL string together with a list of column metadata entries.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.metaData;

import com.pelvovex.service.watchDogs.data.common.pojo.ColumnMetaDataPojo;
import lombok.Data;

import java.util.List;

@Data
public class TableInfoVO {

    private String ddl;

    private List<ColumnMetaDataPojo> columnMetaDataPojos;
}
