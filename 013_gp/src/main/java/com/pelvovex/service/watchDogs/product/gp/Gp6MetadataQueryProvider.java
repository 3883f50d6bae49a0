/*
 * Serves GP6 metadata by inheriting the shared GP query provider and overriding the permission,
 * object, user, role and database-id lookups so that they return fixed empty results without using
 * the connection.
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

public class Gp6MetadataQueryProvider extends GpCommonMetadataQueryProvider {

    private static final Logger log = LoggerFactory.getLogger(Gp6MetadataQueryProvider.class);


    public Gp6MetadataQueryProvider(Gp6FactoryProvider factoryProvider) {
        super(factoryProvider);
    }

    /**
     * Returns an empty list for every user or role id, so no privileges are reported.
     */
    public List<ResolvedPermission> queryRawPrivileges(Connection connection, int userOrRoleId, int dbId) {
        return Collections.emptyList();
    }

    /**
     * Returns an empty map even for a non-empty objIds list, so no id resolves to object info.
     */
    public Map<Integer, ObjectInfo> queryObjectInfos(Connection connection, List<Integer> objIds, int dbId) {
        return Collections.emptyMap();
    }

    public List<SysUsers> getUserAndRole(Connection connection, int dbId) {
        return Collections.emptyList();
    }

    public List<SysRoleMembers> getUserRoles(Connection connection, int dbId) {
        return Collections.emptyList();
    }

    /**
     * Always 0 for any name, and the lookups above ignore dbId anyway.
     */
    public int getDbId(Connection connection, String dbName) {
        return 0;
    }
}
