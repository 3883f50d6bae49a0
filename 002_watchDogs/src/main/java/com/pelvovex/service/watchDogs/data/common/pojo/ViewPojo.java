/*
 * Maps view rows from a JDBC result set into ViewPojo objects, one per row, and the type code
 * decides how the stored view definition is handled. This mapper never fills viewColumn.
 */
package com.pelvovex.service.watchDogs.data.common.pojo;

import com.pelvovex.service.watchDogs.common.util.StringUtils;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 源视图Pojo类
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ViewPojo implements Serializable {

    /**
     * 表示模式名
     */
    private String tableSchema;

    /**
     * 视图名
     */
    private String tableName;

    /**
     * 视图定义
     */
    private String viewDefinition;

    /**
     *视图引用列
     */
    private List<String> viewColumn;


    public static List<ViewPojo> getViewPojoList (ResultSet resultSet,int type) throws SQLException {
        List<ViewPojo> viewPojoList = new ArrayList<>();
        while (resultSet.next()){
            ViewPojo viewPojo = new ViewPojo();
            // Any type other than 1 or 2 still adds one object per row, with every field null.
            if (type == 1) {
            viewPojo.setTableSchema(resultSet.getString("tableSchema"));
            viewPojo.setTableName(resultSet.getString("tableName"));
            viewPojo.setViewDefinition(resultSet.getString("viewDefinition"));
            } else if (type == 2) {
                viewPojo.setTableSchema(resultSet.getString("tableSchema"));
                viewPojo.setTableName(resultSet.getString("tableName"));
                String definition = resultSet.getString("viewDefinition");
                // A null or blank definition leaves viewDefinition null.
                if(StringUtils.isNotBlank(definition)) {
                    // Keeps the text after the first case-sensitive whole-word AS, falling back to any-case
                    // as, then renames COUNT_BIG calls; for example 'CREATE VIEW v AS SELECT
                    // COUNT_BIG(*) FROM t' becomes ' SELECT COUNT(*) FROM t', with its leading
                    // space kept.
                    String[] split = definition.split("\\bAS\\b",2);
                    if (split.length > 1) {
                        viewPojo.setViewDefinition(split[1].replaceAll("COUNT_BIG", "COUNT"));
                    } else {
                        split = definition.split("(?i)\\bas\\b",2);
                        viewPojo.setViewDefinition(split[1].replaceAll("COUNT_BIG", "COUNT"));
                    }
                }

            }
            viewPojoList.add(viewPojo);
        }
        return viewPojoList;
    }
}
