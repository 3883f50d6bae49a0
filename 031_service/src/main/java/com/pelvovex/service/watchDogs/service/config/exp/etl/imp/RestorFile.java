/*
 * Walks a file or a directory tree and, for each file ending in ".exp", issues an IMPORT APPEND
 * statement for the table, then counts the length-prefixed records in the file. Each record is a
 * 4-byte big-endian length followed by that many bytes. The counts add up in the static totalRows,
 * which is shared by all instances and is not reset by this class.
 */
package com.pelvovex.service.watchDogs.service.config.exp.etl.imp;

import com.pelvovex.service.watchDogs.common.util.LogExpUtil;
import com.pelvovex.service.watchDogs.data.model.ImpJobTmp;
import com.pelvovex.service.watchDogs.service.config.exp.etl.bean.ConBean;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Statement;

/**
 * @description: 还原一批文件
 */
public class RestorFile {
	//总导入行
	public static long totalRows = 0;
	/**
	 * Recurses depth-first into directories, passing the same arguments down; only id, objId,
	 * tableName, the file and con reach restoreTable.
	 */
	public void restore(Long id, Long objId,String tableName, File f, Connection con, String type,int commitCount, String sequenceName, String sequenceCloumnName, ImpJobTmp impJobTmp) throws Exception {
		if (f.exists()) {
			if (f.isDirectory()) {
				File[] fs = f.listFiles();
				for (File fi : fs) {
					restore(id,objId, tableName,fi, con, type,commitCount, sequenceName, sequenceCloumnName,impJobTmp);
				}
			} else {
				// Files without the ".exp" suffix are skipped without error.
				if(f.isFile()&&f.getName().endsWith(".exp"))
					totalRows += restoreTable(id,objId, tableName,f, con);
			}
		} else {
			throw new Exception("指定目录或文件不存在:"+f.getPath());
		}
	}


	// 还原单个表
	public long restoreTable(Long id, Long objId, String tableName, File file, Connection con) throws Exception {
		long rows = 0;
		byte[] data = null;
		Statement stmt = null;
		// Both placeholders are filled by String.format without quoting: the first with the table
		// name, the second with ConBean.mode.
		String sql = "IMPORT APPEND TABLE %s FROM STREAM RECORDS DELIMITED BY NEWLINE FIELDS TERMINATED BY B'00H' USE MODE %s";
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file), 65536));
			stmt = con.createStatement();
			sql = String.format(sql, tableName, ConBean.mode);
			stmt.execute(sql);
			LogExpUtil.info("开始导入表"+tableName,id,objId);
			try {
				while (true) {
					int rowLen = dis.readInt();
					// A length can never exceed the whole file size, so a corrupt prefix fails
					// here instead of causing a huge allocation.
					if (rowLen < 0 || rowLen > file.length()) {
						throw new IOException("文件" + file.getName() + "行长度无效:" + rowLen);
					}
					data = new byte[rowLen];
					try {
						// A truncated record is turned into IOException so it is not mistaken for
						// the normal end of file.
						dis.readFully(data);
					} catch (EOFException ex) {
						throw new IOException("文件" + file.getName() + "行数据不完整:" + rowLen);
					}
					++rows;
					// Logs progress every 1,000,000 records, e.g. at rows 1000000 and 2000000.
					if (rows % 1000000 == 0) {
						LogExpUtil.info("导入表"+tableName+",文件"+file.getName()+"已完成数："+ rows,id,objId);
					}
				}
			} catch (EOFException e) {
					// The EOFException from readInt is the normal terminator: the stream ended
					// exactly on a record boundary.
					LogExpUtil.info("导入表"+tableName+",文件"+file.getName()+"完成,共"+rows+"条数据",id,objId);

					dis.close();
					// Renames, for example, t.exp to t.expdone, so a later run's ".exp" filter no
					// longer picks the file up.
					file.renameTo(new File(file.getAbsolutePath() + "done"));
			}

		} catch (Exception e) {
			// The exception is printed and rethrown, so the recursion in restore stops at the
			// first failing file.
			e.printStackTrace();
			throw e;
		} finally {
			if (dis != null) {
				dis.close();
			}
			if (stmt != null) {
				stmt.close();
			}
		}
		return rows;
	}
}
