/*
 * Stores monitoring metric definitions in a table and pushes each create, update or removal over
 * HTTP to every exporter node listed in the detail table. The three write paths follow the same
 * order. They validate, load all node details and their resources in one batch, write to the
 * table, then schedule one async POST per node (per metric and node for removal) on the named
 * executor. These tasks share a 50-permit semaphore, and an AtomicLong tallies failures for a
 * completion callback to log. The class also pages metric queries, streams exporter template
 * files, maps a client id to its actual id, and records heartbeats, deduplicated by an 8-second
 * cache keyed by client id.
 */
package com.pelvovex.service.watchDogs.service.monkey;

import cn.hutool.core.collection.CollectionUtil;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.type.ResourceEnum;
import com.pelvovex.service.watchDogs.common.util.IoUtil;
import com.pelvovex.service.watchDogs.common.util.LogMoUtil;
import com.pelvovex.service.watchDogs.common.util.PageResult;
import com.pelvovex.service.watchDogs.common.util.StringUtils;
import com.pelvovex.service.watchDogs.contract.monkey.MoIndexMetricService;
import com.pelvovex.service.watchDogs.data.model.MoDbActualDetail;
import com.pelvovex.service.watchDogs.data.model.MoIndexMetric;
import com.pelvovex.service.watchDogs.data.model.MoResource;
import com.pelvovex.service.watchDogs.mapper.mbg.MoDbActualDetailMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MoDbActualMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MoIndexMetricMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MoResourceMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.mybatis.extend.generic.model.BaseModel;
import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.osgi.framework.ServiceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Service
public class MoIndexMetricServiceImpl extends GenericServiceImpl<MoIndexMetric, String, MoIndexMetricMapper> implements MoIndexMetricService {

    private static final Logger log = LoggerFactory.getLogger(MoIndexMetricServiceImpl.class);
    /**
     * Read timeout for node calls; since a task holds a semaphore permit for its whole call, one
     * slow node can keep a permit this long.
     */
    private static final int HTTP_TIMEOUT_SECONDS = 30;
    /**
     * Permit count of requestSemaphore, which create, update and remove tasks all draw from, so a
     * large remove fan-out uses permits that concurrent create or update tasks would otherwise
     * get.
     */
    private static final int MAX_CONCURRENT_REQUESTS = 50;

    // 控制最大并发请求数
    private final Semaphore requestSemaphore = new Semaphore(MAX_CONCURRENT_REQUESTS);
    // 使用 Guava Cache 作为去重缓存
    private final Cache<String, Long> lastProcessedCache = CacheBuilder.newBuilder()
            .expireAfterWrite(8, TimeUnit.SECONDS)
            .build();

    @Autowired
    private MoIndexMetricMapper moIndexMetricMapper;
    @Resource
    private MoDbActualDetailMapper moDbActualDetailMapper;
    @Resource
    private MoDbActualMapper moDbActualMapper;
    @Resource
    private MoResourceMapper moResourceMapper;
    @Autowired
    private RestTemplateBuilder builder;
    @Resource(name = "metricTaskExecutor")
    private ThreadPoolTaskExecutor taskExecutor;


    /**
     * Builds a RestTemplate with a 10-second connect timeout and the read timeout above; the write
     * methods and both send helpers call restTemplate() directly instead of keeping a field.
     */
    @Bean
    public RestTemplate restTemplate() {
        return builder
                .setConnectTimeout(Duration.ofSeconds(10))
                .setReadTimeout(Duration.ofSeconds(HTTP_TIMEOUT_SECONDS))
                .build();
    }

    @Override
    public MoIndexMetricMapper getGenericMapper() {
        return moIndexMetricMapper;
    }

    /** 查询全部指标 */
    @Override
    public ResultResponse<?> queryMetricIndex() {
        List<MoIndexMetric> metrics = moIndexMetricMapper.select(new MoIndexMetric());
        return ResultResponse.success(metrics);
    }

    /**
     * The node list is read before the insert; with an empty detail table the metric row is still
     * written and no node is contacted.
     */
    @Override
    public ResultResponse<?> metricIndexCreate(MoIndexMetric moIndexMetric) {
        // 参数校验
        parameterValidation(moIndexMetric);

        // 新增前判空处理
        RestTemplate restTemplate = restTemplate();
        if (restTemplate == null) {
            throw new IllegalStateException("RestTemplate 未正确初始化");
        }

        // 提前获取所有实例
        List<MoDbActualDetail> details = moDbActualDetailMapper.select(new MoDbActualDetail());
        if (CollectionUtil.isEmpty(details)) {
            if (moIndexMetricMapper.insert(moIndexMetric) <= 0) {
                return ResultResponse.failed("指标创建失败");
            }
            return ResultResponse.success();
        }

        // 预加载资源数据（N+1问题优化）
        Set<Long> resourceIds = details.stream()
                .map(MoDbActualDetail::getResourceId)
                .collect(Collectors.toSet());
        // Keyed by resource id so each task finds its node's host in memory; a detail whose
        // resource id has no row has no entry, and its task does nothing.
        Map<Long, MoResource> resourceMap = moResourceMapper.selectByIds(resourceIds)
                .stream()
                .collect(Collectors.toMap(BaseModel::getId, r -> r));
        //创建新的指标
        int insert = moIndexMetricMapper.insert(moIndexMetric);
        // insert returns the affected row count; zero or less means nothing was written and no
        // node is contacted.
        if (insert <= 0) {
            return ResultResponse.failed("指标创建失败");
        }
        //异步发送新增请求
        AtomicLong failedCount = new AtomicLong(0L);
        // The start time and failure counter are captured by the tasks and the completion
        // callback, which logs successes as details.size() minus failures, e.g. 10 nodes with 2
        // failed calls logs 8.
        long startTime = System.currentTimeMillis();
        log.info("create 开始异步通知 {} 个节点", details.size());
        // 异步执行
        CompletableFuture<?>[] futures = details.stream()
                .map(detail -> CompletableFuture.runAsync(() -> {
                    // tryAcquire does not wait: when all 50 permits are held the node is skipped
                    // at once, is not retried and is not added to failedCount, so it still counts
                    // toward the logged success total.
                    if (!requestSemaphore.tryAcquire()) {
                        log.warn("create 达到并发上限，跳过 resourceId: {}", detail.getResourceId());
                        return;
                    }

                    // The finally block returns the permit on every exit, including the early
                    // return for a missing resource.
                    try {
                        MoResource resource = resourceMap.get(detail.getResourceId());
                        if (resource == null) return;
                        log.debug("create 正在通知 {}:{}", resource.getUrl(), detail.getClientPort());
                        // sendMetricRequest catches every exception and counts it, so this future
                        // completes normally even when the node call fails.
                        sendMetricRequest(detail, resource, moIndexMetric, failedCount, "/metrics/createOrUpdate");
                    } finally {
                        requestSemaphore.release();
                    }
                }, taskExecutor))
                .toArray(CompletableFuture[]::new);

        // 异步结果处理
        CompletableFuture.allOf(futures)
                .thenRun(() -> {
                    // Runs on whichever thread finishes the last task, after this method has
                    // already returned; the caller never sees node results.
                    long cost = System.currentTimeMillis() - startTime;
                    log.info("create 节点通知完成 总数: {} 成功: {} 耗时: {}ms",
                            details.size(), details.size() - failedCount.get(), cost);
                })
                .exceptionally(ex -> {
                    // Catches an exception escaping any task or the logging callback, logs it and
                    // swallows it by returning null.
                    log.error("create 异步任务异常", ex);
                    return null;
                });

        // Success here means the row was written and the notifications were scheduled, not that
        // any node accepted them.
        return ResultResponse.success();
    }

    /**
     * Same flow as metricIndexCreate, but written with updateByPrimaryKeySelective; nodes get the
     * entity as submitted, including any null fields the selective update left unchanged in the
     * table.
     */
    @Override
    public ResultResponse<?> metricIndexUpdate(MoIndexMetric moIndexMetric) {
        // 参数校验
        parameterValidation(moIndexMetric);

        // 修改前判空处理
        RestTemplate restTemplate = restTemplate();
        if (restTemplate == null) {
            throw new IllegalStateException("RestTemplate 未正确初始化");
        }

        // 提前获取所有实例
        List<MoDbActualDetail> details = moDbActualDetailMapper.select(new MoDbActualDetail());
        if (CollectionUtil.isEmpty(details)) {
            if (moIndexMetricMapper.updateByPrimaryKeySelective(moIndexMetric) <= 0) {
                return ResultResponse.failed("指标修改失败");
            }
            return ResultResponse.success();
        }

        // 预加载资源数据（N+1问题优化）
        Set<Long> resourceIds = details.stream()
                .map(MoDbActualDetail::getResourceId)
                .collect(Collectors.toSet());
        Map<Long, MoResource> resourceMap = moResourceMapper.selectByIds(resourceIds)
                .stream()
                .collect(Collectors.toMap(BaseModel::getId, r -> r));
        //修改指标
        int insert = moIndexMetricMapper.updateByPrimaryKeySelective(moIndexMetric);
        // Zero affected rows means no row matched the id, so nothing is pushed.
        if (insert <= 0) {
            return ResultResponse.failed("指标修改失败");
        }
        //异步发送修改请求
        AtomicLong failedCount = new AtomicLong(0L);
        long startTime = System.currentTimeMillis();
        log.info("update 开始异步通知 {} 个节点", details.size());
        // 异步执行
        CompletableFuture<?>[] futures = details.stream()
                .map(detail -> CompletableFuture.runAsync(() -> {
                    // Same non-blocking permit grab as in create: skipped nodes are neither
                    // retried nor counted as failures.
                    if (!requestSemaphore.tryAcquire()) {
                        log.warn("update 达到并发上限，跳过 resourceId: {}", detail.getResourceId());
                        return;
                    }

                    try {
                        MoResource resource = resourceMap.get(detail.getResourceId());
                        if (resource == null) return;
                        log.debug("update 正在通知 {}:{}", resource.getUrl(), detail.getClientPort());
                        sendMetricRequest(detail, resource, moIndexMetric, failedCount, "/metrics/createOrUpdate");
                    } finally {
                        requestSemaphore.release();
                    }
                }, taskExecutor))
                .toArray(CompletableFuture[]::new);

        // 异步结果处理
        CompletableFuture.allOf(futures)
                .thenRun(() -> {
                    long cost = System.currentTimeMillis() - startTime;
                    log.info("update 节点通知完成 总数: {} 成功: {} 耗时: {}ms",
                            details.size(), details.size() - failedCount.get(), cost);
                })
                .exceptionally(ex -> {
                    log.error("update 异步任务异常", ex);
                    return null;
                });

        return ResultResponse.success();
    }

    /** 删除指标 */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ResultResponse<?> metricIndexRemove(List<String> ids) {
        // 删除前判空处理
        RestTemplate restTemplate = restTemplate();
        // There is no parameter validation here, and with no node details the rows are deleted
        // without contacting any node.
        if (restTemplate == null) {
            throw new IllegalStateException("RestTemplate 未正确初始化");
        }
        // 提前获取所有实例
        List<MoDbActualDetail> details = moDbActualDetailMapper.select(new MoDbActualDetail());
        if (CollectionUtil.isEmpty(details)) {
            moIndexMetricMapper.batchDeleteByIds(ids.stream().collect(Collectors.toSet()));
            return ResultResponse.success();
        }
        // 预加载资源数据（N+1问题优化）
        Set<Long> resourceIds = details.stream()
                .map(MoDbActualDetail::getResourceId)
                .collect(Collectors.toSet());

        Map<Long, MoResource> resourceMap = moResourceMapper.selectByIds(resourceIds)
                .stream()
                .collect(Collectors.toMap(BaseModel::getId, r -> r));
        // 过滤出存在的指标
        List<MoIndexMetric> validMetrics = ids.stream()
                .map(id -> moIndexMetricMapper.selectByPrimaryKey(id))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        // 收集待删除的指标ID
        Set<String> deleteIds = validMetrics.stream()
                .map(BaseModel::getId)
                .collect(Collectors.toSet());

        // validMetrics holds only ids that still resolve to a row, found by one selectByPrimaryKey
        // per id; a repeated id yields repeated entries and tasks, while deleteIds, being a Set,
        // collapses them.
        AtomicLong failedCount = new AtomicLong(0L);
        long startTime = System.currentTimeMillis();
        // One task per metric and node pair: 2 metrics and 3 nodes schedule 6 tasks, and the
        // completion log reports 6 minus failedCount as successful.
        log.info("remove 开始异步通知 {} 指标 × {} 节点", validMetrics.size(), details.size());

        // 异步执行
        CompletableFuture.allOf(
                validMetrics.stream()
                        .flatMap(metric -> details.stream()
                                .map(detail -> CompletableFuture.runAsync(
                                        () -> processRemoveRequest(resourceMap, detail, metric, failedCount),
                                        taskExecutor))
                        ).toArray(CompletableFuture[]::new)
        ).thenRun(() -> {
            // Runs only once every pair task finishes; the method does not wait for it.
            long cost = System.currentTimeMillis() - startTime;
            log.info("remove 完成 总任务: {} 成功: {} 耗时: {}ms",
                    validMetrics.size() * details.size(),
                    (long) validMetrics.size() * details.size() - failedCount.get(),
                    cost);
        });

        //之后再删除指标,先删除节点的指标
        if (!deleteIds.isEmpty()) {
            // The delete runs right after the tasks are scheduled, without waiting for them,
            // inside the method's transaction; if it throws, the transaction rolls back while
            // already scheduled node calls keep running.
            moIndexMetricMapper.batchDeleteByIds(deleteIds);
        }

        return ResultResponse.success();
    }

    // 提取通用请求处理逻辑
    private void processRemoveRequest(Map<Long, MoResource> resourceMap,
                                      MoDbActualDetail detail,
                                      MoIndexMetric metric,
                                      AtomicLong failedCount) {
        // With no free permit this pair is logged and skipped, and is not counted in failedCount.
        if (!requestSemaphore.tryAcquire()) {
            log.warn("remove 并发上限 [指标={}][实例={}][节点={}]", metric.getId(), detail.getResourceId(), detail.getId());
            return;
        }

        try {
            MoResource resource = resourceMap.get(detail.getResourceId());
            // A detail whose resource id matched no MoResource row is passed over silently; the
            // permit is still released below.
            if (resource != null) {
                log.debug("remove 正在处理 [指标={}][实例={}][节点={}:{}]",
                        metric.getId(), detail.getResourceId(), resource.getUrl(), detail.getClientPort());
                // sendRemoveRequest traps every exception, so control always reaches the finally
                // after it.
                sendRemoveRequest(detail, resource, metric, failedCount);
            }
        } finally {
            requestSemaphore.release();
        }
    }

    // 发送删除请求
    private void sendRemoveRequest(MoDbActualDetail detail,
                                   MoResource resource,
                                   MoIndexMetric indexMetric,
                                   AtomicLong failedCount) {
        // Both catch branches count one failure; RestClientException, which covers I/O errors,
        // timeouts and error statuses under the default handler, is only logged apart from other
        // exceptions.
        try {
            String url = buildRequestUrl(resource, detail, "/metrics/remove");
            HttpEntity<MoIndexMetric> entity = buildRequestEntity(indexMetric);

            // Void.class discards any response body; only success or a thrown exception matters.
            restTemplate().exchange(url, HttpMethod.POST, entity, Void.class);
        } catch (RestClientException e) {
            failedCount.incrementAndGet();
            log.error("remove 网络异常 [指标={}][实例={}][节点={}]", indexMetric.getId(), detail.getResourceId(), detail.getId(), e);
        } catch (Exception e) {
            failedCount.incrementAndGet();
            log.error("remove 系统异常 [指标={}][实例={}][节点={}]", indexMetric.getId(), detail.getResourceId(), detail.getId(), e);
        }
    }

    // 发送通用请求（新增/更新）
    private void sendMetricRequest(MoDbActualDetail detail,
                                   MoResource resource,
                                   MoIndexMetric indexMetric,
                                   AtomicLong failedCount,
                                   String path) {
        // Shared by create and update with the endpoint path passed in; failures are counted as in
        // sendRemoveRequest.
        try {
            String url = buildRequestUrl(resource, detail, path);
            HttpEntity<MoIndexMetric> entity = buildRequestEntity(indexMetric);

            restTemplate().exchange(url, HttpMethod.POST, entity, Void.class);

        } catch (RestClientException e) {
            log.error("网络异常 [url={}:{}][实例={}][节点={}]", resource.getUrl(), detail.getClientPort(), detail.getResourceId(), detail.getId(), e);
            failedCount.incrementAndGet();
        } catch (Exception e) {
            log.error("系统异常 [url={}:{}][实例={}][节点={}]", resource.getUrl(), detail.getClientPort(), detail.getResourceId(), detail.getId(), e);
            failedCount.incrementAndGet();
        }
    }

    // 构建请求URL
    private String buildRequestUrl(MoResource resource, MoDbActualDetail detail, String path) {
        return UriComponentsBuilder.newInstance()
                .scheme("http")
                .host(resource.getUrl())
                .port(detail.getClientPort())
                .path(path)
                .build().toUriString();
    }

    //构建请求实体
    private HttpEntity<MoIndexMetric> buildRequestEntity(MoIndexMetric indexMetric) {
        HttpHeaders headers = new HttpHeaders();
        // The metric goes out as its JSON form in the request body.
        headers.setContentType(MediaType.APPLICATION_JSON);
        return new HttpEntity<>(indexMetric, headers);
    }

    //参数校验
    private void parameterValidation(MoIndexMetric moIndexMetric) {
        // Runs before any database write; each failure throws ServiceException or, from the two
        // helper validators, IllegalArgumentException, ending the caller before nodes are read.
        if (moIndexMetric == null) {
            throw new ServiceException("moIndexMetric 参数不能为空");
        }
        // 构造查询条件
        MoIndexMetric mim=new MoIndexMetric();
        // Only the name is set on the probe, so the lookup returns rows sharing this indexName.
        mim.setIndexName(moIndexMetric.getIndexName());
        List<MoIndexMetric> moIndexMetricList=moIndexMetricMapper.select(mim);
        // A null id means a new metric, where any match conflicts; with an id only matches with a
        // different id conflict, so an update keeping its own name passes.
        if (moIndexMetric.getId() == null) {
            // 新增场景：只要存在同名记录就阻止
            if (!moIndexMetricList.isEmpty()) {
                throw new ServiceException("指标名称已存在");
            }
        } else {
            // 更新场景：排除自身后检查重名
            boolean hasConflict = moIndexMetricList.stream()
                    .anyMatch(item -> !item.getId().equals(moIndexMetric.getId()));
            if (hasConflict) {
                throw new ServiceException("指标名称已存在");
            }
        }

        //指标类型是3且buckets有值时校验格式
        if (moIndexMetric.getIndexType().equals(3)){
            // Type 3 buckets are checked only when non-blank; a blank value is accepted unchanged.
            if (StringUtils.isNotBlank(moIndexMetric.getBuckets())){
                this.validateBucketsFormat(moIndexMetric.getBuckets());
            }
        }

        //指标类型是4要求quantileNumber,quantileError两者有依赖，必须都填（可以都不填）
        if (moIndexMetric.getIndexType().equals(4)){
            // For type 4 the two fields must be both set or both null: number 0.95 with a null
            // error throws, both null passes, and both set go on to the range checks.
            boolean hasQuantileNumber = moIndexMetric.getQuantileNumber() != null;
            boolean hasQuantileError = moIndexMetric.getQuantileError() != null;

            // 此处异或逻辑等效于 (A==null) != (B==null)
            if (hasQuantileNumber ^ hasQuantileError) {
                throw new ServiceException("quantileNumber,quantileError两者有依赖必须都填");
            }

            // 如果两者都存在需要进一步验证有效性
            if (hasQuantileNumber) {
                this.validateQuantile(moIndexMetric.getQuantileNumber(), moIndexMetric.getQuantileError());
            }
        }
    }

    /**
     * Checks a comma-separated list of bucket bounds: each trimmed entry must be a non-negative
     * number strictly above the previous one, and "+Inf" in any case is allowed only as the last
     * entry and never alone. For example "0.1, 0.5, 1, +Inf" passes, "0.5,0.1" fails at position
     * 1, "+Inf,1" fails at position 0, "1,1" fails on equality, and "1,,2" fails because the empty
     * entry cannot be parsed.
     */
    private void validateBucketsFormat(String input) {
        if (!org.springframework.util.StringUtils.hasText(input)) {
            return;
        }

        String[] parts = input.split(",");
        // Starting below every double lets any first entry pass the ordering check; a negative
        // first entry is then caught by the sign check.
        double prevValue = Double.NEGATIVE_INFINITY;
        boolean hasInf = false;

        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].trim();

            // 处理+Inf的特殊逻辑
            if ("+inf".equalsIgnoreCase(part)) {
                // +Inf before the last index throws; at the last index the loop ends right after,
                // so +Inf is never compared with prevValue.
                if (i != parts.length - 1) {
                    throw new IllegalArgumentException("+Inf 必须是最后一个元素，当前位置: " + i);
                }
                hasInf = true;
                continue;
            }

            try {
                double currentValue = Double.parseDouble(part);

                // 验证严格递增顺序
                if (currentValue <= prevValue) {
                    throw new IllegalArgumentException(
                            String.format("非递增顺序 [位置 %d] %s <= %s",
                                    i, part, prevValue)
                    );
                }

                // 数值范围验证
                if (currentValue < 0) {
                    throw new IllegalArgumentException("Bucket 值不能为负数: " + part);
                }

                prevValue = currentValue;
            } catch (NumberFormatException e) {
                // Rewraps the parse error so callers only see IllegalArgumentException, with the
                // cause kept.
                throw new IllegalArgumentException("非法数值格式: " + part, e);
            }
        }

        // 验证+Inf存在的合法性
        if (hasInf && parts.length == 1) {
            // parts.length can be 1 with hasInf set only when +Inf was the sole entry.
            throw new IllegalArgumentException("不能单独使用 +Inf 作为 bucket");
        }
    }

    /**
     * Both ranges are inclusive: quantile 0.95 with error 0.005 passes, 1.0 with 0.01 passes,
     * while error 0.02 or quantile 1.5 throws.
     */
    private void validateQuantile(Double quantile, Double error) {
        // parameterValidation calls this only when both values are set, so this branch only
        // matters for other callers.
        if (quantile == null || error == null) {
            throw new NullPointerException("参数不能为null");
        }

        // 验证 quantile 范围
        if (quantile < 0.0 || quantile > 1.0) {
            throw new IllegalArgumentException(
                    "quantile 必须 ∈ [0,1] : " + quantile
            );
        }

        // 验证 error 范围
        if (error < 0.001 || error > 0.01) {
            throw new IllegalArgumentException(
                    "quantileError 必须 ∈ [0.001, 0.01] : " + error
            );
        }

    }


    /**
     * 指标列表接口
     */
    public ResultResponse<?> list(Integer pageNum, Integer pageSize, String indexName, Integer indexType, Integer indexClassify) {
        // Each filter argument is copied onto a probe entity, and the matching rows are handed to
        // PageResult.getPageInfo with the page number and size.
        MoIndexMetric queryEntity = new MoIndexMetric();
        queryEntity.setIndexName(indexName);
        queryEntity.setIndexType(indexType);
        queryEntity.setIndexClassify(indexClassify);
        return ResultResponse.success(
                PageResult.getPageInfo(
                        pageNum,
                        pageSize,
                        moIndexMetricMapper.select(queryEntity)
                )
        );
    }

    // 文件下载方法
    public ResultResponse<?> download(final String fileType, final HttpServletResponse response) {
        // 根据 fileType 选择文件名
        final String fileName; // 使用 final 确保不可变
        // Only these two exact lowercase strings are accepted; anything else, null included, fails
        // before the file system is touched.
        if ("linux".equals(fileType)) {
            fileName = "node_exporter.json";
        } else if ("windows".equals(fileType)) {
            fileName = "windows_exporter.json";
        } else {
            return ResultResponse.failed("文件类型错误");
        }

        // The file comes from a fixed directory relative to the working directory, and fileName is
        // always one of the two constants above, so request text never reaches the path.
        try {
            // 规范路径
            final Path filePath = Paths.get("./MONITOR/GrafanaTemplate/", fileName).normalize();

            // 使用 try-with-resources 自动管理 InputStream
            try (InputStream inputStream = Files.newInputStream(filePath)) {
                final File file = filePath.toFile();

                // 设置响应头（处理中文 + 空格问题）
                response.setContentType("application/octet-stream");
                // URLEncoder uses form encoding, which turns a space into '+'; rewriting each '+'
                // as %20 yields plain percent-encoding.
                final String encodedFileName = URLEncoder.encode(fileName, StandardCharsets.UTF_8.name())
                        .replace("+", "%20"); // 空格编码为 %20
                response.setHeader("Content-Disposition", "attachment; filename=\"" + encodedFileName + "\"");
                // Without this header a cross-origin script cannot read Content-Disposition and so
                // cannot see the file name.
                response.setHeader("Access-Control-Expose-Headers", "Content-Disposition"); // 允许前端访问文件名

                // 使用 IO 工具类传输文件
                try (ServletOutputStream outputStream = response.getOutputStream()) {
                    // Copies the whole file to the servlet output; the try-with-resources then
                    // closes the output stream.
                    final long bytesCopied = IoUtil.copy(inputStream, outputStream);
                    log.info("文件下载成功：{}，路径：{}，大小：{}字节",
                            fileName,
                            file.getCanonicalPath(),
                            bytesCopied);
                }
            } catch (NoSuchFileException e) {
                // The inner catch gives a missing file its own message; other I/O errors fall
                // through to the outer catch.
                log.warn("文件不存在：{}", filePath.toAbsolutePath());
                return ResultResponse.failed("文件不存在");
            }
        } catch (IOException e) {
            // Reached for any other I/O error, including one raised while copying after the
            // headers were set.
            log.error("文件下载失败，路径：{}，错误类型：{}",
                    "./MONITOR/GrafanaTemplate/" + fileName,
                    e.getClass().getSimpleName(),
                    e);
            return ResultResponse.failed("文件下载失败");
        }
        // On success the file has already been written to the servlet stream, so null is returned
        // instead of a ResultResponse.
        return null;
    }

    /**
     * Every failure path (a blank id, no detail row, a null actualId or a RuntimeException from
     * the query) returns null instead of throwing.
     */
    @Override
    public String getActual(String clientId) {
        try {
            // 参数校验
            if (StringUtils.isBlank(clientId)) {
                log.warn("Invalid clientId parameter: {}", clientId);
                return null;
            }

            // 构建查询条件
            MoDbActualDetail query = new MoDbActualDetail();
            query.setClientId(clientId);
            MoDbActualDetail detail = moDbActualDetailMapper.selectOne(query);

            // 空值处理
            if (detail == null) {
                log.debug("No actual detail found for clientId: {}", clientId);
                return null;
            }

            Long actualId = detail.getActualId();
            if (actualId == null) {
                log.error("Missing actualId in detail record for clientId: {}", clientId);
                return null;
            }

            return actualId.toString();

        } catch (RuntimeException e) {
            log.error("Database error while fetching actual for clientId: {}", clientId, e);
            return null;
        }
    }

    /** 接收心跳通知 */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void getExporterStatus(String clientId) {
        // 快速检查缓存，避免重复请求
        if (lastProcessedCache.getIfPresent(clientId) != null) {
            // A second heartbeat from the same client within 8 seconds of the cached write stops
            // here.
            log.debug("跳过重复心跳请求: {}", clientId);
            return;
        }
        // 更新缓存记录为当前时间
        lastProcessedCache.put(clientId, System.currentTimeMillis());

        // 查询 MoDbActualDetail
        MoDbActualDetail moDbActualDetail = new MoDbActualDetail();
        // The cache entry is already written, so later heartbeats within 8 seconds are skipped
        // even if this one finds no detail row or its transaction rolls back.
        moDbActualDetail.setClientId(clientId);
        MoDbActualDetail queryResult = moDbActualDetailMapper.selectOne(moDbActualDetail);
        // An unknown client id ends here with no write and no log.
        if (queryResult == null) {
            return;
        }

        // 更新 EXPORTER 状态
        int updated = moDbActualDetailMapper.updateStatusIfChanged(clientId, (short) 5, new Date());
        // 记录日志
        if (updated > 0) {
            // queryResult was read before the status-5 write, so it holds the status from before
            // this heartbeat; only a previous value of 6 with a nonzero update count produces the
            // recovery log entry.
            if (queryResult.getExporterStatus() == 6) {
                LogMoUtil.warn("节点num:" + queryResult.getNodeNum() + ",NODE_EXPORTER状态恢复了", queryResult.getActualId(), ResourceEnum.ActionType.EXPORTER_RELINE, -1L);
            }
        }
    }
}
