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
    ResultResponse<?> create(ExpJobQuestVO expJobQuest);

    ResultResponse<?> getTree(Long jobId);


    ResultResponse<?> update(@Valid ExpUpdateVO expUpdateVO);

    ResultResponse<?> getSchemaList(Long jobId);

    ResultResponse<?> getJobTmpList(Integer pageNum, Integer pageSize, String schemaName, String tableName, Long jobId, Long parentId);

    ResultResponse<?> disposition(@Valid DispositionVO dispositionVO);

    ResultResponse<?> modifySettings(@Valid ModifySettingsVo modifySettingsVo);

    ResultResponse<?> getExpList(Long jobId, Integer pageNum, Integer pageSize, String sortField, String sortOrder, String status);

    ResultResponse<?> saveData(Long jobId);

    /**
     * exec names its first parameter id rather than jobId, alongside a temp id and a task id.
     */
    ResultResponse<?> exec(Long id, Long tmpId, Long taskId);

    ResultResponse<?> getExpJobList(Integer pageNum,
                                    Integer pageSize,
                                    Integer status,
                                    String sortField,
                                    String sortOrder,
                                    String keyword);

    ResultResponse<?> delete(List<Long> ids);

    ResultResponse<?> get(Long jobId);

    ResultResponse<?> getTmpTaskList(Long jobId, Long tmpId);

    ResultResponse<?> getDetails(Long jobId, Long tmpId);

    ResultResponse<?> saveSettings(SaveSettings save);

    ResultResponse<?> speed(Long taskId);

    List<ExpJobTmp> selectTage(Long jobId);

    ExpJobTmp selectOneById(Long jobId, Long tmpId);

    void updateExpTmpStatus(Long jobId, Long tmpId, Integer status);

    void updateImpTmpStatus(Long jobId, Long tmpId, Integer status);

    /**
     * running, fail and finish cover a task's state; finish also needs the job id while fail needs
     * only the task id.
     */
    boolean running(Long taskId);

    void fail(Long taskId);
    void finish(Long jobId, Long taskId);

    /**
     * checkStatusByLog returns a primitive boolean while checkPath returns a boxed Boolean that
     * allows null.
     */
    boolean checkStatusByLog(Long taskId, Long jobId);

    Boolean checkPath(String path);
}
