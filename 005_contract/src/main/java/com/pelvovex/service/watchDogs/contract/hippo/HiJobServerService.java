/*
 * Defines the HiJobServer operations for a job: create, update, lookup and removal by job id, plus
 * queries for backup and SQL command settings.
 */
package com.pelvovex.service.watchDogs.contract.hippo;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.data.model.HiJobServer;
import com.pelvovex.service.watchDogs.data.vo.hippo.jobServer.JobServerVO;

import org.mybatis.extend.generic.service.GenericService;

public interface HiJobServerService extends GenericService<HiJobServer, Long> {

    /**
     * create receives both the entity and a JobServerVO, so callers supply the view object
     * alongside the model.
     */
    ResultResponse<?> create(HiJobServer hiJobServer, JobServerVO vo);

    ResultResponse<?> update(HiJobServer hiJobServer, Long userId);

    ResultResponse<?> selectByJobId(Long jobId);

    /**
     * Unlike its siblings, deleteByJobId returns a plain Boolean rather than a ResultResponse.
     */
    Boolean deleteByJobId(Long jobId);

    ResultResponse<?> getBackUpLine();

    ResultResponse<?> getBackUpCompress();

    ResultResponse<?> getSqlCommandLine(Long jobId);

    /**
     * exist is keyed by a database id rather than a job id.
     */
    ResultResponse<?> exist(Long jobId);
}
