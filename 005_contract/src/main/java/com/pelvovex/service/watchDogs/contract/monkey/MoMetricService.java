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
    MoMetric selectLastByKeyAndType(Long id, Long key, String type, int number);

    /**
     * The range start is a Long while the end is a Date, so callers supply the two bounds in
     * different types; selectStorageAdd does the same.
     */
    ResultResponse<?> selectStorageTotal(Long id, Long startTime, Date endTime);

    ResultResponse<?> selectStorageAdd(Long id, Long startTime, Date endTime);

    ResultResponse<?> selectSpaceDatafileTotal(Long id, Date date);
}
