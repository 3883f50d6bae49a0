/*
 * Provides GP5 metadata queries on top of GpCommonMetadataQueryProvider. The privilege,
 * object-info, user, role-membership and database-id lookups are replaced with constant results
 * that ignore the connection and arguments. Every list and map returned is an immutable empty
 * collection, so callers must not add to it.
 */
package com.pelvovex.service.watchDogs.product.gp;

import com.pelvovex.service.watchDogs.data.model.ObjectInfo;
import com.pelvovex.service.watchDogs.data.model.ResolvedPermission;
import com.pelvovex.service.watchDogs.data.model.SysRoleMembers;
import com.pelvovex.service.watchDogs.data.model.SysUsers;
import com.pelvovex.service.watchDogs.product.gp.common.GpCommonMetadataQueryProvider;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Gp5MetadataQueryProvider extends GpCommonMetadataQueryProvider {
    private static final Logger log = LoggerFactory.getLogger(Gp5MetadataQueryProvider.class);

    public Gp5MetadataQueryProvider(Gp5FactoryProvider factoryProvider) {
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

    /**
     * Returns 0 for every name, including null, without reading the connection.
     */
    @Override
    public int getDbId(Connection connection, String dbName) {
        return 0;
    }
}
