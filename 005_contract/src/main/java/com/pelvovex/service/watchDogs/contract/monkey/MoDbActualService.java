/*
 * Declares the service contract for MoDbActual records keyed by Long, adding create, update,
 * delete, listing, lifecycle and script-execution operations beside GenericService's generic ones.
 * Create and update share the ActualCO input, and deletion takes a list of ids. Most results are
 * wrapped in ResultResponse, while getCurrentNode, checkStatus, getActualStatus and getClusterList
 * return plain values or nothing.
 */
package com.pelvovex.service.watchDogs.contract.monkey;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.data.co.ActualCO;
import com.pelvovex.service.watchDogs.data.model.MoDbActual;
import com.pelvovex.service.watchDogs.data.model.MoDbActualDetail;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.ActualLogQueryVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.ActualUpdateNameVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.CurrentNodeVO;

import java.util.List;

import org.mybatis.extend.generic.service.GenericService;

public interface MoDbActualService extends GenericService<MoDbActual, Long> {

    ResultResponse<?> create(ActualCO actual);

    ResultResponse<?> delete(List<Long> idList);

    ResultResponse<?> update(ActualCO actual);

    /**
     * Paged query: pageNum and pageSize select the page, and the remaining arguments act as
     * filters passed as strings or ids.
     */
    ResultResponse<?> list(Integer pageNum, Integer pageSize, String column, String order,
                                        String columnName, String columnValue, Long projectId, Long departmentId);

    ResultResponse<?> detail(Long actualId);

    ResultResponse<?> listEnum();

    ResultResponse<?> status(Long id);

    ResultResponse<?> start(Long id);

    ResultResponse<?> stop(Long id, Boolean isStopClient);

    ResultResponse<?> detailList(Long id);

    CurrentNodeVO getCurrentNode(Long id);

    /**
     * Returns nothing and takes a MoDbActualDetail entity, so its outcome is observed only through
     * side effects or exceptions.
     */
    void checkStatus(MoDbActualDetail moDbActualDetail);

    ResultResponse<?> check(Long id);

    ResultResponse<?> updateStatusToRunnable(Long id);

    String getActualStatus(Long actualId);

    ResultResponse<?> getScriptList(Integer operateSystem);

    /**
     * Script parameters arrive as one String rather than a typed object, together with the acting
     * userId and the target moResourceId.
     */
    ResultResponse<?> executeScript(String script, Long userId, Long moResourceId);

    ResultResponse<?> endExecuteScript(Long userId);

    ResultResponse<?> getDetailListById(Long nodeId);

    ResultResponse<?> updateName(ActualUpdateNameVO vo);

    List<MoDbActual> getClusterList();

    ResultResponse<?> getLogRecordList(ActualLogQueryVO actualLogQueryVO);

    ResultResponse<?> getaActionTypeEnumList();
}
