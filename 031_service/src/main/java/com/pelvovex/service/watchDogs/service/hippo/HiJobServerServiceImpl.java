/*
 * Stores one backup or restore configuration row per job and builds the SQL command that the job
 * will run. create loads the job and either reuses the command already stored or builds a new one.
 * It picks backup or restore by the job's backup flag, then physical (SYSTEM) or logical (LOGIC)
 * by plan, then database, user, schema or table by level, and inserts or updates the row keyed by
 * job id. The builders append to one shared StringBuilder and also write display strings into
 * serverObject and serverDestObject on the passed entity. The other methods read, update, delete
 * or count rows by job id and list enum options.
 */
package com.pelvovex.service.watchDogs.service.hippo;

import cn.hutool.core.collection.CollectionUtil;

import com.google.common.collect.Lists;
import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.exception.ServiceException;
import com.pelvovex.service.watchDogs.common.type.BackupEnum;
import com.pelvovex.service.watchDogs.common.util.StringUtils;
import com.pelvovex.service.watchDogs.contract.hippo.HiJobServerService;
import com.pelvovex.service.watchDogs.data.model.HiJob;
import com.pelvovex.service.watchDogs.data.model.HiJobServer;
import com.pelvovex.service.watchDogs.data.vo.hippo.BackUpCompressVO;
import com.pelvovex.service.watchDogs.data.vo.hippo.BackUpLineVO;
import com.pelvovex.service.watchDogs.data.vo.hippo.jobServer.JobServerVO;
import com.pelvovex.service.watchDogs.mapper.mbg.HiJobMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.HiJobRecordServerMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.HiJobServerMapper;

import java.util.List;
import java.util.Objects;

import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Hippo-备份服务配置信息(HiJobServer)表服务接口层实现类
 *
 */
@Service
public class HiJobServerServiceImpl extends GenericServiceImpl<HiJobServer, Long, HiJobServerMapper> implements HiJobServerService {

    private static final Logger log = LoggerFactory.getLogger(HiJobServerServiceImpl.class);

    @Autowired
    private HiJobServerMapper hiJobServerMapper;
    @Autowired
    private HiJobMapper hiJobMapper;
    @Autowired
    private HiJobRecordServerMapper hiJobRecordServerMapper;

    /**
     * Hands this mapper to GenericServiceImpl so the inherited generic CRUD methods run against
     * the HiJobServer table.
     */
    @Override
    public HiJobServerMapper getGenericMapper() {
        return this.hiJobServerMapper;
    }

    /**
     * The returned response always reports success unless the job is missing on the rebuild path;
     * unknown plan or level values escape as ServiceException before anything is saved.
     */
    public ResultResponse<?> create(HiJobServer hiJobServer, JobServerVO vo) {
        HiJob hiJob = hiJobMapper.selectByPrimaryKey(hiJobServer.getJobId());
        // The command already stored for this job; a rebuild happens only when it is empty or the
        // request sets the recreate flag.
        String oldSqlCommandLine = hiJobServerMapper.getSqlCommandLineByJobId(hiJobServer.getJobId());
        if (StringUtils.isEmpty(oldSqlCommandLine) || vo.getIsRecreateCommandLine()) {
            // The job is checked for null only on the rebuild path, because that is where its
            // backup flag is needed to choose a builder.
            if (Objects.isNull(hiJob)) {
                return ResultResponse.failed("未找到对应的job任务");
            }
            // A true backup flag means a backup command; false means a restore command.
            if (hiJob.getJobBackup()) {
                // 拼接备份命令
                hiJobServer.setServerCmd(buildBackUpCommandLine(hiJobServer, vo));
            } else {
                // 拼接恢复命令
                hiJobServer.setServerCmd(buildRestoreCommandLine(hiJobServer, vo));
            }
        } else {
            // Reusing the stored text means changed file name, encryptor or compress settings do
            // not reach the command unless recreate is requested.
            hiJobServer.setServerCmd(oldSqlCommandLine);
        }
        // Finds the existing row by example with only jobId set, so at most one row per job is
        // expected.
        HiJobServer tmpJobServer = new HiJobServer();
        tmpJobServer.setJobId(hiJobServer.getJobId());
        tmpJobServer = hiJobServerMapper.selectOne(tmpJobServer);
        if (tmpJobServer == null) {
            // insertSelective writes only non-null properties, leaving column defaults for the
            // rest.
            hiJobServerMapper.insertSelective(hiJobServer);
        } else {
            // Copying the existing id makes the selective update below target that row instead of
            // creating a second one.
            hiJobServer.setId(tmpJobServer.getId());
            // For restore jobs on this update path the display strings from buildServerObject
            // replace the values the restore builder set; on the insert path the builder's values
            // are kept.
            if (!hiJob.getJobBackup()){
                buildServerObject(hiJobServer, vo);
            }
            // A selective update skips null properties, so fields left null here keep their stored
            // values.
            hiJobServerMapper.updateByPrimaryKeySelective(hiJobServer);
        }
        return ResultResponse.success();
    }

    /**
     * 拼接对象信息，用于恢复日志展示
     *
     * @param hiJobServer
     * @param vo
     */
    private void buildServerObject(HiJobServer hiJobServer, JobServerVO vo) {
        // 拼接被恢复的对象信息和要恢复的对象信息，方便记录日志
        String serverObject = CollectionUtils.isEmpty(vo.getServerObject()) ? null : vo.getServerObject().get(0);
        // The destination display string is only touched when the request carries a destination
        // list; otherwise whatever the entity already holds stays.
        if (CollectionUtil.isNotEmpty(vo.getServerDestObject())) {
            String serverDestObject = vo.getServerDestObject().get(0);
            // Example: destination ["DB2"], schema "S2", table "T2" gives "DB2,S2,T2"; a missing
            // schema but present table gives "DB2,T2".
            if (StringUtils.isNotEmpty(vo.getServerSchemaName()) && StringUtils.isNotEmpty(serverDestObject)) {
                serverDestObject = serverDestObject.concat(",")
                        .concat(vo.getServerSchemaName());
            }
            if (StringUtils.isNotEmpty(vo.getServerTableName()) && StringUtils.isNotEmpty(serverDestObject)) {
                serverDestObject = serverDestObject.concat(",")
                        .concat(vo.getServerTableName());
            }
            // A value equal to the literal text "null" is stored as a real null.
            hiJobServer.setServerDestObject(serverDestObject.equals("null") ? null : serverDestObject);
        }
        // Source side mirrors the destination: ["DB1"] with backup schema "S1" and backup table
        // "T1" becomes "DB1,S1,T1"; nothing is appended when the first element is empty.
        if (StringUtils.isNotEmpty(vo.getServerBackUpSchemaName()) && StringUtils.isNotEmpty(serverObject)) {
            serverObject = serverObject.concat(",")
                    .concat(vo.getServerBackUpSchemaName());
        }
        if (StringUtils.isNotEmpty(vo.getServerBackUpTableName()) && StringUtils.isNotEmpty(serverObject)) {
            serverObject = serverObject.concat(",")
                    .concat(vo.getServerBackUpTableName());
        }
        hiJobServer.setServerObject("null".equals(serverObject) ? null : serverObject);
    }

    /**
     * 拼接备份命令
     *
     * @param hiJobServer
     * @return
     */
    private String buildBackUpCommandLine(HiJobServer hiJobServer, JobServerVO vo) {
        // The plan is unboxed, so the entity must carry a plan value; SYSTEM and LOGIC are
        // compared by their integer codes.
        Integer serverPlan = hiJobServer.getServerPlan();
        StringBuilder commandLine = new StringBuilder();
        if (serverPlan.intValue() == BackupEnum.Plan.SYSTEM.getCode().intValue()) {
            getSystemCommandLine(hiJobServer, commandLine);
        } else if (serverPlan.intValue() == BackupEnum.Plan.LOGIC.getCode().intValue()) {
            getLogicCommandLine(hiJobServer, commandLine, vo);
        } else {
            // Any other plan code is logged and rejected, which stops create before the row is
            // written.
            log.error("非法的备份方案值,值为：{}", serverPlan);
            throw new ServiceException("非法的备份方案值");
        }
        return commandLine.toString();
    }

    /**
     * Restore counterpart of buildBackUpCommandLine, with the same plan dispatch and the same
     * rejection of unknown codes.
     */
    private String buildRestoreCommandLine(HiJobServer hiJobServer, JobServerVO vo) {
        Integer serverPlan = hiJobServer.getServerPlan();
        StringBuilder commandLine = new StringBuilder();
        if (serverPlan.intValue() == BackupEnum.Plan.SYSTEM.getCode().intValue()) {
            getSystemRestoreCommandLine(hiJobServer, commandLine);
        } else if (serverPlan.intValue() == BackupEnum.Plan.LOGIC.getCode().intValue()) {
            getLogicRestoreCommandLine(hiJobServer, commandLine, vo);
        } else {
            log.error("非法的恢复方案值,值为：{}", serverPlan);
            throw new ServiceException("非法的恢复方案值");
        }
        return commandLine.toString();
    }

    /**
     * 获取物理备份命令
     *
     * @param hiJobServer
     */
    private void getSystemCommandLine(HiJobServer hiJobServer, StringBuilder commandLine) {
        // Produces BACKUP SYSTEM TO 'file' followed by optional online, encryptor and compress
        // clauses; example: file a.bak and encryptor k give BACKUP SYSTEM TO 'a.bak' ENCRYPTOR is
        // 'k'.
        commandLine.append("BACKUP SYSTEM TO ");
        commandLine.append("'").append(escapeLiteral(hiJobServer.getServerFileName()));
        commandLine.append("'");
        // The online clause text comes from BackupEnum.Line and is added only when the flag is
        // non-null.
        if (Objects.nonNull(hiJobServer.getServerOnLine())) {
            commandLine.append(" ");
            commandLine.append(BackupEnum.Line.getSqlCommandByBoolean(hiJobServer.getServerOnLine()));
        }
        if (StringUtils.isNotEmpty(hiJobServer.getServerEncryptor())) {
            commandLine.append(" ENCRYPTOR is '");
            commandLine.append(escapeLiteral(hiJobServer.getServerEncryptor()));
            commandLine.append("'");
        }
        // The compress clause is added only when the flag is non-null, with its text taken from
        // BackupEnum.Compress.
        if (Objects.nonNull(hiJobServer.getServerCompress())) {
            commandLine.append(" ");
            commandLine.append(BackupEnum.Compress.getSqlCommandByBoolean(hiJobServer.getServerCompress()));
        }
    }

    /**
     * 获取逻辑备份命令
     *
     * @param hiJobServer
     * @param commandLine
     */
    private void getLogicCommandLine(HiJobServer hiJobServer, StringBuilder commandLine, JobServerVO vo) {
        // Each level emits a use statement for the database first, then the BACKUP statement, then
        // the shared file, encryptor and compress tail.
        Integer serverLevel = hiJobServer.getServerLevel();
        if (serverLevel.intValue() == BackupEnum.Level.DATABASE.getCode().intValue()) {
            // Database level uses only the first list element, or null when the list is empty;
            // example ["DB1"] and file f give use "DB1";BACKUP DATABASE TO 'f'.
            hiJobServer.setServerObject(CollectionUtil.isEmpty(vo.getServerObject()) ? null : vo.getServerObject().get(0));
            commandLine.append("use \"").append(escapeIdentifier(hiJobServer.getServerObject())).append("\";");
            commandLine.append("BACKUP DATABASE TO ");
            commandLineAddEncryptorAndCompress(hiJobServer, commandLine);
        } else if (serverLevel.intValue() == BackupEnum.Level.USER.getCode().intValue()) {
            // User level expects at least [database, user label]; the "(用户)" suffix is stripped
            // from the label, so ["DB1","u1(用户)"] gives use "DB1";BACKUP USER "u1" TO 'f' and
            // stores "DB1,u1(用户)".
            commandLine.append("use \"").append(escapeIdentifier(vo.getServerObject().get(0))).append("\";");
            hiJobServer.setServerObject(vo.getServerObject().get(0).concat(",").concat(vo.getServerObject().get(1)));
            commandLine.append("BACKUP USER ")
                    .append("\"").append(escapeIdentifier(vo.getServerObject().get(1).replaceAll("\\(用户\\)", "").trim())).append("\"")
                    .append(" TO ");
            commandLineAddEncryptorAndCompress(hiJobServer, commandLine);
        } else if (serverLevel.intValue() == BackupEnum.Level.SCHEMA.getCode().intValue()) {
            // Schema level has the same shape as user level but strips the "(模式)" suffix from the
            // second element.
            commandLine.append("use \"").append(escapeIdentifier(vo.getServerObject().get(0))).append("\";");
            hiJobServer.setServerObject(vo.getServerObject().get(0).concat(",").concat(vo.getServerObject().get(1)));
            commandLine.append("BACKUP SCHEMA ")
                    .append("\"").append(escapeIdentifier(vo.getServerObject().get(1).replaceAll("\\(模式\\)", "").trim())).append("\"")
                    .append(" TO ");
            commandLineAddEncryptorAndCompress(hiJobServer, commandLine);
        } else if (serverLevel.intValue() == BackupEnum.Level.TABLE.getCode().intValue()) {
            // Table level needs three elements [database, schema label, table];
            // ["DB1","S1(模式)","T1"] gives use "DB1";BACKUP TABLE "S1"."T1" TO 'f' and stores
            // "DB1,S1(模式),T1".
            commandLine.append("use \"").append(escapeIdentifier(vo.getServerObject().get(0))).append("\";");
            hiJobServer.setServerObject(vo.getServerObject().get(0).concat(",").concat(vo.getServerObject().get(1)).concat(",").concat(vo.getServerObject().get(2)));
            commandLine.append("BACKUP TABLE ")
                    .append("\"").append(escapeIdentifier(vo.getServerObject().get(1).replaceAll("\\(模式\\)", "").trim())).append("\"");
            commandLine.append(".").append("\"").append(escapeIdentifier(vo.getServerObject().get(2).trim())).append("\"")
                    .append(" TO ");
            commandLineAddEncryptorAndCompress(hiJobServer, commandLine);
        } else {
            // An unknown level code is logged and thrown, so no command is returned.
            log.error("非法的备份级别,值为：{}", serverLevel);
            throw new ServiceException("非法的备份级别");
        }
    }

    /**
     * 获取物理恢复命令
     *
     * @param hiJobServer
     * @param commandLine
     */
    private void getSystemRestoreCommandLine(HiJobServer hiJobServer, StringBuilder commandLine) {
        // Physical restore always switches to SYSTEM first and supports only the encryptor clause,
        // with no online or compress option.
        commandLine.append("USE SYSTEM;RESTORE SYSTEM FROM ");
        commandLine.append("'").append(escapeLiteral(hiJobServer.getServerFileName()));
        commandLine.append("'");
        if (StringUtils.isNotEmpty(hiJobServer.getServerEncryptor())) {
            commandLine.append(" ENCRYPTOR is '");
            commandLine.append(escapeLiteral(hiJobServer.getServerEncryptor()));
            commandLine.append("'");
        }
    }

    /**
     * 获取逻辑恢复命令
     *
     * @param hiJobServer
     * @param commandLine
     */
    private void getLogicRestoreCommandLine(HiJobServer hiJobServer, StringBuilder commandLine, JobServerVO vo) {
        // Both the source and destination lists must hold at least one element, since index 0 is
        // read unconditionally.
        Integer serverLevel = hiJobServer.getServerLevel();
        // 被恢复的对象信息和要恢复的对象信息，方便记录日志
        hiJobServer.setServerObject(vo.getServerObject().get(0));
        hiJobServer.setServerDestObject(vo.getServerDestObject().get(0));
        String backUpServerObject = hiJobServer.getServerObject();
        String serverDestObject = hiJobServer.getServerDestObject();
        if (serverLevel.intValue() == BackupEnum.Level.DATABASE.getCode().intValue()) {
            // Example source "DB1", destination "DB2": CREATE DATABASE IF NOT EXISTS "DB2";use
            // "DB2";RESTORE DATABASE "DB1" FROM 'f'; an empty source restores "SYSTEM".
            commandLine.append("CREATE DATABASE IF NOT EXISTS \"").append(escapeIdentifier(serverDestObject)).append("\";");
            commandLine.append("use \"").append(escapeIdentifier(hiJobServer.getServerDestObject())).append("\";");
            commandLine.append("RESTORE DATABASE \"")
                    .append(StringUtils.isEmpty(backUpServerObject) ? "SYSTEM" : escapeIdentifier(backUpServerObject))
                    .append("\"").append(" FROM ");
            commandLineAddEncryptorAndCompress(hiJobServer, commandLine);
        } else if (serverLevel.intValue() == BackupEnum.Level.USER.getCode().intValue()) {
            commandLine.append("use \"").append(escapeIdentifier(serverDestObject)).append("\";");
            // The user to restore is taken from serverBackUpSchemaName, not from the source list.
            commandLine.append("RESTORE USER \"").append(escapeIdentifier(vo.getServerBackUpSchemaName())).append("\" FROM ");
            commandLineAddEncryptorAndCompress(hiJobServer, commandLine);
            // The display strings are extended only after the command is built, so the command
            // itself uses the plain first elements.
            hiJobServer.setServerObject(hiJobServer.getServerObject().concat(",").concat(vo.getServerBackUpSchemaName()));
            hiJobServer.setServerDestObject(vo.getServerDestObject().get(0).concat(",").concat(vo.getServerBackUpSchemaName()));
        } else if (serverLevel.intValue() == BackupEnum.Level.SCHEMA.getCode().intValue()) {
            commandLine.append("use \"").append(escapeIdentifier(serverDestObject)).append("\";");
            // RENAME TO is added only when a target schema name is given; example S1 renamed to S2
            // gives RESTORE SCHEMA "S1" RENAME TO "S2" FROM 'f'.
            commandLine.append("RESTORE SCHEMA \"").append(escapeIdentifier(vo.getServerBackUpSchemaName())).append("\"");
            if (StringUtils.isNotEmpty(vo.getServerSchemaName())) {
                commandLine.append(" RENAME TO ").append("\"").append(escapeIdentifier(vo.getServerSchemaName())).append("\"");
            }
            commandLine.append(" FROM ");
            commandLineAddEncryptorAndCompress(hiJobServer, commandLine);
            hiJobServer.setServerObject(hiJobServer.getServerObject().concat(",").concat(vo.getServerBackUpSchemaName()));
            hiJobServer.setServerDestObject(vo.getServerDestObject().get(0).concat(",").concat(StringUtils.isNotEmpty(vo.getServerSchemaName()) ? vo.getServerSchemaName() : vo.getServerBackUpSchemaName()));
        } else if (serverLevel.intValue() == BackupEnum.Level.TABLE.getCode().intValue()) {
            commandLine.append("use \"").append(escapeIdentifier(serverDestObject)).append("\";");
            commandLine.append("RESTORE TABLE \"").append(escapeIdentifier(vo.getServerBackUpSchemaName())).append("\"");
            commandLine.append(".").append("\"").append(escapeIdentifier(vo.getServerBackUpTableName())).append("\" ");
            // The table is renamed only when both target schema and target table are present; one
            // without the other restores under the original name.
            if (StringUtils.isNotEmpty(vo.getServerSchemaName()) && StringUtils.isNotEmpty(vo.getServerTableName())) {
                commandLine.append("RENAME TO ").append("\"").append(escapeIdentifier(vo.getServerSchemaName())).append("\"");
                commandLine.append(".").append("\"").append(escapeIdentifier(vo.getServerTableName())).append("\" ");
            }
            commandLine.append("FROM ");
            commandLineAddEncryptorAndCompress(hiJobServer, commandLine);
            // Each present target name is appended to the destination display string.
            if (StringUtils.isNotEmpty(vo.getServerSchemaName())) {
                serverDestObject = serverDestObject.concat(",").concat(vo.getServerSchemaName());
            }
            if (StringUtils.isNotEmpty(vo.getServerTableName())) {
                serverDestObject = serverDestObject.concat(",").concat(vo.getServerTableName());
            }
            // Example: source "DB1", backup schema "S1", backup table "T1" give the display string
            // "DB1,S1,T1".
            hiJobServer
                    .setServerObject(hiJobServer.getServerObject()
                            .concat(",")
                            .concat(vo.getServerBackUpSchemaName())
                            .concat(",")
                            .concat(vo.getServerBackUpTableName()));
            hiJobServer.setServerDestObject(serverDestObject);
        } else {
            log.error("非法的恢复级别,值为：{}", serverLevel);
            throw new ServiceException("非法的恢复级别");
        }
    }


    /**
     * 命令添加文件名, 加密证书, 压缩标识
     *
     * @param hiJobServer
     * @param commandLine
     */
    private void commandLineAddEncryptorAndCompress(HiJobServer hiJobServer, StringBuilder commandLine) {
        // Shared tail for logical commands: quoted file name, optional encryptor, then compress or
        // reindex depending on whether the text built so far is a restore.
        commandLine.append("'");
        commandLine.append(escapeLiteral(hiJobServer.getServerFileName()));
        commandLine.append("'");
        if (StringUtils.isNotEmpty(hiJobServer.getServerEncryptor())) {
            commandLine.append(" ENCRYPTOR is '");
            commandLine.append(escapeLiteral(hiJobServer.getServerEncryptor()));
            commandLine.append("'");
        }
        // Compress is skipped when the built text already contains "RESTORE ", so only backup
        // commands get it.
        if (Objects.nonNull(hiJobServer.getServerCompress()) && !commandLine.toString().contains("RESTORE ")) {
            commandLine.append(" ");
            commandLine.append(BackupEnum.Compress.getSqlCommandByBoolean(hiJobServer.getServerCompress()));
        }
        // WITH REINDEX is added only for restore text and only when the flag is true; a null flag
        // adds nothing.
        if (Objects.nonNull(hiJobServer.getServerRebuildIndex()) && hiJobServer.getServerRebuildIndex() && commandLine.toString().contains("RESTORE")) {
            commandLine.append(" WITH REINDEX");
        }
    }

    /**
     * Doubles single quotes so the value stays inside a quoted string literal, e.g. it's becomes
     * it''s; null passes through.
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Doubles double quotes for quoted identifiers, e.g. a"b becomes a""b; null passes through.
     */
    private static String escapeIdentifier(String value) {
        return value == null ? null : value.replace("\"", "\"\"");
    }

    /**
     * Expects a row to exist for the job id; copies its id and the updater id and saves only
     * non-null fields, without rebuilding the stored command.
     */
    public ResultResponse<?> update(HiJobServer hiJobServer, Long userId) {
        HiJobServer tmpJobServer = new HiJobServer();
        tmpJobServer.setJobId(hiJobServer.getJobId());
        tmpJobServer = hiJobServerMapper.selectOne(tmpJobServer);
        hiJobServer.setId(tmpJobServer.getId());
        hiJobServer.setUpdateId(userId);
        hiJobServerMapper.updateByPrimaryKeySelective(hiJobServer);
        return ResultResponse.success();
    }

    public ResultResponse<?> selectByJobId(Long jobId) {
        HiJobServer hiJobServer = new HiJobServer();
        hiJobServer.setJobId(jobId);
        HiJobServer jobServer = hiJobServerMapper.selectOne(hiJobServer);
        // An empty entity is returned instead of null, so callers always get an object in the
        // success payload.
        if (jobServer == null) {
            jobServer = new HiJobServer();
        }
        return ResultResponse.success(jobServer);
    }

    @Override
    public Boolean deleteByJobId(Long jobId) {
        // Returns true when at least one row was removed for the job; zero matches give false.
        Integer count = hiJobServerMapper.deleteByJobId(jobId);
        return count > 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    public ResultResponse<?> getBackUpLine() {
        List<BackUpLineVO> list = Lists.newArrayList();
        // One view object per Line constant, in enum declaration order, with its flag, name and
        // SQL text.
        for (BackupEnum.Line line : BackupEnum.Line.values()) {
            list.add(BackUpLineVO
                    .builder()
                    .isTrue(line.getIsTrue())
                    .name(line.getName())
                    .sqlCommand(line.getSqlCommand())
                    .build());
        }
        return ResultResponse.success(list);
    }

    public ResultResponse<?> getBackUpCompress() {
        List<BackUpCompressVO> list = Lists.newArrayList();
        // Builds the compress options the same way, one entry per Compress constant in declaration
        // order.
        for (BackupEnum.Compress compress : BackupEnum.Compress.values()) {
            list.add(BackUpCompressVO
                    .builder()
                    .isTrue(compress.getIsTrue())
                    .name(compress.getName())
                    .sqlCommand(compress.getSqlCommand())
                    .build());
        }
        return ResultResponse.success(list);
    }

    public ResultResponse<?> getSqlCommandLine(Long jobId) {
        // The stored command is returned as-is inside a success response, even when no row exists
        // and the value is null.
        return ResultResponse.success(hiJobServerMapper.getSqlCommandLineByJobId(jobId));
    }

    /**
     * 判断job任务备份配置是否存在，用于更新job状态判断
     *
     * @param jobId
     * @return
     */
    public ResultResponse<?> exist(Long jobId) {
        // Counts rows for the job; any count above zero is treated as configured, and zero gives
        // the failure message asking to finish the configuration.
        HiJobServer hiJobServer = new HiJobServer();
        hiJobServer.setJobId(jobId);
        Integer count = hiJobServerMapper.selectCount(hiJobServer);
        return count > 0 ? ResultResponse.success() : ResultResponse.failed("请先完成该任务的所有配置");
    }
}
