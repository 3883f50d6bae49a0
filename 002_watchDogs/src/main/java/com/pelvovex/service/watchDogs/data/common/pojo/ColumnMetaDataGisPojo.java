/*
 * Turns the rows of a JDBC result set that describe spatial columns into a list of value objects,
 * each labelled geometry or geography by the caller's code. Lombok generates the accessors,
 * builder, equality and string form, and the static reader fills each object through the generated
 * setters. The caller owns the result set. The method moves its cursor to the end and leaves it
 * open.
 */
package com.pelvovex.service.watchDogs.data.common.pojo;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.mybatis.extend.generic.model.BaseModel;

/**
 * gis空间数据
 */
@Getter
@Setter
@Builder
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ColumnMetaDataGisPojo extends BaseModel<Long> implements Serializable {
    /**
     * All metadata fields, including srid and coordDimension, are kept as the strings the driver
     * returns, so null column values stay null.
     */
    private String fTableCatalog;
    private String fTableSchema;
    private String fTableName;
    private String fColumnName;
    private String coordDimension;
    private String srid;
    private String type;
    private String geoType;

    /**
     * 两种类型 geometry 或者 geography
     * 1- geometry
     * 2- geography
     */
    public static List<ColumnMetaDataGisPojo> getColumnMetaDataGisPojoList(ResultSet resultSet,int geoType) throws SQLException {
        List<ColumnMetaDataGisPojo> columnMetaDataGisPojos = new ArrayList<>();
        // Reading starts from the cursor's current position, so rows already consumed are skipped;
        // an empty result gives an empty list, never null.
        while (resultSet.next()) {
            ColumnMetaDataGisPojo columnMetaDataGisPojo = new ColumnMetaDataGisPojo();
            // Each label must exist in the result set, or getString throws SQLException and no
            // partial list is returned.
            columnMetaDataGisPojo.setFTableCatalog(resultSet.getString("fTableCatalog"));
            columnMetaDataGisPojo.setFTableSchema(resultSet.getString("fTableSchema"));
            columnMetaDataGisPojo.setFTableName(resultSet.getString("fTableName"));
            columnMetaDataGisPojo.setFColumnName(resultSet.getString("fColumnName"));
            columnMetaDataGisPojo.setCoordDimension(resultSet.getString("coordDimension"));
            columnMetaDataGisPojo.setSrid(resultSet.getString("srid"));
            columnMetaDataGisPojo.setType(resultSet.getString("type"));
            // Any code other than 1 or 2, such as 0, leaves geoType null on every row.
            if (geoType == 1) {
                columnMetaDataGisPojo.setGeoType("geometry");
            }else if (geoType == 2) {
                columnMetaDataGisPojo.setGeoType("geography");
            }
            columnMetaDataGisPojos.add(columnMetaDataGisPojo);
        }

        return columnMetaDataGisPojos;
    }
}
