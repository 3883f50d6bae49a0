/*
 * Oracle 12 metadata provider that keeps the common Oracle metadata queries but replaces the
 * privilege, object-info, user and role lookups with fixed empty results. None of these methods
 * reads the connection or the ids, so no SQL runs for them. Callers always get an empty list or
 * map, and getDbId always answers 0.
 */
package com.pelvovex.service.watchDogs.product.oracle;

import com.pelvovex.service.watchDogs.data.model.ObjectInfo;
import com.pelvovex.service.watchDogs.data.model.ResolvedPermission;
import com.pelvovex.service.watchDogs.data.model.SysRoleMembers;
import com.pelvovex.service.watchDogs.data.model.SysUsers;
import com.pelvovex.service.watchDogs.product.oracle.common.OracleCommonMetadataQueryProvider;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Oracle12MetadataQueryProvider extends OracleCommonMetadataQueryProvider {
    private static final Logger log = LoggerFactory.getLogger(Oracle12MetadataQueryProvider.class);

    public Oracle12MetadataQueryProvider(Oracle12FactoryProvider factoryProvider) {
        super(factoryProvider);
    }

    @Override
    public List<ResolvedPermission> queryRawPrivileges(Connection xConnection, int userId, int dbId) {
        return Collections.emptyList();
    }

    public Map<Integer, ObjectInfo> queryObjectInfos(Connection xConnection, List<Integer> objectIdList, int dbId) {
        return Collections.emptyMap();
    }

    public List<SysUsers> getUserAndRole(Connection xConnection, int dbId) {
        return Collections.emptyList();
    }


    public List<SysRoleMembers> getUserRoles(Connection xConnection, int dbId) {
        return Collections.emptyList();
    }


    @Override
    public int getDbId(Connection xConnection, String dbName) {
        // Returns 0 for every dbName, including null or unknown names.
        return 0;
    }
}
