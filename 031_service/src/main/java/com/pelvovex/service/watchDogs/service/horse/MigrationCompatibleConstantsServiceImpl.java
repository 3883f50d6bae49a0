/*
 * Generic CRUD service for MigrationCompatibleConstants records, whose data access is supplied by
 * the injected mapper.
 */
package com.pelvovex.service.watchDogs.service.horse;

import com.pelvovex.service.watchDogs.contract.horse.MigrationCompatibleConstantsService;
import com.pelvovex.service.watchDogs.data.model.MigrationCompatibleConstants;
import com.pelvovex.service.watchDogs.mapper.mbg.MigrationCompatibleConstantsMapper;

import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.springframework.beans.factory.annotation.Autowired;

public class MigrationCompatibleConstantsServiceImpl extends GenericServiceImpl<MigrationCompatibleConstants, Long, MigrationCompatibleConstantsMapper> implements MigrationCompatibleConstantsService {

    @Autowired
    private MigrationCompatibleConstantsMapper migrationCompatibleConstantsMapper;

    @Override
    public MigrationCompatibleConstantsMapper getGenericMapper() {
        return migrationCompatibleConstantsMapper;
    }
}
