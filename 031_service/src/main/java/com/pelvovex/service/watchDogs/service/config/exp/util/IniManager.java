/*
 * Reads and updates cfg.ini in the working directory to fill connection settings and shared static
 * job settings. Each method creates its own IniEditor and reloads the file. Some methods first
 * write job values into the file and save it, then read their fields back. All methods are static
 * synchronized, so their load-modify-save cycles on the shared file never overlap. Only
 * IOException is caught; a missing or non-numeric number still throws from parseInt or valueOf.
 */
package com.pelvovex.service.watchDogs.service.config.exp.util;

import com.pelvovex.service.watchDogs.data.model.ImpJobTmp;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.service.config.exp.etl.bean.Column;
import com.pelvovex.service.watchDogs.service.config.exp.etl.bean.ConBean;
import com.pelvovex.service.watchDogs.service.config.exp.etl.bean.TInfo;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

public class IniManager {

    private static String fileName = System.getProperty("user.dir") +
            System.getProperty("file.separator") +
            "cfg.ini";

    private static String fromdb = "fromdb";
    private static String todb = "todb";
    private static String file = "file";

    /**
     * Returns null when the fromdb section is absent or the file cannot be read or saved.
     */
    public static synchronized ConBean loadFromDb(Integer size) {
        IniEditor ie = new IniEditor();
        ConBean cb = new ConBean();
        String section = fromdb;
        try {
            ie.load(fileName);
            if (!ie.hasSection(section)) {
                return null;
            }
            //加载完成后，把文件大小记录
            ie.set(file, "file.split.size", String.valueOf(size));
            ie.save(fileName);

            cb.setIp(ie.get(section, "fromdb.ip"));
            cb.setPort(Integer.parseInt(ie.get(section, "fromdb.port")));
            cb.setDb(ie.get(section, "fromdb.db"));
            cb.setUsr(ie.get(section, "fromdb.usr"));
            cb.setPwd(ie.get(section, "fromdb.pwd"));
            cb.setCharSet(ie.get(section, "fromdb.cs"));
            // Stored in a static field rather than on cb; DB reads it once at class load, so it
            // must be set before DB is first used.
            ConBean.dbType = ie.get(section, "fromdb.type");
            cb.setOraConType(ie.get(section, "fromdb.oraConType"));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return cb;
    }

    /**
     * Writes the job's thread, task and commit settings into the file first, then builds the
     * target connection; host and port come from raDataSource, not from the ini file.
     */
    public static synchronized ConBean loadToDb(ImpJobTmp impJobTmp, RaDataSource raDataSource) {
        IniEditor ie = new IniEditor();
        ConBean cb = new ConBean();
        String section = todb;
        try {
            ie.load(fileName);
            if (!ie.hasSection(section)) {
                return null;
            }
            //其他参数
            ie.set("thread", "thread", String.valueOf(impJobTmp.getThread()));
            ie.set("thread", "tasknum", String.valueOf(impJobTmp.getTaskNum()));
            ie.set("todb", "todb.commitcount", String.valueOf(impJobTmp.getCommitCount()));
            ie.set("todb", "todb.sequencename", String.valueOf(impJobTmp.getSequenceName()));
            ie.set("todb", "todb.sequencecolumnname", String.valueOf(impJobTmp.getSequenceColumnName()));
            ie.set("column", "columnname", String.valueOf(impJobTmp.getColumnName()));
            ie.save(fileName);


            cb.setIp(raDataSource.getAddress());
            cb.setPort(Integer.valueOf(raDataSource.getPort()));
            cb.setDb(ie.get(section, "todb.db"));
            cb.setUsr(ie.get(section, "todb.usr"));
            cb.setPwd(ie.get(section, "todb.pwd"));
            cb.setCharSet(ie.get(section, "todb.cs"));
            cb.setSequenceName(ie.get(section, "todb.sequenceName"));
            cb.setSequenceColumnName(ie.get(section, "todb.sequenceColumnName"));
            cb.setCommitCount(Integer.valueOf(ie.get(section, "todb.commitCount")));
            ConBean.mode = ie.get(section, "todb.mode");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return cb;
    }

    /**
     * Returns 1024 when the file section is missing or the file cannot be read; a missing or
     * non-numeric size still throws NumberFormatException.
     */
    public static synchronized int loadFileMax() {
        IniEditor ie = new IniEditor();

        String section = file;
        int ret = 1024;
        try {
            ie.load(fileName);
            if (!ie.hasSection(section)) {
                return 1024;
            }
            ret = Integer.parseInt(ie.get(section, "file.split.size"));
        } catch (IOException e) {
        }
        return ret;
    }

    /**
     * Fills TInfo's static thread and dataNum only when the section exists; otherwise they are
     * left unchanged.
     */
    public static synchronized void loadThreadInfo() {
        IniEditor ie = new IniEditor();

        String section = "Thread";
        try {
            ie.load(fileName);
            if (ie.hasSection(section)) {
                TInfo.thread = Integer.parseInt(ie.get(section, "thread"));
                TInfo.dataNum = Integer.parseInt(ie.get(section, "taskNum"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static synchronized void loadCloumn() {
        IniEditor ie = new IniEditor();

        String section = "column";
        try {
            ie.load(fileName);
            if (ie.hasSection(section)) {
                String columnName = ie.get(section, "columnName");
                // The text null, ignoring case, which is what String.valueOf gives for a null
                // reference, means no column set: Column.columns becomes null.
                if (columnName.equalsIgnoreCase("null")) {
                    Column.columns = null;
                } else {
                    Column.columns = new HashSet<String>();
                    // Comma-separated names become a set, so duplicates collapse; "a,b,a" gives
                    // {a, b}.
                    Column.columns.addAll(Arrays.asList(columnName.split(",")));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
