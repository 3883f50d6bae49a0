/*
 * Supplies PostgreSQL 16 metadata lookups by inheriting the common PostgreSQL queries. It replaces
 * the permission, object, user and role lookups with fixed empty answers. None of these overrides
 * touch the Connection or use the ids passed in.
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

public class Postgresql16MetadataQueryProvider extends PostgresqlCommonMetadataQueryProvider {
    private static final Logger log = LoggerFactory.getLogger(Postgresql16MetadataQueryProvider.class);

    public Postgresql16MetadataQueryProvider(Postgresql16FactoryProvider factoryProvider) {
        super(factoryProvider);
    }

    /**
     * Returns an immutable empty list whatever the user or role id is, so callers iterate nothing
     * and cannot add to the result.
     */
    public List<ResolvedPermission> queryRawPrivileges(Connection conn, int userOrRoleId, int dbId){
        return Collections.emptyList();
    }

    /**
     * Yields an immutable empty map, so a lookup of any id in objectIds gets null from get.
     */
    public Map<Integer, ObjectInfo> queryObjectInfos(Connection conn, List<Integer> objectIds, int dbId){
        return Collections.emptyMap();
    }

    public List<SysUsers> getUserAndRole(Connection conn, int dbId){
        return Collections.emptyList();
    }

    public List<SysRoleMembers> getUserRoles(Connection conn, int dbId){
        return Collections.emptyList();
    }

    /**
     * Always 0 for any dbName, null included, without querying the connection.
     */
    public int getDbId(Connection conn, String dbName){
        return 0;
    }
}
