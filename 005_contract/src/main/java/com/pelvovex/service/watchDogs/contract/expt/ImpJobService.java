/*
 * Import job contract on generic ImpJob operations keyed by Long, mirroring the export service:
 * create, update, configure, list and run temp entries, with running, fail and finish tracking
 * task state.
 */
package com.pelvovex.service.watchDogs.contract.expt;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.data.model.ImpJob;
import com.pelvovex.service.watchDogs.data.model.ImpJobTmp;
import com.pelvovex.service.watchDogs.data.model.ImpSaveSettings;
import com.pelvovex.service.watchDogs.data.vo.expt.ExpJobQuestVO;
import com.pelvovex.service.watchDogs.data.vo.expt.ExpUpdateVO;
import com.pelvovex.service.watchDogs.data.vo.expt.ImpChange;
import com.pelvovex.service.watchDogs.data.vo.expt.ImpDisPosition;

import java.util.List;

import javax.validation.Valid;

import org.mybatis.extend.generic.service.GenericService;

public interface ImpJobService  extends GenericService<ImpJob, Long> {
    ResultResponse<?> create(@Valid ExpJobQuestVO expJobQuestVO);

    ResultResponse<?> getTree(Long jobId);

    ResultResponse<?> update(@Valid ExpUpdateVO expUpdateVO);

    ResultResponse<?> getSchemaList(Long jobId);

    ResultResponse<?> getImpTmpList(Integer pageNum, Integer pageSize, String column, String order, Long jobId, Long impId);

    /**
     * disposition and modifySettings take the import-specific ImpDisPosition and ImpChange types
     * instead of the export VOs.
     */
    ResultResponse<?> disposition(@Valid ImpDisPosition impDisPosition);

    ResultResponse<?> modifySettings(@Valid ImpChange impChange);

    ResultResponse<?> getImpList(Long jobId, Integer pageNum, Integer pageSize, String column, String order, String keyWord);

    ResultResponse<?> exec(Long sourceConnectionId, Long tmpId, Long objId);

    ResultResponse<?> getDetails(Long jobId, Long objId);

    ResultResponse<?> saveSettings(@Valid ImpSaveSettings impSaveSettings);

    ResultResponse<?> speed(Long taskId);

    List<ImpJobTmp> selectTage(Long jobId);

    ImpJobTmp selectOneById(Long jobId, Long objId);

    /**
     * running returns a primitive boolean; finish needs the job id as well as the task id, fail
     * only the task id.
     */
    boolean running(Long jobId);

    void fail(Long taskId);

    void finish(Long jobId, Long objId);
}
