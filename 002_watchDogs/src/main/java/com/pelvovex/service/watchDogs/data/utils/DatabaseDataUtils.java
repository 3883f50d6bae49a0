/*
 * Turns index and constraint metadata rows into DDL text, and packs grouped rows into HoJobTmp
 * records. processGroupedData groups generic rows by schema, then table, then object name, and
 * hands each final group to a DDL function the caller supplies. The index and constraint builders
 * here fit that role once schema and table are bound. Each builder reads the shared settings of a
 * group (type, flags, expression, rules) from its first row and lists the rows' columns in list
 * order. It then passes the text through DDLFormatterUtils.format. All members are static and the
 * class cannot be instantiated.
 */
package com.pelvovex.service.watchDogs.data.utils;

import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSONObject;
import com.pelvovex.service.watchDogs.common.type.BaseEnum;
import com.pelvovex.service.watchDogs.common.util.DDLFormatterUtils;
import com.pelvovex.service.watchDogs.common.util.StringUtils;
import com.pelvovex.service.watchDogs.data.common.pojo.ColumnIndexPojo;
import com.pelvovex.service.watchDogs.data.common.pojo.ConstraintPojo;
import com.pelvovex.service.watchDogs.data.model.HoJobTmp;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据源分组工具
 */
public final class DatabaseDataUtils {

    private static final Logger log = LoggerFactory.getLogger(DatabaseDataUtils.class);

    /**
     * 数据源信息列分组处理
     *
     * @param pojoList              数据源信息
     * @param getSchemaName         获取schema函数
     * @param getTableName          获取表名称函数
     * @param getName               获取对象名称函数
     * @param getType               获取类型函数
     * @param generateDDL           生成DDL的函数接口
     * @param resultList            接收分组后的数据源信息
     */
    public static <T> void processGroupedData(
            List<T> pojoList,
            Function<T, String> getSchemaName,
            Function<T, String> getTableName,
            Function<T, String> getName,
            Function<List<T>, Integer> getType,
            Function<List<T>, String> generateDDL,
            List<HoJobTmp> resultList) {

        // If the list or any of the five functions is null, nothing is added and the method
        // returns silently; resultList itself is not checked and must be non-null.
        if (pojoList == null || getSchemaName == null || getTableName == null ||
                getName == null || getType == null || generateDDL == null ) {
            return;
        }

        // 按 schema 分组
        Map<String, List<T>> schemaMap = pojoList.stream()
                .collect(Collectors.groupingBy(getSchemaName, Collectors.toList()));

        // Collectors.groupingBy rejects null keys, so every row must yield a non-null schema,
        // table and name; records come out in map iteration order, not input order.
        for (Map.Entry<String, List<T>> schemaEntry : schemaMap.entrySet()) {
            String schemaName = schemaEntry.getKey();
            List<T> pojoListBySchema = schemaEntry.getValue();

            // 在每个 schema 内按 table 再次分组
            Map<String, List<T>> tableMap = pojoListBySchema.stream()
                    .collect(Collectors.groupingBy(getTableName, Collectors.toList()));

            // Table grouping happens inside each schema, so two schemas with a same-named table
            // stay apart.
            for (Map.Entry<String, List<T>> tableEntry : tableMap.entrySet()) {
                String tableName = tableEntry.getKey();
                List<T> pojoListByTable = tableEntry.getValue();

                // 在每个 table 内按对象名称分组
                Map<String, List<T>> nameMap = pojoListByTable.stream()
                        .collect(Collectors.groupingBy(getName, Collectors.toList()));

                // Each name group becomes one record: for example, two rows for index "idx_a" on
                // s.t give one record whose field JSON holds both rows.
                for (Map.Entry<String, List<T>> nameEntry : nameMap.entrySet()) {
                    String name = nameEntry.getKey();
                    List<T> pojoListByName = nameEntry.getValue();

                    // 生成ddl
                    String ddl = generateDDL.apply(pojoListByName);

                    // A group for which the generator returns null or empty text produces no
                    // record.
                    if(ObjectUtil.isEmpty(ddl)) continue;

                    // 创建 HoJobTmp 对象并设置值
                    HoJobTmp s = new HoJobTmp();
                    // Source and destination get the same name, JSON and DDL, so a record starts
                    // as an unchanged one-to-one mapping with tag set to true.
                    s.setSrcSchemaName(schemaName);
                    s.setSrcObjectName(tableName);
                    s.setSrcObjectNameSub(name);
                    s.setSrcDdl(ddl);
                    s.setSrcField(JSONObject.toJSONString(pojoListByName));
                    s.setDestObjectNameSub(name);
                    s.setDestField(JSONObject.toJSONString(pojoListByName));
                    s.setDestDdl(ddl);
                    s.setTag(true);
                    // The type is computed from the whole group, not from one row.
                    s.setType(getType.apply(pojoListByName));

                    // Records are appended to the caller's list; existing entries are kept.
                    resultList.add(s);
                }
            }
        }
    }

    /**
     * 生成创建索引语句。
     *
     * @param columnIndexPojos 索引信息列表，每个元素包含索引的详细信息。
     * @param schema           索引所在的模式名。
     * @param table            索引所在的表名。
     * @return 生成的创建索引语句。
     */
    public static String getDDLIndexInfo(List<ColumnIndexPojo> columnIndexPojos, String schema, String table) {
        // 按索引名称分组
        Map<String, List<ColumnIndexPojo>> groupedByIndexName = columnIndexPojos.stream()
                .collect(Collectors.groupingBy(ColumnIndexPojo::getIndexName, Collectors.toList()));

        // 构建创建索引语句
        StringBuilder sb = new StringBuilder();

        // Every group has at least one row, because groupingBy only makes keys for rows it sees;
        // the flags, expression and type are read from the first row only.
        for (Map.Entry<String, List<ColumnIndexPojo>> entry : groupedByIndexName.entrySet()) {
            String indexName = entry.getKey();
            List<ColumnIndexPojo> columns = entry.getValue();
            // Primary and unique indexes produce no text here; getDDLByConstraintInfo can emit
            // PRIMARY KEY and UNIQUE clauses for those.
            if (entry.getValue().get(0).getIsPrimary()) continue;

            Boolean isUnique = columns.get(0).getIsUnique();

            if (isUnique) continue;

            // Only a null or empty expression leads to the column-list form; any other expression
            // is written verbatim as a function index.
            if (columns.get(0).getExpression() == null
                    || StringUtils.isEmpty(columns.get(0).getExpression())) {

                StringBuilder retval = new StringBuilder("CREATE INDEX \"");
                retval.append(indexName);
                retval.append("\" on ");
                retval.append("\"").append(schema).append("\"")
                        .append(".")
                        .append("\"").append(table).append("\" (");

                // Columns appear in list order, each quoted and separated by commas; for example,
                // rows a,b give ("a","b").
                for (int i = 0; i < columns.size(); i++) {
                    if (i > 0) retval.append(",");
                    retval.append("\"").append(columns.get(i).getColumnName()).append("\"");
                }

                retval.append(") INDEXTYPE IS ");
                // The index type always comes out as BTree: a value equal to BTree ignoring case
                // keeps its own spelling (for example "btree"), and anything else, such as "HASH",
                // becomes "BTree".
                retval.append(columns.get(0).getIndexType().equalsIgnoreCase("BTree") ? columns.get(0).getIndexType() : "BTree");
                retval.append(" LOCAL");
                retval.append(";");

                sb.append(retval);
            } else {
                // 函数索引
                StringBuilder retval = new StringBuilder("CREATE INDEX \"");
                retval.append(indexName);
                retval.append("\" ON ");
                retval.append("\"").append(schema).append("\"")
                        .append(".")
                        .append("\"").append(table).append("\" (");
                // The expression is copied without quoting, and this form ends with no index type,
                // no LOCAL and no semicolon.
                retval.append(columns.get(0).getExpression())
                        .append(")");
                sb.append(retval);
            }
        }

        // For a plain index i on s.t with columns a,b, the text before formatting is CREATE INDEX
        // "i" on "s"."t" ("a","b") INDEXTYPE IS BTree LOCAL;
        return DDLFormatterUtils.format(sb.toString());
    }

    /**
     * 生成创建索引语句。
     *
     * @param columnIndexPojos 索引信息列表，每个元素包含索引的详细信息。
     * @param schema           索引所在的模式名。
     * @param table            索引所在的表名。
     * @return 生成的创建索引语句。
     */
    public static String getXGDDLIndexInfo(List<ColumnIndexPojo> columnIndexPojos, String schema, String table) {
        // 按索引名称分组
        Map<String, List<ColumnIndexPojo>> groupedByIndexName = columnIndexPojos.stream()
                .collect(Collectors.groupingBy(ColumnIndexPojo::getIndexName, Collectors.toList()));

        // 构建创建索引语句
        StringBuilder sb = new StringBuilder();

        // Same steps as getDDLIndexInfo, except that in the plain form the column names are
        // written without quotes.
        for (Map.Entry<String, List<ColumnIndexPojo>> entry : groupedByIndexName.entrySet()) {
            String indexName = entry.getKey();
            List<ColumnIndexPojo> columns = entry.getValue();
            if (entry.getValue().get(0).getIsPrimary()) continue;

            Boolean isUnique = columns.get(0).getIsUnique();

            if (isUnique) continue;

            if (columns.get(0).getExpression() == null
                    || StringUtils.isEmpty(columns.get(0).getExpression())) {

                StringBuilder retval = new StringBuilder("CREATE INDEX \"");
                retval.append(indexName);
                retval.append("\" on ");
                retval.append("\"").append(schema).append("\"")
                        .append(".")
                        .append("\"").append(table).append("\" (");

                for (int i = 0; i < columns.size(); i++) {
                    if (i > 0) retval.append(",");
                    // Rows a,b give (a,b), while the index, schema and table names stay quoted.
                    retval.append(columns.get(i).getColumnName());
                }

                retval.append(") INDEXTYPE IS ");
                retval.append(columns.get(0).getIndexType().equalsIgnoreCase("BTree") ? columns.get(0).getIndexType() : "BTree");
                retval.append(" LOCAL");
                retval.append(";");

                sb.append(retval);
            } else {
                // 函数索引
                StringBuilder retval = new StringBuilder("CREATE INDEX \"");
                retval.append(indexName);
                retval.append("\" ON ");
                retval.append("\"").append(schema).append("\"")
                        .append(".")
                        .append("\"").append(table).append("\" (");
                retval.append(columns.get(0).getExpression())
                        .append(")");
                sb.append(retval);
            }
        }

        // Groups are appended back to back, so several plain indexes become consecutive
        // statements, each ending in a semicolon.
        return DDLFormatterUtils.format(sb.toString());
    }



    /**
     * 生成 XG11 索引DDL
     * @param columnIndexPojos 索引信息列表
     * @param schema           索引所在的模式名
     * @param table            索引所在的表名
     * @return 生成的创建索引语句
     */
    public static String getXG11DDLIndexInfo(List<ColumnIndexPojo> columnIndexPojos,
                                             String schema,
                                             String table) {
        // 按索引名称分组
        Map<String, List<ColumnIndexPojo>> groupedByIndexName = columnIndexPojos.stream()
                .collect(Collectors.groupingBy(ColumnIndexPojo::getIndexName, Collectors.toList()));

        // 构建创建索引语句
        StringBuilder sb = new StringBuilder();

        // Same as getXGDDLIndexInfo, plus a partition check made before the plain and function
        // forms.
        for (Map.Entry<String, List<ColumnIndexPojo>> entry : groupedByIndexName.entrySet()) {
            String indexName = entry.getKey();
            List<ColumnIndexPojo> columns = entry.getValue();
            if (entry.getValue().get(0).getIsPrimary()) continue;

            Boolean isUnique = columns.get(0).getIsUnique();

            if (isUnique) continue;

            // 非本地分区索引直接使用原始SQL
            if(!columns.get(0).getIsLocal() && columns.get(0).getPartiType() != 0){
                // A non-local index with a nonzero partition type is taken from its stored SQL,
                // and the method returns at once: the result holds what earlier groups built plus
                // this SQL, and later groups are not visited.
                sb.append(columns.get(0).getSql());
                return DDLFormatterUtils.format(sb.toString());
            }

            if (columns.get(0).getExpression() == null
                    || StringUtils.isEmpty(columns.get(0).getExpression())) {

                StringBuilder retval = new StringBuilder("CREATE INDEX \"");
                retval.append(indexName);
                retval.append("\" on ");
                retval.append("\"").append(schema).append("\"")
                        .append(".")
                        .append("\"").append(table).append("\" (");

                for (int i = 0; i < columns.size(); i++) {
                    if (i > 0) retval.append(",");
                    // Column names are unquoted here as well, for example (a,b).
                    retval.append(columns.get(i).getColumnName());
                }

                retval.append(") INDEXTYPE IS ");
                retval.append(columns.get(0).getIndexType()
                        .equalsIgnoreCase("BTree") ? columns.get(0).getIndexType() : "BTree");
                retval.append(" LOCAL");
                retval.append(";");

                sb.append(retval);
            } else {
                // 函数索引
                StringBuilder retval = new StringBuilder("CREATE INDEX \"");
                retval.append(indexName);
                retval.append("\" ON ");
                retval.append("\"").append(schema).append("\"")
                        .append(".")
                        .append("\"").append(table).append("\" (");
                retval.append(columns.get(0).getExpression())
                        .append(")");
                sb.append(retval);
            }
        }

        return DDLFormatterUtils.format(sb.toString());
    }



    /**
     * 约束信息统一使用此方法进行
     *
     * @param pojo   约束信息
     * @param schema 约束所在模式名
     * @param table  约束所在表名
     * @return 生成的约束语句
     */
    public static String getDDLByConstraintInfo(List<ConstraintPojo> pojo,
                                                String schema,
                                                String table) {

        // Expects a non-empty list of rows for one constraint; the type, name, referenced table,
        // rules and check text all come from the first row.
        StringBuilder sb = new StringBuilder();
        if (BaseEnum.JobTmpType.PRIMARY.getNickName().equals(pojo.get(0).getConstraintType())
                || BaseEnum.JobTmpType.UNIQUE.getNickName().equals(pojo.get(0).getConstraintType())
        ) {
            // Primary key and unique share one column path; only the opening clause differs.
            if (BaseEnum.JobTmpType.PRIMARY.getNickName().equals(pojo.get(0).getConstraintType())) {
                sb.append("ALTER TABLE ")
                        .append("\"").append(schema).append("\".\"")
                        .append(table).append("\" ADD PRIMARY KEY(");
            } else {
                sb.append("ALTER TABLE ")
                        .append("\"").append(schema).append("\".\"")
                        .append(table).append("\" ADD UNIQUE(");
            }

            // With several columns, all of them are listed first; identity settings are then added
            // for the rows whose extra flag is true.
            if (pojo.size() > 1) {
                for (int i = 0; i < pojo.size(); i++) {
                    if (i > 0) sb.append(",");
                    sb.append("\"").append(pojo.get(i).getColumnName()).append("\"");
                }
                sb.append(")");

                // 增加自增属性，满足场景
                List<ConstraintPojo> collect = pojo.stream().filter(p -> p.getExtra()).collect(Collectors.toList());
                // Two or more identity columns each get their own ALTER TABLE ... ALTER column
                // statement, joined by "; ". With one, a MODIFY clause is appended to the same
                // statement, for example ADD PRIMARY KEY("a","b") MODIFY "b" dataType
                // identity(autoIncrement,stepValue).
                if (collect.size() > 1) {
                    for (ConstraintPojo constraintPojo : collect) {
                        sb.append("; ALTER TABLE ")
                                .append("\"").append(schema).append("\".\"").append(table).append("\"")
                                .append(" ALTER column ")
                                .append("\"").append(constraintPojo.getColumnName()).append("\" ")
                                .append(constraintPojo.getDataType())
                                .append(" identity(")
                                .append(constraintPojo.getAutoIncrement())
                                .append(",")
                                .append(constraintPojo.getStepValue())
                                .append(")");
                    }
                } else {
                    for (ConstraintPojo constraintPojo : collect) {
                        sb.append(" MODIFY ")
                                .append("\"").append(constraintPojo.getColumnName()).append("\" ")
                                .append(constraintPojo.getDataType())
                                .append(" identity(")
                                .append(constraintPojo.getAutoIncrement())
                                .append(",")
                                .append(constraintPojo.getStepValue())
                                .append(")");
                    }
                }

            } else {
                // Single-column case: the loop runs once, closing the column list, and adds MODIFY
                // when extra is true. For example, id with values 1 and 1 gives ADD UNIQUE("id")
                // MODIFY "id" BIGINT identity(1,1).
                for (ConstraintPojo constraintPojo : pojo) {
                    sb.append("\"")
                            .append(constraintPojo.getColumnName())
                            .append("\"")
                            .append(")");
                    if (constraintPojo.getExtra()) {
                        sb.append(" MODIFY ")
                                .append("\"").append(constraintPojo.getColumnName()).append("\" ")
                                .append(constraintPojo.getDataType())
                                .append(" identity(")
                                .append(constraintPojo.getAutoIncrement())
                                .append(",")
                                .append(constraintPojo.getStepValue())
                                .append(")");
                    }
                }
            }
        } else{
            // Local and referenced columns are paired by position, so the column in row i refers
            // to the referenced column in row i.
            if (BaseEnum.JobTmpType.FOREIGN_KEY.getNickName().equals(pojo.get(0).getConstraintType())) {
                sb.append("ALTER TABLE ")
                        .append("\"").append(schema).append("\".\"")
                        .append(table).append("\"")
                        .append(" ADD CONSTRAINT \"")
                        .append(pojo.get(0).getConstraintName())
                        .append("\" FOREIGN KEY(");

                for (int i = 0; i < pojo.size(); i++) {
                    if (i > 0) sb.append(",");
                    sb.append("\"")
                            .append(pojo.get(i).getColumnName())
                            .append("\"");
                }

                sb.append(") REFERENCES ")
                        .append("\"")
                        .append(pojo.get(0).getReferencedTableSchema())
                        .append("\"")
                        .append(".").append("\"")
                        .append(pojo.get(0).getReferencedTableName())
                        .append("\"")
                        .append(" (");
                for (int i = 0; i < pojo.size(); i++) {
                    if (i > 0) sb.append(",");
                    sb.append("\"")
                            .append(pojo.get(i).getReferencedColumnName())
                            .append("\"");
                }
                sb.append(") ");
                // Each rule is added only when it is non-null; with both, the text reads ... ) ON
                // UPDATE x ON DELETE y.
                if (pojo.get(0).getUpdateRule() != null) {
                    sb.append("ON UPDATE ").append(pojo.get(0).getUpdateRule());
                }
                if (pojo.get(0).getDeleteRule() != null) {
                    sb.append(" ON DELETE ").append(pojo.get(0).getDeleteRule());
                }
            } else if (BaseEnum.JobTmpType.CHECK.getNickName().equals(pojo.get(0).getConstraintType())) {
                // The check condition is copied from the first row without quoting or changes.
                sb.append("ALTER TABLE ")
                        .append("\"").append(schema).append("\".\"")
                        .append(table).append("\" ADD CHECK(")
                        .append(pojo.get(0).getCheckWhere()).append(")");
            }

        }

        // Every result ends with one semicolon; a constraint type other than the four handled
        // gives just ";" before formatting.
        sb.append(";");

        return DDLFormatterUtils.format(sb.toString());
    }

    /**
     * 私有构造函数防止实例化
     */
    private DatabaseDataUtils() {
        // Construction through reflection also fails, because the constructor always throws.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
