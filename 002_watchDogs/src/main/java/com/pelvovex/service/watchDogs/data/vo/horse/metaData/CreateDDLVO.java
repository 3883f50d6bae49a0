/*
 * Plain Lombok data holder that groups a taskId and a tmpId with a list of column metadata
 * entries.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.metaData;

import com.pelvovex.service.watchDogs.data.common.pojo.ColumnMetaDataPojo;
import lombok.Data;

import java.util.List;

@Data
public class CreateDDLVO {

    private Long taskId;

    private Long tmpId;

    private List<ColumnMetaDataPojo> columnMetaDataList;
}
