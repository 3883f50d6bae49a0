/*
 * Export job contract built on generic ExpJobQuest operations keyed by Long. It creates, updates,
 * configures and lists jobs, and reads their tree, schemas and temp entries. It runs one temp
 * entry under a task and tracks task state. Most calls return a ResultResponse, while selectTage,
 * selectOneById and the status methods return model objects or primitives.
 */
package com.pelvovex.service.watchDogs.contract.expt;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.data.model.ExpJobQuest;
import com.pelvovex.service.watchDogs.data.model.ExpJobTmp;
import com.pelvovex.service.watchDogs.data.model.SaveSettings;
import com.pelvovex.service.watchDogs.data.vo.expt.DispositionVO;
import com.pelvovex.service.watchDogs.data.vo.expt.ExpJobQuestVO;
import com.pelvovex.service.watchDogs.data.vo.expt.ExpUpdateVO;
import com.pelvovex.service.watchDogs.data.vo.expt.ModifySettingsVo;

import java.util.List;

import javax.validation.Valid;

import org.mybatis.extend.generic.service.GenericService;

public interface ExpJobService extends GenericService<ExpJobQuest, Long> {
    ResultResponse<?> create(ExpJobQuestVO expJobQuestVO);

    ResultResponse<?> getTree(Long jobId);


    ResultResponse<?> update(@Valid ExpUpdateVO expUpdateVO);

    ResultResponse<?> getSchemaList(Long jobId);

    ResultResponse<?> getJobTmpList(Integer pageNum, Integer pageSize, String column, String order, Long jobId, Long expId);

    ResultResponse<?> disposition(@Valid DispositionVO dispositionVO);

    ResultResponse<?> modifySettings(@Valid ModifySettingsVo modifySettingsVo);

    ResultResponse<?> getExpList(Long jobId, Integer pageNum, Integer pageSize, String column, String order, String keyWord);

    ResultResponse<?> saveData(Long jobId);

    /**
     * exec takes the source connection id, a temp id and an object id.
     */
    ResultResponse<?> exec(Long sourceConnectionId, Long tmpId, Long objId);

    ResultResponse<?> getExpJobList(Integer feature,
                                    Integer pageNum,
                                    Integer pageSize,
                                    String column,
                                    String order,
                                    String keyWord);

    ResultResponse<?> delete(List<Long> ids);

    ResultResponse<?> get(Long jobId);

    ResultResponse<?> getTmpTaskList(Long objId, Long tmpId);

    ResultResponse<?> getDetails(Long jobId, Long objId);

    ResultResponse<?> saveSettings(SaveSettings saveSettings);

    ResultResponse<?> speed(Long taskId);

    List<ExpJobTmp> selectTage(Long jobId);

    ExpJobTmp selectOneById(Long jobId, Long objId);

    void updateExpTmpStatus(Long jobId, Long objId, Integer status);

    void updateImpTmpStatus(Long jobId, Long objId, Integer status);

    /**
     * running, fail and finish cover a task's state; finish also needs the job id while fail needs
     * only the task id.
     */
    boolean running(Long jobId);

    void fail(Long taskId);
    void finish(Long jobId, Long objId);

    /**
     * checkStatusByLog returns a primitive boolean while checkPath returns a boxed Boolean that
     * allows null.
     */
    boolean checkStatusByLog(Long taskId, Long objId);

    Boolean checkPath(String path);
}
