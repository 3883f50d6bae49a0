/*
 * Declares metric queries over MoMetric records keyed by Long, returning either a single MoMetric
 * or ResultResponse-wrapped results.
 */
package com.pelvovex.service.watchDogs.contract.monkey;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.data.model.MoMetric;

import java.util.Date;

import org.mybatis.extend.generic.service.GenericService;

public interface MoMetricService extends GenericService<MoMetric, Long> {
    MoMetric selectLastByKeyAndType(Long actualId, Long detailId, String name, int type);

    /**
     * The range start is a Long while the end is a Date, so callers supply the two bounds in
     * different types; selectStorageAdd does the same.
     */
    ResultResponse<?> selectStorageTotal(Long actualId, Long detailId, Date startTime);

    ResultResponse<?> selectStorageAdd(Long actualId, Long detailId, Date startTime);

    ResultResponse<?> selectSpaceDatafileTotal(Long actualId, Date date);
}
