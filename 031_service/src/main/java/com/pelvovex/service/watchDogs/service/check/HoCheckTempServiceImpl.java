/*
 * Maintains per-job check template rows (HoJobTmp) and the target schemas they point at. Most
 * reads and writes go through HoJobTempCustomMapper with the jobId passed on every call, while tag
 * listing, index and partition lookups and row counts use HoJobTmpMapper. Front-end edits arrive
 * as a JobTmpVo whose buttonType picks the action: "1" retargets every row of a source schema, "2"
 * retargets one source object, and "3" edits one row's check settings or DDL. The schema helpers
 * resolve the job's target connection, validate its stored fields, open a JDBC connection and hand
 * it to a fresh HoMetaDataSourceServiceImpl. Status changes are written to the row and then pushed
 * through WebSocketUtils.
 */
package com.pelvovex.service.watchDogs.service.check;

import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSONObject;
import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.type.BaseEnum;
import com.pelvovex.service.watchDogs.common.util.StringUtils;
import com.pelvovex.service.watchDogs.contract.check.HoCheckService;
import com.pelvovex.service.watchDogs.contract.check.HoCheckTempService;
import com.pelvovex.service.watchDogs.contract.horse.HoMetaDataService;
import com.pelvovex.service.watchDogs.contract.horse.HoMetaDataSourceService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaDataSourceService;
import com.pelvovex.service.watchDogs.data.common.pojo.ColumnMetaDataPojo;
import com.pelvovex.service.watchDogs.data.common.schema.meta.SchemaCheckData;
import com.pelvovex.service.watchDogs.data.model.HoJob;
import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.data.vo.horse.job.JobTmpVo;
import com.pelvovex.service.watchDogs.data.vo.horse.metaData.SchemaListVO;
import com.pelvovex.service.watchDogs.mapper.custom.HoJobTempCustomMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.HoJobTmpMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.HoJobTmpTaskMapper;
import com.pelvovex.service.watchDogs.service.horse.HoMetaDataSourceServiceImpl;
import com.pelvovex.service.watchDogs.service.horse.websocket.WebSocketUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

/**
 * 数据校验 模板
*/
@Service
public class HoCheckTempServiceImpl implements HoCheckTempService {

    /**
     * Every call on this mapper takes the jobId alongside the row keys, so rows are always
     * addressed within one job.
     */
    @Resource
    private HoJobTempCustomMapper hoJobTempCustomMapper;
    @Resource
    private HoJobTmpMapper hoJobTmpMapper;

    @Autowired
    private HoCheckService hoCheckService;

    @Autowired
    private RaDataSourceService raDataSourceService;
    /**
     * 数据源元数据服务
     */
    @Autowired
    private HoMetaDataService hoMetaDataService;

    /**
     * Read only by updateCheckStatusById to collect the per-task statuses of one template row.
     */
    @Autowired
    private HoJobTmpTaskMapper hoJobTmpTaskMapper;

    private static final Logger log = LoggerFactory.getLogger(HoCheckTempServiceImpl.class);

    /**
     * Issues the three mapper statements in sequence; the key and index statements come after
     * createCheckTable because they act on what it creates.
     */
    @Override
    public void createTable(Long jobId) {
        hoJobTempCustomMapper.createCheckTable(jobId);
        hoJobTempCustomMapper.alterCheckPK(jobId);
        hoJobTempCustomMapper.alterCheckIndex(jobId);
    }

    @Override
    public HoJobTmp selectById(Long jobId,Long id) {
        // Row lookup is by both jobId and row id; the result is null-checked by view, sequence,
        // process and checkTable.
        return hoJobTempCustomMapper.selectCheckById(jobId,id);
    }

    /**
     * Returns the job's rows under one parent whose type code is in the given list.
     */
    public List<HoJobTmp> selectByParentIdAndType(Long jobId,Long parentId, List<Integer> type) {
        return hoJobTempCustomMapper.selectByParentIdAndType(jobId,parentId, type);
    }

    public List<HoJobTmp> selectBySrcSchemaName(Long jobId,String srcSchemaName) {
        return hoJobTempCustomMapper.selectCheckBySrcSchemaName(jobId,srcSchemaName);
    }

    /**
     * Matches on both source schema and source object; used by buttonType "2" to reach every row
     * of one source object.
     */
    public List<HoJobTmp> selectBySrcSchemaAndSrcObj(Long jobId,String srcSchemaName, String srcObjectName) {
        return hoJobTempCustomMapper.selectCheckBySrcSchemaAndSrcObj(jobId,srcSchemaName, srcObjectName);
    }

    @Override
    public int updateSelective(Long jobId, HoJobTmp hoJobTmp) {
        // Selective update, so fields left null on the HoJobTmp are not written; clearing a column
        // needs the dedicated *ToNull calls below.
        return hoJobTempCustomMapper.updateCheckSelective(jobId, hoJobTmp);
    }

    /**
     * Separate from updateSelective because a selective update cannot set the destination DDL back
     * to null.
     */
    public int updateDestDDlToNull(Long jobId, HoJobTmp hoJobTmp) {
        return hoJobTempCustomMapper.updateCheckDestDDlToNull(jobId, hoJobTmp);
    }

    public int updateBackDDlToNull(Long jobId, HoJobTmp hoJobTmp) {
        return hoJobTempCustomMapper.updateBackDDlToNull(jobId, hoJobTmp);
    }

    /**
     * setTag and resetTag act on the whole list of row ids in one mapper call.
     */
    @Override
    public void setTag(Long jobId, List<Long> tmpIds) {
        hoJobTempCustomMapper.setCheckTag(jobId, tmpIds);
    }

    @Override
    public void resetTag(Long jobId, List<Long> tmpIds) {
        hoJobTempCustomMapper.resetTag(jobId, tmpIds);
    }

    /**
     * 更新schema前端界面数据校验下发参数
     */
    public ResultResponse<?> checkUpdate(JobTmpVo jobTmpVO) {
        HoJob hoJob  = hoCheckService.selectByPrimaryKey(jobTmpVO.getJobId());
        // buttonType "1": every row of the source schema gets the new destination schema name.
        if ("1".equals(jobTmpVO.getButtonType())){
            if(StringUtils.isEmpty(jobTmpVO.getDestSchemaName())){
                return ResultResponse.failed("SchemaName不能为空");
            }
            List<HoJobTmp> tmps = selectBySrcSchemaName(jobTmpVO.getJobId(), jobTmpVO.getSrcSchemaName());
            tmps.forEach(t -> {
                t.setDestSchemaName(jobTmpVO.getDestSchemaName());
                // Must run before updateSelective so the rewritten destField, with sequence
                // defaults moved to the new schema, is part of the saved row.
                setSequence(t);
                this.updateSelective(jobTmpVO.getJobId(), t);
                // After the row is saved its destination DDL is cleared, and then its check
                // description, so both reflect the new name only once set again.
                this.updateDestDDlToNull(jobTmpVO.getJobId(), t);
//                前端修改参数下发后校验描述置null
                hoJobTempCustomMapper.updatCheckDescribeToNull(jobTmpVO.getJobId(), t);
            });
        }
        // buttonType "2": every row of the given source schema and object gets the new destination
        // object name.
        if ("2".equals(jobTmpVO.getButtonType())){
            if(StringUtils.isEmpty(jobTmpVO.getDestObjectName())) {
                return ResultResponse.failed("TableName不能为空");
            }
            List<HoJobTmp> tmps = selectBySrcSchemaAndSrcObj(jobTmpVO.getJobId(), jobTmpVO.getSrcSchemaName(),
                    jobTmpVO.getSrcObjectName());
            tmps.forEach(t -> {
                t.setDestObjectName(jobTmpVO.getDestObjectName());
                this.updateSelective(jobTmpVO.getJobId(), t);
                this.updateDestDDlToNull(jobTmpVO.getJobId(), t);
                //                前端修改参数下发后校验描述置null
                hoJobTempCustomMapper.updatCheckDescribeToNull(jobTmpVO.getJobId(), t);
            });
        }
        // buttonType "3": in this method every object type is handled by checkTable, unlike
        // update, which branches on the type.
        if ("3".equals(jobTmpVO.getButtonType())){
            BaseEnum.JobTmpType.toType(jobTmpVO.getType());
            checkTable(jobTmpVO);
        }
        // Reached for any buttonType, including values matching none of the three branches, so an
        // unknown button still reports success.
        return ResultResponse.success();
    }

    /**
     * Reports whether schemaName exists on the job's target connection; the same steps as
     * schemaCheck.
     */
    public ResultResponse<?> checkSchemaCheck(Long jobId, String schemaName) {
        if (ObjectUtils.isEmpty(schemaName)) {
            return ResultResponse.failed("目标schemaName不能为空");
        }
        HoJob hoJob = hoCheckService.selectByPrimaryKey(jobId);
        if (ObjectUtils.isEmpty(hoJob)) {
            return ResultResponse.failed("任务原始信息获取失败");
        }
        RaDataSource sysDataSource = raDataSourceService.selectByPrimaryKey(hoJob.getTargetConnectionId());
        // All five connection fields must be non-empty before a connection is attempted; any empty
        // one returns a failure without touching the database.
        if (StringUtils.isEmpty(sysDataSource.getUrl()) || StringUtils.isEmpty(sysDataSource.getDriver()) || StringUtils.isEmpty(sysDataSource.getUserName())
                || StringUtils.isEmpty(sysDataSource.getUserPassword()) || StringUtils.isEmpty(sysDataSource.getDatabaseType())) {
            return ResultResponse.failed("链接失败，数据源信息错误");
        }
        Connection conn = null;
        try {
            DataSource dataSource = hoMetaDataService.getDataSource(hoJob.getTargetConnectionId());
            // A new metadata service is built per call and bound to the DataSource that was just
            // resolved; nothing is cached between calls.
            HoMetaDataSourceService metaDataService = new HoMetaDataSourceServiceImpl(dataSource);

            conn = dataSource.getConnection();
            SchemaCheckData schemaCheckData = metaDataService.schemaCheck(conn, schemaName);
            // For a missing schema the result is filled with the target database name, user and
            // requested schema name, so the caller can show where it would be created.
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
            // The connection is always closed here, even after a return in try or catch; a close
            // error is only printed and does not change the response.
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Creates schemaName on the job's target connection after the same input and connection-field
     * checks as checkSchemaCheck.
     */
    public ResultResponse<?> checkSchemaCreate(Long jobId, String schemaName) {
        if (ObjectUtils.isEmpty(schemaName)) {
            return ResultResponse.failed("schemaName不能为空");
        }
        HoJob hoJob = hoCheckService.selectByPrimaryKey(jobId);
        if (ObjectUtils.isEmpty(hoJob)) {
            return ResultResponse.failed("任务原始信息获取失败");
        }
        RaDataSource sysDataSource = raDataSourceService.selectByPrimaryKey(hoJob.getTargetConnectionId());
        if (StringUtils.isEmpty(sysDataSource.getUrl()) || StringUtils.isEmpty(sysDataSource.getDriver()) || StringUtils.isEmpty(sysDataSource.getUserName())
                || StringUtils.isEmpty(sysDataSource.getUserPassword()) || StringUtils.isEmpty(sysDataSource.getDatabaseType())) {
            return ResultResponse.failed("链接失败，数据源信息错误");
        }
        Connection connection = null;
        try {
            DataSource dataSource = hoMetaDataService.getDataSource(hoJob.getTargetConnectionId());
            HoMetaDataSourceService metaDataService = new HoMetaDataSourceServiceImpl(dataSource);
            connection = dataSource.getConnection();
            metaDataService.schemaCreate(connection, schemaName);
        } catch (Exception e) {
            log.error("{}", e.getMessage());
            return ResultResponse.failed(e.getMessage());
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return ResultResponse.success();
    }

    /**
     * Lists the job's destination schemas from the "data" entry of getCheckSchemaList and checks
     * each one on the target connection.
     */
    public ResultResponse<?> checkSchemaAllCheck(Long jobId) {
        ResultResponse<?> schemaList = hoCheckService.getCheckSchemaList(jobId);
        List<SchemaListVO> schemaListVOList = (List<SchemaListVO>) schemaList.get("data");
        List<String> missingSchemaNames = new ArrayList<>();
        schemaListVOList.forEach(schemaListVO -> {
            ResultResponse<?> resultResponse = schemaCheck(jobId, schemaListVO.getDestSchemaName());
            SchemaCheckData schemaCheckData = (SchemaCheckData) resultResponse.get("data");
            // A failed check response has no SchemaCheckData, so a schema that could not be
            // checked is listed as missing just like one that does not exist.
            if (ObjectUtil.isEmpty(schemaCheckData) || !schemaCheckData.isExist()) {
                missingSchemaNames.add(schemaListVO.getDestSchemaName());
            }
        });
        // The list is joined by stripping the brackets from List.toString: names A and B give "A,
        // B", and an empty list gives an empty string.
        return ResultResponse.success(missingSchemaNames.toString().replaceAll("[\\[\\]]", ""));
    }

    @Override
    public void success(Long jobId, Long jobTmpId) {
        HoJobTmp hoJobTmp = new HoJobTmp();
        hoJobTmp.setId(jobTmpId);
        hoJobTmp.setStatus(1);
            hoJobTempCustomMapper.updateCheckSelective(jobId, hoJobTmp);
        HoJobTmp savedJobTmp = hoJobTempCustomMapper.selectCheckById(jobId,jobTmpId);
        WebSocketUtils.pushJobTmpCheckStatus(jobId,jobTmpId,1,savedJobTmp.getCheckStatus());
    }

    /**
     * Marks the row status 2 and pushes only that status; unlike success, the row is not reread.
     */
    public void fail(Long jobId, Long jobTmpId) {
        HoJobTmp hoJobTmp = new HoJobTmp();
        hoJobTmp.setId(jobTmpId);
        hoJobTmp.setStatus(2);
        hoJobTempCustomMapper.updateCheckSelective(jobId, hoJobTmp);
        WebSocketUtils.pushJobTmpStatus(jobId,jobTmpId,2);
    }

    @Override
    public int insertSelective(JobTmpVo vo) {
        return hoJobTmpMapper.insertSelective(vo);
    }

    @Override
    public List<HoJobTmp> listTagObject(Long jobId) {
        // Keeps only rows whose type code BaseEnum.JobTmpType.isObject accepts, dropping the rest
        // of the tagged rows.
        List<HoJobTmp> hoJobTmpList = hoJobTmpMapper.getJobCheckTmpTag(jobId);
        hoJobTmpList = hoJobTmpList.stream().filter(jobTmp ->
                BaseEnum.JobTmpType.isObject(jobTmp.getType())).collect(Collectors.toList());
        return hoJobTmpList;
    }

    @Override
    public List<HoJobTmp> jobTmpTagList(Long jobId) {
        return hoJobTmpMapper.jobCheckTmpTagList(jobId);
    }

    @Override
    public List<HoJobTmp> newGetJobTmpTag(Long jobId, List<Long> jobTmpId) {
        // Same type filter as listTagObject, but limited to the given row ids.
        List<HoJobTmp> hoJobTmpList = hoJobTmpMapper.newGetJobCheckTmpTag(jobId,jobTmpId);
        hoJobTmpList = hoJobTmpList.stream().filter(jobTmp ->
                BaseEnum.JobTmpType.isObject(jobTmp.getType())).collect(Collectors.toList());
        return hoJobTmpList;
    }

    public List<HoJobTmp> selectIndex(Long jobId, Long id) {
        return hoJobTmpMapper.selectCheckIndex(jobId, id);
    }

    public List<HoJobTmp> selectPartitionAndSub(Long jobId, Long id) {
        return hoJobTmpMapper.selectPartitionAndSub(jobId, id);
    }

    /**
     * Transactional with rollback on any exception, so a failure midway through a multi-row rename
     * undoes the rows already updated.
     */
    @Transactional(rollbackFor = Exception.class)
    public ResultResponse<?> update(JobTmpVo jobTmpVO) {
        HoJob hoJob  = hoCheckService.selectByPrimaryKey(jobTmpVO.getJobId());
        if ("1".equals(jobTmpVO.getButtonType())){
            // Same buttonType "1" and "2" handling as checkUpdate, except the check description is
            // left as it is.
            if(StringUtils.isEmpty(jobTmpVO.getDestSchemaName())){
                return ResultResponse.failed("SchemaName不能为空");
            }
            List<HoJobTmp> tmps = selectBySrcSchemaName(jobTmpVO.getJobId(), jobTmpVO.getSrcSchemaName());
            tmps.forEach(t -> {
                t.setDestSchemaName(jobTmpVO.getDestSchemaName());
                setSequence(t);
                this.updateSelective(jobTmpVO.getJobId(), t);
                this.updateDestDDlToNull(jobTmpVO.getJobId(), t);
            });
        }
        if ("2".equals(jobTmpVO.getButtonType())){
            if(StringUtils.isEmpty(jobTmpVO.getDestObjectName())) {
                return ResultResponse.failed("TableName不能为空");
            }
            List<HoJobTmp> tmps = selectBySrcSchemaAndSrcObj(jobTmpVO.getJobId(), jobTmpVO.getSrcSchemaName(),
                    jobTmpVO.getSrcObjectName());
            tmps.forEach(t -> {
                t.setDestObjectName(jobTmpVO.getDestObjectName());
                this.updateSelective(jobTmpVO.getJobId(), t);
                this.updateDestDDlToNull(jobTmpVO.getJobId(), t);
            });
        }
        if ("3".equals(jobTmpVO.getButtonType())){
           // buttonType "3": the type code picks the handler; types other than TABLE, VIEW,
           // PROCEDURE and SEQUENCE change nothing.
           BaseEnum.JobTmpType type = BaseEnum.JobTmpType.toType(jobTmpVO.getType());
           switch (type) {
                case TABLE:
                    checkTable(jobTmpVO);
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
                default:
                    break;
            }
        }
        return ResultResponse.success();
    }

    /**
     * Only TABLE rows with a non-empty destField are touched; all other rows return unchanged.
     */
    public void setSequence(HoJobTmp hoJobTmp) {
        if (!hoJobTmp.getType().equals(BaseEnum.JobTmpType.TABLE.getCode()) || StringUtils.isEmpty(hoJobTmp.getDestField())) {
            return;
        }
        // destField holds a JSON array of column metadata; an empty array also leaves the row
        // untouched.
        List<ColumnMetaDataPojo> list = JSONObject.parseArray(hoJobTmp.getDestField(), ColumnMetaDataPojo.class);
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        list.forEach(column -> {
            // Only defaults ending in ".NEXTVAL" are rewritten. With source schema "hr" and
            // destination "HR2", "HR.SEQ1.NEXTVAL" becomes "HR2.SEQ1.NEXTVAL"; a mixed-case prefix
            // such as "Hr." matches neither the upper nor the lower form and is kept.
            if (StringUtils.isNotBlank(column.getColumnDefault()) && column.getColumnDefault().endsWith(".NEXTVAL")) {
                column.setColumnDefault(column.getColumnDefault().replace(hoJobTmp.getSrcSchemaName().toUpperCase() + ".",
                        hoJobTmp.getDestSchemaName() + ".").replace(hoJobTmp.getSrcSchemaName().toLowerCase() + ".",
                        hoJobTmp.getDestSchemaName() + "."));
            }
        });

        // The rewritten columns are serialised back onto the object only; the caller must save the
        // row for the change to persist.
        hoJobTmp.setDestField(JSONObject.toJSONString(list));
    }

    /**
     * Reports whether schemaName exists on the job's target connection; schemaAllCheck and
     * checkSchemaAllCheck call this one per destination schema.
     */
    public ResultResponse<?> schemaCheck(Long jobId, String schemaName) {
        if (ObjectUtils.isEmpty(schemaName)) {
            return ResultResponse.failed("目标schemaName不能为空");
        }
        HoJob hoJob = hoCheckService.selectByPrimaryKey(jobId);
        if (ObjectUtils.isEmpty(hoJob)) {
            return ResultResponse.failed("任务原始信息获取失败");
        }
        RaDataSource sysDataSource = raDataSourceService.selectByPrimaryKey(hoJob.getTargetConnectionId());
        if (StringUtils.isEmpty(sysDataSource.getUrl()) || StringUtils.isEmpty(sysDataSource.getDriver()) || StringUtils.isEmpty(sysDataSource.getUserName())
                || StringUtils.isEmpty(sysDataSource.getUserPassword()) || StringUtils.isEmpty(sysDataSource.getDatabaseType())) {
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
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Creates schemaName on the job's target connection; any error comes back as a failed response
     * with its message rather than being thrown.
     */
    public ResultResponse<?> schemaCreate(Long jobId, String schemaName) {
        if (ObjectUtils.isEmpty(schemaName)) {
            return ResultResponse.failed("schemaName不能为空");
        }
        HoJob hoJob = hoCheckService.selectByPrimaryKey(jobId);
        if (ObjectUtils.isEmpty(hoJob)) {
            return ResultResponse.failed("任务原始信息获取失败");
        }
        RaDataSource sysDataSource = raDataSourceService.selectByPrimaryKey(hoJob.getTargetConnectionId());
        if (StringUtils.isEmpty(sysDataSource.getUrl()) || StringUtils.isEmpty(sysDataSource.getDriver()) || StringUtils.isEmpty(sysDataSource.getUserName())
                || StringUtils.isEmpty(sysDataSource.getUserPassword()) || StringUtils.isEmpty(sysDataSource.getDatabaseType())) {
            return ResultResponse.failed("链接失败，数据源信息错误");
        }
        Connection connection = null;
        try {
            DataSource dataSource = hoMetaDataService.getDataSource(hoJob.getTargetConnectionId());
            HoMetaDataSourceService metaDataService = new HoMetaDataSourceServiceImpl(dataSource);
            connection = dataSource.getConnection();
            metaDataService.schemaCreate(connection, schemaName);
        } catch (Exception e) {
            log.error("{}", e.getMessage());
            return ResultResponse.failed(e.getMessage());
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return ResultResponse.success();
    }

    /**
     * 表校验配置
     */
    void checkTable(JobTmpVo jobTmpVO) {
        //获取原始的
        HoJobTmp tmp = selectById(jobTmpVO.getJobId(),jobTmpVO.getId());
        if (ObjectUtil.isEmpty(tmp)){
            log.error("job tmp not found, jobId: {}, id: {}", jobTmpVO.getJobId(), jobTmpVO.getId());
            return;
        }
        // The check description is built from scratch on every call. For checkType 2 it holds the
        // source and target keys and keyType; for 3 to 5 the default column names without keyType;
        // any other checkType yields "{}".
        JSONObject checkDescribe = new JSONObject();
            switch (jobTmpVO.getCheckType()) {
            case 2:
                // keyType 1 stores the major keys wrapped by Arrays.asList; any other keyType
                // stores the column names as given.
                if (jobTmpVO.getKeyType() == 1){
                    checkDescribe.put("srcMajorKey", Arrays.asList(jobTmpVO.getSrcMajorKey()));
                    checkDescribe.put("targetMajorKey",  Arrays.asList(jobTmpVO.getTargetMajorKey()));
                    checkDescribe.put("keyType", jobTmpVO.getKeyType());
                }else {
                    checkDescribe.put("srcMajorKey", jobTmpVO.getSrcolumnName());
                    checkDescribe.put("targetMajorKey",  jobTmpVO.getTarcolumnName());
                    checkDescribe.put("keyType", jobTmpVO.getKeyType());
                }
                break;
            case 3:
            case 4:
            case 5:
                checkDescribe.put("srcMajorKey", jobTmpVO.getDefaultColumnName());
                checkDescribe.put("targetMajorKey", jobTmpVO.getDefaultTargetColumnName());
                break;
            default:
                break;
        }
        // The new checkType and description replace the stored ones completely; earlier
        // description keys are not merged in.
        tmp.setCheckType(jobTmpVO.getCheckType());
        tmp.setCheckDescribe(checkDescribe.toJSONString());
        this.updateSelective(jobTmpVO.getJobId(),tmp);
    }
    /**
     * 视图迁移
     */
    void view(JobTmpVo jobTmpVO){
        // A missing row ends the call without an error. The stored back DDL is replaced only when
        // the request carries a non-empty one, and the row is then saved again.
        HoJobTmp tmp = this.selectById(jobTmpVO.getJobId(),jobTmpVO.getId());
        if (ObjectUtil.isEmpty(tmp)){
            return;
        }
        if(StringUtils.isNotEmpty(jobTmpVO.getBackDdl())) {
            tmp.setBackDdl(jobTmpVO.getBackDdl());
        }
        this.updateSelective(jobTmpVO.getJobId(),tmp);
    }
    /**
     * 序列迁移
     */
    void sequence(JobTmpVo jobTmpVO){
        // Same steps as view: silent return on a missing row, and the back DDL is replaced only
        // when a non-empty value is supplied.
        HoJobTmp tmp = this.selectById(jobTmpVO.getJobId(),jobTmpVO.getId());
        if (ObjectUtil.isEmpty(tmp)){
            return;
        }
        if(StringUtils.isNotEmpty(jobTmpVO.getBackDdl())) {
            tmp.setBackDdl(jobTmpVO.getBackDdl());
        }
        this.updateSelective(jobTmpVO.getJobId(),tmp);

    }
    /**
     * 包
     */
    void storagePackage(){

    }
    /**
     * 存储过程迁移
     */
    void process(JobTmpVo jobTmpVO){
        // Same steps as view and sequence, used for PROCEDURE rows.
        HoJobTmp tmp = this.selectById(jobTmpVO.getJobId(),jobTmpVO.getId());
        if (ObjectUtil.isEmpty(tmp)){
            return;
        }
        if(StringUtils.isNotEmpty(jobTmpVO.getBackDdl())) {
            tmp.setBackDdl(jobTmpVO.getBackDdl());
        }
        this.updateSelective(jobTmpVO.getJobId(),tmp);
    }
    /**
     * 触发器
     */
    void flipFlop(){

    }

    /**
     * Same steps as checkSchemaAllCheck; returns the missing or uncheckable destination schemas as
     * one comma-separated string.
     */
    public ResultResponse<?> schemaAllCheck(Long jobId) {
        ResultResponse<?> schemaList = hoCheckService.getCheckSchemaList(jobId);
        List<SchemaListVO> schemaListVOList = (List<SchemaListVO>) schemaList.get("data");
        List<String> missingSchemaNames = new ArrayList<>();
        schemaListVOList.forEach(schemaListVO -> {
            ResultResponse<?> resultResponse = schemaCheck(jobId, schemaListVO.getDestSchemaName());
            SchemaCheckData schemaCheckData = (SchemaCheckData) resultResponse.get("data");
            if (ObjectUtil.isEmpty(schemaCheckData) || !schemaCheckData.isExist()) {
                missingSchemaNames.add(schemaListVO.getDestSchemaName());
            }
        });
        return ResultResponse.success(missingSchemaNames.toString().replaceAll("[\\[\\]]", ""));
    }

    @Override
    public void updateCheckStatusById(Long jobId,Long jobTaskId,Long jobTmpId){
        // The task-status lookup takes jobTaskId and jobTmpId, while the status write below is
        // keyed by jobId and jobTmpId.
        List<Integer> res = hoJobTmpTaskMapper.selectByJobTmpID(jobTaskId,jobTmpId);
        //List中所有Integer收集列表，若列表中均为成功则更新为成功，否则都失败
        boolean allSucceeded = res.stream().allMatch(element -> 1 == element);
        if(allSucceeded){
            hoJobTempCustomMapper.updateStatusById(jobId,jobTmpId,1);
        }else{
            hoJobTempCustomMapper.updateStatusById(jobId,jobTmpId,2);
        }
    }

    @Override
    public HoJobTmp selectRows(Long id){
        return hoJobTmpMapper.selectCheckRows(id);
    }
}
