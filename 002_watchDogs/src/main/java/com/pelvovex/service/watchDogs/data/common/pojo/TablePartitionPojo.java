/*
 * Holds one partition or subpartition entry read from a database catalog query, and rebuilds a
 * partitioning clause from lists of such entries. analysis walks a JDBC ResultSet and returns one
 * flat list in which top-level and subpartition entries are mixed and told apart by the
 * subPartition flag. An integer type code picks the column names and the value rewrites, and
 * repeated rows are folded together by name or ordinal position. getDDL instead takes the
 * partition and subpartition entries as two separate lists. It reads the method and expression
 * from the first element of each, so each list must already be in output order and the partition
 * list must not be empty.
 */
package com.pelvovex.service.watchDogs.data.common.pojo;

import cn.hutool.core.collection.CollectionUtil;

import com.pelvovex.service.watchDogs.common.util.DbFunctionUtils;
import com.pelvovex.service.watchDogs.common.util.RegexIgnoreCase;
import com.pelvovex.service.watchDogs.common.util.StringUtils;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Lombok generates the getters, setters, equals/hashCode and toString from all fields, plus a
 * builder and both constructors; an instance made with the no-args constructor or the builder
 * leaves subPartition null until it is set.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class TablePartitionPojo {
    /**
     * Every stream filter in analysis unboxes this through getSubPartition, so any list entry
     * whose flag is still null makes those filters throw a NullPointerException.
     */
    private Boolean subPartition;
    private String tableSchema;
    private String tableName;
    private String partitionName;
    /**
     * Kept as a String, so the duplicate checks in analysis compare positions by string equality
     * rather than by number.
     */
    private String partitionOrdinalPosition;
    private String partitionMethod;
    private String partitionExpression;
    private String partitionDescription;
    /**
     * Only the type 9 branch of analysis fills this and leftOnRight; rs.getInt turns an SQL NULL
     * into 0, so 0 cannot be told apart from a missing value.
     */
    private Integer boundaryNum;
    private Integer leftOnRight;


    /**
     * Builds the clause from the first partition's method and expression; an empty partitionList
     * throws IndexOutOfBoundsException on get(0). Example: three HASH entries on expression id
     * give "PARTITION BY HASH(id) PARTITIONS 3;".
     */
    public static String getDDL(List<TablePartitionPojo> partitionList, List<TablePartitionPojo> subPartitionList) {
        //HASH,LIST,RANGE,KEY
        String type = partitionList.get(0).getPartitionMethod();
        StringBuffer ddl = new StringBuffer();
        // " PARTITIONS " is appended before the method is known, so for RANGE and LIST it is
        // followed directly by the newline and the bracketed value list.
        ddl.append("PARTITION BY ").append(type).append("(").append(partitionList.get(0).getPartitionExpression()).append(")").append(" PARTITIONS ");
        if ("HASH".equals(type)){
            ddl.append(partitionList.size()).append(";");
            return ddl.toString();
        }
        // KEY returns right after the count, without listing the partitions.
        if ("KEY".equals(type)){
            ddl.append(partitionList.size()).append(";");
            return ddl.toString();
        }
        // Only RANGE and LIST get a VALUES keyword; for any other method, each partition name is
        // followed directly by its description and a closing parenthesis.
        ddl.append("\n(");
        for (TablePartitionPojo partition : partitionList) {
            ddl.append(partition.getPartitionName());
            if ("RANGE".equals(type)){
                ddl.append(" VALUES LESS THAN (");
            }else if ("LIST".equals(type)){
                ddl.append(" VALUES (");
            }
            ddl.append(partition.getPartitionDescription()).append("),\n");
        }
        // Every loop pass ends with ",\n", so cutting at the last comma removes exactly that final
        // separator. Example: "p1 VALUES (1),\n" becomes "p1 VALUES (1)". With an empty loop the
        // check fails and nothing is cut.
        if (ddl.toString().endsWith(",\n")){
            ddl = new StringBuffer(ddl.substring(0,ddl.lastIndexOf(",")));
        }
        ddl.append(")");

        // CollectionUtil.isEmpty treats both null and an empty list as having no subpartitions, so
        // the clause is closed here.
        if (CollectionUtil.isEmpty(subPartitionList)){
            ddl.append(";");
            return ddl.toString();
        }

        // The subpartition clause goes before the partition list, so the list built above is cut
        // off here and appended again after that clause. As with the top level, the first
        // subpartition entry alone decides the method and expression. For HASH the count is the
        // size of the whole subpartition list, not the number per parent.
        String partitions = ddl.substring(ddl.indexOf(" PARTITIONS "));
        ddl = new StringBuffer(ddl.substring(0, ddl.indexOf(" PARTITIONS ")));
        String subType = subPartitionList.get(0).getPartitionMethod();
        ddl.append("\nSUBPARTITION BY ").append(subType).append("(").append(subPartitionList.get(0).getPartitionExpression()).append(")").append(" SUBPARTITIONS ");
        // Unlike the top level, there is no KEY branch here, so a KEY subpartition falls through
        // to the listed form.
        if ("HASH".equals(subType)){
            ddl.append(subPartitionList.size()).append(partitions).append(";");
            return ddl.toString();
        }
        ddl.append("\n(");
        for (TablePartitionPojo subPartition : subPartitionList) {
            ddl.append(subPartition.getPartitionName());
            if ("RANGE".equals(subType)){
                ddl.append(" VALUES LESS THAN (");
            }else if ("LIST".equals(subType)){
                ddl.append(" VALUES (");
            }
            ddl.append(subPartition.getPartitionDescription()).append("),\n");
        }
        if (ddl.toString().endsWith(",\n")){
            ddl = new StringBuffer(ddl.substring(0,ddl.lastIndexOf(",")));
        }
        // The subpartition list is closed and followed by the partition list and the statement
        // terminator, so both clause forms end in a semicolon.
        ddl.append(")").append(partitions).append(";");
        return ddl.toString();
    }


    /**
     * The type code selects the branch; any code other than 1, 2, 4, 8 or 9 reads nothing and
     * returns an empty list. The branches advance rs to its end but never close it, so the caller
     * keeps ownership. A null type throws a NullPointerException when it is unboxed for the first
     * comparison.
     */
    public static List<TablePartitionPojo> analysis(ResultSet rs, Integer type) throws SQLException {
        List<TablePartitionPojo> partitionList = new ArrayList<>();
        if (type == 1) {
            while (rs.next()) {
                TablePartitionPojo partition = new TablePartitionPojo();
                // The description is passed through RegexIgnoreCase with patterns for MAXVALUE and
                // DEFAULT. The replacement words are MAXVALUES and OTHERVALUES, and empty
                // descriptions are left as read.
                String description = rs.getString("PARTITION_DESCRIPTION");
                if (StringUtils.isNotEmpty(description)) {
                    if (RegexIgnoreCase.containsIgnoreCase(description, "MAXVALUE") || RegexIgnoreCase.containsIgnoreCase(description, " MAXVALUE")) {
                        description = RegexIgnoreCase.replaceAllIgnoreCase(description, "MAXVALUE| MAXVALUE", "MAXVALUES");
                    }
                    if (RegexIgnoreCase.containsIgnoreCase(description, "DEFAULT") || RegexIgnoreCase.containsIgnoreCase(description, " DEFAULT")) {
                        description = RegexIgnoreCase.replaceAllIgnoreCase(description, "DEFAULT| DEFAULT", "OTHERVALUES");
                    }
                }
                partition.setSubPartition(false);
                partition.setTableSchema(rs.getString("TABLE_SCHEMA"));
                partition.setTableName(rs.getString("TABLE_NAME"));
                partition.setPartitionName(rs.getString("PARTITION_NAME"));
                partition.setPartitionOrdinalPosition(rs.getString("PARTITION_ORDINAL_POSITION"));
                String method = rs.getString("PARTITION_METHOD");
                // Any method name starting with LIST is collapsed to exactly "LIST", so getDDL's
                // LIST branch matches it; other names pass through unchanged.
                if (method != null && method.startsWith("LIST")) {
                    method = "LIST";
                }
                partition.setPartitionMethod(method);
                partition.setPartitionExpression(rs.getString("PARTITION_EXPRESSION"));
                partition.setPartitionDescription(description);

                String subpartitionName = rs.getString("SUBPARTITION_NAME");

                // A row that also names a subpartition yields a subpartition entry besides the
                // parent entry. When one parent has several subpartitions, that parent's data
                // repeats across rows.
                if (StringUtils.isNotEmpty(subpartitionName)) {
                    TablePartitionPojo subPartition = new TablePartitionPojo();
                    subPartition.setSubPartition(true);
                    subPartition.setTableSchema(rs.getString("TABLE_SCHEMA"));
                    subPartition.setTableName(rs.getString("TABLE_NAME"));
                    subPartition.setPartitionName(rs.getString("SUBPARTITION_NAME"));
                    subPartition.setPartitionOrdinalPosition(rs.getString("SUBPARTITION_ORDINAL_POSITION"));
                    String subMethod = rs.getString("SUBPARTITION_METHOD");
                    if (subMethod != null && subMethod.startsWith("LIST")) {
                        subMethod = "LIST";
                    }
                    subPartition.setPartitionMethod(subMethod);
                    subPartition.setPartitionExpression(rs.getString("SUBPARTITION_EXPRESSION"));
                    // In this branch a subpartition carries its parent row's description, not one
                    // of its own.
                    subPartition.setPartitionDescription(description);
                    List<String> tmpNameList = partitionList.stream().filter(TablePartitionPojo::getSubPartition).map(TablePartitionPojo::getPartitionName).collect(Collectors.toList());
                    List<String> tmpPositionList = partitionList.stream().filter(TablePartitionPojo::getSubPartition).map(TablePartitionPojo::getPartitionOrdinalPosition).collect(Collectors.toList());
                    // A subpartition is skipped when its name or its position already appears
                    // among existing subpartition entries. Example: if p0 holds sp0 at position 1,
                    // then sp1 at position 1 under p1 is dropped.
                    if (!tmpNameList.contains(subPartition.getPartitionName()) && !tmpPositionList.contains(subPartition.getPartitionOrdinalPosition())) {
                        partitionList.add(subPartition);
                    }
                }

                // A parent is appended once per name. Because its subpartition is added first, a
                // subpartition entry can precede its parent's entry in the list.
                List<String> tmpList = partitionList.stream().filter(pojo -> !pojo.getSubPartition()).map(TablePartitionPojo::getPartitionName).collect(Collectors.toList());
                if (!tmpList.contains(partition.getPartitionName())) {
                    partitionList.add(partition);
                }
            }
        }
        if (type == 2) {
            while (rs.next()) {
                TablePartitionPojo partition = new TablePartitionPojo();
                String description = rs.getString("PARTITION_DESCRIPTION");
                if (StringUtils.isNotEmpty(description)) {
                    if (RegexIgnoreCase.containsIgnoreCase(description, "MAXVALUE") || RegexIgnoreCase.containsIgnoreCase(description, " MAXVALUE")) {
                        description = RegexIgnoreCase.replaceAllIgnoreCase(description, "MAXVALUE| MAXVALUE", "MAXVALUES");
                    }
                    if (RegexIgnoreCase.containsIgnoreCase(description, "DEFAULT") || RegexIgnoreCase.containsIgnoreCase(description, " DEFAULT")) {
                        description = RegexIgnoreCase.replaceAllIgnoreCase(description, "DEFAULT| DEFAULT", "OTHERVALUES");
                    }
                    // Type 2 additionally passes both parent and subpartition descriptions through
                    // DbFunctionUtils.getDateFromOracleToDate after the keyword rewrites.
                    description = DbFunctionUtils.getDateFromOracleToDate(description);
                }
                partition.setSubPartition(false);
                partition.setTableSchema(rs.getString("TABLE_SCHEMA"));
                partition.setTableName(rs.getString("TABLE_NAME"));
                partition.setPartitionName(rs.getString("PARTITION_NAME"));
                partition.setPartitionOrdinalPosition(rs.getString("PARTITION_ORDINAL_POSITION"));
                String method = rs.getString("PARTITION_METHOD");
                if (method != null && method.startsWith("LIST")) {
                    method = "LIST";
                }
                partition.setPartitionMethod(method);
                partition.setPartitionExpression(rs.getString("PARTITION_EXPRESSION"));
                partition.setPartitionDescription(description);

                String subpartitionName = rs.getString("SUBPARTITION_NAME");

                if (StringUtils.isNotEmpty(subpartitionName)) {
                    TablePartitionPojo subPartition = new TablePartitionPojo();
                    subPartition.setSubPartition(true);
                    subPartition.setTableSchema(rs.getString("TABLE_SCHEMA"));
                    subPartition.setTableName(rs.getString("TABLE_NAME"));
                    subPartition.setPartitionName(rs.getString("SUBPARTITION_NAME"));
                    subPartition.setPartitionOrdinalPosition(rs.getString("SUBPARTITION_ORDINAL_POSITION"));
                    String subMethod = rs.getString("SUBPARTITION_METHOD");
                    if (subMethod != null && subMethod.startsWith("LIST")) {
                        subMethod = "LIST";
                    }
                    subPartition.setPartitionMethod(subMethod);
                    // Type 2 reads the subpartition description and expression from their own
                    // columns, spelled SUB_PARTITION_DESCRIPTION and SUB_PARTITION_EXPRESSION.
                    String subDescription = rs.getString("SUB_PARTITION_DESCRIPTION");
                    if (StringUtils.isNotEmpty(subDescription)) {
                        if (RegexIgnoreCase.containsIgnoreCase(subDescription, "MAXVALUE") || RegexIgnoreCase.containsIgnoreCase(subDescription, " MAXVALUE")) {
                            subDescription = RegexIgnoreCase.replaceAllIgnoreCase(subDescription, "MAXVALUE| MAXVALUE", "MAXVALUES");
                        }
                        if (RegexIgnoreCase.containsIgnoreCase(subDescription, "DEFAULT") || RegexIgnoreCase.containsIgnoreCase(subDescription, " DEFAULT")) {
                            subDescription = RegexIgnoreCase.replaceAllIgnoreCase(subDescription, "DEFAULT| DEFAULT", "OTHERVALUES");
                        }
                        subDescription = DbFunctionUtils.getDateFromOracleToDate(subDescription);
                    }
                    subPartition.setPartitionExpression(rs.getString("SUB_PARTITION_EXPRESSION"));
                    subPartition.setPartitionDescription(subDescription);
                    List<String> tmpNameList = partitionList.stream().filter(TablePartitionPojo::getSubPartition).map(TablePartitionPojo::getPartitionName).collect(Collectors.toList());
                    List<String> tmpPositionList = partitionList.stream().filter(TablePartitionPojo::getSubPartition).map(TablePartitionPojo::getPartitionOrdinalPosition).collect(Collectors.toList());
                    if (!tmpNameList.contains(subPartition.getPartitionName()) && !tmpPositionList.contains(subPartition.getPartitionOrdinalPosition())) {
                        partitionList.add(subPartition);
                    } else {
                        //合并重复分区的分区表达式
                        for (TablePartitionPojo pojo : partitionList) {
                            // When the subpartition is a repeat, every entry matching the
                            // subpartition's name and position whose expression does not yet list
                            // the row's subpartition expression gets it appended after a comma.
                            // Example: stored "a" plus row "b" gives "a,b". A null name, position
                            // or expression in a list entry throws NullPointerException.
                            if (pojo.getPartitionName().equals(subPartition.getPartitionName())
                                    && pojo.getPartitionOrdinalPosition().equals(subPartition.getPartitionOrdinalPosition())
                                    && !Arrays.asList(pojo.getPartitionExpression().split(",")).contains(subPartition.getPartitionExpression())) {
                                pojo.setPartitionExpression(pojo.getPartitionExpression() + "," + subPartition.getPartitionExpression());
                            }
                        }
                    }
                }

                List<String> tmpList = partitionList.stream().filter(pojo -> !pojo.getSubPartition()).map(TablePartitionPojo::getPartitionName).collect(Collectors.toList());
                if (!tmpList.contains(partition.getPartitionName())) {
                    partitionList.add(partition);
                } else {
                    //合并重复父分区的分区表达式
                    for (TablePartitionPojo pojo : partitionList) {
                        // The same comma merge runs again for a repeated parent name. The loop
                        // scans all entries, including subpartition entries, so one row can extend
                        // expressions both here and in the subpartition merge above.
                        if (pojo.getPartitionName().equals(partition.getPartitionName())
                                && pojo.getPartitionOrdinalPosition().equals(partition.getPartitionOrdinalPosition())
                                && !Arrays.asList(pojo.getPartitionExpression().split(",")).contains(partition.getPartitionExpression())) {
                            pojo.setPartitionExpression(pojo.getPartitionExpression() + "," + partition.getPartitionExpression());
                        }
                    }
                }
            }
        }
        // Type 4 stores methods and descriptions exactly as read, with no LIST collapsing and no
        // MAXVALUE or DEFAULT rewriting.
        if (type == 4) {
            while (rs.next()) {
                TablePartitionPojo partition = new TablePartitionPojo();
                String parent_desc = rs.getString("PARTITION_DESCRIPTION");
                partition.setSubPartition(false);
                partition.setTableSchema(rs.getString("TABLE_SCHEMA"));
                partition.setTableName(rs.getString("TABLE_NAME"));
                partition.setPartitionName(rs.getString("PARTITION_NAME"));
                partition.setPartitionOrdinalPosition(rs.getString("PARTITION_ORDINAL_POSITION"));
                partition.setPartitionMethod(rs.getString("PARTITION_METHOD"));
                partition.setPartitionExpression(rs.getString("PARTITION_EXPRESSION"));
                partition.setPartitionDescription(parent_desc);

                String subpartitionName = rs.getString("SUBPARTITION_NAME");
                // Read for every row, but only used when a subpartition name is present; it comes
                // from SUBPARTITION_PARTITION_DESCRIPTION.
                String sub_desc = rs.getString("SUBPARTITION_PARTITION_DESCRIPTION");
                if (StringUtils.isNotEmpty(subpartitionName)) {
                    TablePartitionPojo subPartition = new TablePartitionPojo();
                    subPartition.setSubPartition(true);
                    subPartition.setTableSchema(rs.getString("TABLE_SCHEMA"));
                    subPartition.setTableName(rs.getString("TABLE_NAME"));
                    subPartition.setPartitionName(rs.getString("SUBPARTITION_NAME"));
                    subPartition.setPartitionOrdinalPosition(rs.getString("SUBPARTITION_ORDINAL_POSITION"));
                    subPartition.setPartitionMethod(rs.getString("SUBPARTITION_METHOD"));
                    subPartition.setPartitionExpression(rs.getString("SUBPARTITION_EXPRESSION"));
                    subPartition.setPartitionDescription(sub_desc);

                    List<String> tmpNameList = partitionList.stream().filter(TablePartitionPojo::getSubPartition).map(TablePartitionPojo::getPartitionName).collect(Collectors.toList());
                    List<String> tmpPositionList = partitionList.stream().filter(TablePartitionPojo::getSubPartition).map(TablePartitionPojo::getPartitionOrdinalPosition).collect(Collectors.toList());
                    if (!tmpNameList.contains(subPartition.getPartitionName()) && !tmpPositionList.contains(subPartition.getPartitionOrdinalPosition())) {
                        partitionList.add(subPartition);
                    }
                }
                List<String> tmpList = partitionList.stream().filter(pojo -> !pojo.getSubPartition()).map(TablePartitionPojo::getPartitionName).collect(Collectors.toList());
                if (!tmpList.contains(partition.getPartitionName())) {
                    partitionList.add(partition);
                }
            }
        }
        // Type 8 builds only top-level entries and never reads subpartition columns.
        if (type == 8) {
            while (rs.next()) {
                TablePartitionPojo partition = new TablePartitionPojo();
                partition.setPartitionExpression(rs.getString("partition_expression"));
                partition.setSubPartition(false);
                partition.setTableSchema(rs.getString("TABLE_SCHEMA"));
                partition.setTableName(rs.getString("TABLE_NAME"));
                partition.setPartitionName(rs.getString("PARTITION_NAME"));
                partition.setPartitionOrdinalPosition(rs.getString("PARTITION_ORDINAL_POSITION"));
                String method = rs.getString("PARTITION_METHOD");
                // Single-letter codes l and r become LIST and RANGE; any other code is stored
                // unchanged.
                if ("l".equals(method)) {
                    method = "LIST";
                } else if ("r".equals(method)) {
                    method = "RANGE";
                }
                partition.setPartitionMethod(method);
                String description = rs.getString("PARTITION_DESCRIPTION");
                //LIST分区情况字段后跟类型,'a'::char(32)# 如果使用该描述会有问题，这里取其真实值：'a'
                if (description.contains("'::char")) {
                    // Strips the type suffix from a quoted literal. Example: "'a'::char(32)" has
                    // the marker at index 2, so substring(1, 2) gives "a", which is re-quoted as
                    // "'a'". A null description throws NullPointerException at the contains check.
                    description = description.substring(1, description.indexOf("'::char"));
                    description = description.trim();
                    description = "'" + description + "'";
                }
                partition.setPartitionDescription(description);

                // Duplicates are dropped by partition name only; the first row seen for a name
                // wins.
                List<String> tmpList = partitionList.stream().filter(pojo -> !pojo.getSubPartition()).map(TablePartitionPojo::getPartitionName).collect(Collectors.toList());
                if (!tmpList.contains(partition.getPartitionName())) {
                    partitionList.add(partition);
                }
            }
        }
        // Type 9 reads camelCase column labels, leaves the ordinal position null and does no
        // de-duplication, so every row becomes an entry.
        if (type == 9) {
            while (rs.next()) {
                TablePartitionPojo partition = new TablePartitionPojo();
                partition.setSubPartition(false);
                partition.setTableSchema(rs.getString("tableSchema"));
                partition.setTableName(rs.getString("tableName"));
                partition.setPartitionName(rs.getString("partitionName"));
                partition.setPartitionExpression(rs.getString("partitionExpression"));
                partition.setPartitionMethod(rs.getString("partitionMethod"));
                partition.setLeftOnRight(rs.getInt("leftOnRight"));
                partition.setPartitionDescription(rs.getString("partitionDescription"));
                partition.setBoundaryNum(rs.getInt("boundaryNum"));
                partitionList.add(partition);
            }
        }
        // Entries are returned in insertion order, with parents and subpartitions interleaved and
        // distinguished only by subPartition.
        return partitionList;
    }
}
