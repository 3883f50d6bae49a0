/*
 * Counts Oracle schema objects for a migration assessment, one interface method per object
 * category, each reading the ALL_* dictionary views filtered to a list of owners. Every counting
 * method follows the same steps: it joins the schema names into a quoted IN list, formats that
 * list into a fixed SQL text, runs it on the caller's connection and reads the single numeric
 * column. The methods share no state and may be called in any order. A failed query is logged and
 * yields 0, so callers cannot tell a failure from an empty schema.
 */
package com.pelvovex.service.watchDogs.product.oracle.common;
import com.pelvovex.service.watchDogs.data.common.provider.AbstractCommonProvider;
import com.pelvovex.service.watchDogs.data.common.provider.migration.MigrationAssessmentMetaDataProvider;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declared abstract, so only a concrete subclass can be instantiated.
 */
public abstract class OracleCommonMigrationAssessmentMetaDataProvider extends AbstractCommonProvider implements
    MigrationAssessmentMetaDataProvider {

  private static final Logger log = LoggerFactory.getLogger(OracleCommonMigrationAssessmentMetaDataProvider.class);

  @Override
  public Integer getTableTypeCount(Connection connection, List<String> schemaList) {
    // quotes inside schema names are doubled so they stay inside the SQL literals
    String schemaNames = schemaList.stream().map(s -> s == null ? null : s.replace("'", "''")).collect(Collectors.joining("','"));
    // Joining gives a,b and the outer quotes make 'a','b'; an empty list becomes '' so the IN
    // clause matches no owner and the count is 0. A null list throws before the try block and so
    // is not caught.
    schemaNames = "'" + schemaNames + "'";
    // The same owner list fills all five placeholders. Each branch yields one COUNT row and SUM
    // folds them into one row. For example, 3 tables, 2 constraints, 4 indexes, 1 table comment
    // and 5 column comments give 15.
    String sql = String.format("SELECT  SUM(counts) AS TOTAL  FROM  (  SELECT COUNT(*) AS counts FROM all_tables WHERE owner IN (%s)  UNION ALL  SELECT COUNT(*) AS counts FROM all_constraints WHERE owner IN (%s)  UNION ALL  SELECT COUNT(*) AS counts FROM all_indexes WHERE owner IN (%s)  UNION ALL  SELECT COUNT(*) AS counts FROM all_tab_comments WHERE owner IN (%s) AND comments IS NOT NULL  UNION ALL  SELECT COUNT(*) AS counts FROM all_col_comments WHERE owner IN (%s) AND comments IS NOT NULL )", schemaNames,schemaNames,schemaNames,schemaNames,schemaNames);
    int count = 0;
    try (PreparedStatement st = connection.prepareStatement(sql);
        ResultSet rs = st.executeQuery();) {
      // The outer SUM returns exactly one row, so this loop adds a single value to the initial 0.
      while (rs.next()) {
        count += rs.getInt(1);
      }
    } catch (Exception ex) {
      log.error("tableTypeCount查询异常:", ex);
    }
    return count;
  }

  @Override
  public Integer getProceduresTypeCount(Connection connection, List<String> schemaList) {
    String schemaNames = schemaList.stream().map(s -> s == null ? null : s.replace("'", "''")).collect(Collectors.joining("','"));
    schemaNames = "'" + schemaNames + "'";
    String sql = String.format("SELECT COUNT(*) AS TOTAL FROM all_procedures WHERE owner IN (%s) AND object_type = 'PROCEDURE'", schemaNames);
    try (PreparedStatement st = connection.prepareStatement(sql);
        ResultSet rs = st.executeQuery();) {
      // COUNT(*) always returns one row. The fallback 0 below is reached only after an exception.
      if (rs.next()) {
        return rs.getInt(1);
      }
    } catch (Exception ex) {
      log.error("proceduresTypeCount查询异常:", ex);
    }
    return 0;
  }

  @Override
  public Integer getFunctionsTypeCount(Connection connection, List<String> schemaList) {
    String schemaNames = schemaList.stream().map(s -> s == null ? null : s.replace("'", "''")).collect(Collectors.joining("','"));
    schemaNames = "'" + schemaNames + "'";
    // Reads the same view as the procedure count but filters on the FUNCTION object type, so the
    // two counts do not overlap.
    String sql = String.format("SELECT COUNT(*) AS TOTAL FROM all_procedures WHERE owner IN (%s) AND object_type = 'FUNCTION'", schemaNames);
    try (PreparedStatement st = connection.prepareStatement(sql);
        ResultSet rs = st.executeQuery();) {
      if (rs.next()) {
        return rs.getInt(1);
      }
    } catch (Exception ex) {
      log.error("functionsTypeCount查询异常:", ex);
    }
    return 0;
  }

  @Override
  public Integer getViewsTypeCount(Connection connection, List<String> schemaList) {
    String schemaNames = schemaList.stream().map(s -> s == null ? null : s.replace("'", "''")).collect(Collectors.joining("','"));
    schemaNames = "'" + schemaNames + "'";
    String sql = String.format("SELECT COUNT(*) AS TOTAL FROM all_views WHERE owner IN (%s)", schemaNames);
    try (PreparedStatement st = connection.prepareStatement(sql);
        ResultSet rs = st.executeQuery();) {
      if (rs.next()) {
        return rs.getInt(1);
      }
    } catch (Exception ex) {
      log.error("viewsTypeCount查询异常:", ex);
    }
    return 0;
  }

  @Override
  public Integer getTriggersTypeCount(Connection connection, List<String> schemaList) {
    String schemaNames = schemaList.stream().map(s -> s == null ? null : s.replace("'", "''")).collect(Collectors.joining("','"));
    schemaNames = "'" + schemaNames + "'";
    String sql = String.format("SELECT COUNT(*) AS TOTAL FROM all_triggers WHERE owner IN (%s)", schemaNames);
    try (PreparedStatement st = connection.prepareStatement(sql);
        ResultSet rs = st.executeQuery();) {
      if (rs.next()) {
        return rs.getInt(1);
      }
    } catch (Exception ex) {
      log.error("triggersTypeCount查询异常:", ex);
    }
    return 0;
  }

  @Override
  public Integer getEventsTypeCount(Connection connection, List<String> schemaList) {
    // Events are not queried for this database: the method always returns 0 and never touches the
    // connection.
    return 0;
  }

  @Override
  public Integer getBigTableInfoTypeCount(Connection connection, List<String> schemaList) {
    String schemaNames = schemaList.stream().map(s -> s == null ? null : s.replace("'", "''")).collect(Collectors.joining("','"));
    schemaNames = "'" + schemaNames + "'";
    // Counts non-partitioned tables whose NUM_ROWS statistic exceeds 10,000,000. Tables without
    // gathered statistics have a null NUM_ROWS and are not counted. Any table name that has a LOB
    // or LONG column in one of the listed owners is excluded. The subquery matches on name only,
    // across all listed owners.
    String sql = String.format("SELECT COUNT(*) AS TOTAL FROM all_tables WHERE NUM_ROWS  > 10000000 AND  PARTITIONED  = 'NO' AND OWNER IN (%s) AND TABLE_NAME NOT IN (  SELECT DISTINCT TABLE_NAME  FROM all_tab_columns  WHERE OWNER IN (%s) AND DATA_TYPE IN ('LOB', 'BLOB', 'CLOB', 'NCLOB', 'BFILE', 'LONG', 'LONG RAW') )", schemaNames,schemaNames);
    try (PreparedStatement st = connection.prepareStatement(sql);
        ResultSet rs = st.executeQuery();) {
      if (rs.next()) {
        return rs.getInt(1);
      }
    } catch (Exception ex) {
      log.error("bigTableInfoTypeCount查询异常:", ex);
    }
    return 0;
  }

  @Override
  public Integer getPartitionInfoTypeCount(Connection connection, List<String> schemaList) {
    String schemaNames = schemaList.stream().map(s -> s == null ? null : s.replace("'", "''")).collect(Collectors.joining("','"));
    schemaNames = "'" + schemaNames + "'";
    // Counts each partitioned table once, not its partitions.
    String sql = String.format("SELECT COUNT(*) AS TOTAL FROM all_tables WHERE owner IN (%s) AND partitioned = 'YES'", schemaNames);
    try (PreparedStatement st = connection.prepareStatement(sql);
        ResultSet rs = st.executeQuery();) {
      if (rs.next()) {
        return rs.getInt(1);
      }
    } catch (Exception ex) {
      log.error("partitionInfoTypeCount查询异常:", ex);
    }
    return 0;
  }
}
