/*
 * Holds one stored procedure as read from a source database: schema, name, definition text,
 * validity and its IN, OUT and IN OUT parameters. getProcessDefinition builds it from a JDBC
 * result set whose column layout is chosen by an integer type code (1 MySQL, 2 Oracle, 3
 * PostgreSQL family, 4 Xugu, 5 DB2, 6 DM, 7 Kingbase, 8 SQL Server, 9 Xugu 11); code 2 walks all
 * rows itself and joins the source lines, every other code maps the row the cursor is on.
 * getParamDefinition walks a parameter result set (0 the MySQL mysql.proc param_list, 1 MySQL
 * PARAMETERS, 3 PostgreSQL family, 6 DM, 7 Kingbase) and adds the parameters to the given pojo.
 * Neither method closes the result set.
 */
package com.pelvovex.service.watchDogs.data.common.pojo;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 源存储过程Pojo类
 */
@Data
@NoArgsConstructor
public class ProcessPojo implements Serializable {

    /**
     * 过程体开始的关键字 AS / IS
     */
    private static final Pattern BODY_START = Pattern.compile("\\b(AS|IS)\\b\\s*", Pattern.CASE_INSENSITIVE);

    /**
     * 模式名
     */
    private String processSchema;

    /**
     * 存储过程名
     */
    private String processName;

    /**
     * 存储过程定义
     */
    private String processDefinition;

    /**
     * 是否有效，查询不到有效性时视为有效
     */
    private boolean valid = true;

    /**
     * 输入参数
     */
    private List<ProcessParam> inParamList = new ArrayList<>();

    /**
     * 输出参数
     */
    private List<ProcessParam> outParamList = new ArrayList<>();

    /**
     * 输入输出参数
     */
    private List<ProcessParam> inOutParamList = new ArrayList<>();

    /**
     * 存储过程参数
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ProcessParam implements Serializable {
        /**
         * 参数名
         */
        private String name;
        /**
         * 参数类型
         */
        private String type;
    }

    /**
     * 根据类型从结果集中读取存储过程定义
     */
    public static ProcessPojo getProcessDefinition(ResultSet resultSet, int type) throws SQLException {
        ProcessPojo processPojo = new ProcessPojo();
        switch (type) {
            case 1:
            case 8:
                processPojo.setProcessSchema(resultSet.getString("ROUTINE_SCHEMA"));
                processPojo.setProcessName(resultSet.getString("ROUTINE_NAME"));
                processPojo.setProcessDefinition(type == 8
                        ? cutToBody(resultSet.getString("ROUTINE_DEFINITION"), processPojo.getProcessName())
                        : resultSet.getString("ROUTINE_DEFINITION"));
                break;
            case 2:
                // ALL_SOURCE 每行一行源码，按行号顺序拼接
                StringBuilder text = new StringBuilder();
                boolean found = false;
                while (resultSet.next()) {
                    found = true;
                    processPojo.setProcessSchema(resultSet.getString("OWNER"));
                    processPojo.setProcessName(resultSet.getString("NAME"));
                    String line = resultSet.getString("TEXT");
                    if (line != null) {
                        text.append(line);
                    }
                }
                if (found) {
                    processPojo.setProcessDefinition(text.toString());
                }
                break;
            case 3:
            case 7:
                processPojo.setProcessSchema(resultSet.getString("routine_schema"));
                processPojo.setProcessName(resultSet.getString("routine_name"));
                processPojo.setProcessDefinition(resultSet.getString("routine_definition"));
                break;
            case 4:
            case 9:
                processPojo.setProcessSchema(resultSet.getString("ROUTINE_SCHEMA"));
                processPojo.setProcessName(resultSet.getString("ROUTINE_NAME"));
                processPojo.setValid(toBoolean(resultSet.getObject("VALID")));
                String definition = resultSet.getString("ROUTINE_DEFINITION");
                // 4 的定义已从参数部分开始；9 为完整定义，截取过程名之后的部分
                processPojo.setProcessDefinition(type == 9 ? cutAfterName(definition, processPojo.getProcessName()) : definition);
                break;
            case 5:
                processPojo.setProcessSchema(resultSet.getString("PROCSCHEMA"));
                processPojo.setProcessName(resultSet.getString("PROCNAME"));
                processPojo.setProcessDefinition(cutToBody(resultSet.getString("TEXT"), processPojo.getProcessName()));
                break;
            case 6:
                processPojo.setProcessSchema(resultSet.getString("OWNER"));
                processPojo.setProcessName(resultSet.getString("NAME"));
                processPojo.setProcessDefinition(cutToBody(resultSet.getString("TEXT"), processPojo.getProcessName()));
                break;
            default:
                break;
        }
        return processPojo;
    }

    /**
     * 根据类型从结果集中读取存储过程参数，追加到给定的存储过程上；给定为null时新建
     */
    public static ProcessPojo getParamDefinition(ProcessPojo processPojo, ResultSet resultSet, int type) throws SQLException {
        if (processPojo == null) {
            processPojo = new ProcessPojo();
        }
        while (resultSet.next()) {
            switch (type) {
                case 0:
                    // mysql.proc 的 param_list 形如 "IN a INT, OUT b VARCHAR(10)"
                    for (String param : splitTopLevel(resultSet.getString("param_list"))) {
                        addParamDeclaration(processPojo, param);
                    }
                    break;
                case 1:
                    // PARAMETER_MODE 为空的行是函数返回值
                    String mysqlMode = resultSet.getString("PARAMETER_MODE");
                    if (mysqlMode != null) {
                        processPojo.addParam(mysqlMode, resultSet.getString("PARAMETER_NAME"), resultSet.getString("DTD_IDENTIFIER"));
                    }
                    break;
                case 3:
                    String pgType = resultSet.getString("parameter_type");
                    String maxLength = resultSet.getString("character_max_length");
                    if (pgType != null && maxLength != null) {
                        pgType = pgType + "(" + maxLength + ")";
                    }
                    processPojo.addParam(resultSet.getString("parameter_mode"), resultSet.getString("parameter_name"), pgType);
                    break;
                case 6:
                    // 无参数的过程左连接后只有一行空参数；DATA_LEVEL大于0为复合类型的成员
                    String argumentName = resultSet.getString("ARGUMENT_NAME");
                    int dataLevel = resultSet.getInt("DATA_LEVEL");
                    if (argumentName != null && dataLevel == 0) {
                        processPojo.addParam(resultSet.getString("IN_OUT"), argumentName, resultSet.getString("DATA_TYPE"));
                    }
                    break;
                case 7:
                    processPojo.addParam(resultSet.getString("parameter_mode"), resultSet.getString("parameter_name"), resultSet.getString("data_type"));
                    break;
                default:
                    break;
            }
        }
        return processPojo;
    }

    /**
     * 按参数模式放入对应的参数列表，模式为空按输入参数处理
     */
    private void addParam(String mode, String name, String type) {
        ProcessParam param = new ProcessParam(name, type);
        String m = mode == null ? "IN" : mode.trim().toUpperCase().replaceAll("[\\s/]+", "");
        if ("OUT".equals(m)) {
            outParamList.add(param);
        } else if ("INOUT".equals(m)) {
            inOutParamList.add(param);
        } else {
            inParamList.add(param);
        }
    }

    /**
     * 解析一条形如 "[IN|OUT|INOUT] name type" 的参数声明
     */
    private static void addParamDeclaration(ProcessPojo processPojo, String declaration) {
        String text = declaration.trim();
        if (text.isEmpty()) {
            return;
        }
        String mode = "IN";
        String[] parts = text.split("\\s+", 2);
        String first = parts[0].toUpperCase();
        if (parts.length > 1 && ("IN".equals(first) || "OUT".equals(first) || "INOUT".equals(first))) {
            mode = first;
            text = parts[1].trim();
        }
        parts = text.split("\\s+", 2);
        String name = parts[0].replace("`", "");
        String type = parts.length > 1 ? parts[1].trim() : null;
        processPojo.addParam(mode, name, type);
    }

    /**
     * 按不在括号内的逗号拆分
     */
    private static List<String> splitTopLevel(String text) {
        List<String> list = new ArrayList<>();
        if (text == null) {
            return list;
        }
        int depth = 0;
        StringBuilder current = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                list.add(current.toString());
                current.setLength(0);
                continue;
            }
            current.append(c);
        }
        list.add(current.toString());
        return list;
    }

    /**
     * 截取过程名之后的部分，例如 "CREATE PROCEDURE S1.P1(A INT) AS ..." 得到 "(A INT) AS ..."；
     * 过程名按完整标识符匹配(可带引号)，找不到时返回原定义
     */
    private static String cutAfterName(String definition, String name) {
        if (definition == null || name == null || name.isEmpty()) {
            return definition;
        }
        Pattern namePattern = Pattern.compile("(?<![\\w$#])[\"\\[`]?" + Pattern.quote(name) + "[\"\\]`]?(?![\\w$#])",
                Pattern.CASE_INSENSITIVE);
        Matcher matcher = namePattern.matcher(definition);
        if (!matcher.find()) {
            return definition;
        }
        return definition.substring(matcher.end()).trim();
    }

    /**
     * 截取过程体，即过程名之后第一个 AS/IS 之后的部分；找不到时返回原定义
     */
    private static String cutToBody(String definition, String name) {
        if (definition == null) {
            return null;
        }
        String afterName = cutAfterName(definition, name);
        Matcher matcher = BODY_START.matcher(afterName);
        if (matcher.find()) {
            return afterName.substring(matcher.end());
        }
        return definition;
    }

    private static boolean toBoolean(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String s = value.toString().trim();
        return "T".equalsIgnoreCase(s) || "TRUE".equalsIgnoreCase(s) || "Y".equalsIgnoreCase(s) || "1".equals(s);
    }
}
