/*
 * Manages database auditing on a target database instance over JDBC, and keeps the auditor's login
 * (user name, password, userType 1) in a local table through MoAuditMapper. Most public methods
 * get a connection from getConnectionByActualId, which reads the stored login for the instance and
 * hands it to getConnection. getConnection picks a connection resource, borrows from a
 * DbPoolManager pool, runs a probe query and can check that auditing is enabled and that the user
 * may manage it. Reads build SQL text plus an ordered placeholder list bound by setParams. Audit,
 * grant and password statements are assembled as text, with names passed through quoteIdentifier.
 * The paged record queries pair a LIMIT query with a count query that takes the same filters.
 */
package com.pelvovex.service.watchDogs.service.monkey;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.exception.ServiceException;
import com.pelvovex.service.watchDogs.common.type.ActionEnum;
import com.pelvovex.service.watchDogs.common.type.AuditEnum;
import com.pelvovex.service.watchDogs.common.type.Constant;
import com.pelvovex.service.watchDogs.common.type.ObjTypeEnum;
import com.pelvovex.service.watchDogs.common.util.AESUtils;
import com.pelvovex.service.watchDogs.common.util.PageResult;
import com.pelvovex.service.watchDogs.contract.monkey.MoAuditService;
import com.pelvovex.service.watchDogs.contract.monkey.MoDbActualDetailService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaDataSourceService;
import com.pelvovex.service.watchDogs.data.model.MoAudit;
import com.pelvovex.service.watchDogs.data.model.MoAuditMask;
import com.pelvovex.service.watchDogs.data.model.MoAuditScreen;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.data.vo.monkey.audit.MoAuditAddVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.audit.MoAuditDBRecordVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.audit.MoAuditDatabaseVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.audit.MoAuditDeleteListVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.audit.MoAuditDeleteVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.audit.MoAuditListDO;
import com.pelvovex.service.watchDogs.data.vo.monkey.audit.MoAuditMaskListDO;
import com.pelvovex.service.watchDogs.data.vo.monkey.audit.MoAuditObjectVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.audit.MoAuditQueryListVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.audit.MoAuditSchemaVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.audit.MoAuditUserAddVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.audit.MoAuditUserRemoveVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.audit.MoAuditorListVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.audit.MoAuditorPasswordUpdateVO;
import com.pelvovex.service.watchDogs.mapper.mbg.MoAuditMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MoAuditMaskMapper;
import com.pelvovex.service.watchDogs.service.config.DriverConfig;
import com.pelvovex.service.watchDogs.service.config.db.DbPool;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;
import com.pelvovex.service.watchDogs.service.config.db.PoolConnection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang.StringUtils;
import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 审计账户信息 服务实现类
 * </p>
 */
@Service
public class MoAuditServiceImpl extends GenericServiceImpl<MoAudit, Long, MoAuditMapper> implements MoAuditService {

    private static final Logger log = LoggerFactory.getLogger(MoAuditServiceImpl.class);
    /**
     * Maps an object-type code to a catalog query that lists objects of that kind in one schema of
     * the current database, sorted by name. Each query has exactly one placeholder, the schema
     * name. It is filled once in the static block below, and getObjInfoList rejects any code not
     * present here.
     */
    private static final Map<Integer, String> SQL_MAP = new HashMap<>();

    /**
     * Mapper for the stored login records; getGenericMapper returns it, so the inherited generic
     * CRUD methods work on the same table.
     */
    @Autowired
    private MoAuditMapper moAuditMapper;
    @Resource
    private MoDbActualDetailService moDbActualDetailService;
    @Resource
    private RaDataSourceService raDataSourceService;
    @Resource
    private DriverConfig driverConfig;
    /**
     * Local mapper for audit mask definitions: id, abbreviated statement name, level, and the
     * total, success and fail bit values that list compares against AUDIT_MASK.
     */
    @Resource
    private MoAuditMaskMapper moAuditMaskMapper;

    /**
     * Base query over audit_defs, joined to user, object, schema and database names. Its only
     * placeholder is the database name. It ends in a newline, so the suffixes that list appends
     * start on their own line; list always appends exactly one of the two suffix fields below.
     */
    private String AUDIT_LIST_SQL = "SELECT\n" +
            "\tad.*,\n" +
            "\tau.user_name,\n" +
            "\tao.obj_name as tableName,\n" +
            "\tasch.schema_name\n" +
            "FROM\n" +
            "\taudit_defs ad\n" +
            "LEFT JOIN all_users au ON ad.user_id = au.user_id\n" +
            "LEFT JOIN all_objects ao ON ad.obj_id = ao.obj_id\n" +
            "LEFT JOIN ALL_SCHEMAS asch ON ao.schema_id = asch.schema_id\n" +
            "LEFT JOIN all_databases ada ON ad.DB_ID = ada.DB_ID\n" +
            "WHERE\n" +
            "\tdb_name = ?\n";

    /**
     * Suffix for table-level definitions: keeps objects of type 5 matching a name and a schema.
     * Its placeholders take the table name first and the schema name second, the order in which
     * list adds them to params.
     */
    private String AUDIT_LIST_WITH_TABLE_SQL ="\tAND ao.obj_type = 5\n" +
            "\tAND obj_name = ?\n" +
            "\tAND SCHEMA_name = ?";

    /**
     * Suffix used when no table is given: keeps only definitions with OBJ_ID 0, so object-level
     * rows are left out of user and database views.
     */
    private String AUDIT_LIST_OBJ_ZERO_SQL = "\tAND ad.OBJ_ID = 0";


    static {
        // Code 1 lists tables with schema and owner. Code 2 below, for views, selects no language
        // column, and convertObjectResults skips that column for codes 1 and 2.
        SQL_MAP.put(1, "select t.table_name AS name,s.schema_name,u.user_name,t.create_time from all_tables t inner join all_schemas s on s.schema_id=t.schema_id and s.db_id=t.db_id inner join all_users u on u.user_id=t.user_id and u.db_id=t.db_id where s.schema_name= ? and t.db_id=current_db_id order by t.table_name asc");
        SQL_MAP.put(2, "select v.view_name as name ,u.user_name,v.create_time from all_views v inner join all_schemas s on s.schema_id=v.schema_id and s.db_id=v.db_id inner join all_users u on u.user_id=v.user_id and u.db_id=v.db_id where s.schema_name= ? and v.db_id=current_db_id order by v.view_name asc");
        SQL_MAP.put(3, "select p.pack_name as name ,s.schema_name,u.user_name,p.language,p.create_time from all_packages p inner join all_schemas s on s.schema_id=p.schema_id and s.db_id=p.db_id inner join all_users u on u.user_id=p.user_id and u.db_id=p.db_id where s.schema_name= ? and p.db_id=current_db_id order by p.pack_name asc");
        // Codes 4 and 5 read the same all_procedures catalog and differ only in the ret_type test:
        // 4 keeps rows whose ret_type is null, 5 keeps rows where it is not.
        SQL_MAP.put(4, "select p.proc_name as name,s.schema_name,u.user_name,p.language,p.create_time from all_procedures p inner join all_schemas s on s.schema_id=p.schema_id and s.db_id=p.db_id inner join all_users u on u.user_id=p.user_id and u.db_id = p.db_id where p.ret_type isnull and s.schema_name= ? and p.db_id=current_db_id order by p.proc_name asc");
        SQL_MAP.put(5, "select p.proc_name as name,s.schema_name,u.user_name,p.language,p.create_time from all_procedures p inner join all_schemas s on s.schema_id=p.schema_id and s.db_id=p.db_id inner join all_users u on u.user_id=p.user_id and u.db_id = p.db_id where p.ret_type notnull and s.schema_name= ? and p.db_id=current_db_id order by p.proc_name asc");
    }

    @Override
    public MoAuditMapper getGenericMapper() {
        // Returned to GenericServiceImpl so its generic methods run against the login table.
        return moAuditMapper;
    }

    @Override
    public ResultResponse login(MoAudit moAudit, Long userId)  {
        // The given credentials are checked with the auditor validation on, so a login is stored
        // only for a user who can connect, on a database with auditing enabled, and who passes
        // validateAudit. A failure there arrives as a ServiceException. Only SQL errors thrown
        // inside this block, or while closing, reach the catch below.
        try (Connection connection = getConnection(moAudit.getActualId(), moAudit.getUserName(), moAudit.getUserPw(), Boolean.TRUE)) {
            if (connection == null) {
                return ResultResponse.failed("尝试登录失败，请检查用户名和密码");
            }
            // The incoming object is copied so that userType can be forced to 1 without changing
            // the caller's instance. The password is stored in the form the caller sent it.
            MoAudit auditToSave = new MoAudit();
            BeanUtils.copyProperties(moAudit,auditToSave);
            // 将审计密码存到数据库中
            auditToSave.setUserType(1);
            // Looks up by instance, type 1 and user name, so a repeat login for the same user
            // updates that row instead of adding a second one.
            MoAudit res = moAuditMapper.getData(auditToSave.getActualId(), 1, moAudit.getUserName());
            if(ObjectUtil.isNotEmpty(res)) {
                moAuditMapper.update(auditToSave);
            } else {
                moAuditMapper.insertSelective(auditToSave);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return ResultResponse.success();
    }

    @Override
    public  ResultResponse<List<MoAuditListDO>> list(MoAuditQueryListVO vo) {
        // Collects one MoAuditListDO per matching pair of audit definition row and mask option. A
        // single definition row can therefore yield several entries.
        List reList = Lists.newArrayList();
        Long actualId = vo.getActualId();
        try (Connection connection =getConnectionByActualId(actualId, vo.getLoginName())) {
            if (connection == null) {
                return ResultResponse.failed("尝试登录失败，请检查用户名和密码");
            }
            // The mask level follows the most specific filter given. A table name selects
            // TABLE-level options, otherwise a user name selects USER-level options, otherwise
            // DATABASE-level options are used.
            List<MoAuditMask> maskList = moAuditMaskMapper.getListByLevel(
                    StringUtils.isNotEmpty(vo.getTableName()) ?
                    AuditEnum.MaskLevel.TABLE.getCode() : StringUtils.isNotEmpty(vo.getUserName()) ?
                    AuditEnum.MaskLevel.USER.getCode() : AuditEnum.MaskLevel.DATABASE.getCode());
            String sql = AUDIT_LIST_SQL;
            // Parameters are added in the same order as the text fragments are appended: database
            // name, then table name and schema name when a table is given, then user name.
            List<String> params = new ArrayList<>();
            params.add(vo.getDatabaseName());

            if(StringUtils.isNotEmpty(vo.getTableName())){
                sql+=AUDIT_LIST_WITH_TABLE_SQL;
                params.add(vo.getTableName());
                params.add(vo.getSchemaName());
            }else{
                sql+=AUDIT_LIST_OBJ_ZERO_SQL;
            }

            // The user filter is added after either suffix, so it joins the same WHERE clause
            // whether or not a table was given.
            if(StringUtils.isNotEmpty(vo.getUserName())) {
                sql+=" AND au.user_name = ?";
                params.add(vo.getUserName());
            }
            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            setParams(stmt, 1, params);
            try (ResultSet resultSet = stmt.executeQuery()) {
            while(resultSet.next()) {
                // getLong returns 0 for a SQL NULL mask. Every mask comparison then gives 0, and
                // the row produces no entries.
                Long auditMask = resultSet.getLong("AUDIT_MASK");
                String userName = resultSet.getString("USER_NAME");
                for (MoAuditMask moAuditMask : maskList) {
                    MoAuditListDO moAuditListDO = MoAuditListDO
                            .builder()
                            .databaseName(vo.getDatabaseName())
                            .schemaName(vo.getSchemaName())
                            .tableName(StringUtils.isNotEmpty(vo.getTableName())?vo.getTableName():userName)
                            .username(userName)
                            .build();
                    // Classification of one definition row against one option. With total 3,
                    // success 1 and fail 2: AUDIT_MASK 1 gives 1, type 1; 2 gives 2, type 0; 3 or
                    // 7 gives 3, type 2. A result of 0, or a partial overlap matching none of the
                    // three values, skips the option.
                    Long totalValue = moAuditMask.getTotalValue();
                    long result = totalValue & auditMask;
                    if (result == 0) {
                        continue;
                    } else if (result == totalValue) {
                        moAuditListDO.setType(2);
                    } else if(result==moAuditMask.getSuccessValue()) {
                        moAuditListDO.setType(1);
                    } else if (result==moAuditMask.getFailValue()) {
                        moAuditListDO.setType(0);
                    } else {
                        continue;
                    }
                    // The entry carries the option's id and its abbreviated name, the same values
                    // addOrRemoveAuditDef later turns back into an audit statement.
                    moAuditListDO.setId(Integer.valueOf(moAuditMask.getId()));
                    moAuditListDO.setAuditName(moAuditMask.getAbbrName());
                reList.add(moAuditListDO);
                }
            }
            }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return ResultResponse.success(reList);
    }




    @Override
    public  ResultResponse<?> getUserList(Long actualId, String loginName) {
        try (Connection connection = getConnectionByActualId(actualId, loginName)) {
            // Lists every non-role account with its validity window and its locked and expired
            // flags, mapped by convert.
            PreparedStatement statement = connection.prepareStatement("select user_name,start_time,until_time,locked,expired from all_users where is_role=false");
            ResultSet resultSet = statement.executeQuery();

            return ResultResponse.success(convert(resultSet));
        } catch (SQLException e) {
            throw new RuntimeException("查询用户信息失败", e);
        }
    }

    @Override
    public  ResultResponse<?> getAuditorList(Long actualId,String loginName ) {
        try (Connection connection = getConnectionByActualId(actualId, loginName)) {
            // Keeps non-role users holding an ACL entry whose AUTHORITY has the same bit tested by
            // checkAudit, that is, users shown as auditors. getAuditList runs the same query.
            PreparedStatement statement = connection.prepareStatement("select u.user_name,u.start_time,u.until_time,u.locked,u.expired from all_users u inner join all_acls a on a.grantee_id=u.user_id and a.db_id=u.db_id where bit_and(a.AUTHORITY,268435456)=268435456 and u.is_role=false");
            ResultSet resultSet = statement.executeQuery();
            return ResultResponse.success(convert(resultSet));
        } catch (SQLException e) {
            throw new RuntimeException("查询用户信息失败", e);
        }
    }

    @Override
    public ResultResponse<?> getAuditResultsByUser(MoAuditScreen moAuditScreen) {
        PageResult<MoAuditDBRecordVO> pageVo = new PageResult<>();
        // 计算分页的limit偏移量
        int limit = ((moAuditScreen.getPageNum() - 1) * moAuditScreen.getPageSize());
        limit = Math.max(limit, 0); // 确保offset不小于0
        // The variable named limit holds the number of rows to skip and offset holds the page
        // size, bound in that order to LIMIT ?,?. For example, pageNum 3 and pageSize 20 skip 40
        // rows and return rows 41–60. A pageNum of 0 or less starts at the first row.
        int offset = moAuditScreen.getPageSize(); // 每页的条目数
        String sql ="SELECT\n" +
                "\tu.user_name,\n" +
                "\ta.ip,\n" +
                "\t'语句级审计' AS audit_type,\n" +
                "\ta.obj_name,\n" +
                "\ta.obj_type,\n" +
                "\ta.action,\n" +
                "\ta.success,\n" +
                "\ta.sql_text,\n" +
                "\ta.err_info,\n" +
                "\ta.optime\n" +
                "FROM\n" +
                "\tsysauditor.sys_audit_results a\n" +
                "INNER JOIN all_users u ON\n" +
                "\ta.user_id = u.user_id\n" +
                "\tAND u.db_id = current_db_id\n" +
                "WHERE\n" +
                "\tu.user_name = ?\n" +
                "\tAND a.obj_id = 0\n" +
                "\tAND a.audit_type NOT IN (0, 1, 2, 3, 4)\n";
        String sqlcount="SELECT\n" +
                "\tCOUNT(*) \n" +
                "FROM\n" +
                "\tsysauditor.sys_audit_results a\n" +
                "INNER JOIN all_users u ON\n" +
                "\ta.user_id = u.user_id\n" +
                "\tAND u.db_id = current_db_id\n" +
                "WHERE\n" +
                "\tu.user_name = ?\n" +
                "\tAND a.obj_id = 0\n" +
                "\tAND a.audit_type NOT IN (0, 1, 2, 3, 4)";
        // Each optional filter is appended to both the page query and the count query, and its
        // value is added once to filterParams. Both statements can then bind the same list from
        // the same starting index.
        List<String> filterParams = new ArrayList<>();
        if(StringUtils.isNotBlank(moAuditScreen.getIp())) {
            sql += " and a.ip = ?";
            sqlcount += "and a.ip = ?";
            filterParams.add(moAuditScreen.getIp());
        }
        if(ObjectUtil.isNotEmpty(moAuditScreen.getResult())) {
            sql += " and a.success = ?";
            sqlcount += " and a.success = ?";
            // The success flag is bound as text through setString, like every other filter value.
            filterParams.add(String.valueOf(moAuditScreen.getResult()));
        }
        if(ObjectUtil.isNotEmpty(moAuditScreen.getStartTime())) {
            // The time range is written into both SQL strings as literals rather than
            // placeholders, so it does not shift the parameter indexes. A start time implies the
            // end time is formatted as well, so both are expected together.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String startTime = simpleDateFormat.format(moAuditScreen.getStartTime());
            String endTime = simpleDateFormat.format(moAuditScreen.getEndTime());
            sql += " and a.optime BETWEEN '"+startTime+"' and '"+endTime +"'";
            sqlcount += " and a.optime BETWEEN '"+startTime+"' and '"+endTime +"'";
        }

        // Only the page query gets LIMIT; the count query counts every row that matches the
        // filters.
        sql += " LIMIT ?,?";

        try (Connection connection = getConnectionByActualId(moAuditScreen.getActualId(), moAuditScreen.getLoginName())) {
            PreparedStatement statement = connection.prepareStatement(sql);
            PreparedStatement statementNum  = connection.prepareStatement(sqlcount);
            // Placeholder 1 is the user name, filters follow from 2, and the two LIMIT values take
            // the next two indexes. With an ip and a result filter: user 1, ip 2, result 3, skip
            // 4, size 5.
            statement.setString(1,moAuditScreen.getUserName());
            int index = setParams(statement, 2, filterParams);
            statement.setInt(index, limit);
            statement.setInt(index + 1, offset);

            ResultSet resultSet = statement.executeQuery();
            // This query has no schema column, so it is read with the converter that skips
            // schema_name and the enum names.
            List<MoAuditDBRecordVO> moAuditDBRecordVOS = convertAuditUserResults(resultSet);

            statementNum.setString(1,moAuditScreen.getUserName());
            setParams(statementNum, 2, filterParams);
            ResultSet resultSetNum  = statementNum.executeQuery();
            // The count query returns one row. The page count rounds up: total 45 with pageSize 20
            // gives 3 pages.
            while (resultSetNum.next()) {
                int total = resultSetNum.getInt(1);
                pageVo.setTotal(total);
                pageVo.setPages((int) Math.ceil((double) total / moAuditScreen.getPageSize()));
            }
            pageVo.setList(moAuditDBRecordVOS);
            pageVo.setPageNum(moAuditScreen.getPageNum());
            pageVo.setPageSize(moAuditScreen.getPageSize());
            return ResultResponse.success(pageVo);
        } catch (SQLException e) {
            throw new RuntimeException("查询用户信息失败", e);
        }
    }



    @Override
    public  ResultResponse<?> getAuditList(Long actualId, String loginName ) {
        try (Connection connection = getConnectionByActualId(actualId, loginName)) {
            // Same auditor query as getAuditorList; here the result set is closed by its own try
            // block before the connection.
            PreparedStatement statement = connection.prepareStatement("select u.user_name,u.start_time,u.until_time,u.locked,u.expired from all_users u inner join all_acls a on a.grantee_id=u.user_id and a.db_id=u.db_id where bit_and(a.AUTHORITY,268435456)=268435456 and u.is_role=false");
            try (ResultSet resultSet = statement.executeQuery()) {
                return ResultResponse.success(convert(resultSet));
            }
        } catch (SQLException e) {
            throw new RuntimeException("查询审计员信息失败", e);
        }
    }

    /**
     * 按顺序绑定字符串参数
     * @return 下一个参数位置
     */
    private int setParams(PreparedStatement statement, int index, List<String> params) throws SQLException {
        for (String param : params) {
            // Post-increment binds the current index, then advances it. Starting at 2 with two
            // values binds 2 and 3 and returns 4, the next free index that the callers use for the
            // LIMIT values.
            statement.setString(index++, param);
        }
        return index;
    }

    /**
     * 普通标识符原样返回，其余标识符加双引号并转义内部双引号
     */
    private static String quoteIdentifier(String identifier) {
        // Only names that start with a letter and contain only ASCII letters, digits and
        // underscores pass through bare, keeping the database's normal handling of case for them.
        // Anything else is quoted, which makes the database take the name literally.
        if (identifier != null && identifier.matches("[A-Za-z][A-Za-z0-9_]*")) {
            return identifier;
        }
        // Embedded double quotes are doubled, so my"tab becomes "my""tab". A null name goes
        // through String.valueOf and becomes the quoted text "null".
        return "\"" + StringUtils.replace(String.valueOf(identifier), "\"", "\"\"") + "\"";
    }

    /**
     * Reads the five columns produced by the user and auditor queries. getBoolean turns a SQL NULL
     * into false.
     */
    private List<MoAuditorListVO> convert(ResultSet resultSet) throws SQLException {
        List<MoAuditorListVO> vo=new ArrayList<>();
        while(resultSet.next()){
            MoAuditorListVO pojo = new MoAuditorListVO();
            pojo.setUsername(resultSet.getString("user_name"));
            pojo.setStartTime(resultSet.getDate("start_time"));
            pojo.setUntilTime(resultSet.getDate("until_time"));
            pojo.setLocked(resultSet.getBoolean("locked"));
            pojo.setExpired(resultSet.getBoolean("expired"));
            vo.add(pojo);
        }
        return vo;
    }

    /**
     * Used by the database, schema and object record queries, which all select schema_name. The
     * numeric obj_type and action are also turned into display names through ObjTypeEnum and
     * ActionEnum. A NULL number is read as 0 by getInt before that lookup.
     */
    private List<MoAuditDBRecordVO> convertAuditResults(ResultSet resultSet) throws SQLException {
        List<MoAuditDBRecordVO> vo=new ArrayList<>();
        while(resultSet.next()){
            MoAuditDBRecordVO pojo = new MoAuditDBRecordVO();
            pojo.setUserName(resultSet.getString("user_name"));
            pojo.setIp(resultSet.getString("ip"));
            pojo.setAuditType(resultSet.getString("audit_type"));
            pojo.setSchemaName(resultSet.getString("schema_name"));
            pojo.setObjName(resultSet.getString("obj_name"));
            pojo.setObjType(resultSet.getInt("obj_type"));
            pojo.setAction(resultSet.getInt("action"));
            pojo.setSuccess(resultSet.getBoolean("success"));
            pojo.setSqlText(resultSet.getString("sql_text"));
            pojo.setErrInfo(resultSet.getString("err_info"));
            pojo.setOpTime(resultSet.getDate("optime"));
            pojo.setObjTypeName(ObjTypeEnum.of(pojo.getObjType()));
            pojo.setActionName(ActionEnum.of(pojo.getAction()));
            vo.add(pojo);
        }
        return vo;
    }

    /**
     * Matches the per-user record query, which selects no schema_name. It also leaves the type and
     * action display names unset.
     */
    private List<MoAuditDBRecordVO> convertAuditUserResults(ResultSet resultSet) throws SQLException {
        List<MoAuditDBRecordVO> vo=new ArrayList<>();
        while(resultSet.next()){
            MoAuditDBRecordVO pojo = new MoAuditDBRecordVO();
            pojo.setUserName(resultSet.getString("user_name"));
            pojo.setIp(resultSet.getString("ip"));
            pojo.setAuditType(resultSet.getString("audit_type"));
            pojo.setObjName(resultSet.getString("obj_name"));
            pojo.setObjType(resultSet.getInt("obj_type"));
            pojo.setAction(resultSet.getInt("action"));
            pojo.setSuccess(resultSet.getBoolean("success"));
            pojo.setSqlText(resultSet.getString("sql_text"));
            pojo.setErrInfo(resultSet.getString("err_info"));
            pojo.setOpTime(resultSet.getDate("optime"));
            vo.add(pojo);
        }
        return vo;
    }

    /**
     * Both branches read name, schema_name, user_name and create_time. Only codes other than the
     * ones equal to Constant.Number.INT_1 and INT_2 also read language, which the table and view
     * queries in SQL_MAP do not select.
     */
    private List<MoAuditObjectVO> convertObjectResults(ResultSet resultSet, Integer objType) throws SQLException {
        List<MoAuditObjectVO> vo = new ArrayList<>();
        while(resultSet.next()){
            MoAuditObjectVO pojo = new MoAuditObjectVO();
            if (!Constant.Number.INT_1.equals(objType) && !Constant.Number.INT_2.equals(objType)) {
                pojo.setObjName(resultSet.getString("name"));
                pojo.setSchemaName(resultSet.getString("schema_name"));
                pojo.setPossessor(resultSet.getString("user_name"));
                pojo.setLanguage(resultSet.getString("language"));
                pojo.setCreateTime(resultSet.getDate("create_time"));
                vo.add(pojo);
            }else {
                pojo.setObjName(resultSet.getString("name"));
                pojo.setSchemaName(resultSet.getString("schema_name"));
                pojo.setPossessor(resultSet.getString("user_name"));
                pojo.setCreateTime(resultSet.getDate("create_time"));
                vo.add(pojo);
            }
        }
        return vo;
    }



    @Override
    public  Connection getConnectionByActualId(Long actualId, String userName) {
        MoAudit  moAudit = new MoAudit();
        moAudit.setActualId(actualId);
        moAudit.setUserType(1);
        if(StringUtils.isEmpty(userName)){
            moAudit.setUserName(null);
        }else{
            moAudit.setUserName(userName);
        }


        moAudit =  moAuditMapper.selectOne(moAudit);
        if (moAudit == null || StringUtils.isEmpty(moAudit.getUserName()) || StringUtils.isEmpty(moAudit.getUserPw())) {
            throw new ServiceException("该实例未查询到用户名密码，请先登录");
        }
        return getConnection(actualId, moAudit.getUserName(), moAudit.getUserPw(), Boolean.TRUE);
    }

    /**
     * Resolves the usable connection resource for the instance and loads its data source. It puts
     * the given user name and password on that data source and takes the pool DbPoolManager
     * returns for it. It then borrows a connection and probes it. When checkAuditor is TRUE,
     * validateAudit must also pass. It never returns null: every failure ends in an exception.
     */
    private Connection getConnection(Long actualId, String username, String password, Boolean checkAuditor)  {
        Long connResourceId = moDbActualDetailService.getAbleConnIdById(actualId);
        if (connResourceId == null) {
            throw new ServiceException("该实例没有可用数据库链接");
        }
        RaDataSource raDataSource = raDataSourceService.selectByPrimaryKey(connResourceId);
        raDataSource.setUserName(username);
        raDataSource.setUserPassword(password);
        DbPool dbPool = null;
        try {
            dbPool = DbPoolManager.getDbPool(raDataSource);
        } catch (Exception e) {
            // Any exception while obtaining the pool is reported as the same generic
            // ServiceException; the cause is not attached.
            throw new ServiceException("获取数据源失败");
        }
        PoolConnection poolConnection = null;
        try {
            poolConnection = dbPool.getConnection();
            testConnection(poolConnection);
            log.info("数据库连接正常，username: {}, database: {}", username, raDataSource.getDatabaseName());
            if(checkAuditor){
                validateAudit(poolConnection);
            }
            return poolConnection;
        } catch (SQLException e) {
            closeQuietly(poolConnection);
            e.printStackTrace();
            log.error("尝试登录失败，username:{},ip:{},port:{},database:{}",username, raDataSource.getAddress(), raDataSource.getPort(), raDataSource.getDatabaseName());

            throw new ServiceException("尝试登录失败，请检查用户名和密码");
        } catch (RuntimeException e) {
            closeQuietly(poolConnection);
            throw e;
        }
    }

    private void closeQuietly(Connection connection) {
        // Tolerates null, because getConnection may fail before any connection is borrowed.
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (SQLException e) {
            // Close failures are only logged, so the exception that led to the close is the one
            // the caller sees.
            log.warn("关闭数据库连接失败", e);
        }
    }

    private void testConnection(PoolConnection poolConnection) throws SQLException {
        try (Statement st = poolConnection.createStatement()) {
            // The statement is closed right away. A failure surfaces as SQLException, which
            // getConnection reports as a login failure.
            st.execute("select 1 from dual");
        }
    }

    /**
     * Checks are ordered. First, auditing must be enabled. Next, the current user id is read;
     * unless it equals Constant.Number.INT_3, the user must hold an ACL grant with the audit
     * authority bit. When no user id row comes back, the grant check is not run.
     */
    private void validateAudit (PoolConnection poolConnection) throws ServiceException {
        if (!checkEnabledAudit(poolConnection)) {
            throw new ServiceException("当前系统未开启审计功能,请联系系统管理员");
        }
        Integer use = showUse(poolConnection);
        if (ObjectUtil.isNotEmpty(use) && !use.equals(Constant.Number.INT_3)) {
            Integer integer = checkAudit(poolConnection);
            if (ObjectUtil.isEmpty(integer)) {
                throw new ServiceException("未授权审计管理权限");
            }
        }
    }

    /**
     * @param connection 链接
     * @return 校验是否开启审计结果
     */
    private Boolean checkEnabledAudit(Connection connection) {
        // Returns the value of the last row of SHOW ENABLE_AUDIT, or null when no row is returned.
        // SQL errors become ServiceExceptions carrying the driver message.
        Boolean enabledTag = null;
        try (PreparedStatement statement = connection.prepareStatement("SHOW ENABLE_AUDIT")){
            ResultSet resultSet = statement.executeQuery();
            while(resultSet.next()) {
                enabledTag=resultSet.getBoolean(1);
            }
        } catch (SQLException e) {
            throw new ServiceException("查询审计功能是否开始失败: " + e.getMessage());
        }
        return enabledTag;
    }

    private Integer showUse(Connection connection) {
        // Returns the session's current user id from the last row, or null when no row is
        // returned.
        Integer userId= null;
        try (PreparedStatement statement = connection.prepareStatement("SELECT current_userid")){
            ResultSet resultSet = statement.executeQuery();
            while(resultSet.next()) {
                userId = resultSet.getInt(1);
            }
        } catch (SQLException e) {
            throw new ServiceException("查询当前用户失败: " + e.getMessage());
        }
        return userId;
    }

    private Integer checkAudit(Connection connection) {
        Integer grantorId = null;
        // Returns the grantor of the last ACL entry in the current database that gives the current
        // user this authority bit. It returns null only when no such entry exists, since getInt
        // reads a NULL grantor as 0. validateAudit treats null as lacking the authority.
        try (PreparedStatement statement = connection.prepareStatement("select grantor_id from all_acls where grantee_id=current_userid and bit_and(AUTHORITY,268435456)=268435456 and db_id=current_db_id")){
            ResultSet resultSet = statement.executeQuery();
            while(resultSet.next()) {
                grantorId = resultSet.getInt("grantor_id");
            }
        } catch (SQLException e) {
            throw new ServiceException("查询是否审计信息失败: " + e.getMessage());
        }
        return  grantorId;
    }

    private Boolean checkIssetAudit(Connection connection){
        // Reports whether audit_defs has any rows: the query yields 1 or 0, read as a boolean. It
        // returns null only if the query returns no row.
        Boolean isSet = null;
        try (PreparedStatement statement = connection.prepareStatement("select IF(count(1)>0,1,0) from audit_defs")){
            ResultSet resultSet = statement.executeQuery();
            while(resultSet.next()) {
                isSet = resultSet.getBoolean(1);
            }
        } catch (SQLException e) {
            throw new RuntimeException("查询是否设置审计项信息失败",e);
        }
        return isSet;

    }



    private List<MoAuditMaskListDO> getMaskList(Connection connection) throws SQLException {
        // Reads MO_AUDIT_MASK through the given connection, rather than through moAuditMaskMapper,
        // into builder-made DOs. getLong gives 0 for NULL bit values.
        List list=Lists.newArrayList();
            ResultSet resultSet = connection.createStatement().executeQuery("select * from MO_AUDIT_MASK");
            while(resultSet.next()){
                Long totalValue = resultSet.getLong("TOTAL_VALUE");
                Long successValue = resultSet.getLong("SUCCESS_VALUE");
                Long failValue = resultSet.getLong("FAIL_VALUE");
                String auditName = resultSet.getString("NAME");
                MoAuditMaskListDO moAuditMaskListDO = MoAuditMaskListDO
                        .builder()
                        .auditName(auditName)
                        .successValue(successValue)
                        .failValue(failValue)
                        .totalValue(totalValue)
                        .build();
                list.add(moAuditMaskListDO);
            }
            return list;
    }

    @Override
    public ResultResponse<?> getLoginData(Long actualId, String loginName) {
        // Reads the stored login for the instance without narrowing by user name, then reconnects
        // with it as a live check. The empty try body only opens and closes the connection.
        MoAudit res = moAuditMapper.getLoginData(actualId, 1, null);
        if(ObjectUtil.isEmpty(res)) {
            return ResultResponse.success(false);
        }
        try (Connection connection = getConnection(res.getActualId(), res.getUserName(), res.getUserPw(), Boolean.TRUE)) {
        }catch (Exception e){
            // 删除失效的数据库登录信息
            moAuditMapper.deleteByActualId(actualId, 1);
            return ResultResponse.failed("尝试登录失败，请检查用户名和密码");
        }
        return ResultResponse.success(res);
    }

    @Override
    public ResultResponse<?> updateLoginData(MoAudit moAudit) {
        // Forces type 1 so the lookup and the final update target the stored auditor login.
        moAudit.setUserType(1);
        MoAudit currentAudit = moAuditMapper.selectOneInfo(moAudit);
        // The new password is compared with the stored one in the form both are stored in. An
        // unchanged password is rejected before any database call.
        if (currentAudit.getUserPw().equals(moAudit.getUserPw())) {
            return ResultResponse.failed("新密码不能与旧密码相同");
        }
        try (Connection connection = getConnectionByActualId(moAudit.getActualId(), moAudit.getUserName())) {
            if (connection == null) {
                return ResultResponse.failed("尝试登录失败，请检查用户名和密码");
            }
            // The incoming password is decrypted with AESUtils before it goes into ALTER USER. The
            // name is quoted by quoteIdentifier, and single quotes in the password are doubled to
            // stay inside the string literal.
            String decrypt = AESUtils.decrypt(moAudit.getUserPw());
            String sql = "ALTER USER " + quoteIdentifier(moAudit.getUserName()) + " IDENTIFIED BY '" + StringUtils.replace(decrypt, "'", "''") + "'";
            PreparedStatement statement = connection.prepareStatement(sql);
            int updated = statement.executeUpdate();
            // An update count of 0 or -1 counts as success; any other count returns a failure
            // response.
            if (updated != -1 && updated != 0) {
                return ResultResponse.failed("修改失败，");
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        try {
            // Asks DbPoolManager to destroy the pool identified by the data source settings
            // together with the old user name and password. If this step throws, the database
            // password has already changed while the local record still holds the old one.
            Long connResourceId = moDbActualDetailService.getAbleConnIdById(currentAudit.getActualId());
            RaDataSource raDataSource = raDataSourceService.selectByPrimaryKey(connResourceId);
            DbPoolManager.distroy(raDataSource.getDriverPath(), raDataSource.getDriver(), raDataSource.getUrl(), currentAudit.getUserName(), currentAudit.getUserPw(), raDataSource.getDatabaseType(), raDataSource.getVersion());
        }catch (Exception e) {
            throw new ServiceException("销毁旧密码链接失败");
        }

        // The record is updated by the stored row's id, replacing the stored password with the
        // value the caller sent.
        moAudit.setId(currentAudit.getId());
        moAuditMapper.updateByPrimaryKeySelective(moAudit);
        return ResultResponse.success();
    }

    @Override
    public ResultResponse<?> selectDatabaseData(Long actualId, String loginName) {
        MoAuditDatabaseVO moAuditDatabaseVO = null;
        try (Connection connection = getConnectionByActualId(actualId, loginName)) {
            if (connection == null) {
                return ResultResponse.failed("尝试登录失败，请检查用户名和密码");
            }
            // The user_name column is a fixed text label, not read from a catalog. When
            // all_databases returns several rows, the last one read is returned; with no rows the
            // data is null.
            PreparedStatement statement = connection.prepareStatement("SELECT\n" +
                    " d.db_name,\n" +
                    " '系统内建' user_name,\n" +
                    " d.char_set,\n" +
                    " d.time_zone,\n" +
                    " d.create_time,\n" +
                    " d.enable_audit\n" +
                    "FROM\n" +
                    " all_databases d");
            ResultSet resultSet = statement.executeQuery();
            while (resultSet.next()) {
                moAuditDatabaseVO = MoAuditDatabaseVO.builder()
                        .dbName(resultSet.getString("db_name"))
                        .userName(resultSet.getString("user_name"))
                        .charSet(resultSet.getString("char_set"))
                        .createTime(resultSet.getDate("create_time"))
                        .timeZone(resultSet.getString("time_zone"))
                        .enableAudit(resultSet.getBoolean("enable_audit"))
                        .build();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return ResultResponse.success(moAuditDatabaseVO);
    }

    @Override
    public ResultResponse<?> selectDatabaseName(MoAuditScreen moAuditScreen) {
        PageResult<MoAuditDBRecordVO> pageVo = new PageResult<>();
        // 计算分页的limit偏移量
        int limit = ((moAuditScreen.getPageNum() - 1) * moAuditScreen.getPageSize());
        limit = Math.max(limit, 0); // 确保offset不小于0
        int offset = moAuditScreen.getPageSize(); // 每页的条目数
        String sql ="SELECT \n" +
                "    u.user_name,\n" +
                "    a.ip,\n" +
                "    CASE\n" +
                "        WHEN a.audit_type IN (0, 1, 2, 3, 4) THEN '全局审计'\n" +
                "        WHEN a.audit_type NOT IN (0, 1, 2, 3, 4) AND a.obj_id = 0 AND (a.schema_id = s.schema_id OR a.schema_id = 0) THEN '语句级审计'\n" +
                "        WHEN a.obj_id <> 0 AND a.schema_id = s.schema_id THEN '对象级审计'\n" +
                "        ELSE NULL\n" +
                "    END AS audit_type,\n" +
                "    DECODE(a.schema_id, 0, '', s.schema_name) AS schema_name,\n" +
                "    a.obj_name,\n" +
                "    a.obj_type,\n" +
                "    a.action,\n" +
                "    a.success,\n" +
                "    a.sql_text,\n" +
                "    a.err_info,\n" +
                "    a.optime\n" +
                "FROM\n" +
                "    sysauditor.sys_audit_results a\n" +
                "LEFT JOIN\n" +
                "    all_users u ON a.user_id = u.user_id AND u.db_id = current_db_id\n" +
                "LEFT JOIN\n" +
                "    all_schemas s ON a.schema_id = s.schema_id\n" +
                "WHERE\n" +
                "    (\n" +
                "        a.audit_type IN (0, 1, 2, 3, 4)\n" +
                "        OR (a.audit_type NOT IN (0, 1, 2, 3, 4) AND a.obj_id = 0 AND (a.schema_id = s.schema_id OR a.schema_id = 0))\n" +
                "        OR (a.obj_id <> 0 AND a.schema_id = s.schema_id)\n" +
                "    )";
        String sqlcount = " SELECT\n" +
                "  count(*)\n" +
                " FROM\n" +
                "  sysauditor.sys_audit_results a\n" +
                " LEFT JOIN all_users u ON\n" +
                "  a.user_id = u.user_id\n" +
                "  AND u.db_id = current_db_id\n" +
                " LEFT JOIN all_schemas s ON a.schema_id = s.schema_id\n" +
                "WHERE (\n" +
                "\t a.audit_type IN (0, 1, 2, 3, 4)\n" +
                "  OR (a.audit_type NOT IN (0, 1, 2, 3, 4) AND a.obj_id = 0 AND (a.schema_id = s.schema_id OR a.schema_id = 0))\n" +
                "  OR (a.obj_id <> 0 AND a.schema_id = s.schema_id)\n" +
                "  )" ;
        List<String> filterParams = new ArrayList<>();
        if(StringUtils.isNotBlank(moAuditScreen.getIp())) {
            sql += " and a.ip = ?";
            sqlcount += "and a.ip = ?";
            filterParams.add(moAuditScreen.getIp());
        }
        if(ObjectUtil.isNotEmpty(moAuditScreen.getResult())) {
            sql += " and a.success = ?";
            sqlcount += " and a.success = ?";
            filterParams.add(String.valueOf(moAuditScreen.getResult()));
        }
        if(ObjectUtil.isNotEmpty(moAuditScreen.getStartTime())) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String startTime = simpleDateFormat.format(moAuditScreen.getStartTime());
            String endTime = simpleDateFormat.format(moAuditScreen.getEndTime());
            sql += " and a.optime BETWEEN '"+startTime+"' and '"+endTime +"'";
            sqlcount += " and a.optime BETWEEN '"+startTime+"' and '"+endTime +"'";
        }
        sql += " LIMIT ?,?";
        try (Connection connection = getConnectionByActualId(moAuditScreen.getActualId(), moAuditScreen.getLoginName())) {
            if (connection == null) {
                return ResultResponse.failed("尝试登录失败，请检查用户名和密码");
            }
            PreparedStatement preparedStatement = connection.prepareStatement(sqlcount);
            PreparedStatement statement = connection.prepareStatement(sql);
            // This query has no fixed placeholders, so filters bind from index 1 in both
            // statements, then the two LIMIT values follow.
            int index = setParams(statement, 1, filterParams);
            statement.setInt(index, limit);
            statement.setInt(index + 1, offset);
            ResultSet resultSet = statement.executeQuery();
            List<MoAuditDBRecordVO> list = null;
            list = convertAuditResults(resultSet);
            // An empty page returns the plain text "暂无数据" as data instead of a PageResult, and the
            // count query is not run.
            if (CollectionUtil.isEmpty(list)) {
                return ResultResponse.success("暂无数据");
            }
            setParams(preparedStatement, 1, filterParams);
            ResultSet resultNum = preparedStatement.executeQuery();
            while (resultNum.next()) {
                int total = resultNum.getInt(1);
                pageVo.setTotal(total);
                pageVo.setPages((int) Math.ceil((double) total / moAuditScreen.getPageSize()));
            }
            pageVo.setList(list);
            pageVo.setPageNum(moAuditScreen.getPageNum());
            pageVo.setPageSize(moAuditScreen.getPageSize());
        } catch (SQLException e) {
            // When the driver message contains this error text about the audit results table not
            // existing, the empty PageResult is returned instead of an error. The test relies on
            // that exact text.
            if(e.getMessage() != null && e.getMessage().contains("[E5021] 表或视图SYSAUDITOR.SYS_AUDIT_RESULTS不存在")) {
                return ResultResponse.success(pageVo);
            }
            throw new RuntimeException(e);
        }

        return ResultResponse.success(pageVo);
    }



    @Override
    public ResultResponse<?> selectSchema(Long actualId, String loginName) {
        List<MoAuditSchemaVO> list = new ArrayList<>();
        try (Connection connection = getConnectionByActualId(actualId, loginName)) {
            if (connection == null) {
                return ResultResponse.failed("尝试登录失败，请检查用户名和密码");
            }
            // Lists schemas of the current database with their owners; it is not paged.
            PreparedStatement preparedStatement = connection.prepareStatement("select s.schema_name,u.user_name from all_schemas s inner join all_users u on s.user_id=u.user_id and s.db_id=u.db_id where s.db_id=current_db_id");
            ResultSet resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                MoAuditSchemaVO moAuditSchemaVO = MoAuditSchemaVO.builder()
                        .schemaName(resultSet.getString("schema_name"))
                        .userName(resultSet.getString("user_name"))
                        .build();
                list.add(moAuditSchemaVO);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return ResultResponse.success(list);
    }

    @Override
    public ResultResponse<?> selectSchemaName(MoAuditScreen moAuditScreen) {
        PageResult<MoAuditDBRecordVO> pageVo = new PageResult<>();
        // 计算分页的limit偏移量
        int limit = ((moAuditScreen.getPageNum() - 1) * moAuditScreen.getPageSize());
        limit = Math.max(limit, 0); // 确保offset不小于0
        int offset = moAuditScreen.getPageSize(); // 每页的条目数
        String sql ="SELECT\n" +
                "\tu.user_name,\n" +
                "\ta.ip,\n" +
                "\t'对象级审计' AS audit_type,\n" +
                "\ts.schema_name,\n" +
                "\ta.obj_name,\n" +
                "\ta.obj_type,\n" +
                "\ta.action,\n" +
                "\ta.success,\n" +
                "\ta.sql_text,\n" +
                "\ta.err_info,\n" +
                "\ta.optime\n" +
                "FROM\n" +
                "\tsysauditor.sys_audit_results a\n" +
                "INNER JOIN all_users u ON\n" +
                "\ta.user_id = u.user_id\n" +
                "INNER JOIN all_schemas s ON\n" +
                "\ta.schema_id = s.schema_id\n" +
                "\tAND s.db_id = current_db_id\n" +
                "WHERE\n" +
                "\ts.schema_name = ?\n" +
                "\tAND a.obj_id <> 0\n";
        String sqlcount = "SELECT\n" +
                "\tCOUNT(*)\n" +
                "FROM\n" +
                "\tsysauditor.sys_audit_results a\n" +
                "INNER JOIN all_users u ON\n" +
                "\ta.user_id = u.user_id\n" +
                "INNER JOIN all_schemas s ON\n" +
                "\ta.schema_id = s.schema_id\n" +
                "\tAND s.db_id = current_db_id\n" +
                "WHERE\n" +
                "\ts.schema_name = ?\n" +
                "\tAND a.obj_id <> 0 ";
        List<String> filterParams = new ArrayList<>();
        if(StringUtils.isNotBlank(moAuditScreen.getIp())) {
            sql += "and a.ip = ?";
            sqlcount += "and a.ip = ?";
            filterParams.add(moAuditScreen.getIp());
        }
        if(ObjectUtil.isNotEmpty(moAuditScreen.getResult())) {
            sql += " and a.success = ?";
            sqlcount += "and a.success = ?";
            filterParams.add(String.valueOf(moAuditScreen.getResult()));
        }
        if(ObjectUtil.isNotEmpty(moAuditScreen.getStartTime())) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String startTime = simpleDateFormat.format(moAuditScreen.getStartTime());
            String endTime = simpleDateFormat.format(moAuditScreen.getEndTime());
            sql += " and a.optime BETWEEN '"+startTime+"' and '"+endTime +"'";
            sqlcount += " and a.optime BETWEEN '"+startTime+"' and '"+endTime +"'";
        }
        sql += " LIMIT ?,?";
        try (Connection connection = getConnectionByActualId(moAuditScreen.getActualId(), moAuditScreen.getLoginName())) {
            if (connection == null) {
                return ResultResponse.failed("尝试登录失败，请检查用户名和密码");
            }
            PreparedStatement preparedStatement = connection.prepareStatement(sql);
            PreparedStatement preparedStatementNum  = connection.prepareStatement(sqlcount);
            preparedStatement.setString(1,moAuditScreen.getSchemaName());
            int index = setParams(preparedStatement, 2, filterParams);
            preparedStatement.setInt(index, limit);
            preparedStatement.setInt(index + 1, offset);
            ResultSet resultSet = preparedStatement.executeQuery();
            List<MoAuditDBRecordVO> list = null;
            list = convertAuditResults(resultSet);
            // As in selectDatabaseName, an empty page returns the text "暂无数据" and skips the count
            // query.
            if (CollectionUtil.isEmpty(list)) {
                return ResultResponse.success("暂无数据");
            }
            preparedStatementNum.setString(1,moAuditScreen.getSchemaName());
            setParams(preparedStatementNum, 2, filterParams);
            ResultSet resultNum  = preparedStatementNum.executeQuery();
            while (resultNum.next()) {
                int total  = resultNum.getInt(1);
                pageVo.setTotal(total);
                pageVo.setPages((int)Math.ceil((double)total / moAuditScreen.getPageSize()));
            }
            pageVo.setList(list);
            pageVo.setPageNum(moAuditScreen.getPageNum());
            pageVo.setPageSize(moAuditScreen.getPageSize());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return ResultResponse.success(pageVo);
    }

    @Override
    public ResultResponse<?> selectTableName(MoAuditScreen moAuditScreen) {
        PageResult<MoAuditDBRecordVO> pageVo = new PageResult<>();
        // 计算分页的limit偏移量
        int limit = ((moAuditScreen.getPageNum() - 1) * moAuditScreen.getPageSize());
        limit = Math.max(limit, 0); // 确保offset不小于0
        int offset = moAuditScreen.getPageSize(); // 每页的条目数
        String sql ="SELECT\n" +
                "\tu.user_name,\n" +
                "\ta.ip,\n" +
                "\t'对象级审计' AS audit_type,\n" +
                "\ts.schema_name,\n" +
                "\ta.obj_name,\n" +
                "\ta.obj_type,\n" +
                "\ta.action,\n" +
                "\ta.success,\n" +
                "\ta.sql_text,\n" +
                "\ta.err_info,\n" +
                "\ta.optime\n" +
                "FROM\n" +
                "\tsysauditor.sys_audit_results a\n" +
                "INNER JOIN all_users u ON\n" +
                "\ta.user_id = u.user_id\n" +
                "INNER JOIN all_schemas s ON\n" +
                "\ta.schema_id = s.schema_id\n" +
                "\tAND s.db_id = current_db_id\n" +
                "WHERE\n" +
                "\ts.schema_name = ?\n" +
                "\tAND a.obj_name = ?\n" +
                "\tAND a.obj_id <> 0\n";
        String sqlcount = "SELECT\n" +
                "\tcount(*)\n" +
                "FROM\n" +
                "\tsysauditor.sys_audit_results a\n" +
                "INNER JOIN all_users u ON\n" +
                "\ta.user_id = u.user_id\n" +
                "INNER JOIN all_schemas s ON\n" +
                "\ta.schema_id = s.schema_id\n" +
                "\tAND s.db_id = current_db_id\n" +
                "WHERE\n" +
                "\ts.schema_name = ?\n" +
                "\tAND a.obj_name = ?\n" +
                "\tAND a.obj_id <> 0";
        List<String> filterParams = new ArrayList<>();
        if(StringUtils.isNotBlank(moAuditScreen.getIp())) {
            sql += " and a.ip = ?";
            sqlcount += "and a.ip = ?";
            filterParams.add(moAuditScreen.getIp());
        }
        if(ObjectUtil.isNotEmpty(moAuditScreen.getResult())) {
            sql += "and a.success = ?";
            sqlcount += "and a.success = ?";
            filterParams.add(String.valueOf(moAuditScreen.getResult()));
        }
        if(ObjectUtil.isNotEmpty(moAuditScreen.getStartTime())) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String startTime = simpleDateFormat.format(moAuditScreen.getStartTime());
            String endTime = simpleDateFormat.format(moAuditScreen.getEndTime());
            sql += " and a.optime BETWEEN '"+startTime+"' and '"+endTime +"'";
            sqlcount += " and a.optime BETWEEN '"+startTime+"' and '"+endTime +"'";
        }
        sql += " LIMIT ?,?";

        try (Connection connection = getConnectionByActualId(moAuditScreen.getActualId(), moAuditScreen.getLoginName())) {
            if (connection == null) {
                return ResultResponse.failed("尝试登录失败，请检查用户名和密码");
            }
            PreparedStatement preparedStatement = connection.prepareStatement(sql);
            PreparedStatement preparedStatementNum  = connection.prepareStatement(sqlcount);
            preparedStatement.setString(1,moAuditScreen.getSchemaName());
            preparedStatement.setString(2,moAuditScreen.getObjName());
            int index = setParams(preparedStatement, 3, filterParams);
            preparedStatement.setInt(index, limit);
            preparedStatement.setInt(index + 1, offset);

            ResultSet resultSet = preparedStatement.executeQuery();
            List<MoAuditDBRecordVO> list = null;
            list = convertAuditResults(resultSet);
            // An empty page returns the text "暂无数据" rather than a PageResult.
            if (CollectionUtil.isEmpty(list)) {
                return ResultResponse.success("暂无数据");
            }

            preparedStatementNum.setString(1,moAuditScreen.getSchemaName());
            preparedStatementNum.setString(2,moAuditScreen.getObjName());
            setParams(preparedStatementNum, 3, filterParams);
            ResultSet resultNum  = preparedStatementNum.executeQuery();
            while (resultNum.next()) {
                int total  = resultNum.getInt(1);
                pageVo.setTotal(total);
                pageVo.setPages((int)Math.ceil((double)total / moAuditScreen.getPageSize()));
            }
            pageVo.setList(list);
            pageVo.setPageNum(moAuditScreen.getPageNum());
            pageVo.setPageSize(moAuditScreen.getPageSize());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return ResultResponse.success(pageVo);
    }

    @Override
    public ResultResponse<?> getObjInfoList(Long actualId, String schemaName, Integer objType, String loginName) throws SQLException {
        // An unknown type code is rejected before any connection is opened.
        if(SQL_MAP.get(objType) == null) {
            throw new ServiceException("对象类型不存在");
        }
        try (Connection connection = getConnectionByActualId(actualId, loginName)) {
            // The catalog query for the type is prepared and the schema name bound as its only
            // parameter. convertObjectResults picks the columns to read from the same type code.
            PreparedStatement statement = connection.prepareStatement(SQL_MAP.get(objType));
            statement.setString(1, schemaName);
            ResultSet resultSet = statement.executeQuery();
            return ResultResponse.success(convertObjectResults(resultSet, objType));
        } catch (SQLException e) {
            throw new RuntimeException("查询对象信息失败", e);
        }
    }

    @Override
    public ResultResponse<List<MoAuditMask>> getOptionList(Integer level) {
        // Served from the local mask table only, without a connection to the target instance.
        List<MoAuditMask> listByLevel = moAuditMaskMapper.getListByLevel(level);

        return ResultResponse.success(listByLevel);
    }

    @Override
    public ResultResponse addOrRemoveAuditDef(MoAuditAddVO vo) {
        String databaseName = vo.getDatabaseName();

        // step 1: 查询审计名称
        Map<Long, String> auditIdAndNameMap = moAuditMaskMapper.select(new MoAuditMask()).stream().collect(Collectors.toMap(item -> new Long(item.getId()), item -> item.getAbbrName()));

        try (Connection connection = getConnectionByActualId(vo.getActualId(), vo.getLoginName())) {
            for (String username : vo.getUserList()) {
                for (Long maskId : vo.getIdList()) {
                    StringBuilder stringBuilder = new StringBuilder("use ");
                    stringBuilder.append(quoteIdentifier(databaseName)).append(";");
                    // executeType 1 produces audit; any other value produces noaudit.
                    stringBuilder.append(vo.getExecuteType() == 1 ? "audit " : "noaudit ");
                    // An id missing from the map gives a null name, which the StringBuilder
                    // appends as the text null.
                    String auditName = auditIdAndNameMap.get(maskId);
                    stringBuilder.append(auditName);
                    // With a table, only INSERT, SELECT, DELETE and UPDATE are accepted, compared
                    // without case. Any other name throws before that pair's statement runs.
                    if (StringUtils.isNotEmpty(vo.getTableName())) {
                        // 校验审计类型，只有insert select delete和update才可以进行添加
                        if(!("INSERT".equalsIgnoreCase(auditName) ||
                                "SELECT".equalsIgnoreCase(auditName) ||
                                "DELETE".equalsIgnoreCase(auditName)||
                                "UPDATE".equalsIgnoreCase(auditName))){

                            log.error("表级审计不支持该审计类型，类型为:{}", auditName);
                            throw new ServiceException("表级审计不支持该审计类型，类型为:" + auditName);
                        }
                        stringBuilder.append(" ON ").append(quoteIdentifier(vo.getSchemaName())).append(".").append(quoteIdentifier(vo.getTableName()));
                    }else if("INSERT".equalsIgnoreCase(auditName) ||
                            "SELECT".equalsIgnoreCase(auditName) ||
                            "DELETE".equalsIgnoreCase(auditName)||
                            "UPDATE".equalsIgnoreCase(auditName)){
                        // 进行全局审计
                        stringBuilder.append(" TABLE ");
                    }
                    stringBuilder.append(" BY ").append(quoteIdentifier(username));
                    // Type 0 restricts to failed executions and type 1 to successful ones. Any
                    // other value adds no WHENEVER clause.
                    if (vo.getType() == 0) {
                        stringBuilder.append(" WHENEVER NO SUCCESSFUL");
                    } else if (vo.getType() == 1) {
                        stringBuilder.append(" WHENEVER SUCCESSFUL");
                    }
                    try (Statement statement = connection.createStatement()) {
                        statement.execute(stringBuilder.toString());
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return ResultResponse.success();
    }

    @Override
    public ResultResponse removeUserAuditAccess(MoAuditUserRemoveVO vo) {
        try (Connection connection = getConnectionByActualId(vo.getActualId(), vo.getLoginName())) {
            // Revokes the AUDITOR role from one user; the name is quoted with quoteIdentifier.
            connection.createStatement().execute("REVOKE AUDITOR FROM " + quoteIdentifier(vo.getUsername()));
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return ResultResponse.success();
    }

    @Override
    public ResultResponse addUserAuditAccess(MoAuditUserAddVO vo) {
        try (Connection connection = getConnectionByActualId(vo.getActualId(), vo.getLoginName())) {
            for (String username : vo.getUsernameList()) {
                // Grants the role to each user in list order. A failure stops the loop, and
                // earlier grants stay in place.
                connection.createStatement().execute("GRANT AUDITOR TO " + quoteIdentifier(username));
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return ResultResponse.success();
    }

    @Override
    public ResultResponse updateAuditorPassword(MoAuditorPasswordUpdateVO vo) {
        // Connects as the auditor with the old password, without the auditor validation. A wrong
        // old password therefore fails the connection itself. The old password is used as given,
        // while the new one is decrypted with AESUtils before ALTER USER. Stored login records and
        // pools are not changed here.
        try (Connection connection = getConnection(vo.getActualId(), vo.getUsername(), vo.getOldPassword(), Boolean.FALSE)) {
            Statement statement = connection.createStatement();
            statement.execute("ALTER USER " + quoteIdentifier(vo.getUsername()) + " IDENTIFIED BY '" + StringUtils.replace(AESUtils.decrypt(vo.getNewPassword()), "'", "''") +"'");

        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return ResultResponse.success();
    }

    @Override
    public ResultResponse removeAuditDef(MoAuditDeleteListVO vos) {
        List<MoAuditDeleteVO> vo = vos.getVo();
        try (Connection connection = getConnectionByActualId(vos.getActualId(), vos.getLoginName())) {
            for (MoAuditDeleteVO moAuditDeleteVO : vo) {
                String databaseName = moAuditDeleteVO.getDatabaseName();

                // step 1: 查询审计名称
                Map<Long, String> auditIdAndNameMap = moAuditMaskMapper.select(new MoAuditMask()).stream().collect(Collectors.toMap(item -> new Long(item.getId()), item -> item.getAbbrName()));
                StringBuilder stringBuilder = new StringBuilder("use ");
                stringBuilder.append(quoteIdentifier(databaseName)).append(";");
                stringBuilder.append( "noaudit ");
                String auditName = auditIdAndNameMap.get(moAuditDeleteVO.getId());
                stringBuilder.append(auditName);
                if (StringUtils.isNotEmpty(moAuditDeleteVO.getTableName())) {
                    // 校验审计类型，只有insert select delete和update才可以进行添加
                    if(!("INSERT".equalsIgnoreCase(auditName) ||
                            "SELECT".equalsIgnoreCase(auditName) ||
                            "DELETE".equalsIgnoreCase(auditName)||
                            "UPDATE".equalsIgnoreCase(auditName))){

                        log.error("表级审计不支持该审计类型，类型为:{}", auditName);
                        throw new ServiceException("表级审计不支持该审计类型，类型为:" + auditName);
                    }
                    stringBuilder.append(" ON ").append(quoteIdentifier(moAuditDeleteVO.getSchemaName())).append(".").append(quoteIdentifier(moAuditDeleteVO.getTableName()));
                }else if("INSERT".equalsIgnoreCase(auditName) ||
                        "SELECT".equalsIgnoreCase(auditName) ||
                        "DELETE".equalsIgnoreCase(auditName)||
                        "UPDATE".equalsIgnoreCase(auditName)){
                    // 进行全局审计
                    stringBuilder.append(" TABLE ");
                }
                stringBuilder.append(" BY ").append(quoteIdentifier(moAuditDeleteVO.getUsername()));
                if (moAuditDeleteVO.getType() == 0) {
                    stringBuilder.append(" WHENEVER NO SUCCESSFUL");
                } else if (moAuditDeleteVO.getType() == 1) {
                    stringBuilder.append(" WHENEVER SUCCESSFUL");
                }
                Statement statement = connection.createStatement();
                statement.execute(stringBuilder.toString());
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return ResultResponse.success();
    }

    @Override
    public ResultResponse<?> getData(Long actualId) {
        // Reads the stored type-1 login for the instance without narrowing by user name, and
        // returns a failure response when none exists.
        MoAudit res = moAuditMapper.getData(actualId, 1, null);
        if(ObjectUtil.isEmpty(res)) {
            return ResultResponse.failed("未查询到登录数据");
        }
        return ResultResponse.success(res);
    }

    @Override
    public ResultResponse<?> deleteData(Long actualId) {
        // Deletes every type-1 login stored for the instance. A count of zero or less returns a
        // failure response.
        Integer res = moAuditMapper.deleteByActualId(actualId, 1);
        if(res<=0) {
            return ResultResponse.failed("删除失败");
        }
        return ResultResponse.success();
    }

}
