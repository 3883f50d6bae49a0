/*
 * Provides the SQL Server metadata provider on top of the shared SQL Server common provider, which
 * receives the owning factory. The permission, object, user and role lookups here override the
 * common versions. Each returns an empty collection without using the connection or its other
 * arguments, and getDbId returns 0 for any database name.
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

public class SqlServerMetadataQueryProvider extends SqlServerCommonMetadataQueryProvider {
    private static final Logger log = LoggerFactory.getLogger(SqlServerMetadataQueryProvider.class);

    public SqlServerMetadataQueryProvider(SqlServerFactoryProvider factoryProvider) {
        super(factoryProvider);
    }

    @Override
    public List<ResolvedPermission> queryRawPrivileges(Connection connection, int userOrRoleId, int dbId) {
        return Collections.emptyList();
    }

    @Override
    public Map<Integer, ObjectInfo> queryObjectInfos(Connection connection, List<Integer> objectIds, int dbId) {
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
        // 0 comes back for every name, so a caller that passes it on as dbId to the lookups above
        // gets the same empty results either way.
        return 0;
    }
}
