/*
 * Declares the service contract for MoDbActualDetail records keyed by Long, layering node,
 * agent-client and exporter operations on top of GenericService's generic persistence. Most
 * operations take a Long id or a dedicated request VO and report through ResultResponse. A few
 * helpers return plain values instead, namely a check result VO, a Long and a String. Client ids
 * appear both as String, in getClientStatus, and as Long, in startClient, so callers must match
 * the overload's type.
 */
package com.pelvovex.service.watchDogs.contract.monkey;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.data.model.MoDbActualDetail;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.client.ActualDetailBondAddVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.client.ActualDetailClientStatusVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailBootClientVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailBootVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailCheckFirstVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailCheckReturnVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailCheckSecondVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailCheckThirdVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailCheckVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailClientPortGetVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailForceBondVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailRemoteVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailSaveConfigVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailSingleRemoteVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailStartExporterVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailUpdateClientPortVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailUpdateConnIdVO;

import org.mybatis.extend.generic.service.GenericService;

public interface MoDbActualDetailService extends GenericService<MoDbActualDetail, Long> {

    /**
     * 启动节点
     * @param id 节点ID(actualDetailId)
     */
    ResultResponse<?> start(Long id);

    /**
     * 停止节点
     * @param id 节点ID
     */
    ResultResponse<?> stop(Long id);

    /**
     * 获取节点状态
     * @param id 节点ID
     */
    ResultResponse<?> status(Long id);

    /**
     * 首次引导节点,所有agent数据
     */
    ResultResponse<?> boot(ActualDetailBootVO actualDetailBootVO);

    /**
     * 获取集群中agent当前状态
     */
    ResultResponse<?> getClientStatus(String clientId);

    /**
     * Addressed by the same kind of Long id as status above, but declared as a separate operation.
     */
    ResultResponse<?> getDBStatus(Long moDbActualDetailId);

    /**
     * Unlike its neighbours, returns ActualDetailCheckReturnVO directly rather than inside a
     * ResultResponse, so failures surface through the VO's own fields or through exceptions.
     */
    ActualDetailCheckReturnVO check(ActualDetailCheckVO vo);

    ResultResponse<?> addClientBond(ActualDetailBondAddVO actualDetailBondAddVO);

    ResultResponse<?> updateStatus(ActualDetailClientStatusVO actualDetailClientStatusVO);

    ResultResponse<?> forceBond(ActualDetailForceBondVO actualDetailForceBondVO);

    ResultResponse<?> delClientBond(ActualDetailBondAddVO actualDetailBondVO);

    ResultResponse<?> updateClientPort(ActualDetailUpdateClientPortVO actualDetailUpdateClientPortVO);

    /**
     * The only method here typed as ResultResponse<String>, so callers can read the payload as a
     * String without a cast.
     */
    ResultResponse<String> bootClientSingle(ActualDetailBootClientVO actualDetailBootClientVO);

    /**
     * Overloaded: this form takes only the client id, while the next one adds a Boolean async flag
     * that the caller sets explicitly.
     */
    ResultResponse<?> startClient(Long detailId);

    ResultResponse<?> startClient(Long detailId, Boolean isStartExporter);

    /**
     * Also overloaded: one form takes a full ActualDetailStartExporterVO and the other only a Long
     * id, so Java picks the overload from the argument's static type.
     */
    ResultResponse<?> startExporter(ActualDetailStartExporterVO exporterVO);

    ResultResponse<?> startExporter(Long id);

    ResultResponse<?> stopExporter(Long detailId);

    /**
     * Returns a bare Long rather than a ResultResponse, so an absent value can only be expressed
     * as null or as an exception.
     */
    Long getAbleConnIdById(Long actualId);

    /**
     * Raw ResultResponse type, so the payload is untyped and reads from it need casts.
     */
    ResultResponse checkFirst(ActualDetailCheckFirstVO actualDetailCheckFirstVO);

    ResultResponse<?> getConfigFileContent(Long dbHubId);

    ResultResponse<?> saveConfigFileContent(ActualDetailSaveConfigVO vo);

    ResultResponse<?> checkSecond(ActualDetailCheckSecondVO actualDetailCheckSecondVO);

    ResultResponse<?> checkThird(ActualDetailCheckThirdVO actualDetailCheckThirdVO);

    /**
     * 通过提供的其余集群节点的ip地址，获得其配置文件的内容，返回给前端
     */
    ResultResponse<?> getRemoteConfigFileContent(ActualDetailRemoteVO vo);

    /**
     * 获取一个客户端的端口
     */
    ResultResponse<?> getClientPort(ActualDetailClientPortGetVO cvo);

    /**
     * Takes the same ActualDetailClientPortGetVO as getClientPort but yields a bare String instead
     * of a response wrapper.
     */
    String getClientId(ActualDetailClientPortGetVO cvo);

    ResultResponse<?> updateConnId(ActualDetailUpdateConnIdVO actualDetailUpdateConnIdVO);

    ResultResponse<?> updateCurrentNode(Long id);

    /**
     * Keyed by a String hubId rather than the Long ids used elsewhere in this interface, as is
     * getDbInfo below.
     */
    ResultResponse<?> getActualIdOrNodeIdOrMyNid(String hubId);

    ResultResponse<?> getDbInfo(String hubId);

    ResultResponse<?> getSingleRemoteConfigFileContent(ActualDetailSingleRemoteVO vo);

    ResultResponse<?> stopClient(Long id, Boolean isStopExporter);

    /**
     * upgradeClient, deleteClient, getMACAddress and upgradeExporter each take a single Long id
     * and return a wrapped result.
     */
    ResultResponse<?> upgradeClient(Long id);

    ResultResponse<?> deleteClient(Long id);

    ResultResponse<?> getMACAddress(Long id);

    ResultResponse<?> upgradeExporter(Long id);
}
