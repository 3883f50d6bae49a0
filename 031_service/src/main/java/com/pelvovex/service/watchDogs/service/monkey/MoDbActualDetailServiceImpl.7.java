/*
 * Handles the per-node details of database instances. It reads and saves the node's INI setup
 * files, checks ports and cluster roles before a deployment, and looks up a node by its client id.
 * Setup files are read from a local directory tree rooted at the file_path configuration value and
 * laid out as root/hubId/SETUP/name. Saves write a local temporary file and upload it over SFTP to
 * the node's address plus /SETUP on its resource host. The port check walks each requested node
 * with one SSH session per node, and combines stored detail rows, live port probes and duplicate
 * maps built within the request into one result object.
 */
package com.pelvovex.service.watchDogs.service.monkey;
import com.google.common.collect.Maps;
import com.jcraft.jsch.SftpException;
import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.type.ResourceEnum;
import com.pelvovex.service.watchDogs.common.util.FileUtils;
import com.pelvovex.service.watchDogs.common.util.LogMoUtil;
import com.pelvovex.service.watchDogs.common.util.SFTPUtil;
import com.pelvovex.service.watchDogs.common.util.UserThreadLocal;
import com.pelvovex.service.watchDogs.contract.monkey.MoDbActualDetailService;
import com.pelvovex.service.watchDogs.contract.monkey.MoDbActualService;
import com.pelvovex.service.watchDogs.contract.monkey.MoResourceService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaDataSourceService;
import com.pelvovex.service.watchDogs.data.model.MoDbActual;
import com.pelvovex.service.watchDogs.data.model.MoDbActualDetail;
import com.pelvovex.service.watchDogs.data.model.MoResource;
import com.pelvovex.service.watchDogs.data.model.RaConfig;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailCheckSecondPortReturnVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailCheckSecondReturnVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailCheckSecondVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailConfigFileVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailConfigResourceVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailSaveConfigVO;
import com.pelvovex.service.watchDogs.mapper.mbg.MoDbActualDetailMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RaConfigMapper;
import com.pelvovex.service.watchDogs.service.monkey.ssh.SshFactory;
import com.pelvovex.service.watchDogs.service.monkey.ssh.SshService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang.StringUtils;
import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class MoDbActualDetailServiceImpl extends GenericServiceImpl<MoDbActualDetail, Long, MoDbActualDetailMapper> implements MoDbActualDetailService {


    /**
     * Used for lookups by primary key or by clientId, and for counting detail rows that already
     * hold a port on a resource.
     */
    @Autowired
    private MoDbActualDetailMapper moDbActualDetailMapper;
    @Resource
    private RaConfigMapper raConfigMapper;
    @Resource
    private RaDataSourceService raDataSourceService;
    @Autowired
    private MoDbActualService moDbActualService;
    @Autowired
    private MoResourceService resourceService;

    /**
     * Falls back to the relative directory "file" under the process working directory when the
     * file_path row is missing or its value is empty. Otherwise the configured value is used as
     * given, so a value of "/data/wd" makes the SETUP files live under /data/wd/<hubId>/SETUP.
     */
    private String getLocalFilePath() {
        //获取本地临时目录配置
        String localFilePath = "file";
        // The probe object carries only configKey, so the row is chosen by that key alone.
        RaConfig raConfigDB = raConfigMapper.selectOne(new RaConfig().setConfigKey("file_path"));
        if (raConfigDB == null || StringUtils.isEmpty(raConfigDB.getConfigValue())) {
        } else {
            localFilePath = raConfigDB.getConfigValue();
        }
        return localFilePath;
    }

    /**
     * Returns a map from each of the five fixed INI names to its text, read as UTF-8. For example,
     * dbHubId 7 with the default root reads file/7/SETUP/xugu.ini. Any IOException is rethrown as
     * a RuntimeException that keeps only the message, so one unreadable file fails the whole call
     * and no partial map is returned.
     */
    @Override
    public ResultResponse<?> getConfigFileContent(Long dbHubId) {
        Map<String,String> resultMap = Maps.newHashMap();
        String localFilePath = getLocalFilePath();
        //readFileContent
        List<String> list = Arrays.asList("mount.ini", "trust.ini", "types.ini", "xugu.ini", "datafile.ini");
        for (String fileName : list) {
            try {
                File file = new File(localFilePath + File.separator + dbHubId + File.separator + "SETUP" + File.separator + fileName);
                // Only existence is tested here; a file that exists but cannot be read still
                // reaches readAllBytes and ends in the catch below.
                if (file.exists()) {
                    byte[] bytes = Files.readAllBytes(Paths.get(localFilePath + File.separator + dbHubId + File.separator + "SETUP" + File.separator + fileName));
                    String content = new String(bytes, "UTF-8");
                    resultMap.put(fileName, content);
                } else {
                    // Any of the five names that has no local file, not only datafile.ini, gets
                    // this same default listing of five data files and five temp files.
                    String s = "#DATA_FILES\n"
                            + "/DATA1/DBDATA1.DBF\n"
                            + "/DATA2/DBDATA2.DBF\n"
                            + "/DATA3/DBDATA3.DBF\n"
                            + "/DATA4/DBDATA4.DBF\n"
                            + "/DATA5/DBDATA5.DBF\n"
                            + "#TEMP_FILES\n"
                            + "/TEMP1/TEMP1.DBF\n"
                            + "/TEMP2/TEMP2.DBF\n"
                            + "/TEMP3/TEMP3.DBF\n"
                            + "/TEMP4/TEMP4.DBF\n"
                            + "/TEMP5/TEMP5.DBF";
                    resultMap.put(fileName, s);
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException(e.getMessage());
            }
        }
        return ResultResponse.success(resultMap);
    }

    /**
     * Steps run in a fixed order: load the detail row, load its resource, validate the file name,
     * connect, write a temp file, upload it, then clean up. Every early exit returns a failed
     * response and writes a log entry under UPDATE_INI_SETUP for the current thread's user. The
     * remote target is detail.address + "/SETUP" + "/" + fileName.
     */
    @Override
    public ResultResponse<?> saveConfigFileContent(ActualDetailSaveConfigVO vo) {
        SFTPUtil sftpUtil = null;
        ResourceEnum.ActionType actionType = ResourceEnum.ActionType.UPDATE_INI_SETUP;
        Long detailId = vo.getActualDetailId();
        MoDbActualDetail detail = moDbActualDetailMapper.selectByPrimaryKey(detailId);
        if (detail == null) {
            // No actual id is known yet at this point, so the entry is logged with a null actual
            // id.
            LogMoUtil.error("资源查询为空，detailId:"+detailId,
                    null,
                    actionType,
                    UserThreadLocal.get());
            return ResultResponse.failed("节点查询为空，detailId:"+detailId);
        }
        Long resourceId = detail.getResourceId();
        MoResource moResource = resourceService.selectByPrimaryKey(resourceId);
        if (moResource == null) {
            LogMoUtil.error("资源查询为空，resourceId:"+resourceId,
                    detail.getActualId(),
                    actionType,
                    UserThreadLocal.get());
            return ResultResponse.failed("资源查询为空，resourceId:"+resourceId);
        }
        isWindows(moResource);
        // Validation happens before any connection is opened, so a name such as "../x" is rejected
        // before it can reach the remote path built from dbPath/SETUP.
        if (!isPlainFileName(vo.getFileName())) {
            LogMoUtil.error("文件名不合法，fileName:"+vo.getFileName(),
                    detail.getActualId(),
                    actionType,
                    UserThreadLocal.get());
            return ResultResponse.failed("文件名不合法，fileName:"+vo.getFileName());
        }
        try {
            LogMoUtil.info("尝试连接SFTP，IP："+moResource.getUrl()+",Port:"+moResource.getPort(),
                    detail.getActualId(),
                    actionType,
                    UserThreadLocal.get());
            sftpUtil = new SFTPUtil(moResource.getUrl(), moResource.getPort(), moResource.getUserName(), moResource.getUserPassword());
            LogMoUtil.info("连接SFTP成功，IP："+moResource.getUrl()+",Port:"+moResource.getPort(),
                    detail.getActualId(),
                    actionType,
                    UserThreadLocal.get());
            String dbPath = detail.getAddress();
            String fileName = vo.getFileName();

            //写入临时文件
            String filePath = "tmp" + File.separator + System.currentTimeMillis() + fileName;
            File file = new File(filePath);
            LogMoUtil.info("尝试创建临时文件，path："+filePath,
                    detail.getActualId(),
                    actionType,
                    UserThreadLocal.get());
            file.createNewFile();
            LogMoUtil.info("创建临时文件成功，path："+filePath,
                    detail.getActualId(),
                    actionType,
                    UserThreadLocal.get());

            String content = vo.getContent();
            LogMoUtil.info("尝试将文件内容转字符集，charset："+moResource.getCharset(),
                    detail.getActualId(),
                    actionType,
                    UserThreadLocal.get());

            content = new String(content.getBytes(), "UTF-8");

            LogMoUtil.info("尝试将文件内容写入临时文件，path："+filePath,
                    detail.getActualId(),
                    actionType,
                    UserThreadLocal.get());
            // The upload reads back what is on disk, so the content must be fully written to the
            // temp file before the stream is opened below.
            FileUtils.strWriteIntoFile(content, filePath);
            LogMoUtil.info("文件内容写入临时文件成功，path："+filePath,
                    detail.getActualId(),
                    actionType,
                    UserThreadLocal.get());
            InputStream inputStream = Files.newInputStream(file.toPath());
            LogMoUtil.info("尝试上传文件到资源服务器，file："+fileName +",服务器路径:" + dbPath,
                    detail.getActualId(),
                    actionType,
                    UserThreadLocal.get());
            // The last argument is true only when the resource's operating-system code equals the
            // Windows code. Both values are unboxed with intValue so that the comparison is
            // numeric rather than a comparison of Integer references.
            sftpUtil.uploadFile(inputStream, dbPath + "/SETUP", fileName,
                    moResource.getOperatSystem().intValue() == ResourceEnum.System.WINDOWS.getCode().intValue());
            LogMoUtil.info("上传文件到资源服务器成功，file："+fileName +",服务器路径:" + dbPath,
                    detail.getActualId(),
                    actionType,
                    UserThreadLocal.get());
            inputStream.close();
            file.delete();
            LogMoUtil.info("已删除临时文件，file："+fileName,
                    detail.getActualId(),
                    actionType,
                    UserThreadLocal.get());
        } catch (IOException e) {
            // Covers local file work: creating the temp file, writing it and opening the stream.
            e.printStackTrace();
            LogMoUtil.error("本地临时文件创建失败，msg："+e.getMessage()+",trace:"+ e.getStackTrace(),
                    detail.getActualId(),
                    actionType,
                    UserThreadLocal.get());
            return ResultResponse.failed("本地临时文件创建失败");
        } catch (SftpException e) {
            // SftpException is not an IOException, so upload failures land here and are reported
            // with a hint that the remote path must exist.
            e.printStackTrace();
            LogMoUtil.error("SFTP上传文件失败，msg："+e.getMessage()+",trace:"+ e.getStackTrace(),
                    detail.getActualId(),
                    actionType,
                    UserThreadLocal.get());
            return ResultResponse.failed("SFTP上传文件失败，请确认路径存在");
        } catch (Exception e) {
            // Catches everything else, including anything thrown while the SFTPUtil is being
            // built; the response reports this as a connection failure.
            e.printStackTrace();
            LogMoUtil.error("资源服务器连接失败，msg："+e.getMessage()+",trace:"+ e.getStackTrace(),
                    detail.getActualId(),
                    actionType,
                    UserThreadLocal.get());
            return ResultResponse.failed("资源服务器连接失败");
        } finally {
            // The SFTP session is closed on every path. It is still null when the failure happened
            // before the constructor returned.
            if (sftpUtil != null) {
                sftpUtil.close();
            }
        }
        LogMoUtil.info("保存文件方法结束",
                detail.getActualId(),
                actionType,
                UserThreadLocal.get());
        return ResultResponse.success();
    }

    /**
     * Rejects any name that contains a forward or back slash, and the bare names "." and "..". For
     * example, "xugu.ini" passes, while "SETUP/xugu.ini" and ".." fail.
     */
    private static boolean isPlainFileName(String fileName) {
        if (fileName == null) {
            return true;
        }
        return !fileName.contains("/") && !fileName.contains("\\")
                && !".".equals(fileName) && !"..".equals(fileName);
    }

    /**
     * Pre-checks a planned deployment node by node. For each node it takes the database port from
     * that node's xugu.ini content and its cluster port from the clusterIpAndPort string. It also
     * decides whether the node roles form a valid cluster. The method returns early with a failed
     * response on a missing resource, a missing xugu.ini, a port above 65535, or a cluster string
     * without a port. The finally block closes the node's SSH session on every early return inside
     * the try.
     */
    @Override
    public ResultResponse<?> checkSecond(ActualDetailCheckSecondVO vo) {
        ActualDetailCheckSecondReturnVO returnVO = new ActualDetailCheckSecondReturnVO();
        List<ActualDetailCheckSecondPortReturnVO> list = Lists.newArrayList();
        returnVO.setPortResultVOList(list);
        //校验端口是否重复
        returnVO.setPortRepeatCheckResult(Boolean.TRUE);
        List<ActualDetailConfigResourceVO> configResourceVOList = vo.getConfigResourceVOList();
        // Keys are "resourceId port" strings. For example, two nodes on resource 3 that both use
        // port 5138 both produce "3 5138", and the second one marks a repeat. The same port on
        // different resources does not count as a repeat.
        Map<String, Integer> map = new HashMap<>(2);
        // Keyed by the raw clusterIpAndPort string across all resources, so two nodes with
        // identical strings count as a repeat. The stored node number is not used for the check.
        Map<String, Integer> mapSec = new HashMap<>(2);
        for (ActualDetailConfigResourceVO configResourceVO : configResourceVOList) {
            // 校验端口是否占用,在数据库里和资源服务器上都查询
            Long resourceId = configResourceVO.getResourceId();
            MoResource moResource = resourceService.selectByPrimaryKey(resourceId);
            if (moResource == null) {
                return ResultResponse.failed("资源查询为空,resourceId:"+resourceId);
            }
            //连接资源服务器
            SshService sshService = SshFactory.newInstance(moResource);
            Boolean clusterPortCheck = Boolean.FALSE;
            Boolean dbPortResult;
            try {
                //拿到数据库端口
                List<ActualDetailConfigFileVO> configFileVOList = configResourceVO.getConfigFileVOList();
                List<ActualDetailConfigFileVO> xuguINIFile = configFileVOList.stream().filter(item -> "xugu.ini".equals(item.getFileName())).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(xuguINIFile)) {
                    return ResultResponse.failed("请传入xugu.ini文件");
                }
                ActualDetailConfigFileVO configFileVO = xuguINIFile.get(0);
                String content = configFileVO.getContent();
                // A value that Integer.valueOf cannot parse throws NumberFormatException out of
                // this method, after the finally block has closed the session.
                Integer port = Integer.valueOf(getPortByContent(content));
                // Only the upper bound is checked here; zero or negative values pass through.
                if (65535 < port) {
                    return ResultResponse.failed("数据库端口大于65535，当前:"+port);
                }
                //如果前面还是true，那么会进入判断，否则直接跳过判断，如果满足check出问题的话就变更
                if (returnVO.getPortRepeatCheckResult()) {
                    //同资源服然后就是比较端口号
                    if ((map.get(resourceId + " " + port) != null) && map.get(resourceId + " " + port).intValue() == port.intValue()) {
                        returnVO.setPortRepeatCheckResult(Boolean.FALSE);
                    }
                    map.put(resourceId + " " + port, port);

                    //分别校验集群配置(ip+port校验)
                    if (mapSec.get(configResourceVO.getClusterIpAndPort()) != null) {
                        returnVO.setPortRepeatCheckResult(Boolean.FALSE);
                    }
                    mapSec.put(configResourceVO.getClusterIpAndPort(), configResourceVO.getNodeNum());
                }


                //拿到端口,做校验
                MoDbActualDetail detail = new MoDbActualDetail();
                detail.setPort(String.valueOf(port));
                detail.setResourceId(resourceId);
                // The probe matches on port and resourceId. Any stored detail row already holding
                // that port on this resource counts as in use without asking the host. Only when
                // no row exists is the port probed live over SSH.
                Integer count = moDbActualDetailMapper.selectCount(detail);
                if (count > 0) {
                    dbPortResult = Boolean.TRUE;
                } else {
                    dbPortResult = sshService.porterInUse(port);
                }
                //拿到集群端口
                String clusterIpAndPort = configResourceVO.getClusterIpAndPort();
                if (StringUtils.isNotEmpty(clusterIpAndPort)) {
                    // Only the second colon-separated part is used. For example, "host:5139" gives
                    // cluster port 5139, and anything after a second colon is ignored. A string
                    // without a colon fails the whole check.
                    String[] split = clusterIpAndPort.split(":");
                    if (split.length < 2) {
                        return ResultResponse.failed("节点:"+configResourceVO.getNodeNum()+"请输入正确的集群cluster的IP和端口");
                    }
                    Integer clusterPort = Integer.valueOf(split[1]);
                    //再次校验集群端口不同资源不用看
                    clusterPortCheck = sshService.porterInUse(clusterPort);
                }
            } finally {
                sshService.close();
            }

            // The result flags are inverted from the probes: true means the port is free.
            // clientPortResult is always reported as true.
            list.add(ActualDetailCheckSecondPortReturnVO.builder()
                    .clusterPortResult(Boolean.valueOf(!clusterPortCheck))
                    .nodeNum(configResourceVO.getNodeNum())
                    .resourceId(configResourceVO.getResourceId())
                    .clientPortResult(Boolean.TRUE)
                    .dbPortResult(!dbPortResult).build());
        }

        // 最后判断下是什么集群
        if (configResourceVOList.size() > 1) {
            List<String> roleStrList = vo.getConfigResourceVOList().stream().map(ActualDetailConfigResourceVO::getRoleStr).collect(Collectors.toList());
            Integer masterCount = 0;
            Integer saveCount = 0;
            Integer queryCount = 0;
            Integer workCount = 0;
            StringBuilder errorMsg = new StringBuilder();
            for (String roleStr : roleStrList) {
                if (roleStr.contains("M")) {
                    masterCount++;
                }
                if (roleStr.contains("S")) {
                    saveCount++;
                }
                if (roleStr.contains("Q")) {
                    queryCount++;
                }
                if (roleStr.contains("W")) {
                    workCount++;
                }
            }

            if (masterCount != 2) {
                errorMsg.append("主节点数量不为2;");
            }
            if (saveCount < 1) {
                errorMsg.append("存储节点数量小于1;");
            }
            if (workCount < 1) {
                errorMsg.append("工作节点数量小于1;");
            }
            if (queryCount < 1) {
                errorMsg.append("查询节点数量小于1;");
            }
            returnVO.setClusterErrorMsg(errorMsg.toString());
            returnVO.setClusterResult(StringUtils.isNotEmpty(errorMsg.toString()) ? Boolean.FALSE : Boolean.TRUE);
        } else {
            //如果单机
            returnVO.setClusterResult(Boolean.TRUE );
        }

        return ResultResponse.success(returnVO);
    }

    /**
     * Finds the detail row whose clientId equals hubId, then its parent instance. It returns their
     * ids, the instance name, the node's myNid and its address under fixed upper-case keys. A
     * missing detail or a missing parent gives a failed response.
     */
    @Override
    public ResultResponse<?> getActualIdOrNodeIdOrMyNid(String hubId) {
        MoDbActualDetail detail = new MoDbActualDetail();
        detail.setClientId(hubId);
        MoDbActualDetail moDbActualDetail = moDbActualDetailMapper.selectOne(detail);
        if (moDbActualDetail == null) {
            return ResultResponse.failed("节点查询为空,hubId:"+hubId);
        }
        Map<String,String> resultMap = new HashMap<>(16);
        MoDbActual moDbActual = moDbActualService.selectByPrimaryKey(moDbActualDetail.getActualId());
        if (moDbActual ==null){
            return ResultResponse.failed("实力查询为空,hubId:"+hubId);
        }
        resultMap.put("ACTUAL_ID", moDbActualDetail.getActualId().toString());
        resultMap.put("ACTUAL_NAME", moDbActual.getName());
        resultMap.put("NODE_ID", moDbActualDetail.getId().toString());
        resultMap.put("MY_NID", moDbActualDetail.getMyNid());
        resultMap.put("ADDRESS", moDbActualDetail.getAddress());
        return ResultResponse.success(resultMap);
    }

    /**
     * Resolves the detail row by clientId and returns the data source record it links to through
     * dataSourceId. The response fails only when no detail row matches.
     */
    @Override
    public ResultResponse<?> getDbInfo(String hubId) {
        MoDbActualDetail detail = new MoDbActualDetail();
        detail.setClientId(hubId);
        MoDbActualDetail moDbActualDetail = moDbActualDetailMapper.selectOne(detail);
        if (moDbActualDetail != null) {
            RaDataSource raDataSource = raDataSourceService.selectByPrimaryKey(moDbActualDetail.getDataSourceId());
            return ResultResponse.success(raDataSource);
        }
        return ResultResponse.failed("detail查询为空");
    }

}
