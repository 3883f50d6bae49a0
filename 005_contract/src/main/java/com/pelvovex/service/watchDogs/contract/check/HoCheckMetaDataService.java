/*
 * Exposes per-job database access, a DataSource by job id, a job update and table queries for one
 * temp entry, with every method throwing checked SQLException and InterruptedException that
 * callers must handle or declare.
 */
package com.pelvovex.service.watchDogs.contract.check;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.data.model.HoJob;

import java.sql.SQLException;

import javax.sql.DataSource;

public interface HoCheckMetaDataService {
    DataSource getDataSource(Long jobId) throws SQLException, InterruptedException;

    void updateJobTmp(HoJob hoJob) throws SQLException, InterruptedException;

    ResultResponse<?> getTableInfo(Long jobId, Long tmpId, int type) throws SQLException, InterruptedException;

    ResultResponse<?> getCheckTableInfo(Long jobId, Long tmpId, int type) throws SQLException, InterruptedException;

}
