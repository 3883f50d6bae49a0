/*
 * Builds parts of a database migration assessment report from MigrationTmp rows and compatibility
 * records, on top of the generic MigrationAssessment CRUD inherited from GenericServiceImpl. The
 * helpers either fill fields of a DatabaseProfile passed in or return new model objects, and they
 * share no instance state. They count invalid objects and user or role rows, list tablespaces,
 * summarize a DatabaseReport and grade per-type compatibility. For that grading, the most frequent
 * incompatible type is read out of message text with a regex. analyzeErrorLogs ranks the error
 * codes found in log lines, and AssessmentTaskContext lets a caller wait for, or cancel, a fixed
 * number of asynchronous tasks.
 */
package com.pelvovex.service.watchDogs.service.horse;
import com.pelvovex.service.watchDogs.common.type.AssessmentModuleEnum;
import com.pelvovex.service.watchDogs.common.type.MemorySizeEnum;
import com.pelvovex.service.watchDogs.common.type.MigrationTypeEnum;
import com.pelvovex.service.watchDogs.contract.horse.MigrationAssessmentService;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessment;
import com.pelvovex.service.watchDogs.data.model.MigrationTmp;
import com.pelvovex.service.watchDogs.data.model.assess.CompatibilityDetail;
import com.pelvovex.service.watchDogs.data.model.assess.DatabaseInfo;
import com.pelvovex.service.watchDogs.data.model.assess.DatabaseProfile;
import com.pelvovex.service.watchDogs.data.model.assess.DatabaseReport;
import com.pelvovex.service.watchDogs.data.model.assess.ObjectStat;
import com.pelvovex.service.watchDogs.data.model.assess.ReportSummary;
import com.pelvovex.service.watchDogs.data.model.assess.TableSpaceStats;
import com.pelvovex.service.watchDogs.data.model.assess.TechnicalCompatibilityAnalysis;
import com.pelvovex.service.watchDogs.data.model.assess.UserRoleStats;
import com.pelvovex.service.watchDogs.data.vo.horse.assessment.MigrationCompatibleTempVo;
import com.pelvovex.service.watchDogs.mapper.mbg.MigrationAssessmentMapper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class MigrationAssessmentServiceImpl
    extends GenericServiceImpl<MigrationAssessment, Long, MigrationAssessmentMapper>
    implements MigrationAssessmentService {

  /**
   * Shadowed inside analyzeErrorLogs, whose loop variable is also named log.
   */
  private static final Logger log = LoggerFactory.getLogger(MigrationAssessmentServiceImpl.class);

  // =============================================================================
  // 核心实现方法（非接口方法，供内部使用）
  // =============================================================================

  private void processInvalidObjectStat(
      DatabaseProfile profile, List<MigrationTmp> tmpList) {
    // An empty or null list leaves the profile's invalid-object list untouched rather than setting
    // an empty one.
    if (CollectionUtils.isEmpty(tmpList)) {
      return;
    }
    // Only rows whose valid status is exactly "INVALID" are counted, grouped by type; for example,
    // two invalid VIEW rows and one invalid TABLE row give VIEW=2 and TABLE=1. The grouping map is
    // a HashMap, so the order of the resulting stats is not fixed.
    Map<String, Long> statistic =
        tmpList.stream()
            .filter(item -> Objects.equals(item.getValidStatus(), "INVALID"))
            .collect(Collectors.groupingBy(MigrationTmp::getType, Collectors.counting()));

    // If no row is invalid, the profile is also left untouched.
    if (statistic.isEmpty()) {
      return;
    }
    List<ObjectStat> result = new ArrayList<>();
    for (Map.Entry<String, Long> entry : statistic.entrySet()) {
      ObjectStat objectStat = new ObjectStat();
      objectStat.setObjectType(entry.getKey());
      objectStat.setCount(entry.getValue());
      result.add(objectStat);
    }
    profile.setInValidObjects(result);
  }

  /**
   * Produces one TableSpaceStats per row in input order, with the occupied size run through
   * MemorySizeEnum.convert with unit B; an empty or null list leaves the profile unchanged.
   */
  private void processTableSpaceStat(DatabaseProfile profile, List<MigrationTmp> tableSpaceList) {
    if (CollectionUtils.isEmpty(tableSpaceList)) {
      return;
    }
    List<TableSpaceStats> result = new ArrayList<>();
    for (MigrationTmp migrationTmp : tableSpaceList) {
      TableSpaceStats stat = new TableSpaceStats();
      stat.setTableSpaceName(migrationTmp.getSrcObjectName());
      stat.setOccupiedSize(
          MemorySizeEnum.convert(migrationTmp.getTableSpaceOccupiesSpace(), MemorySizeEnum.B));
      stat.setDataFile(migrationTmp.getTableSpaceDataFile());
      result.add(stat);
    }
    profile.setTableSpaceStats(result);
  }

  /**
   * Every link in the overview chain (database stats, total, compatibility) must be non-null or
   * this throws. An object count of 120 becomes "120 个", and 5 incompatible objects become
   * "5个不兼容的数据库对象需要改写".
   */
  private ReportSummary buildSummary(DatabaseReport report) {
    ReportSummary summary = new ReportSummary();
    summary.setObjectScale(
        report.getOverview().getDatabaseStats().getTotal().getObjectCount() + " 个");
    summary.setSpaceUsed(report.getOverview().getDatabaseStats().getTotal().getSpaceUsed());
    summary.setCompatibilityRate(report.getOverview().getCompatibility().getCompatibilityRate());
    summary.setRewriteWorkload(
        report.getOverview().getCompatibility().getIncompatibleObjects() + "个不兼容的数据库对象需要改写");
    return summary;
  }

  // 辅助方法：创建数据库信息对象
  private DatabaseInfo createDatabaseInfo(
      String name, Integer count, String space, String charset, String collation) {
    DatabaseInfo db = new DatabaseInfo();
    db.setName(name);
    db.setObjectCount(count);
    db.setSpaceUsed(space);
    db.setCharset(charset);
    db.setCollation(collation);
    return db;
  }

  /**
   * 用户角色计数
   */
  private UserRoleStats buildUserRoleStats(List<MigrationTmp> migrationTmpList) {
    // Returns null, not zero counts, when the list is empty or no row has the user-role assessment
    // type, so callers must handle a missing result.
    if (CollectionUtils.isEmpty(migrationTmpList)) {
      return null;
    }
    Map<String, Long> statistic =
        migrationTmpList.stream()
            .filter(
                item ->
                    Objects.equals(item.getAssessmentType(), MigrationTypeEnum.USER_ROLE_TYPE.getType()))
            .collect(Collectors.groupingBy(MigrationTmp::getType, Collectors.counting()));
    if (CollectionUtils.isEmpty(statistic)) {
      return null;
    }
    UserRoleStats stats = new UserRoleStats();
    // Rows are grouped by their type string and matched against the enum constant names, so a type
    // spelled differently from USER or ROLE is ignored; for types USER, USER, ROLE this gives
    // userCount 2 and roleCount 1.
    stats.setUserCount(statistic.getOrDefault(AssessmentModuleEnum.USER.name(), 0L));
    stats.setRoleCount(statistic.getOrDefault(AssessmentModuleEnum.ROLE.name(), 0L));
    return stats;
  }

  private CompatibilityDetail createCompatibilityDetail(
      String type, long total, long compatible, long incompatible) {
    CompatibilityDetail detail = new CompatibilityDetail();
    detail.setObjectType(type);
    detail.setObjectCount(total);
    detail.setCompatibleCount(compatible);
    detail.setIncompatibleCount(incompatible);
    return detail;
  }

  /**
   * The status code depends on counts: total equal to compatible gives 0, more incompatible
   * records than conversion records gives 2, otherwise 1. For example, total 10, compatible 7,
   * three incompatible and one conversion record gives status 2 with an adjustment number of 3.
   */
  private TechnicalCompatibilityAnalysis createTechnicalCompatibilityDetail(
      String type,
      long total,
      long compatible,
      List<MigrationCompatibleTempVo> incompatible,
      List<MigrationCompatibleTempVo> conversionCount) {
    TechnicalCompatibilityAnalysis detail = new TechnicalCompatibilityAnalysis();
    detail.setObjectClassification(type);
    detail.setTotalNumber(total);
    detail.setIncompatibleCount(incompatible.size());
    // This test uses only total and compatible; the incompatible list size is still recorded above
    // even when this branch is taken.
    if (total == compatible) {
      // 兼容
      detail.setCompatibilityStatus(0);
      detail.setMainIssue("无");
      detail.setErrorReason("无");
      detail.setAdjustmentNumber(0L);
      detail.setAnalysisAndSuggestions("无");
    } else {
      // 不兼容
      if (incompatible.size() > conversionCount.size()) {
        // 没有迁移方案
        detail.setCompatibilityStatus(2);
        detail.setMainIssue("无此对象");
        detail.setAdjustmentNumber(incompatible.size());

        // 统计出现次数最多的不兼容类型
        Map<String, Long> typeCountMap =
            incompatible.stream()
                .filter(Objects::nonNull)
                .filter(item -> item.getConversion().equals(0))
                .map(MigrationCompatibleTempVo::getCompatibleInfo)
                .filter(Objects::nonNull)
                .map(this::extractIncompatibleType)
                .filter(Objects::nonNull)
                .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));

        String mostFrequentType =
            typeCountMap.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey)
                .orElse(null);
        detail.setErrorReason("不支持 " + mostFrequentType + " 类型");
        detail.setAnalysisAndSuggestions("请手动调整，采用用其它对象");
      } else {
        // 有迁移方案
        detail.setCompatibilityStatus(1);
        detail.setAdjustmentNumber(conversionCount.size());
        // Only TABLE gets an error reason derived from the conversion records with conversion 1;
        // other types leave the error reason unset.
        if ("TABLE".equals(type)) {
          Map<String, Long> typeCountMap =
              conversionCount.stream()
                  .filter(Objects::nonNull)
                  .filter(item -> item.getConversion().equals(1))
                  .map(MigrationCompatibleTempVo::getCompatibleInfo)
                  .filter(Objects::nonNull)
                  .map(this::extractIncompatibleType)
                  .filter(Objects::nonNull)
                  .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));

          String mostFrequentType =
              typeCountMap.entrySet().stream()
                  .max(Map.Entry.comparingByValue())
                  .map(Map.Entry::getKey)
                  .orElse(null);
          detail.setErrorReason(mostFrequentType + "类型需要进行语法转换");
          detail.setMainIssue("需要进行语法转换");
          detail.setAnalysisAndSuggestions("字段类型需转换");
        } else {
          detail.setMainIssue("需要进行语法转换");
          detail.setAnalysisAndSuggestions("请确定SQL命令是否正确");
        }
      }
    }
    return detail;
  }

  /**
   * Returns the word captured after "类型:" when it is followed by whitespace and the fixed suffix,
   * for example VARCHAR2. Without the UNICODE_CHARACTER_CLASS flag, \w matches only ASCII letters,
   * digits and underscore, so a non-ASCII type name yields null.
   */
  private String extractIncompatibleType(String compatibleInfo) {
    Pattern pattern =
        Pattern.compile("类型:(\\w+)\\s+在xugu数据库中不兼容");
    Matcher matcher = pattern.matcher(compatibleInfo);
    if (matcher.find()) {
      return matcher.group(1);
    }
    return null;
  }

  /**
   * 分析错误日志，找出出现次数最多的错误码和对应的日志
   *
   * @param errorLogs 错误日志列表
   * @return 包含错误码统计和日志分组的Map
   */
  public Map<String, Object> analyzeErrorLogs(List<String> errorLogs) {
    Map<String, Object> result = new HashMap<>();

    // The empty-input result has the same keys as a normal result except "maxCount", which is
    // added only on the non-empty path.
    if (errorLogs == null || errorLogs.isEmpty()) {
      result.put("errorCodeCount", new HashMap<String, Integer>());
      result.put("mostFrequentErrorCode", null);
      result.put("logsWithMostFrequentCode", new ArrayList<String>());
      return result;
    }

    // 存储错误码及其出现次数
    Map<String, Integer> errorCodeCount = new HashMap<>();
    // 存储每个错误码对应的日志列表
    Map<String, List<String>> errorLogsByCode = new HashMap<>();

    // 遍历所有错误日志
    for (String log : errorLogs) {
      // Lines with no extractable code are skipped entirely, so they appear in neither the counts
      // nor the grouped logs.
      String errorCode = extractFirstErrorCode(log);
      if (errorCode != null) {
        // 统计错误码出现次数
        errorCodeCount.put(errorCode, errorCodeCount.getOrDefault(errorCode, 0) + 1);

        // 将日志按错误码分组
        errorLogsByCode.computeIfAbsent(errorCode, k -> new ArrayList<>()).add(log);
      }
    }

    // 找出出现次数最多的错误码
    String mostFrequentErrorCode = null;
    int maxCount = 0;
    // The strict greater-than keeps the first maximum met in HashMap iteration order, so on a tie
    // the winner is not fixed; codes A, B, A give A with maxCount 2.
    for (Map.Entry<String, Integer> entry : errorCodeCount.entrySet()) {
      if (entry.getValue() > maxCount) {
        maxCount = entry.getValue();
        mostFrequentErrorCode = entry.getKey();
      }
    }
    // Keeps the raw code, because the variable above may be replaced by descriptive text while the
    // log grouping is still keyed by the raw code.
    String mostFrequentCode = mostFrequentErrorCode;

    // 将常见错误码替换成说明文字
    if (mostFrequentErrorCode != null) {
      // Only these two codes are turned into message text; any other code is returned as the code
      // itself.
      switch (mostFrequentErrorCode) {
        case "E19132":
          mostFrequentErrorCode =
              "期待符号: %s；遇到不可识别的符号，导致分析过程无法继续；意外符号: '%s'；操作SQL语法不正确，关键字不正确或不满足SQL标准";
          break;
        case "E19262":
          mostFrequentErrorCode =
              "意外符号: '%s'";
          break;
        default:
          break;
      }
    }
    // 准备返回结果
    result.put("errorCodeCount", errorCodeCount);
    result.put("mostFrequentErrorCode", mostFrequentErrorCode);
    result.put("maxCount", maxCount);

    if (mostFrequentCode != null) {
      result.put("logsWithMostFrequentCode", errorLogsByCode.get(mostFrequentCode));
    } else {
      result.put("logsWithMostFrequentCode", new ArrayList<String>());
    }

    return result;
  }

  private ObjectStat createObjectStat(String type, long count) {
    ObjectStat stat = new ObjectStat();
    stat.setObjectType(type);
    stat.setCount(count);
    return stat;
  }

  /**
   * Holds the futures of one batch of tasks and a latch sized to the expected task count.
   */
  private static class AssessmentTaskContext {
    private final List<CompletableFuture<?>> futures = new ArrayList<>();
    private CountDownLatch completionLatch;
    private volatile boolean cancelled = false;

    /**
     * Exactly totalTasks futures must be registered through addFuture, or waitForCompletion never
     * returns.
     */
    public AssessmentTaskContext(int totalTasks) {
      this.completionLatch = new CountDownLatch(totalTasks);
    }

    public void cancel() {
      cancelled = true;
      // Cancelling a CompletableFuture completes it exceptionally, which still runs the
      // whenComplete callback, so cancelled tasks also count the latch down.
      futures.forEach(future -> future.cancel(true));
    }

    public void addFuture(CompletableFuture<?> future) {
      futures.add(future);
      // The countdown runs on normal completion, on failure and on cancellation alike, so each
      // registered future releases one latch permit.
      future.whenComplete((result, exception) -> completionLatch.countDown());
    }

    public void waitForCompletion() throws InterruptedException {
      // Blocks until every expected future has completed in any way; it does not itself report
      // failures or cancellation.
      completionLatch.await();
    }

    // getters
    public boolean isCancelled() {
      return cancelled;
    }
  }
}
