/*
 * Reads and manages the license of a database instance by sending license statements over a pooled
 * JDBC connection and by uploading a license file over SFTP. Each query method first asks
 * MoDbActualDetailService for a usable node id of the instance. It then gets that node's DbPool
 * from DbPoolManager, runs one or more statements, and in a finally block closes each statement
 * before the connection. Expected problems, such as no usable node or an empty result, come back
 * as ResultResponse.failed, while SQL and interrupt errors are rethrown unchecked.
 * updateLicenseFile writes license.dat into the node's BIN directory, which is the file that
 * reloadCFG's failure message names.
 */
package com.pelvovex.service.watchDogs.service.monkey;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.type.ResourceEnum;
import com.pelvovex.service.watchDogs.common.util.SFTPUtil;
import com.pelvovex.service.watchDogs.contract.monkey.MoDLicenseService;
import com.pelvovex.service.watchDogs.contract.monkey.MoDbActualDetailService;
import com.pelvovex.service.watchDogs.contract.monkey.MoDbActualService;
import com.pelvovex.service.watchDogs.data.model.MoDbActualDetail;
import com.pelvovex.service.watchDogs.data.model.MoResource;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.license.ActualDetailLicenseAllInfoReturnVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.audit.MoLicenseInfoDO;
import com.pelvovex.service.watchDogs.mapper.mbg.MoLicenseMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MoResourceMapper;
import com.pelvovex.service.watchDogs.service.config.db.DbPool;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;
import com.pelvovex.service.watchDogs.service.config.db.PoolConnection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.compress.utils.Lists;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class MoDLicenseServiceImpl implements MoDLicenseService {
    private static final Logger log = LoggerFactory.getLogger(MoDLicenseServiceImpl.class);

    @Resource
    private MoLicenseMapper moLicenseMapper;

    @Resource
    private MoDbActualDetailService moDbActualDetailService;

    @Resource
    private MoDbActualService moDbActualService;

    @Resource
    private MoResourceMapper moResourceMapper;

    @Override
    public ResultResponse<?> getLicenseInfo(Long actualId) {
        PoolConnection connection = null;
        Statement statement = null;
        List<MoLicenseInfoDO> reList = Lists.newArrayList();

        try{
            // 目前可用节点
            Long raDataResourceId = moDbActualDetailService.getAbleConnIdById(actualId);
            if (raDataResourceId == null) {
                return ResultResponse.failed("该实例没有可用节点");
            }

            DbPool dbPool = DbPoolManager.getDbPool(raDataResourceId);
            connection = dbPool.getConnection();
            statement = connection.createStatement();
            log.warn("准备查询info");
            String infoSql = "show license_info";
            ResultSet resultSet = statement.executeQuery(infoSql);
            while(resultSet.next()){
                String name = resultSet.getString("NAME");
                String value = resultSet.getString("VALUE");
                String descri = resultSet.getString("DESCRI");
                reList.add(MoLicenseInfoDO.builder().name(name).value(value).descri(descri).build());
            }
            log.warn("查询info完毕");

        } catch (SQLException e) {
            e.printStackTrace();
            log.error("查询license信息时，处理ResultSet异常,msg:{},trace:{}", e.getMessage(), e.getStackTrace());
            // The SQLException is kept as the cause, so callers get its full stack trace.
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            log.error("线程池中断异常,msg:{},trace:{}", e.getMessage(), e.getStackTrace());
            // For interrupts only the message is carried into the RuntimeException; the original
            // exception is not attached as its cause.
            throw new RuntimeException(e.getMessage());
        } finally {
            log.warn("开始尝试关闭statement");
            // The statement is closed before the connection it came from. A failure while closing
            // throws out of finally, which replaces any earlier exception or return value and
            // skips closing the connection.
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e.getMessage());
                }
            }
            log.warn("开始尝试关闭conn");
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e.getMessage());
                }
            }
        }

        return ResultResponse.success(reList);
    }

    @Override
    public ResultResponse<?> getLicenseAllInfo(Long actualId) {
        PoolConnection connection = null;
        Statement statementInfo = null;
        Statement statementType = null;
        Statement statementDays = null;
        List<MoLicenseInfoDO> reList = Lists.newArrayList();
        // These defaults never reach the success response, because an empty type or days result
        // returns failed first.
        String typeStr = "";
        Integer expireNumber = null;

        try{
            // 目前可用节点
            Long raDataResourceId = moDbActualDetailService.getAbleConnIdById(actualId);
            if (raDataResourceId == null) {
                return ResultResponse.failed("该实例没有可用节点");
            }

            DbPool dbPool = DbPoolManager.getDbPool(raDataResourceId);
            connection = dbPool.getConnection();
            // Each query gets its own Statement, so each ResultSet has its own statement. Each
            // statement is closed as soon as its rows are read, which also closes that ResultSet.
            statementInfo = connection.createStatement();
            statementType = connection.createStatement();
            statementDays = connection.createStatement();
            log.warn("准备查询info");
            String infoSql = "show license_info";
            ResultSet resultSetInfo = statementInfo.executeQuery(infoSql);
            while(resultSetInfo.next()){
                String name = resultSetInfo.getString("NAME");
                String value = resultSetInfo.getString("VALUE");
                String descri = resultSetInfo.getString("DESCRI");
                reList.add(MoLicenseInfoDO.builder().name(name).value(value).descri(descri).build());
            }
            statementInfo.close();
            log.warn("查询info完毕");
            // 查询版本等级
            ResultSet resultSetType = statementType.executeQuery("show license_type");
            // Only the first column of the first row is used, and any extra rows are ignored.
            if(resultSetType.next()){
                typeStr = resultSetType.getString(1);
            }
            else {
                return ResultResponse.failed("版本类型未查询到任何数据");
            }
            statementType.close();
            log.warn("查询type完毕，typeStr：" + typeStr);
            // 查询过期时间天数
            ResultSet resultSetDays= statementDays.executeQuery("select get_license_remain_days()");
            if(resultSetDays.next()){
                // getInt returns 0 for an SQL NULL, so a NULL day count shows up as expireNumber 0
                // rather than null.
                expireNumber = resultSetDays.getInt(1);
            }
            else {
                return ResultResponse.failed("过期时间未查询到任何数据");
            }
            statementDays.close();
            log.warn("查询expireNumber完毕，expireNumber：" + expireNumber);
        } catch (SQLException e) {
            e.printStackTrace();
            log.error("查询license信息时，处理ResultSet异常,msg:{},trace:{}", e.getMessage(), e.getStackTrace());
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            log.error("线程池中断异常,msg:{},trace:{}", e.getMessage(), e.getStackTrace());
            throw new RuntimeException(e.getMessage());
        } finally {
            log.warn("开始尝试关闭statement");
            // Statements already closed in the try block are closed again here, which has no
            // effect under JDBC. This pass matters for statements left open by an early return or
            // an exception.
            if (statementInfo != null) {
                try {
                    statementInfo.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e.getMessage());
                }
            }
            if (statementType != null) {
                try {
                    statementType.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e.getMessage());
                }
            }
            if (statementDays != null) {
                try {
                    statementDays.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e.getMessage());
                }
            }
            log.warn("开始尝试关闭conn");
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e.getMessage());
                }
            }
            log.warn("关闭conn结束");
        }

        return ResultResponse.success(ActualDetailLicenseAllInfoReturnVO.builder().editionName(typeStr).expireNumber(expireNumber).infoList(reList).build());
    }

    @Override
    public ResultResponse<?> getLicenseType(Long actualId) {
        PoolConnection connection = null;
        Statement statement = null;

        try{
            // 目前可用节点
            Long raDataResourceId = moDbActualDetailService.getAbleConnIdById(actualId);
            if (raDataResourceId == null) {
                return ResultResponse.failed("该实例没有可用节点");
            }

            DbPool dbPool = DbPoolManager.getDbPool(raDataResourceId);
            connection = dbPool.getConnection();
            statement = connection.createStatement();
            // 查询版本等级
            ResultSet resultSet = statement.executeQuery("show license_type");
            if (!resultSet.next()) {
                return ResultResponse.failed("版本类型未查询到任何数据");
            }
            String typeStr = resultSet.getString(1);

            return ResultResponse.success(typeStr);

        } catch (SQLException e) {
            e.printStackTrace();
            log.error("查询license版本时，处理ResultSet异常,msg:{},trace:{}", e.getMessage(), e.getStackTrace());
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            log.error("线程池中断异常,msg:{},trace:{}", e.getMessage(), e.getStackTrace());
            throw new RuntimeException(e.getMessage());
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e.getMessage());
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e.getMessage());
                }
            }
        }
    }


    @Override
    public ResultResponse<?> getLicenseExpireNumber(Long actualId) {
        PoolConnection connection = null;
        Statement statement = null;

        try{
            // 目前可用节点
            Long raDataResourceId = moDbActualDetailService.getAbleConnIdById(actualId);
            if (raDataResourceId == null) {
                return ResultResponse.failed("该实例没有可用节点");
            }

            DbPool dbPool = DbPoolManager.getDbPool(raDataResourceId);
            connection = dbPool.getConnection();
            statement = connection.createStatement();
            // 查询过期时间天数
            ResultSet resultSet = statement.executeQuery("select get_license_remain_days()");
            if(resultSet.next()){
                Integer expireNumber = resultSet.getInt(1);
                return ResultResponse.success(expireNumber);
            }
            else {
                return ResultResponse.failed("未查询到任何数据");
            }

        } catch (SQLException e) {
            e.printStackTrace();
            log.error("查询license过期天数时，处理ResultSet异常,msg:{},trace:{}", e.getMessage(), e.getStackTrace());
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            log.error("线程池中断异常,msg:{},trace:{}", e.getMessage(), e.getStackTrace());
            throw new RuntimeException(e.getMessage());
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e.getMessage());
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e.getMessage());
                }
            }
        }
    }

    @Override
    public ResultResponse<?> updateLicenseFile(Long actualDetailId, Object file) {
        if (file instanceof MultipartFile) {
            MultipartFile fileSec = (MultipartFile) file;
            // actualDetailId must name an existing detail whose resource also exists, because both
            // lookups are dereferenced without a null check.
            MoDbActualDetail detail = moDbActualDetailService.selectByPrimaryKey(actualDetailId);
            MoResource moResource = moResourceMapper.selectByPrimaryKey(detail.getResourceId());

            SFTPUtil sftpUtil;
            try {
                // Any exception while opening the SFTP session becomes a failed response. No
                // SFTPUtil exists at that point, so there is nothing to close.
                sftpUtil = new SFTPUtil(moResource.getUrl(), moResource.getPort(), moResource.getUserName(), moResource.getUserPassword());
            } catch (Exception e) {
                log.error("资源服务器连接失败，resourceId:{}", moResource.getId());
                return ResultResponse.failed("资源服务器连接失败");
            }

            Boolean isWindows = isWindows(moResource);
            // The target directory is address, then separator, then BIN. For example, with address
            // /opt/db and a separator of /, the file lands at /opt/db/BIN/license.dat.
            String filePath = detail.getAddress()+MoDbActualDetailServiceImpl.getSeparator(moResource)+"BIN";

            try {
                // The isWindows flag from the resource's operating system code is passed to
                // uploadFile together with the path.
                sftpUtil.uploadFile(fileSec.getInputStream(), filePath, "license.dat", isWindows);
            } catch (Exception e) {
                e.printStackTrace();
                log.error("SFTP上传文件失败,fileName:{},IP:{},path:{}", fileSec.getOriginalFilename(), moResource.getUrl(), filePath);
                return ResultResponse.failed("SFTP上传文件失败");
            } finally {
                // The SFTP session is closed whether the upload succeeds or fails.
                sftpUtil.close();
            }
        } else {
            return ResultResponse.failed("文件file格式转换错误");
        }

        return ResultResponse.success("上传License成功");
    }

    @Override
    public ResultResponse<?> reloadCFG(Long actualId){
        PoolConnection connection = null;
        Statement statement = null;

        try {
            // 目前可用节点
            Long raDataResourceId = moDbActualDetailService.getAbleConnIdById(actualId);
            if (raDataResourceId == null) {
                return ResultResponse.failed("该实例没有可用节点");
            }

            DbPool dbPool = DbPoolManager.getDbPool(raDataResourceId);
            connection = dbPool.getConnection();
            statement = connection.createStatement();
            ResultSet resultSet = statement.executeQuery("select reload_license();");
            if (resultSet.next()){
                if ("license not found".equals(resultSet.getString(1))){
                    return ResultResponse.failed("数据库的BIN目录下根本就没有license.dat文件！或 license.dat文件内容有误！");
                }
            }else {
                // An empty result is thrown here and caught just below, so it ends as the same
                // generic failed response as any SQL or interrupt error.
                throw new RuntimeException("执行select reload_license();报错");
            }
        }catch (Exception e){
            e.printStackTrace();
            log.error("执行select reload_license();报错");
            return ResultResponse.failed("执行select reload_license();报错");
        }finally {
            // Close failures still propagate as RuntimeException, because they happen outside the
            // catch above.
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e.getMessage());
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e.getMessage());
                }
            }
        }
        return ResultResponse.success();
    }
    /**
     * Compares operatSystem with the WINDOWS code by int value, so two distinct Integer objects
     * with equal values still match. operatSystem must not be null, since unboxing null throws.
     */
    private Boolean isWindows(MoResource moResource) {
        return moResource.getOperatSystem().intValue() == ResourceEnum.System.WINDOWS.getCode().intValue();
    }
}
