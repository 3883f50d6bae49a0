/*
 * Compares the rows of one source table against one target table for a temporary check task,
 * records the outcome on that task, and on a mismatch writes a report of the differing rows. run
 * wraps doRun with the MDC values. doRun first borrows a ThreadCheck pool and validates the column
 * metadata and key columns from the configuration. It then builds two ReaderCheckParam readers
 * that share one CheckChannel and hands them, together with a CheckThread, to CheckExchanger. The
 * two maps of unmatched entries that come back are flattened into report rows. The constructor
 * pulls its services and mappers from the Spring context, so instances can only be built once that
 * context is running.
 */
package com.pelvovex.service.watchDogs.service.horse.check;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.extra.spring.SpringUtil;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelvovex.service.watchDogs.common.entity.LoggingRunnable;
import com.pelvovex.service.watchDogs.common.entity.MdcKeyValue;
import com.pelvovex.service.watchDogs.common.entity.database.DataSourceProperties;
import com.pelvovex.service.watchDogs.common.type.Constant;
import com.pelvovex.service.watchDogs.common.util.ExcelUtil;
import com.pelvovex.service.watchDogs.common.util.LogHoUtil;
import com.pelvovex.service.watchDogs.common.util.ObjectUtils;
import com.pelvovex.service.watchDogs.common.util.StringUtils;
import com.pelvovex.service.watchDogs.contract.horse.HoJobTmpTaskService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaFileService;
import com.pelvovex.service.watchDogs.data.common.pojo.ColumnMetaDataPojo;
import com.pelvovex.service.watchDogs.data.model.HoJob;
import com.pelvovex.service.watchDogs.data.model.HoJobTask;
import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import com.pelvovex.service.watchDogs.data.model.HoJobTmpTask;
import com.pelvovex.service.watchDogs.data.model.RaFile;
import com.pelvovex.service.watchDogs.data.vo.horse.job.CheckVO;
import com.pelvovex.service.watchDogs.mapper.custom.HoJobTempCustomMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.HoJobTaskMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.HoJobTmpTaskMapper;
import com.pelvovex.service.watchDogs.service.config.thread.ThreadCheck;
import com.pelvovex.service.watchDogs.service.config.thread.ThreadCheckPool;
import com.pelvovex.service.watchDogs.service.horse.check.entity.PrinCheckPerfStat;
import com.pelvovex.service.watchDogs.service.horse.check.entity.ReaderCheckParam;
import com.pelvovex.service.watchDogs.service.horse.check.exchange.CheckChannel;
import com.pelvovex.service.watchDogs.service.horse.check.exchange.CheckExchanger;
import com.pelvovex.service.watchDogs.service.horse.check.exchange.CheckValue;
import com.pelvovex.service.watchDogs.service.horse.check.handler.CheckThread;
import com.pelvovex.service.watchDogs.service.horse.check.handler.ReaderCheckThread;
import com.pelvovex.service.watchDogs.service.horse.core.entity.CheckPropertiesConfiguration;
import com.pelvovex.service.watchDogs.service.horse.core.task.CheckTaskResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckService {

    private static final Logger log = LoggerFactory.getLogger(CheckService.class);

    /**
     * Handed to the CheckExchanger built in doRun; this class itself never reads it after
     * construction.
     */
    private final List<PrinCheckPerfStat> perfStats = new ArrayList<>();
    private HoJobTempCustomMapper hoJobTempCustomMapper;
    /**
     * Only used as the file path recorded on a newly inserted RaFile; the report file itself is
     * written under the working directory's tmp folder.
     */
    private String path = "./tmp";
    /**
     * Its checkType selects full versus incremental mode, and its srcField and destField JSON give
     * the column lists used when building full-mode report rows.
     */
    private HoJobTmp hoJobTmp;
    private HoJob hoJob;
    /**
     * Supplies the source and target key column lists that are checked against metadata and passed
     * to the readers.
     */
    private CheckVO checkVO;


    /**
     * 作业配置<br>
     * 作业配置参数实体类
     */
    private final CheckPropertiesConfiguration configuration;

    /**
     * mdc key value
     */
    private MdcKeyValue mdcKeyValue;

    /**
     * 文件管理接口
     */
    private RaFileService raFileService;

    /**
     * 临迁作业任务
     */
    private HoJobTmpTaskService hoJobTmpTaskService;

    /**
     * 临迁作业任务
     */
    private HoJobTmpTask hoJobTmpTask;

    /**
     * 迁移作业任务
     */
    private HoJobTask hoJobTask;


    /**
     * Writes the outcome for hoJobTmpTask: updateById is passed 1 when the data matches and 2 on a
     * mismatch, and updateByIdException is passed 2 when an exception is thrown.
     */
    private HoJobTmpTaskMapper hoJobTmpTaskMapper;

    private HoJobTaskMapper hoJobTaskMapper;

    /**
     * properties and mdcKeyValue must be non-null or a NullPointerException with the given message
     * is thrown; the other arguments are stored as passed, including nulls.
     */
    public CheckService(CheckPropertiesConfiguration properties,
                        MdcKeyValue mdcKeyValue, CheckVO cHeckVO, HoJobTmp
                                hoJobTmp, HoJob hoJob, HoJobTmpTask hoJobTmpTask) {
        this.configuration = Objects.requireNonNull(properties, "properties is null");
        this.mdcKeyValue = Objects.requireNonNull(mdcKeyValue, "mdcKeyValue is null");
        this.checkVO = cHeckVO;
        this.hoJobTmp = hoJobTmp;
        this.hoJob = hoJob;
        this.raFileService = SpringUtil.getBean(RaFileService.class);
        this.hoJobTmpTaskService = SpringUtil.getBean(HoJobTmpTaskService.class);
        this.hoJobTempCustomMapper = SpringUtil.getBean(HoJobTempCustomMapper.class);
        this.hoJobTmpTaskMapper = SpringUtil.getBean(HoJobTmpTaskMapper.class);
        this.hoJobTmpTask = hoJobTmpTask;
        this.hoJobTaskMapper = SpringUtil.getBean(HoJobTaskMapper.class);
    }

    /**
     * Runs synchronously on the caller's thread; the LoggingRunnable wrapper is built with
     * mdcKeyValue so that doRun's logging runs with those values.
     */
    public void run() {
        if (Objects.nonNull(mdcKeyValue)) {
            Runnable runnable = new LoggingRunnable(this::doRun, mdcKeyValue);
            runnable.run();
        } else {
            this.doRun();
        }
    }

    /**
     * Steps must run in order: borrow pools, validate metadata and keys, build both readers, run
     * the exchange, then record the result and write the report.
     */
    private void doRun() {
        ThreadCheck threadCheck = null;
        try {
            // Blocking acquisition happens before the try block, so an interrupt surfaces as a
            // RuntimeException and nothing is recycled because nothing was borrowed.
            threadCheck = ThreadCheckPool.getThreadPool();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        try {
        //校验对象
        final CheckExchanger exchanger = new CheckExchanger(threadCheck.getReadIoPool(), threadCheck.getCheckPool(), perfStats);
        ReaderCheckParam srcReaderParam = new ReaderCheckParam();
        ReaderCheckParam destReaderParam = new ReaderCheckParam();
        // The source reader, the target reader and the CheckThread all share this single channel.
        CheckChannel checkChannel = CheckChannel.createNewChannel(10);
        String sourceSchemaName = configuration.getSource().getSourceSchema();
        String sourceTableName = configuration.getSource().getSourceTables();
        List<ColumnMetaDataPojo> sourceColumn = new ArrayList<>();
        List<ColumnMetaDataPojo> descColumn = new ArrayList<>();
        // srcField and destField are JSON arrays of ColumnMetaDataPojo; a missing or empty value
        // leaves an empty list, which the checks just below reject.
        if (ObjectUtil.isNotEmpty(configuration.getSrcField())){
            sourceColumn = JSONObject.parseArray(configuration.getSrcField(), ColumnMetaDataPojo.class);
        }
        if (ObjectUtil.isNotEmpty(configuration.getDestField())){
            descColumn = JSONObject.parseArray(configuration.getDestField(), ColumnMetaDataPojo.class);
        }
        // Missing metadata only logs and returns; unlike a key mismatch, no status is written to
        // the task.
        if (CollectionUtil.isEmpty(sourceColumn)){

            LogHoUtil.error("----未找到源元数据信息----", configuration.getHoJobTmpTask().getId());
            return;
        }
        if (CollectionUtil.isEmpty(descColumn)){
            LogHoUtil.error("----未找到目标元数据信息----", configuration.getHoJobTmpTask().getId());
            return;
        }

        // Every configured key column must appear among the metadata column names. For example,
        // keys [ID] against columns [ID, NAME] pass, while [UID] fails and writes status 2.
        List<String> souKey = checkVO.getSrcMajorKey();
        List<String> list = sourceColumn.stream().map(ColumnMetaDataPojo::getColumnName).collect(Collectors.toList());
        for (String s : souKey) {
            if (!list.contains(s)) {
                LogHoUtil.error("----源主键信息与源表元数据信息不一致----", configuration.getHoJobTmpTask().getId());
                hoJobTmpTaskMapper.updateById(hoJobTmpTask, 2, new Date());
                return;
            }
        }
        LogHoUtil.info("----源主键信息与源表元数据信息校验通过----", configuration.getHoJobTmpTask().getId());
        List<String> targetKey = checkVO.getTargetMajorKey();
        List<String> targetColumn = descColumn.stream().map(ColumnMetaDataPojo::getColumnName).collect(Collectors.toList());
        for (String s : targetKey) {
            if (!targetColumn.contains(s)) {
                LogHoUtil.error("----目标主键信息与目标元数据信息不一致----", configuration.getHoJobTmpTask().getId());
                hoJobTmpTaskMapper.updateById(hoJobTmpTask, 2, new Date());
                return;
            }
        }
        LogHoUtil.info("----目标主键信息与目标表元数据信息校验通过----", configuration.getHoJobTmpTask().getId());

        List<String> srcColumn = sourceColumn.stream().map(ColumnMetaDataPojo::getColumnName).collect(Collectors.toList());
        srcReaderParam.setSrc(true);
        srcReaderParam.setMdcKeyValue(mdcKeyValue);
        srcReaderParam.setCheckChannel(checkChannel);
        // 通过克隆结果实例转为源端数据库配置
        srcReaderParam.setDataSourceProperties(ObjectUtils.clone(configuration.getSource(), DataSourceProperties.class));
        // Column descriptions carry only the key columns, while setColumn below carries every
        // metadata column.
        srcReaderParam.setColumnDescriptions(souKey);
        // 校验数据量
        srcReaderParam.setCheckSize(configuration.getCheckSize());

        srcReaderParam.setShemaName(sourceSchemaName);
        srcReaderParam.setTableName(sourceTableName);
        // Both readers are tagged with getJobTaskId, whereas logging and the CheckThread use
        // getId.
        srcReaderParam.setHoJobTmpTaskId(hoJobTmpTask.getJobTaskId());
        srcReaderParam.setColumn(srcColumn);

        List<String> desColumn = descColumn.stream().map(ColumnMetaDataPojo::getColumnName).collect(Collectors.toList());
        destReaderParam.setSrc(false);
        destReaderParam.setMdcKeyValue(mdcKeyValue);
        destReaderParam.setCheckChannel(checkChannel);
        // 通过克隆结果实例转为目标端数据库配置
        destReaderParam.setDataSourceProperties(ObjectUtils.clone(configuration.getTarget(), DataSourceProperties.class));
        destReaderParam.setColumnDescriptions(targetKey);
        // 校验数据量
        destReaderParam.setCheckSize(configuration.getCheckSize());

        destReaderParam.setShemaName(configuration.getTarget().getTargetSchema());
        destReaderParam.setTableName(configuration.getTarget().getTargetTables());
        destReaderParam.setHoJobTmpTaskId(hoJobTmpTask.getJobTaskId());
        destReaderParam.setColumn(desColumn);

        //5 全量，其他增量
        if (hoJobTmp.getCheckType().equals(Constant.Number.INT_5)) {
            srcReaderParam.setType(true);
            destReaderParam.setType(true);
        } else {
            srcReaderParam.setType(false);
            destReaderParam.setType(false);
        }


        // 封装数据reader执行线程
        ReaderCheckThread srcReaderThread = new ReaderCheckThread(srcReaderParam);
        ReaderCheckThread destReaderThread = new ReaderCheckThread(destReaderParam);

        // The bound passed to the CheckThread is twice the per-reader checkSize, computed as a
        // long so it cannot overflow int. For example, a checkSize of 1000 gives 2000L.
        CheckThread checkThread = new CheckThread(checkChannel, configuration.getHoJobTmpTask().getId(), configuration.getCheckSize() * 2L);

            //校验任务并执行
            CheckTaskResult exchange = exchanger.exchange(srcReaderThread, destReaderThread, checkThread);

            LogHoUtil.info("----结束对比----", configuration.getHoJobTmpTask().getId());
            Map<String, CheckValue> souResult = exchange.getSouResult();
            Map<String, CheckValue> desResult = exchange.getDesResult();
            List<LinkedHashMap<String, Object>> mapList = new ArrayList<>();
            // souResult holds entries found only on the source side and desResult those found only
            // on the target side; if either is non-empty the data is treated as inconsistent.
            if (!(MapUtil.isEmpty(souResult) && MapUtil.isEmpty(desResult))) {
                LogHoUtil.info("----校验结束: 源对象与目标对象数据不一致----", configuration.getHoJobTmpTask().getId());
                hoJobTmpTaskMapper.updateById(hoJobTmpTask, 2, new Date());
                if (!MapUtil.isEmpty(souResult) || !MapUtil.isEmpty(desResult)) {
                    if (MapUtil.isNotEmpty(souResult)) {
                        for (Map.Entry<String, CheckValue> entry : souResult.entrySet()) {
                            LinkedHashMap<String, Object> objectMap = new LinkedHashMap<>();
                            objectMap.put("源模式", sourceSchemaName);
                            objectMap.put("源对象", sourceTableName);
                            // The primaryKeys array is read by position. In full mode position i
                            // matches entry i of srcField, and in incremental mode it matches
                            // souKey. An array shorter than that list throws and lands in the
                            // catch.
                            String[] keys = entry.getValue().getPrimaryKeys();
                            //全量
                            if (hoJobTmp.getCheckType().equals(Constant.Number.INT_5)) {
                                ObjectMapper mapper = new ObjectMapper();
                                // Column names come from the columnName key of each object in
                                // hoJobTmp's srcField JSON, not from configuration.getSrcField
                                // used earlier.
                                List<Map<String, String>> srcfiledlist = mapper.readValue(hoJobTmp.getSrcField(), new TypeReference<List<Map<String, String>>>() {
                                });
                                for (int i = 0; i < srcfiledlist.size(); i++) {
                                    // Values longer than 20000 characters are replaced by a
                                    // placeholder text; null or empty values are written through
                                    // unchanged.
                                    if (!StringUtils.isEmpty(keys[i]) && keys[i].length() > 20000) {
                                        objectMap.put("源字段:" + srcfiledlist.get(i).get("columnName"), "内容过长无法展示");
                                    } else {
                                        objectMap.put("源字段:" + srcfiledlist.get(i).get("columnName"), keys[i]);
                                    }
                                }
                            } else {
                                for (int i = 0; i < souKey.size(); i++) {
                                    if (!StringUtils.isEmpty(keys[i]) && keys[i].length() > 20000) {
                                        objectMap.put("源字段:" + souKey.get(i), "内容过长无法展示");
                                    } else {
                                        objectMap.put("源字段:" + souKey.get(i), keys[i]);
                                    }
                                }
                            }
                            // A source-only row is marked "+" on the source side and "-" on the
                            // target side; desResult rows use the mirrored markers.
                            objectMap.put("源标识", "+");
                            objectMap.put("目标标识", "-");
                            objectMap.put("目标模式", configuration.getTarget().getTargetSchema());
                            objectMap.put("目标对象", configuration.getTarget().getTargetTables());
                            //全量
                            if (hoJobTmp.getCheckType().equals(Constant.Number.INT_5)) {
                                ObjectMapper mapper = new ObjectMapper();
                                List<Map<String, String>> destfiledlist = mapper.readValue(hoJobTmp.getDestField(), new TypeReference<List<Map<String, String>>>() {
                                });
                                for (int i = 0; i < destfiledlist.size(); i++) {
                                    // The absent side's columns are filled with empty strings so
                                    // that every row carries the same keys. The LinkedHashMap
                                    // keeps the column order: source schema and object, source
                                    // fields, markers, then target schema, object and fields.
                                    objectMap.put("目标字段:" + destfiledlist.get(i).get("columnName"), "");
                                }
                            } else {
                                for (int i = 0; i < targetKey.size(); i++) {
                                    objectMap.put("目标字段:" + targetKey.get(i), "");
                                }
                            }
                            mapList.add(objectMap);
                        }
                    }
                    if (MapUtil.isNotEmpty(desResult)) {
                        // Mirrors the souResult loop: source fields are left empty and the entry's
                        // primary key values fill the target fields.
                        for (Map.Entry<String, CheckValue> entry : desResult.entrySet()) {
                            LinkedHashMap<String, Object> objectMap = new LinkedHashMap<>();
                            objectMap.put("源模式", sourceSchemaName);
                            objectMap.put("源对象", sourceTableName);
                            String[] keys = entry.getValue().getPrimaryKeys();
                            //全量
                            if (hoJobTmp.getCheckType().equals(Constant.Number.INT_5)) {
                                ObjectMapper mapper = new ObjectMapper();
                                List<Map<String, String>> srcfiledlist = mapper.readValue(hoJobTmp.getSrcField(), new TypeReference<List<Map<String, String>>>() {
                                });
                                for (int i = 0; i < srcfiledlist.size(); i++) {
                                    objectMap.put("源字段:" + srcfiledlist.get(i).get("columnName"), "");
                                }
                            } else {
                                for (int i = 0; i < souKey.size(); i++) {
                                    objectMap.put("源字段:" + souKey.get(i), "");
                                }
                            }
                            objectMap.put("源标识", "-");
                            objectMap.put("目标标识", "+");
                            objectMap.put("目标模式", configuration.getTarget().getTargetSchema());
                            objectMap.put("目标对象", configuration.getTarget().getTargetTables());
                            //全量
                            if (hoJobTmp.getCheckType().equals(Constant.Number.INT_5)) {
                                ObjectMapper mapper = new ObjectMapper();
                                List<Map<String, String>> destfiledlist = mapper.readValue(hoJobTmp.getDestField(), new TypeReference<List<Map<String, String>>>() {
                                });
                                for (int i = 0; i < destfiledlist.size(); i++) {
                                    if (!StringUtils.isEmpty(keys[i]) && keys[i].length() > 20000) {
                                        objectMap.put("目标字段:" + destfiledlist.get(i).get("columnName"), "内容过长无法展示");
                                    } else {
                                        objectMap.put("目标字段:" + destfiledlist.get(i).get("columnName"), keys[i]);
                                    }
                                }
                            } else {
                                for (int i = 0; i < targetKey.size(); i++) {
                                    if (!StringUtils.isEmpty(keys[i]) && keys[i].length() > 20000) {
                                        objectMap.put("目标字段:" + targetKey.get(i), "内容过长无法展示");
                                    } else {
                                        objectMap.put("目标字段:" + targetKey.get(i), keys[i]);
                                    }
                                }
                            }
                            mapList.add(objectMap);
                        }
                    }
                    HoJobTmpTask task = configuration.getHoJobTmpTask();

                    // The report folder is resolved against the process working directory and
                    // created on demand; the result of mkdirs is not checked.
                    String tmpDir = System.getProperty("user.dir") + File.separator + "tmp";
                    File directory = new File(tmpDir);
                    // Create the directory if it doesn't exist
                    if (!directory.exists()) {
                        directory.mkdirs();  // Creates the directory
                    }
                    // A fresh report is named with the current millisecond timestamp plus ".csv";
                    // this name is used only when the task has no file yet.
                    String filename = System.currentTimeMillis() + ".csv";
                    String filePath = tmpDir + File.separator + filename;
                    // 判断文件 id 不为空，则通过id复写文件，否则创建新文件
                    if (ObjectUtil.isNotEmpty(task.getFileId())) {
                        RaFile raFile = this.raFileService.selectByPrimaryKey(task.getFileId());
                        filename = raFile.getFileName();
                        filePath = tmpDir + File.separator + filename;
                        File file = new File(filePath);
                        // 文件是否存在
                        if (file.exists()) {
                            //  删除原文件
                            if (file.delete()) {
                                log.info("文件已删除: " + filePath);
                            } else {
                                log.warn("无法删除文件: " + filePath);
                            }
                        }
                        // The sheet name passed is "校验结果", and the target File keeps whatever
                        // extension the stored name has.
                        ExcelUtil.writeDataToExcel(mapList, file, "校验结果");
                    } else {
                        // For a first report the file is written before the RaFile is inserted, so
                        // the recorded file size reflects the written content.
                        File file = new File(filePath);
                        ExcelUtil.writeDataToExcel(mapList, file, "校验结果");
                        RaFile raFile = new RaFile();
                        raFile.setSrcName(sourceTableName);
                        raFile.setFilePath(path);
                        raFile.setCreateTime(new Date());
                        raFile.setFileSize(file.length());
                        raFile.setFileName(filename);
                        this.raFileService.insertSelective(raFile);
                        // raFile.getId() is read after insertSelective, so the insert must set the
                        // generated id on the object for the task to be linked to its file.
                        this.hoJobTmpTaskService.updateInfo(task.getId(), raFile.getId());
                    }

                }
            } else if (StringUtils.isNotEmpty(exchange.getErrorMsg())) {
                LogHoUtil.error("----校验结束: 校验异常", configuration.getHoJobTmpTask().getId());
                return;
            } else {
                LogHoUtil.info("----校验结束: 源对象与目标对象数据一致----", configuration.getHoJobTmpTask().getId());
                // Status 1 is written only when both result maps are empty and there is no error
                // message.
                hoJobTmpTaskMapper.updateById(hoJobTmpTask, 1, new Date());
            }
        } catch (Exception t) {
            hoJobTmpTaskMapper.updateByIdException(hoJobTmpTask, 2, new Date());
            LogHoUtil.error("----数据校验失败,请联系管理员---- ", configuration.getHoJobTmpTask().getId());
            log.error("数据校验失败", t);
        } finally {
            // Returns the borrowed ThreadCheck whether the exchange succeeded, returned early
            // inside the try block, or threw.
            ThreadCheckPool.recycle(threadCheck);
        }


    }

}
