/*
 * Manages stored database connection records: it creates, updates, deletes, lists and tests them.
 * Create and update accept only a database type and version pair listed in ProductTypeEnum and a
 * connection name not already used by the same creator. Both then resolve a driver jar through
 * RaDriverLoadService and store its absolute path on the row. Connection tests build a DataSource,
 * from request fields or from HoMetaDataService for a stored id, and return the database version
 * read through HoMetaDataSourceServiceImpl. Each method that returns rows replaces their passwords
 * with a fixed placeholder, and update also calls a reload endpoint on each monitoring client tied
 * to the data source.
 */
package com.pelvovex.service.watchDogs.service.rabbit;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.exception.ServiceException;
import com.pelvovex.service.watchDogs.common.type.ProductTypeEnum;
import com.pelvovex.service.watchDogs.common.type.RequestCodeEnum;
import com.pelvovex.service.watchDogs.common.util.HttpUtils;
import com.pelvovex.service.watchDogs.common.util.PageResult;
import com.pelvovex.service.watchDogs.common.util.UserThreadLocal;
import com.pelvovex.service.watchDogs.contract.horse.HoJobService;
import com.pelvovex.service.watchDogs.contract.horse.HoMetaDataService;
import com.pelvovex.service.watchDogs.contract.horse.HoMetaDataSourceService;
import com.pelvovex.service.watchDogs.contract.monkey.MoDbActualDetailService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaDataSourceService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaUserService;
import com.pelvovex.service.watchDogs.data.model.ExpJobQuest;
import com.pelvovex.service.watchDogs.data.model.HoJob;
import com.pelvovex.service.watchDogs.data.model.MoDbActualDetail;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.data.model.RaUser;
import com.pelvovex.service.watchDogs.data.vo.rabbit.DataSourceCreateVO;
import com.pelvovex.service.watchDogs.data.vo.rabbit.DataSourceUpdateVO;
import com.pelvovex.service.watchDogs.data.vo.rabbit.connect.ConnectionGetVo;
import com.pelvovex.service.watchDogs.data.vo.rabbit.connect.ConnectionReqVo;
import com.pelvovex.service.watchDogs.data.vo.rabbit.link.DbClientVO;
import com.pelvovex.service.watchDogs.mapper.custom.RaDataSourceCustomMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.ExpJobQuestMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MoDbActualDetailMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MoResourceMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RaDataSourceMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RaUserMapper;
import com.pelvovex.service.watchDogs.service.config.DriverConfig;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;
import com.pelvovex.service.watchDogs.service.horse.HoMetaDataSourceServiceImpl;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class RaDataSourceServiceImpl extends GenericServiceImpl<RaDataSource, Long, RaDataSourceMapper> implements RaDataSourceService {
    private static final Logger log = LoggerFactory.getLogger(RaDataSourceServiceImpl.class);

    @Override
    public RaDataSourceMapper getGenericMapper() {
        return raDataSourceMapper;
    }

    /**
     * Maps a database type and driver version to a driver jar File; create, update and preTest all
     * use the absolute path of that file.
     */
    @Resource
    private RaDriverLoadService raDriverLoadService;
    @Autowired
    private ServletWebServerApplicationContext webServerAppCtxt;
    @Resource
    private RaDataSourceMapper raDataSourceMapper;
    @Resource
    private RaUserMapper raUserMapper;
    @Resource
    private RaDataSourceCustomMapper raDataSourceCustomMapper;
    @Resource
    private HoMetaDataService hoMetaDataService;

    @Resource
    private DriverConfig driverConfig;
    @Resource
    private MoDbActualDetailService moDbActualDetailService;
    @Resource
    private MoDbActualDetailMapper moDbActualDetailMapper;
    @Resource
    private RaUserService raUserService;
    @Resource
    private MoResourceMapper moResourceMapper;
    @Resource
    @Lazy
    private HoJobService hoJobService;
    @Resource
    @Lazy
    private ExpJobQuestMapper expJobQuestMapper;

    /**
     * The name check is scoped to the user id from UserThreadLocal, so different users can reuse a
     * connection name, while the creator actually stored on the row is the userId argument.
     */
    @Override
    public ResultResponse<?> createConnection(DataSourceCreateVO dataSourceCreateVO, Long userId) {
        RaDataSource source = new RaDataSource();
        source.setCreateId(UserThreadLocal.get());
        source.setConnectionName(dataSourceCreateVO.getConnectionName());
        if (raDataSourceMapper.selectCount(source) > 0) {
            throw new ServiceException("连接名称重复");
        }
        boolean exists = false;
        // Only an exact type and version match passes: a request whose type exists in the enum but
        // with another version is still rejected.
        for (ProductTypeEnum value : ProductTypeEnum.values()) {
            if (value.getType().equals(dataSourceCreateVO.getDatabaseType()) && value.getVersion().equals(dataSourceCreateVO.getVersion())) {
                exists = true;
                break;
            }
        }
        RaDataSource raDataSource = new RaDataSource();
        // Properties are copied before the version check, but nothing is written until the insert,
        // so a rejected request leaves no row behind.
        BeanUtils.copyProperties(dataSourceCreateVO, raDataSource);
        if (!exists) {
            throw new ServiceException("未找到对应的数据库大版本");
        }
        raDataSource.setVersion(dataSourceCreateVO.getVersion());
        raDataSource.setCreateTime(new Date(System.currentTimeMillis()));
        // The driver version here comes from the VO through the property copy above; the jar's
        // absolute path is saved so later pools can load the same driver.
        File driverVersionFile = raDriverLoadService.getVersionDriverFile(dataSourceCreateVO.getDatabaseType(), raDataSource.getDriverVersion());
        raDataSource.setDriverPath(driverVersionFile.getAbsolutePath());
        raDataSource.setCreateId(userId);
        raDataSourceMapper.insert(raDataSource);
        return ResultResponse.success(raDataSource.getId());
    }

    /**
     * Checks the ids in order and stops at the first one that a job uses as source or target, or
     * an import/export quest uses as source, returning a failed response that names that id.
     * Success means none of the ids is referenced. Nothing is deleted here.
     */
    public ResultResponse<?> deleteCheckConnection(ConnectionGetVo ids) {
        for (Long id : ids.getIds()) {
            HoJob hoJob = new HoJob();
            hoJob.setSourceConnectionId(id);
            List<HoJob> jobList = hoJobService.select(hoJob);
            if (CollectionUtil.isNotEmpty(jobList)) {
                return ResultResponse.failed("id:" + id + " 迁移或校验任务存在对该链接的引用，是否确实删除！");
            }
            hoJob = new HoJob();
            hoJob.setTargetConnectionId(id);
            jobList = hoJobService.select(hoJob);
            if (CollectionUtil.isNotEmpty(jobList)) {
                return ResultResponse.failed("id:" + id + " 迁移或校验任务存在对该链接的引用，是否确实删除！");
            }
            ExpJobQuest expJobQuest = new ExpJobQuest();
            expJobQuest.setSourceConnectionId(id);
            List<ExpJobQuest> jobQuestList = expJobQuestMapper.select(expJobQuest);
            if (CollectionUtil.isNotEmpty(jobQuestList)) {
                return ResultResponse.failed("id:" + id + " 导入导出任务存在对该链接的引用，是否确实删除！");
            }
        }
        return ResultResponse.success();
    }

    /**
     * Deletes each id by primary key without any reference check, and the count returned by each
     * delete is ignored.
     */
    public ResultResponse<?> deleteConnection(ConnectionGetVo ids) {
        for (Long id : ids.getIds()) {
            raDataSourceMapper.deleteByPrimaryKey(id);
        }
        return ResultResponse.success();
    }

    public ResultResponse<?> updateConnection(DataSourceUpdateVO dataSourceUpdateVO) {
        boolean exists = false;
        RaDataSource updateDataSource = new RaDataSource();
        for (ProductTypeEnum value : ProductTypeEnum.values()) {
            if (value.getType().equals(dataSourceUpdateVO.getDatabaseType())
                    && value.getVersion().equals(dataSourceUpdateVO.getVersion())) {
                exists = true;
                break;
            }
        }
        if (!exists) {
            throw new ServiceException("未找到对应的数据库大版本");
        }
        // The duplicate probe matches on version, connection name and current user together, so
        // the same name under another version is not found by selectOne.
        updateDataSource.setVersion(dataSourceUpdateVO.getVersion());
        updateDataSource.setConnectionName(dataSourceUpdateVO.getConnectionName());
        updateDataSource.setCreateId(UserThreadLocal.get());
        RaDataSource one = raDataSourceMapper.selectOne(updateDataSource);
        MoDbActualDetail moDbActualDetail = new MoDbActualDetail();
        moDbActualDetail.setDataSourceId(dataSourceUpdateVO.getId());
        // The monitoring clients of this data source are read before the row is updated, and they
        // are notified only after the update has run.
        List<DbClientVO> moDbActualDetailList = moDbActualDetailMapper.selectByMoResource(moDbActualDetail);
        // A match is a conflict only when it belongs to another id, so saving a record under its
        // own unchanged name passes.
        if (ObjectUtil.isNotEmpty(one) && !one.getId().equals(dataSourceUpdateVO.getId())) {
            throw new ServiceException("Duplicate Name " + RequestCodeEnum.DATA_EXIST.getMsg());
        }
        // The VO is copied over the probe, so the update entity carries the VO's id and fields;
        // updateByPrimaryKeySelective then writes only the non-null ones.
        BeanUtils.copyProperties(dataSourceUpdateVO, updateDataSource);
        File driverVersionFile = raDriverLoadService.getVersionDriverFile(dataSourceUpdateVO.getDatabaseType(), dataSourceUpdateVO.getDriverVersion());
        updateDataSource.setDriverPath(driverVersionFile.getAbsolutePath());
        raDataSourceMapper.updateByPrimaryKeySelective(updateDataSource);

        // notify every client monitoring this data source to reload its metrics
        if (CollectionUtil.isNotEmpty(moDbActualDetailList)) {
            // Each client gets a GET on its url and clientPort at /metrics/reload with its
            // clientId. The calls run on a parallel stream, and each response body is only logged.
            moDbActualDetailList.parallelStream().forEach((moDbActualDetailOne) -> {
                String url = "http://" + moDbActualDetailOne.getUrl() + ":" + moDbActualDetailOne.getClientPort() + "/metrics/reload?clientId=" + moDbActualDetailOne.getClientId();
                String s = HttpUtils.get(url);
                log.info("通知完成:{}", s);
            });
        }
        return ResultResponse.success();
    }

    /**
     * Sorting and filter values reach the custom mapper in one map under the keys column, order,
     * selectType and selectName; PageResult.getPageInfo then pages the list that mapper returns.
     */
    public ResultResponse<?> getConnectionList(Integer pageNum, Integer pageSize, String column, String order, String selectType, String selectName, Long userId) {
        HashMap<String, Object> queryMap = new HashMap<>();
        queryMap.put("column", column);
        queryMap.put("order", order);
        queryMap.put("selectType", selectType);
        queryMap.put("selectName", selectName);

        PageResult<RaDataSource> pageResult = PageResult.getPageInfo(pageNum, pageSize, raDataSourceCustomMapper.selectListPage(queryMap));
        if (!CollectionUtils.isEmpty(pageResult.getList())) {
          pageResult.getList().forEach(raDataSource -> {
              // The real password never leaves this method; every listed row carries the same
              // placeholder.
              raDataSource.setUserPassword("identification");

              // The creator is looked up once per row by createId, and if no user is found
              // createName stays null.
              RaUser creator = raUserService.selectByPrimaryKey(raDataSource.getCreateId());
              raDataSource.setCreateName(creator != null ? creator.getRaUserName() : null);
          });
        }
        return ResultResponse.success(pageResult);
    }

    /**
     * Tests connection details that have not been saved yet: it resolves the driver jar, gets a
     * pool from DbPoolManager for the given url and credentials, and returns the database version.
     * Any exception, including an unresolvable driver, is logged and returned as a failed response
     * with a prefixed message.
     */
    @Override
    public ResultResponse<?> preTest(ConnectionReqVo connectionReqVo) {
        try {
            File driverVersionFile = raDriverLoadService.getVersionDriverFile(connectionReqVo.getDatabaseType(), connectionReqVo.getDriverVersion());
            String driverPath = driverVersionFile.getAbsolutePath();
            javax.sql.DataSource dataSource = DbPoolManager.getDbPool(driverPath, connectionReqVo.getDriver(), connectionReqVo.getUrl(), connectionReqVo.getUserName(), connectionReqVo.getUserPassword(), connectionReqVo.getDatabaseType(), connectionReqVo.getVersion());
            HoMetaDataSourceService metaDataService = new HoMetaDataSourceServiceImpl(dataSource);
            return ResultResponse.success(metaDataService.getDatabaseVersion());
        } catch (Exception e) {
            log.error("{}", e.getMessage());
            return ResultResponse.failed("校验失败:" + e.getMessage());
        }
    }

    /**
     * Same test for a stored connection: the DataSource comes from hoMetaDataService by id, and a
     * failure returns the exception message without a prefix.
     */
    public ResultResponse<?> test(Long id) {

        try {
            DataSource dataSource = hoMetaDataService.getDataSource(id);
            HoMetaDataSourceService metaDataService = new HoMetaDataSourceServiceImpl(dataSource);
            return ResultResponse.success(metaDataService.getDatabaseVersion());
        } catch (Exception e) {
            log.error("{}", e.getMessage());
            return ResultResponse.failed(e.getMessage());
        }
    }

    public ResultResponse<?> findByDatabaseType(String databaseType) {
        RaDataSource raDataSource = new RaDataSource();
        // A null or empty type leaves the probe unfiltered, so every data source is returned.
        if (null != databaseType && !databaseType.isEmpty()) {
            raDataSource.setDatabaseType(databaseType);
        }
        List<RaDataSource> raDataSourceList = raDataSourceMapper.selectAll(raDataSource);
        if (!CollectionUtils.isEmpty(raDataSourceList)) {
            raDataSourceList.forEach(dataSource -> dataSource.setUserPassword("identification"));
        }
        return ResultResponse.success(raDataSourceList);
    }

    /**
     * An unknown id still gives a success response, with null data.
     */
    public ResultResponse<?> get(Long id) {
        RaDataSource tmp = raDataSourceMapper.selectByPrimaryKey(id);
        if (tmp != null) {
            tmp.setUserPassword("identification");
        }
        return ResultResponse.success(tmp);
    }

    public ResultResponse<?> findMigration(List<String> databaseTypes) {
        // A null or empty list is rejected before any query runs.
        if (CollectionUtil.isEmpty(databaseTypes)) {
            return ResultResponse.failed("databaseTypes不能为空");
        }
        List<RaDataSource> raDataSourceList = raDataSourceCustomMapper.findMigration(databaseTypes);
        // of the XUGUDB data sources only the V11 ones are kept
        if (databaseTypes.contains("XUGUDB")) {
            raDataSourceList = raDataSourceList.stream().filter(dataSource -> {
                if (!"XUGUDB".equals(dataSource.getDatabaseType())) {
                    return true;
                }
                return "V11".equals(dataSource.getVersion());
            }).collect(Collectors.toList());
        }
        if (!CollectionUtils.isEmpty(raDataSourceList)) {
            // Masking happens after filtering, so it touches only the rows actually returned.
            raDataSourceList.forEach(dataSource -> dataSource.setUserPassword("identification"));
        }
        return ResultResponse.success(raDataSourceList);
    }
}
