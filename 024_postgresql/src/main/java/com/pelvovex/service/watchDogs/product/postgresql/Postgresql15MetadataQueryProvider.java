/*
 * Inherits the common PostgreSQL metadata queries, but overrides the permission, object, user,
 * role and database id lookups so they return fixed results without using the connection. For
 * PostgreSQL 15 this yields no privileges, object infos, users or role memberships, and a database
 * id of 0.
 */
package com.pelvovex.service.watchDogs.product.postgresql;

import com.pelvovex.service.watchDogs.data.model.ObjectInfo;
import com.pelvovex.service.watchDogs.data.model.ResolvedPermission;
import com.pelvovex.service.watchDogs.data.model.SysRoleMembers;
import com.pelvovex.service.watchDogs.data.model.SysUsers;
import com.pelvovex.service.watchDogs.product.postgresql.common.PostgresqlCommonMetadataQueryProvider;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Postgresql15MetadataQueryProvider extends PostgresqlCommonMetadataQueryProvider {

    private static final Logger log = LoggerFactory.getLogger(Postgresql15MetadataQueryProvider.class);


    public Postgresql15MetadataQueryProvider(Postgresql15FactoryProvider factoryProvider) {
        super(factoryProvider);

    }

    /**
     * Ignores all three arguments. The empty list from Collections is immutable, so a caller that
     * tries to add to it gets an exception.
     */
    @Override
    public List<ResolvedPermission> queryRawPrivileges(Connection connection, int userOrRoleId, int databaseId) {
        return Collections.emptyList();
    }

    @Override
    public Map<Integer, ObjectInfo> queryObjectInfos(Connection connection, List<Integer> objectIds, int databaseId) {
        return Collections.emptyMap();
    }

    @Override
    public List<SysUsers> getUserAndRole(Connection connection, int databaseId) {
        return Collections.emptyList();
    }

    @Override
    public List<SysRoleMembers> getUserRoles(Connection connection, int databaseId) {
        return Collections.emptyList();
    }

    /**
     * Returns 0 for every name, including null, without running a query.
     */
    @Override
    public int getDbId(Connection connection, String databaseName) {
        return 0;
    }

}
