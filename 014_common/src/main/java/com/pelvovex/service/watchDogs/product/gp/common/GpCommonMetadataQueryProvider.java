/*
 * Reads object metadata from a PostgreSQL-style catalog over JDBC and turns it into DDL text and
 * HoJobTmp records for a source-to-target job. Column rows from getColunmInfo, enriched with
 * geometry and geography details, feed getDDLByMetaData. Constraint rows have their conkey
 * positions resolved to names by queryColumnName before getDDLByConstraintInfo renders them. Index
 * rows are grouped by table and index name and rendered by getIndexDdl. Every method
 * works on the caller's Connection without closing it and rethrows SQLException as
 * RuntimeException, except queryColumnName, which logs. Several overrides return fixed empty
 * values without querying.
 */
package com.pelvovex.service.watchDogs.product.gp.common;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelvovex.service.watchDogs.common.type.BaseEnum;
import com.pelvovex.service.watchDogs.common.util.ConnectionUtils;
import com.pelvovex.service.watchDogs.common.util.DDLFormatterUtils;
import com.pelvovex.service.watchDogs.data.common.pojo.ColumnIndexPojo;
import com.pelvovex.service.watchDogs.data.common.pojo.ColumnMetaDataGisPojo;
import com.pelvovex.service.watchDogs.data.common.pojo.ColumnMetaDataPojo;
import com.pelvovex.service.watchDogs.data.common.pojo.ConstraintPojo;
import com.pelvovex.service.watchDogs.data.common.pojo.ObjectNamePojo;
import com.pelvovex.service.watchDogs.data.common.pojo.ProcessPojo;
import com.pelvovex.service.watchDogs.data.common.pojo.SequencePojo;
import com.pelvovex.service.watchDogs.data.common.pojo.TablePartitionPojo;
import com.pelvovex.service.watchDogs.data.common.pojo.TotalInfo;
import com.pelvovex.service.watchDogs.data.common.pojo.TriggerPojo;
import com.pelvovex.service.watchDogs.data.common.pojo.ViewPojo;
import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.data.common.provider.meta.AbstractMetadataProvider;
import com.pelvovex.service.watchDogs.data.common.schema.meta.ColumnDescription;
import com.pelvovex.service.watchDogs.data.common.schema.meta.ProcessCommentPojo;
import com.pelvovex.service.watchDogs.data.common.schema.meta.SchemaCheckData;
import com.pelvovex.service.watchDogs.data.common.schema.meta.SequenceCommentPojo;
import com.pelvovex.service.watchDogs.data.common.schema.meta.TableCommentPojo;
import com.pelvovex.service.watchDogs.data.common.schema.meta.TriggerCommentPojo;
import com.pelvovex.service.watchDogs.data.entity.SourceTargetTemp;
import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import com.pelvovex.service.watchDogs.data.model.ObjectInfo;
import com.pelvovex.service.watchDogs.data.model.ResolvedPermission;
import com.pelvovex.service.watchDogs.data.model.SysRoleMembers;
import com.pelvovex.service.watchDogs.data.model.SysUsers;
import com.pelvovex.service.watchDogs.data.vo.rabbit.user.BaseUserPermission;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Abstract, so a concrete product class must extend it and hand its ProductFactoryProvider up
 * through the protected constructor. The only instance state is the system-schema set built at
 * construction. No method keeps anything between calls, so separate calls share nothing but the
 * Connection the caller passes in.
 */
public abstract class GpCommonMetadataQueryProvider extends AbstractMetadataProvider {

	private static final Logger log = LoggerFactory.getLogger(GpCommonMetadataQueryProvider.class);

	/**
	 * Used by addQuotation both as the identifier delimiter and, doubled, as the escape for a
	 * quote inside a name.
	 */
	private final static String DOUBLE_QUOTE="\"";
	
	/**
	 * Binds the schema at index 1 and the table at index 2. With no ORDER BY, columns come back in
	 * whatever order the server returns them, not necessarily ordinal_position order. The
	 * camelCase aliases are the labels the result set exposes to
	 * ColumnMetaDataPojo.getColumnMetaDataPojoList.
	 */
	private static  final String QUERY_TABLE_COLUMN_INFO = "SELECT table_schema AS tableSchema, \n" +
            "table_name AS tableName,\n" +
            "column_name AS columnName,\n" +
            "ordinal_position as ordinalPosition,\n" +
            "column_default as  columnDefault,\n" +
            "is_nullable as isNullable, \n" +
            "data_type as dataType,\n" +
            "character_maximum_length as characterMaximumLength,\n" +
            "character_octet_length as characterOctetLength,\n" +
            "numeric_precision as numericPrecision,\n" +
            "numeric_scale as numericScale, \n" +
            "datetime_precision as datetimePrecision,\n" +
            "character_set_name as characterSetName, \n" +
            "collation_name as collationName\n" +
            "\n" +
            " from INFORMATION_SCHEMA.columns " +
            " where table_schema =? and table_name = ?";

			/**
			 * The parameter order is the reverse of the column query: table name at index 1,
			 * schema at index 2. contype and the foreign-key action letters are turned into
			 * readable text in SQL. conkey and confkey come back as arrays of column numbers that
			 * still have to be resolved to names. The self-join on rpco supplies the referenced
			 * schema only when the referenced columns equal some constraint's key on the
			 * referenced table.
			 */
			private static  final String QUERY_TABLE_CONSTRAINT_INFO = " select distinct pco.conname as constraintName,  \n" +
			"                    pn.nspname as tableSchema,  \n" +
			"                    rpn.nspname as referencedTableSchema,  \n" +
			"                    pc.relname AS tableName,  \n" +
			"                    rpc.relname AS referencedTableName,  \n" +
			"                    CASE pco.contype WHEN 'p' THEN 'PRIMARY KEY' WHEN 'u' THEN 'UNIQUE' WHEN 'c' THEN 'CHECK' WHEN 'f' THEN 'FOREIGN KEY' ELSE null END AS constraintType,  \n" +
			"                    '' AS autoIncrement,  \n" +
			"                    CASE pco.confupdtype WHEN 'a' THEN 'NO ACTION' WHEN 'r' THEN 'RESTRICT' WHEN 'c' THEN 'CASCADE' WHEN 'n' THEN 'SET NULL' WHEN 'd' THEN 'SET DEFAULT' ELSE null END AS updateRule,  \n" +
			"                    CASE pco.confdeltype WHEN 'a' THEN 'NO ACTION' WHEN 'r' THEN 'RESTRICT' WHEN 'c' THEN 'CASCADE' WHEN 'n' THEN 'SET NULL' WHEN 'd' THEN 'SET DEFAULT' ELSE null END AS deleteRule,  \n" +
			"                    pg_get_constraintdef(pco.oid) AS checkWhere,  \n" +
			"                    pco.conkey as columnKey,  \n" +
			"                    pco.confkey as referencedColumnKey \n" +
			"                    from pg_constraint pco  \n" +
			"                    left join pg_constraint rpco on pco.confrelid= rpco.conrelid and pco.confkey=rpco.conkey  \n" +
			"                    left join pg_namespace pn on pco.connamespace =pn.oid  \n" +
			"                    left join pg_namespace rpn on rpco.connamespace =rpn.oid  \n" +
			"                    left join pg_class pc on pco.conrelid=pc.oid and pn.oid=pc.relnamespace  \n" +
			"                    left join pg_class rpc on pco.confrelid=rpc.oid and rpn.oid=rpc.relnamespace  \n" +
			"                    where pc.relname = ? and  pn.nspname =?";

    /**
     * The text deliberately ends after "in (": a caller must append one placeholder per column
     * name and the closing parenthesis, as getGisInfo does, or the statement will not parse.
     */
    private static final String QUERY_GEOMETRY_INFO = "SELECT f_table_catalog as fTableCatalog,\n" +
            "f_table_schema as fTableSchema,\n" +
            "f_table_name as fTableName,\n" +
            "f_geometry_column as fColumnName,\n" +
            "coord_dimension as coordDimension,\n" +
            "srid as srid,\n" +
            "type as type\n" +
            "FROM geometry_columns WHERE f_table_schema = ? AND f_table_name = ? AND f_geometry_column in (";
	
	/**
	 * Same open-ended shape as the geometry query, but read from geography_columns, so it needs
	 * the same placeholder list and closing parenthesis appended.
	 */
	private static final  String QUERY_GEOGRAPHY_INFO = "SELECT f_table_catalog as fTableCatalog,\n" +
            "f_table_schema as fTableSchema,\n" +
            "f_table_name as fTableName,\n" +
            "f_geography_column as fColumnName,\n" +
            "coord_dimension as coordDimension,\n" +
            "srid as srid,\n" +
            "type as type\n" +
            "FROM geography_columns WHERE f_table_schema = ? AND f_table_name = ? AND f_geography_column in (";

	/**
	 * Run through a plain Statement by getDatabaseVersion. Only the first column of the first row
	 * is read.
	 */
	private static final String SHOW_DATABASE_VERSION = "SELECT version();";

    /**
     * One parameter, the schema name. information_schema.tables lists views as well as base
     * tables, so both appear in the result.
     */
    private static final String QUERY_TABLE_LIST_SQL = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.tables WHERE TABLE_SCHEMA = ?";

/**
 * Renames BASE TABLE to TABLE and SYSTEM VIEW to VIEW, so callers filter on those words. reltuples
 * is the planner's row estimate, not an exact count. pg_total_relation_size includes indexes and
 * TOAST data. objsubid = 0 picks the table-level comment rather than column comments. The NOT IN
 * on pg_inherits leaves out inheritance children such as partitions, so only parent or standalone
 * relations are listed.
 */
private static final String QUERY_ALL_INFORMATION_LIST_SQL = " SELECT \n" +
		"    info.table_schema AS TABLE_SCHEMA,\n" +
		"    info.table_name AS TABLE_NAME,\n" +
		"    CASE info.TABLE_TYPE \n" +
		"        WHEN 'BASE TABLE' THEN 'TABLE' \n" +
		"        WHEN 'SYSTEM VIEW' THEN 'VIEW' \n" +
		"        ELSE info.TABLE_TYPE \n" +
		"    END AS TABLE_TYPE,\n" +
		"    des.description AS TABLE_COMMENT,\n" +
		"    cls.reltuples AS TABLE_ROWS,\n" +
		"    pg_total_relation_size(cls.oid) AS TABLE_CAPACITY\n" +
		"FROM \n" +
		"    information_schema.tables info\n" +
		"LEFT JOIN \n" +
		"    pg_namespace ns ON info.table_schema = ns.nspname\n" +
		"LEFT JOIN \n" +
		"    pg_class cls ON info.table_name = cls.relname AND ns.oid = cls.relnamespace  \n" +
		"LEFT JOIN \n" +
		"    pg_description des ON cls.oid = des.objoid AND des.objsubid = 0\n" +
		"WHERE \n" +
		"    cls.oid NOT IN (SELECT inhrelid FROM pg_inherits)";

    /**
     * There is no table_type filter and no schema filter, so every relation that
     * information_schema.tables shows, views included, is listed. Rows are sorted so that the
     * per-schema lists built from them keep alphabetical table order.
     */
    private static final String QUERY_ALL_TABLE_LIST_SQL = "SELECT TABLE_SCHEMA,TABLE_NAME,description AS TABLE_COMMENT" +
            " FROM information_schema.tables info\n" +
            "LEFT JOIN pg_namespace ns ON info.table_schema = ns.nspname\n" +
            "LEFT JOIN pg_class cls ON ns.oid = cls.relnamespace AND info.table_name = cls.relname\n" +
            "LEFT JOIN pg_description des ON cls.oid = des.objoid AND des.objsubid = 0\n" +
            "ORDER BY TABLE_SCHEMA ASC, TABLE_NAME ASC;";

    /**
     * Same shape as the table list, restricted to table_type 'VIEW' and sorted by schema then
     * name.
     */
    private static final String QUERY_ALL_VIEW_LIST_SQL = "SELECT TABLE_SCHEMA,TABLE_NAME,description AS TABLE_COMMENT " +
			"FROM information_schema.tables info \n" +
            "LEFT JOIN pg_namespace ns ON info.table_schema = ns.nspname \n" +
            "LEFT JOIN pg_class cls ON ns.oid = cls.relnamespace AND info.table_name = cls.relname \n" +
            "LEFT JOIN pg_description des ON cls.oid = des.objoid AND des.objsubid = 0 \n" +
            "WHERE table_type ='VIEW' \n" +
            "ORDER BY TABLE_SCHEMA ASC, TABLE_NAME ASC;";

    /**
     * Only routine_type 'PROCEDURE' is listed, so functions never reach queryProcessesList.
     */
    private static final String QUERY_ALL_PROCESS_LIST_SQL = "SELECT routine_schema ,routine_name ,routine_type ,routine_definition \n" +
            "FROM information_schema.routines  \n" +
            "WHERE routine_type = 'PROCEDURE' ";

    /**
     * relkind 'S' selects sequences. No schema filter is applied, so sequences in every schema the
     * connection can see are returned.
     */
    private static final String QUERY_ALL_SEQUENCE_LIST_SQL = "SELECT n.nspname AS schema_name,c.relname AS sequence_name FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace WHERE c.relkind = 'S';";

    /**
     * Prefix only. getCount appends the quoted schema and table, for example SELECT count(*) FROM
     * "s"."t".
     */
    private static final String QUERY_TABLE_COUNT_SQL = "SELECT count(*) FROM ";

    /**
     * Ends inside an extra opening parenthesis after "IN (", so a caller has to append the
     * table-name placeholders and two closing parentheses. The schema parameter is at index 1.
     */
    private final static  String SELECT_TRIGGER_SQL ="SELECT TRIGGER_NAME AS triggerName, " +
            "ACTION_TIMING AS actionTiming,EVENT_MANIPULATION AS eventType,\n" +
            "        ACTION_ORIENTATION AS actionOrientation, EVENT_OBJECT_SCHEMA AS tableSchema, " +
            "EVENT_OBJECT_TABLE AS tableName,\n" +
            "        ACTION_STATEMENT AS actionStatement, pr.prosrc AS pgFunction\n" +
            "        FROM information_schema.triggers tr\n" +
            "        LEFT JOIN pg_namespace ns ON tr.EVENT_OBJECT_SCHEMA = ns.nspname\n" +
            "        LEFT JOIN pg_class cls ON tr.EVENT_OBJECT_TABLE = cls.relname AND ns.oid = cls.relnamespace\n" +
            "        LEFT JOIN pg_trigger ttr ON cls.oid = ttr.tgrelid AND tr.TRIGGER_NAME = ttr.tgname\n" +
            "        LEFT JOIN pg_proc pr ON ttr.tgfoid = pr.oid\n" +
            "        WHERE EVENT_OBJECT_SCHEMA = ? AND (EVENT_OBJECT_TABLE IN (";
    /**
     * Takes the trigger name and the owning table's oid. Trigger names are unique only per table,
     * which is why both are needed to pick one row.
     */
    private final static String SELECT_TRIGGER_ALL_SQL="SELECT pg_get_triggerdef(oid) AS trigger_definition\n" +
            "FROM pg_trigger\n" +
            "WHERE tgname = ? AND tgrelid = ?";

    /**
     * DISTINCT is needed because information_schema.triggers has one row per triggering event, so
     * an INSERT OR UPDATE trigger would otherwise appear twice.
     */
    private final static String QUERY_ALL_TRIGGER_LIST_SQL = "SELECT distinct trigger_schema AS triggerSchema ,trigger_name as triggerName FROM information_schema.triggers; ";

	private static final String QUERY_TABLE_COUNT = "SELECT count(*) from ";

	/**
	 * Wraps the name in double quotes and doubles any embedded quote. For example, my"tab becomes
	 * "my""tab", and orders becomes "orders". A null name throws NullPointerException from
	 * replace.
	 */
	private static String addQuotation(String name){
        return DOUBLE_QUOTE.concat(name.replace(DOUBLE_QUOTE, DOUBLE_QUOTE + DOUBLE_QUOTE)).concat(DOUBLE_QUOTE);
    }

	/**
	 * Instance initialisers run in declaration order, so this array must stay above systemSchemas,
	 * which copies it into a HashSet when the object is built.
	 */
	String[] systemSchemaNames = {"information_schema", "pg_catalog","pg_toast"};
	private final Set<String> systemSchemas = new HashSet<>(Arrays.asList(systemSchemaNames));
    protected GpCommonMetadataQueryProvider(ProductFactoryProvider factoryProvider) {
		super(factoryProvider);
	}

	/**
	 * Takes every row of one constraint, one row per column, and lets the first row's type pick
	 * the branch. An empty list throws IndexOutOfBoundsException. A type that matches none of the
	 * three nick names, such as UNIQUE, leaves the builder empty before formatting. Schema and
	 * table are placed inside quotes without escaping, unlike addQuotation.
	 */
	private static String getDDLByConstraintInfo(List<ConstraintPojo>  pojo,String schema, String table) {
		StringBuilder sb = new StringBuilder();
		// The primary-key form emits no constraint name. Rows for id and code give: ALTER TABLE
		// "s"."t" ADD PRIMARY KEY("id","code").
		if (BaseEnum.JobTmpType.PRIMARY.getNickName().equals(pojo.get(0).getConstraintType())){
			sb.append("ALTER TABLE \"").append(schema).append("\".\"").append(table).append("\" ADD PRIMARY KEY(");
			for (int i = 0; i < pojo.size(); i++) {
				if (i>0){
					sb.append(",");
				}
				sb.append("\"").append(pojo.get(i).getColumnName()).append("\"");
			}
			sb.append(")");
		}else if (BaseEnum.JobTmpType.FOREIGN_KEY.getNickName().equals(pojo.get(0).getConstraintType())){
			// Local and referenced columns are paired by list position: row i supplies both the
			// i-th local column and the i-th referenced column. The referenced schema, table and
			// the ON UPDATE and ON DELETE rules are read from the first row only.
			sb.append("ALTER TABLE \"").append(schema).append("\".\"").append(table).append("\" ADD CONSTRAINT \"").append(pojo.get(0).getConstraintName()).append("\" FOREIGN KEY(");
			for (int i = 0; i < pojo.size(); i++) {
				if (i>0){
					sb.append(",");
				}
				sb.append("\"").append(pojo.get(i).getColumnName()).append("\"");
			}
			sb.append(") REFERENCES \"").append(pojo.get(0).getReferencedTableSchema()).append("\".\"").append(pojo.get(0).getReferencedTableName()).append("\" (");
			for (int i = 0; i < pojo.size(); i++) {
				if (i>0){
					sb.append(",");
				}
				sb.append("\"").append(pojo.get(i).getReferencedColumnName()).append("\"");
			}
			sb.append(") ");
			// The rules are null when the catalog CASE found no match, and then the clause is left
			// out. The SQL maps the 'a' action to NO ACTION, so that text is written out
			// explicitly.
			if (pojo.get(0).getUpdateRule()!=null){
				sb.append("ON UPDATE ").append(pojo.get(0).getUpdateRule());
			}
			if (pojo.get(0).getDeleteRule()!=null){
				sb.append(" ON DELETE ").append(pojo.get(0).getDeleteRule());
			}
			sb.append(";");
		}else if (BaseEnum.JobTmpType.CHECK.getNickName().equals(pojo.get(0).getConstraintType())){
			// checkWhere comes from pg_get_constraintdef and already holds the full CHECK (...)
			// clause, so it is appended as is. Only the first row's expression is used, even when
			// getCheckConstraints4Constraint produced one row per column.
			sb.append("ALTER TABLE \"").append(schema).append("\".\"").append(table).append("\" ADD ").append(pojo.get(0).getCheckWhere());
		}
		return DDLFormatterUtils.format(sb.toString());
	}

	/**
	 * Groups rows by index name into a HashMap, so the statements for several indexes come out in
	 * no fixed order. Each index becomes a CREATE [UNIQUE] INDEX statement over its columns in
	 * list order, and all of them are concatenated into one string. For example, a unique index ix
	 * on a and b gives CREATE UNIQUE INDEX "ix" on "s"."t" ("a","b") INDEXTYPE IS BTREE LOCAL;.
	 */
	private static String getIndexDdl(List<ColumnIndexPojo> columnIndexPojos,String schema,String table) {
		Map<String, List<ColumnIndexPojo>> groupedByIndexName = columnIndexPojos.stream().collect(Collectors.groupingBy(ColumnIndexPojo::getIndexName, Collectors.toList()));
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, List<ColumnIndexPojo>> entry : groupedByIndexName.entrySet()) {
			String indexName = entry.getKey();
			List<ColumnIndexPojo> columns = entry.getValue();
			// Primary-key indexes are skipped, because the key itself is produced through the
			// constraint path. A list that holds only a primary-key index therefore yields an
			// empty builder.
			if (entry.getValue().get(0).getIsPrimary()){
				continue;
			}
			boolean isUnique = columns.get(0).getIsUnique();
			StringBuilder retval = new StringBuilder(isUnique ? "CREATE UNIQUE INDEX \"" : "CREATE INDEX \"");
			retval.append(indexName);
			retval.append("\" on \"").append(schema).append("\".\"").append(table).append("\" (");
			for (int i = 0; i < columns.size(); i++) {
				if (i>0){
					retval.append(",");
				}
				retval.append("\"").append(columns.get(i).getColumnName()).append("\"");
			}
			// The same BTREE LOCAL suffix is written for every index, because the catalog queries
			// hard-code 'BTREE' as the index type.
			retval.append(") INDEXTYPE IS BTREE LOCAL;");
			sb.append(retval);
		}
		return DDLFormatterUtils.format(sb.toString());
	}

	/**
	 * Returns an immutable empty list without querying, so callers must not add to the result.
	 */
	@Override
	public List<ObjectNamePojo> listObjectName(Connection connection) {
		return Collections.emptyList();

	}

	/**
	 * Returns null when the query yields no row. The ResultSet is not in the try header but is
	 * closed when its Statement closes.
	 */
	@Override
    public String getDatabaseVersion(Connection connection) {
        try(Statement st=connection.createStatement()) {
            ResultSet resultSet=st.executeQuery(SHOW_DATABASE_VERSION);
            String version=null;
            if (resultSet.next()){
                version=resultSet.getString(1);
            }
            return version;
        }catch (SQLException e){
            throw new RuntimeException(e);
        }
    }

	/**
	 * Every column whose data_type is USER-DEFINED is treated as a possible geometry or geography
	 * column and gets one extra lookup through getGisInfo. For each such column, precision is
	 * overwritten with the spatial subtype, scale with the SRID, and dataType with the geo type.
	 * These are the values getDDLByMetaData later reads in its geometry and geography branches.
	 */
	@Override
	public List<ColumnMetaDataPojo> getColunmInfo(Connection connection, String schema, String table) {
		try(PreparedStatement ps = connection.prepareStatement(QUERY_TABLE_COLUMN_INFO)) {
			ps.setString(1,schema);
			ps.setString(2,table);
			ResultSet rs = ps.executeQuery();
			List<ColumnMetaDataPojo> res = ColumnMetaDataPojo.getColumnMetaDataPojoList(rs,3);
			List<ColumnMetaDataPojo> gisRes = res.stream().filter(t->"USER-DEFINED".equals(t.getDataType())).collect(Collectors.toList());
			// The extra queries run only when at least one USER-DEFINED column exists, so plain
			// tables cost a single round trip.
			if (!CollectionUtils.isEmpty(gisRes)){
				List<ColumnMetaDataGisPojo> gisInfo = getGisInfo(connection, schema, table, gisRes);
				for (ColumnMetaDataPojo pojo:res){
					if ("USER-DEFINED".equals(pojo.getDataType())){
						// When no spatial row names the column, for example a user-defined enum or
						// composite type, the column keeps the values the catalog reported.
						ColumnMetaDataGisPojo c = gisInfo.stream().filter(t -> t.getFColumnName().equals(pojo.getColumnName())).findFirst().orElse(null);
						if (c == null) {
							continue;
						}
						pojo.setNumericPrecision(c.getType());
						pojo.setNumericScale(c.getSrid());
						pojo.setDataType(c.getGeoType());
					}
				}
			}
			return res;
		}catch (SQLException e){
			throw new RuntimeException(e);
		}
	}

    /**
     * Runs two queries with the same IN list, geometry first and then geography, and concatenates
     * their rows in that order. For two column names, the clause becomes "in (?, ?)", with the
     * names bound at indexes 3 and 4 after schema and table. Any failure, including a database
     * without these catalog views, is rethrown and fails the whole column lookup.
     */
    private List<ColumnMetaDataGisPojo> getGisInfo(Connection connection, String schema, String table,List<ColumnMetaDataPojo> gisRes) {
        PreparedStatement statement1 = null;
        PreparedStatement statement2 = null;
        ResultSet geographyRs=null;
        ResultSet geometryRs=null;
        List<ColumnMetaDataGisPojo> res = new ArrayList<>();
        try {
            String querySql=QUERY_GEOMETRY_INFO;
            StringBuilder inClause = new StringBuilder();
            for (int i = 0; i < gisRes.size(); i++) {
                if (i > 0) {
                    inClause.append(", ");
                }
                inClause.append("?");
            }
            querySql += inClause.toString()+")";
            statement1= connection.prepareStatement(querySql);
            statement1.setString(1,schema);
            statement1.setString(2,table);
            for (int i = 0; i < gisRes.size(); i++) {
                statement1.setString(i + 3, gisRes.get(i).getColumnName());
            }
            // Both spatial queries are limited to 30 seconds. The driver cancels the statement
            // past that and the exception propagates.
            statement1.setQueryTimeout(30);
            geometryRs = statement1.executeQuery();
			res.addAll(ColumnMetaDataGisPojo.getColumnMetaDataGisPojoList(geometryRs, 1));
        }catch (Exception e){
			throw new RuntimeException(e);
        }finally {
            ConnectionUtils.close(geometryRs, statement1);
        }
        try {
            String querySql=QUERY_GEOGRAPHY_INFO;
            StringBuilder inClause = new StringBuilder();
            for (int i = 0; i < gisRes.size(); i++) {
                if (i > 0) {
                    inClause.append(", ");
                }
                inClause.append("?");
            }
            querySql += inClause.toString()+")";
            statement2= connection.prepareStatement(querySql);
            statement2.setString(1,schema);
            statement2.setString(2,table);
            for (int i = 0; i < gisRes.size(); i++) {
                statement2.setString(i + 3, gisRes.get(i).getColumnName());
            }
            statement2.setQueryTimeout(30);
            geographyRs = statement2.executeQuery();
			res.addAll(ColumnMetaDataGisPojo.getColumnMetaDataGisPojoList(geographyRs, 2));
        }catch (Exception e){
			throw new RuntimeException(e);
        }finally {
            ConnectionUtils.close(geographyRs, statement2);
        }
        return res;
    }

	/**
	 * Builds a map from schema to a list of table name and comment pairs. The first row for a
	 * schema creates its list, and later rows append to it. Within each list the order follows the
	 * SQL's ORDER BY, while the map's key order is unspecified. An empty catalog gives an empty
	 * map, not null.
	 */
	public HashMap<String, List<TableCommentPojo>> queryTableList(Connection connection) {
		HashMap<String, List<TableCommentPojo>> res = new HashMap<>();

		try(PreparedStatement ps = connection.prepareStatement(QUERY_ALL_TABLE_LIST_SQL)){
			try(ResultSet rs = ps.executeQuery()){
				while(rs.next()){
					String tableName = rs.getString("TABLE_NAME");
					String tableSchema = rs.getString("TABLE_SCHEMA");
					String tableComment = rs.getString("TABLE_COMMENT");
					if(res.containsKey(tableSchema)){
						List<TableCommentPojo> pojos = res.get(tableSchema);
						TableCommentPojo p = new TableCommentPojo();
						p.setTableComment(tableComment);
						p.setTableName(tableName);
						pojos.add(p);
					}else {
						List<TableCommentPojo> pojos = new ArrayList<>();
						TableCommentPojo p = new TableCommentPojo();
						p.setTableComment(tableComment);
						p.setTableName(tableName);
						pojos.add(p);
						res.put(tableSchema,pojos);
					}

				}
			}

		}catch (SQLException e){
			throw new RuntimeException(e);
		}
		return res;
	}

	/**
	 * Same grouping as queryTableList, but limited to views. Statement and result set are released
	 * through ConnectionUtils.close in finally instead of try-with-resources.
	 */
	@Override
	public HashMap<String, List<TableCommentPojo>> queryViewList(Connection connection) {
		HashMap<String, List<TableCommentPojo>> res = new HashMap<>();

		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			ps = connection.prepareStatement(QUERY_ALL_VIEW_LIST_SQL);
			rs = ps.executeQuery();
			while(rs.next()){
				String tableName = rs.getString("TABLE_NAME");
				String tableSchema = rs.getString("TABLE_SCHEMA");
				String tableComment = rs.getString("TABLE_COMMENT");
				if(res.containsKey(tableSchema)){
					List<TableCommentPojo> pojos = res.get(tableSchema);
					TableCommentPojo p = new TableCommentPojo();
					p.setTableComment(tableComment);
					p.setTableName(tableName);
					pojos.add(p);
				}else {
					List<TableCommentPojo> pojos = new ArrayList<>();
					TableCommentPojo p = new TableCommentPojo();
					p.setTableComment(tableComment);
					p.setTableName(tableName);
					pojos.add(p);
					res.put(tableSchema,pojos);
				}
			}
		}catch (SQLException e){
			throw new RuntimeException(e);
		}finally {
			ConnectionUtils.close(rs,ps);
		}
		return res;
	}

	/**
	 * Only the routine name is kept in each ProcessCommentPojo. The routine type and definition
	 * that the SQL also selects are not read here, and getDDLByProcessName fetches the definition
	 * separately.
	 */
	@Override
	public HashMap<String, List<ProcessCommentPojo>> queryProcessesList(Connection connection) {
		HashMap<String, List<ProcessCommentPojo>> res = new HashMap<>();

		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			ps = connection.prepareStatement(QUERY_ALL_PROCESS_LIST_SQL);
			rs = ps.executeQuery();
			while(rs.next()){
				String processName = rs.getString("routine_name");
				String processSchema = rs.getString("routine_schema");
				ProcessCommentPojo p = new ProcessCommentPojo();
				p.setProcessName(processName);

				if(res.containsKey(processSchema)){
					List<ProcessCommentPojo> pojos = res.get(processSchema);
					pojos.add(p);
				}else {
					List<ProcessCommentPojo> pojos = new ArrayList<>();
					pojos.add(p);
					res.put(processSchema,pojos);
				}
			}
		}catch (SQLException e){
			throw new RuntimeException(e);
		}finally {
			ConnectionUtils.close(rs,ps);
		}
		return res;
	}

	/**
	 * A fetch size of 100 asks the driver to pull rows in batches of 100 rather than all at once.
	 * The result is grouped by schema like the other list methods.
	 */
	@Override
	public HashMap<String, List<SequenceCommentPojo>> querySequenceList(Connection connection) {
		HashMap<String, List<SequenceCommentPojo>> res = new HashMap<>();

		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			ps = connection.prepareStatement(QUERY_ALL_SEQUENCE_LIST_SQL);
			ps.setFetchSize(100);
			rs = ps.executeQuery();
			while(rs.next()){
				String sequenceSchema = rs.getString("schema_name");
				String sequenceName = rs.getString("sequence_name");
				SequenceCommentPojo pojo = new SequenceCommentPojo();
				pojo.setSequenceName(sequenceName);
				if(res.containsKey(sequenceSchema)){
					List<SequenceCommentPojo> pojoList = res.get(sequenceSchema);
					pojoList.add(pojo);
				}else {
					List<SequenceCommentPojo> pojoList = new ArrayList<>();
					pojoList.add(pojo);
					res.put(sequenceSchema,pojoList);
				}
			}
		}catch (SQLException e){
			throw new RuntimeException(e);
		}finally {
			ConnectionUtils.close(rs,ps);
		}
		return res;
	}

	/**
	 * Grouped by trigger schema. The DISTINCT in the SQL keeps multi-event triggers from appearing
	 * twice in a schema's list.
	 */
	@Override
	public HashMap<String, List<TriggerCommentPojo>> queryTriggerList(Connection connection) {
		HashMap<String, List<TriggerCommentPojo>> res = new HashMap<>();

		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			ps = connection.prepareStatement(QUERY_ALL_TRIGGER_LIST_SQL);
			ps.setFetchSize(100);
			rs = ps.executeQuery();
			while(rs.next()){
				String triggerSchema = rs.getString("triggerSchema");
				String triggerName = rs.getString("triggerName");
				TriggerCommentPojo pojo = new TriggerCommentPojo();
				pojo.setTriggerName(triggerName);
				if(res.containsKey(triggerSchema)){
					List<TriggerCommentPojo> pojoList = res.get(triggerSchema);
					pojoList.add(pojo);
				}else {
					List<TriggerCommentPojo> pojoList = new ArrayList<>();
					pojoList.add(pojo);
					res.put(triggerSchema, pojoList);
				}
			}
		}catch (SQLException e){
			throw new RuntimeException(e);
		}finally {
			ConnectionUtils.close(rs,ps);
		}
		return res;
	}

	/**
	 * The filter lives in the SQL: names starting with pg_ and information_schema are excluded.
	 * The timeout is 30 seconds, and the order of the returned names is whatever the server
	 * produces.
	 */
	@Override
	public List<String> getSchemaNames(Connection connection) {
		List<String> schemaNames = new ArrayList<>();
		String query = "SELECT nspname AS SCHEMA_NAME FROM pg_namespace WHERE nspname NOT LIKE 'pg_%' AND nspname != 'information_schema'";
		try (PreparedStatement statement = connection.prepareStatement(query)) {
			statement.setQueryTimeout(30);
			try (ResultSet resultSet = statement.executeQuery()) {
				while (resultSet.next()) {
					String schemaName = resultSet.getString("SCHEMA_NAME");
					schemaNames.add(schemaName);
				}
			}
		} catch (SQLException e) {
			throw new RuntimeException("查询模式名出错", e);
		}
		return schemaNames;
	}

	/**
	 * tableNames must be non-empty: an empty list leaves "IN ()", which does not parse and
	 * surfaces as RuntimeException. The schema is bound at index 1 and the names from index 2 on.
	 * Each found view becomes a SourceTargetTemp whose source is the ViewPojo as JSON. Its target
	 * DDL is CREATE VIEW "s"."v" AS followed by the stored definition and a semicolon. Names that
	 * are not views produce no entry.
	 */
	public List<SourceTargetTemp> assembleView(Connection conn, String schema, List<String> tableNames) {
		List<SourceTargetTemp> sourceTargetTempList = new ArrayList<>();
		String querySql = "SELECT table_schema as tableSchema, table_name as tableName, view_definition as viewDefinition\n" +
				"        FROM information_schema.views\n" +
				"        WHERE table_schema = ? AND table_name IN (";
		StringBuilder inClause = new StringBuilder();
        for (int i = 0; i < tableNames.size(); i++) {
            if (i > 0) {
                inClause.append(", ");
            }
            inClause.append("?");
        }
        querySql += inClause.toString() + ")";

		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			statement = conn.prepareStatement(querySql);
			statement.setString(1, schema);
			for (int i = 0; i < tableNames.size(); i++) {
                statement.setString(i + 2, tableNames.get(i));
            }
			statement.setQueryTimeout(30);
			resultSet = statement.executeQuery();
			List<ViewPojo> viewPojoList = ViewPojo.getViewPojoList(resultSet,1);
			viewPojoList.forEach(viewPojo -> {
				SourceTargetTemp s = new SourceTargetTemp();
				s.setSchemaName(schema);
				s.setTableName(viewPojo.getTableName());
				s.setSource(JSON.toJSONString(viewPojo));
				String ddl = String.format("CREATE VIEW %s.%s AS %s;",
						addQuotation(schema),
						addQuotation(viewPojo.getTableName()),
						viewPojo.getViewDefinition());
				s.setTargetDdl(ddl);
				sourceTargetTempList.add(s);
			});
		} catch (SQLException e) {
            throw new RuntimeException(e);
		} finally {
	        ConnectionUtils.close(resultSet,statement);
		}
		return sourceTargetTempList;
	}
/**
 * Looks up a single view through the same information_schema.views query with one placeholder. It
 * returns the mapped list as is, which is empty when the name is not a view, so callers must check
 * the size before reading an element.
 */
public List<ViewPojo> getDDLByViewName(Connection conn, String tableSchema, String tableName) {
		String querySql = "SELECT table_schema as tableSchema, table_name as tableName, view_definition as viewDefinition\n" +
				"        FROM information_schema.views\n" +
				"        WHERE table_schema = ? AND table_name IN (?)";
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			statement = conn.prepareStatement(querySql);
			statement.setString(1, tableSchema);
			statement.setString(2, tableName);
			statement.setQueryTimeout(30);
			resultSet = statement.executeQuery();
			return ViewPojo.getViewPojoList(resultSet, 1);

		} catch (SQLException e) {
				throw new RuntimeException(e);
		} finally {
            ConnectionUtils.close(resultSet, statement);
		}
	}

	/**
	 * Runs in two phases on the same pojo. First the routine row is read; if several routines
	 * share the name, each row replaces the previous one, so the last one wins, and with no row an
	 * empty ProcessPojo goes on. Then the parameter rows for the same schema and name are merged
	 * in by ProcessPojo.getParamDefinition. The statement variables are reused, which is safe
	 * because finally closes the first pair before the second query starts.
	 */
	@Override
	public ProcessPojo getDDLByProcessName(Connection conn, String srcSchemaName, String srcObjectName) {
		String querySql = "SELECT routine_schema ,routine_name ,routine_type ,data_type ,routine_definition FROM information_schema.routines WHERE specific_schema = ? and routine_name = ? and routine_type = 'PROCEDURE';";
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		ProcessPojo pojo = new ProcessPojo();
		try {
			statement = conn.prepareStatement(querySql);
			statement.setString(1, srcSchemaName);
			statement.setString(2, srcObjectName);
			statement.setQueryTimeout(30);
			resultSet = statement.executeQuery();
			while(resultSet.next()){
				pojo = ProcessPojo.getProcessDefinition(resultSet, 3);
			}

		} catch (SQLException e) {
				throw new RuntimeException(e);
		} finally {
            ConnectionUtils.close(resultSet, statement);
		}

		    // Parameters are joined to routines on both specific_name and specific_schema, so
		    // same-named routines in other schemas do not contribute parameters.
		    querySql = "SELECT p.specific_name AS procedure_name, " +
		            "p.parameter_mode AS parameter_mode," +
					"p.parameter_name AS parameter_name," +
					"p.data_type AS parameter_type," +
					"p.character_maximum_length AS character_max_length " +
					"FROM information_schema.parameters p " +
					"JOIN information_schema.routines r ON p.specific_name = r.specific_name AND p.specific_schema = r.specific_schema " +
					"WHERE r.routine_type = 'PROCEDURE' AND r.specific_schema = ? AND r.routine_name = ?; ";
		try {
			statement = conn.prepareStatement(querySql);
			statement.setString(1, srcSchemaName);
			statement.setString(2, srcObjectName);
			statement.setQueryTimeout(30);
			resultSet = statement.executeQuery();
			return ProcessPojo.getParamDefinition(pojo, resultSet, 3);

		} catch (SQLException e) {
			throw new RuntimeException(e);
		} finally {
			ConnectionUtils.close(resultSet, statement);
		}
	}

	/**
	 * Selects directly from the sequence relation, which in PostgreSQL returns a single row
	 * holding the sequence's current state. Both names go through addQuotation because identifiers
	 * cannot be bound as parameters.
	 */
	@Override
	public SequencePojo getDDLBySequenceName(Connection conn, String srcSchemaName, String srcObjectName) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sequenceCommentSql = "SELECT * FROM " + addQuotation(srcSchemaName) + "." + addQuotation(srcObjectName);
			ps = conn.prepareStatement(sequenceCommentSql);
			rs = ps.executeQuery();
			return SequencePojo.getSequencePojo(rs,9);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} finally {
			ConnectionUtils.close(rs, ps);
		}
	}

	/**
	 * Decodes the tgtype bit mask in SQL: bit 1 means FOR EACH ROW, bit 2 means BEFORE, and 4, 8
	 * and 16 mean INSERT, DELETE and UPDATE. For example, 7 (1+2+4) reads as BEFORE, FOR EACH ROW,
	 * INSERT. The operation CASE stops at the first set bit, so 20 (4+16) reports only INSERT.
	 * trigger_definition carries the full CREATE TRIGGER text and trigger_body the function
	 * source.
	 */
	@Override
	public TriggerPojo getDDLByTriggerName(Connection conn, String srcSchemaName, String srcObjectName) {
		String sql = "SELECT tgname AS trigger_name," +
				"nspname AS schema_name," +
				"relname AS table_name," +
				"CASE WHEN (tgtype & 2) = 2 THEN 'BEFORE' ELSE 'AFTER' END AS trigger_timing, " +
				"CASE WHEN (tgtype & 1) = 1 THEN 'FOR EACH ROW' ELSE 'FOR EACH STATEMENT' END AS trigger_type, " +
				"CASE WHEN (tgtype & 4) = 4 THEN 'INSERT' WHEN (tgtype & 8) = 8 THEN 'DELETE' WHEN (tgtype & 16) = 16 THEN 'UPDATE' END AS trigger_operation, " +
				"pg_get_triggerdef(t.oid) AS trigger_definition, " +
				"(SELECT prosrc FROM pg_proc WHERE oid = t.tgfoid) AS trigger_body " +
				"FROM pg_trigger t JOIN pg_class c ON t.tgrelid = c.oid JOIN pg_namespace n ON c.relnamespace = n.oid " +
				"WHERE  n.nspname = ? and t.tgname = ?";
		// The lookup is by schema and trigger name only. Because trigger names are unique just per
		// table, several rows can match, and TriggerPojo.getTriggerPojo decides which one is used.
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, srcSchemaName);
			ps.setString(2, srcObjectName);
			ResultSet rs = ps.executeQuery();
			return TriggerPojo.getTriggerPojo(rs,8);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}


	/**
	 * Groups every non-partition relation by schema using Collectors.groupingBy. It returns the
	 * empty HashMap when the query gives no rows, so the result is never null.
	 */
	public Map<String, List<TableCommentPojo>> getInformation(Connection connection) {
		Map<String, List<TableCommentPojo>> res = new HashMap<>();

		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = connection.prepareStatement(QUERY_ALL_INFORMATION_LIST_SQL);
			rs = ps.executeQuery();
			List<TableCommentPojo> tableCommentPojo = TableCommentPojo.getTableCommentPojo(rs);
			if (CollectionUtil.isNotEmpty(tableCommentPojo)) {
				return tableCommentPojo.stream().collect(Collectors.groupingBy(TableCommentPojo::getTableSchema));
			}
		} catch (java.sql.SQLException e) {
			throw new RuntimeException(e);
		} finally {
			ConnectionUtils.close(rs, ps);
		}
		return res;
	}
	/**
	 * Keeps only rows whose type equals the TABLE nick name, so views drop out. Each remaining row
	 * is keyed by schema and table name concatenated with no separator, for example public plus
	 * orders gives publicorders. Collectors.toMap throws IllegalStateException if two rows produce
	 * the same key. With no rows at all it returns an immutable empty map.
	 */
	public Map<String, TableCommentPojo> getInformationRows(Connection connection) {

		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = connection.prepareStatement(QUERY_ALL_INFORMATION_LIST_SQL);
			rs = ps.executeQuery();
			List<TableCommentPojo> tableCommentPojo = TableCommentPojo.getTableCommentPojoRows(rs);
			if (CollectionUtil.isNotEmpty(tableCommentPojo)) {
				return tableCommentPojo.stream().filter(i -> BaseEnum.JobTmpType.TABLE.getNickName().equals(i.getTableType())).collect(Collectors.toMap(j -> j.getTableSchema() + j.getTableName(), Function.identity()));
			}
		} catch (java.sql.SQLException e) {
			throw new RuntimeException(e);
		} finally {
			ConnectionUtils.close(rs, ps);
		}
		return Collections.emptyMap();
	}

	/**
	 * Returns null, not an empty list, so a caller must check for null before iterating.
	 */
	@Override
	public List<ColumnMetaDataPojo> getTargetcolumnName(Connection connection, String destSchemaName, String destObjectName) {
		return null;
	}



/**
 * Finds the numeric columns of one table by building literal SQL: the names are embedded as string
 * literals with single quotes doubled, and the type list becomes 'integer','bigint',... in an IN
 * clause. The map goes from upper-cased name to the real name, for example AMOUNT to Amount, so
 * callers can match case-insensitively. Two names that differ only in case collapse into one key,
 * and the later row wins. SQLException is declared rather than wrapped.
 */
public Map<String, String> selectSrcBasicsCoulmn(Connection connSrc, String srcSchemaName, String srcObjectName) throws SQLException {
		List<String> type = Arrays.asList("integer", "bigint", "smallint", "double precision", "numeric", "real")
				.stream().map(s -> "'" + s + "'").collect(Collectors.toList());
		String inClause = String.join(",", type.stream().map(Object::toString).toArray(String[]::new));
		String souDDL = new StringBuffer().append("select COLUMN_NAME ")
				.append("from ")
				.append("INFORMATION_SCHEMA.COLUMNS ")
				.append(" WHERE TABLE_SCHEMA = '")
				.append(StringUtils.replace(srcSchemaName, "'", "''"))
				.append("' AND TABLE_NAME = '")
				.append(StringUtils.replace(srcObjectName, "'", "''"))
				.append("' AND DATA_TYPE IN ")
				.append("(").append(inClause).append(")")
				.append(";")
				.toString();
		Statement statement = null;
		ResultSet res = null;
		try {
		statement = connSrc.createStatement();
		statement.execute(souDDL);
		res = statement.getResultSet();
		Map<String, String> map = new HashMap<>();
		while (res.next()) {
			map.put(res.getString("COLUMN_NAME").toUpperCase(), res.getString("COLUMN_NAME"));
		}
		statement.close();
		return map;
		} finally {
			ConnectionUtils.close(res, statement);
		}
	}
	
	
	/**
	 * Returns only table names for one schema, with views included because
	 * information_schema.tables lists them too. The order is unspecified, and an unknown schema
	 * gives an empty list.
	 */
	public List<String> queryTableList(Connection connection, String schemaName){
		List<String> result = new ArrayList<>();
		try(PreparedStatement ps = connection.prepareStatement(QUERY_TABLE_LIST_SQL);){
			ps.setString(1,schemaName);
			try(ResultSet rs=ps.executeQuery()){
				while(rs.next()){
					String tableName = rs.getString("TABLE_NAME");
					result.add(tableName);
				}
			}

		}catch (SQLException e) {
			throw new RuntimeException(e);
		}
		return result;
	}

	/**
	 * tableNames must be non-empty or the "in ()" clause fails to parse. The query returns one row
	 * per indexed column. Expression index columns have 0 in indkey and so add no rows. Rows are
	 * sorted by schema, table, index and position in the index key, and groupingBy keeps that encounter
	 * order inside each index's list. Each index becomes one HoJobTmp whose source and destination
	 * DDL are the same text. Schema and table names are not set on these records, unlike
	 * assembleIndexBySchemaList.
	 */
	@Override
	public List<HoJobTmp> assembleIndex(Connection conn, String schema, List<String> tableNames) {
		List<HoJobTmp> jobTmpList = new ArrayList<>();
        String querySql = "  SELECT\n" +
                "    n.nspname AS tableSchema,\n" +
                "    t.relname AS tableName,\n" +
                "    c.relname AS indexName,\n" +
                "    a.attname AS columnName,\n" +
                "    i.indisunique AS isUnique,\n" +
                "    'BTREE' AS indexType,\n" +
                "    i.indisprimary AS isPrimary\n" +
                "FROM\n" +
                "    pg_class c\n" +
                "JOIN\n" +
                "    pg_index i ON c.oid = i.indexrelid\n" +
                "JOIN\n" +
                "    pg_class t ON i.indrelid = t.oid\n" +
                "JOIN\n" +
                "    pg_attribute a ON a.attrelid = t.oid AND a.attnum = ANY(i.indkey)\n" +
                "JOIN\n" +
                "    pg_namespace n ON n.oid = c.relnamespace\n" +
                "WHERE\n" +
                "    c.relkind = 'i'\n" +
                "   AND n.nspname = ? AND t.relname in (";
        StringBuilder inClause = new StringBuilder();
        for (int i = 0; i < tableNames.size(); i++) {
            if (i > 0) {
                inClause.append(", ");
            }
            inClause.append("?");
        }
        querySql += inClause.toString() + ") ORDER BY n.nspname,t.relname,c.relname,(SELECT min(k) FROM generate_series(0, i.indnatts - 1) k WHERE i.indkey[k] = a.attnum)";
		try (PreparedStatement statement = conn.prepareStatement(querySql)) {
			statement.setString(1, schema);
			for (int i = 0; i < tableNames.size(); i++) {
				statement.setString(i + 2, tableNames.get(i));
			}
			statement.setQueryTimeout(30);
			ResultSet resultSet = statement.executeQuery();
            List<ColumnIndexPojo> list = ColumnIndexPojo.getCulumnIndexPojo(resultSet, 1);
			Map<String, List<ColumnIndexPojo>> groupedByTableName = list.stream().collect(Collectors.groupingBy(ColumnIndexPojo::getTableName, Collectors.toList()));
            for (Map.Entry<String, List<ColumnIndexPojo>> entry : groupedByTableName.entrySet()) {
                String tableName = entry.getKey();
                List<ColumnIndexPojo> columns = entry.getValue();
                Map<String, List<ColumnIndexPojo>> groupedByIndexName = columns.stream().collect(Collectors.groupingBy(ColumnIndexPojo::getIndexName, Collectors.toList()));
                for (Map.Entry<String, List<ColumnIndexPojo>> stringListEntry : groupedByIndexName.entrySet()) {
                    List<ColumnIndexPojo> value = stringListEntry.getValue();
                    boolean isUnique = value.get(0).getIsUnique();
                    String index = getIndexDdl(value, schema, tableName);
                    // Skips an index whose rendered DDL is empty, which is how primary-key
                    // indexes, already dropped by getIndexDdl, are kept out of the job
                    // list.
                    if (ObjectUtil.isEmpty(index)){
                        continue;
                    }
                    HoJobTmp s = new HoJobTmp();
                    s.setType(isUnique ? BaseEnum.JobTmpType.UNIQUE_INDEXES.getCode() : BaseEnum.JobTmpType.INDEXES.getCode());
                    s.setSrcObjectNameSub(stringListEntry.getKey());
                    s.setSrcDdl(index);
                    s.setSrcField(JSONObject.toJSONString(value));
                    s.setDestObjectNameSub(stringListEntry.getKey());
                    s.setDestField(JSONObject.toJSONString(value));
                    s.setDestDdl(index);
                    s.setTag(true);
                    jobTmpList.add(s);
                }
            }
		} catch (SQLException e) {
		    throw new RuntimeException(e);
		}
		return jobTmpList;
	}

	/**
	 * Filters schemas and tables independently, so a listed table name matches in every listed
	 * schema, not only in a paired one. The placeholders are laid out as schemas first and tables
	 * next. With 2 schemas and 3 tables, the schemas bind at indexes 1 and 2 and the tables at 3,
	 * 4 and 5. Either list being empty leaves "in ()" and fails. Rows are sorted by position in
	 * the index key, so columns keep the index's key order.
	 */
	@Override
	public List<HoJobTmp> assembleIndexBySchemaList(Connection conn, List<String> shemaNameList, List<String> tableNameList) {
		List<HoJobTmp> jobTmpList = new ArrayList<>();
		StringBuilder sqlBuilder = new StringBuilder("SELECT\n" +
				"    n.nspname AS tableSchema,\n" +
				"    t.relname AS tableName,\n" +
				"    c.relname AS indexName,\n" +
				"    a.attname AS columnName,\n" +
				"    i.indisunique AS isUnique,\n" +
				"    'BTREE' AS indexType,\n" +
				"    i.indisprimary AS isPrimary\n" +
				"FROM\n" +
				"    pg_class c\n" +
				"JOIN\n" +
				"    pg_index i ON c.oid = i.indexrelid\n" +
				"JOIN\n" +
				"    pg_class t ON i.indrelid = t.oid\n" +
				"JOIN\n" +
				"    pg_attribute a ON a.attrelid = t.oid AND a.attnum = ANY(i.indkey)\n" +
				"JOIN\n" +
				"    pg_namespace n ON n.oid = c.relnamespace\n" +
				"WHERE\n" +
				"    c.relkind = 'i'\n" +
				"   AND n.nspname in (");
		StringBuilder inShemaName = new StringBuilder();
		for (int i = 0; i < shemaNameList.size(); i++) {
			if (i == 0) {
				inShemaName.append("?");
			} else {
				inShemaName.append(",?");
			}
		}
		StringBuilder inTableName = new StringBuilder();
		for (int i = 0; i < tableNameList.size(); i++) {
			if (i == 0) {
				inTableName.append("?");
			} else {
				inTableName.append(",?");
			}
		}
		String sql = sqlBuilder.append(inShemaName).append(") ")
				.append("AND t.relname in (").append(inTableName).append(")")
				.append(" ORDER BY n.nspname,t.relname,c.relname,(SELECT min(k) FROM generate_series(0, i.indnatts - 1) k WHERE i.indkey[k] = a.attnum)").toString();
		try (PreparedStatement statement = conn.prepareStatement(sql)) {
			for (int i = 0; i < shemaNameList.size(); i++) {
				statement.setString(i + 1, shemaNameList.get(i));
			}
			for (int i = 0; i < tableNameList.size(); i++) {
				statement.setString(i + shemaNameList.size() + 1, tableNameList.get(i));
			}
			statement.setQueryTimeout(30);
			ResultSet resultSet = statement.executeQuery();
			List<ColumnIndexPojo> pojoList = ColumnIndexPojo.getCulumnIndexPojo(resultSet, 1);
			// Grouping is nested schema, then table, then index, so each HoJobTmp carries its own
			// source schema and object name, which the single-schema variant leaves unset.
			Map<String, List<ColumnIndexPojo>> schemaNameMap = pojoList.stream().collect(Collectors.groupingBy(ColumnIndexPojo::getTableSchema, Collectors.toList()));
			for (Map.Entry<String, List<ColumnIndexPojo>> schemaNameEntry : schemaNameMap.entrySet()) {
				String schemaName = schemaNameEntry.getKey();
				List<ColumnIndexPojo> schemaPojoList = schemaNameEntry.getValue();
				Map<String, List<ColumnIndexPojo>> tableNameMap = schemaPojoList.stream().collect(Collectors.groupingBy(ColumnIndexPojo::getTableName, Collectors.toList()));
				for (Map.Entry<String, List<ColumnIndexPojo>> tableNameEntry : tableNameMap.entrySet()) {
					String tableName = tableNameEntry.getKey();
					List<ColumnIndexPojo> tablePojoList = tableNameEntry.getValue();
					Map<String, List<ColumnIndexPojo>> indexNameMap = tablePojoList.stream().collect(Collectors.groupingBy(ColumnIndexPojo::getIndexName, Collectors.toList()));
					for (Map.Entry<String, List<ColumnIndexPojo>> indexNameEntry : indexNameMap.entrySet()) {
						List<ColumnIndexPojo> value = indexNameEntry.getValue();
						Boolean isUnique = value.get(0).getIsUnique();
						String index = getIndexDdl(value, schemaName, tableName);
						if (ObjectUtil.isEmpty(index)) {
							continue;
						}
						HoJobTmp s = new HoJobTmp();
						s.setSrcSchemaName(schemaName);
						s.setSrcObjectName(tableName);
						s.setType(isUnique ? BaseEnum.JobTmpType.UNIQUE_INDEXES.getCode() : BaseEnum.JobTmpType.INDEXES.getCode());
						s.setSrcObjectNameSub(indexNameEntry.getKey());
						s.setSrcDdl(index);
						s.setSrcField(JSONObject.toJSONString(value));
						s.setDestObjectNameSub(indexNameEntry.getKey());
						s.setDestField(JSONObject.toJSONString(value));
						s.setDestDdl(index);
						s.setTag(true);
						jobTmpList.add(s);
					}
				}
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		return jobTmpList;
	}

	/**
	 * Reads partitions from the pg_partitions and pg_partition_columns views for one table. It
	 * returns an empty list when the table has none. Rows are ordered by partition table name.
	 */
	@Override
	public List<HoJobTmp> assemblePartition(Connection conn, String srcSchemaName, String srcObjectName) {
		List<HoJobTmp> jobTmpList = new ArrayList<>();
		List<TablePartitionPojo> partitionList = new ArrayList<>();
        String sql = "SELECT p.partitiontablename AS partition_table_name,p.partitiontype AS partition_type,p.partitionboundary AS partition_definition,p.partitionlevel as partitionlevel,pc.columnname AS partition_key_columns FROM pg_partitions p Left JOIN pg_partition_columns pc ON p.schemaname = pc.schemaname AND p.tablename = pc.tablename and p.partitionlevel = pc.partitionlevel WHERE p.schemaname = ? AND p.tablename = ? GROUP BY p.partitiontablename,p.partitiontype,p.partitionboundary,p.partitionlevel,pc.columnname ORDER BY p.partitiontablename;";
		try (PreparedStatement statement = conn.prepareStatement(sql)) {
			statement.setString(1, srcSchemaName);
			statement.setString(2, srcObjectName);
			statement.setQueryTimeout(30);
			ResultSet rs = statement.executeQuery();
			while (rs.next()) {
				TablePartitionPojo pojo = new TablePartitionPojo();
				pojo.setTableSchema(srcSchemaName);
				pojo.setTableName(srcObjectName);
				// A partitionlevel of 0 marks a first-level partition. Any deeper level is flagged
				// as a sub-partition and later becomes a SUBPARTITION record instead of PARTITION.
				if (rs.getInt("partitionlevel")==0){
					pojo.setSubPartition(false);
				}else {
					pojo.setSubPartition(true);
				}
				pojo.setPartitionName(rs.getString("partition_table_name"));
				pojo.setPartitionExpression(rs.getString("partition_key_columns"));
				pojo.setPartitionMethod(rs.getString("partition_type").toUpperCase());
				pojo.setPartitionDescription(rs.getString("partition_definition"));
				// A row of any level is dropped when its key column already appears on a
				// sub-partition kept earlier. For example, once one sub-partition keyed on region
				// is kept, every later row keyed on region is skipped, leaving one entry per
				// sub-partition key.
				List<String> expresList = partitionList.stream().filter(TablePartitionPojo::getSubPartition).map(TablePartitionPojo::getPartitionExpression).collect(Collectors.toList());
				if (!expresList.contains(pojo.getPartitionExpression())){
					partitionList.add(pojo);
				}
			}
		}   catch (Exception e){
			throw new RuntimeException(e);
		}
		if (CollectionUtil.isEmpty(partitionList)){
			return jobTmpList;
		}
		// Source and destination schema, object and sub-name are all copied from the source. The
		// partition pojo is serialised to JSON for both field slots, so the destination side
		// starts as an exact copy.
		partitionList.forEach(partition -> {
			HoJobTmp jobTmp = new HoJobTmp();
			jobTmp.setType(BaseEnum.JobTmpType.PARTITION.getCode());
			if (partition.getSubPartition()){
				jobTmp.setType(BaseEnum.JobTmpType.SUBPARTITION.getCode());
			}
			jobTmp.setSrcSchemaName(srcSchemaName);
			jobTmp.setSrcObjectName(srcObjectName);
			jobTmp.setSrcObjectNameSub(partition.getPartitionName());
			jobTmp.setDestSchemaName(srcSchemaName);
			jobTmp.setDestObjectName(srcObjectName);
			jobTmp.setDestObjectNameSub(partition.getPartitionName());
			jobTmp.setSrcField(JSONObject.toJSONString(partition));
			jobTmp.setDestField(JSONObject.toJSONString(partition));
			jobTmp.setTag(true);
			jobTmpList.add(jobTmp);
		});
		return jobTmpList;
	}

	/**
	 * Builds one partition description from three catalog lookups. The parent's oid gives the
	 * strategy, read from pg_partitioned_table.partstrat where h, r and l mean HASH, RANGE and
	 * LIST and anything else is Unknown. The child's oid gives its bound expression. The parent's
	 * oid gives the key columns, joined with commas. It returns null when the bound text already
	 * belongs to a sub-partition in partitionList.
	 */
	private TablePartitionPojo getPartitionInfo(Connection conn,List<TablePartitionPojo> partitionList,String shema, String tableName, long parentOid, long oid, String name, Boolean isSub) throws SQLException {

		List<String> tmpList = partitionList.stream().filter(TablePartitionPojo::getSubPartition).map(TablePartitionPojo::getPartitionDescription).collect(Collectors.toList());
		TablePartitionPojo tablePartitionPojo = new TablePartitionPojo();
		tablePartitionPojo.setSubPartition(isSub);
		tablePartitionPojo.setTableSchema(shema);
		tablePartitionPojo.setTableName(tableName);
		tablePartitionPojo.setPartitionName(name);
		String methodSql = "SELECT CASE WHEN ppp.partstrat = 'h' THEN 'HASH' WHEN ppp.partstrat = 'r' THEN 'RANGE' WHEN ppp.partstrat = 'l' THEN 'LIST' ELSE 'Unknown'  END AS partition_method FROM pg_class JOIN pg_catalog.pg_partitioned_table ppp on ppp.partrelid = oid WHERE oid = ?;";
		try (PreparedStatement methodStatement = conn.prepareStatement(methodSql)) {
			methodStatement.setLong(1, parentOid);
			methodStatement.setQueryTimeout(30);
			ResultSet rs = methodStatement.executeQuery();

			while (rs.next()) {
				tablePartitionPojo.setPartitionMethod(rs.getString("partition_method"));
			}
		}
		String descriptionSql = "SELECT pg_get_expr(relpartbound, oid) FROM pg_class WHERE oid = ?;";
		try (PreparedStatement descriptionStatement = conn.prepareStatement(descriptionSql)) {
			descriptionStatement.setLong(1, oid);
			descriptionStatement.setQueryTimeout(30);

			ResultSet rs = descriptionStatement.executeQuery();
			while (rs.next()) {
				// The unaliased function column is labelled pg_get_expr by the server, which is
				// why it is read by that name.
				String description = rs.getString("pg_get_expr");
				// Keeps only the text after the keyword VALUES. For example, FOR VALUES FROM (1)
				// TO (10) becomes FROM (1) TO (10), and that trimmed form is what is compared
				// against earlier sub-partitions. A DEFAULT bound has no VALUES and is kept as it is.
				description = description.contains("VALUES") ? description.substring(description.indexOf("VALUES") + 6).trim() : description.trim();
				if (tmpList.contains(description)){
					return null;
				}
				tablePartitionPojo.setPartitionDescription(description);
			}
		}
		String columnSql = "SELECT a.attname AS column_name, a.attnum AS column_num FROM pg_catalog.pg_attribute a JOIN pg_catalog.pg_class c ON a.attrelid = c.oid JOIN pg_catalog.pg_partitioned_table ppt ON ppt.partrelid = c.oid and a.attnum = ANY(ppt.partattrs) WHERE c.oid = ? AND a.attnum > 0;";
		try (PreparedStatement columnStatement = conn.prepareStatement(columnSql)) {
			columnStatement.setLong(1, parentOid);
			columnStatement.setQueryTimeout(30);
			ResultSet rs = columnStatement.executeQuery();
			List<String> columnList = new ArrayList<>();
			while (rs.next()) {
				columnList.add(rs.getString("column_name"));
			}
			tablePartitionPojo.setPartitionExpression(String.join(",", columnList));
		}
		return tablePartitionPojo;
	}

	/**
	 * Delegates to getIndexDdl. The connection is not used, because the DDL is built
	 * entirely from the given rows.
	 */
	public String getDDLByIndex(Connection conn, List<ColumnIndexPojo> columnIndexPojos,String schema, String tableName) {
		return getIndexDdl(columnIndexPojos,schema,tableName);
	}

	/**
	 * Public form of the static constraint renderer. The connection is ignored, and the rows must
	 * already carry resolved column names.
	 */
	public String getDDLByConstraintInfo(Connection conn, List<ConstraintPojo>  constraintPojos,String tableSchema,String tableName) {
		return getDDLByConstraintInfo(constraintPojos,tableSchema,tableName);
	}
	
	/**
	 * Renders CREATE TABLE "schema"."table" (...) from column rows. The schema is escaped by
	 * addQuotation, while the table name is only wrapped in quotes. Sequence jobs are indexed by
	 * source schema plus name so nextval defaults can be pointed at migrated sequences. toMap
	 * throws on two jobs with the same key. Each column's mapped type is also written back through
	 * setDestDataType, so the column pojos are modified as a side effect.
	 */
	public String getDDLByMetaData(List<ColumnMetaDataPojo> columnMetaDataPojo, String schema, String table, List<HoJobTmp> seqs){
		Map<String, HoJobTmp> seqMap = new HashMap<>();
		if (CollectionUtil.isNotEmpty(seqs)) {
			seqMap = seqs.stream().collect(Collectors.toMap(i1 -> i1.getSrcSchemaName() + i1.getSrcObjectName(), Function.identity()));
		}
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE");
		sb.append(String.format(" %s.\"%s\" ",addQuotation(schema),table));
		sb.append("(");
		List<String> tmpColumnList = new ArrayList<>();
		String regex = "nextval\\('([^']+)'::regclass\\)";
		String retval = "";
        for (int i = 0; i < columnMetaDataPojo.size(); i++) {
			 boolean isNum=false;
			ColumnMetaDataPojo c = columnMetaDataPojo.get(i);
			// A repeated column name is skipped so it is emitted only once. The first row for a
			// name wins, and the separator still depends on the loop index, so later columns keep
			// their leading comma.
			if (tmpColumnList.contains(c.getColumnName())){
				continue;
			}
			tmpColumnList.add(c.getColumnName());
			if (i>0){
				retval += ", ";
			}else {
				retval += " ";
			}
            // Each column starts with its quoted name, followed by the type chosen below, then NOT
            // NULL, default and comment in that fixed order.
            retval += " \"" + c.getColumnName() + "\"  ";
			String columnDataType = "";
			// A null data type would throw NullPointerException from the switch. Types not listed
			// fall through to the default branch, which copies the source type text and leaves the
			// destination type empty.
			switch (c.getDataType()) {
				case "char":
				case "character":
					retval+=("char");
					columnDataType = "char";
					if (StringUtils.isNotBlank(c.getCharacterMaximumLength())) {
						retval+=("(" + c.getCharacterMaximumLength() + ")");
					}
					break;
				case "xml":
				case "json":
				// xml, json and text all become varchar, with a length only when
				// information_schema reported a maximum length, which for text is normally blank.
				case "text":
				case "varchar":
				case "character varying":
					retval+=("varchar");
					columnDataType = "varchar";
					if (StringUtils.isNotBlank(c.getCharacterMaximumLength())) {
						retval+=("(" + c.getCharacterMaximumLength() + ")");
					}
					break;
				case "smallint":
					retval += ("smallint");
					columnDataType = "smallint";
					isNum=true;
					break;
				case "int":
				case "integer":
					retval+=("int");
					columnDataType = "int";
					isNum=true;
					break;
				case "bigint":
					retval+=("bigint");
					columnDataType = "bigint";
					isNum=true;
					break;
				case "float":
				case "real":
					retval+=("float");
					columnDataType = "float";
					isNum=true;
					break;
				case "double":
				case "double precision":
					retval+=("double");
					columnDataType = "double";
					isNum=true;
					break;
				case "numeric":
					retval += ("numeric");
					columnDataType = "numeric";
					// Precision is capped at 38 while the scale is copied unchanged. For example,
					// precision 50 and scale 4 give numeric(38,4), and 10 and 2 give
					// numeric(10,2). A blank precision emits plain numeric.
					if (StringUtils.isNotBlank(c.getNumericPrecision())) {
						retval += ("(");
						if (Integer.parseInt(c.getNumericPrecision()) >= 38) {
							retval += ("38");
						} else {
							retval += (c.getNumericPrecision());
						}
						retval += ("," + c.getNumericScale() + ")");
					}
					isNum=true;
					break;
				case "date":
					retval += ("date");
					columnDataType = "date";
					break;
				case "time":
				case "time without time zone":
					retval += ("time");
					columnDataType = "time";
					break;
				case "timestamp":
				case "timestamp without time zone":
					retval += ("timestamp");
					columnDataType = "timestamp";
					break;
				case "time with time zone":
					retval+=("time with time zone");
					columnDataType = "time with time zone";
					break;
				case "datetime with time zone":
				case "timestamp with time zone":
					// Both datetime with time zone and timestamp with time zone are written as
					// datetime with time zone.
					retval+=("datetime with time zone");
					columnDataType = "datetime with time zone";
					break;
				case "clob":
					retval+=("clob");
					columnDataType = "clob";
					break;
				case "binary":
				case "bytea":
					retval+=("binary");
					columnDataType = "binary";
					break;
				case "boolean":
					retval+=("boolean");
					columnDataType = "boolean";
					break;
				case "guid":
				case "uuid":
					retval+=("guid");
					columnDataType = "guid";
					break;
				case "interval":
					// The interval qualifier, for example DAY TO SECOND, is lower-cased and
					// appended, giving interval day to second. Without one, plain interval is
					// written.
					if (StringUtils.isNotBlank(c.getIntervalType())) {
						retval+=("interval " + c.getIntervalType().toLowerCase());
						columnDataType = "interval " + c.getIntervalType().toLowerCase();
						break;
					}
					retval+=("interval");
					columnDataType = "interval";
					break;
				case "geometry":
					retval+=("geometry");
					columnDataType = "geometry";
					// Here precision and scale hold the spatial subtype and SRID set by
					// getColunmInfo. A POINT column with SRID 100 becomes geometry(POINT,100),
					// while the generic GEOMETRY subtype emits bare geometry.
					if (!"GEOMETRY".equals(c.getNumericPrecision())) {
						retval+=("(");
						retval+=(c.getNumericPrecision());
						retval+=("," + c.getNumericScale() + ")");
					}
					break;
				case "geography":
					retval+=("geography");
					columnDataType = "geography";
					// Same rule for geography, with the generic case tested against the spelling
					// Geometry.
					if (!"Geometry".equals(c.getNumericPrecision())) {
						retval+=("(");
						retval+=(c.getNumericPrecision());
						retval+=("," + c.getNumericScale() + ")");
					}
					break;
				case "bit":
					// A one-bit or unsized bit column is written as boolean, and wider bit columns
					// stay bit.
					if ("1".equals(c.getCharacterMaximumLength()) || c.getCharacterMaximumLength()==null) {
						retval+=("boolean");
						columnDataType = "boolean";
						break;
					}
					retval+=("bit");
					columnDataType = "bit";
					break;
				default:
					 retval += c.getDataType();
					break;
			}
			c.setDestDataType(columnDataType);
			// information_schema reports is_nullable as YES or NO, and only NO adds the NOT NULL
			// clause.
			if ("NO".equals(c.getIsNullable())) {
				retval+=(" not null");
			}
			if (StringUtils.isNotBlank(c.getColumnDefault())) {
				// When addMarks is true the default is always quoted as a string literal, ahead of
				// every other rule.
				if (c.getAddMarks() != null && c.getAddMarks()) {
					retval+=(" default '" + c.getColumnDefault() + "' ");
				}else if (!c.getColumnDefault().toLowerCase().contains("nextval")){
						// These function-style defaults are flagged like numbers so they are
						// emitted unquoted, for example default CURRENT_TIMESTAMP instead of
						// default 'CURRENT_TIMESTAMP'.
						if ("CURRENT_TIMESTAMP".equalsIgnoreCase(c.getColumnDefault()) ||
								"CURRENT_DATE".equalsIgnoreCase(c.getColumnDefault())||
								"CURRENT_DATETIME".equalsIgnoreCase(c.getColumnDefault()) ||
								"NOW()".equalsIgnoreCase(c.getColumnDefault())){
							isNum=true;
						}
					if (!c.getColumnDefault().matches(regex)) {
						// Numeric and function defaults go out raw. A bit default becomes 1 for
						// '1' or '1'::"bit" and 0 for anything else. A default containing
						// CURRENT_TIMESTAMP is normalised to that word. A default already holding
						// a quote, such as 'abc'::character varying, is kept as written. Any other
						// text is wrapped in single quotes.
						if (isNum) {
							retval+=(" default " + c.getColumnDefault());
						} else if ("bit".equals(c.getDataType())) {
							String def = "'1'::\"bit\"";
							if ("'1'".equals(c.getColumnDefault()) || def.equals(c.getColumnDefault())) {
								retval+=(" default 1");
							} else {
								retval+=(" default 0");
							}
						} else if (c.getColumnDefault().contains("CURRENT_TIMESTAMP")) {
							retval+=(" default CURRENT_TIMESTAMP");
						} else if (c.getColumnDefault().contains("'")){
							retval+=(" default " + c.getColumnDefault());
						} else {
							retval+=(" default '" + c.getColumnDefault() + "' ");
						}
					}
				} else if (StringUtils.isNotBlank(c.getSeqName()) && StringUtils.isNotBlank(c.getSeqSchema())) {
					//序列是否在迁移sequences
					HoJobTmp hoJobTmp = seqMap.get(c.getSeqSchema() + c.getSeqName());
					if (ObjectUtil.isNotEmpty(hoJobTmp)) {
						retval+=(" default \"" + hoJobTmp.getDestSchemaName() + "\".\"" + hoJobTmp.getDestObjectName() + "\".NEXTVAL");
					}
				}
			}
			if(StringUtils.isNotBlank(c.getColumnComment())){
				// A comment that contains a quote has each quote doubled inside a single pair, and
				// one without a quote is written in a single pair as it is.
				if (c.getColumnComment().contains("'")) {
					retval += " comment '" + c.getColumnComment().replace("'", "''") + "'";
				}else {
					retval += " comment '" + c.getColumnComment() + "'";
				}
			}
		}
		sb.append(retval);
		sb.append(");");
		return DDLFormatterUtils.format(sb.toString());
	}

	/**
	 * Collects primary-key and unique rows first and check rows second, one row per column, into a
	 * single list. Foreign keys are not collected here. The checked SQLException from either
	 * helper is rethrown as RuntimeException.
	 */
	public List<ConstraintPojo> getALLConstraintInfo(Connection connection, String srcSchemaName, String srcObjectName) {
		List<ConstraintPojo> constraintList = new ArrayList<>();
		try {
			List<ConstraintPojo> primaryAndUniqueKeys = getPrimaryAndUniqueKeysForPG(connection, srcSchemaName, srcObjectName);
			constraintList.addAll(primaryAndUniqueKeys);
			List<ConstraintPojo> checkConstraints = getCheckConstraints4Constraint(connection, srcSchemaName, srcObjectName);
			constraintList.addAll(checkConstraints);
			return constraintList;
		} catch (java.sql.SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public List<BigDecimal> selectCompareValue(String srcBasicsCoulmn, Connection connSrc, String srcSchemaName, String srcObjectName) {
		// Builds MAX, AVG rounded to 2 places and MIN over one quoted column of one quoted table,
		// in that column order.
		String ddl = new StringBuffer().append("select  ")
				.append("MAX(").append(addQuotation(srcBasicsCoulmn)).append("),")
				.append("ROUND(AVG(").append(addQuotation(srcBasicsCoulmn)).append("),2), ")
				.append("MIN(").append(addQuotation(srcBasicsCoulmn)).append(") ")
				.append("FROM ")
				.append(addQuotation(srcSchemaName)).append(".").append(addQuotation(srcObjectName))
				.toString();
		Statement statement = null;
		ResultSet res = null;
		try {
			statement = connSrc.createStatement();
			statement.execute(ddl);
			res = statement.getResultSet();
			List<BigDecimal> resultList = new ArrayList<>();
			ResultSetMetaData metaData = res.getMetaData();
			int columnCount = metaData.getColumnCount();
			while (res.next()) {
				for (int i = 1; i <= columnCount; i++) {
					// Each value is scaled to 2 decimals with HALF_UP, so a maximum of 10.005
					// becomes 10.01 and an average of 3 becomes 3.00. On an empty table or an
					// all-null column the aggregates are NULL, getBigDecimal returns null, and that
					// null is added unscaled.
					BigDecimal value = res.getBigDecimal(i);
					resultList.add(value == null ? null : value.setScale(2, BigDecimal.ROUND_HALF_UP));
				}
			}
			return resultList;
		} catch (java.sql.SQLException e) {
			throw new RuntimeException(e);
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (java.sql.SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public Long countExecutor(Connection connSrc, String srcSchemaName, String srcObjectName) {
		// count(*) always yields one row, so the null return is reached only if the driver gives
		// no row. The count is read as a long.
		String sql = "SELECT count(*) from " + addQuotation(srcSchemaName)+"."+addQuotation(srcObjectName);
		try (PreparedStatement statement = connSrc.prepareStatement(sql)) {
			ResultSet resultSet = statement.executeQuery();
			if (resultSet.next()) {
				return resultSet.getLong(1);
			}
			return null;
		} catch (java.sql.SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public List<HoJobTmp> getConstraintBySchemaList(Connection conn, List<String> shemaNameList, List<String> tableNameList) {
		List<HoJobTmp> jobTmpList = new ArrayList<>();
		// Schema and table names are embedded as literals with single quotes doubled, for example
		// o'brien becomes 'o''brien'. An empty list leaves "in ()" and the query fails.
		String queryTableSchema = shemaNameList.stream().map(name -> "'" + StringUtils.replace(name, "'", "''") + "'").collect(Collectors.joining(","));
		String queryTableName = tableNameList.stream().map(name -> "'" + StringUtils.replace(name, "'", "''") + "'").collect(Collectors.joining(","));
		// Unlike the single-table query, the schema column is aliased schemaName, which
		// ConstraintPojo.getConstraintPojo has to populate for the getSchemaName grouping below to
		// work.
		String SELECT_CONSTRAINT_SQL = "select distinct pco.conname as constraintName,  \n" +
				"                    pn.nspname as schemaName,  \n" +
				"                    rpn.nspname as referencedTableSchema,  \n" +
				"                    pc.relname AS tableName,  \n" +
				"                    rpc.relname AS referencedTableName,  \n" +
				"                    CASE pco.contype WHEN 'p' THEN 'PRIMARY KEY' WHEN 'u' THEN 'UNIQUE' WHEN 'c' THEN 'CHECK' WHEN 'f' THEN 'FOREIGN KEY' ELSE null END AS constraintType,  \n" +
				"                    '' AS autoIncrement,  \n" +
				"                    CASE pco.confupdtype WHEN 'a' THEN 'NO ACTION' WHEN 'r' THEN 'RESTRICT' WHEN 'c' THEN 'CASCADE' WHEN 'n' THEN 'SET NULL' WHEN 'd' THEN 'SET DEFAULT' ELSE null END AS updateRule,  \n" +
				"                    CASE pco.confdeltype WHEN 'a' THEN 'NO ACTION' WHEN 'r' THEN 'RESTRICT' WHEN 'c' THEN 'CASCADE' WHEN 'n' THEN 'SET NULL' WHEN 'd' THEN 'SET DEFAULT' ELSE null END AS deleteRule,  \n" +
				"                    pg_get_constraintdef(pco.oid) AS checkWhere,  \n" +
				"                    pco.conkey as columnKey,  \n" +
				"                    pco.confkey as referencedColumnKey\n" +
				"                    from pg_constraint pco  \n" +
				"                    left join pg_constraint rpco on pco.confrelid= rpco.conrelid and pco.confkey=rpco.conkey  \n" +
				"                    left join pg_namespace pn on pco.connamespace =pn.oid  \n" +
				"                    left join pg_namespace rpn on rpco.connamespace =rpn.oid  \n" +
				"                    left join pg_class pc on pco.conrelid=pc.oid and pn.oid=pc.relnamespace  \n" +
				"                    left join pg_class rpc on pco.confrelid=rpc.oid and rpn.oid=rpc.relnamespace  \n" +
				"                    where  pn.nspname in (" + queryTableSchema + ") and pc.relname in (" + queryTableName + ")";

		try (PreparedStatement statement = conn.prepareStatement(SELECT_CONSTRAINT_SQL)) {
			ResultSet resultSet = statement.executeQuery();
			List<ConstraintPojo> pojoList = ConstraintPojo.getConstraintPojo(resultSet, 7);
			Map<String, List<ConstraintPojo>> schemaNameMap = pojoList.stream().collect(Collectors.groupingBy(ConstraintPojo::getSchemaName, Collectors.toList()));
			for (Map.Entry<String, List<ConstraintPojo>> schemaNameEntry : schemaNameMap.entrySet()) {
				String schemaName = schemaNameEntry.getKey();
				List<ConstraintPojo> schemaPojoList = schemaNameEntry.getValue();
				Map<String, List<ConstraintPojo>> tableNameMap = schemaPojoList.stream().collect(Collectors.groupingBy(ConstraintPojo::getTableName, Collectors.toList()));
				for (Map.Entry<String, List<ConstraintPojo>> tableNameEntry : tableNameMap.entrySet()) {
					String tableName = tableNameEntry.getKey();
					List<ConstraintPojo> tablePojoList = tableNameEntry.getValue();
					Map<String, List<ConstraintPojo>> constraintNameMap = tablePojoList.stream().collect(Collectors.groupingBy(ConstraintPojo::getConstraintName, Collectors.toList()));
					for (Map.Entry<String, List<ConstraintPojo>> constraintNameEntry : constraintNameMap.entrySet()) {
						String constraintName = constraintNameEntry.getKey();
						List<ConstraintPojo> value = constraintNameEntry.getValue();
						// Column positions are turned into names before rendering, and referenced
						// positions are resolved only when the constraint has them, that is for
						// foreign keys. Without this step the DDL would hold null column names.
						value = resolveColumnNames(conn, value);
						String constraintType = value.get(0).getConstraintType();
						String constraintDDl = getDDLByConstraintInfo(value, schemaName, tableName);
						if (ObjectUtil.isEmpty(constraintDDl)) {
							continue;
						}
						HoJobTmp s = new HoJobTmp();
						s.setSrcSchemaName(schemaName);
						s.setSrcObjectName(tableName);
						// The record type comes from the constraint's text type through
						// getCodeByNickName. A constraint whose DDL rendered empty, such as
						// UNIQUE, has already been skipped above.
						s.setType(BaseEnum.JobTmpType.getCodeByNickName(constraintType));
						s.setSrcObjectNameSub(constraintName);
						s.setSrcDdl(constraintDDl);
						s.setSrcField(JSONObject.toJSONString(value));
						s.setDestObjectNameSub(constraintName);
						s.setDestField(JSONObject.toJSONString(value));
						s.setDestDdl(constraintDDl);
						s.setTag(true);
						jobTmpList.add(s);
					}
				}
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		return jobTmpList;
	}

	@Override
	public List<TotalInfo> getConstraintAndIndexTotalList(Connection connection, List<String> shemaNameList, List<String> tableNameList) {
		// Returns an immutable empty list without querying.
		return Collections.emptyList();
	}

	@Override
	public Object checkPermission(Connection connection, Integer type) {
		// Returns a fresh BaseUserPermission without querying, whatever the type argument is.
		return new BaseUserPermission();
	}

	@Override
	public int getTableCount(Connection connection) {
		// Returns a fixed 0 without querying. The partition, view, trigger, procedure, function,
		// index, constraint and event counts below do the same.
		return 0;
	}

	@Override
	public int getTablePartitionCount(Connection connection) {
		return 0;
	}

	@Override
	public int getViewCount(Connection connection) {
		return 0;
	}

	@Override
	public int getTriggerCount(Connection connection) {
		return 0;
	}

	@Override
	public int getProcedureCount(Connection connection) {
		return 0;
	}

	@Override
	public int getFunctionCount(Connection connection) {
		return 0;
	}

	@Override
	public int getIndexCount(Connection connection) {
		return 0;
	}

	@Override
	public int getConstraintCount(Connection connection) {
		return 0;
	}

	@Override
	public int getEventCount(Connection connection) {
		return 0;
	}

	@Override
	public String getTableSpaceSize(Connection connection) {
		// Returns an empty string without querying. selectSrcDDL below returns an empty string in
		// the same way.
		return "";
	}

	@Override
	public String selectSrcDDL(Connection conn, String srcSchemaName, String srcObjectName, Integer type) {
		return "";
	}

	/**
	 * Runs the caller's SQL text exactly as given, with no parameters bound, and a timeout of 30
	 * seconds. When type is 1 the query is executed but its rows are not read, so the call only
	 * checks that the statement runs. Otherwise each row becomes a LinkedHashMap in select-list
	 * order. Two columns with the same lower-cased label share one key, and the later value
	 * overwrites the earlier one.
	 */
	@Override
	public List<Map<String, Object>> selectValue(Connection conn, String sql, Integer type) {
		try (PreparedStatement statement = conn.prepareStatement(sql)) {
			// 用于存储查询结果的列表，每个元素代表一行数据（用Map表示，键为列名，值为对应单元格的值）
			List<Map<String, Object>> rows = new ArrayList<>();
			statement.setQueryTimeout(30);
			ResultSet resultSet = statement.executeQuery();
			if (type == 1) {
				// 若不需要处理详细结果，直接返回空列表
				return rows;
			}
			ResultSetMetaData md = resultSet.getMetaData();
			int count = md.getColumnCount();
			while (resultSet.next()) {
				// 每次循环创建新的Map，用于存储当前行数据
				Map<String, Object> row = new LinkedHashMap<>(count);
				for (int i = 1; i <= count; i++) {
					String colName = md.getColumnLabel(i).toLowerCase();
					Object value = null;
					// Large binary and text values are replaced by a fixed marker string, chosen
					// from the driver's upper-cased type name, so a text column shows TEXT Data.
					// Types not listed, bytea included, are returned through getObject.
					switch (md.getColumnTypeName(i).toUpperCase()) {
						case "BINARY":
							value = "BINARY Data";
							break;
						case "VARBINARY":
							value = "VARBINARY Data";
							break;
						case "TINYBLOB":
							value = "TINYBLOB Data";
							break;
						case "BLOB":
							value = "BLOB Data";
							break;
						case "LONGBLOB":
							value = "LONGBLOB Data";
							break;
						case "TINYTEXT":
							value = "TINYTEXT Data";
							break;
						case "MEDIUMTEXT":
							value = "MEDIUMTEXT Data";
							break;
						case "TEXT":
							value = "TEXT Data";
							break;
						case "LONGTEXT":
							value = "LONGTEXT Data";
							break;
						default:
							value = resultSet.getObject(i);
					}

					row.put(colName, value);
					// 将每一列的列名和对应的值添加到Map中，用于后续展示时区分不同列
				}
				// 将当前行数据（即当前Map）添加到整个结果列表中
				rows.add(row);
			}
			return rows;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Integer getSqlExecuteRow(Connection conn, String sql) {
		try (PreparedStatement statement = conn.prepareStatement(sql)) {
			statement.setQueryTimeout(30);
			ResultSet resultSet = statement.executeQuery();
			// Reads the first column of the first row as an int and returns 0 when the query
			// yields no rows.
			return resultSet.next() ? resultSet.getInt(1) : 0;
		} catch (SQLException e) {
		    throw new RuntimeException(e);
		}
	}

	@Override
	public List<ResolvedPermission> queryRawPrivileges(Connection connection, int userOrRoleId, int dbId) {
		// Returns an immutable empty list without querying. The object-info, user, role and
		// database-id methods below likewise return empty values or 0.
		return Collections.emptyList();
	}

	@Override
	public Map<Integer, ObjectInfo> queryObjectInfos(Connection connection, List<Integer> objectIds, int dbId) {
		return Collections.emptyMap();
	}

	@Override
	public List<SysUsers> getUserAndRole(Connection connection, int dbId) {
		return Collections.emptyList();
	}

	@Override
	public List<SysRoleMembers> getUserRoles(Connection connection, int dbId) {
		return Collections.emptyList();
	}

	@Override
	public int getDbId(Connection connection, String dbName) {
		return 0;
	}

	/**
	 * Gives each key position its own row, so a multi-column key yields one row per column, and
	 * resolves each row's names through queryColumnName.
	 */
	private List<ConstraintPojo> resolveColumnNames(Connection conn, List<ConstraintPojo> rows) {
		List<ConstraintPojo> res = new ArrayList<>();
		for (ConstraintPojo row : rows) {
			List<Integer> keys = row.getColumnKey();
			List<Integer> refKeys = row.getReferencedColumnKey();
			if (CollectionUtil.isEmpty(keys)) {
				res.add(row);
				continue;
			}
			for (int k = 0; k < keys.size(); k++) {
				ConstraintPojo pojo = k == 0 ? row : JSON.parseObject(JSON.toJSONString(row), ConstraintPojo.class);
				queryColumnName(conn, pojo, row.getSchemaName(), row.getTableName(), keys.subList(k, k + 1), false);
				if (CollectionUtil.isNotEmpty(refKeys) && k < refKeys.size()) {
					queryColumnName(conn, pojo, row.getReferencedTableSchema(), row.getReferencedTableName(), refKeys.subList(k, k + 1), true);
				}
				res.add(pojo);
			}
		}
		return res;
	}

	/**
	 * Runs one lookup per position against information_schema.columns by ordinal_position, with a
	 * fresh statement each time. Every hit writes into the same pojo fields, so after the loop
	 * they hold the name for the last position in the list. A failed lookup is logged and skipped
	 * rather than thrown, and it leaves the name fields as they were.
	 */
	private void queryColumnName(Connection conn, ConstraintPojo pojo, String schemaName, String tableName, List<Integer> columnPositions, Boolean isReferenced) {
		String QUERY_COLUMN_NAME_SQL = " SELECT column_name FROM information_schema.columns isc WHERE isc.table_schema =?  and isc.table_name =? and isc.ordinal_position =?";
		for (Integer position : columnPositions) {
			try (PreparedStatement prepared = conn.prepareStatement(QUERY_COLUMN_NAME_SQL)) {
				prepared.setString(1, schemaName);
				prepared.setString(2, tableName);
				prepared.setInt(3, position);
				try (ResultSet rs = prepared.executeQuery()) {
					while (rs.next()) {
						String columnName = rs.getString("column_name");
						if (isReferenced) {
							pojo.setReferencedColumnName(columnName);
							pojo.setBaseReferencedColumnName(columnName);
						} else {
							pojo.setColumnName(columnName);
							pojo.setBaseColumnName(columnName);
						}
					}
				}
			} catch (SQLException e) {
				log.error("Error querying column name: {}", e.getMessage(), e);
			}
		}
	}
	/**
	 * Handles one table: the table name is bound first and the schema second. Rows are grouped by
	 * constraint name in a HashMap, column positions are resolved through queryColumnName, and
	 * each rendered constraint becomes one HoJobTmp. Schema and table names are not set on these
	 * records, and an empty result gives an empty list.
	 */
	@Override
public List<HoJobTmp> getConstraintInfo(Connection conn, String tableSchema, String tableName) {
	List<HoJobTmp> jobTmpList = new ArrayList<>();
	try (PreparedStatement statement = conn.prepareStatement(" select distinct pco.conname as constraintName,  \n" +
			"                    pn.nspname as tableSchema,  \n" +
			"                    rpn.nspname as referencedTableSchema,  \n" +
			"                    pc.relname AS tableName,  \n" +
			"                    rpc.relname AS referencedTableName,  \n" +
			"                    CASE pco.contype WHEN 'p' THEN 'PRIMARY KEY' WHEN 'u' THEN 'UNIQUE' WHEN 'c' THEN 'CHECK' WHEN 'f' THEN 'FOREIGN KEY' ELSE null END AS constraintType,  \n" +
			"                    '' AS autoIncrement,  \n" +
			"                    CASE pco.confupdtype WHEN 'a' THEN 'NO ACTION' WHEN 'r' THEN 'RESTRICT' WHEN 'c' THEN 'CASCADE' WHEN 'n' THEN 'SET NULL' WHEN 'd' THEN 'SET DEFAULT' ELSE null END AS updateRule,  \n" +
			"                    CASE pco.confdeltype WHEN 'a' THEN 'NO ACTION' WHEN 'r' THEN 'RESTRICT' WHEN 'c' THEN 'CASCADE' WHEN 'n' THEN 'SET NULL' WHEN 'd' THEN 'SET DEFAULT' ELSE null END AS deleteRule,  \n" +
			"                    pg_get_constraintdef(pco.oid) AS checkWhere,  \n" +
			"                    pco.conkey as columnKey,  \n" +
			"                    pco.confkey as referencedColumnKey \n" +
			"                    from pg_constraint pco  \n" +
			"                    left join pg_constraint rpco on pco.confrelid= rpco.conrelid and pco.confkey=rpco.conkey  \n" +
			"                    left join pg_namespace pn on pco.connamespace =pn.oid  \n" +
			"                    left join pg_namespace rpn on rpco.connamespace =rpn.oid  \n" +
			"                    left join pg_class pc on pco.conrelid=pc.oid and pn.oid=pc.relnamespace  \n" +
			"                    left join pg_class rpc on pco.confrelid=rpc.oid and rpn.oid=rpc.relnamespace  \n" +
			"                    where pc.relname = ? and  pn.nspname =?")) {
        statement.setString(1, tableName);
        statement.setString(2, tableSchema);
		statement.setQueryTimeout(30);
		ResultSet resultSet = statement.executeQuery();
		List<ConstraintPojo> constraintList = ConstraintPojo.getConstraintPojo(resultSet,7);
		if (CollectionUtil.isNotEmpty(constraintList)) {
			Map<String, List<ConstraintPojo>> collect = constraintList.stream().collect(Collectors.groupingBy(ConstraintPojo::getConstraintName));
			for (Map.Entry<String, List<ConstraintPojo>> entry : collect.entrySet()) {
				String constraintName = entry.getKey();
				List<ConstraintPojo> value = entry.getValue();
                value = resolveColumnNames(conn, value);
                String constraintType = value.get(0).getConstraintType();
				String constraintDDl = getDDLByConstraintInfo(value, tableSchema, tableName);
				if (ObjectUtil.isEmpty(constraintDDl)) {
					continue;
				}
				HoJobTmp s = new HoJobTmp();
				s.setType(BaseEnum.JobTmpType.getCodeByNickName(constraintType));
				s.setSrcObjectNameSub(constraintName);
				s.setSrcDdl(constraintDDl);
				s.setSrcField(JSONObject.toJSONString(value));
				s.setDestObjectNameSub(constraintName);
				s.setDestField(JSONObject.toJSONString(value));
				s.setDestDdl(constraintDDl);
				s.setTag(true);
				jobTmpList.add(s);
			}
		}
	} catch (java.sql.SQLException e) {
		throw new RuntimeException(e);
	}
	return jobTmpList;
}

    /**
     * Returns one row per column of each primary-key or unique constraint, ordered by position
     * in the key. key_column_usage and columns are joined on schema as
     * well as name, so same-named tables elsewhere do not mix in. Failures are rethrown as
     * SQLException with a fixed message.
     */
    private List<ConstraintPojo> getPrimaryAndUniqueKeysForPG(Connection conn, String schemaName, String tableName) throws SQLException {
        String query = "SELECT " +
                "    tc.constraint_name, " +
                "    tc.constraint_type, " +
                "    kcu.column_name, " +
                "    c.data_type AS column_data_type, " +
                "    tc.table_schema AS schema_name, " +
                "    tc.table_name " +
                "FROM " +
                "    information_schema.table_constraints tc " +
                "JOIN " +
                "    information_schema.key_column_usage kcu " +
                "    ON tc.constraint_name = kcu.constraint_name " +
                "    and tc.table_schema =  kcu.table_schema " +
                "JOIN " +
                "    information_schema.columns c " +
                "    ON kcu.table_name = c.table_name " +
                "    AND kcu.column_name = c.column_name " +
                "    and kcu.table_schema = c.table_schema " +
                "WHERE " +
                "    tc.table_schema = ? " +
                "    AND tc.constraint_type IN ('PRIMARY KEY', 'UNIQUE') " +
                "    AND tc.table_name = ? " +
                "ORDER BY kcu.ordinal_position";
        List<ConstraintPojo> constraints = new ArrayList<>();
		try (PreparedStatement ps = conn.prepareStatement(query)) {
            ps.setString(1, schemaName);
            ps.setString(2, tableName);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                ConstraintPojo constraintPojo = new ConstraintPojo();
                constraintPojo.setConstraintName(rs.getString("constraint_name"));
                constraintPojo.setConstraintType(rs.getString("constraint_type"));
                constraintPojo.setColumnName(rs.getString("column_name"));
                constraintPojo.setBaseColumnName(rs.getString("column_name"));
                constraintPojo.setDataType(rs.getString("column_data_type"));
                constraints.add(constraintPojo);
            }
		} catch (SQLException e) {
			throw new SQLException("主键或唯一约束查询失败", e);
		}
		return constraints;
	}

/**
 * Loads the table's columns through getColunmInfo first, which is one more query and possibly the
 * spatial lookups. The table is matched by relation name through pg_class.
 */
private List<ConstraintPojo> getCheckConstraints4Constraint(Connection conn, String schemaName, String tableName) throws SQLException {
	String query = "   SELECT \n" +
			"    conname AS constraint_name,   \n" +
			"    pg_get_constraintdef(oid) AS check_expression  \n" +
			"FROM \n" +
			"    pg_constraint\n" +
			"WHERE \n" +
			"    contype = 'c'  \n" +
			"    AND connamespace = (\n" +
			"        SELECT oid \n" +
			"        FROM pg_namespace \n" +
			"        WHERE nspname = ? \n" +
			"    )\n" +
			"    AND conrelid IN (SELECT oid FROM pg_class WHERE relname = ?);\n" +
			"";
	List<ConstraintPojo> constraints = new ArrayList<>();
	List<ColumnMetaDataPojo> columNameList = getColunmInfo(conn, schemaName, tableName);
	try (PreparedStatement ps = conn.prepareStatement(query)) {
		ps.setString(1, schemaName);
		ps.setString(2, tableName);
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			String define = rs.getString("check_expression");
			String constraintName = rs.getString("constraint_name");
			// one constraint entry per column referenced in the check expression
			for (ColumnMetaDataPojo columNamePojo : columNameList) {
				String columnName = columNamePojo.getColumnName();
				// Matching is plain substring containment on the definition text, and each
				// matching column gets its own CHECK row carrying the whole expression.
				if (define.contains(columnName)) {
					ConstraintPojo newConstraintPojo = new ConstraintPojo();
					newConstraintPojo.setColumnName(columnName);
					newConstraintPojo.setBaseColumnName(columnName);
					newConstraintPojo.setCheckWhere(define);
					newConstraintPojo.setConstraintName(constraintName);
					newConstraintPojo.setBaseCheckWhere(define);
					newConstraintPojo.setConstraintType("CHECK");
					constraints.add(newConstraintPojo);
				}
			}
		}
	} catch (SQLException e) {
		throw new SQLException("查询检查约束出错", e);
	}
	return constraints;
}

/**
 * Pairs each foreign-key column with the referenced key column at the same ordinal_position, so a
 * two-column key gives two rows. The update and delete rules come as text from
 * referential_constraints, and the constraint type is set to FOREIGN KEY.
 */
private List<ConstraintPojo> getForeignKeys4Constraint(Connection conn, String schemaName, String tableName) throws SQLException {
	String query = "SELECT \n" +
			"    fk.constraint_name AS fk_constraint_name,\n" +
			"    fkcu.column_name AS fk_column_name,\n" +
			"    pk.table_schema AS pk_schema_name,\n" +
			"    pk.table_name AS pk_table_name,\n" +
			"    pkcu.column_name AS pk_column_name,\n" +
			"    rc.update_rule AS update_rule,\n" +
			"    rc.delete_rule AS delete_rule\n" +
			"FROM \n" +
			"    information_schema.referential_constraints rc\n" +
			"JOIN \n" +
			"    information_schema.table_constraints fk\n" +
			"    ON rc.constraint_name = fk.constraint_name\n" +
			"    and rc.constraint_schema = fk.constraint_schema \n" +
			"JOIN \n" +
			"    information_schema.key_column_usage fkcu\n" +
			"    ON fk.constraint_name = fkcu.constraint_name\n" +
			"    and fk.constraint_schema = fkcu.constraint_schema \n" +
			"JOIN \n" +
			"    information_schema.table_constraints pk\n" +
			"    ON rc.unique_constraint_name = pk.constraint_name\n" +
			"    and rc.constraint_schema = pk.constraint_schema \n" +
			"JOIN \n" +
			"    information_schema.key_column_usage pkcu\n" +
			"    ON pk.constraint_name = pkcu.constraint_name\n" +
			"    and pk.constraint_schema = pkcu.constraint_schema \n" +
			"WHERE \n" +
			"    fk.table_schema = ?\n" +
			"    AND fk.table_name = ?\n" +
			"    AND fkcu.ordinal_position = pkcu.ordinal_position";
	List<ConstraintPojo> constraints = new ArrayList<>();
	try (PreparedStatement ps = conn.prepareStatement(query)) {
		ps.setString(1, schemaName);
		ps.setString(2, tableName);
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			ConstraintPojo newConstraintPojo = new ConstraintPojo();
			newConstraintPojo.setColumnName(rs.getString("fk_column_name"));
			newConstraintPojo.setBaseColumnName(rs.getString("fk_column_name"));
			newConstraintPojo.setConstraintName(rs.getString("fk_constraint_name"));
			newConstraintPojo.setConstraintType("FOREIGN KEY");
			newConstraintPojo.setReferencedTableSchema(rs.getString("pk_schema_name"));
			newConstraintPojo.setReferencedTableName(rs.getString("pk_table_name"));
			newConstraintPojo.setReferencedColumnName(rs.getString("pk_column_name"));
			newConstraintPojo.setBaseReferencedColumnName(rs.getString("pk_column_name"));
			newConstraintPojo.setUpdateRule(rs.getString("update_rule"));
			newConstraintPojo.setDeleteRule(rs.getString("delete_rule"));
			constraints.add(newConstraintPojo);
		}
	} catch (SQLException e) {
		throw new SQLException("查询外键约束出错", e);
	}
	return constraints;
}

	/**
	 * Same count as countExecutor, but read through getInt and returned as an int, with 0 when no
	 * row comes back.
	 */
	@Override
	public int getCount(Connection connection, String schemaName, String tableName) {
		String queryString = QUERY_TABLE_COUNT_SQL.concat(addQuotation(schemaName)).concat(".").concat(addQuotation(tableName));
		try(Statement st = connection.createStatement()) {
			ResultSet resultSet = st.executeQuery(queryString);
			int count=0;
			if (resultSet.next()){
				count=resultSet.getInt(1);
			}
			return count;
		}catch (SQLException e){
			throw new RuntimeException(e);
		}
	}

	/**
	 * Gets column types by running the table's field query with LIMIT 0. It then adds remarks and
	 * defaults from DatabaseMetaData.getColumns, where schemaName is passed as the schema
	 * pattern. Each metadata row updates every ColumnDescription
	 * whose field name equals its column name.
	 */
	@Override
	public List<ColumnDescription> queryTableColumnMeta(Connection connection, String schemaName, String tableName) {
		String sql = getTableFieldsQuerySQL(schemaName, tableName);
		List<ColumnDescription> ret = querySelectSqlColumnMeta(connection, sql);
		try (ResultSet columns = connection.getMetaData().getColumns(null, schemaName, tableName, null)) {
			while (columns.next()) {
				String columnName = columns.getString("COLUMN_NAME");
				String remarks = columns.getString("REMARKS");
				String columnDefault = columns.getString("COLUMN_DEF");

				for (ColumnDescription cd : ret) {
					if (columnName.equals(cd.getFieldName())) {
						cd.setRemarks(remarks);
						cd.setDefaultValue(columnDefault);
					}
				}
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		return ret;

}

	@Override
	public List<ColumnDescription> querySelectSqlColumnMeta(Connection connection, String sql) {
		// Removes every semicolon and appends LIMIT 0 so the server returns only column metadata
		// and no rows. For example, select * from t; becomes " select * from t LIMIT 0 ".
		// Semicolons inside string literals are removed as well.
		String querySQL = String.format(" %s LIMIT 0 ", sql.replace(";", ""));
		return getSelectSqlColumnMeta(connection, querySQL);
}

	@Override
	public SchemaCheckData schemaCheck(Connection connection, String schemaName) {
		// Returns a new empty SchemaCheckData without querying the schema.
		return new SchemaCheckData();
	}
	
	/**
	 * Does nothing, so no schema is created through this class.
	 */
	@Override
	public void schemaCreate(Connection connection, String schemaName) {

}
}
