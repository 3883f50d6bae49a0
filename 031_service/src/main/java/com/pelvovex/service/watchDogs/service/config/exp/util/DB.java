/*
 * Builds JDBC connections for several database types from host, port, database name and
 * credentials, and closes JDBC resources while ignoring any errors. A static initializer reads
 * ConBean.dbType once, when the class is first used, and fixes one URL template and driver class
 * for the whole process. So ConBean.dbType (set by IniManager.loadFromDb) must be assigned before
 * DB is touched. Every create method fills that shared template with String.format and returns
 * null instead of throwing when anything fails.
 */
package com.pelvovex.service.watchDogs.service.config.exp.util;

import com.pelvovex.service.watchDogs.service.config.exp.etl.bean.ConBean;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DB {

    private static String xgDriverStr = "com.pelvovex.cloudjdbc.Driver";
    private static String mysqlDriverStr = "com.mysql.jdbc.Driver";
    private static String orclDriverStr = "oracle.jdbc.OracleDriver";
    private static String db2DriverStr = "com.ibm.db2.jcc.DB2Driver";
    private static String sybaseDriverStr = "com.sybase.jdbc2.jdbc.SybDriver";
    private static String dmDriverStr = "dm.jdbc.driver.DmDriver";
    private static String stDriverStr = "com.shentong.cloudjdbc.Driver";

    /**
     * Each template takes host (%s), port (%d), database (%s) and, for some types, a charset (%s);
     * String.format ignores extra arguments, while a missing one throws and the create method
     * returns null.
     */
    private static String xgUrl = "jdbc:xugu://%s:%d/%s?char_set=%s&recv_mode=1";
    private static String mysqlUrl = "jdbc:mysql://%s:%d/%s?useUnicode=true&characterEncoding=%s&useCursorFetch=true&defaultFetchSize=1000";
    private static String orclthinUrl = "jdbc:oracle:thin:@%s:%d:%s";
    private static String orclserverUrl = "jdbc:oracle:thin:@//%s:%d/%s";
    private static String db2Url = "jdbc:db2://%s:%d/%s:retrieveMessagesFromServerOnGetMessage=true;";
    private static String sybaseUrl = "jdbc:sybase:Tds:%s:%d/%s?charset=%s";
    private static String xgUrlf2 = "jdbc:xugu:file://%s:%d/%s?char_set=%s";
    private static String dmUrl = "jdbc:dm://%s:%d?schema=%s";
    private static String stUrl = "jdbc:shentong://%s:%d/%s?char_set=%s&recv_mode=1";

    /**
     * Chosen once in the static block and shared by every create method except creCon2.
     */
    private static String url;
    private static String driver;

    static {
        // If dbType matches no branch, driver stays null, Class.forName throws and the catch reports
        // and absorbs it, so url also stays null and every later create method returns null; a null
        // dbType fails the same way.
        try {
            if (ConBean.dbType.equalsIgnoreCase("xugu")) {
                url = xgUrl;
                driver = xgDriverStr;
            } else if (ConBean.dbType.equalsIgnoreCase("mysql")) {
                url = mysqlUrl;
                driver = mysqlDriverStr;
            } else if (ConBean.dbType.equalsIgnoreCase("db2")) {
                url = db2Url;
                driver = db2DriverStr;
            } else if (ConBean.dbType.equalsIgnoreCase("sybase")) {
                url = sybaseUrl;
                driver = sybaseDriverStr;
            } else if (ConBean.dbType.equalsIgnoreCase("oracle")) {
                // SID selects the host:port:sid form; any other value selects the
                // //host:port/service form.
                if (ConBean.oraConType.equalsIgnoreCase("SID")) {
                    url = orclthinUrl;
                } else {
                    url = orclserverUrl;
                }
                driver = orclDriverStr;
            } else if (ConBean.dbType.equalsIgnoreCase("dm")) {
                url = dmUrl;
                driver = dmDriverStr;
            } else if (ConBean.dbType.equalsIgnoreCase("st")) {
                url = stUrl;
                driver = stDriverStr;
            }
            // Loads the driver class so DriverManager can find it for the chosen URL scheme.
            Class.forName(driver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills only host, port and database, which matches the Oracle, DB2 and DM templates; this and
     * the other create methods differ only in how many arguments they pass to the shared template.
     */
    public static Connection creOrc2Con(String ip, int port, String db, String user, String pwd) {
        Connection con = null;
        try {
            String conStr = String.format(url, ip, port, db);
            con = DriverManager.getConnection(conStr, user, pwd);
        } catch (Exception e) {
        }
        return con;
    }

    public static Connection creDb2Con(String ip, int port, String db, String user, String pwd) {
        Connection con = null;
        try {
            String conStr = String.format(url, ip, port, db);
            con = DriverManager.getConnection(conStr, user, pwd);
        } catch (Exception e) {
        }
        return con;
    }

    /**
     * Passes charSet as the fourth argument, matching the Sybase template's charset parameter.
     */
    public static Connection creSybaseCon(String ip, int port, String db, String user, String pwd, String charSet) {
        Connection con = null;
        try {
            String conStr = String.format(url, ip, port, db, charSet);
            con = DriverManager.getConnection(conStr, user, pwd);
        } catch (Exception e) {
        }
        return con;
    }

    /**
     * Accepts a comma-separated host list: the first host goes into the URL and the remaining
     * hosts are appended as an ips parameter, which relies on the template already having a query
     * string.
     */
    public static Connection creCon(String ip, int port, String db, String user, String pwd, String charset) {
        Connection con = null;
        String conStr = null;
        try {
            String[] ips = ip.split(",");
            if (ips.length == 1) {
                // ip contains no comma here, so the whole string is the single host.
                conStr = String.format(url, ip, port, db, charset);
            } else {
                // For "h1,h2,h3" the URL is built with host h1 and gets "&ips=h2,h3" appended.
                conStr = new StringBuffer(String.format(url,ips[0], port, db, charset))
                        .append("&ips=")
                        .append(ip.substring(ip.indexOf(",")+1)).toString();

            }
            con = DriverManager.getConnection(conStr, user, pwd);
        } catch (Exception e) {
        }
        return con;
    }

    public static Connection creMysqlCon(String ip, int port, String db, String user, String pwd, String charset) {
        Connection con = null;
        try {
            String conStr = String.format(url, ip, port, db, charset);
            con = DriverManager.getConnection(conStr, user, pwd);
        } catch (Exception e) {
        }
        return con;
    }

    public static Connection creDmCon(String ip, int port, String db, String user, String pwd) {
        Connection con = null;
        try {
            String conStr = String.format(url, ip, port, db);
            con = DriverManager.getConnection(conStr, user, pwd);
        } catch (Exception e) {
        }
        return con;
    }

    /**
     * Uses the fixed xgUrlf2 file template instead of the url chosen at class load, so it does not
     * depend on ConBean.dbType, and passes user and password to DriverManager separately.
     */
    public static Connection creCon2(String file, int port, String db, String user, String pwd) {
        Connection con = null;
        try {
            String conStr = String.format(xgUrlf2, file, port, db, "GBK");
            con = DriverManager.getConnection(conStr, user, pwd);
        } catch (Exception e) {
        }
        return con;
    }

    /**
     * This and the other close helpers are null-tolerant and ignore failures, so they can be
     * called in finally blocks on resources that may never have been opened.
     */
    public static void closeCon(Connection con) {
        try {
            if (con != null) {
                con.close();
                con = null;
            }
        } catch (SQLException e) {
        }
    }

    public static void closePS(PreparedStatement ps) {
        try {
            if (ps != null) {
                ps.close();
                ps = null;
            }
        } catch (SQLException e) {
        }
    }

    public static void closeST(Statement st) {
        try {
            if (st != null) {
                st.close();
                st = null;
            }
        } catch (SQLException e) {
        }
    }

    public static void closeRS(ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
                rs = null;
            }
        } catch (Exception e) {
        }
    }
}
