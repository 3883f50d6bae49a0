package com.pelvovex.service.watchDogs.product.oracle.common;

import com.pelvovex.service.watchDogs.data.common.provider.AbstractCommonProvider;
import com.pelvovex.service.watchDogs.data.common.provider.migration.MigrationAssessmentMetaDataProvider;
import com.pelvovex.service.watchDogs.data.model.DifficultyCalculationResult;
import com.pelvovex.service.watchDogs.data.model.MigrationTmp;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Assesses Oracle objects for migration: constraint lookup, difficulty scoring of PL/SQL and SQL sources,
 * pattern counting and DDL retrieval.
 */
public abstract class OracleCommonMigrationAssessmentMetaDataProvider extends AbstractCommonProvider implements MigrationAssessmentMetaDataProvider {
    private static final Logger log = LoggerFactory.getLogger(OracleCommonMigrationAssessmentMetaDataProvider.class);

    /**
     * Get all CHECK constraints for the given schemas.
     *
     * @param connection the database connection
     * @param schemaList the list of schema names
     * @return the map of constraints
     */
    public Map<String, List<HashMap<String, String>>> getConstraintBySchemas(Connection connection,
                                                                             List<String> schemaList,
                                                                             Map<String, Map<String, String>> schemaGroupedDdlMap){
        // Callers always get a map and never null: it is empty for a null or empty schema list,
        // and after a query failure it holds whatever rows were grouped before the failure.
        Map<String, List<HashMap<String, String>>> result = new HashMap<>();
        // An empty list would produce "IN ()", which is not valid SQL, so the method returns
        // before building the statement.
        if (schemaList == null || schemaList.isEmpty()) {
            return result;
        }
        // Builds one placeholder per schema, so three schemas give "?,?,?". The loop below binds
        // them in list order.
        String placeholders = String.join(",", Collections.nCopies(schemaList.size(), "?"));
        // 只选择 CHECK 约束（constraint_type = 'C'）
        // 过滤掉系统生成的 BIN$ 约束（已删表的约束）
        String sql = "SELECT owner, table_name, constraint_name, search_condition " +
                "FROM all_constraints " +
                "WHERE owner IN (" + placeholders + ") " +
                "AND constraint_type = 'C'" +
                "AND table_name NOT LIKE 'BIN$%'" +
                "ORDER BY table_name,constraint_name";
        try(PreparedStatement pst = connection.prepareStatement(sql)){
            for(int i = 0; i < schemaList.size();i ++){
                // JDBC parameter indexes start at 1, hence i + 1.
                pst.setString(i + 1,schemaList.get(i));
            }
            try(ResultSet rs = pst.executeQuery()){
                while(rs.next()){
                    String schema = rs.getString("owner");
                    String tableName = rs.getString("table_name");
                    String constraintName = rs.getString("constraint_name");
                    String searchCondition = rs.getString("search_condition"); // Oracle 中直接作为字符串返回
                    // Rows that lack an owner, table or constraint name are skipped, so every
                    // stored entry has all four keys: schema, table, name and ddl.
                    if(schema == null || tableName == null || constraintName == null){
                        continue;
                    }
                    HashMap<String, String> constraintInfo = new HashMap<>();
                    constraintInfo.put("schema", schema);
                    constraintInfo.put("table", tableName);
                    constraintInfo.put("name", constraintName);
                    // 生成 ALTER TABLE 的 ALTER 语句
                    String ddl = "ALTER TABLE \"" + schema + "\".\"" + tableName + "\" " +
                            "ADD CONSTRAINT \"" + constraintName + "\" CHECK(" + searchCondition + ");";
                    // For owner HR, table EMP, constraint CK1 and condition SAL > 0 the text is
                    // ALTER TABLE "HR"."EMP" ADD CONSTRAINT "CK1" CHECK(SAL > 0); with the names
                    // quoted exactly as the dictionary returns them, so their case is kept.
                    constraintInfo.put("ddl",ddl);
                    // 按 schema 分组
                    result.computeIfAbsent(schema, k -> new ArrayList<>()).add(constraintInfo);
                }
            }
        }catch (SQLException e){
            // The SQLException is logged and swallowed rather than rethrown, so a failed query
            // looks like a schema with no constraints.
            log.error("getConstraintBySchemas 查询异常: ", e);
        }
        return result;
    }

    /**
     * 根据统计结果和特征差异成本计算迁移难度
     * @param objectCounts 对象类型整体统计
     * @param functionDetails 函数特征差异成本信息
     * @param procedureDetails 存储过程特征差异成本信息
     * @param triggerDetails 触发器特征差异成本信息
     * @param viewDetails 视图特征差异成本信息
     * @param functionProcedureManDays 函数和存储过程改造总人天
     */
    private String calculateMigrationDifficultyLevel(Map<String, Integer> objectCounts,
                                                   Map<String, List<String>> functionDetails,
                                                   Map<String, List<String>> procedureDetails,
                                                   Map<String, List<String>> triggerDetails,
                                                   Map<String, List<String>> viewDetails,
                                                   BigDecimal functionProcedureManDays) {
        // Calculate base difficulty based on object statistics
        int difficulty = 1;
        // If any of these object types has a count above zero, the base difficulty becomes 3.
        String[] storedFunctionTypes = {"FUNCTION", "PACKAGE BODY", "PROCEDURE"};

        // 初始化为1，看是否包含存储函数对象
        for (String functionType : storedFunctionTypes) {
            // A type missing from objectCounts counts as 0.
            if (objectCounts.getOrDefault(functionType, 0) > 0) {
                difficulty = 3;
                break;
            }
        }
        // 如果存储函数难度没有大于等于3，再判断触发器难度
        if(difficulty < 3 && objectCounts.getOrDefault("TRIGGER",0) > 0){
            // Triggers alone give 2 only when no stored function, procedure or package body
            // exists.
            difficulty = 2;
        }
        // 如果触发器特征差异详情不为空，重置为4
        if(difficulty < 3 && !triggerDetails.isEmpty()){
            // When there is no stored code, trigger feature details lift the difficulty straight
            // to 4.
            difficulty = 4;
        }
        // 如果视图特征差异详情不为空，重置为4
        if(difficulty <= 3 && !viewDetails.isEmpty()){
            // The test is <= 3, so view details also lift the stored-code case from 3 to 4. A 4
            // already set from triggers stays 4.
            difficulty = 4;
        }
        //如果存储函数难度至少为3，需要根据特征差异成本重置
        if(difficulty >= 3){
            //如果函数特征差异详情不为空，难度重置为5
            if(!functionDetails.isEmpty()){
                // The outer test is difficulty >= 3, so a 4 reached through trigger or view
                // details is also raised to 5 when function or procedure details exist.
                difficulty = 5;
            }
            //如果存储过程特征差异详情不为空，难度重置为5
            if(!procedureDetails.isEmpty()){
                difficulty = 5;
            }
        }
        // 计算迁移级别
        String level = "A";
        // Level A covers difficulty 1 to 3, and B covers anything above 3.
        if(difficulty > 3){
            level = "B";
        }
        BigDecimal humanDaysLimit = new BigDecimal("10");
        // C needs both difficulty above 3 and more than 10 man-days; exactly 10 stays B. For
        // example, difficulty 5 with 12 man-days gives "C-5", while difficulty 3 gives "A-3"
        // whatever the man-days. Because of the short-circuit, the man-days value is only read
        // when difficulty is above 3.
        if(difficulty > 3 && functionProcedureManDays.compareTo(humanDaysLimit) > 0){
            level = "C";
        }
        return level + "-" + difficulty;
    }
    /**
     * 计算每个对象类型的特征差异成本和业务对象的具体特征差异成本详情
     *
     * @param migrationTmp 当前处理的函数/存储过程对象
     * @param objectTypeCosts 按对象类型分组的特征差异成本集合
     * @param details 各个对象的特征差异项详情
     */
    private void calculate(MigrationTmp migrationTmp, Map<String, BigDecimal> objectTypeCosts, Map<String, List<String>> details) {
        // 计算特殊成本分值
        DifficultyCalculationResult result = calculateSpecialDifficulty(migrationTmp.getSourceDdl());
        // 当前对象的特征差异总成本
        BigDecimal calculateScore = BigDecimal.valueOf(result.getScore());
        // 按对象类型（函数/存储过程）汇总成本
        objectTypeCosts.merge(migrationTmp.getType(), calculateScore, BigDecimal::add);
        // 获取当前对象各个特征项的成本详情
        Map<String, Integer> functionResultCostDetails = result.getCostDetails();
        // 遍历有序的成本详情键
        result.getSortedCostDetailKeys().forEach(d -> {
            // Only features with a positive count are recorded, so an object without any listed
            // features leaves details untouched. Names are lower-cased, so objects whose names
            // differ only in case share one list, and that list can repeat a feature.
            int costValue = functionResultCostDetails.get(d);
            // 只处理成本大于0的特征项
            if(costValue > 0){
                // 获取对象名称作为详情键（转为小写统一格式）
                String functionName = migrationTmp.getSrcObjectName().toLowerCase();
                // 将特征项添加到对应对象的详情列表中
                details.computeIfAbsent(functionName, k -> new ArrayList<>()).add(d);
            }
        });
    }

    // 与源数据库中函数/存储过程差异化特性的计算分值，用于计算函数/存储过程的分值
    /**
     * 根据不同的特征差异计算特征差异成本
     *
     * @param oracleDdl 要分析的 Oracle DDL 代码
     * @return 特征差异成本总分值及各特征项的统计详情
     */
    private DifficultyCalculationResult calculateSpecialDifficulty(String oracleDdl) {
        // A null or empty source scores 0 with an empty map; it does not even get the default
        // point of 1.
        if (oracleDdl == null || oracleDdl.isEmpty()) {
            return new DifficultyCalculationResult(0,new HashMap<>());
        }

        // 预处理：删除 PRAGMA RESTRICT_REFERENCES / SERIALLY_REUSABLE / INLINE 声明
        String processedCode = oracleDdl.replaceAll("(?i)PRAGMA RESTRICT_REFERENCES[^;]+;", "")
                .replaceAll("(?i)PRAGMA SERIALLY_REUSABLE[^;]*;", "")
                .replaceAll("(?i)PRAGMA INLINE[^;]+;", "");

        // 统计项目
        double score = 0;
        // 所有函数和存储过程默认初始分值是 1 分
        score += 1;

        // 基础项（代码长度，每 100 字符 +1 分，至少 1 分）
        int codeLengthCost = Math.max(1, oracleDdl.length() / 100);
        score += codeLengthCost;

        // 初始化差异详情
        Map<String, Integer> costDetails = buildCostDetails(processedCode);

        // 集合函数计算
        for (String function : ORACLE_SPECIFIC_FUNCTIONS) {
            // This is a plain substring test, so each listed function adds at most one point per
            // source, however often it appears. merge creates the map entry when buildCostDetails
            // did not.
            if (processedCode.toUpperCase().contains(function.toUpperCase())) {
                score += 1;
                costDetails.merge(function, 1, Integer::sum);
            }
        }

        // 按各特征项的分值权重累加成本
        for(Map.Entry<String,Integer> entry : costDetails.entrySet()) {
            String key = entry.getKey();
            Integer count = entry.getValue();
            // Only keys present in the weight table add points, as count times weight; for
            // example, a feature found 3 times with weight 2 adds 6. Other keys appear only in the
            // returned details.
            if (UNCOVERED_ORACLE_SCORE.containsKey(key)) {
                score += count * UNCOVERED_ORACLE_SCORE.get(key);
            }
        }

        // The returned map keeps every key, including those whose count is zero.
        return new DifficultyCalculationResult(score,costDetails);
    }
    /**
     * 构建函数成本详情映射表
     * 使用正则表达式匹配来实现，而不是简单的字符串包含检查
     *
     * @param oracleDdl 要分析的代码
     * @return 包含特征差异统计结果的Map
     */
    private Map<String, Integer> buildCostDetails(String oracleDdl) {
        // 初始化差异详情
        Map<String, Integer> costDetails = new java.util.HashMap<>();

        // IS TABLE OF 匹配
        // 例如：TYPE address_type IS TABLE OF VARCHAR(200);
        costDetails.put("IS TABLE OF", countMatches(oracleDdl, "(?i)\\bIS\\s+TABLE\\s+OF\\b"));

        // 外连接操作符 (+)
        costDetails.put("OUTER JOIN", countMatches(oracleDdl, "\\(\\+\\)"));

        // CONNECT BY 匹配
        costDetails.put("CONNECT BY", countMatches(oracleDdl, "(?i)\\bCONNECT\\s+BY\\b"));

        // BULK COLLECT 匹配
        costDetails.put("BULK COLLECT", countMatches(oracleDdl, "(?i)\\bBULK\\s+COLLECT\\b"));

        // FORALL 匹配
        costDetails.put("FORALL", countMatches(oracleDdl, "(?i)\\bFORALL\\b"));

        // GOTO 匹配
        costDetails.put("GOTO", countMatches(oracleDdl, "(?i)\\bGOTO\\b"));

        // ROWNUM 匹配
        costDetails.put("ROWNUM", countMatches(oracleDdl, "(?i)\\bROWNUM\\b"));

        // Oracle 游标属性 NOTFOUND 匹配
        costDetails.put("NOTFOUND", countMatches(oracleDdl, "(?i)\\bNOTFOUND\\b"));

        // Oracle ROWID 和 UROWID
        costDetails.put("ROWID", countMatches(oracleDdl, "(?i)\\bROWID\\b"));
        // Word boundaries keep ROWID from matching inside UROWID, so the two keys count
        // separately.
        costDetails.put("UROWID", countMatches(oracleDdl, "(?i)\\bUROWID\\b"));

        // SQLCODE 独立识别
        costDetails.put("SQLCODE", countMatches(oracleDdl, "(?i)\\bSQLSTATE\\b"));

        // IS RECORD 匹配
        costDetails.put("IS RECORD", countMatches(oracleDdl, "(?i)\\bIS RECORD\\b"));

        // FROM ... TABLE( 匹配
        // 例如：TABLE(table_variable);
        costDetails.put("TABLE", countMatches(oracleDdl, "(?i)FROM[^;]*\\bTABLE\\s*\\("));

        // PIPE ROW 匹配
        costDetails.put("PIPE ROW", countMatches(oracleDdl,"(?i)PIPE\\s+ROW"));

        // 集合函数的DBMS_\UTL_\CTX_ 匹配计算
        costDetails.put("DBMS_", countMatches(oracleDdl, "(?i)DBMS_\\w"));
        costDetails.put("UTL_", countMatches(oracleDdl, "(?i)UTL_\\w"));
        costDetails.put("CTX_", countMatches(oracleDdl, "(?i)CTX_\\w"));

        // EXTRACT 匹配计算
        costDetails.put("EXTRACT", countMatches(oracleDdl, "(?i)\\bEXTRACT\\s*\\("));

        // TO_NUMBER
        costDetails.put("TO_NUMBER", countMatches(oracleDdl, "(?i)\\bTO_NUMBER\\s*\\("));

        // 内置的异常处理计算
        String oracleExceptions = "(?i)\\b(DUP_VAL_ON_INDEX|TIMEOUT_ON_RESOURCE|TRANSACTION_BACKED_OUT" +
                                    "|NOT_LOGGED_ON|LOGIN_DENIED|INVALID_NUMBER|PROGRAM_ERROR|VALUE_ERROR" +
                                    "|ROWTYPE_MISMATCH|CURSOR_ALREADY_OPEN|ACCESS_INTO_NULL|COLLECTION_IS_NULL)\\b";
        costDetails.put("EXCEPTION", countMatches(oracleDdl, oracleExceptions));

        // ------------------------------ 以下细节实现相近 ------------------------------
        costDetails.put("PLUNIT", countMatches(oracleDdl, "(?i)PLUNIT"));
        // One key covers both HTP. and HTF. prefixes.
        costDetails.put("HTP", countMatches(oracleDdl, "(?i)\\bHT[PF]\\."));
        costDetails.put("ADD_MONTHS", countMatches(oracleDdl, "(?i)ADD_MONTHS"));
        costDetails.put("LAST_DAY", countMatches(oracleDdl, "(?i)LAST_DAY"));
        costDetails.put("NEXT_DAY", countMatches(oracleDdl, "(?i)NEXT_DAY"));
        costDetails.put("MONTHS_BETWEEN", countMatches(oracleDdl, "(?i)MONTHS_BETWEEN"));
        // These calls also match DBMS_\w above; the subtraction below removes them from the DBMS_
        // count.
        costDetails.put("DBMS_OUTPUT.put", countMatches(oracleDdl, "(?i)DBMS_OUTPUT\\.put\\("));
        costDetails.put("TRUNC", countMatches(oracleDdl, "(?i)\\bTRUNC\\s*\\("));
        costDetails.put("REGEXP_LIKE",countMatches(oracleDdl,"(?i)REGEXP_LIKE"));
        costDetails.put("REGEXP_SUBSTR",countMatches(oracleDdl,"(?i)REGEXP_SUBSTR"));
        costDetails.put("REGEXP_COUNT",countMatches(oracleDdl,"(?i)REGEXP_COUNT"));
        costDetails.put("REGEXP_INSTR",countMatches(oracleDdl,"(?i)REGEXP_INSTR"));
        costDetails.put("PLVDATE", countMatches(oracleDdl, "(?i)PLVDATE"));
        costDetails.put("PLVSTR", countMatches(oracleDdl, "(?i)PLVSTR"));
        costDetails.put("PLVCHR", countMatches(oracleDdl, "(?i)PLVCHR"));
        costDetails.put("PLVSUBST", countMatches(oracleDdl, "(?i)PLVSUBST"));
        costDetails.put("PLVLEX", countMatches(oracleDdl, "(?i)PLVLEX"));
        costDetails.put("NVL2",countMatches(oracleDdl, "(?i)NVL2"));
        // Each DBMS_OUTPUT.put_line, new_line or put is also one DBMS_\w match, so subtracting
        // this count cannot take DBMS_ below zero. For example, two put_line calls and one
        // DBMS_LOB call leave DBMS_ at 1.
        int dbmsOutputAdjust = countMatches(oracleDdl,"(?i)DBMS_OUTPUT\\.(put_line|new_line|put)");
        // 前面已计入 DBMS_，扣除 DBMS_OUTPUT 的调用次数
        costDetails.put("DBMS_",costDetails.get("DBMS_") - dbmsOutputAdjust);
        // The pattern requires a literal single space between RAISE and EXCEPTION.
        int dbmsStandardAdjust = countMatches(oracleDdl,"(?i)DBMS_STANDARD\\.RAISE EXCEPTION");
        // 前面已计入 DBMS_，扣除 DBMS_STANDARD.RAISE EXCEPTION 的次数
        costDetails.put("DBMS_",costDetails.get("DBMS_") - dbmsStandardAdjust);
        // Every INSERTING, DELETING or UPDATING word is counted under one key.
        costDetails.put("TG_OP", countMatches(oracleDdl, "(?i)\\b(INSERTING|DELETING|UPDATING)\\b"));
        costDetails.put("CURSOR", countMatches(oracleDdl, "(?i)REF\\s*CURSOR"));
        costDetails.put("ORA_ROWSCN", countMatches(oracleDdl, "(?i)ORA_ROWSCN"));
        costDetails.put("SAVEPOINT", countMatches(oracleDdl, "(?i)SAVEPOINT"));
        // Counts name@name references that follow FROM or EXEC with no WHERE in between. Because
        // DOTALL is set in countMatches, the gap can span lines; for example, "FROM emp@remote"
        // counts 1.
        costDetails.put("DBLINK",countMatches(oracleDdl,"(?i)(FROM|EXEC)((?!WHERE).)*\\b[\\w_]+@[\\w_]+\\b"));
        costDetails.put("ISOPEN",countMatches(oracleDdl,"(?i)%ISOPEN\\b"));
        costDetails.put("ROWCOUNT",countMatches(oracleDdl,"(?i)%ROWCOUNT\\b"));
        // SDO 计算前需要去掉 MDSYS.SDO_ 中的 MDSYS. 前缀
        String sdoProcessedCode = oracleDdl.replaceAll("(?i)MDSYS\\.([\"]*SDO_)", "$1");
        // MDSYS. is removed first (optional quotes are kept via $1), so MDSYS.SDO_GEOMETRY and
        // SDO_GEOMETRY both count once here. The MDSYS. prefix itself is counted separately below.
        costDetails.put("SDO_", countMatches(sdoProcessedCode, "(?i)SDO_\\w"));
        costDetails.put("PRAGMA",countMatches(oracleDdl,"(?i)PRAGMA"));
        costDetails.put("MDSYS", countMatches(oracleDdl, "(?i)MDSYS\\."));
        costDetails.put("MERGE", countMatches(oracleDdl, "(?i)MERGE\\s+INTO"));
        costDetails.put("CONTAINS", countMatches(oracleDdl, "(?i)\\bCONTAINS\\("));
        // With DOTALL, the greedy .* runs from the first SCORE( to the last CONTAINS(, so this
        // count, and the FUZZY and NEAR counts, is 0 or 1.
        costDetails.put("SCORE",countMatches(oracleDdl,"(?i)\\bSCORE\\((?:.*)?\\bCONTAINS\\("));
        costDetails.put("FUZZY",countMatches(oracleDdl,"(?i)CONTAINS\\((?:.*)?\\bFUZZY\\("));
        costDetails.put("NEAR",countMatches(oracleDdl,"(?i)CONTAINS\\((?:.*)?\\bNEAR\\("));
        // Matches only single-argument calls: TO_CHAR(x) counts, while TO_CHAR(d,'YYYY') does not,
        // because of its comma.
        costDetails.put("TO_CHAR",countMatches(oracleDdl,"(?i)TO_CHAR\\([^,)]+\\)"));
        costDetails.put("TO_NCHAR",countMatches(oracleDdl,"(?i)TO_NCHAR\\([^,)]+\\)"));
        // ANYDATA counts only when preceded by whitespace, so it is missed at the very start of
        // the text or right after a dot.
        costDetails.put("ANYDATA",countMatches(oracleDdl,"(?i)\\s+ANYDATA"));
        // Every || operator counts; for example, a || b || c gives 2.
        costDetails.put("CONCAT",countMatches(oracleDdl,"\\|\\|"));
        costDetails.put("TIMEZONE",countMatches(oracleDdl,"(?i)TIMEZONE_(REGION|ABBR)"));
        // Matches both IS JSON and IS NOT JSON.
        costDetails.put("JSON",countMatches(oracleDdl,"(?i)IS\\s+(NOT)?\\s*JSON"));
        costDetails.put("TO_CLOB",countMatches(oracleDdl,"(?i)TO_CLOB\\([^,)]+\\)"));

        // ------------------------------ XML ------------------------------
        costDetails.put("XMLTYPE",countMatches(oracleDdl,"(?i)XMLTYPE\\("));
        costDetails.put("CREATENONSCHEMABASEDXML",countMatches(oracleDdl,"(?i)CREATENONSCHEMABASEDXML\\("));
        costDetails.put("CREATESCHEMABASEDXML",countMatches(oracleDdl,"(?i)CREATESCHEMABASEDXML\\("));
        costDetails.put("CREATEXML",countMatches(oracleDdl,"(?i)CREATEXML\\("));
        costDetails.put("EXISTSNODE",countMatches(oracleDdl,"(?i)EXISTSNODE\\("));
        costDetails.put("GETNAMESPACE",countMatches(oracleDdl,"(?i)GETNAMESPACE\\("));
        costDetails.put("GETROOTELEMENT",countMatches(oracleDdl,"(?i)GETROOTELEMENT\\("));
        costDetails.put("GETSCHEMAURL",countMatches(oracleDdl,"(?i)GETSCHEMAURL\\("));
        costDetails.put("ISFRAGMENT",countMatches(oracleDdl,"(?i)ISFRAGMENT\\("));
        costDetails.put("ISSCHEMABASED",countMatches(oracleDdl,"(?i)ISSCHEMABASED\\("));
        costDetails.put("ISSCHEMAVALID",countMatches(oracleDdl,"(?i)ISSCHEMAVALID\\("));
        costDetails.put("ISSCHEMAVALIDATED",countMatches(oracleDdl,"(?i)ISSCHEMAVALIDATED\\("));
        costDetails.put("SCHEMAVALIDATE",countMatches(oracleDdl,"(?i)SCHEMAVALIDATE\\("));
        costDetails.put("SETSCHEMAVALIDATED",countMatches(oracleDdl,"(?i)SETSCHEMAVALIDATED\\("));
        costDetails.put("TOOBJECT",countMatches(oracleDdl,"(?i)TOOBJECT\\("));
        costDetails.put("TRANSFORM",countMatches(oracleDdl,"(?i)TRANSFORM\\("));
        costDetails.put("ADD CONSTRAINT",countMatches(oracleDdl,"(?i)ADD CONSTRAINT"));

        // 集合函数的 ,'SSSSS') 需要单独加上
        costDetails.put("'SSSSS'",countMatches(oracleDdl,"(?i),\\s*'SSSSS'\\s*\\)"));
        // Counts 'J' only when it is the last argument of a call, as in TO_CHAR(d, 'J').
        costDetails.put("'J'",countMatches(oracleDdl,"(?i),\\s*'J'\\s*\\)"));
        costDetails.put("WHEN OTHER", countMatches(oracleDdl, "(?i)WHEN\\s+OTHER\\s+THEN"));
        return costDetails;
    }

    /**
     * 使用正则表达式计算匹配数量
     *
     * @param text 要搜索的文本
     * @param regex 正则表达式
     * @return 匹配的数量
     */
    private int countMatches(String text, String regex) {
        if (text == null || text.isEmpty()) {
            return 0;
        }

        // CASE_INSENSITIVE and DOTALL apply to every pattern, so the inline (?i) is redundant and
        // . also matches line breaks. The pattern is compiled again on each call.
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher matcher = pattern.matcher(text);

        int count = 0;
        // Each find resumes after the previous match, so matches never overlap: "||||" gives 2 for
        // the || pattern.
        while (matcher.find()) {
            count++;
        }

        return count;
    }

    /**
     * 获取指定类型和名称的Oracle对象的创建脚本
     *
     * @param type  对象类型
     * @param keyName 对象名称
     * @param schemaName  用户名(模式名)
     * @return 对象创建的SQL脚本
     */
    private String queryDDL(Connection connection, String type,String keyName,String schemaName){
        try {
            // 使用绑定变量的方式防止SQL注入
            String sql = "SELECT DBMS_METADATA.GET_DDL(?, ?, ?) AS DDL FROM DUAL";
            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                // The binds follow GET_DDL's order: object type, then name, then schema.
                pstmt.setString(1,type);
                pstmt.setString(2,keyName);
                pstmt.setString(3,schemaName);

                try (ResultSet resultSet = pstmt.executeQuery()){
                    if (resultSet.next()) {
                        // The whole CLOB is read as one string. A null CLOB gives an empty string,
                        // as does no row.
                        Clob clob = resultSet.getClob("DDL");
                        return clob != null ? clob.getSubString(1, (int) clob.length()) : "";
                    }
                }
            }
        }catch (Exception e){
            // Any failure is logged with the schema name and swallowed, so callers get an empty
            // string and cannot tell an error from an empty result.
            log.error("get {} DDL error: ",schemaName,e);
        }
        return "";
    }
}
