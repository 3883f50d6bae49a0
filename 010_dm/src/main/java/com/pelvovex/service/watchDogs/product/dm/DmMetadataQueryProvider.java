/*
 * Provides DM metadata queries by inheriting from DmCommonMetadataQueryProvider, but answers every
 * privilege, object, user, role and database-id lookup with an empty result. The passed connection
 * is never used. Callers get empty immutable collections, so no privileges, users or role
 * memberships are ever reported.
 */
package com.pelvovex.service.watchDogs.product.dm;

import com.pelvovex.service.watchDogs.data.model.ObjectInfo;
import com.pelvovex.service.watchDogs.data.model.ResolvedPermission;
import com.pelvovex.service.watchDogs.data.model.SysRoleMembers;
import com.pelvovex.service.watchDogs.data.model.SysUsers;
import com.pelvovex.service.watchDogs.product.dm.common.DmCommonMetadataQueryProvider;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DmMetadataQueryProvider extends DmCommonMetadataQueryProvider {
	private static final Logger log = LoggerFactory.getLogger(DmMetadataQueryProvider.class);
	public DmMetadataQueryProvider(final DmFactoryProvider factoryProvider) {
		super(factoryProvider);
	}

	@Override
	public List<ResolvedPermission> queryRawPrivileges(final Connection connection, final int userOrRoleId, final int dbId) {
		return Collections.emptyList();
	}

	@Override
	public Map<Integer, ObjectInfo> queryObjectInfos(final Connection connection, final List<Integer> objectIds, final int dbId){
		// The objectIds are ignored even when non-empty, so no id is ever resolved to an
		// ObjectInfo.
		return Collections.emptyMap();
	}

	@Override
	public List<SysUsers> getUserAndRole(final Connection connection, final int dbId){
		return Collections.emptyList();
	}

	@Override
	public List<SysRoleMembers> getUserRoles(final Connection connection, final int dbId){
		return Collections.emptyList();
	}

	@Override
	public int getDbId(final Connection connection, final String dbName){
		// Returns 0 for any dbName, including null, so every database maps to the same id.
		return 0;
	}
}
