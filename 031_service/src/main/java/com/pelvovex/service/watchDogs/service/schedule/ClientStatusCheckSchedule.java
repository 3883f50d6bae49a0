/*
 * Flags monitored nodes whose heartbeat has stopped, after the application is fully started. Two
 * fixed-rate jobs read node detail records and compare their status update times against 45 and 50
 * seconds. For each stale record they open an SSH session through getSshServiceByDetailId, which
 * tells a host that can't be reached from one whose port is closed. They then write lost states
 * through the detail mapper and log each case. Both jobs do nothing until the ready event sets
 * tasksEnabled, and every SSH session is closed in a finally block.
 */
package com.pelvovex.service.watchDogs.service.schedule;

import com.alibaba.fastjson.JSONObject;
import com.pelvovex.service.watchDogs.common.constant.ExporterStatusConstant;
import com.pelvovex.service.watchDogs.common.exception.ServiceException;
import com.pelvovex.service.watchDogs.common.type.ResourceEnum;
import com.pelvovex.service.watchDogs.common.util.HttpUtils;
import com.pelvovex.service.watchDogs.common.util.LogMoUtil;
import com.pelvovex.service.watchDogs.contract.monkey.MoDbActualDetailService;
import com.pelvovex.service.watchDogs.contract.monkey.MoDbActualService;
import com.pelvovex.service.watchDogs.contract.monkey.MoResourceService;
import com.pelvovex.service.watchDogs.data.dto.monkey.MoSshResourceDetailDTO;
import com.pelvovex.service.watchDogs.data.model.MoDbActualDetail;
import com.pelvovex.service.watchDogs.data.model.MoResource;
import com.pelvovex.service.watchDogs.data.model.RaConfig;
import com.pelvovex.service.watchDogs.mapper.mbg.MoDbActualDetailMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MoResourceMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RaConfigMapper;
import com.pelvovex.service.watchDogs.service.monkey.ssh.SshFactory;
import com.pelvovex.service.watchDogs.service.monkey.ssh.SshService;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class ClientStatusCheckSchedule {

    private static final Logger log = LoggerFactory.getLogger(ClientStatusCheckSchedule.class);

    @Resource
    private MoDbActualDetailService moDbActualDetailService;
    @Resource
    private MoDbActualDetailMapper moDbActualDetailMapper;

    @Resource
    private MoDbActualService moDbActualService;
    @Resource
    private MoResourceMapper moResourceMapper;
    @Autowired
    private MoResourceService resourceService;

    @Resource
    private RaConfigMapper raConfigMapper;

    /**
     * Stays false until ApplicationReadyEvent, so scheduled runs that fire during startup return
     * at once.
     */
    private boolean tasksEnabled = false;

    /**
     * Filled lazily by getAppId and then reused.
     */
    private String appId;

    /**
     * Passed as the operator id to every LogMoUtil entry written by these jobs.
     */
    private Long userId = -1L;

    @EventListener(ApplicationReadyEvent.class)
    public void onApplicationReady() {
        enableScheduledTasks();
    }

    private void enableScheduledTasks() {
        this.tasksEnabled = true;
    }

    /**
     * Runs every 60 s and only looks at records whose exporter status is 5. A record stale for
     * more than 45 s is probed over SSH and may be moved from 5 to 6.
     */
    @Scheduled(fixedRate = 60000)
    public void checkExporterStatus() {
        if (!tasksEnabled) return;
        // Removes the "Mo_" prefix from the pooled scheduler thread's name. On a thread that has
        // already been renamed this does nothing.
        Thread.currentThread().setName(Thread.currentThread().getName().replaceAll("Mo_", ""));
        final long thresholdMillis = 45000;
        // 获取超过45秒未更新的任务 (exporter_status=5)
        MoDbActualDetail moDbActualDetail = new MoDbActualDetail();
        moDbActualDetail.setExporterStatus(ExporterStatusConstant.ONLINE);
        List<MoDbActualDetail> moDbActualDetailList = moDbActualDetailService.select(moDbActualDetail);
        long nowMillis = System.currentTimeMillis();
        for (MoDbActualDetail detail : moDbActualDetailList) {
            Date exporterStatusUpdateTime = detail.getExporterStatusUpdateTime();
            // A record that has never had an exporter update time is left alone here, whereas
            // checkStatus treats a missing time as lost.
            if (exporterStatusUpdateTime == null) continue;
            long lastUpdateTime = exporterStatusUpdateTime.getTime();
            long diff = nowMillis - lastUpdateTime;
            // For example, a last update 46000 ms ago gives a diff over 45000 and triggers the
            // probe. A diff of exactly 45000 does not.
            if(diff > thresholdMillis){
                SshService sshService = null;
                try {
                    // Throws ServiceException when the detail or its resource can't be found. The
                    // catch below logs it and the loop moves on to the next record.
                    MoSshResourceDetailDTO dto = getSshServiceByDetailId(detail.getId());
                    sshService = (SshService) dto.getSshService();
                    MoResource resource = dto.getMoResource();
                    boolean conn = sshService.isConn();
                    if(conn){
                        // The exporter port is parsed with Integer.valueOf, so a non-numeric port
                        // throws here and lands in the catch.
                        boolean portLister = sshService.portLister(Integer.valueOf(detail.getExporterPort()));
                        if(!portLister){
                            // 连接成功，但NODE_EXPORTER已离线，更新为“失联”状态
                            int updated = moDbActualDetailMapper.casUpdateStatus(
                                    detail.getClientId(), ExporterStatusConstant.ONLINE, ExporterStatusConstant.OFFLINE, new Date(nowMillis));
                            // casUpdateStatus only moves the record from 5 to 6 and returns how
                            // many rows changed. A warning is logged only when this run made that
                            // change, so a record already moved elsewhere produces no duplicate
                            // entry.
                            if (updated > 0) {
                                LogMoUtil.warn("节点num:"+detail.getNodeNum() + ",服务器连接成功，但NODE_EXPORTER已离线，IP：" + resource.getUrl() + ",Port:" + detail.getExporterPort(),
                                        detail.getActualId(), ResourceEnum.ActionType.EXPORTER_OFFLINE, userId);
                            }
                        }else{
                            //上报异常，请关注
                            LogMoUtil.error("节点num:"+detail.getNodeNum() + ",服务器连接成功，且NODE_EXPORTER服务正常，平台心跳接口未正常处理，IP：" + resource.getUrl(),
                                    detail.getActualId(), ResourceEnum.ActionType.EXPORTER_OFFLINE, userId);

                        }
                    }else{
                        //服务连接失败，更新状态为'失联'
                        int updated = moDbActualDetailMapper.casUpdateStatus(
                                detail.getClientId(), ExporterStatusConstant.ONLINE, ExporterStatusConstant.OFFLINE, new Date(nowMillis));
                        if (updated > 0) {
                            LogMoUtil.warn("节点num:"+detail.getNodeNum() + ",NODE_EXPORTER服务器连接失败，IP：" + resource.getUrl(),
                                    detail.getActualId(), ResourceEnum.ActionType.EXPORTER_OFFLINE, userId);
                        }
                    }
                } catch (Exception e) {
                    log.error("检查exporter离线出现异常", e);
                } finally {
                    // sshService is still null if the lookup threw before the assignment, so close
                    // is skipped in that case.
                    if (sshService != null) {
                        sshService.close();
                    }
                }
            }
        }
    }

    /**
     * Makes the same 5-to-6 compare-and-set as checkExporterStatus but takes the resource from a
     * caller-supplied map keyed by resource id. The status is updated even when the map has no
     * entry, but the warning is then skipped.
     */
    private void markOffline(MoDbActualDetail detail, Map<Long, MoResource> resourceCache, long nowMillis) {
        // 尝试更新为失联状态
        int updated = moDbActualDetailMapper.casUpdateStatus(
                detail.getClientId(), ExporterStatusConstant.ONLINE, ExporterStatusConstant.OFFLINE, new Date(nowMillis));

        if (updated > 0) {
            MoResource resource = resourceCache.getOrDefault(detail.getResourceId(),null);
            if (resource != null) {
                LogMoUtil.warn("节点num:"+detail.getNodeNum() + ",NODE_EXPORTER掉线，IP：" + resource.getUrl(),
                        detail.getActualId(),
                        ResourceEnum.ActionType.EXPORTER_OFFLINE,
                        userId
                );
            }
        }
    }

    /**
     * Runs every 60 s over every detail record. Records with client status 4 are skipped. Others
     * whose client heartbeat is missing or older than 50 s are marked client status 6 and status
     * 4, and every processed record gets its SSH reachability stored as resourceStatus.
     */
    @Scheduled(fixedRate = 60000)
    public void checkStatus() {
        if (!tasksEnabled) return;
        Thread.currentThread().setName(Thread.currentThread().getName().replaceAll("Mo_", ""));
        ResourceEnum.ActionType actionType = ResourceEnum.ActionType.MONITOR_OFFLINE;
        // An empty example object selects all detail rows.
        List<MoDbActualDetail> list = moDbActualDetailService.select(new MoDbActualDetail());
        for (MoDbActualDetail detail : list) {
            moDbActualDetailService.selectByPrimaryKey(detail.getId());
            // Client status 4 skips the record entirely: no SSH session, no status write and no
            // resourceStatus refresh.
            if (detail.getClientStatus() != null && detail.getClientStatus() == 4){
                continue;
            }
            // A ServiceException from a missing detail or resource is logged and only this
            // record is skipped; the remaining records are still checked.
            MoSshResourceDetailDTO dto;
            try {
                dto = getSshServiceByDetailId(detail.getId());
            } catch (ServiceException e) {
                log.error("SSH操作异常", e);
                continue;
            }
            SshService sshService   = (SshService) dto.getSshService();
            try {
                MoResource moResource   = dto.getMoResource();
                //超过50秒未更新客户端状态
                Date clientStatusUpdateTime = detail.getClientStatusUpdateTime();
                Short clientStatus = detail.getClientStatus();
                // With no update time, no SSH probe is made and the record goes straight to client
                // status 6 and status 4.
                if(clientStatusUpdateTime == null){//默认值，直接代表失联，不可用
                    clientStatus = 6;
                    detail.setStatus(4);
                }else {
                    long lastUpdateTime = clientStatusUpdateTime.getTime();
                    long nowTime = System.currentTimeMillis();
                    // For example, a last update 50001 ms ago counts as stale, while one 50000 ms
                    // ago keeps its current status.
                    if (nowTime - lastUpdateTime > 50000) {
                        Integer tryReconnStatus = detail.getTryReconnStatus();
                        // The diagnostic probe runs only while tryReconnStatus is 0. It is set to
                        // 1 afterwards, so later stale runs skip the probe but still mark the
                        // record lost.
                        if(tryReconnStatus == 0){
                            boolean conn = sshService.isConn();
                            if(!conn){
                                LogMoUtil.warn("节点num:"+detail.getNodeNum()+",服务器连接失败，IP：" + moResource.getUrl(), detail.getActualId(), actionType, userId);
                            }else {
                                boolean portLister = sshService.portLister(Integer.valueOf(detail.getClientPort()));
                                if(!portLister){
                                    LogMoUtil.warn("节点num:"+detail.getNodeNum() + ",服务器连接成功，但xg-exporter已离线，IP：" + moResource.getUrl() + ",Port:" + detail.getClientPort(), detail.getActualId(), actionType, userId);
                                }else{
                                    // The client is reachable and its port is listening, so its
                                    // own check endpoint is called with the configured appId as a
                                    // JSON body to find out why no heartbeat arrived.
                                    Map<String,String> map = new HashMap<>();
                                    map.put("appId",getAppId());
                                    String url = "http://"+ moResource.getUrl() + ":" + detail.getClientPort() + "/client/bond/check";
                                    LogMoUtil.warn("节点num:"+detail.getNodeNum()+",准备调用xg-exporter程序接口，url:"+url+",参数 appId:"+getAppId(), detail.getActualId(), actionType, userId);
                                    String re = HttpUtils.postJson(url, JSONObject.toJSONString(map));
                                    LogMoUtil.warn("节点num:"+detail.getNodeNum()+",调用xg-exporter程序接口完毕，response:"+re, detail.getActualId(), actionType, userId);
                                    if(StringUtils.isEmpty(re)){
                                        LogMoUtil.error("节点num:"+detail.getNodeNum()+",调用xg-exporter程序check接口不通", detail.getActualId(), actionType, userId);
                                    }else{
                                        JSONObject jsonObject = JSONObject.parseObject(re);
                                        // A non-zero code means the client reported a failure.
                                        // Zero means the client looks healthy even though its
                                        // stored status went stale; both cases are only logged.
                                        if(0 != jsonObject.getInteger("code")){
                                            // 程序返回失败，需要查看程序日志，手动处理
                                            LogMoUtil.warn("节点num:"+detail.getNodeNum()+",调用xg-exporter程序check接口失败，code:"+jsonObject.getInteger("code")+",msg:"+jsonObject.getString("message"), detail.getActualId(), actionType, userId);
                                        }else{
                                            // 程序返回成功，但是数据库状态未更新，需要手动处理
                                            LogMoUtil.warn("节点num:"+detail.getNodeNum()+",未知原因导致Client未能及时更新状态，请联系管理员！！！", detail.getActualId(), actionType, userId);
                                        }
                                    }
                                }
                            }
                            // Set whatever the probe found, including a failed SSH connection.
                            detail.setTryReconnStatus(1);
                        }
                        // Every stale record ends as client status 6 and status 4, whether or not
                        // a probe ran in this pass.
                        clientStatus = 6;
                        detail.setStatus(4);
                    }
                }
                // For a fresh record clientStatus is still the value read from the database, so
                // the write below keeps it unchanged.
                detail.setClientStatus(clientStatus);
                // Passes the status fields, the retry flag and the stored update time. One date
                // argument is the current date when no update time exists, otherwise one
                // millisecond before the stored update time.
                moDbActualDetailMapper.scheduleUpdate(detail.getStatus(), detail.getClientStatus(), detail.getId(), detail.getClientStatusUpdateTime()==null?new Date():new Date(detail.getClientStatusUpdateTime().getTime() - 1), detail.getResourceStatus(), detail.getTryReconnStatus(), detail.getClientStatusUpdateTime());
                // A second SSH check is made for every processed record, stale or not. Its result
                // is stored as resourceStatus 1 or 0.
                Boolean conn = sshService.isConn();
                MoDbActualDetail detailSec = new MoDbActualDetail();
                detailSec.setResourceStatus(conn?1:0);
                detailSec.setId(detail.getId());
                // Objects.equals also handles a null stored resourceStatus, so null compared with
                // 1 counts as different and is written.
                if (!Objects.equals(detail.getResourceStatus(), detailSec.getResourceStatus())) {
                    moDbActualDetailMapper.updateByPrimaryKeySelective(detailSec);
                }
            } catch (Exception e) {
                log.error("SSH操作异常", e);
            } finally {
                // Closed for every record that reached the try, including when a probe or the HTTP
                // call threw.
                sshService.close();
            }
        }
    }

    /**
     * Reloads the detail by id, loads its resource and builds an SshService for that resource
     * through SshFactory. It throws ServiceException when the detail, its resource id or the
     * resource is missing. The caller owns the returned SshService and must close it.
     */
    private MoSshResourceDetailDTO getSshServiceByDetailId(Long id){
        MoDbActualDetail moDbActualDetail = moDbActualDetailService.selectByPrimaryKey(id);
        if(moDbActualDetail == null || moDbActualDetail.getResourceId() == null){
            log.error("实例节点查询为空或资源ID为空，id:{}", id);
            throw new ServiceException("实例节点查询为空或资源ID为空,id:" + id);
        }
        Long resourceId = moDbActualDetail.getResourceId();
        MoResource moResource = resourceService.selectByPrimaryKey(resourceId);
        if(moResource == null){
            log.error("资源查询为空，resourceId:{}", resourceId);
            throw new ServiceException("资源查询为空，resourceId:" + resourceId);
        }
        SshService sshService = SshFactory.newInstance(moResource);
        return MoSshResourceDetailDTO.builder()
                .moDbActualDetail(moDbActualDetail)
                .moResource(moResource)
                .sshService(sshService)
                .build();
    }

    private String getAppId(){
        // The value is read from the config row with key app_id on first use. An empty or missing
        // cached value is looked up again on every call.
        if(StringUtils.isEmpty(appId)){
            appId = raConfigMapper.selectOne(new RaConfig().setConfigKey("app_id")).getConfigValue();
        }
        return appId;
    }
}
