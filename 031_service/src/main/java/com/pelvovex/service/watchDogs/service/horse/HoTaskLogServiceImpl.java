/*
 * Serves the task-log screens: it reads raw log lines, deletes job tasks together with their
 * related log and temp-task rows, counts task statuses per object type, pages detail rows, and
 * exports those details and counts to an Excel workbook. Deletions remove the job-task rows at
 * once and hand the related rows to a background thread in batches of 2000. statisticsInfo builds
 * its counts through the shared setStatusCount helper, and exportDetail calls statisticsInfo again
 * to fill its second sheet. getErrorInfo reads through the inherited generic select, which works
 * on the mapper returned by getGenericMapper.
 */
package com.pelvovex.service.watchDogs.service.horse;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateUtil;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.excel.write.metadata.WriteTable;
import com.alibaba.excel.write.metadata.style.WriteCellStyle;
import com.alibaba.excel.write.style.HorizontalCellStyleStrategy;
import com.google.common.collect.Lists;
import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.type.BaseEnum;
import com.pelvovex.service.watchDogs.common.type.JobStatusEnum;
import com.pelvovex.service.watchDogs.common.util.DateUtils;
import com.pelvovex.service.watchDogs.common.util.PageResult;
import com.pelvovex.service.watchDogs.common.util.StringUtils;
import com.pelvovex.service.watchDogs.contract.horse.HoJobTmpTaskService;
import com.pelvovex.service.watchDogs.contract.horse.HoTaskLogService;
import com.pelvovex.service.watchDogs.data.model.HoJobTmpTask;
import com.pelvovex.service.watchDogs.data.model.HoTaskLog;
import com.pelvovex.service.watchDogs.data.model.HoTmpTaskLog;
import com.pelvovex.service.watchDogs.data.vo.horse.log.JobTmpTaskLogVo;
import com.pelvovex.service.watchDogs.data.vo.horse.log.TaskDetailExport;
import com.pelvovex.service.watchDogs.data.vo.horse.log.TaskDetailRes;
import com.pelvovex.service.watchDogs.data.vo.horse.log.TaskStatisticsRes;
import com.pelvovex.service.watchDogs.data.vo.horse.log.TaskStatusRes;
import com.pelvovex.service.watchDogs.mapper.mbg.HoJobTaskMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.HoJobTmpTaskMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.HoTaskLogMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.HoTmpTaskLogMapper;

import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <p>
 * TaskLogService implements
 * </p>
 * 
 */
@Service
public class HoTaskLogServiceImpl extends
        GenericServiceImpl<HoTaskLog, Long, HoTaskLogMapper> implements HoTaskLogService {
    private static final Logger log = LoggerFactory
            .getLogger(HoTaskLogServiceImpl.class);

    @Autowired
    private HoTaskLogMapper hoTaskLogMapper;

    @Autowired
    private HoJobTaskMapper hoJobTaskMapper;

    @Autowired
    private HoJobTmpTaskMapper hoJobTmpTaskMapper;

    @Autowired
    private HoTmpTaskLogMapper hoTmpTaskLogMapper;

    @Autowired
    private HoJobTmpTaskService hoJobTmpTaskService;

    /**
     * The inherited generic operations, such as the select used in getErrorInfo, run against
     * hoTaskLogMapper through this method.
     */
    @Override
    public HoTaskLogMapper getGenericMapper() {
        return hoTaskLogMapper;
    }

    @Override
    public List<String> getLogInfo(Long jobTmpTaskId) {
        return hoTaskLogMapper.getLogInfo(jobTmpTaskId);
    }

    public ResultResponse<?> selectJobTmpTaskLogList(Long jobTaskId, Long jobTmpId) {
        List<HoJobTmpTask> jobTmpTaskList = hoJobTmpTaskService.selectJobTmpTaskLogList(jobTaskId, jobTmpId);
        return ResultResponse.success(jobTmpTaskList);
    }

    /**
     * jobTaskIds must be non-null; an empty list returns a failure response without deleting
     * anything.
     */
    public ResultResponse<?> batchDelete(List<Long> jobTaskIds) {
        if (jobTaskIds.isEmpty()) {
            return ResultResponse.failed("没有需要删除的数据");
        }
        // Only the job-task rows are removed before returning; the related rows are deleted later
        // on another thread, so the caller gets success before they are gone, and a failure there
        // never reaches the caller.
        hoJobTaskMapper.deleteByIds(jobTaskIds);

        // 异步批量删除（独立线程执行）
        CompletableFuture.runAsync(() -> {
            // 分批次处理（每批最多2000条）
            for (int i = 0; i < jobTaskIds.size(); i += 2000) {
                // Each batch is a subList view over the caller's list, so that list must not be
                // changed while the task runs; 4500 ids give the ranges [0,2000), [2000,4000) and
                // [4000,4500).
                List<Long> subIds = jobTaskIds.subList(
                        i,
                        Math.min(jobTaskIds.size(), i + 2000)
                );
                // 删除关联数据
                hoTaskLogMapper.deleteByJobTaskIds(subIds);
                // Task logs, temp tasks and temp-task logs are removed in that order for each
                // batch, and each mapper call receives job-task ids.
                hoJobTmpTaskMapper.deleteAll(subIds);
                hoTmpTaskLogMapper.deleteByJobTaskIds(subIds);
            }
        }).exceptionally(ex -> {
            // The exception is only logged, and returning null lets the future complete normally;
            // the response was already sent as success.
            log.error("异步删除迁移日志发生异常", ex);
            return null;
        });
        return ResultResponse.success();
    }

    /**
     * The ids come from selectJobTaskId(1), so only the job tasks that query returns are removed,
     * and an empty result is reported as a failure.
     */
    public ResultResponse<?> deleteAll() {
        List<Long> ids = hoJobTaskMapper.selectJobTaskId(1);
        if (ids.isEmpty()) {
            return ResultResponse.failed("没有需要删除的数据");
        }
        hoJobTaskMapper.deleteByIds(ids);

        // 异步批量删除（独立线程执行）
        CompletableFuture.runAsync(() -> {
            // Up to 2000 ids are deleted in one call per table, and larger lists are split as in
            // batchDelete; this path removes task-log, temp-task and temp-task-log rows.
            if(ids.size() <= 2000) {
                hoTaskLogMapper.deleteByJobTaskIds(ids);
                hoJobTmpTaskMapper.deleteAll(ids);
                hoTmpTaskLogMapper.deleteByJobTaskIds(ids);
            } else {
                // 分批次处理（每批最多2000条）
                for (int i = 0; i < ids.size(); i += 2000) {
                    List<Long> subIds = ids.subList(
                            i,
                            Math.min(ids.size(), i + 2000)
                    );
                    // 删除关联数据
                    hoTaskLogMapper.deleteByJobTaskIds(subIds);
                    hoJobTmpTaskMapper.deleteAll(subIds);
                    hoTmpTaskLogMapper.deleteByJobTaskIds(subIds);
                }
            }
        }).exceptionally(ex -> {
            // 异步异常处理（记录错误日志）
            log.error("异步删除迁移日志发生异常", ex);
            return null;
        });
        return ResultResponse.success();
    }

    public ResultResponse<?> deleteCheckAll() {
        return ResultResponse.success();
    }

    /**
     * Lets setStatusCount read an Integer status from either HoTmpTaskLog or HoJobTmpTask rows
     * without a common base type.
     */
    @FunctionalInterface
    private interface StatusExtractor<T> {
        Integer apply(T item);
    }

    @Override
    public List<HoTaskLog> page(Long jobTmpTaskId, Long logId, Long size) {
        return hoTaskLogMapper.page(jobTmpTaskId, logId, size);
    }

    /**
     * logId is used as the job-task id filter for both queries, and the nested status objects of
     * res are filled in place, so its getters must return non-null instances.
     */
    public TaskStatisticsRes statisticsInfo(Long logId) {
        TaskStatisticsRes res = new TaskStatisticsRes();
        List<HoTmpTaskLog> taskLogList = hoTmpTaskLogMapper.select(new HoTmpTaskLog().setJobTaskId(logId));
        if(CollUtil.isEmpty(taskLogList)) {
            // With no temp-task logs, the result is returned as constructed, and the index,
            // constraint and foreign-key counts are skipped too.
            return res;
        }

        setStatusCount(taskLogList, HoTmpTaskLog::getStatus, res);
        // Collectors.groupingBy rejects a null key, so a row with a null type makes the whole
        // method throw.
        Map<Integer, List<HoTmpTaskLog>> taskLogMap = taskLogList.stream().collect(Collectors.groupingBy(HoTmpTaskLog::getType));
        taskLogMap.forEach((k, v) -> {
            // A type code with no matching JobTmpType makes requireNonNull throw, while known
            // types not listed below fall to default and are counted only in the overall totals.
            switch (Objects.requireNonNull(BaseEnum.JobTmpType.getEnumByCode(k))) {
                case TABLE:
                    setStatusCount(v, HoTmpTaskLog::getStatus, res.getTableInfo());
                    break;
                case VIEW:
                    setStatusCount(v, HoTmpTaskLog::getStatus, res.getViewInfo());
                    break;
                case SEQUENCE:
                    setStatusCount(v, HoTmpTaskLog::getStatus, res.getSequenceInfo());
                    break;
                case PACKAGE:
                    setStatusCount(v, HoTmpTaskLog::getStatus, res.getPackageInfo());
                    break;
                case PROCEDURE:
                    setStatusCount(v, HoTmpTaskLog::getStatus, res.getProcedureInfo());
                    break;
                case FLIP_FLOP:
                    setStatusCount(v, HoTmpTaskLog::getStatus, res.getFlipFlopInfo());
                    break;
                default:
                    break;
            }
        });

        // The index, constraint and foreign-key counts come from temp-task rows instead of
        // temp-task logs.
        List<HoJobTmpTask> tmpTaskList = hoJobTmpTaskMapper.selectListWithType(logId);
        if(CollUtil.isNotEmpty(tmpTaskList)) {
            // 索引
            List<HoJobTmpTask> indexLogList = tmpTaskList.stream().filter(v -> Objects.equals(v.getJobTmpType(), BaseEnum.JobTmpType.PRIMARY.getCode())
                            || Objects.equals(v.getJobTmpType(), BaseEnum.JobTmpType.INDEXES.getCode()) || Objects.equals(v.getJobTmpType(), BaseEnum.JobTmpType.UNIQUE_INDEXES.getCode()))
                    .collect(Collectors.toList());
            // PRIMARY rows pass both this filter and the constraint filter, so one primary-key row
            // adds 1 to indexInfo total and 1 to constraintInfo total.
            setStatusCount(indexLogList, HoJobTmpTask::getStatus, res.getIndexInfo());

            // 约束
            List<HoJobTmpTask> constraintLogList = tmpTaskList.stream().filter(v -> Objects.equals(v.getJobTmpType(), BaseEnum.JobTmpType.PRIMARY.getCode())
                            || Objects.equals(v.getJobTmpType(), BaseEnum.JobTmpType.UNIQUE.getCode()) || Objects.equals(v.getJobTmpType(), BaseEnum.JobTmpType.CHECK.getCode()))
                    .collect(Collectors.toList());
            setStatusCount(constraintLogList, HoJobTmpTask::getStatus, res.getConstraintInfo());

            // 外键
            List<HoJobTmpTask> foreignKeyLogList = tmpTaskList.stream().filter(v -> Objects.equals(v.getJobTmpType(), BaseEnum.JobTmpType.FOREIGN_KEY.getCode()))
                    .collect(Collectors.toList());
            setStatusCount(foreignKeyLogList, HoJobTmpTask::getStatus, res.getForeignKeyInfo());
        }
        return res;
    }

    /**
     * convertConditions must run before the query because it changes param in place.
     */
    public PageResult<TaskDetailRes> detailPage(JobTmpTaskLogVo param) {
        param.convertConditions();
        List<TaskDetailRes> detailResList = hoTmpTaskLogMapper.selectTaskDetail(param);
        if (CollUtil.isEmpty(detailResList)) {
            return PageResult.defaultPage(param.getPageNum(), param.getPageSize());
        }
        detailResList.stream().forEach(v -> {
            if(v.getDuration() != null) {
                // Duration arrives as a string of seconds and is replaced with the gap text from
                // DateUtils; a non-numeric value makes Long.parseLong throw NumberFormatException.
                v.setDuration(DateUtils.getGapTimeBySecond(Long.parseLong(v.getDuration())));
            }
        });

        return PageResult.getPageInfo(param.getPageNum(), param.getPageSize(), detailResList);
    }

    public void exportDetail(HttpServletResponse response, JobTmpTaskLogVo jobTmpTaskLogVo) {
        ExcelWriter excelWriter = null;
        try {
            // 设置响应头
            response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            response.setCharacterEncoding("utf-8");
            // The name is percent-encoded as UTF-8 and sent in the filename* form, so the
            // non-ASCII file name survives in the header.
            String fileName = URLEncoder.encode("日志详情-" + DateUtil.format(new Date(), "yyyyMMddHHmmss"), "UTF-8");
            response.setHeader("Content-disposition", "attachment;filename*=utf-8''" + fileName + ".xlsx");

            jobTmpTaskLogVo.convertConditions();
            List<TaskDetailExport> exportList = new ArrayList<>();
            List<TaskDetailRes> detailResList = hoTmpTaskLogMapper.selectTaskDetail(jobTmpTaskLogVo);
            if(CollUtil.isNotEmpty(detailResList)) {
                detailResList.forEach(res -> {
                    TaskDetailExport export = new TaskDetailExport();
                    // Same-named properties are copied, and the duration copied here is then
                    // replaced with the formatted text when it is present.
                    BeanUtils.copyProperties(res, export);
                    if (res.getDuration() != null) {
                        export.setDuration(DateUtils.getGapTimeBySecond(Long.parseLong(res.getDuration())));
                    }
                    exportList.add(export);
                });
            }


            // 初始化ExcelWriter
            excelWriter = createExcelWriter(response.getOutputStream());
            // The first sheet takes its header row from TaskDetailExport, so the column order
            // follows that class.
            WriteSheet sheet1 = EasyExcel.writerSheet(0, "日志详情列表")
                    .head(TaskDetailExport.class)
                    .build();
            excelWriter.write(exportList, sheet1);

            WriteSheet sheet2 = EasyExcel.writerSheet(1, "日志详情统计")
                    .needHead(false)
                    .build();
            // cartesianProduct of one list yields one single-element list per label, which is the
            // head shape EasyExcel expects: 7 labels give 7 columns with one header row each.
            WriteTable table = EasyExcel.writerTable(0).needHead(true)
                    .head(Lists.cartesianProduct(Lists.newArrayList("类型", "等待中", "执行中", "成功", "失败", "警告", "总数")))
                    .build();
            // Writing an empty list under table 0 outputs only the header row, and the statistics
            // rows then follow as tables 1 to 10.
            excelWriter.write(Collections.emptyList(), sheet2, table);
            // The statistics are recomputed from the log id, separately from the detail query
            // above.
            TaskStatisticsRes statisticsRes = statisticsInfo(jobTmpTaskLogVo.getLogId());
            // The whole TaskStatisticsRes serves as the overall row, so it is itself a
            // TaskStatusRes; each label and its table index add one row in the order listed here.
            writeDataToSheet(excelWriter, sheet2, "小任务", statisticsRes, 1);
            writeDataToSheet(excelWriter, sheet2, "表", statisticsRes.getTableInfo(), 2);
            writeDataToSheet(excelWriter, sheet2, "视图", statisticsRes.getViewInfo(), 3);
            writeDataToSheet(excelWriter, sheet2, "序列", statisticsRes.getSequenceInfo(), 4);
            writeDataToSheet(excelWriter, sheet2, "存储包", statisticsRes.getPackageInfo(), 5);
            writeDataToSheet(excelWriter, sheet2, "存储过程", statisticsRes.getProcedureInfo(), 6);
            writeDataToSheet(excelWriter, sheet2, "触发器", statisticsRes.getFlipFlopInfo(), 7);
            writeDataToSheet(excelWriter, sheet2, "索引", statisticsRes.getIndexInfo(), 8);
            writeDataToSheet(excelWriter, sheet2, "约束", statisticsRes.getConstraintInfo(), 9);
            writeDataToSheet(excelWriter, sheet2, "外键", statisticsRes.getForeignKeyInfo(), 10);
        } catch (Exception e) {
            // Any failure is only logged, so the client may receive a partial or empty workbook
            // with a normal status.
            log.error("日志明细导出异常", e);
        }
        finally {
            // 确保writer关闭
            if (Objects.nonNull(excelWriter)) {
                // finish writes out the workbook; without it, the stream would hold an incomplete
                // xlsx file.
                excelWriter.finish();
            }
        }
    }

    /**
     * Returns an empty string when no ERROR-level log exists for the temp task.
     */
    public String getErrorInfo(Long jobTmpTaskId) {
        HoTaskLog hoTaskLog = new HoTaskLog();
        hoTaskLog.setJobTmpTaskId(jobTmpTaskId);
        hoTaskLog.setLevel("ERROR");
        // This is a query by example through the inherited mapper, matching on jobTmpTaskId and
        // level.
        List<HoTaskLog> hoTaskLogList = select(hoTaskLog);
        if(hoTaskLogList == null || hoTaskLogList.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (HoTaskLog taskLog : hoTaskLogList) {
            if(taskLog.getContent() != null) {
                // 按换行符分割内容
                String[] lines = taskLog.getContent().split("\\r?\\n");
                // 只取第一行作为报错信息
                sb.append(lines[0]).append("\n");
            }
        }
        return sb.toString();

    }

    /**
     * Counts items per status code; a status with no items reports 0, and total is the list size.
     * Statuses SUCCESS, SUCCESS, FAIL give success 2, fail 1, the other counts 0, and total 3,
     * while a code outside the five listed statuses raises only total.
     */
    private <T> void setStatusCount(List<T> list, StatusExtractor<T> extractor, TaskStatusRes res) {
        Map<Integer, Long> cnt = list.stream().collect(Collectors.groupingBy(extractor::apply, Collectors.counting()));
        res.setTotal(list.size())
           .setInProgressCount(cnt.getOrDefault(JobStatusEnum.IN_PROGRESS.getStatus(), 0L))
           .setWarnCount(cnt.getOrDefault(JobStatusEnum.WARNING.getStatus(), 0L))
           .setFailCount(cnt.getOrDefault(JobStatusEnum.FAIL.getStatus(), 0L))
           .setSuccessCount(cnt.getOrDefault(JobStatusEnum.SUCCESS.getStatus(), 0L))
           .setWaitingCount(cnt.getOrDefault(JobStatusEnum.WAITING.getStatus(), 0L));
    }

    /**
     * 写入数据到指定Sheet
     */
    private void writeDataToSheet(ExcelWriter excelWriter, WriteSheet sheet, String type,
                                  TaskStatusRes data, int tableIndex) {
        // 构建表格
        WriteTable table = EasyExcel.writerTable(tableIndex)
                .needHead(false)
                .build();
        // One row is written per table, as a list of cells whose order matches the header written
        // in exportDetail; the outer list holds the single row.
        excelWriter.write(new ArrayList<>(Collections.singletonList(Arrays.asList(
                type,
                data.getWaitingCount(),
                data.getInProgressCount(),
                data.getSuccessCount(),
                data.getFailCount(),
                data.getWarnCount(),
                data.getTotal()
        ))), sheet, table);
    }

    /**
     * 创建ExcelWriter
     */
    private ExcelWriter createExcelWriter(OutputStream outputStream) {
        // 单元格样式
        WriteCellStyle contentStyle = new WriteCellStyle();
        contentStyle.setHorizontalAlignment(HorizontalAlignment.CENTER);
        contentStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        // 表头样式
        WriteCellStyle headerStyle = new WriteCellStyle();
        headerStyle.setHorizontalAlignment(HorizontalAlignment.CENTER);
        headerStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        return EasyExcel.write(outputStream)
                .registerWriteHandler(new HorizontalCellStyleStrategy(headerStyle, contentStyle))
                .build();
    }

    public ResultResponse<?> getType(Long jobTaskId, String keyWord) {
        if (StringUtils.isNotEmpty(keyWord)) {
            // For STATUS, a fixed list of status codes is returned in the order shown, without a
            // query; any other non-empty keyword is delegated to the temp-task service, and an
            // empty one returns a failure response.
            if("STATUS".equals(keyWord)) {
                List<String > statusList = new ArrayList<>();
                statusList.add("1");
                statusList.add("2");
                statusList.add("3");
                statusList.add("0");
                statusList.add("4");
                statusList.add("5");
                return ResultResponse.success(statusList);
            }
            return ResultResponse.success(hoJobTmpTaskService.getType(jobTaskId, keyWord));
        } else {
            return ResultResponse.failed();
        }
    }
}
