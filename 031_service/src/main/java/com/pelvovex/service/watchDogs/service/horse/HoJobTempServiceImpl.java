/*
 * Maintains the per-job rows that describe each source object (schema, table, view, procedure,
 * sequence and others) and how it maps to a destination, and checks or creates destination schemas
 * on the job's target connection. Most methods pass the job id and arguments straight to one of
 * the two mappers. The edit methods branch on the buttonType of a JobTmpVo: they rename
 * destination schemas or objects across many rows, or rewrite a single row through a handler
 * chosen by object type, and clear the stored destination DDL after each change. The schema
 * methods resolve the job's target data source, open a connection, delegate to a
 * HoMetaDataSourceServiceImpl built around it, and always close the connection. The status methods
 * write the row's status and push the result over a web socket.
 */
package com.pelvovex.service.watchDogs.service.horse;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.type.BaseEnum;
import com.pelvovex.service.watchDogs.common.type.JobStatusEnum;
import com.pelvovex.service.watchDogs.common.util.StringUtils;
import com.pelvovex.service.watchDogs.contract.horse.HoJobService;
import com.pelvovex.service.watchDogs.contract.horse.HoJobTempService;
import com.pelvovex.service.watchDogs.contract.horse.HoMetaDataService;
import com.pelvovex.service.watchDogs.contract.horse.HoMetaDataSourceService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaDataSourceService;
import com.pelvovex.service.watchDogs.data.common.pojo.ColumnMetaDataPojo;
import com.pelvovex.service.watchDogs.data.common.pojo.ConstraintPojo;
import com.pelvovex.service.watchDogs.data.common.schema.meta.SchemaCheckData;
import com.pelvovex.service.watchDogs.data.model.HoJob;
import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.data.vo.horse.job.JobTmpVo;
import com.pelvovex.service.watchDogs.data.vo.horse.metaData.SchemaListVO;
import com.pelvovex.service.watchDogs.data.vo.horse.task.CreateSchemaListVO;
import com.pelvovex.service.watchDogs.mapper.custom.HoJobTempCustomMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.HoJobTmpMapper;
import com.pelvovex.service.watchDogs.service.horse.websocket.WebSocketUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.MyBatisExceptionTranslator;
import org.mybatis.spring.SqlSessionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

/**
 * Spring service bean; it holds no mutable state of its own, so calls share only what the mappers
 * and the databases behind them hold.
 */
@Service
public class HoJobTempServiceImpl implements HoJobTempService {

    private static final Logger log = LoggerFactory.getLogger(HoJobTempServiceImpl.class);

    /**
     * Carries most of the reads and writes in this class, and every call passes the job id first;
     * batchUpdate gets a separate batch-mode instance of the same mapper interface from its own
     * session.
     */
    @Resource
    private HoJobTempCustomMapper hoJobTempCustomMapper;

    /**
     * Serves the tag, index, partition, copy, count and insert queries, which are mostly passed
     * the job id as well.
     */
    @Resource
    private HoJobTmpMapper hoJobTmpMapper;

    @Autowired
    private HoJobService hoJobService;

    @Autowired
    private RaDataSourceService raDataSourceService;

    @Autowired
    private HoMetaDataService hoMetaDataService;

    /**
     * Used only by batchUpdate, to open a session with the BATCH executor instead of going through
     * the injected mappers.
     */
    @Autowired
    private SqlSessionFactory sqlSessionFactory;
    @Override
    public void createTable(Long jobId) {
        // The order matters: the primary key and the index are added by separate statements that
        // need the table from the first call to exist already.
        hoJobTempCustomMapper.createTable(jobId);
        hoJobTempCustomMapper.alterPK(jobId);
        hoJobTempCustomMapper.alterIndex(jobId);
    }


    @Override
    public HoJobTmp selectById(Long jobId, Long id) {
        return hoJobTempCustomMapper.selectById(jobId, id);
    }
    @Override
    public List<HoJobTmp> selectByParentIdAndType(Long jobId, Long parentId, List<Integer> type){
        return hoJobTempCustomMapper.selectByParentIdAndType(jobId, parentId, type);
    }

    /**
     * Returns every row whose source schema matches, whatever its type; both schema-rename paths
     * use it to find the rows to rewrite.
     */
    public List<HoJobTmp> selectBySrcSchemaName(Long jobId, String srcSchemaName) {
        return hoJobTempCustomMapper.selectBySrcSchemaName(jobId, srcSchemaName);
    }

    @Override
    public List<HoJobTmp> selectBySrcSchemaAndSrcObj(Long jobId, String srcSchemaName, String srcObjectName) {
        return hoJobTempCustomMapper.selectBySrcSchemaAndSrcObj(jobId, srcSchemaName, srcObjectName);
    }

    @Override
    public HoJobTmp selectBySrcSchemaAndObj(Long jobId, String srcSchemaName, String srcObjectName, Integer type) {
        return hoJobTempCustomMapper.selectBySrcSchemaAndObj(jobId, srcSchemaName, srcObjectName, type);
    }

    @Override
    public int updateSelective(Long jobId, HoJobTmp hoJobTmp) {
        return hoJobTempCustomMapper.updateSelective(jobId, hoJobTmp);
    }

    @Override
    public int updateCheckSelective(Long jobId, HoJobTmp hoJobTmp) {
        return hoJobTempCustomMapper.updateCheckSelective(jobId, hoJobTmp);
    }

    /**
     * Called right after the renames and table edits in this class, so that the row's destination
     * DDL is cleared once the names or settings it was built from change.
     */
    public int updateDestDDlToNull(Long jobId, HoJobTmp hoJobTmp) {
        return hoJobTempCustomMapper.updateDestDDlToNull(jobId, hoJobTmp);
    }

    public int updateBackDDlToNull(Long jobId, HoJobTmp hoJobTmp) {return hoJobTempCustomMapper.updateBackDDlToNull(jobId, hoJobTmp);}

    @Override
    public void setTag(Long jobId, List<Long> tmpIds) {
        hoJobTempCustomMapper.setTag(jobId, tmpIds);
    }

    @Override
    public void resetTag(Long jobId, List<Long> tmpIds) {
        hoJobTempCustomMapper.resetTag(jobId, tmpIds);
    }

    /**
     * Row-by-row variant of update: button "1" moves every row of a source schema to the new
     * destination schema, button "2" sets a new destination object name on the rows of one source
     * object, and button "3" always stores check settings through checkTable. It differs from
     * update in that it also clears each row's describe column and it has no transaction
     * annotation. Any other buttonType changes nothing and still returns success.
     */
    public ResultResponse<?> checkUpdate(JobTmpVo jobTmpVO) {
        HoJob hoJob = hoJobService.selectByPrimaryKey(jobTmpVO.getJobId());
        // SCHEMA修改
        // 单独修改schemaName
        if("1".equals(jobTmpVO.getButtonType())) {
            if (StringUtils.isEmpty(jobTmpVO.getDestSchemaName())) {
                return ResultResponse.failed("SchemaName不能为空");
            }
            List<HoJobTmp> tmps = selectBySrcSchemaName(jobTmpVO.getJobId(), jobTmpVO.getSrcSchemaName());
            // Each row costs three statements here plus the sequence rewrite in memory, so a
            // schema of 1000 rows issues 3000 updates, one round trip each.
            tmps.forEach(t -> {
                t.setDestSchemaName(jobTmpVO.getDestSchemaName());
                setSequence(t);
                this.updateSelective(jobTmpVO.getJobId(), t);
                this.updateDestDDlToNull(jobTmpVO.getJobId(), t);
                hoJobTempCustomMapper.updatDescribeToNull(jobTmpVO.getJobId(), t);
            });
        }
        // 表批量修改
        if ("2".equals(jobTmpVO.getButtonType())) {
            if (StringUtils.isEmpty(jobTmpVO.getDestObjectName())) {
                return ResultResponse.failed("TableName不能为空");
            }
            List<HoJobTmp> tmps = selectBySrcSchemaAndSrcObj(jobTmpVO.getJobId(), jobTmpVO.getSrcSchemaName(),
                    jobTmpVO.getSrcObjectName());
            tmps.forEach(t -> {
                t.setDestObjectName(jobTmpVO.getDestObjectName());
                this.updateSelective(jobTmpVO.getJobId(), t);
                this.updateDestDDlToNull(jobTmpVO.getJobId(), t);
                hoJobTempCustomMapper.updatDescribeToNull(jobTmpVO.getJobId(), t);
            });
        }
        // 对象修改
        if ("3".equals(jobTmpVO.getButtonType())) {
            // The converted type is not kept: for button "3" this method runs checkTable whatever
            // the object type is.
            BaseEnum.JobTmpType.toType(jobTmpVO.getType());
            this.checkTable(jobTmpVO);
        }
        return ResultResponse.success();
    }

    /**
     * Has the same steps and results as schemaCheck below.
     */
    public ResultResponse<?> checkSchemaCheck(Long jobId, String schemaName){
        if (ObjectUtils.isEmpty(schemaName)) {
            return ResultResponse.failed("目标schemaName不能为空");
        }
        HoJob hoJob = hoJobService.selectByPrimaryKey(jobId);
        if (ObjectUtils.isEmpty(hoJob)) {
            return ResultResponse.failed("任务原始信息获取失败");
        }
        RaDataSource sysDataSource = raDataSourceService.selectByPrimaryKey(hoJob.getTargetConnectionId());
        // The data source row is used without a null test, so the job's target connection id must
        // resolve to a stored row. Any one of the five fields being empty stops the call before a
        // connection is opened.
        if (StringUtils.isEmpty(sysDataSource.getUrl()) || StringUtils.isEmpty(sysDataSource.getDriver())
                || StringUtils.isEmpty(sysDataSource.getUserName()) || StringUtils.isEmpty(sysDataSource.getUserPassword())
                || StringUtils.isEmpty(sysDataSource.getDatabaseType())) {
            return ResultResponse.failed("链接失败，数据源信息错误");
        }
        Connection connection = null;
        try {
            DataSource dataSource = hoMetaDataService.getDataSource(hoJob.getTargetConnectionId());
            // A new metadata helper is built on the resolved DataSource for each call; the
            // connection is opened separately and passed to it, so this method owns the connection
            // and closes it in the finally block.
            HoMetaDataSourceService metaDataService = new HoMetaDataSourceServiceImpl(dataSource);
            connection = dataSource.getConnection();
            SchemaCheckData schemaCheckData = metaDataService.schemaCheck(connection, schemaName);
            // For a missing schema the result is filled with the target database name, the user
            // name and the schema name, so the caller can show where the schema would be created.
            if (!schemaCheckData.isExist()) {
                schemaCheckData.setDb(sysDataSource.getDatabaseName());
                schemaCheckData.setUser(sysDataSource.getUserName());
                schemaCheckData.setSchemaName(schemaName);
            }
            return ResultResponse.success(schemaCheckData);
        } catch (Exception e) {
            log.error("{}", e.getMessage());
            return ResultResponse.failed(e.getMessage());
        }finally {
            if (connection != null) {
                try {
                    // If closing throws, the SQLException is rethrown unchecked from the finally
                    // block, and that exception replaces the response the try or catch block was
                    // returning.
                    connection.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Has the same steps and results as schemaCreate below.
     */
    public ResultResponse<?> checkSchemaCreate(Long jobId, String schemaName){
        if (ObjectUtils.isEmpty(schemaName)) {
            return ResultResponse.failed("schemaName不能为空");
        }
        HoJob hoJob = hoJobService.selectByPrimaryKey(jobId);
        if (ObjectUtils.isEmpty(hoJob)) {
            return ResultResponse.failed("任务原始信息获取失败");
        }
        RaDataSource sysDataSource = raDataSourceService.selectByPrimaryKey(hoJob.getTargetConnectionId());
        if (StringUtils.isEmpty(sysDataSource.getUrl()) || StringUtils.isEmpty(sysDataSource.getDriver())
                || StringUtils.isEmpty(sysDataSource.getUserName()) || StringUtils.isEmpty(sysDataSource.getUserPassword())
                || StringUtils.isEmpty(sysDataSource.getDatabaseType())) {
            return ResultResponse.failed("链接失败，数据源信息错误");
        }
        Connection connection = null;
        try {
            DataSource dataSource = hoMetaDataService.getDataSource(hoJob.getTargetConnectionId());
            HoMetaDataSourceService metaDataService = new HoMetaDataSourceServiceImpl(dataSource);
            connection = dataSource.getConnection();
            metaDataService.schemaCreate(connection, schemaName);
            return ResultResponse.success();
        } catch (Exception e) {
            log.error("{}", e.getMessage());
            return ResultResponse.failed(e.getMessage());
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Checks every destination schema returned by the job service's schema list, opening one
     * connection per schema through schemaCheck. A schema counts as missing both when it is
     * reported absent and when the check failed and returned no data.
     */
    public ResultResponse<?> checkSchemaAllCheck(Long jobId) {
        ResultResponse<?> schemaList = hoJobService.getCheckSchemaList(jobId);
        // The "data" entry is cast without a check, so the job service must put a List of
        // SchemaListVO there; a failed response with no data would make the forEach below throw.
        List<SchemaListVO> schemaListVOList = (List<SchemaListVO>)schemaList.get("data");
        List<String> missingSchemaNames = new ArrayList<>();
        schemaListVOList.forEach(schemaListVO -> {
            ResultResponse<?> resultResponse = schemaCheck(jobId, schemaListVO.getDestSchemaName());
            SchemaCheckData schemaCheckData = (SchemaCheckData) resultResponse.get("data");
            if (ObjectUtil.isEmpty(schemaCheckData) || !schemaCheckData.isExist()) {
                missingSchemaNames.add(schemaListVO.getDestSchemaName());
            }
        });
        // The bracket strip turns the list text into a comma-separated string: ["A", "B"] prints
        // as "[A, B]" and becomes "A, B", and an empty list gives "".
        return ResultResponse.success(missingSchemaNames.toString().replaceAll("[\\[\\]]", ""));
    }

    @Override
    public HoJobTmp selectRows(Long id) {
        return hoJobTmpMapper.selectRows(id);
    }

    @Override
    public List<HoJobTmp> queryInfoByIds(Long jobId, List<Long> ids) {
        return hoJobTmpMapper.queryInfoByIds(jobId,ids);
    }

    @Override
    public void success(Long jobId, Long tmpId) {
        HoJobTmp hoJobTmp = new HoJobTmp();
        hoJobTmp.setId(tmpId);
        hoJobTmp.setStatus(JobStatusEnum.SUCCESS.getStatus());
        hoJobTempCustomMapper.updateSelective(jobId, hoJobTmp);
        HoJobTmp checkedTmp = hoJobTempCustomMapper.selectCheckById(jobId, tmpId);
        WebSocketUtils.pushJobTmpCheckStatus(jobId, tmpId, JobStatusEnum.SUCCESS.getStatus(), checkedTmp.getCheckStatus());
    }

    @Override
    public void fail(Long jobId, Long tmpId) {
        HoJobTmp hoJobTmp = new HoJobTmp();
        hoJobTmp.setId(tmpId);
        hoJobTmp.setStatus(JobStatusEnum.FAIL.getStatus());
        hoJobTmp.setCheckStatus(JobStatusEnum.FAIL.getStatus());
        hoJobTempCustomMapper.updateSelective(jobId, hoJobTmp);
        WebSocketUtils.pushJobTmpCheckStatus(jobId, tmpId, JobStatusEnum.FAIL.getStatus(), hoJobTmp.getCheckStatus());
    }

    @Override
    public void warn(Long jobId, Long tmpId) {
        HoJobTmp hoJobTmp = new HoJobTmp();
        hoJobTmp.setId(tmpId);
        hoJobTmp.setStatus(JobStatusEnum.WARNING.getStatus());
        hoJobTempCustomMapper.updateSelective(jobId, hoJobTmp);
        HoJobTmp checkedTmp = hoJobTempCustomMapper.selectCheckById(jobId, tmpId);
        WebSocketUtils.pushJobTmpCheckStatus(jobId, tmpId, JobStatusEnum.WARNING.getStatus(), checkedTmp.getCheckStatus());
    }

    @Override
    public void checkFail(Long jobId, Long tmpId) {
        HoJobTmp hoJobTmp = new HoJobTmp();
        hoJobTmp.setId(tmpId);
        hoJobTmp.setStatus(JobStatusEnum.FAIL.getStatus());
        hoJobTmp.setCheckStatus(JobStatusEnum.FAIL.getStatus());
        hoJobTempCustomMapper.updateSelective(jobId, hoJobTmp);
        WebSocketUtils.pushJobTmpCheckStatus(jobId, tmpId, JobStatusEnum.FAIL.getStatus(), JobStatusEnum.FAIL.getStatus());
    }

    @Override
    public void checkAllFail(Long jobId, Long tmpId) {
        HoJobTmp hoJobTmp = new HoJobTmp();
        hoJobTmp.setId(tmpId);
        hoJobTmp.setStatus(JobStatusEnum.FAIL.getStatus());
        hoJobTmp.setCheckStatus(JobStatusEnum.FAIL.getStatus());
        hoJobTempCustomMapper.updateSelective(jobId, hoJobTmp);
        WebSocketUtils.pushJobTmpCheckStatus(jobId, tmpId, JobStatusEnum.FAIL.getStatus(), JobStatusEnum.FAIL.getStatus());
    }

    public List<HoJobTmp> getForeignById(Long jobId, Long jobTmpId) {
        return hoJobTmpMapper.getForeignById(jobId, jobTmpId);
    }

    @Override
    public int insertSelective(JobTmpVo vo) {
        return hoJobTmpMapper.insertSelective(vo);
    }

    @Override
    public int batchInsertAll(Long jobId, List<JobTmpVo> vo) {
        return hoJobTmpMapper.batchInsertAll(jobId,vo);
    }

    @Override
    public List<HoJobTmp> listTagObject(Long jobId) {
        List<HoJobTmp> hoJobTmpList = hoJobTmpMapper.getJobTmpTag(jobId);
        hoJobTmpList = hoJobTmpList.stream().filter(jobTmp -> BaseEnum.JobTmpType.isObject(jobTmp.getType())).collect(Collectors.toList());
        return hoJobTmpList;
    }

    @Override
    public List<HoJobTmp> jobTmpTagList(Long jobId) {
        return hoJobTmpMapper.jobTmpTagList(jobId);
    }

    @Override
    public List<HoJobTmp> newGetJobTmpTag(Long jobId, List<Long> jobTmpId) {
        List<HoJobTmp> hoJobTmpList = hoJobTmpMapper.newGetJobTmpTag(jobId, jobTmpId);
        hoJobTmpList = hoJobTmpList.stream().filter(jobTmp -> BaseEnum.JobTmpType.isObject(jobTmp.getType())).collect(Collectors.toList());
        return hoJobTmpList;
    }

    @Override
    public List<HoJobTmp> findAllIndex(Long jobId) {
        return hoJobTmpMapper.findAllIndex(jobId);
    }

    @Override
    public List<HoJobTmp> findByPidAndType(Long jobId, List<Long> pidList, List<Integer> typeList) {
        return hoJobTmpMapper.findByPidAndType(jobId, pidList, typeList);
    }

    @Override
    public List<HoJobTmp> selectIndex(Long jobId, Long id) {
        return hoJobTmpMapper.selectIndex(jobId, id);
    }

    @Override
    public List<HoJobTmp> selectPartitionAndSub(Long jobId, Long id) {
        return hoJobTmpMapper.selectPartitionAndSub(jobId, id);
    }

    @Transactional(rollbackFor = Exception.class)
    public ResultResponse<?> update(JobTmpVo jobTmpVO) {
        // The job is loaded up front because the TABLE case reads its job type; if the job id does
        // not resolve, that branch throws a NullPointerException.
        HoJob hoJob = hoJobService.selectByPrimaryKey(jobTmpVO.getJobId());
        // SCHEMA修改
        // 单独修改schemaName
        if("1".equals(jobTmpVO.getButtonType())) {
            if(StringUtils.isEmpty(jobTmpVO.getDestSchemaName())) {
                return ResultResponse.failed("SchemaName不能为空");
            }
            List<HoJobTmp> tmps = selectBySrcSchemaName(jobTmpVO.getJobId(), jobTmpVO.getSrcSchemaName());
            // Sequence defaults are rewritten with the new schema name, and rows whose field list
            // changed are saved, before the bulk statements below are issued.
            tmps.forEach(t->{
                t.setDestSchemaName(jobTmpVO.getDestSchemaName());
                String oldField = t.getDestField();
                this.setSequence(t);
                if (!Objects.equals(oldField, t.getDestField())) {
                    this.updateSelective(jobTmpVO.getJobId(), t);
                }
            });
            // Ids are sent in groups of at most 1000, so 2500 rows give groups of 1000, 1000 and
            // 500. Each group issues one schema-rename statement and one DDL-clearing statement.
            List<List<HoJobTmp>> tmpGroups = Lists.partition(tmps, 1000);
            for (List<HoJobTmp> list: tmpGroups) {
                List<Long> ids = list.stream().map(HoJobTmp::getId).collect(Collectors.toList());
                hoJobTempCustomMapper.updateDestSchemaName(jobTmpVO.getJobId(), jobTmpVO.getDestSchemaName(), ids);
                hoJobTempCustomMapper.updateDestDDlToNullBatch(jobTmpVO.getJobId(), ids);
            }
        }
        // 表批量修改
        if("2".equals(jobTmpVO.getButtonType())) {
            if(StringUtils.isEmpty(jobTmpVO.getDestObjectName())) {
                return ResultResponse.failed("TableName不能为空");
            }
            List<HoJobTmp> tmps = selectBySrcSchemaAndSrcObj(jobTmpVO.getJobId(), jobTmpVO.getSrcSchemaName(), jobTmpVO.getSrcObjectName());
            // Unlike button "1", each row here is updated on its own, followed by a separate
            // statement that clears its destination DDL.
            tmps.forEach(t->{
                t.setDestObjectName(jobTmpVO.getDestObjectName());
                this.updateSelective(jobTmpVO.getJobId(), t);
                this.updateDestDDlToNull(jobTmpVO.getJobId(), t);
            });
        }
        // 对象修改
        if("3".equals(jobTmpVO.getButtonType())) {
            BaseEnum.JobTmpType type = BaseEnum.JobTmpType.toType(jobTmpVO.getType());
            switch (type) {
                case TABLE:
                    // Job type 2 stores consistency-check key settings through checkTable; every
                    // other job type edits the table's options and columns through table.
                    if (hoJob.getJobType() == 2) {
                        checkTable(jobTmpVO);
                    } else {
                        table(jobTmpVO);
                    }
                    break;
                case VIEW:
                    view(jobTmpVO);
                    break;
                case PROCEDURE:
                    process(jobTmpVO);
                    break;
                case SEQUENCE:
                    sequence(jobTmpVO);
                    break;
                case FLIP_FLOP:
                    flipFlop(jobTmpVO);
                    break;
                default:
                    break;
            }
        }
        return ResultResponse.success();
    }

    /**
     * Only TABLE rows with a non-empty destination field list are changed. Each column default
     * ending in ".NEXTVAL" gets the row's destination schema as its prefix, replacing any schema
     * part before its first dot. For example, with destination schema NEWS, the default
     * OLDS.SEQ_ID.NEXTVAL becomes NEWS.SEQ_ID.NEXTVAL. The list is then serialized back into the
     * row object but not saved here.
     */
    public void setSequence(HoJobTmp hoJobTmp) {
        if (hoJobTmp.getType().equals(BaseEnum.JobTmpType.TABLE.getCode())) {
            if (!StringUtils.isEmpty(hoJobTmp.getDestField())) {
                List<ColumnMetaDataPojo> list = JSONObject.parseArray(hoJobTmp.getDestField(), ColumnMetaDataPojo.class);
                if (CollectionUtils.isEmpty(list)) return;
                list.forEach(c -> {
                    if (StringUtils.isNotBlank(c.getColumnDefault()) && c.getColumnDefault().endsWith(".NEXTVAL")) {
                        String def = c.getColumnDefault();
                        int dot = def.indexOf(".");
                        c.setColumnDefault(hoJobTmp.getDestSchemaName() + (dot == def.lastIndexOf(".") ? "." + def : def.substring(dot)));
                    }
                });
                hoJobTmp.setDestField(JSONObject.toJSONString(list));
            }
        }
    }

    /**
     * Opens a new connection on the job's target data source and reports whether the schema
     * exists. Both all-schema checks call it once per schema.
     */
    public ResultResponse<?> schemaCheck(Long jobId, String schemaName) {
        if (ObjectUtils.isEmpty(schemaName)) {
            return ResultResponse.failed("目标schemaName不能为空");
        }
        HoJob hoJob = hoJobService.selectByPrimaryKey(jobId);
        if (ObjectUtils.isEmpty(hoJob)) {
            return ResultResponse.failed("任务原始信息获取失败");
        }
        RaDataSource sysDataSource = raDataSourceService.selectByPrimaryKey(hoJob.getTargetConnectionId());
        if (StringUtils.isEmpty(sysDataSource.getUrl()) || StringUtils.isEmpty(sysDataSource.getDriver())
                || StringUtils.isEmpty(sysDataSource.getUserName()) || StringUtils.isEmpty(sysDataSource.getUserPassword())
                || StringUtils.isEmpty(sysDataSource.getDatabaseType())) {
            return ResultResponse.failed("链接失败，数据源信息错误");
        }
        Connection conn = null;
        try {
            DataSource dataSource = hoMetaDataService.getDataSource(hoJob.getTargetConnectionId());
            HoMetaDataSourceService metaDataService = new HoMetaDataSourceServiceImpl(dataSource);
            conn = dataSource.getConnection();
            SchemaCheckData schemaCheckData = metaDataService.schemaCheck(conn, schemaName);
            if (!schemaCheckData.isExist()) {
                schemaCheckData.setDb(sysDataSource.getDatabaseName());
                schemaCheckData.setUser(sysDataSource.getUserName());
                schemaCheckData.setSchemaName(schemaName);
            }
            return ResultResponse.success(schemaCheckData);
        } catch (Exception e) {
            log.error("{}", e.getMessage());
            return ResultResponse.failed(e.getMessage());
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Creates one schema on the job's target connection and uses the same validation, error
     * handling and connection closing as schemaCheck.
     */
    public ResultResponse<?> schemaCreate(Long jobId, String schemaName) {
        if (ObjectUtils.isEmpty(schemaName)) {
            return ResultResponse.failed("schemaName不能为空");
        }
        HoJob hoJob = hoJobService.selectByPrimaryKey(jobId);
        if (ObjectUtils.isEmpty(hoJob)) {
            return ResultResponse.failed("任务原始信息获取失败");
        }
        RaDataSource sysDataSource = raDataSourceService.selectByPrimaryKey(hoJob.getTargetConnectionId());
        if (StringUtils.isEmpty(sysDataSource.getUrl()) || StringUtils.isEmpty(sysDataSource.getDriver())
                || StringUtils.isEmpty(sysDataSource.getUserName()) || StringUtils.isEmpty(sysDataSource.getUserPassword())
                || StringUtils.isEmpty(sysDataSource.getDatabaseType())) {
            return ResultResponse.failed("链接失败，数据源信息错误");
        }
        Connection connection = null;
        try {
            DataSource dataSource = hoMetaDataService.getDataSource(hoJob.getTargetConnectionId());
            HoMetaDataSourceService metaDataService = new HoMetaDataSourceServiceImpl(dataSource);
            connection = dataSource.getConnection();
            metaDataService.schemaCreate(connection, schemaName);
            return ResultResponse.success();
        } catch (Exception e) {
            log.error("{}", e.getMessage());
            return ResultResponse.failed(e.getMessage());
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * 表一致性检查修改
     * @param jobTmpVO
     */
    void checkTable(JobTmpVo jobTmpVO) {
        // The row must exist, because it is used without a null test when the check type is set
        // below.
        HoJobTmp tmp = this.selectById(jobTmpVO.getJobId(), jobTmpVO.getId());
        JSONObject checkDescribe= new JSONObject();
        // The check type is unboxed for the switch, so a null check type throws. Values other than
        // 2, 3 and 4 leave the describe object empty, and it is stored as "{}".
        switch (jobTmpVO.getCheckType()) {
            case 2:
                if (jobTmpVO.getKeyType() == 1) {
                    // Key type 1 means a single key on each side, so each key is wrapped in a
                    // one-element list. The key type must be non-null, because the comparison with
                    // 1 unboxes it.
                    checkDescribe.put("srcMajorKey", Arrays.asList(new String[]{jobTmpVO.getSrcMajorKey()}));
                    checkDescribe.put("targetMajorKey", Arrays.asList(new String[]{jobTmpVO.getTargetMajorKey()}));
                    checkDescribe.put("keyType", jobTmpVO.getKeyType());
                } else {
                    // For any other key type, the source and target column names from the request
                    // are stored as they are.
                    checkDescribe.put("srcMajorKey", jobTmpVO.getSrcolumnName());
                    checkDescribe.put("targetMajorKey", jobTmpVO.getTarcolumnName());
                    checkDescribe.put("keyType", jobTmpVO.getKeyType());
                }
                break;
            case 3:
            case 4:
                // Check types 3 and 4 share the default column name lists, stored as they are.
                checkDescribe.put("srcMajorKey", jobTmpVO.getDefaultColumnName());
                checkDescribe.put("targetMajorKey", jobTmpVO.getDefaultTargetColumnName());
                break;
        }
        tmp.setCheckType(jobTmpVO.getCheckType());
        tmp.setCheckDescribe(checkDescribe.toJSONString());
        this.updateSelective(jobTmpVO.getJobId(), tmp);
    }

    /**
     * 表修改
     * @param jobTmpVO
     */
    void table(JobTmpVo jobTmpVO) {
        // Copies every migrate option from the request onto the stored row, then rebuilds the
        // destination object name and the column and constraint names from those options. It saves
        // the row, clears its destination DDL, gives every row of the same source object the new
        // destination name, and finally refreshes that row's indexes and constraints.
        HoJobTmp tmp = this.selectById(jobTmpVO.getJobId(), jobTmpVO.getId());
        tmp.setMigrateExistOfDel(jobTmpVO.getMigrateExistOfDel());
        tmp.setMigrateColumnNameUpper(jobTmpVO.getMigrateColumnNameUpper());
        tmp.setMigrateTableData(jobTmpVO.getMigrateTableData());
        tmp.setMigrateTableStream(jobTmpVO.getMigrateTableStream());
        tmp.setMigrateTableStreamLowerLimit(jobTmpVO.getMigrateTableStreamLowerLimit());
        tmp.setMigrateTableConstraint(jobTmpVO.getMigrateTableConstraint());
        tmp.setMigrateTableIndex(jobTmpVO.getMigrateTableIndex());
        tmp.setMigrateSequence(jobTmpVO.getMigrateSequence());
        tmp.setMigrateTableNameUpper(jobTmpVO.getMigrateTableNameUpper());
        tmp.setMigrateTableStruct(jobTmpVO.getMigrateTableStruct());
        // An empty expression argument in the request keeps the stored value, while every other
        // option above is copied even when null.
        if (StringUtils.isNotEmpty(jobTmpVO.getMigrateTableStructExpArgs())) {
            tmp.setMigrateTableStructExpArgs(jobTmpVO.getMigrateTableStructExpArgs());
        }
        tmp.setMigrateTableWhere(jobTmpVO.getMigrateTableWhere());
        // An empty back DDL in the request clears the field on the object and also issues a
        // dedicated statement that clears the stored back DDL.
        if (!StringUtils.isEmpty(jobTmpVO.getBackDdl())) {
            tmp.setBackDdl(jobTmpVO.getBackDdl());
        } else {
            tmp.setBackDdl(null);
            this.updateBackDDlToNull(jobTmpVO.getJobId(), tmp);
        }
        // A null flag leaves the destination name as it is. true upper-cases the current
        // destination name, and false resets it to the source object name.
        if (ObjectUtil.isNotEmpty(tmp.getMigrateTableNameUpper())) {
            if (tmp.getMigrateTableNameUpper()) {
                tmp.setDestObjectName(tmp.getDestObjectName().toUpperCase());
            } else {
                tmp.setDestObjectName(tmp.getSrcObjectName());
            }
        }
        // The column list comes from the request's destination field, not from the stored row, and
        // it replaces the stored list when the row is saved.
        List<ColumnMetaDataPojo> pojos = JSONObject.parseArray(jobTmpVO.getDestField(), ColumnMetaDataPojo.class);
        List<ConstraintPojo> constraintPojos = null;
        if (!StringUtils.isEmpty(tmp.getDestConstraint())) {
            constraintPojos = JSONObject.parseArray(tmp.getDestConstraint(), ConstraintPojo.class);
        }
        // This flag is unboxed, so it must be set in the request. With it on, a column whose base
        // name is id becomes ID, and every constraint whose base column name is id is renamed to
        // ID as well. With it off, columns and matching constraints go back to the base name.
        if (tmp.getMigrateColumnNameUpper()) {
            for (ColumnMetaDataPojo pojo : pojos) {
                pojo.setColumnName(pojo.getColumnName().toUpperCase());
                if (CollectionUtil.isNotEmpty(constraintPojos)) {
                    constraintPojos.forEach(j -> {
                        if (j.getBaseColumnName().equals(pojo.getBaseColumnName())) {
                            j.setColumnName(pojo.getColumnName());
                        }
                    });

                }
            }
        } else {
            for (ColumnMetaDataPojo pojo : pojos) {
                pojo.setColumnName(pojo.getBaseColumnName());
                if (CollectionUtil.isNotEmpty(constraintPojos)) {
                    constraintPojos.forEach(j -> {
                        if (j.getBaseColumnName().equals(pojo.getBaseColumnName())) {
                            j.setColumnName(pojo.getColumnName());
                        }
                    });

                }
            }
        }

        tmp.setDestField(JSON.toJSONString(pojos));
        // Constraints are written back only when any were stored, so a row without constraints
        // keeps its empty value.
        if (CollectionUtil.isNotEmpty(constraintPojos)) {
            tmp.setDestConstraint(JSON.toJSONString(constraintPojos));
        }
        this.updateSelective(jobTmpVO.getJobId(), tmp);
        this.updateDestDDlToNull(jobTmpVO.getJobId(), tmp);
        // The query is run again after the save, and every row with the same source schema and
        // object name, including the row just saved, is given the new destination object name so
        // that the rows stay consistent.
        List<HoJobTmp> tmps = selectBySrcSchemaAndSrcObj(jobTmpVO.getJobId(), tmp.getSrcSchemaName(), tmp.getSrcObjectName());
        tmps.forEach(t->{
            t.setDestObjectName(tmp.getDestObjectName());
            this.updateSelective(jobTmpVO.getJobId(), t);
        });
        // 更新索引和约束
        hoJobService.updateIndex(tmp.getMigrateTableIndex(), jobTmpVO.getJobId(), tmp.getId());
        // Runs after the row is saved, and passes the stored migrate flags so that index and
        // constraint rows follow the new settings.
        hoJobService.updateConstraint(tmp.getMigrateTableConstraint(), jobTmpVO.getJobId(), tmp.getId());
    }

    void view(JobTmpVo jobTmpVO) {
        // View, procedure, sequence and trigger edits all follow the same steps: a missing row is
        // ignored, the back DDL is replaced only when the request has a non-empty one, and the row
        // is saved.
        HoJobTmp tmp = this.selectById(jobTmpVO.getJobId(), jobTmpVO.getId());
        if (ObjectUtil.isEmpty(tmp)) {
            return;
        }
        if (StringUtils.isNotEmpty(jobTmpVO.getBackDdl())) {
            tmp.setBackDdl(jobTmpVO.getBackDdl());
        }
        this.updateSelective(jobTmpVO.getJobId(), tmp);
    }

    void storagePackage() {
    }

    void process(JobTmpVo jobTmpVO) {
        HoJobTmp tmp = this.selectById(jobTmpVO.getJobId(), jobTmpVO.getId());
        if (ObjectUtil.isEmpty(tmp)) {
            return;
        }
        if (StringUtils.isNotEmpty(jobTmpVO.getBackDdl())) {
            tmp.setBackDdl(jobTmpVO.getBackDdl());
        }
        this.updateSelective(jobTmpVO.getJobId(), tmp);
    }

    void sequence(JobTmpVo jobTmpVO) {
        HoJobTmp tmp = this.selectById(jobTmpVO.getJobId(), jobTmpVO.getId());
        if (ObjectUtil.isEmpty(tmp)) {
            return;
        }
        if (StringUtils.isNotEmpty(jobTmpVO.getBackDdl())) {
            tmp.setBackDdl(jobTmpVO.getBackDdl());
        }
        this.updateSelective(jobTmpVO.getJobId(), tmp);
    }


    void flipFlop(JobTmpVo jobTmpVO) {
        HoJobTmp tmp = this.selectById(jobTmpVO.getJobId(), jobTmpVO.getId());
        if (ObjectUtil.isEmpty(tmp)) {
            return;
        }
        if (StringUtils.isNotEmpty(jobTmpVO.getBackDdl())) {
            tmp.setBackDdl(jobTmpVO.getBackDdl());
        }
        this.updateSelective(jobTmpVO.getJobId(), tmp);
    }

    public ResultResponse<?> schemaAllCheck(Long jobId) {
        // Tag-based version of the all-schema check: it takes the destination schemas of the
        // tagged rows, checks each one with its own connection, and returns the missing ones
        // joined as "A, B".
        List<HoJobTmp> destSchemaList = hoJobTmpMapper.selectDestSchemaListOnTag(jobId);
        List<String> missingSchemaNames = new ArrayList<>();
        destSchemaList.forEach(schema -> {
            ResultResponse<?> resultResponse = schemaCheck(jobId, schema.getDestSchemaName());
            SchemaCheckData schemaCheckData = (SchemaCheckData) resultResponse.get("data");
            if (ObjectUtil.isEmpty(schemaCheckData) || !schemaCheckData.isExist()) {
                missingSchemaNames.add(schema.getDestSchemaName());
            }
        });
        return ResultResponse.success(missingSchemaNames.toString().replaceAll("[\\[\\]]", ""));
    }

    @Override
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRES_NEW)
    public void batchUpdate(Long jobId, List<HoJobTmp> updateList) {
        // The BATCH executor queues the update statements, and getSqlSession ties the session to
        // the current Spring transaction. The translator turns MyBatis failures into Spring
        // data-access exceptions.
        final SqlSession sqlSession = SqlSessionUtils.getSqlSession(sqlSessionFactory
                , ExecutorType.BATCH
                , new MyBatisExceptionTranslator(sqlSessionFactory.getConfiguration().getEnvironment().getDataSource(), true));
        try {
            final HoJobTempCustomMapper mapper = sqlSession.getMapper(HoJobTempCustomMapper.class);
            int i=0;
            for (HoJobTmp jobTmp : updateList) {
                mapper.updateSelective(jobId, jobTmp);
                // The count is incremented before the test, so statements are flushed after the
                // 99th, 198th and so on. For 250 rows that makes flushes at 99 and 198, and the
                // final flush sends the last 52.
                if (++i % 99 == 0) {
                    sqlSession.flushStatements();
                }
            }
            // Sends whatever is still queued; without it, rows after the last multiple of 99 would
            // wait until the session is closed.
            sqlSession.flushStatements();
        }finally {
            // Returns the session through SqlSessionUtils so that a session held by the
            // transaction is released rather than closed outright.
            SqlSessionUtils.closeSqlSession(sqlSession, sqlSessionFactory);
        }
    }

    /**
     * Creates every listed schema over one connection, in list order. The first failure stops the
     * loop and returns its message, and the schemas already created before it stay in place.
     */
    public ResultResponse<?> schemaListCreate(CreateSchemaListVO createSchemaListVO) {
        if (ObjectUtils.isEmpty(createSchemaListVO.getDestSchemaNameList())) {
            return ResultResponse.failed("schemaName不能为空");
        }
        HoJob hoJob = hoJobService.selectByPrimaryKey(createSchemaListVO.getJobId());
        if (ObjectUtils.isEmpty(hoJob)) {
            return ResultResponse.failed("任务原始信息获取失败");
        }
        RaDataSource sysDataSource = raDataSourceService.selectByPrimaryKey(hoJob.getTargetConnectionId());
        // Same data source validation as the single-schema methods, done once for the whole list.
        if (StringUtils.isEmpty(sysDataSource.getUrl()) || StringUtils.isEmpty(sysDataSource.getDriver())
                || StringUtils.isEmpty(sysDataSource.getUserName()) || StringUtils.isEmpty(sysDataSource.getUserPassword())
                || StringUtils.isEmpty(sysDataSource.getDatabaseType())) {
            return ResultResponse.failed("链接失败，数据源信息错误");
        }
        Connection connection = null;
        try {
            DataSource dataSource = hoMetaDataService.getDataSource(hoJob.getTargetConnectionId());
            HoMetaDataSourceService metaDataService = new HoMetaDataSourceServiceImpl(dataSource);
            connection = dataSource.getConnection();
            for (String schemaName : createSchemaListVO.getDestSchemaNameList()) {
                metaDataService.schemaCreate(connection, schemaName);
            }
            return ResultResponse.success();
        } catch (Exception e) {
            log.error("{}", e.getMessage());
            return ResultResponse.failed(e.getMessage());
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    @Override
    public void copyJobTmpData(Long sourceJobId, Long targetJobId) {
        // Row copying between the two jobs happens entirely in the mapper, with the source job id
        // passed first.
        hoJobTmpMapper.copyJobTmpData(sourceJobId, targetJobId);
    }

    @Override
    public void resetStatus(Long jobId) {
        hoJobTmpMapper.resetStatus(jobId);
    }

    @Override
    public long getTableRowCount(Long jobId) {
        // A null count from the mapper, for example when no rows match, is returned as 0.
        Long result = hoJobTmpMapper.getTableRowCount(jobId);
        return Objects.isNull(result) ? 0L : result.longValue();
    }

    @Override
    public long selectCurr(Long id) {
        return hoJobTmpMapper.selectCurr(id);
    }


}
