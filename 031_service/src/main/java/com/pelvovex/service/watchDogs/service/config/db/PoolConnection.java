/*
 * A pooled JDBC connection handed out by DbPool. It wraps one physical java.sql.Connection and
 * forwards every call to it, except close, which gives the connection back to its pool (DbPool
 * recycles it) instead of closing it. The pool closes the physical connection through destroyed,
 * and resets a returned connection through reset. Each wrapper gets a process-wide sequence id
 * (connId) for the pool's log lines.
 */
package com.pelvovex.service.watchDogs.service.config.db;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Both fields are final, so a wrapper stays bound to one pool and one physical connection for its
 * whole life. Every method below except close only forwards, so statements, metadata, savepoints
 * and LOBs are created by the physical connection itself and hold no reference to this wrapper.
 */
public class PoolConnection implements Connection {

    /**
     * Static, so one counter serves every pool in the process and ids are unique across pools
     * rather than per pool. incrementAndGet makes the first id 1, and the atomic step keeps
     * wrappers built at the same time on different threads from sharing an id.
     */
    private static final AtomicLong ID_SEQ = new AtomicLong(0);

    //所属连接池
    private final DbPool dbPool;
    //物理连接
    private final Connection conn;
    //连接编号
    private final long connId;

    /**
     * Nothing is checked or reset here; a null conn only fails later, on the first forwarded call.
     */
    public PoolConnection(DbPool dbPool, Connection conn) {
        this.dbPool = dbPool;
        this.conn = conn;
        this.connId = ID_SEQ.incrementAndGet();
    }

    public long getConnId() {
        return connId;
    }

    /**
     * The pool that close hands this wrapper back to.
     */
    public DbPool getDbPool() {
        return dbPool;
    }

    /**
     * 归还前重置连接：未提交的事务回滚，恢复自动提交，取消只读
     */
    public void reset() throws SQLException {
        // Only a connection with auto-commit off is touched. Rollback comes before
        // setAutoCommit(true) because, under JDBC, switching auto-commit on in the middle of a
        // transaction commits it, which would keep a borrower's unfinished work. Read-only is
        // cleared only on this branch.
        if (!conn.getAutoCommit()) {
            conn.rollback();
            conn.setAutoCommit(true);
            conn.setReadOnly(false);
        }
        // Runs in every case, so the next borrower does not see warnings raised by an earlier one.
        conn.clearWarnings();
    }

    /**
     * 关闭物理连接
     */
    public void destroyed() throws SQLException {
        // The isClosed check lets destroyed be called more than once. It also covers a connection
        // that the driver or server has already closed, which is not closed a second time.
        if (!conn.isClosed()) {
            conn.close();
        }
    }

    /**
     * 归还连接到连接池
     */
    @Override
    public void close() throws SQLException {
        // The physical connection stays open; whether it is reset, kept or destroyed is decided by
        // DbPool.recycle. A try-with-resources block on the wrapper therefore returns the
        // connection to its pool.
        dbPool.recycle(this);
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
        // Forwarded as is. Under JDBC the timeout is in seconds and 0 means no limit.
        return conn.isValid(timeout);
    }

    @Override
    public Statement createStatement() throws SQLException {
        return conn.createStatement();
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return conn.prepareStatement(sql);
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        return conn.prepareCall(sql);
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        return conn.nativeSQL(sql);
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        // A borrower that turns auto-commit off leaves it that way, and reset rolls back and
        // restores it when the connection is returned.
        conn.setAutoCommit(autoCommit);
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        return conn.getAutoCommit();
    }

    @Override
    public void commit() throws SQLException {
        conn.commit();
    }

    @Override
    public void rollback() throws SQLException {
        conn.rollback();
    }

    @Override
    public boolean isClosed() throws SQLException {
        return conn.isClosed();
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        return conn.getMetaData();
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        // Turning read-only off again when the connection is returned happens in reset only when
        // auto-commit is off at that time.
        conn.setReadOnly(readOnly);
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return conn.isReadOnly();
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        // reset restores none of the catalog, schema, isolation level, holdability, type map,
        // client info or network timeout. A change made through these setters stays with the
        // physical connection for later borrowers.
        conn.setCatalog(catalog);
    }

    @Override
    public String getCatalog() throws SQLException {
        return conn.getCatalog();
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        conn.setTransactionIsolation(level);
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        return conn.getTransactionIsolation();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return conn.getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException {
        conn.clearWarnings();
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        return conn.createStatement(resultSetType, resultSetConcurrency);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return conn.prepareStatement(sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return conn.prepareCall(sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return conn.getTypeMap();
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        conn.setTypeMap(map);
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        conn.setHoldability(holdability);
    }

    @Override
    public int getHoldability() throws SQLException {
        return conn.getHoldability();
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        // A savepoint still open when the connection is returned goes away with reset's rollback,
        // but only while auto-commit is off.
        return conn.setSavepoint();
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        return conn.setSavepoint(name);
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        conn.rollback(savepoint);
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        conn.releaseSavepoint(savepoint);
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return conn.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return conn.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return conn.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        return conn.prepareStatement(sql, autoGeneratedKeys);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        return conn.prepareStatement(sql, columnIndexes);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        return conn.prepareStatement(sql, columnNames);
    }

    @Override
    public Clob createClob() throws SQLException {
        return conn.createClob();
    }

    @Override
    public Blob createBlob() throws SQLException {
        return conn.createBlob();
    }

    @Override
    public NClob createNClob() throws SQLException {
        return conn.createNClob();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        return conn.createSQLXML();
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        // JDBC has setClientInfo throw SQLClientInfoException rather than plain SQLException, so
        // the narrower throws clause matches the interface.
        conn.setClientInfo(name, value);
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        conn.setClientInfo(properties);
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        return conn.getClientInfo(name);
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        return conn.getClientInfo();
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        return conn.createArrayOf(typeName, elements);
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        return conn.createStruct(typeName, attributes);
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        conn.setSchema(schema);
    }

    @Override
    public String getSchema() throws SQLException {
        return conn.getSchema();
    }

    @Override
    public void abort(Executor executor) throws SQLException {
        // The physical connection is ended directly, without going through the pool. isClosed then
        // reports true, and a later destroyed skips its close call.
        conn.abort(executor);
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        conn.setNetworkTimeout(executor, milliseconds);
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        return conn.getNetworkTimeout();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // The driver's connection answers this, so the object it hands back is the driver's own,
        // and closing that object does not return anything to the pool.
        return conn.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Also answered by the physical connection, so this reflects what the driver wraps, not
        // this wrapper class.
        return conn.isWrapperFor(iface);
    }
}
