/*
 * Exposes REST endpoints under /monkey/actual/detail for managing the nodes of a database
 * instance, and most of them hand their input straight to the detail service. The two bulk
 * endpoints do more. bootAll deploys every node in parallel on its own BootRunner thread through
 * boot, collects each node's result by index, stores the instance through createActual, then
 * starts a client and an exporter for each stored node and inserts its config. bootAllClient does
 * the same for databases that already exist, getting or booting each node's client one after
 * another. Several endpoints first strip "Mo_" from the current thread's name.
 */
package com.pelvovex.service.watchDogs.controller.monkey;

import com.google.common.collect.Maps;
import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.contract.cm.MoDbCmService;
import com.pelvovex.service.watchDogs.contract.monkey.MoDbActualDetailService;
import com.pelvovex.service.watchDogs.contract.monkey.MoDbActualService;
import com.pelvovex.service.watchDogs.contract.monkey.MoResourceService;
import com.pelvovex.service.watchDogs.data.co.ActualCO;
import com.pelvovex.service.watchDogs.data.co.ActualDetailCO;
import com.pelvovex.service.watchDogs.data.model.MoDbActualDetail;
import com.pelvovex.service.watchDogs.data.model.MoResource;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailBootAllReturnVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailBootAllVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailBootClientVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailBootReturnVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailBootVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailCheckFirstVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailCheckSecondVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailCheckThirdVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailCheckVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailClientPortGetVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailConfigFileVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailForceBondVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailRemoteVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailSaveConfigVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailSingleRemoteVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailStartClientVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailStartExporterVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailUpdateClientPortVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailUpdateConnIdVO;
import com.pelvovex.service.watchDogs.service.monkey.MoDbActualDetailServiceImpl;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;
import javax.validation.Valid;

import org.apache.commons.compress.utils.Lists;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
* 实列详情管理
*/
@RestController
@RequestMapping("/monkey/actual/detail")
@Api(tags = "实列详情管理")
@Validated
public class MoActualDetailController {

    /**
     * Static, so the nested BootRunner threads log through the same logger.
     */
    private static final Logger log = LoggerFactory.getLogger(MoActualDetailController.class);

    private static CountDownLatch countDownLatch;

    /**
     * Service that carries out almost every node operation; the bulk endpoints also use it to read
     * back stored rows and start clients and exporters.
     */
    @Autowired
    private MoDbActualDetailService moDbActualDetailService;

    /**
     * Resource lookup, used to get a node host's url and its path separator.
     */
    @Resource
    private MoResourceService moResourceService;

    /**
     * Only createActual uses this, to store the instance and its node rows in one create call.
     */
    @Resource
    private MoDbActualService moDbActualService;

    /**
     * Only bootAll uses this, to insert config for a newly created instance.
     */
    @Resource
    private MoDbCmService moDbCmService;

    public static void main(String[] args) {
        System.out.println("eb175f63-a858-412b-9ce2-9841069e3c2c".equals("eb175f63-a858-412b-9ce2-9841069e3c2c"));
    }

    @ApiOperation("状态")
    @GetMapping(value = "/status")
    public ResultResponse<?> status(@RequestParam("id") Long id) {
        return moDbActualDetailService.status(id);
    }

    @ApiOperation("启动")
    @GetMapping(value = "/start")
    public ResultResponse<?> start(@RequestParam("id") Long id) {
        // The rename is never undone, so the stripped name stays on this thread after the request
        // ends.
        changeThreadName();
        return moDbActualDetailService.start(id);
    }

    @ApiOperation("停止")
    @GetMapping(value = "/stop")
    public ResultResponse<?> stop(@RequestParam("id") Long id) {
        changeThreadName();
        return moDbActualDetailService.stop(id);
    }

    /**
     * Reads the id from the JSON body instead of the query string, then returns the same result as
     * the status endpoint.
     */
    @ApiOperation("推送状态")
    @PostMapping(value = "/pushState")
    public ResultResponse<?> pushState(@RequestBody Long id) {
        return moDbActualDetailService.status(id);
    }

    @ApiOperation("单独部署Client")
    @PostMapping(value = "/boot/client")
    public ResultResponse<?> bootClientSingle(@RequestBody ActualDetailBootClientVO vo) {
        return moDbActualDetailService.bootClientSingle(vo);
    }

    @ApiOperation("启动Client")
    @PostMapping(value = "/start/client")
    public ResultResponse<?> startClient(@RequestBody ActualDetailStartClientVO vo) {
        changeThreadName();
        Long detailId = vo.getDetailId();
        ActualDetailStartExporterVO exporterVO = new ActualDetailStartExporterVO();
        // If no row has this id, detail is null and the getter calls below throw.
        MoDbActualDetail detail = moDbActualDetailService.selectByPrimaryKey(detailId);
        exporterVO.setDbPath(detail.getAddress());
        // Integer.valueOf throws NumberFormatException if the stored exporter port is not a
        // decimal number.
        exporterVO.setPort(Integer.valueOf(detail.getExporterPort()));
        exporterVO.setClientId(detail.getClientId());
        exporterVO.setResourceId(detail.getResourceId());
        exporterVO.setDetailId(detail.getId());
        return moDbActualDetailService.startClient(detailId, Boolean.FALSE);
    }

    @ApiOperation("停止Client")
    @GetMapping(value = "/stop/client")
    public ResultResponse<?> stopClient(Long id) {
        changeThreadName();
        return moDbActualDetailService.stopClient(id, Boolean.FALSE);
    }

    @ApiOperation("停止Exporter")
    @GetMapping(value = "/stop/exporter")
    public ResultResponse<?> stopExporter(Long id) {
        changeThreadName();
        return moDbActualDetailService.stopExporter(id);
    }

    @ApiOperation("启动Exporter")
    @GetMapping(value = "/start/exporter")
    public ResultResponse<?> startExporter(Long id) {
        changeThreadName();
        return moDbActualDetailService.startExporter(id);
    }

    @ApiOperation("升级Client")
    @GetMapping(value = "/upgrade/client")
    public ResultResponse<?> upgradeClient(Long id) {
        return moDbActualDetailService.upgradeClient(id);
    }

    @ApiOperation("升级exporter")
    @GetMapping(value = "/upgrade/exporter")
    public ResultResponse<?> upgradeExporter(Long id) {
        return moDbActualDetailService.upgradeExporter(id);
    }

    @ApiOperation("部署")
    @PostMapping(value = "/boot")
    public ResultResponse<?> boot(@RequestBody ActualDetailBootVO vo, Long userId) {
        vo.setUserId(userId);
        return moDbActualDetailService.boot(vo);
    }

    @ApiOperation("部署集群")
    @PostMapping(value = "/boot/all")
    public ResultResponse<?> bootAll(@RequestBody ActualDetailBootAllVO vo, Long userId) {
        // Each item's index keys every map built here, so indices should be unique within the
        // request.
        List<ActualDetailBootVO> list = vo.getList();
        Map<Integer, String> clusterMap = Maps.newHashMap();
        Map<Integer, String> clusterRolesMap = Maps.newHashMap();
        list.forEach(item -> {
            MoResource moResource = moResourceService.selectByPrimaryKey(item.getResourceId());
            for (ActualDetailConfigFileVO configFileVO : item.getConfigFileVOList()) {
                // Only a file with exactly this name counts. A node without one gets no clusterMap
                // entry, and if a node has several, the last one wins.
                if ("xugu.ini".equals(configFileVO.getFileName())) {
                    clusterMap.put(item.getIndex(), moResource.getUrl() + ":" + MoDbActualDetailServiceImpl.getPortByContent(configFileVO.getContent()));
                }
            }
            // 获取角色map，依次加入
            item.setClusterRolesMap(clusterRolesMap);
            clusterRolesMap.put(item.getIndex(), item.getClusterRoles());
        });

        // Node index to deploy result, filled from the runner results below.
        ConcurrentHashMap<Integer, ActualDetailBootAllReturnVO> map = new ConcurrentHashMap<>();
        List<BootRunner> bootRunnerList = Lists.newArrayList();
        for (ActualDetailBootVO bootVO : list) {
            // getIsCluster is unboxed, so a null flag throws here. Only cluster nodes are given
            // the peer address map.
            if (bootVO.getIsCluster()) {
                bootVO.setClusterMap(clusterMap);
            }
            // The node id is the index as text, e.g. index 2 gives "2".
            bootVO.setMyNid(String.valueOf(bootVO.getIndex()));
            // The thread name is the index string, so the result can be matched back to its node
            // by parsing the name.
            BootRunner bootRunner = new BootRunner(String.valueOf(bootVO.getIndex()), bootVO, userId, this);
            bootRunnerList.add(bootRunner);
            // Every runner is started before any result is read, so the nodes deploy at the same
            // time.
            bootRunner.start();
        }
        // 接收并发部署结果
        for (BootRunner bootRunner : bootRunnerList) {
            // Blocks until this runner has a response or times out. Runners are read in list
            // order, and the first failure is returned at once without reading the remaining
            // runners.
            ResultResponse<?> response = bootRunner.getResponse();
            if (!response.isSucceeded()) {
                return response;
            }
            // The payload of a successful boot is read from the response's "data" entry.
            ActualDetailBootReturnVO data = (ActualDetailBootReturnVO) response.get("data");
            // Integer.valueOf turns the runner name back into the node index.
            map.put(Integer.valueOf(bootRunner.getName()), ActualDetailBootAllReturnVO.builder().code(response.getCode()).message(response.getMsg()).data(data).build());
        }

        // 创建实列
        ResultResponse<?> response = createActual(vo, map, Boolean.TRUE);
        if (!response.isSucceeded()) {
            log.error("创建actual失败");
            return response;
        }

        // The create response must carry the new instance id as its data; the cast unboxes it.
        long actualId = (long) response.get("data");
        MoDbActualDetail detail = new MoDbActualDetail();
        detail.setActualId(actualId);
        // 根据实列id查询实列详情
        List<MoDbActualDetail> detailList = moDbActualDetailService.select(detail);
        for (MoDbActualDetail moDbActualDetail : detailList) {
            // The results of the client and exporter starts are not checked. The endpoint still
            // returns the deploy map afterwards.
            moDbActualDetailService.startClient(moDbActualDetail.getId());
            ActualDetailStartExporterVO exporterVO = new ActualDetailStartExporterVO();
            exporterVO.setDbPath(moDbActualDetail.getAddress());
            exporterVO.setResourceId(moDbActualDetail.getResourceId());
            exporterVO.setClientId(moDbActualDetail.getClientId());
            exporterVO.setPort(Integer.valueOf(moDbActualDetail.getExporterPort()));
            exporterVO.setDetailId(moDbActualDetail.getId());
            moDbActualDetailService.startExporter(exporterVO);
        }
        // 插入配置信息
        moDbCmService.insertConfig(actualId);
        // The body is the map from node index to the code, message and data of that node's deploy.
        return ResultResponse.success(map);
    }

    @ApiOperation("已有数据库部署client")
    @PostMapping(value = "/boot/all/client")
    public ResultResponse<?> bootAllClient(@RequestBody ActualDetailBootAllVO vo) {
        // A plain HashMap is enough because this endpoint handles its nodes one after another on
        // the request thread.
        Map<Integer, ActualDetailBootAllReturnVO> map = Maps.newHashMap();
        for (ActualDetailBootVO bootVO : vo.getList()) {
            ActualDetailBootAllReturnVO returnVO = ActualDetailBootAllReturnVO.builder().build();
            // connId is taken from the request. clientId is set on this same object below, after
            // it is already in the map, so createActual sees it.
            ActualDetailBootReturnVO detailBootReturnVO = ActualDetailBootReturnVO.builder().connId(bootVO.getConnId()).build();
            returnVO.setData(detailBootReturnVO);
            map.put(bootVO.getIndex(), returnVO);
            // client是否已存在
            if (bootVO.getIsClientExist()) {
                ActualDetailClientPortGetVO portGetVO = new ActualDetailClientPortGetVO();
                portGetVO.setDbPath(bootVO.getDbPath());
                portGetVO.setResourceId(bootVO.getResourceId());
                // The client already runs on the host, so its id is looked up by database path and
                // resource.
                detailBootReturnVO.setClientId(moDbActualDetailService.getClientId(portGetVO));
            } else {
                ActualDetailBootClientVO bootClientVO = new ActualDetailBootClientVO();
                // Copies the properties that share a name and a compatible type from the boot VO.
                BeanUtils.copyProperties(bootVO, bootClientVO);
                ResultResponse<String> response = moDbActualDetailService.bootClientSingle(bootClientVO);
                if (!response.isSucceeded()) {
                    // A failed client boot ends the whole request, and no instance record is
                    // created.
                    return response;
                }
                detailBootReturnVO.setClientId(String.valueOf(response.get("data")));
            }
            // 如果是集群，获取myNid
            for (ActualDetailConfigFileVO configFileVO : bootVO.getConfigFileVOList()) {
                // 只处理集群配置文件
                if (!configFileVO.getFileName().contains("cluster")) {
                    continue;
                }
                // Matches "MY_NID=" followed by digits.
                String regStr = "MY_NID=[0-9]*";
                String content = configFileVO.getContent();
                Pattern pattern = Pattern.compile(regStr);
                Matcher matcher = pattern.matcher(content);
                // find takes the first match in the file, e.g. "MY_NID=03" gives "03". A later
                // cluster file that matches overrides an earlier one.
                if (matcher.find()) {
                    bootVO.setMyNid(matcher.group().split("=")[1]);
                }
            }
            // Parsing and printing normalizes the value, e.g. "03" becomes "3". Because of this,
            // myNid must already be set, either from a cluster file or from the request, or
            // Integer.valueOf fails.
            bootVO.setMyNid(String.valueOf(Integer.valueOf(bootVO.getMyNid())));
        }
        // 创建实列
        ResultResponse<?> response = createActual(vo, map, Boolean.FALSE);
        if (!response.isSucceeded()) {
            log.error("创建actual失败");
            return response;
        }

        long actualId = (long) response.get("data");
        MoDbActualDetail detail = new MoDbActualDetail();
        detail.setActualId(actualId);
        // 根据实列id查询实列详情
        List<MoDbActualDetail> detailList = moDbActualDetailService.select(detail);
        for (MoDbActualDetail moDbActualDetail : detailList) {
            // Same start sequence as bootAll, but no config is inserted and the success response
            // has no data.
            moDbActualDetailService.startClient(moDbActualDetail.getId());
            ActualDetailStartExporterVO exporterVO = new ActualDetailStartExporterVO();
            exporterVO.setDbPath(moDbActualDetail.getAddress());
            exporterVO.setResourceId(moDbActualDetail.getResourceId());
            exporterVO.setClientId(moDbActualDetail.getClientId());
            exporterVO.setPort(Integer.valueOf(moDbActualDetail.getExporterPort()));
            exporterVO.setDetailId(moDbActualDetail.getId());
            moDbActualDetailService.startExporter(exporterVO);
        }
        return ResultResponse.success();
    }

    /**
     * Builds one ActualCO, with one ActualDetailCO per node, and stores it. Both callers must have
     * a map entry with non-null data for each node's index.
     */
    private ResultResponse<?> createActual(ActualDetailBootAllVO vo, Map<Integer, ActualDetailBootAllReturnVO> map, Boolean isBootDB) {
        ActualCO actualCO = new ActualCO();
        List<ActualDetailCO> actualDetailCOList = Lists.newArrayList();
        // The list is attached first and filled below through the reference held here.
        actualCO.setDetailVoList(actualDetailCOList);
        BeanUtils.copyProperties(vo, actualCO);
        for (ActualDetailBootVO bootVO : vo.getList()) {
            // Looks up each node's resource separately to get the path separator of its host.
            String separator = MoDbActualDetailServiceImpl.getSeparator(moResourceService.selectByPrimaryKey(bootVO.getResourceId()));
            // 创建实列详情
            ActualDetailCO actualDetailCO = new ActualDetailCO();
            actualDetailCO.setActualId(bootVO.getActualId());
            // When isBootDB is true, e.g. dbPath "/opt/db" with separator "/" gives "/opt/db/"
            // plus a fixed directory plus "/Server". Otherwise the path is stored unchanged.
            actualDetailCO.setAddress(isBootDB ? bootVO.getDbPath() + separator + "XuguDB" + separator + "Server" : bootVO.getDbPath());
            actualDetailCO.setPort(String.valueOf(bootVO.getDbPort()));
            // Throws NullPointerException if this index has no map entry.
            actualDetailCO.setClientId(map.get(bootVO.getIndex()).getData().getClientId());
            actualDetailCO.setClientPort(String.valueOf(bootVO.getClientPort()));
            // New nodes start with client status 0 and node status 0.
            actualDetailCO.setClientStatus(new Short("0"));
            actualDetailCO.setDbHubId(vo.getDbHubId());
            // The data source id is the connId carried in the node's result data.
            actualDetailCO.setDataSourceId(map.get(bootVO.getIndex()).getData().getConnId());
            actualDetailCO.setResourceId(bootVO.getResourceId());
            actualDetailCO.setStatus(0);
            actualDetailCO.setRoles(bootVO.getClusterRoles());
            actualDetailCO.setMyNid(bootVO.getMyNid());
            actualDetailCO.setExporterPort(bootVO.getExporterPort());
            actualDetailCOList.add(actualDetailCO);
        }
        return moDbActualService.create(actualCO);
    }

    @ApiOperation("查询client状态")
    @GetMapping(value = "/client/status")
    public ResultResponse<?> getClientStatus(String clientId) {
        return moDbActualDetailService.getClientStatus(clientId);
    }

    @ApiOperation("校验")
    @PostMapping(value = "/check")
    public ResultResponse<?> check(@RequestBody ActualDetailCheckVO vo) {
        // The check result is always wrapped as a success; the service decides what it contains.
        return ResultResponse.success(moDbActualDetailService.check(vo));
    }

    @ApiOperation("第一次校验")
    @PostMapping(value = "/check/first")
    public ResultResponse<?> checkFirst(@RequestBody @Valid ActualDetailCheckFirstVO vo) {
        return moDbActualDetailService.checkFirst(vo);
    }

    @ApiOperation("获取client端口")
    @PostMapping(value = "/client/port/get")
    public ResultResponse<?> getClientPort(@RequestBody ActualDetailClientPortGetVO vo) {
        return moDbActualDetailService.getClientPort(vo);
    }

    @ApiOperation("第二次校验")
    @PostMapping(value = "/check/second")
    public ResultResponse<?> checkSecond(@RequestBody ActualDetailCheckSecondVO vo) {
        return moDbActualDetailService.checkSecond(vo);
    }

    @ApiOperation("第三次校验")
    @PostMapping(value = "/check/third")
    public ResultResponse<?> checkThird(@RequestBody ActualDetailCheckThirdVO vo) {
        return moDbActualDetailService.checkThird(vo);
    }

    @ApiOperation("获取ini文件内容")
    @GetMapping(value = "/config/content/find")
    public ResultResponse<?> getConfigFileContent(Long dbHubId) {
        return moDbActualDetailService.getConfigFileContent(dbHubId);
    }

    @ApiOperation("获取远程服务器ini文件内容和exporter的端口")
    @PostMapping(value = "/config/content/find/remote")
    public ResultResponse<?> getRemoteConfigFileContent(@RequestBody ActualDetailRemoteVO vo) {
        return moDbActualDetailService.getRemoteConfigFileContent(vo);
    }

    @ApiOperation("根据具体文件名获取远程服务器文件内容")
    @PostMapping(value = "/config/content/find/remote/single")
    public ResultResponse<?> getSingleRemoteConfigFileContent(@RequestBody ActualDetailSingleRemoteVO vo) {
        return moDbActualDetailService.getSingleRemoteConfigFileContent(vo);
    }

    @ApiOperation("保存ini文件内容")
    @PostMapping(value = "/config/content/save")
    public ResultResponse<?> saveConfigFileContent(@RequestBody ActualDetailSaveConfigVO vo) {
        return moDbActualDetailService.saveConfigFileContent(vo);
    }

    @ApiOperation("强制关联")
    @PostMapping(value = "/bond/force")
    public ResultResponse<?> forceBond(@RequestBody ActualDetailForceBondVO vo) {
        changeThreadName();
        return moDbActualDetailService.forceBond(vo);
    }

    @ApiOperation("查询数据库状态")
    @GetMapping(value = "/db/status")
    public ResultResponse<?> getDBStatus(Long moDbActualDetailId) {
        return moDbActualDetailService.getDBStatus(moDbActualDetailId);
    }

    @ApiOperation("获取节点相关信息")
    @GetMapping(value = "/getActualIdOrNodeIdOrMyNid")
    public ResultResponse<?> getActualIdOrNodeIdOrMyNid(String hubId) {
        return moDbActualDetailService.getActualIdOrNodeIdOrMyNid(hubId);
    }

    @ApiOperation("获取数据库信息")
    @GetMapping(value = "/getDbInfo")
    public ResultResponse<?> getDbInfo(String hubId) {
        return moDbActualDetailService.getDbInfo(hubId);
    }

    @ApiOperation("修改端口")
    @PostMapping(value = "/port/update")
    public ResultResponse<?> updateClientPort(@RequestBody ActualDetailUpdateClientPortVO vo) {
        return moDbActualDetailService.updateClientPort(vo);
    }

    @ApiOperation("修改实例节点的链接ID")
    @PostMapping(value = "/conn/update")
    public ResultResponse<?> updateConnId(@RequestBody ActualDetailUpdateConnIdVO vo) {
        changeThreadName();
        return moDbActualDetailService.updateConnId(vo);
    }

    @ApiOperation("修改实例节点为当前使用节点")
    @GetMapping(value = "/current/update")
    public ResultResponse<?> updateCurrentNode(Long id) {
        changeThreadName();
        return moDbActualDetailService.updateCurrentNode(id);
    }

    @ApiOperation("修改实例节点为当前使用节点")
    @GetMapping(value = "/mac/get")
    public ResultResponse<?> getMACAddress(Long id) {
        changeThreadName();
        return moDbActualDetailService.getMACAddress(id);
    }

    private void changeThreadName() {
        // replaceAll treats "Mo_" as a regex and removes every occurrence, e.g. "Mo_exec-3"
        // becomes "exec-3".
        Thread.currentThread().setName(Thread.currentThread().getName().replaceAll("Mo_", ""));
    }

    /**
     * One deploy thread per node. run stores boot's result, and the request thread reads it
     * through getResponse.
     */
    static class BootRunner extends Thread {
        private ActualDetailBootVO vo;
        private Long userId;
        /**
         * volatile, so the polling request thread sees the value written by this thread.
         */
        private volatile ResultResponse response;
        private MoActualDetailController moActualDetailController;

        public BootRunner(String name, ActualDetailBootVO vo, Long userId, MoActualDetailController moActualDetailController) {
            super(name);
            this.vo = vo;
            this.userId = userId;
            this.moActualDetailController = moActualDetailController;
        }

        @Override
        public void run() {
            try {
                // Calls the controller's boot directly with this node's VO and the shared userId.
                response = moActualDetailController.boot(vo, userId);
            } catch (Exception e) {
                e.printStackTrace();
                log.error("部署节点失败，节点:" + super.getName(), e);
                response = ResultResponse.failed("部署节点失败，节点:" + super.getName() + "，" + e.getMessage());
            }
        }

        public ResultResponse getResponse() {
            // Starts at 4*60*10 = 2400 polls of 100 ms each, so it waits at most 240 seconds. The
            // loop ends as soon as response is set.
            for (Integer count = 4 * 60 * 10; response == null; ) {
                try {
                    sleep(100);
                    // count is decremented before the test, so the 2400th sleep brings it to 0 and
                    // the wait times out.
                    if (--count > 0) {
                        continue;
                    }
                    log.error("请求服务器时间戳超时，节点:" + super.getName());
                    return ResultResponse.failed("请求服务器时间戳超时，节点:" + super.getName());
                } catch (InterruptedException e) {
                    // An interrupt is wrapped unchecked and propagates to bootAll's caller.
                    throw new RuntimeException(e);
                }
            }
            return response;
        }
    }

}
