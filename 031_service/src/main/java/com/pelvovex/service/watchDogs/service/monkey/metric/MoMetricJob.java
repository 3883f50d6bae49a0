/*
 * Collects storage metrics for every monitored database instance on each scheduled run and stores
 * them through MoMetricService. execute loads all instances and calls exec once per instance. exec
 * opens a pooled connection chosen by actualDetailService and records three things: the instance
 * storage total with its change since the last stored total, datafile counts per tablespace type,
 * and then, over a second connection, a storage total and change for each node. Each change is
 * computed by reading the newest stored total before the new total is inserted.
 */
package com.pelvovex.service.watchDogs.service.monkey.metric;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.extra.spring.SpringUtil;

import com.pelvovex.service.watchDogs.common.type.MoMetricEnum;
import com.pelvovex.service.watchDogs.contract.monkey.MoDbActualDetailService;
import com.pelvovex.service.watchDogs.contract.monkey.MoDbActualService;
import com.pelvovex.service.watchDogs.contract.monkey.MoMetricService;
import com.pelvovex.service.watchDogs.data.model.MoDbActual;
import com.pelvovex.service.watchDogs.data.model.MoDbActualDetail;
import com.pelvovex.service.watchDogs.data.model.MoMetric;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.List;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * mo指标采集
 */
public class MoMetricJob implements Job {

    private static final Logger log = LoggerFactory.getLogger(MoMetricJob.class);

    /**
     * Services are fetched from the Spring context through SpringUtil on every run, not injected.
     * Instances are processed one after another on the scheduler thread.
     */
    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        log.debug("========开始采集mo metric指标========");


        MoDbActualService actualService = SpringUtil.getBean(MoDbActualService.class);

        MoDbActualDetailService actualDetailService = SpringUtil.getBean(MoDbActualDetailService.class);
        MoMetricService moMetricService = SpringUtil.getBean(MoMetricService.class);

        // A blank MoDbActual is passed as the select filter. When the list is null or empty the
        // method returns early and the closing debug line is not logged.
        List<MoDbActual> actualList = actualService.select(new MoDbActual());
        if (CollectionUtil.isEmpty(actualList)) {
            return;
        }
        for (MoDbActual actual : actualList) {
            exec(actualDetailService, actual, moMetricService);
        }

        log.debug("========采集mo metric指标结束========");
    }


    /**
     * Runs two independent blocks, each with its own try. A failure in the instance-level block is
     * only logged, so the node-level block below still runs with the same connId.
     */
    public void exec(MoDbActualDetailService actualDetailService, MoDbActual actual, MoMetricService moMetricService) {
        log.debug("----mo metric--实列id:{}, 实列名称：{}----》开始", actual.getId(), actual.getName());
        // A null id means no connection is available for this instance, and nothing is collected
        // or stored for it.
        Long connId = actualDetailService.getAbleConnIdById(actual.getId());
        if (connId == null) {
            return;
        }

        // try-with-resources closes the statement and returns the connection after the
        // instance-level queries.
        try (Connection conn = DbPoolManager.getConn(connId);
             Statement statement = conn.createStatement()) {
            log.debug("----mo metric--实列id:{}, 实列名称：{}----》存储量", actual.getId(), actual.getName());
            ResultSet resultSet =
                    statement.executeQuery("SELECT COUNT(0)*8 FROM SYS_GSTORES");
            while (resultSet.next()) {
                Long storeTotal = resultSet.getLong(1);
                MoMetric storeMetric = new MoMetric();
                storeMetric.setMetricKey(MoMetricEnum.MetricKey.STORAGE_CAPACITY_TOTAL.getName());
                storeMetric.setMetricValue(String.valueOf(storeTotal));
                storeMetric.setActualId(actual.getId());
                storeMetric.setDataType(MoMetricEnum.MetricDataType.ACTUAL_DATA.getType());
                storeMetric.setCreateTime(new Date());

                log.info("----mo metric--实列id:{}, 实列名称：{},存储量: {}", actual.getId(), actual.getName(), storeTotal);

                // With no earlier total stored, the change equals the whole total. For example, a
                // first run reading 160 stores 160 as both total and change.
                long storeAdd = storeTotal;
                // A null detail id selects the instance-level series, which is kept apart from the
                // per-node rows that carry a detail id.
                MoMetric storeLast = moMetricService.selectLastByKeyAndType(
                        actual.getId(),
                        null,
                        MoMetricEnum.MetricKey.STORAGE_CAPACITY_TOTAL.getName(),
                        MoMetricEnum.MetricDataType.ACTUAL_DATA.getType()
                );
                if (storeLast != null) {
                    log.info("----mo metric--实列id:{}, 实列名称：{},上次存储量: {}", actual.getId(), actual.getName(), storeLast.getMetricValue());
                    // The previous value is stored as a string, so it is parsed back. For example,
                    // a last value of 100 and a current value of 160 give a change of 60, and a
                    // current value of 90 gives -10.
                    storeAdd = storeTotal - Long.parseLong(storeLast.getMetricValue());
                }

                MoMetric storeAddMetric = new MoMetric();
                storeAddMetric.setMetricKey(MoMetricEnum.MetricKey.STORAGE_CAPACITY_ADD.getName());
                storeAddMetric.setMetricValue(String.valueOf(storeAdd));
                storeAddMetric.setActualId(actual.getId());
                storeAddMetric.setDataType(MoMetricEnum.MetricDataType.ACTUAL_DATA.getType());
                storeAddMetric.setCreateTime(new Date());

                // The inserts come after the lookup above. Inserting first would make the lookup
                // return this run's own total, and the change would always be 0.
                moMetricService.insertSelective(storeMetric);
                moMetricService.insertSelective(storeAddMetric);
            }

            log.debug("----mo metric--实列id:{}, 实列名称：{}----》空间文件数", actual.getId(), actual.getName());
            // The same statement is reused for the second query.
            resultSet =
                    statement.executeQuery("SELECT SPACE_TYPE,SUM(DATAFILE_NUM) AS DATAFILE_TOTAL FROM SYS_TABLESPACES GROUP BY SPACE_TYPE");
            while (resultSet.next()) {
                String spaceType = resultSet.getString(1);
                // Tablespace types with no mapped metric key are skipped, so only mapped types
                // produce rows.
                MoMetricEnum.MetricKey spaceMetric = MoMetricEnum.getSpaceMetric(spaceType);
                if(spaceMetric == null){
                    continue;
                }
                long datafileTotal = resultSet.getLong(2);
                MoMetric storeMetric = new MoMetric();
                storeMetric.setMetricKey(spaceMetric.getName());
                storeMetric.setMetricValue(String.valueOf(datafileTotal));
                storeMetric.setActualId(actual.getId());
                storeMetric.setDataType(MoMetricEnum.MetricDataType.ACTUAL_DATA.getType());
                storeMetric.setCreateTime(new Date());
                moMetricService.insertSelective(storeMetric);
            }

        } catch (Exception e) {
            // Errors are printed and logged, but none are rethrown. The run carries on with the
            // node pass.
            e.printStackTrace();
            log.error(e.getMessage());
            log.error("----mo metric--实列id:{}, 实列名称：{}----》抛异常：{}", actual.getId(), actual.getName(), e.getMessage());
        }
        log.debug("----mo metric--实列id:{}, 实列名称：{}----》节点遍历", actual.getId(), actual.getName());

        // Loads all detail rows of this instance so each cluster node row can be matched to its
        // detail record.
        MoDbActualDetail tmp = new MoDbActualDetail();
        tmp.setActualId(actual.getId());
        List<MoDbActualDetail> actualDetail = actualDetailService.select(tmp);

        //遍历节点，采集存储量
        try (Connection conn = DbPoolManager.getConn(connId);
             Statement statement = conn.createStatement()) {
            // Opens a second connection from the same connId, this time for per-node storage.
            ResultSet resultSet =
                    statement.executeQuery("SELECT NODE_ID,STORE_NUM*8 AS STORE FROM SYS_CLUSTERS");
            while (resultSet.next()) {
                String nodeId = resultSet.getString("NODE_ID");
                // A node is matched by comparing the NODE_ID column with the detail's getMyNid,
                // and the first match is used.
                MoDbActualDetail detail = actualDetail.stream().
                        filter(detailTmp -> nodeId != null && nodeId.equals(detailTmp.getMyNid()))
                        .findFirst().orElse(null);
                if (detail == null) {
                    continue;
                }


                log.debug("----mo metric--实列id:{}, 实列名称：{},节点：{}----》存储总量", actual.getId(), actual.getName(), detail.getNodeNum());
                Long storeTotal = resultSet.getLong("STORE");
                MoMetric storeMetric = new MoMetric();
                storeMetric.setMetricKey(MoMetricEnum.MetricKey.STORAGE_CAPACITY_TOTAL.getName());
                storeMetric.setMetricValue(String.valueOf(storeTotal));
                storeMetric.setActualId(actual.getId());
                // Node-level rows carry both the instance id and the detail id, with the
                // ACTUAL_DETAIL_DATA type, unlike the instance-level rows above.
                storeMetric.setActualDetailId(detail.getId());
                storeMetric.setDataType(MoMetricEnum.MetricDataType.ACTUAL_DETAIL_DATA.getType());
                storeMetric.setCreateTime(new Date());
                log.info("----mo metric--实列id:{}, 实列名称：{},节点：{},存储总量:{}", actual.getId(), actual.getName(), detail.getNodeNum(), storeTotal);


                log.debug("----mo metric--实列id:{}, 实列名称：{},节点：{}----》存储增量", actual.getId(), actual.getName(), detail.getNodeNum());
                long storeAdd = storeTotal;
                // The previous total is looked up per node through detail.getId(), so each node's
                // change is measured against that node's own last stored total.
                MoMetric storeLast = moMetricService.selectLastByKeyAndType(
                        actual.getId(),
                        detail.getId(),
                        MoMetricEnum.MetricKey.STORAGE_CAPACITY_TOTAL.getName(),
                        MoMetricEnum.MetricDataType.ACTUAL_DETAIL_DATA.getType()
                );
                if (storeLast != null) {
                    log.info("----mo metric--实列id:{}, 实列名称：{},节点：{},上次存储总量:{}", actual.getId(), actual.getName(), detail.getNodeNum(), storeLast.getMetricValue());
                    storeAdd = storeTotal - Long.parseLong(storeLast.getMetricValue());
                }

                MoMetric storeAddMetric = new MoMetric();
                storeAddMetric.setMetricKey(MoMetricEnum.MetricKey.STORAGE_CAPACITY_ADD.getName());
                storeAddMetric.setMetricValue(String.valueOf(storeAdd));
                storeAddMetric.setActualId(actual.getId());
                storeAddMetric.setActualDetailId(detail.getId());
                storeAddMetric.setDataType(MoMetricEnum.MetricDataType.ACTUAL_DETAIL_DATA.getType());
                storeAddMetric.setCreateTime(new Date());


                // Inserted only after the lookup, for the same reason as at the instance level.
                moMetricService.insertSelective(storeMetric);
                moMetricService.insertSelective(storeAddMetric);
            }
        } catch (Exception e) {
            // Node-pass errors are only logged. Any rows already inserted for earlier nodes stay
            // stored.
            e.printStackTrace();
            log.error(e.getMessage());
            log.error("----mo metric--实列id:{}, 实列名称：{},遍历节点----》抛异常：{}", actual.getId(), actual.getName(), e.getMessage());
        }

        log.debug("----mo metric--实列id:{}, 实列名称：{}----》结束", actual.getId(), actual.getName());
    }

}
