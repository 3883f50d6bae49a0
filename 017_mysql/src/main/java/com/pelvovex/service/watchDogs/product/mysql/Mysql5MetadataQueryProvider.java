/*
 * Reads MySQL 5 metadata over a JDBC connection supplied by the caller. Index definitions come
 * from INFORMATION_SCHEMA.STATISTICS, one row per indexed column, and are grouped by schema, table
 * and index into HoJobTmp entries that carry index DDL. The permission, object, user, role and
 * database-id lookups return empty results or 0 here.
 */
package com.pelvovex.service.watchDogs.product.mysql;

import cn.hutool.core.collection.CollectionUtil;

import com.pelvovex.service.watchDogs.common.type.BaseEnum;
import com.pelvovex.service.watchDogs.data.common.pojo.ColumnIndexPojo;
import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import com.pelvovex.service.watchDogs.data.model.ObjectInfo;
import com.pelvovex.service.watchDogs.data.model.ResolvedPermission;
import com.pelvovex.service.watchDogs.data.model.SysRoleMembers;
import com.pelvovex.service.watchDogs.data.model.SysUsers;
import com.pelvovex.service.watchDogs.data.utils.DatabaseDataUtils;
import com.pelvovex.service.watchDogs.product.mysql.common.MysqlCommonMetadataQueryProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MySQL5 元数据查询提供者
 *
 */
public class Mysql5MetadataQueryProvider extends MysqlCommonMetadataQueryProvider {
    private static final Logger log = LoggerFactory.getLogger(Mysql5MetadataQueryProvider.class);

    public Mysql5MetadataQueryProvider(Mysql5FactoryProvider mysqlFactoryProvider) {
        super(mysqlFactoryProvider);
    }

    /**
     * 获取索引信息
     *
     * @param conn
     * @param shemaNameList
     * @param tableNameList
     * @return
     */
    @Override
    public List<HoJobTmp> assembleIndexBySchemaList(Connection conn, List<String> shemaNameList, List<String> tableNameList) {
        List<HoJobTmp> jobTmpList = new ArrayList<>();
        List<ColumnIndexPojo> columnIndexPojoList = new ArrayList<>();
        // Each name gets one placeholder: schemas [a, b] and tables [t] give IN (?,?) and in (?).
        // Both lists must be non-empty, because an empty one yields IN (), which MySQL rejects,
        // and the resulting SQLException is rethrown as a RuntimeException.
        String queryTableSchema = shemaNameList.stream().map(schemaName -> "?").collect(Collectors.joining(","));
        String queryTableName = tableNameList.stream().map(tableName -> "?").collect(Collectors.joining(","));
        // MySQL 5.x 使用 INFORMATION_SCHEMA.STATISTICS 查询索引
        String SELECT_INDEX_SQL = "SELECT s.table_schema AS tableSchema," +
                "s.table_name AS tableName," +
                "s.index_name AS indexName," +
                "IF(s.non_unique = 0, 1, 0) AS isUnique," +
                "s.column_name AS columnName," +
                "s.index_type AS indexType," +
                "CASE WHEN s.index_name = 'PRIMARY' THEN 'true' ELSE 'false' END AS isPrimary " +
                "FROM INFORMATION_SCHEMA.STATISTICS s " +
                "WHERE s.table_schema IN (" + queryTableSchema + ") " +
                "and s.table_name in (" + queryTableName + ")" +
                "ORDER BY s.SEQ_IN_INDEX  ASC";

        // Names are bound as parameters rather than concatenated, so quotes inside them cannot
        // change the SQL.
        try (PreparedStatement statement = conn.prepareStatement(SELECT_INDEX_SQL)) {
            // 绑定模式名和表名参数
            int parameterIndex = 1;
            for (String schemaName : shemaNameList) {
                // Schema values must take the first positions to match the order of the two IN
                // lists; in the example above, a and b go to positions 1 and 2, and t goes to 3.
                statement.setString(parameterIndex++, schemaName);
            }
            for (String tableName : tableNameList) {
                statement.setString(parameterIndex++, tableName);
            }
            // The JDBC timeout is in seconds; a slower STATISTICS scan fails with SQLException.
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            // Rows arrive sorted by SEQ_IN_INDEX, so the columns of a composite index come in
            // position order. isUnique is 1 when non_unique is 0, and isPrimary is the text 'true'
            // only for the index MySQL names PRIMARY.
            columnIndexPojoList = ColumnIndexPojo.getCulumnIndexPojo(resultSet, 1);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        if (CollectionUtil.isEmpty(columnIndexPojoList)) {
            return jobTmpList;
        }

        // Rows that share schema, table and index name form one group. Each group becomes a job
        // entry typed with the INDEXES code, and its DDL uses the first row's schema and table,
        // which every row in the group shares.
        DatabaseDataUtils.processGroupedData(columnIndexPojoList,
                ColumnIndexPojo::getTableSchema,  // 分组键1
                ColumnIndexPojo::getTableName,    // 分组键2
                ColumnIndexPojo::getIndexName,    // 分组键3
                (items) -> BaseEnum.JobTmpType.getCodeByNickName(BaseEnum.JobTmpType.INDEXES.getNickName()),
                items -> DatabaseDataUtils.getDDLIndexInfo(items, items.get(0).getTableSchema(), items.get(0).getTableName()),
                jobTmpList
        );
        return jobTmpList;
    }

    /**
     * 查询原始权限信息
     *
     * @param connection
     * @param userOrRoleId
     * @param dbId
     * @return
     */
    @Override
    public List<ResolvedPermission> queryRawPrivileges(Connection connection, int userOrRoleId, int dbId) {
        // Privileges are not read for this product; the returned list is immutable and empty, so
        // callers must not add to it.
        return Collections.emptyList();
    }

    /**
     * 查询对象信息
     *
     * @param connection
     * @param objectIds
     * @param dbId
     * @return
     */
    @Override
    public Map<Integer, ObjectInfo> queryObjectInfos(Connection connection, List<Integer> objectIds, int dbId) {
        return Collections.emptyMap();
    }

    /**
     * 获取用户和角色信息
     *
     * @param connection
     * @param dbId
     * @return
     */
    @Override
    public List<SysUsers> getUserAndRole(Connection connection, int dbId) {
        return Collections.emptyList();
    }

    /**
     * 获取用户角色关联信息
     *
     * @param connection
     * @param dbId
     * @return
     */
    @Override
    public List<SysRoleMembers> getUserRoles(Connection connection, int dbId) {
        return Collections.emptyList();
    }

    /**
     * 获取数据库ID
     *
     * @param connection
     * @param dbName
     * @return
     */
    @Override
    public int getDbId(Connection connection, String dbName) {
        // Every database name maps to 0.
        return 0;
    }
}
