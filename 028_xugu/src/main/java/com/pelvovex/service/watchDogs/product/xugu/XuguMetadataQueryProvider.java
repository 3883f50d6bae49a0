/*
 * Adapts the shared Xugu metadata provider to XUGUDB by overriding the permission, object, user
 * and role lookups with fixed answers. None of these overrides reads the connection or the
 * database id.
 */
package com.pelvovex.service.watchDogs.product.xugu;

import com.pelvovex.service.watchDogs.data.model.ObjectInfo;
import com.pelvovex.service.watchDogs.data.model.ResolvedPermission;
import com.pelvovex.service.watchDogs.data.model.SysRoleMembers;
import com.pelvovex.service.watchDogs.data.model.SysUsers;
import com.pelvovex.service.watchDogs.product.xugu.common.XuguCommonMetadataQueryProvider;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class XuguMetadataQueryProvider extends XuguCommonMetadataQueryProvider {
    public XuguMetadataQueryProvider(XuguFactoryProvider factoryProvider) {
        super(factoryProvider);
    }

    /**
     * Whatever ids are passed in, the result is an empty immutable list, so callers find no
     * privileges to resolve.
     */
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
     * Gives 0 for any database name, and that value is what callers then pass as dbId to the other
     * lookups.
     */
    @Override
    public int getDbId(Connection connection, String dbName) {
        return 0;
    }
}
