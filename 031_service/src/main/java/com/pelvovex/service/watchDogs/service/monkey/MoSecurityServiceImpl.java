/*
 * Manages a database's security features over JDBC using credentials stored per instance. It
 * covers policies with their levels and categories, column labels on tables, user policy
 * assignments, security officers and encryptors, and it lists schemas, tables and users from the
 * catalog views. Most public methods start with getConnectionByActualId, which reads the MoAudit
 * row for the instance id, user type 2 and login name. getConnection then picks the instance's
 * usable data source, puts those credentials on it, borrows a pooled connection, probes it and
 * checks the account's rights. Read methods map result sets into view objects; write methods build
 * statement text with quoteIdentifier and quoteLiteral and run it through execute. login and
 * updateLoginData write the stored credential row, and results return wrapped in ResultResponse.
 */
package com.pelvovex.service.watchDogs.service.monkey;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.exception.ServiceException;
import com.pelvovex.service.watchDogs.common.type.Constant;
import com.pelvovex.service.watchDogs.common.util.AESUtils;
import com.pelvovex.service.watchDogs.common.util.PageResult;
import com.pelvovex.service.watchDogs.contract.monkey.MoDbActualDetailService;
import com.pelvovex.service.watchDogs.contract.monkey.MoSecurityService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaDataSourceService;
import com.pelvovex.service.watchDogs.data.model.MoAudit;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.data.model.UpdateMoTableRule;
import com.pelvovex.service.watchDogs.data.qo.SecurityQO;
import com.pelvovex.service.watchDogs.data.vo.monkey.serurity.CreateCategoryCO;
import com.pelvovex.service.watchDogs.data.vo.monkey.serurity.CreateEncryptionCO;
import com.pelvovex.service.watchDogs.data.vo.monkey.serurity.CreateLevelCO;
import com.pelvovex.service.watchDogs.data.vo.monkey.serurity.CreateSafetyCO;
import com.pelvovex.service.watchDogs.data.vo.monkey.serurity.CreateStrategyCO;
import com.pelvovex.service.watchDogs.data.vo.monkey.serurity.CreateTableStrategy;
import com.pelvovex.service.watchDogs.data.vo.monkey.serurity.CreateUserStrategyBO;
import com.pelvovex.service.watchDogs.data.vo.monkey.serurity.CreateUserStrategyCO;
import com.pelvovex.service.watchDogs.data.vo.monkey.serurity.MoSecurityDatabaseVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.serurity.MoSecurityEncryptionVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.serurity.MoSecurityLevelVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.serurity.MoSecurityVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.serurity.MoUserVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.serurity.RenameCategoryCO;
import com.pelvovex.service.watchDogs.data.vo.monkey.serurity.RenameLevelCO;
import com.pelvovex.service.watchDogs.data.vo.monkey.serurity.RenameStrategyCO;
import com.pelvovex.service.watchDogs.data.vo.monkey.serurity.SchemaListVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.serurity.TableListVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.serurity.TableSecurityAllInfo;
import com.pelvovex.service.watchDogs.data.vo.monkey.serurity.TableSecurityInfo;
import com.pelvovex.service.watchDogs.mapper.mbg.MoAuditMapper;
import com.pelvovex.service.watchDogs.service.config.db.DbPool;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;
import com.pelvovex.service.watchDogs.service.config.db.PoolConnection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Apart from its injected beans the service holds no state of its own. Each public call opens its
 * own connection and closes it with try-with-resources before returning, so no connection is
 * shared between calls.
 */
@Service
public class MoSecurityServiceImpl extends GenericServiceImpl<MoAudit, Long, MoAuditMapper> implements MoSecurityService {

    /**
     * Used only by getConnection, which logs a successful probe and each failed login attempt.
     */
    private static final Logger log = LoggerFactory.getLogger(MoSecurityServiceImpl.class);

    /**
     * Holds the per-instance credential rows (actualId, userType, userName, userPw) that login
     * writes and getConnectionByActualId, getLoginData, deleteData and updateLoginData read or
     * change.
     */
    @Autowired
    private MoAuditMapper moAuditMapper;
    /**
     * Resolves which connection resource id is currently usable for an instance id; getConnection
     * and updateLoginData both go through it.
     */
    @Resource
    private MoDbActualDetailService moDbActualDetailService;
    /**
     * Loads the data source record for a resource id. getConnection overwrites the user name and
     * password on the loaded record before asking DbPoolManager for a pool.
     */
    @Resource
    private RaDataSourceService raDataSourceService;

    /**
     * Gives the generic base class this same mapper, so inherited CRUD methods work on MoAudit
     * rows.
     */
    @Override
    public MoAuditMapper getGenericMapper() {
        return moAuditMapper;
    }

    /**
     * Reads the current database's name, owner, character set, time zone and creation time. The
     * union has two halves: one for databases whose user_id is -1, which reports a fixed built-in
     * owner label instead of a user name, and one that joins all_users for the real owner name.
     * Both halves are limited to current_db_id.
     */
    @Override
    public ResultResponse<?> selectDatabaseData(Long actualId, String loginName) {
        // Stays null if the query returns no row, and in that case the success response carries
        // null as its data.
        MoSecurityDatabaseVO moSecurityDatabaseVO = null;
        try (Connection connection = getConnectionByActualId(actualId, loginName)) {
            PreparedStatement preparedStatement = connection.prepareStatement("SELECT\n" +
                    "\td.db_name,\n" +
                    "\t'系统内建'" +
                    " user_name,\n" +
                    "\td.char_set,\n" +
                    "\td.time_zone,\n" +
                    "\td.create_time\n" +
                    "FROM\n" +
                    "\tsysdba.all_databases d\n" +
                    "WHERE\n" +
                    "\td.user_id =-1\n" +
                    "\tAND d.db_id = current_db_id\n" +
                    "UNION\n" +
                    "SELECT\n" +
                    "\td.db_name,\n" +
                    "\tu.user_name,\n" +
                    "\td.char_set,\n" +
                    "\td.time_zone,\n" +
                    "\td.create_time\n" +
                    "FROM\n" +
                    "\tsysdba.all_databases d,\n" +
                    "\tsysdba.all_users u\n" +
                    "WHERE\n" +
                    "\td.user_id = u.user_id\n" +
                    "\tAND d.db_id = current_db_id");
            ResultSet resultSet = preparedStatement.executeQuery();
            // Each row rebuilds the VO, so when both halves of the union return a row, only the
            // row read last is returned.
            while (resultSet.next()) {
                moSecurityDatabaseVO = MoSecurityDatabaseVO.builder()
                        .dbName(
                                resultSet.getString("db_name")
                        )
                        .userName(resultSet.getString("user_name")
                        )
                        .charSet(resultSet.getString("char_set")
                        )
                        .createTime(resultSet.getDate("create_time")
                        )
                        .timeZone(resultSet.getString("time_zone")
                        )
                        .build();
            }
            // Only the statement is closed here. The connection is closed by the
            // try-with-resources header whether the query succeeds or throws.
            preparedStatement.close();

        } catch (SQLException e) {
            // SQLException is rethrown unchecked. A ServiceException from getConnectionByActualId
            // is not caught here and reaches the caller unchanged.
            throw new RuntimeException(e);
        }
        return ResultResponse.success(moSecurityDatabaseVO);
    }

    /**
     * Lists only the policy names defined in the current database, in the order the database
     * returns them. The result is an empty list when there are none.
     */
    @Override
    public ResultResponse<?> strategyFolder(Long actualId, String loginName) {
        List<String> list = new ArrayList<>();
        try (Connection connection = getConnectionByActualId(actualId, loginName)) {
            PreparedStatement preparedStatement = connection.prepareStatement("select policy_name,policy_id from sso_policies where db_id=current_db_id");
            ResultSet resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                list.add(resultSet.getString("policy_name"));
            }
            preparedStatement.close();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return ResultResponse.success(list);
    }

    /**
     * Builds text such as create policy "P1". It cannot use a bind parameter because the name is
     * an identifier, which is why quoteIdentifier escapes it.
     */
    @Override
    public ResultResponse<?> createStrategy(CreateStrategyCO qo) {
        try (Connection connection = getConnectionByActualId(qo.getActualId(), qo.getLoginName())) {
            String sql = "create policy ";
            sql = sql + quoteIdentifier(qo.getStrategyName());
            execute(connection, sql);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return ResultResponse.success();
    }

    /**
     * Produces alter policy "old" rename  to "new". Both names are quoted separately, so either
     * may hold spaces or double quotes.
     */
    @Override
    public ResultResponse<?> renameStrategy(RenameStrategyCO qo) {
        try (Connection connection = getConnectionByActualId(qo.getActualId(), qo.getLoginName())) {
            String sql = "alter policy ";
            sql = sql + quoteIdentifier(qo.getStrategyName()) + " rename  to " + quoteIdentifier(qo.getReStrategyName());
            execute(connection, sql);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return ResultResponse.success();
    }

    /**
     * Drops the named policy with a plain statement; the database itself decides whether levels,
     * categories or labels that depend on the policy block the drop.
     */
    @Override
    public ResultResponse<?> deleteStrategy(Long actualId, String name, String loginName) {
        try (Connection connection = getConnectionByActualId(actualId, loginName)) {
            String sql = "drop policy " + quoteIdentifier(name);
            execute(connection, sql);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return ResultResponse.success();
    }

    /**
     * Joins policies to their levels on pid and db_id, filters by the bound policy name in the
     * current database, and returns one VO per level with its name and lid. The list is empty for
     * an unknown policy.
     */
    @Override
    public ResultResponse<?> selectLevel(Long actualId, String strategyName, String loginName) {
        List<MoSecurityLevelVO> list = new ArrayList<>();
        try (Connection connection = getConnectionByActualId(actualId, loginName)) {
            PreparedStatement preparedStatement = connection.prepareStatement("select l.name,l.lid from sso_policies p inner join sso_levels l on l.pid=p.policy_id and l.db_id=p.db_id where p.policy_name=? and p.db_id=current_db_id");
            preparedStatement.setString(1, strategyName);
            ResultSet resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                list.add(MoSecurityLevelVO.builder().levelName(resultSet.getString("name")).lId(resultSet.getInt("lid")).build());
            }
            preparedStatement.close();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return ResultResponse.success(list);
    }

    /**
     * Same join as selectLevel but against sso_categories, and it returns only the category names
     * as strings.
     */
    @Override
    public ResultResponse<?> selectCategory(Long actualId, String strategyName, String loginName) {
        List<String> list = new ArrayList<>();
        try (Connection connection = getConnectionByActualId(actualId, loginName)) {
            PreparedStatement preparedStatement = connection.prepareStatement("select c.name from sso_policies p inner join sso_categories c on c.pid=p.policy_id and c.db_id=p.db_id where p.policy_name=? and p.db_id=current_db_id");
            preparedStatement.setString(1, strategyName);
            ResultSet resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                list.add(resultSet.getString("name"));
            }
            preparedStatement.close();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return ResultResponse.success(list);
    }

    /**
     * Both inputs are checked before any connection is opened, so invalid input never reaches the
     * database. ObjectUtil.isEmpty treats null, and an empty string, as empty.
     */
    @Override
    public ResultResponse<?> createLevel(CreateLevelCO moSecurityLevel) {
        if (ObjectUtil.isEmpty(moSecurityLevel.getLevel())) {
            return ResultResponse.failed("等级不能为空");
        }
        if (ObjectUtil.isEmpty(moSecurityLevel.getLevelName())) {
            return ResultResponse.failed("等级名不能为空");
        }
        try (Connection connection = getConnectionByActualId(moSecurityLevel.getActualId(), moSecurityLevel.getLoginName())) {
            // The level value is appended as its string form without quotes. For example, policy
            // P, level name L and level 3 give: alter policy "P" add level "L" as 3.
            String sql = "alter policy " + quoteIdentifier(moSecurityLevel.getStrategyName()) + " add level " + quoteIdentifier(moSecurityLevel.getLevelName()) + " as " + moSecurityLevel.getLevel();
            execute(connection, sql);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return ResultResponse.success();
    }

    /**
     * Looks up a single level by policy name and level name in the current database. If several
     * rows match, the one read last wins; with no match the response data is null.
     */
    @Override
    public ResultResponse<?> getLevelInfo(Long actualId, String strategy, String levelName, String loginName) {
        Integer level = null;
        MoSecurityLevelVO build = null;
        try (Connection connection = getConnectionByActualId(actualId, loginName)) {
            if (connection == null) {
                return ResultResponse.failed("尝试登录失败，请检查用户名和密码");
            }
            PreparedStatement preparedStatement = connection.prepareStatement("select l.lid,l.NAME,p.policy_name from sso_policies p \n" +
                    "inner join sso_levels l on l.pid=p.policy_id and l.db_id=p.db_id\n" +
                    "where p.policy_name=? and l.name=? and p.db_id=current_db_id");
            preparedStatement.setString(1, strategy);
            preparedStatement.setString(2, levelName);
            ResultSet resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                build = MoSecurityLevelVO.builder().levelName(resultSet.getString("name")).policyName(resultSet.getString("policy_name")).lId(resultSet.getInt("lid")).build();
            }
            preparedStatement.close();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return ResultResponse.success(build);
    }

    /**
     * Checks the submitted user name and password by opening a connection with them; getConnection
     * throws ServiceException if the probe or the rights check fails. Only after that does it
     * insert or refresh the stored credential row. The connection is used only as proof and is
     * closed when the try block ends.
     */
    @Override
    public ResultResponse<?> login(SecurityQO qo) {
        try (Connection connection = getConnection(qo.getActualId(), qo.getUserName(), qo.getUserPw())) {
            if (connection == null) {
                return ResultResponse.failed("尝试登录失败，请检查用户名和密码");
            }
            MoAudit moAudit = new MoAudit();
             // Looks for an existing row by instance id, the submitted user type and user name.
             // That gives one row per such triple instead of a new row on every login.
             MoAudit bo = moAuditMapper.getLoginData(qo.getActualId(),qo.getUserType(),qo.getUserName());
            if(ObjectUtil.isEmpty(bo)){
                BeanUtils.copyProperties(qo,moAudit);
                moAuditMapper.insertSelective(moAudit);
            }else {
                // The submitted fields are copied onto the fetched row rather than a new object,
                // so fields that qo has no matching property for keep their stored values when the
                // row is updated.
                BeanUtils.copyProperties(qo,bo);
                moAuditMapper.update(bo);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return ResultResponse.success();
    }

    /**
     * Wraps a name in double quotes and doubles any quote inside it, so my"pol becomes "my""pol".
     * String.valueOf turns a null name into the text null instead of throwing.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
    }

    /**
     * Wraps a value in single quotes and doubles any single quote inside it, so O'Brien becomes
     * 'O''Brien'. A null value becomes the text null, as in quoteIdentifier.
     */
    private static String quoteLiteral(String value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * Runs a statement that was built as text, for DDL where identifiers cannot be bound. The
     * Statement is closed even when execution throws, and the SQLException goes to the caller.
     */
    private static void execute(Connection connection, String sql) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    /**
     * Accepts null and swallows any error from close, so that during cleanup in getConnection the
     * exception that started the cleanup is the one rethrown.
     */
    private static void closeQuietly(Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException ignored) {
            }
        }
    }

    /**
     * Runs a minimal query against dual. An unusable connection fails here with SQLException,
     * which getConnection turns into a login failure.
     */
    private void testConnection(PoolConnection poolConnection) throws SQLException {
        try (Statement statement = poolConnection.createStatement()) {
            statement.execute("select 1 from dual");
        }
    }

    /**
     * Public entry point used by nearly every database operation. It finds the stored user-type-2
     * row for this instance and login name and connects with its user name and password. It throws
     * ServiceException when no row exists or either credential is blank. The caller owns the
     * returned connection and must close it.
     */
    public Connection getConnectionByActualId(Long actualId, String loginName) {
        MoAudit moAudit = new MoAudit();
        moAudit.setActualId(actualId);
        // User type 2 is the same type that getLoginData, deleteData and updateLoginData pass to
        // the mapper, so all of them work on the same credential rows.
        moAudit.setUserType(2);
        moAudit.setUserName(loginName);
        moAudit = moAuditMapper.selectOne(moAudit);
        if (moAudit == null || StringUtils.isEmpty(moAudit.getUserName()) || StringUtils.isEmpty(moAudit.getUserPw())) {
            throw new ServiceException("该实例未查询到用户名密码，请先登录");
        }
        return getConnection(actualId, moAudit.getUserName(), moAudit.getUserPw());
    }

    /**
     * Opens a checked connection with explicit credentials. The steps are: resolve the instance's
     * usable resource id, load that data source, replace its user and password, get the matching
     * pool, borrow a connection, probe it, then verify the account's rights. Any failure ends in
     * ServiceException.
     */
    private Connection getConnection(Long actualId, String username, String password) {
        Long connResourceId = moDbActualDetailService.getAbleConnIdById(actualId);
        // A null id means the instance has no usable connection resource, so the method stops
        // before loading anything.
        if (connResourceId == null) {
            throw new ServiceException("该实例没有可用数据库链接");
        }
        RaDataSource raDataSource = raDataSourceService.selectByPrimaryKey(connResourceId);
        raDataSource.setUserName(username);
        raDataSource.setUserPassword(password);
        DbPool dbPool = null;
        try {
            // Any exception from pool creation or lookup is replaced by a generic data-source
            // ServiceException, so the cause is not passed on.
            dbPool = DbPoolManager.getDbPool(raDataSource);
        } catch (Exception e) {
            throw new ServiceException("获取数据源失败");
        }
        PoolConnection poolConnection = null;
        try {
            // The connection is returned only after the probe and checkAccount both pass. That is
            // why the catch blocks below must close it.
            poolConnection = dbPool.getConnection();
            testConnection(poolConnection);
            log.info("数据库连接正常，username: {}, database: {}", username, raDataSource.getDatabaseName());
            checkAccount(poolConnection);
            return poolConnection;
        } catch (SQLException e) {
            closeQuietly(poolConnection);
            e.printStackTrace();
            // throws a ServiceException when the login fails
            log.error("尝试登录失败，username:{},ip:{},port:{},database:{}", username, raDataSource.getAddress(), raDataSource.getPort(), raDataSource.getDatabaseName());
            throw new ServiceException("尝试登录失败，请检查用户名和密码");
        } catch (ServiceException e) {
            closeQuietly(poolConnection);
            throw e;
        }
    }

    /**
     * Reads the current user id. If one is found and it differs from Constant.Number.INT_2, that
     * user must hold a matching grant in all_acls, or the call fails with a missing-authorization
     * error. If showUse returns null, the grant check is skipped.
     */
    private void checkAccount(PoolConnection poolConnection) {
        Integer use = showUse(poolConnection);
        if (ObjectUtil.isNotEmpty(use) && !use.equals(Constant.Number.INT_2)) {
            Integer user = checkSecurity(poolConnection);
            if (ObjectUtil.isEmpty(user)) {
                throw new ServiceException("未授权审计管理权限");
            }
        }
    }

    /**
     * Selects grants to the current user in the current database whose AUTHORITY has every bit of
     * the mask 1073741824 set, tested with bit_and. It returns the grantor id from the row read
     * last, or null when no row matches.
     */
    private Integer checkSecurity(Connection connection) {
        Integer grantorId = null;
        try (PreparedStatement statement = connection.prepareStatement("select grantor_id from all_acls where grantee_id=current_userid and bit_and(AUTHORITY,1073741824)=1073741824 and db_id=current_db_id")) {
            ResultSet resultSet = statement.executeQuery();
            while (resultSet.next()) {
                grantorId = resultSet.getInt("grantor_id");
            }
        } catch (SQLException e) {
            throw new ServiceException("查询安全信息失败: " + e.getMessage());
        }
        return grantorId;
    }

    /**
     * Returns current_userid as an Integer, or null if the query yields no row. A SQL failure
     * becomes ServiceException.
     */
    private Integer showUse(Connection connection) {
        Integer userId = null;
        try (PreparedStatement statement = connection.prepareStatement("SELECT current_userid")) {
            ResultSet resultSet = statement.executeQuery();
            while (resultSet.next()) {
                userId = resultSet.getInt(1);
            }
        } catch (SQLException e) {
            throw new ServiceException("查询当前用户失败: " + e.getMessage());
        }
        return userId;
    }

    /**
     * Pages through the schemas of the current database with their owners. pageNum and pageSize
     * must be non-null and pageSize must be above zero, since both are unboxed and pageSize is a
     * divisor. The count runs first, then one page of rows.
     */
    @Override
    public ResultResponse<?> querySchemaList(Integer pageNum, Integer pageSize, Long actualId, String loginName) {
        PageResult<SchemaListVO> page = new PageResult<>();
        List<SchemaListVO> vo = new ArrayList<>();
        try (Connection connection = getConnectionByActualId(actualId, loginName)) {
            Integer total = null;
            // With pageNum 3 and pageSize 10 this gives 20, the number of rows to skip. pageNum 0
            // or below would give a negative number, so the next line clamps it to 0.
            int limit = (pageNum - 1) * pageSize;
            limit = Math.max(limit, 0);
            int offset = pageSize;
            // The count query is built from a fixed string and has no parameters.
            ResultSet result = connection.prepareStatement("select count(1) as total from all_schemas s inner join all_users u on s.user_id=u.user_id and s.db_id=u.db_id where s.db_id=current_db_id").executeQuery();
            while (result.next()) {
                total = result.getInt("total");
            }
            // Closes the statement behind the count result before a second statement is prepared
            // on the same connection.
            result.getStatement().close();
            // Happens only when the count query returns no row. The caller then gets a PageResult
            // with nothing set.
            if (total == null){
                return ResultResponse.success(page);
            }
            // Both numbers are ints computed above, so only digits are concatenated. Page 3 of
            // size 10 ends in limit 20,10: skip 20 rows and return the next 10.
            String sql = "select s.schema_name,u.user_name from all_schemas s inner join all_users u on s.user_id=u.user_id and s.db_id=u.db_id where s.db_id=current_db_id" + " limit " + limit + "," + offset;
            ResultSet resultSet = connection.prepareStatement(sql).executeQuery();
            while (resultSet.next()) {
                SchemaListVO bo = new SchemaListVO();
                // Every row gets the fixed database name SYSTEM; it is not read from the catalog.
                bo.setDatabaseName("SYSTEM");
                bo.setSchemaName(resultSet.getString("schema_name"));
                bo.setUserName(resultSet.getString("user_name"));
                vo.add(bo);
            }
            resultSet.getStatement().close();
            page.setList(vo);
            // Rounds up the page count, e.g. total 25 with pageSize 10 gives (25 + 9) / 10 = 3,
            // and total 0 gives 0 pages.
            page.setPages((total + pageSize - 1) / pageSize);
            page.setPageSize(pageSize);
            page.setPageNum(pageNum);
            page.setTotal(total);
        } catch (SQLException e) {
            throw new ServiceException("查询安全信息失败: " + e.getMessage());
        }
        return ResultResponse.success(page);
    }

    /**
     * Lists the tables of one schema in the current database with owner and creation date, sorted
     * by table name. An unknown schema gives an empty list. The return inside the try still closes
     * the connection before the caller gets the response.
     */
    @Override
    public ResultResponse<?> queryTableListBySchema(Long actualId, String schemaName, String loginName) {
        try (Connection connection = getConnectionByActualId(actualId, loginName)) {
            PreparedStatement preparedStatement = connection.prepareStatement("SELECT \n" +
                    "            t.table_name, \n" +
                    "            u.user_name, \n" +
                    "            s.schema_name, \n" +
                    "            t.gsto_no, \n" +
                    "            t.create_time \n" +
                    "            FROM \n" +
                    "            all_tables t \n" +
                    "            INNER JOIN all_schemas s ON \n" +
                    "            s.schema_id = t.schema_id \n" +
                    "            AND s.db_id = t.db_id \n" +
                    "            INNER JOIN all_users u ON \n" +
                    "            u.user_id = t.user_id \n" +
                    "            AND u.db_id = t.db_id \n" +
                    "            WHERE s.schema_name = ? AND t.db_id = current_db_id ORDER BY t.table_name ASC");
            preparedStatement.setString(1, schemaName);
            ResultSet resultSet = preparedStatement.executeQuery();
            List<TableListVO> vo = new ArrayList<>();
            while (resultSet.next()) {
                TableListVO bo = new TableListVO();
                bo.setTableName(resultSet.getString("table_name"));
                bo.setSchemaName(resultSet.getString("schema_name"));
                bo.setUserName(resultSet.getString("user_name"));
                bo.setCreateTime(resultSet.getDate("create_time"));
                vo.add(bo);
            }
            preparedStatement.close();
            return ResultResponse.success(vo);
        } catch (SQLException e) {
            throw new ServiceException("查询表列表信息失败: " + e.getMessage());
        }
    }

    /**
     * Builds one response from two queries. The first finds label-column settings: tables whose
     * xls_pid points at a policy, joined to the column whose col_no equals the table's xls_col_no,
     * with xls_col_opt read as the hide flag. The second reads the table's basic details. The two
     * results are combined into TableSecurityAllInfo.
     */
    @Override
    public ResultResponse<?> queryTableInfoBySchema(Long actualId, String schemaName, String tableName, String loginName) {
        TableSecurityAllInfo tableSecurityAllInfo = new TableSecurityAllInfo();
        try (Connection connection = getConnectionByActualId(actualId, loginName)) {
            PreparedStatement preparedStatement = connection.prepareStatement("SELECT\n" +
                    "\tc.col_name,\n" +
                    "\tp.policy_name,\n" +
                    "\tt.xls_col_opt\n" +
                    "FROM\n" +
                    "\tsso_policies p\n" +
                    "INNER JOIN all_tables t ON\n" +
                    "\tt.xls_pid = p.policy_id\n" +
                    "\tAND t.db_id = p.db_id\n" +
                    "INNER JOIN all_schemas s ON\n" +
                    "\ts.schema_id = t.schema_id\n" +
                    "\tAND s.db_id = t.db_id\n" +
                    "INNER JOIN all_columns c ON\n" +
                    "\tc.col_no = t.xls_col_no\n" +
                    "\tAND c.table_id = t.table_id\n" +
                    "\tAND c.db_id = p.db_id\n" +
                    "WHERE\n" +
                    "\ts.schema_name = ? \n" +
                    "\tAND t.table_name = ? \n" +
                    "\tAND p.db_id = current_db_id\n" +
                    "");
            preparedStatement.setString(1,schemaName);
            preparedStatement.setString(2,tableName);
            // The 30-second limit is set only on this first query; the second query has no timeout
            // set here.
            preparedStatement.setQueryTimeout(30);
            ResultSet resultSet = preparedStatement.executeQuery();
            List<TableSecurityInfo> bo = new ArrayList<>();
            while (resultSet.next()){
                TableSecurityInfo tableSecurityInfo = new TableSecurityInfo();
                tableSecurityInfo.setColumnName(resultSet.getString("col_name"));
                tableSecurityInfo.setPolicyName(resultSet.getString("policy_name"));
                tableSecurityInfo.setIsHide(resultSet.getBoolean("xls_col_opt"));
                bo.add(tableSecurityInfo);
            }
            // LEFT JOIN to all_databases keeps the table row even if no database row matches, in
            // which case the database name is null.
            PreparedStatement preparedbasic = connection.prepareStatement("SELECT \n" +
                    "                        t.table_name,\n" +
                    "                        ad.DB_NAME,\n" +
                    "                        u.user_name, \n" +
                    "                        s.schema_name, \n" +
                    "                        t.gsto_no, \n" +
                    "                        t.create_time \n" +
                    "                        FROM \n" +
                    "                        all_tables t \n" +
                    "                        LEFT JOIN all_databases ad ON t.DB_ID=ad.DB_ID\n" +
                    "                        INNER JOIN all_schemas s ON \n" +
                    "                        s.schema_id = t.schema_id \n" +
                    "                        AND s.db_id = t.db_id \n" +
                    "                        INNER JOIN all_users u ON \n" +
                    "                        u.user_id = t.user_id \n" +
                    "                        AND u.db_id = t.db_id \n" +
                    "                        WHERE \n" +
                    "                        s.schema_name = ? \n" +
                    "                        AND t.table_name=? \n" +
                    "                        AND t.db_id = current_db_id \n" +
                    "                        ORDER BY \n" +
                    "                        t.table_name ASC");
            preparedbasic.setString(1,schemaName);
            preparedbasic.setString(2,tableName);
            ResultSet resultSet1 = preparedbasic.executeQuery();
            // Always created, so a missing table gives a VO with null fields instead of a null
            // value. If several rows match, the one read last wins.
            TableListVO tableVO = new TableListVO();
            while (resultSet1.next()){
                tableVO.setCreateTime(resultSet1.getDate("create_time"));
                tableVO.setSchemaName(resultSet1.getString("schema_name"));
                tableVO.setTableName(resultSet1.getString("table_name"));
                tableVO.setUserName(resultSet1.getString("user_name"));
                tableVO.setDatabaseName(resultSet1.getString("DB_NAME"));
            }
            tableSecurityAllInfo.setTableSecurityInfo(bo);
            tableSecurityAllInfo.setTableListVO(tableVO);
            preparedStatement.close();
            preparedbasic.close();
            return ResultResponse.success(tableSecurityAllInfo);
        } catch (SQLException e) {
            throw new ServiceException("查询表策略信息失败: " + e.getMessage());
        }
    }

    /**
     * Attaches a policy label to one column. The statement has the form alter table policy "s"."t"
     * add "p" column "c", then hide label or not hide label, then the label literal. The whole
     * text is built before any connection is opened.
     */
    @Override
    public ResultResponse<?> setTableSafety(CreateTableStrategy moTableRule) {
        StringBuilder sql = new StringBuilder("alter table policy ");
        sql.append(quoteIdentifier(moTableRule.getSchemaName())).append(".")
                .append(quoteIdentifier(moTableRule.getTableName()))
                .append(" add ")
                .append(quoteIdentifier(moTableRule.getStrategyName()))
                .append(" column ")
                .append(quoteIdentifier(moTableRule.getColumnName()));
        // getIsHide is unboxed here, so the flag must be non-null.
        if (!moTableRule.getIsHide()) {
                sql.append(" not hide label");
        }else{
            sql.append(" hide label");
        }
        // The label is the level name, a colon, then the categories joined by commas. Level L1
        // with categories [A, B] gives L1:A,B, and no categories gives L1:.
        StringBuilder label = new StringBuilder();
        label.append(moTableRule.getLevelName()).append(":");
        List<String> categoryName = moTableRule.getCategoryName();
        if (CollectionUtil.isNotEmpty(categoryName)){
            for (int i = 0; i < categoryName.size(); i++) {
                if (i > 0) {
                    label.append(",");
                }
                label.append(categoryName.get(i));
            }
        }
        // The label goes in as one string literal, so a single quote inside any level or category
        // name is doubled instead of ending the literal.
        sql.append(quoteLiteral(label.toString()));
        try (Connection connection = getConnectionByActualId(moTableRule.getActualId(), moTableRule.getLoginName())) {
            execute(connection, sql.toString());
        } catch (SQLException e) {
            throw new ServiceException("设置表策略失败" + e.getMessage());
        }
        return ResultResponse.success();
    }

    /**
     * Changes only the hide setting of a label policy already on the table: alter table policy
     * "s"."t" alter "p", then hide or not hide. getIsHide must be non-null because it is unboxed.
     */
    @Override
    public ResultResponse<?> updateTableSafety(UpdateMoTableRule updateMoTableRule) {
        StringBuilder sql = new StringBuilder("alter table policy ");
        sql.append(quoteIdentifier(updateMoTableRule.getSchemaName())).append(".")
        .append(quoteIdentifier(updateMoTableRule.getTableName()))
        .append(" alter ")
        .append(quoteIdentifier(updateMoTableRule.getStrategy())
        );
        if (updateMoTableRule.getIsHide()){
            sql.append(" hide");
        }else{
            sql.append(" not hide");
        }
        try (Connection connection = getConnectionByActualId(updateMoTableRule.getActualId(), updateMoTableRule.getLoginName())) {
            execute(connection, sql.toString());
        } catch (SQLException e) {
            throw new ServiceException("修改表策略失败" + e.getMessage());
        }
        return ResultResponse.success();
    }

    /**
     * Removes the named policy from the table with alter table policy "s"."t" drop "p". Each of
     * the three names is quoted on its own.
     */
    @Override
    public ResultResponse<?> deleteTableSafety(Long actualId, String schemaName, String tableName, String strategyName, String loginName) {
        StringBuilder sql = new StringBuilder("alter table policy ");
        sql.append(quoteIdentifier(schemaName)).append(".")
                .append(quoteIdentifier(tableName))
                .append(" drop ")
                .append(quoteIdentifier(strategyName)
                );
        try (Connection connection = getConnectionByActualId(actualId, loginName)) {
            execute(connection, sql.toString());
        } catch (SQLException e) {
            throw new ServiceException("删除表策略失败" + e.getMessage());
        }
        return ResultResponse.success();
    }

    /**
     * Builds alter policy "P" alter level "old" rename to "new". The policy name chooses the
     * scope, so the same level name in another policy is not affected.
     */
    @Override
    public ResultResponse<?> renameLevel(RenameLevelCO co) {
        try (Connection connection = getConnectionByActualId(co.getActualId(), co.getLoginName())) {
            StringBuilder sql = new StringBuilder("alter policy ");
            sql.append(quoteIdentifier(co.getStrategyName()))
                    .append(" alter level ")
                    .append(quoteIdentifier(co.getLevelName()))
                    .append(" rename to ")
                    .append(quoteIdentifier(co.getReLevelName())
                    );
            execute(connection, sql.toString());
        } catch (SQLException e) {
            throw new ServiceException("重命名等级名失败" + e.getMessage());
        }
        return ResultResponse.success();
    }

    /**
     * Adds a category to a policy: alter policy "P" add category "C". Errors such as a duplicate
     * name come from the database as SQLException and become ServiceException.
     */
    @Override
    public ResultResponse<?> createCategory(CreateCategoryCO co) {
        try (Connection connection = getConnectionByActualId(co.getActualId(), co.getLoginName())) {
            StringBuilder sql = new StringBuilder("alter policy ");
            sql.append(quoteIdentifier(co.getStrategyName()))
                    .append(" add category ")
                    .append(quoteIdentifier(co.getCategoryName())
                    );
            execute(connection, sql.toString());
        } catch (SQLException e) {
            throw new ServiceException("新建范畴失败" + e.getMessage());
        }
        return ResultResponse.success();
    }

    /**
     * Same pattern as renameLevel but for categories: alter policy "P" alter category "old" rename
     * to "new".
     */
    @Override
    public ResultResponse<?> renameCategory(RenameCategoryCO co) {
        try (Connection connection = getConnectionByActualId(co.getActualId(), co.getLoginName())) {
            StringBuilder sql = new StringBuilder("alter policy ");
            sql.append(quoteIdentifier(co.getStrategyName()))
                    .append(" alter category ")
                    .append(quoteIdentifier(co.getCategoryName()))
                    .append(" rename to ")
                    .append(quoteIdentifier(co.getReCategoryName())
                    );
            execute(connection, sql.toString());
        } catch (SQLException e) {
            throw new ServiceException("重命名范畴失败" + e.getMessage());
        }
        return ResultResponse.success();
    }

    /**
     * Drops one level from the named policy. The level name is quoted, so it must match the stored
     * name exactly, including case, under the database's quoted-identifier rules.
     */
    @Override
    public ResultResponse<?> deleteLevel(Long actualId, String strategyName, String levelName, String loginName) {
        try (Connection connection = getConnectionByActualId(actualId, loginName)) {
            StringBuilder sql = new StringBuilder("alter policy ");
            sql.append(quoteIdentifier(strategyName))
                    .append(" drop level ")
                    .append(quoteIdentifier(levelName)
                    );
            execute(connection, sql.toString());
        } catch (SQLException e) {
            throw new ServiceException("删除等级失败" + e.getMessage());
        }
        return ResultResponse.success();
    }

    /**
     * Drops one category from the named policy with the same quoting as deleteLevel.
     */
    @Override
    public ResultResponse<?> deleteCategory(Long actualId, String strategyName, String categoryName, String loginName) {
        try (Connection connection = getConnectionByActualId(actualId, loginName)) {
            StringBuilder sql = new StringBuilder("alter policy ");
            sql.append(quoteIdentifier(strategyName))
                    .append(" drop category ")
                    .append(quoteIdentifier(categoryName)
                    );
            execute(connection, sql.toString());
        } catch (SQLException e) {
            throw new ServiceException("删除范畴失败" + e.getMessage());
        }
        return ResultResponse.success();
    }

    /**
     * Lists every non-role user in the current database with its validity window and its locked
     * and expired flags, one VO per row.
     */
    @Override
    public ResultResponse<?> getUserData(Long actualId, String loginName) {
        List<MoUserVO> res = new ArrayList<>();
        try (Connection connection = getConnectionByActualId(actualId, loginName)) {
            PreparedStatement preparedStatement = connection.prepareStatement("select user_name,start_time,until_time,locked,expired from all_users where is_role=false and db_id=current_db_id");
            ResultSet resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                res.add(MoUserVO.builder()
                        .userName(resultSet.getString("user_name"))
                        .startTime(resultSet.getDate("start_time"))
                        .untilTime(resultSet.getDate("until_time"))
                        .locked(resultSet.getBoolean("locked"))
                        .expired(resultSet.getBoolean("expired"))
                        .build());
            }
            preparedStatement.close();
        } catch (SQLException e) {
            throw new ServiceException("查询用户失败" + e.getMessage());
        }
        return ResultResponse.success(res);
    }

    /**
     * Gathers a user's security profile in three steps: basic account fields, then the assigned
     * policy and level, then the names of the assigned categories decoded from the xls_cids
     * bitmask. If the user or the assignment is missing, the matching fields stay unset.
     */
    @Override
    public ResultResponse<?> getUserInfoData(Long actualId, String userName, String loginName) {
        List<String> cidName = new ArrayList<>();
        List<MoSecurityVO> cids = new ArrayList<>();
        CreateUserStrategyBO res = new CreateUserStrategyBO();
        try (Connection connection = getConnectionByActualId(actualId, loginName)) {
            PreparedStatement preparedbasic = connection.prepareStatement("select user_name,start_time,until_time,locked,expired from all_users where is_role=false AND user_name=? and db_id=current_db_id");
            preparedbasic.setString(1, userName);
            ResultSet resultSetBasic = preparedbasic.executeQuery();
            // A user name that matches no non-role user leaves these fields unset, but the
            // response is still a success.
            while (resultSetBasic.next()) {
                res.setExpired(resultSetBasic.getBoolean("expired"));
                res.setLocked(resultSetBasic.getBoolean("locked"));
                res.setStartTime(resultSetBasic.getDate("start_time"));
                res.setUntilTime(resultSetBasic.getDate("until_time"));
                res.setUserName(resultSetBasic.getString("user_name"));
            }

            PreparedStatement preparedStatement = connection.prepareStatement("SELECT\n" +
                    " p.policy_name,\n" +
                    " l.name,\n" +
                    " u.xls_pid,\n" +
                    " u.xls_cids,\n" +
                    " u.xls_lid\n" +
                    "FROM\n" +
                    " all_users u\n" +
                    "INNER JOIN sso_policies p ON\n" +
                    " u.xls_pid = p.policy_id\n" +
                    " AND u.db_id = p.db_id\n" +
                    "INNER JOIN sso_levels l ON\n" +
                    " l.pid = p.policy_id\n" +
                    " AND l.lid = u.xls_lid\n" +
                    " AND l.db_id = u.db_id\n" +
                    "WHERE\n" +
                    " u.user_name = ? \n" +
                    " AND u.db_id = current_db_id");
            preparedStatement.setString(1, userName);
            ResultSet resultSet = preparedStatement.executeQuery();
            // The join to sso_levels needs both the policy and the level id to match. A user with
            // a policy but no matching level therefore produces no row here.
            while (resultSet.next()) {
                res.setPId(resultSet.getInt("xls_pid"));
                res.setStrategyName(resultSet.getString("policy_name"));
                res.setLevelName(resultSet.getString("name"));
                res.setXls_cids(resultSet.getInt("xls_cids"));
            }
            // Runs only when ObjectUtil sees pId as non-empty. If pId was never set (null),
            // decoding is skipped and the category name list stays unset.
            if (ObjectUtil.isNotEmpty(res.getPId())) {
                // Reads every category of the user's policy, ordered by cid, to serve as the
                // lookup for bit positions.
                PreparedStatement categoryStatement = connection.prepareStatement("select cid,name from sso_categories where pid=? ORDER BY cid");
                categoryStatement.setInt(1, res.getPId());
                ResultSet resultSet1 = categoryStatement.executeQuery();
                while (resultSet1.next()) {
                    cids.add(MoSecurityVO.builder().cid(resultSet1.getInt("cid")).name(resultSet1.getString("name")).build());
                }
                // The binary string's length bounds the loop. For xls_cids 5 the string is 101, so
                // bits 0 to 2 are tested; bits 0 and 2 are set, which gives the names for cid 0
                // and cid 2. A negative mask gives 32 characters, so all 32 bits are tested.
                String binaryString = Integer.toBinaryString(res.getXls_cids());
                int length = binaryString.length();
                // Collectors.toMap throws IllegalStateException if two categories share a cid. A
                // set bit with no matching cid adds null to the name list.
                Map<Integer, String> collect = cids.stream().collect(Collectors.toMap(MoSecurityVO::getCid, MoSecurityVO::getName));
                // each set bit j of xls_cids marks the category with cid j
                for (int j = 0; j < length; j++) {
                    int bitMask = 1 << j;
                    int bitValue = (res.getXls_cids() & bitMask) != 0 ? 1 : 0;
                    if (bitValue == 1) {
                        cidName.add(collect.get(j)
                        );
                    }
                }
                res.setCategoryNameList(cidName);
                categoryStatement.close();
            }
            preparedbasic.close();
            preparedStatement.close();
        } catch (SQLException e) {
            throw new ServiceException("查询用户失败" + e.getMessage());
        }
        return ResultResponse.success(res);
    }

    /**
     * Checks that a category exists in a policy and echoes its stored name and policy name. If
     * nothing matches, the returned CO has both fields null.
     */
    @Override
    public ResultResponse<?> categoryInfo(Long actualId, String strategyName, String categoryName, String loginName) {
        CreateCategoryCO createCategoryCO = new CreateCategoryCO();
        try (Connection connection = getConnectionByActualId(actualId, loginName)) {
            PreparedStatement preparedStatement = connection.prepareStatement("select c.name,p.policy_name from sso_categories c inner join sso_policies p on p.policy_id=c.pid and p.db_id=c.db_id where p.policy_name=? AND c.NAME=? and c.db_id=current_db_id");
            preparedStatement.setString(1, strategyName);
            preparedStatement.setString(2, categoryName);
            ResultSet resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                createCategoryCO.setCategoryName(resultSet.getString("name"));
                createCategoryCO.setStrategyName(resultSet.getString("policy_name"));
            }
            preparedStatement.close();
        } catch (SQLException e) {
            throw new ServiceException("查询范畴失败" + e.getMessage());
        }
        return ResultResponse.success(createCategoryCO);
    }

    /**
     * Assigns a user to a policy at a level, with optional categories. Categories [A, B] give
     * alter user policy "u" add "p" level "L" category "A","B", and an empty or null list leaves
     * out the whole category clause.
     */
    @Override
    public ResultResponse<?> insertUserData(CreateUserStrategyCO moUserRule) {
        try (Connection connection = getConnectionByActualId(moUserRule.getActualId(), moUserRule.getLoginName())) {
            StringBuilder sql = new StringBuilder("alter user policy ");
            sql.append(quoteIdentifier(moUserRule.getUserName())).append(" add ")
                    .append(quoteIdentifier(moUserRule.getStrategyName())).append(" level ")
                    .append(quoteIdentifier(moUserRule.getLevelName()));
            if (CollectionUtil.isNotEmpty(moUserRule.getCategoryName())){
                sql.append(" category ");
                for (int i = 0; i < moUserRule.getCategoryName().size(); i++) {
                    if (i > 0) {
                        sql.append(",");
                    }
                    sql.append(quoteIdentifier(moUserRule.getCategoryName().get(i)));
                }
            }
            execute(connection, sql.toString());
        } catch (SQLException e) {
            throw new ServiceException("添加主体数据" + e.getMessage());
        }
        return ResultResponse.success();
    }

    /**
     * Removes the user's assignment to one policy: alter user policy "u" DROP "p".
     */
    @Override
    public ResultResponse<?> deleteUserData(Long actualId, String userName, String strategy, String loginName) {
        try (Connection connection = getConnectionByActualId(actualId, loginName)) {
            StringBuilder sql = new StringBuilder("alter user policy ");
            sql.append(quoteIdentifier(userName))
                    .append(" DROP ")
                    .append(quoteIdentifier(strategy)
                    );
            execute(connection, sql.toString());
        } catch (SQLException e) {
            throw new ServiceException("删除主体数据" + e.getMessage());
        }
        return ResultResponse.success();

    }

    /**
     * Updates the level and the categories with two separate statements. The level statement
     * always runs first, and the category statement runs only when categories are given. If the
     * second fails, the level change has already been executed on the connection.
     */
    @Override
    public ResultResponse<?> updateUserData(CreateUserStrategyCO moUserRule) {
        try (Connection connection = getConnectionByActualId(moUserRule.getActualId(), moUserRule.getLoginName())) {
            StringBuilder sql = new StringBuilder("alter user policy ");
            sql.append(quoteIdentifier(moUserRule.getUserName())).append(" alter ")
                    .append(quoteIdentifier(moUserRule.getStrategyName())).append(" level ")
                    .append(quoteIdentifier(moUserRule.getLevelName()));
            execute(connection, sql.toString());
            if (CollectionUtil.isNotEmpty(moUserRule.getCategoryName())){
                StringBuilder sqlC = new StringBuilder("alter user policy ");
                sqlC.append(quoteIdentifier(moUserRule.getUserName())).append(" alter ")
                        .append(quoteIdentifier(moUserRule.getStrategyName())).append(" category ");
                for (int i = 0; i < moUserRule.getCategoryName().size(); i++) {
                    if (i > 0) {
                        sqlC.append(",");
                    }
                    sqlC.append(quoteIdentifier(moUserRule.getCategoryName().get(i)));
                }
                execute(connection, sqlC.toString());
            }
        } catch (SQLException e) {
            throw new ServiceException("修改主体数据" + e.getMessage());
        }
        return ResultResponse.success();
    }
    /**
     * Lists non-role users who hold a grant in the current database whose AUTHORITY has every bit
     * of the mask that checkSecurity also tests. Because this is an inner join on all_acls, a user
     * with several matching grants appears once per grant.
     */
    @Override
    public ResultResponse<?> selectSafety(Long actualId, String loginName) {
        List<MoUserVO> res = new ArrayList<>();
        try (Connection connection = getConnectionByActualId(actualId, loginName)) {
            String sql = "SELECT\n" +
                    "\tu.user_name,\n" +
                    "\tu.start_time,\n" +
                    "\tu.until_time,\n" +
                    "\tu.locked,\n" +
                    "\tu.expired\n" +
                    "FROM\n" +
                    "\tall_users u\n" +
                    "INNER JOIN all_acls a ON\n" +
                    "\ta.grantee_id = u.user_id\n" +
                    "\tAND a.db_id = u.db_id\n" +
                    "WHERE\n" +
                    "\tis_role = FALSE\n" +
                    "\tAND bit_and(a.AUTHORITY,\n" +
                    "\t1073741824)= 1073741824\n" +
                    "\tAND u.is_role = FALSE\n" +
                    "\tAND u.db_id = current_db_id";
            PreparedStatement preparedStatement = connection.prepareStatement(sql);
            ResultSet resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                res.add(MoUserVO.builder()
                        .userName(resultSet.getString("user_name"))
                        .startTime(resultSet.getDate("start_time"))
                        .untilTime(resultSet.getDate("until_time"))
                        .locked(resultSet.getBoolean("locked"))
                        .expired(resultSet.getBoolean("expired"))
                        .build());
            }
            preparedStatement.close();
        } catch (SQLException e) {
            throw new ServiceException("查询安全员失败:" + e.getMessage());
        }
        return ResultResponse.success(res);
    }

    /**
     * Grants the sso role to the named user. The catch takes any Exception, so a ServiceException
     * from the credential lookup is also wrapped again with this method's message prefix.
     */
    @Override
    public ResultResponse<?> createSafety(CreateSafetyCO co) {
        try (Connection connection = getConnectionByActualId(co.getActualId(), co.getLoginName())) {
            String sql = "grant sso to ";
            sql = sql + quoteIdentifier(co.getUserName());
            execute(connection, sql);
        } catch (Exception e) {
            throw new ServiceException("新建安全员失败:" + e.getMessage());
        }
        return ResultResponse.success();
    }

    /**
     * Revokes sso from the named user; only a SQLException is wrapped here, and a lookup failure
     * passes through unchanged.
     */
    @Override
    public ResultResponse<?> deleteSafety(Long actualId, String userName, String loginName) {
        try (Connection connection = getConnectionByActualId(actualId, loginName)) {
            String sql = "revoke sso from ";
            sql = sql + quoteIdentifier(userName);
            execute(connection, sql);
        } catch (SQLException e) {
            throw new ServiceException("删除安全员失败:" + e.getMessage());
        }
        return ResultResponse.success();
    }

    /**
     * Runs the database's show encryptors command and maps its id, keys and name columns by column
     * name into VOs.
     */
    @Override
    public ResultResponse<?> showEncryption(Long actualId, String loginName) {
        List<MoSecurityEncryptionVO> res = new ArrayList<>();

        try (Connection connection = getConnectionByActualId(actualId, loginName)) {
            String sql = "show encryptors";
            PreparedStatement preparedStatement = connection.prepareStatement(sql);
            ResultSet resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                res.add(MoSecurityEncryptionVO.builder()
                        .id(resultSet.getInt("id"))
                        .keys(resultSet.getString("keys"))
                        .name(resultSet.getString("name"))
                        .build());
            }
            preparedStatement.close();
        } catch (SQLException e) {
            throw new ServiceException("查询加密机失败:" + e.getMessage());
        }
        return ResultResponse.success(res);
    }

    /**
     * Both the encryptor name and its key go in as quoted string literals: create encryptor 'n' by
     * 'k'; with the semicolon included in the statement text.
     */
    @Override
    public ResultResponse<?> createEncryption(CreateEncryptionCO co) {
        try (Connection connection = getConnectionByActualId(co.getActualId(), co.getLoginName())) {
            String sql = "create encryptor ";
            sql = sql + quoteLiteral(co.getName()) + " by " + quoteLiteral(co.getKey()) + ";";
            execute(connection, sql);
        } catch (SQLException e) {
            throw new ServiceException("新增加密机失败:" + e.getMessage());
        }
        return ResultResponse.success();
    }

    /**
     * Checks whether the instance has working stored credentials. It returns false when no type-2
     * row exists. When the stored user name and password can no longer connect, it deletes that
     * row and reports a login failure; otherwise it returns the stored row.
     */
    @Override
    public ResultResponse<?> getLoginData(Long actualId) {
            MoAudit res = moAuditMapper.getLoginData(actualId,2,null);
            if(ObjectUtil.isEmpty(res)){
                return ResultResponse.success(false);
            }
            // The empty body is intended: the connection is opened only to prove the credentials
            // work and is closed right away by try-with-resources.
            try (Connection connection = getConnection(res.getActualId(), res.getUserName(), res.getUserPw())) {
            }catch (Exception e){
                moAuditMapper.deleteByActualId(actualId,2);
                return ResultResponse.failed("尝试登录失败，请检查用户名和密码");
            }
            return ResultResponse.success(res);
    }

    @Override
    public ResultResponse<?> deleteData(Long actualId) {
        // Deletes the instance's type-2 credential rows. A count of zero means there was nothing
        // to delete and is reported as a failure.
        Integer res = moAuditMapper.deleteByActualId(actualId,2);
        if (res <= 0){
            return ResultResponse.failed("删除失败");
        }
        return ResultResponse.success();
    }

    /**
     * Changes the database password for the stored login. The order matters: connect with the old
     * stored password, run ALTER USER with the new one, remove the pool built for the old
     * credentials, then save the new value. The submitted userPw is the encrypted form, since it
     * is passed through AESUtils.decrypt before use.
     */
    @Override
    public ResultResponse<?> updateLoginData(MoAudit moAudit) {
        // Forces user type 2 so the lookup, and the selective update at the end, work on the same
        // row that getConnectionByActualId uses.
        moAudit.setUserType(2);
        MoAudit moAudit1 = moAuditMapper.selectOneInfo(moAudit);
        if (moAudit1 == null) {
            return ResultResponse.failed("该实例未查询到用户名密码，请先登录");
        }
        // Compares the stored and submitted values as exact strings; the stored row must have a
        // non-null password, or this call throws.
        if(moAudit1.getUserPw().equals(moAudit.getUserPw())){
            return ResultResponse.failed("新密码不能与旧密码相同");
        }
        // The new password is not saved yet, so this lookup still finds the stored old password
        // and connects with it.
        try (Connection connection = getConnectionByActualId(moAudit.getActualId(), moAudit.getUserName())) {
            if (connection == null) {
                return ResultResponse.failed("尝试登录失败，请检查用户名和密码");
            }
            // The plain new password is used only inside the statement literal, where quoteLiteral
            // doubles any single quotes it contains.
            String decrypt = AESUtils.decrypt(moAudit.getUserPw());
            String sql = "ALTER USER "+moAudit.getUserName()+" IDENTIFIED BY "+quoteLiteral(decrypt);
            PreparedStatement statement = connection.prepareStatement(sql);
            int i = statement.executeUpdate();
            if (i != -1){
                return ResultResponse.failed("修改失败，");
            }
            statement.close();

        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // drop the pooled connections that still use the old password
        try{
            // The pool is named by the old user name and password from moAudit1, the same values
            // getConnection set on the data source, rather than the new ones. Any failure here
            // stops the method before the new password is saved.
            Long connResourceId = moDbActualDetailService.getAbleConnIdById(moAudit1.getActualId());
            RaDataSource raDataSource = raDataSourceService.selectByPrimaryKey(connResourceId);
            DbPoolManager.distroy(raDataSource.getDriverPath(),raDataSource.getDriver(),raDataSource.getUrl(),
                    moAudit1.getUserName(),moAudit1.getUserPw(),  raDataSource.getDatabaseType(),raDataSource.getVersion());
        }catch (Exception e){
            throw new ServiceException("销毁旧密码链接失败");
        }
        // Copies the stored key onto the submitted object so updateByPrimaryKeySelective
        // overwrites that row. From then on, getConnectionByActualId connects with the new
        // password.
        moAudit.setId(moAudit1.getId());
        moAuditMapper.updateByPrimaryKeySelective(moAudit);
        return ResultResponse.success();
    }
}
