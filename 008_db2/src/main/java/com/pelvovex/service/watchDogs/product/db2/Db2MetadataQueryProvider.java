/*
 * Overrides the inherited DB2 metadata queries for privileges, object details, users and roles
 * with fixed empty answers. None of these methods reads the connection, database id or other
 * arguments it is given.
 */
package com.pelvovex.service.watchDogs.product.db2;

import com.pelvovex.service.watchDogs.data.model.ObjectInfo;
import com.pelvovex.service.watchDogs.data.model.ResolvedPermission;
import com.pelvovex.service.watchDogs.data.model.SysRoleMembers;
import com.pelvovex.service.watchDogs.data.model.SysUsers;
import com.pelvovex.service.watchDogs.product.db2.common.Db2CommonMetadataQueryProvider;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Db2MetadataQueryProvider extends Db2CommonMetadataQueryProvider {
    private static final Logger log = LoggerFactory.getLogger(Db2MetadataQueryProvider.class);

    public Db2MetadataQueryProvider(Db2FactoryProvider factoryProvider) {
        super(factoryProvider);
    }

    @Override
    public List<ResolvedPermission> queryRawPrivileges(Connection connection, int userOrRoleId, int dbId) {
        // An empty immutable list: callers that iterate it do nothing, and adding to it throws
        // UnsupportedOperationException.
        return Collections.emptyList();
    }

    @Override
    public Map<Integer, ObjectInfo> queryObjectInfos(Connection connection, List<Integer> objectIds, int dbId) {
        // Returns an empty immutable map whatever object ids are passed, so a lookup of any id
        // yields null.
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
        // Always returns 0 for any dbName, without querying the connection.
        return 0;
    }
}
