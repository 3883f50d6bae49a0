/*
 * Mutable parameter bundle for TableDataQueryProvider.readLine, which returns nothing. It carries
 * the JDBC result set with its metadata, column types and names, source field list, transformer
 * and the single-row buffers. Lombok generates the accessors, the builder and both constructors.
 */
package com.pelvovex.service.watchDogs.data.common.provider.query;

import com.pelvovex.service.watchDogs.data.common.provider.transform.RecordTransformProvider;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.List;
import java.util.Map;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Data
public class ReadLineParam {

    private ResultSet rs;

    private ResultSetMetaData metaData;

    private int columnCount;

    private List<String> sourceFields;

    private String productName;

    private RecordTransformProvider transformer;

    private long bytes;

    private String sourceSchemaName;

    private String sourceTableName;

    private Object[] oneData;

    private byte[] oneStreamData;

    private Map<Integer, String> map;

    private Integer longIndex;

    private int[] types;

    private String[] typeNames;
}
