/*
 * Replaces the shared SQL Server permission, object, user and role queries with versions that
 * return empty results for SQL Server 12. They never read the connection or id arguments, so they
 * run no SQL and throw no SQLException. Any other query inherited from the common provider keeps
 * its shared behaviour.
 */
package com.pelvovex.service.watchDogs.product.SqlServer;

import com.pelvovex.service.watchDogs.data.model.ObjectInfo;
import com.pelvovex.service.watchDogs.data.model.ResolvedPermission;
import com.pelvovex.service.watchDogs.data.model.SysRoleMembers;
import com.pelvovex.service.watchDogs.data.model.SysUsers;
import com.pelvovex.service.watchDogs.product.sqlServer.common.SqlServerCommonMetadataQueryProvider;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: SqlServer12的权限、对象及用户角色查询均返回空结果。
 */
public class SqlServer12MetadataQueryProvider extends SqlServerCommonMetadataQueryProvider {

    private static final Logger log = LoggerFactory.getLogger(SqlServer12MetadataQueryProvider.class);

    /**
     * Unlike the table providers, this constructor requires the SQL Server 12 factory type.
     */
    public SqlServer12MetadataQueryProvider(SqlServer12FactoryProvider factoryProvider) {
        super(factoryProvider);
    }

    @Override
    public List<ResolvedPermission> queryRawPrivileges(Connection connection, int userOrRoleId, int dbId) {
        // The empty list is immutable, so a caller that adds to it gets
        // UnsupportedOperationException.
        return Collections.emptyList();
    }

    @Override
    public Map<Integer, ObjectInfo> queryObjectInfos(Connection connection, List<Integer> objectIds, int dbId) {
        // Every lookup by object id in the returned map yields null.
        return Collections.emptyMap();
    }

    @Override
    public List<SysUsers> getUserAndRole(Connection connection, int dbId) {
        return Collections.emptyList();
    }

    @Override
    public List<SysRoleMembers> getUserRoles(Connection connection, int dbId) {
        return Collections.emptyList();
    }

    @Override
    public int getDbId(Connection connection, String dbName) {
        // Any name, including null, gives 0.
        return 0;
    }

}
