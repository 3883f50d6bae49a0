/*
 * Wraps a DataSource together with the MetadataProvider that ProductProviderFactory picks for it,
 * and serves the HoMetaDataSourceService contract by passing every call on to that provider.
 * Methods without a Connection parameter borrow a fresh connection from the data source for each
 * call and close it afterwards. They rethrow SQLException as an unchecked RuntimeException.
 * Methods that take a Connection work on the caller's connection. Most leave it open, but
 * selectBasicsCoulmn, selectCompareValue and countExecutor close it in a finally block, so callers
 * must not reuse it after those calls. getDDLByMetaData and ruleConv change column metadata in
 * place before or instead of calling the provider.
 */
package com.pelvovex.service.watchDogs.service.horse;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.extra.spring.SpringUtil;

import com.pelvovex.service.watchDogs.contract.horse.HoMetaDataSourceService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaFieldService;
import com.pelvovex.service.watchDogs.data.common.pojo.ColumnIndexPojo;
import com.pelvovex.service.watchDogs.data.common.pojo.ColumnMetaDataPojo;
import com.pelvovex.service.watchDogs.data.common.pojo.ConstraintPojo;
import com.pelvovex.service.watchDogs.data.common.pojo.ObjectNamePojo;
import com.pelvovex.service.watchDogs.data.common.pojo.ProcessPojo;
import com.pelvovex.service.watchDogs.data.common.pojo.SequencePojo;
import com.pelvovex.service.watchDogs.data.common.pojo.TotalInfo;
import com.pelvovex.service.watchDogs.data.common.pojo.TriggerPojo;
import com.pelvovex.service.watchDogs.data.common.pojo.ViewPojo;
import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.data.common.provider.ProductProviderFactory;
import com.pelvovex.service.watchDogs.data.common.provider.meta.MetadataProvider;
import com.pelvovex.service.watchDogs.data.common.schema.meta.ProcessCommentPojo;
import com.pelvovex.service.watchDogs.data.common.schema.meta.SchemaCheckData;
import com.pelvovex.service.watchDogs.data.common.schema.meta.SequenceCommentPojo;
import com.pelvovex.service.watchDogs.data.common.schema.meta.TableCommentPojo;
import com.pelvovex.service.watchDogs.data.common.schema.meta.TriggerCommentPojo;
import com.pelvovex.service.watchDogs.data.entity.FieldDefaultValueRule;
import com.pelvovex.service.watchDogs.data.entity.FieldDetailRule;
import com.pelvovex.service.watchDogs.data.entity.FieldRule;
import com.pelvovex.service.watchDogs.data.entity.SourceTargetTemp;
import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import com.pelvovex.service.watchDogs.data.model.ObjectInfo;
import com.pelvovex.service.watchDogs.data.model.ResolvedPermission;
import com.pelvovex.service.watchDogs.data.model.SysRoleMembers;
import com.pelvovex.service.watchDogs.data.model.SysUsers;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HoMetaDataSourceServiceImpl implements HoMetaDataSourceService {

	private static final Logger log = LoggerFactory.getLogger(HoMetaDataSourceServiceImpl.class);

	/**
	 * Source of every connection opened by the methods that take no Connection argument;
	 * getDataSource also returns it to callers.
	 */
	private final DataSource dataSource;

	/**
	 * Built once in the constructor and final, so every method of an instance talks to the same
	 * provider for the whole life of the object.
	 */
	private final MetadataProvider metaQueryProvider;

	//当前这个参数暂时没用
	private ProductFactoryProvider factoryProvider;

	/**
	 * @param dataSource
	 */
	public HoMetaDataSourceServiceImpl(DataSource dataSource) {
		this.dataSource = dataSource;
		// The factory is kept only in this local variable; after construction only the provider it
		// creates is kept.
		ProductFactoryProvider factoryProvider = ProductProviderFactory.newProvider(dataSource);
		this.metaQueryProvider = factoryProvider.createMetadataQueryProvider();
	}

	/**
	 * 扩展构造
	 * @param dataSource
	 * @param fieldRules
	 */
	public HoMetaDataSourceServiceImpl(DataSource dataSource,List<FieldRule> fieldRules) {
		this.dataSource = dataSource;
		// Same as the single-argument constructor, except the field rules are handed to the
		// factory along with the data source, so the returned provider is built with them.
		ProductFactoryProvider factoryProvider = ProductProviderFactory.newProvider(dataSource,fieldRules);
		this.metaQueryProvider = factoryProvider.createMetadataQueryProvider();
	}


	@Override
	public List<String> getSchemaNames() {
		// Try-with-resources closes the borrowed connection on both return and exception. A
		// SQLException from getConnection or from the provider is wrapped unchecked. The same
		// pattern repeats in all the other no-connection methods below.
		try (Connection connection = this.dataSource.getConnection()) {
			return this.metaQueryProvider.getSchemaNames(connection);
		} catch (SQLException se) {
			throw new RuntimeException(se);
		}
	}

	/**
	 * Not part of the interface; it lets callers borrow connections from the same pool for the
	 * methods that take a Connection argument.
	 */
	public DataSource getDataSource() {
		return this.dataSource;
	}

	@Override
	public List<ObjectNamePojo> listObjectName() {
		try (Connection connection = this.dataSource.getConnection()) {
			return this.metaQueryProvider.listObjectName(connection);
		} catch (SQLException se) {
			throw new RuntimeException(se);
		}
	}

	@Override
	public String getDatabaseVersion() {
		try (Connection connection = this.dataSource.getConnection()) {
			return this.metaQueryProvider.getDatabaseVersion(connection);
		} catch (SQLException se) {
			throw new RuntimeException(se);
		}
	}

	@Override
	public List<ColumnMetaDataPojo> getColunmInfo(String schemaName, String tableName) {
		try (Connection connection = this.dataSource.getConnection()) {
			return this.metaQueryProvider.getColunmInfo(connection, schemaName, tableName);
		} catch (SQLException se) {
			throw new RuntimeException(se);
		}
	}

	@Override
	public List<HoJobTmp> getConstraintInfo(String tableSchema, String tableName) {
		try (Connection connection = this.dataSource.getConnection()) {
			return this.metaQueryProvider.getConstraintInfo(connection, tableSchema, tableName);
		} catch (SQLException se) {
			throw new RuntimeException(se);
		}
	}
	/**
	 * Fetches constraints for several schemas and tables in one provider call over a single
	 * connection, rather than one call per table as getConstraintInfo does.
	 */
	@Override
	public List<HoJobTmp> getConstraintBySchemaList(List<String> shemaNameList,List<String> tableNameList) {
		try (Connection connection = this.dataSource.getConnection()) {
			return metaQueryProvider.getConstraintBySchemaList(connection,shemaNameList,tableNameList);
		} catch (SQLException se) {
			throw new RuntimeException(se);
		}
	}

	@Override
	public HashMap<String,List<TableCommentPojo>> getTables() {
		try (Connection connection = this.dataSource.getConnection()) {
			return this.metaQueryProvider.queryTableList(connection);
		} catch (SQLException se) {
			throw new RuntimeException(se);
		}
	}

	@Override
	public Map<String, List<TableCommentPojo>> getInformation() {
		try (Connection connection = this.dataSource.getConnection()) {
			return this.metaQueryProvider.getInformation(connection);
		} catch (SQLException se) {
			throw new RuntimeException(se);
		}
	}

	@Override
	public Map<String, TableCommentPojo> getInformationRows() {
		try (Connection connection = this.dataSource.getConnection()) {
			return this.metaQueryProvider.getInformationRows(connection);
		} catch (SQLException se) {
			throw new RuntimeException(se);
		}
	}

	@Override
	public HashMap<String, List<ProcessCommentPojo>> getProcesses() {
		try (Connection connection = this.dataSource.getConnection()) {
			return this.metaQueryProvider.queryProcessesList(connection);
		} catch (SQLException se) {
			throw new RuntimeException(se);
		}
	}

	@Override
	public HashMap<String, List<SequenceCommentPojo>> getSequences() {
		try (Connection connection = this.dataSource.getConnection()) {
			return this.metaQueryProvider.querySequenceList(connection);
		} catch (SQLException se) {
			throw new RuntimeException(se);
		}
	}

	@Override
	public HashMap<String, List<TriggerCommentPojo>> getTriggers() {
		try (Connection connection = this.dataSource.getConnection()) {
			return this.metaQueryProvider.queryTriggerList(connection);
		} catch (SQLException se) {
			throw new RuntimeException(se);
		}
	}

	/**
	 * Uses the caller's connection and leaves it open; the caller owns its lifetime. It is not an
	 * interface method, and SQL errors are not wrapped here.
	 */
	public List<SourceTargetTemp> assembleView(Connection conn, String schemaName,List<String> tableNames) {
		return this.metaQueryProvider.assembleView(conn, schemaName,tableNames);
	}

	@Override
	public List<HoJobTmp> assembleIndex(String schemaName, List<String> tableName) {
		try (Connection connection = this.dataSource.getConnection()) {
			return this.metaQueryProvider.assembleIndex(connection, schemaName,tableName);
		} catch (SQLException se) {
			throw new RuntimeException(se);
		}
	}
	@Override
	public List<HoJobTmp> assembleIndexBySchemaList(List<String> shemaNameList,List<String> tableNameList) {
		try (Connection connection = this.dataSource.getConnection()) {
			return metaQueryProvider.assembleIndexBySchemaList(connection,shemaNameList,tableNameList);
		} catch (SQLException se) {
			throw new RuntimeException(se);
		}
	}

	@Override
	public List<HoJobTmp> assemblePartition(Connection conn, String schemaName, String tableName) {
		return this.metaQueryProvider.assemblePartition(conn, schemaName,tableName);
	}

	@Override
	public String getDDLByIndex(Connection conn,List<ColumnIndexPojo> tables, String schemaName, String tableName){
		return this.metaQueryProvider.getDDLByIndex(conn,tables,schemaName,tableName);
	}

	@Override
	public String getDDLByConstraintInfo(Connection conn,List<ConstraintPojo> tables, String schemaName, String tableName){
		return this.metaQueryProvider.getDDLByConstraintInfo(conn,tables,schemaName,tableName);
	}

	@Override
	public String getDDLByMetaData(Long jobId,Long sourceConnectionId,List<ColumnMetaDataPojo> tables,String schemaName, String tableName, List<HoJobTmp> seqs)  {
		RaFieldService raFieldService =  SpringUtil.getBean(RaFieldService.class);
		List<FieldDefaultValueRule> defaultValueRuleList = raFieldService.getFiledDefaultValueRule(jobId,sourceConnectionId);
		// With no default-value rules, the columns go to the provider with their defaults
		// unchanged.
		if(CollectionUtil.isNotEmpty(defaultValueRuleList)){
			tables.forEach(p->{
				for (FieldDefaultValueRule valueRule : defaultValueRuleList) {
					// For each column, the first rule whose source default equals the column's
					// default wins, and break stops later rules from applying. For example, a
					// column defaulting to now() and a rule mapping now() to sysdate gives a
					// column default of sysdate, plus that rule's addMarks flag. A column with a
					// null default never matches, because equals(null) is false.
					if(valueRule.getSourceFieldDefaultValue().equals(p.getColumnDefault())){
						p.setAddMarks(valueRule.getAddMarks());
						p.setColumnDefault(valueRule.getTargetFieldDefaultValue());
						break;
					}
				}
			});
		}
		return this.metaQueryProvider.getDDLByMetaData(tables,schemaName,tableName, seqs);
	}

	@Override
	public List<ViewPojo> getDDLByViewName(Connection conn, String schemaName, String viewName) {
		return this.metaQueryProvider.getDDLByViewName( conn,schemaName, viewName);
	}
	@Override
	public ProcessPojo getDDLByProcessName(Connection conn,String schemaName,String processName){
		return this.metaQueryProvider.getDDLByProcessName(conn, schemaName,processName);
	}

	@Override
	public SequencePojo getDDLBySequenceName(Connection conn,String schemaName,String sequenceName){
		return this.metaQueryProvider.getDDLBySequenceName(conn, schemaName,sequenceName);
	}
	@Override
	public TriggerPojo getDDLByTriggerName(Connection conn,String schemaName,String triggerName){
		return this.metaQueryProvider.getDDLByTriggerName( conn,schemaName, triggerName);
	}


	@Override
	public List<ColumnMetaDataPojo> ruleConv(List<ColumnMetaDataPojo> columnMetaDataPojo, List<FieldRule> fieldRule) {
		if (CollectionUtil.isEmpty(columnMetaDataPojo) || ObjectUtil.isEmpty(fieldRule)
				|| CollectionUtil.isEmpty(fieldRule.get(0).getFieldDetailRules())) {
			return columnMetaDataPojo;
		}
		// The map is keyed by source field type. Two detail rules with the same source type make
		// Collectors.toMap throw IllegalStateException, so the source types within one rule must
		// be unique.
		Map<String, FieldDetailRule> map = fieldRule.get(0).getFieldDetailRules().stream().collect(Collectors.toMap(FieldDetailRule::getSourceFieldType, Function.identity()));
		columnMetaDataPojo.forEach(i -> {
			// 去掉类型中的长度部分，如 varchar(10) -> varchar
			FieldDetailRule rule = map.get(i.getDataType().replaceAll("\\(\\d+(\\s*,\\s*\\d+)?\\)", ""));
			// Columns without a matching rule keep all their original attributes.
			if (ObjectUtil.isNotEmpty(rule)) {
				i.setDataType(rule.getTargetFieldType());
				// Each target attribute the rule leaves empty is cleared to null, not kept from
				// the source. For example, varchar(10) mapped by a rule with target varchar2 and
				// length 20 ends with length "20" and null precision and scale.
				if (ObjectUtil.isNotEmpty(rule.getTargetFieldAccuracy())) {
					i.setNumericPrecision(String.valueOf(rule.getTargetFieldAccuracy()));
				}else {
					i.setNumericPrecision(null);
				}
				if (ObjectUtil.isNotEmpty(rule.getTargetFieldLength())) {
					i.setCharacterMaximumLength(String.valueOf(rule.getTargetFieldLength()));
				}else {
					i.setCharacterMaximumLength(null);
				}
				if (ObjectUtil.isNotEmpty(rule.getTargetFieldScale())) {
					i.setNumericScale(String.valueOf(rule.getTargetFieldScale()));
				}else {
					i.setNumericScale(null);
				}
			}
		});
		return columnMetaDataPojo;
	}

	@Override
	public SchemaCheckData schemaCheck(Connection conn, String dstSchema) {
		return metaQueryProvider.schemaCheck(conn, dstSchema);
	}

	@Override
	public void schemaCreate(Connection conn, String dstSchema) {
		metaQueryProvider.schemaCreate(conn, dstSchema);
	}

	@Override
	public List<ColumnMetaDataPojo> getTargetcolumnName(String dstSchemaName, String dstObjectName) {
		// Catches Exception rather than just SQLException, so runtime failures from the provider
		// are wrapped again as RuntimeException too.
		try (Connection connection = this.dataSource.getConnection()) {
			return this.metaQueryProvider.getTargetcolumnName(connection, dstSchemaName,dstObjectName);
		}catch (Exception se) {
			throw new RuntimeException(se);
		}
	}

	@Override
	public Map<String, String> selectBasicsCoulmn(Connection connSrc, String srcSchemaName, String srcObjectName) throws SQLException {
		try {
			return this.metaQueryProvider.selectSrcBasicsCoulmn(connSrc,srcSchemaName,srcObjectName);
		}catch (Exception e){
			throw new RuntimeException(e);
		}finally {
			try {
				connSrc.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	public List<ConstraintPojo> getALLConstraintInfo(String srcSchemaName, String srcObjectName) {
		// Closed by hand in finally instead of try-with-resources. The null check covers a failed
		// getConnection, where nothing was opened.
		Connection connection = null;
		try {
			try {
				connection = this.dataSource.getConnection();
			}catch (Exception e){
				// This RuntimeException is caught by the outer catch below and wrapped once more,
				// so a connection failure reaches the caller nested two levels deep.
				throw new RuntimeException("取链接异常"+e);
			}
			return this.metaQueryProvider.getALLConstraintInfo(connection,srcSchemaName,srcObjectName);
		} catch (Exception se) {
			throw new RuntimeException(se);
		}finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public List<BigDecimal> selectCompareValue(String srcBasicsColumn,Connection connSrc,String srcSchemaName, String srcObjectName) {
		try {
			return this.metaQueryProvider.selectCompareValue(srcBasicsColumn,connSrc,srcSchemaName,srcObjectName);
		}catch (Exception e){
			throw new RuntimeException(e);
		}finally {
			try {
				connSrc.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public Long countExecutor(Connection connSrc, String srcSchemaName, String srcObjectName) {
		try {
			return this.metaQueryProvider.countExecutor(connSrc,srcSchemaName,srcObjectName);
		}catch (Exception e){
			throw new RuntimeException(e);
		}finally {
			try {
				connSrc.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	public List<TotalInfo> getConstraintAndIndexTotalList(List<String> shemaNameList, List<String> tableNameList) {
		try (Connection connection = this.dataSource.getConnection()) {
			return metaQueryProvider.getConstraintAndIndexTotalList(connection,shemaNameList,tableNameList);
		} catch (SQLException se) {
			throw new RuntimeException(se);
		}
	}

	@Override
	public Object checkPermission(Integer type) {
		try (Connection connection = this.dataSource.getConnection()) {
			return metaQueryProvider.checkPermission(connection,type);
		} catch (SQLException se) {
			throw new RuntimeException(se);
		}
	}

	@Override
	public int getTableCount() {
		try (Connection connection = this.dataSource.getConnection()) {
			return metaQueryProvider.getTableCount(connection);
		} catch (SQLException se) {
			throw new RuntimeException(se);
		}
	}
	@Override
	public int getTablePartitionCount() {
		try (Connection connection = this.dataSource.getConnection()) {
			return metaQueryProvider.getTablePartitionCount(connection);
		} catch (SQLException se) {
			throw new RuntimeException(se);
		}
	}
	@Override
	public int getViewCount() {
		try (Connection connection = this.dataSource.getConnection()) {
			return metaQueryProvider.getViewCount(connection);
		} catch (SQLException se) {
			throw new RuntimeException(se);
		}
	}
	@Override
	public int getTriggerCount() {
		try (Connection connection = this.dataSource.getConnection()) {
			return metaQueryProvider.getTriggerCount(connection);
		} catch (SQLException se) {
			throw new RuntimeException(se);
		}
	}
	@Override
	public int getProcedureCount() {
		try (Connection connection = this.dataSource.getConnection()) {
			return metaQueryProvider.getProcedureCount(connection);
		} catch (SQLException se) {
			throw new RuntimeException(se);
		}
	}
	@Override
	public int getFunctionCount() {
		try (Connection connection = this.dataSource.getConnection()) {
			return metaQueryProvider.getFunctionCount(connection);
		} catch (SQLException se) {
			throw new RuntimeException(se);
		}
	}
	@Override
	public int getIndexCount() {
		try (Connection connection = this.dataSource.getConnection()) {
			return metaQueryProvider.getIndexCount(connection);
		} catch (SQLException se) {
			throw new RuntimeException(se);
		}
	}
	@Override
	public int getConstraintCount() {
		try (Connection connection = this.dataSource.getConnection()) {
			return metaQueryProvider.getConstraintCount(connection);
		} catch (SQLException se) {
			throw new RuntimeException(se);
		}
	}
	@Override
	public int getEventCount() {
		try (Connection connection = this.dataSource.getConnection()) {
			return metaQueryProvider.getEventCount(connection);
		} catch (SQLException se) {
			throw new RuntimeException(se);
		}
	}
	@Override
	public String getTableSpaceSize() {
		try (Connection connection = this.dataSource.getConnection()) {
			return metaQueryProvider.getTableSpaceSize(connection);
		} catch (SQLException se) {
			throw new RuntimeException(se);
		}
	}

	@Override
	public String selectSrcDDL(Connection conn, String srcSchemaName,String srcObjectName, Integer synchronousType) {
		return this.metaQueryProvider.selectSrcDDL( conn,srcSchemaName,srcObjectName,synchronousType);
	}

	@Override
	public List<Map<String, Object>> selectValue(Connection conn, String compareWhere, Integer srcOrDst) {
		return this.metaQueryProvider.selectValue(conn, compareWhere, srcOrDst);
	}

	@Override
	public Integer getSqlExecuteRow(Connection conn, String sql) {
		return this.metaQueryProvider.getSqlExecuteRow(conn, sql);
	}

	@Override
	public List<ResolvedPermission> queryRawPrivileges(int userOrRoleId, int dbId) {
		try (Connection connection = this.dataSource.getConnection()) {
			return this.metaQueryProvider.queryRawPrivileges(connection,userOrRoleId,dbId);
		} catch (SQLException se) {
			throw new RuntimeException(se);
		}
	}

	@Override
	public Map<Integer, ObjectInfo> queryObjectInfos(List<Integer> objectIds, int dbId) {
		try (Connection connection = this.dataSource.getConnection()) {
			return this.metaQueryProvider.queryObjectInfos(connection,objectIds,dbId);
		} catch (SQLException se) {
			throw new RuntimeException(se);
		}
	}

	@Override
	public List<SysUsers> getUserAndRole(int dbId) {
		try (Connection connection = this.dataSource.getConnection()) {
			return this.metaQueryProvider.getUserAndRole(connection,dbId);
		} catch (SQLException se) {
			throw new RuntimeException(se);
		}
	}

	@Override
	public List<SysRoleMembers> getUserRoles(int dbId) {
		try (Connection connection = this.dataSource.getConnection()) {
			return this.metaQueryProvider.getUserRoles(connection,dbId);
		} catch (SQLException se) {
			throw new RuntimeException(se);
		}
	}

	@Override
	public int getDbId(String dbName) {
		try (Connection connection = this.dataSource.getConnection()) {
			return this.metaQueryProvider.getDbId(connection,dbName);
		} catch (SQLException se) {
			throw new RuntimeException(se);
		}
	}

}
