/*
 * Metadata queries for Oracle 11g that inherit the shared Oracle logic but override the
 * permission, object, user and role lookups to return nothing.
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

/**
 * oracle11 元数据查询提供服务
 *
 */
public class Oracle11MetadataQueryProvider extends OracleCommonMetadataQueryProvider {

    private static final Logger log = LoggerFactory.getLogger(Oracle11MetadataQueryProvider.class);

    public Oracle11MetadataQueryProvider(Oracle11FactoryProvider factoryProvider) {
        super(factoryProvider);
    }

    @Override
    public List<ResolvedPermission> queryRawPrivileges(Connection con, int userOrRoleId, int dbId) {
        // Returns an immutable empty list whatever the arguments; the connection is not used, and
        // adding to the result throws UnsupportedOperationException.
        return Collections.emptyList();
    }

    @Override
    public Map<Integer, ObjectInfo> queryObjectInfos(Connection con, List<Integer> objectIds, int dbId) {
        return Collections.emptyMap();
    }

    @Override
    public List<SysUsers> getUserAndRole(Connection con, int dbId) {
        return Collections.emptyList();
    }

    @Override
    public List<SysRoleMembers> getUserRoles(Connection con, int dbId) {
        return Collections.emptyList();
    }

    @Override
    public int getDbId(Connection con, String dbName) {
        // Always 0 whatever dbName is given, so every database name maps to the same id.
        return 0;
    }
}
