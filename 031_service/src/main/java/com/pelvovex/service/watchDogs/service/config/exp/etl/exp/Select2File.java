/*
 * Runs a SQL query over a JDBC connection and streams every result row into binary .exp files,
 * starting a new numbered file once the bytes written to the current one pass a limit. Each row is
 * stored as a 4-byte big-endian row length, a block of flag bytes with two bits per column (null,
 * or long length), and then, for each non-null column, a 2- or 4-byte length followed by its
 * bytes. The five public export methods share this encoding loop but differ in how they read
 * column values, name files and report errors. They share the stream, statement, result set,
 * counters and file sequence as instance fields, so calls on one instance must not overlap.
 */
package com.pelvovex.service.watchDogs.service.config.exp.etl.exp;

import com.pelvovex.service.watchDogs.common.util.LogExpUtil;
import com.pelvovex.service.watchDogs.service.config.exp.util.IniManager;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 查询语句导出到文件
 */
public class Select2File {
	private static final Logger log = LoggerFactory.getLogger(Select2File.class);

	/**
	 * 50 * 1024 * 1024 is still an int (52,428,800); multiplying by 1024L makes it a long of
	 * 53,687,091,200 bytes, the 50 GiB ceiling.
	 */
	private long maxFileSizeLimit = 50 * 1024 * 1024 * 1024L;// 限制最大的文件大小限制

	/**
	 * The configured maximum is taken as megabytes and capped at the ceiling; for example, a
	 * setting of 2048 gives 2,147,483,648 bytes per file.
	 */
	private long maxFileSize = IniManager.loadFileMax() * 1024 * 1024L > maxFileSizeLimit
			? maxFileSizeLimit : IniManager.loadFileMax() * 1024 * 1024L;

	/**
	 * Buffer size for each BufferedOutputStream, 64 KiB.
	 */
	private int buffersize = 65536;
	/**
	 * Counts rows across the whole export and drives the progress log every 1,000,000 rows.
	 */
	private long rows = 0;// 读取行数
	/**
	 * Bytes written to the current file, each row's 4-byte length prefix included; set back to 0
	 * when a new file is opened.
	 */
	private long writedSize = 0;// 输出文件数据的大小
	private Statement stmt = null;
	private ResultSet rs = null;
	private DataOutputStream dos = null;
	/**
	 * Next file number, written zero-padded to four digits (0 gives 0000), and bumped after each
	 * file is opened.
	 */
	private int fseq = 0;// 文件序号

	/**
	 * Holds one row's column lengths and data, because the row length must be written before them
	 * and is only known after every column is read.
	 */
	private ByteArrayOutputStream tempData = new ByteArrayOutputStream(65536);// buffer

	/**
	 * Writes into path/tableName with files named tableName_yyMMddHHmmss_uuid_NNNN.exp; any
	 * failure is logged and swallowed rather than thrown, so a caller cannot tell a partial export
	 * from a full one.
	 */
	public void exp(String path, String tableName, String sql, Connection con, String charSet, String DbType) {
		// Each file gets the time of its own creation, while the uuid below stays the same for
		// every file of one call.
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
		String sqlFmt = "select * from " + tableName;
		// Dashes are removed, leaving 32 hex characters.
		String uuid = UUID.randomUUID().toString().replaceAll("-", "");
		try {
			// File.mkdir creates only the last directory level, so the parent path must already
			// exist or opening the file below fails.
			path = path + File.separator + tableName;
			File file = new File(path);
			if (!file.exists()) {
				file.mkdir();
			}
			// The first file takes the current sequence number, which is then advanced for the
			// next rollover.
			dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(
					path + File.separator + tableName + "_" + sdf.format(new Date()) + "_" + uuid + "_" + String.format("%04d", fseq) + ".exp"),
					buffersize));
			fseq++;
			stmt = con.createStatement();
			if("xugu".equalsIgnoreCase(DbType)) {

			}else if("mysql".equalsIgnoreCase(DbType)) {
				// Asks the driver to fetch one row at a time instead of a larger batch.
				stmt.setFetchSize(1);
			}
			if (sql == null)
				sql = sqlFmt;
			rs = stmt.executeQuery(sql);
		// 获取数据库字段描述
		ResultSetMetaData rsmd = rs.getMetaData();
		// A query with zero columns gives an empty flag array, and each row is then just the
		// 4-byte length 0.
		int columnCount = rsmd.getColumnCount();//单行字段的数量
		// Two flag bits per column means four columns per byte, rounded up: 9 columns give (9 + 3)
		// / 4 = 3 bytes.
		byte[] signbytes = new byte[(columnCount + 3) / 4];// nul，len列
		byte[] columnData = null;//字段数据
			
			int rowLen = 0;//单行数据的长度
			int idx = 0;//标志字节下标
			int off = 0;//标志字节内的位置
			
			//遍历查询集
			while (rs.next()) {
				rows++;
				//清空标志字节
				initBytes(signbytes);
				// The flag bytes count toward the row length; the 4-byte length prefix itself does
				// not.
				rowLen = signbytes.length;
				//遍历每行的字段
				for (int i = 1; i <= columnCount; i++) {
					idx = (i - 1) / 4;
					// Column 6 maps to byte 1, slot 1 (bits 0x04 for null, 0x08 for long length).
					// CLOB, NCLOB, BLOB and BINARY columns are read raw with getBytes; other types
					// are read with getString and encoded in charSet, so SQL NULL yields null
					// either way.
					off = (i - 1) % 4;
					// 获取每个字段的数据
					if (rsmd.getColumnType(i) == Types.CLOB //类型是  二进制的或者字符串
							|| rsmd.getColumnType(i) == Types.NCLOB || rsmd.getColumnType(i) == Types.BLOB
							|| rsmd.getColumnType(i) == Types.BINARY)
						columnData = rs.getBytes(i);//获取字段的字节数据
					else 
						columnData = rs.getString(i) == null ? null : rs.getString(i).getBytes(charSet); //获取每个字段的值
					
					//数据库中字段值为空的情况
					if (columnData == null) {
						// A null column sets only its flag bit and adds nothing to the data or the
						// row length.
						signbytes[idx] |= SignByte.getNul(off);
					} else if (columnData.length > Short.MAX_VALUE) {//字段的长度大于16位短整数的范围
						// Values longer than 32,767 bytes are marked and given a 4-byte length; a
						// 40,000-byte value adds 4 + 40,000 to the row length.
						signbytes[idx] |= SignByte.getLen(off);
						//整数型的数据
						tempData.write(Int2Bytes(columnData.length));
						tempData.write(columnData);
						rowLen += 4 + columnData.length;
					} else if (columnData.length >= 0) {//可以用16位短整数来表示
						tempData.write(Short2Bytes(columnData.length));
						tempData.write(columnData);
						rowLen += 2 + columnData.length;
					}
					
				}
				//写入行长度、标志字节和字段数据
				dos.writeInt(rowLen);
				// For a row holding "ab" and null, the bytes are length 5, flag byte 0x04, then 00
				// 02 'a' 'b': 9 bytes in total, so a reader can skip a row using its length alone.
				dos.write(signbytes);
				tempData.writeTo(dos);
				// Without this reset the next row would carry this row's column data again.
				tempData.reset();
				// The 4 adds the row-length prefix written above.
				writedSize += rowLen + 4;
				if (rows % 1000000 == 0) {
				}
				
				//超过文件大小限制时新建文件
				if (writedSize > maxFileSize) {
					// Closing flushes the buffered bytes before the next file is opened.
					dos.close();
					String filename = path + File.separator + tableName + "_" + sdf.format(new Date()) + "_" + uuid + "_" + 
						  String.format("%04d", fseq) + ".exp";
					dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(filename), buffersize));
					fseq++;
					writedSize = 0;
				}
			}

			dos.close();
		} catch (Exception e) {
			log.error("导出表" + tableName + "失败", e);
		} finally {
			// Runs on both success and failure; the stream closed above is closed again here, and
			// any error from that is ignored.
			closeResources();
		}
	}

	/**
	 * Like exp, but the folder and file prefix come from expName, no fetch size is set, progress
	 * goes to LogExpUtil under id and objId, and errors are wrapped and rethrown. size is unboxed
	 * in the rollover check, so it must not be null once a row has been read.
	 */
	public void expSelect(Long id, Long objId, String path, String tableName, String sql, Connection con,
	                      String charSet, String expName, Integer size) throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
		String sqlFmt = "select * from " + tableName;
		String uuid = UUID.randomUUID().toString().replace("-", "");
		try {
			path = path + File.separator + expName;
			File file = new File(path);
			if (!file.exists()) {
				file.mkdir();
			}
			dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(
							path + File.separator + expName + "_" + sdf.format(new Date()) + "_" + uuid + "_" + String.format("%04d", fseq) + ".exp"),
					buffersize));//初始化文件输出流
			fseq++;
			stmt = con.createStatement();
			if (sql == null)
				sql = sqlFmt;
			rs = stmt.executeQuery(sql); //执行查询
			
			// 获取数据库字段描述
			ResultSetMetaData rsmd = rs.getMetaData();
			int columnCount = rsmd.getColumnCount();//单行字段的数量
			byte[] signbytes = new byte[(columnCount + 3) / 4];// nul，len列
			byte[] columnData = null;//字段数据
			
			int rowLen = 0;//单行数据的长度
			int idx = 0;//标志字节下标
			int off = 0;//标志字节内的位置

			LogExpUtil.info("开始导出表:" + tableName,id,objId);
			//遍历查询集
			while (rs.next()) {
				rows++;
				//清空标志字节
				initBytes(signbytes);
				rowLen = signbytes.length;
				//遍历每行的字段
				for (int i = 1; i <= columnCount; i++) {
					idx = (i - 1) / 4;
					off = (i - 1) % 4;
					// 获取每个字段的数据
					if (rsmd.getColumnType(i) == Types.CLOB //类型是  二进制的或者字符串
							|| rsmd.getColumnType(i) == Types.NCLOB || rsmd.getColumnType(i) == Types.BLOB
							|| rsmd.getColumnType(i) == Types.BINARY)
						columnData = rs.getBytes(i);//获取字段的字节数据
					else 
						columnData = rs.getString(i) == null ? null : rs.getString(i).getBytes(charSet); //获取每个字段的值

					//数据库中字段值为空的情况
					if (columnData == null) {
						signbytes[idx] |= SignByte.getNul(off);
					} else if (columnData.length > Short.MAX_VALUE) {//字段的长度大于16位短整数的范围
						signbytes[idx] |= SignByte.getLen(off);
						//整数型的数据
						tempData.write(Int2Bytes(columnData.length));
						tempData.write(columnData);
						rowLen += 4 + columnData.length;
					} else if (columnData.length >= 0) {//可以用16位短整数来表示
						tempData.write(Short2Bytes(columnData.length));
						tempData.write(columnData);
						rowLen += 2 + columnData.length;
					}

				}
				//写入行长度、标志字节和字段数据
				dos.writeInt(rowLen);
				dos.write(signbytes);
				tempData.writeTo(dos);
				tempData.reset();
				writedSize += rowLen + 4;
				if (rows % 1000000 == 0) {
					LogExpUtil.info("表" + tableName + "已导出数：" + rows,id,objId);
				}

				//超过文件大小限制时新建文件
				if (writedSize > maxFileSize || writedSize > size * 1024 * 1024L) {
					dos.close();
					String filename = path + File.separator + expName + "_" + sdf.format(new Date()) + "_" + uuid + "_" + 
							String.format("%04d", fseq) + ".exp";
					dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(filename), buffersize));
					LogExpUtil.info("新建文件:"+filename, id, objId);
					fseq++;
					writedSize = 0;
				}
			}
			dos.close();
			LogExpUtil.info("表:" + tableName + "共导出记录：" +rows + ",导出完成",id,objId);
		} catch (Exception e) {
			// Wraps the original exception as its cause; resources are still closed by the finally
			// block.
			throw new Exception (e);
		} finally {
			closeResources();
		}
	}
	
	/**
	 * File names hold only expName and the sequence number, with no time or uuid, so a fresh
	 * instance writing to the same folder reuses 0000 and FileOutputStream truncates any file
	 * already there.
	 */
	public void expSelect4Oracle(Long id, Long objId, String path, String tableName, String sql, Connection con,
			                     String charSet, String expName, Integer size) throws Exception {
		String sqlFmt = "select * from " + tableName;
		try {
			path = path + File.separator + expName;
			File file = new File(path);
			if (!file.exists()) {
				file.mkdir();
			}
			dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(
					path + File.separator + expName + "_" + String.format("%04d", fseq) + ".exp"),
					buffersize));// 初始化文件输出流
			fseq++;
			stmt = con.createStatement();
			if (sql == null)
				sql = sqlFmt;
			rs = stmt.executeQuery(sql); // 执行查询

			// 获取数据库字段描述
			ResultSetMetaData rsmd = rs.getMetaData();
			int columnCount = rsmd.getColumnCount();// 单行字段的数量
			byte[] signbytes = new byte[(columnCount + 3) / 4];// nul，len列
			byte[] columnData = null;// 字段数据

			int rowLen = 0;// 单行数据的长度
			int idx = 0;// 标志字节下标
			int off = 0;// 标志字节内的位置

			LogExpUtil.info("开始导出表:" + tableName,id,objId);
			// 遍历查询集
			while (rs.next()) {
				rows++;
				// 清空标志字节
				initBytes(signbytes);
				rowLen = signbytes.length;
				// 遍历每行的字段
				for (int i = 1; i <= columnCount; i++) {
					idx = (i - 1) / 4;
					off = (i - 1) % 4;
					// 获取每个字段的数据
					if (rsmd.getColumnType(i) == Types.BLOB //类型是  二进制的
							|| rsmd.getColumnType(i) == Types.BINARY)
						columnData = rs.getBytes(i);
					else if (rsmd.getColumnType(i) == Types.TIMESTAMP) {   //TIMESTAMP类型按Timestamp取值
						// Only BLOB and BINARY are read raw here; CLOB goes through getString.
						// TIMESTAMP values are written as Timestamp.toString text (yyyy-mm-dd
						// hh:mm:ss.fffffffff) in charSet.
						columnData = rs.getTimestamp(i) == null ? null : rs.getTimestamp(i).toString().getBytes(charSet);
					} else
						columnData = rs.getString(i) == null ? null : rs.getString(i).getBytes(charSet); //获取每个字段的值
					// 数据库中字段值为空的情况
					if (columnData == null) {
						signbytes[idx] |= SignByte.getNul(off);
					} else if (columnData.length > Short.MAX_VALUE) {// 字段的长度大于16位短整数的范围
						signbytes[idx] |= SignByte.getLen(off);
						// 整数型的数据
						tempData.write(Int2Bytes(columnData.length));
						tempData.write(columnData);
						rowLen += 4 + columnData.length;
					} else if (columnData.length >= 0) {// 可以用16位短整数来表示
						tempData.write(Short2Bytes(columnData.length));
						tempData.write(columnData);
						rowLen += 2 + columnData.length;
					}

				}

				// 写入行长度、标志字节和字段数据
				dos.writeInt(rowLen);
				dos.write(signbytes);
				tempData.writeTo(dos);
				tempData.reset();
				writedSize += rowLen + 4;
				if (rows % 1000000 == 0) {
					LogExpUtil.info("表" + tableName + "已导出数：" + rows,id,objId);
				}

				// 超过文件大小限制时新建文件
				if (writedSize > maxFileSize || writedSize > size * 1024 * 1024L) {
					dos.close();
					String filename = path + File.separator + expName + "_" + 
							String.format("%04d", fseq) + ".exp";
					dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(filename), buffersize));
					LogExpUtil.info("新建文件:"+filename, id, objId);
					fseq++;
					writedSize = 0;
				}
			}

			dos.close();
			LogExpUtil.info("表:" + tableName + "共导出记录：" +rows + ",导出完成",id,objId);
		} catch (Exception e) {
			throw new Exception (e);
		} finally {
			closeResources();
		}

	}
	
	/**
	 * Same flow and naming as expSelect4Oracle, with a wider set of columns read as raw bytes.
	 */
	public void expSelect4DM(Long id, Long objId, String path, String tableName, String sql, Connection con, 
			String charSet, String expName, Integer size) throws Exception {
			String sqlFmt = "select * from " + tableName;
			try {
				path = path + File.separator + expName;
				File file = new File(path);
				if (!file.exists()) {
					file.mkdir();
				}
				dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(
						path + File.separator + expName + "_" + String.format("%04d", fseq) + ".exp"),
						buffersize));// 初始化文件输出流
				fseq++;
				stmt = con.createStatement();
				if (sql == null)
					sql = sqlFmt;
				rs = stmt.executeQuery(sql); // 执行查询

				// 获取数据库字段描述
				ResultSetMetaData rsmd = rs.getMetaData();
				int columnCount = rsmd.getColumnCount();// 单行字段的数量
				byte[] signbytes = new byte[(columnCount + 3) / 4];// nul，len列
				byte[] columnData = null;// 字段数据

				int rowLen = 0;// 单行数据的长度
				int idx = 0;// 标志字节下标
				int off = 0;// 标志字节内的位置

				LogExpUtil.info("开始导出表:" + tableName,id,objId);
				// 遍历查询集
				while (rs.next()) {
					rows++;
					// 清空标志字节
					initBytes(signbytes);
					rowLen = signbytes.length;
					// 遍历每行的字段
					for (int i = 1; i <= columnCount; i++) {
						idx = (i - 1) / 4;
						// Columns are read raw for BLOB, BINARY, VARBINARY and LONGVARBINARY
						// types, and also when the column's name (not its type name) is BFILE or
						// image, in any case.
						off = (i - 1) % 4;
						// 获取每个字段的数据，二进制类型按字节读取
						if (rsmd.getColumnType(i) == Types.BLOB
								|| rsmd.getColumnType(i) == Types.BINARY
								|| rsmd.getColumnType(i) == Types.VARBINARY
								|| rsmd.getColumnName(i).equalsIgnoreCase("BFILE")
								|| rsmd.getColumnType(i) == Types.LONGVARBINARY
								|| rsmd.getColumnName(i).equalsIgnoreCase("image"))
							columnData = rs.getBytes(i);
						else 
							columnData = rs.getString(i) == null ? null : rs.getString(i).getBytes(charSet); //获取每个字段的值
						// 数据库中字段值为空的情况
						if (columnData == null) {
							signbytes[idx] |= SignByte.getNul(off);
						} else if (columnData.length > Short.MAX_VALUE) {// 字段的长度大于16位短整数的范围
							signbytes[idx] |= SignByte.getLen(off);
							// 整数型的数据
							tempData.write(Int2Bytes(columnData.length));
							tempData.write(columnData);
							rowLen += 4 + columnData.length;
						} else if (columnData.length >= 0) {// 可以用16位短整数来表示
							tempData.write(Short2Bytes(columnData.length));
							tempData.write(columnData);
							rowLen += 2 + columnData.length;
						}

					}

					// 写入行长度、标志字节和字段数据
					dos.writeInt(rowLen);
					dos.write(signbytes);
					tempData.writeTo(dos);
					tempData.reset();
					writedSize += rowLen + 4;
					if (rows % 1000000 == 0) {
						LogExpUtil.info("表" + tableName + "已导出数：" + rows,id,objId);
					}

					// 超过文件大小限制时新建文件
					if (writedSize > maxFileSize || writedSize > size * 1024 * 1024L) {
						dos.close();
						String filename =  path + File.separator + expName + "_" +
								String.format("%04d", fseq) + ".exp";
						dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(filename), buffersize));
						LogExpUtil.info("新建文件:"+filename, id, objId);
						fseq++;
						writedSize = 0;
					}
				}

				dos.close();
				LogExpUtil.info("表:" + tableName + "共导出记录：" +rows + ",导出完成",id,objId);
			} catch (Exception e) {
				throw new Exception (e);
			} finally {
				closeResources();
			}
	}

	/**
	 * Always sets fetch size 1, and reads LONGBLOB (exact case), MediumBlob, MediumText and
	 * LongText by type name as raw bytes, so those text columns are stored as the driver returns
	 * them and are not re-encoded to charSet.
	 */
	public void expSelect4Mysql(Long id, Long objId, String path, String tableName, String sql, Connection con,
			                    String charSet, String expName, Integer size) throws Exception {
		String sqlFmt = "select * from " + tableName;
		try {
			path = path + File.separator + expName;
			File file = new File(path);
			if (!file.exists()) {
				file.mkdir();
			}
			dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(
					path + File.separator + expName + "_" + String.format("%04d", fseq) + ".exp"),
					buffersize));// 初始化文件输出流
			fseq++;
			stmt = con.createStatement();
			
			stmt.setFetchSize(1);  //设置每次获取的行数
			
			if (sql == null)
				sql = sqlFmt;
			rs = stmt.executeQuery(sql); // 执行查询

				// 获取数据库字段描述
				ResultSetMetaData rsmd = rs.getMetaData();
				int columnCount = rsmd.getColumnCount();// 单行字段的数量
				byte[] signbytes = new byte[(columnCount + 3) / 4];// nul，len列
				byte[] columnData = null;// 字段数据

				int rowLen = 0;// 单行数据的长度
				int idx = 0;// 标志字节下标
				int off = 0;// 标志字节内的位置

				LogExpUtil.info("开始导出表:" + tableName,id,objId);
				// 遍历查询集
				while (rs.next()) {
					rows++;
					// 清空标志字节
					initBytes(signbytes);
					rowLen = signbytes.length;
					// 遍历每行的字段
					for (int i = 1; i <= columnCount; i++) {
						idx = (i - 1) / 4;
						off = (i - 1) % 4;
						// 获取每个字段的数据
						if (rsmd.getColumnType(i) == Types.CLOB //类型是  二进制的或者字符串
								|| rsmd.getColumnType(i) == Types.NCLOB || rsmd.getColumnType(i) == Types.BLOB
								|| rsmd.getColumnType(i) == Types.BINARY || rsmd.getColumnTypeName(i).equals("LONGBLOB")
								|| rsmd.getColumnTypeName(i).equalsIgnoreCase("MediumBlob")
								|| rsmd.getColumnTypeName(i).equalsIgnoreCase("MediumText")
								|| rsmd.getColumnTypeName(i).equalsIgnoreCase("LongText"))
							columnData = rs.getBytes(i);
						else {
							// A getString failure whose message contains " to TIMESTAMP" is stored
							// as null; any other failure is rethrown and ends the export.
							try {
								columnData = rs.getString(i) == null ? null : rs.getString(i).getBytes(charSet); //获取每个字段的值
								
							} catch (Exception e) {
								//无法转换为TIMESTAMP时按空值处理
								if(e.getMessage() != null && e.getMessage().contains(" to TIMESTAMP")) {
									columnData = null;
								} else {
									throw e;
								}
							}
							
						}
						// 数据库中字段值为空的情况
						if (columnData == null) {
							signbytes[idx] |= SignByte.getNul(off);
						} else if (columnData.length > Short.MAX_VALUE) {// 字段的长度大于16位短整数的范围
							signbytes[idx] |= SignByte.getLen(off);
							// 整数型的数据
							tempData.write(Int2Bytes(columnData.length));
							tempData.write(columnData);
							rowLen += 4 + columnData.length;
						} else if (columnData.length >= 0) {// 可以用16位短整数来表示
							tempData.write(Short2Bytes(columnData.length));
							tempData.write(columnData);
							rowLen += 2 + columnData.length;
						}

					}

					// 写入行长度、标志字节和字段数据
					dos.writeInt(rowLen);
					dos.write(signbytes);
					tempData.writeTo(dos);
					tempData.reset();
					writedSize += rowLen + 4;
					if (rows % 1000000 == 0) {
						LogExpUtil.info("表" + tableName + "已导出数：" + rows,id,objId);
					}

					// 超过文件大小限制时新建文件
					if (writedSize > maxFileSize || writedSize > size * 1024 * 1024L) {
						dos.close();
						String filename =  path + File.separator + expName + "_" +
								String.format("%04d", fseq) + ".exp";
						dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(filename), buffersize));
						LogExpUtil.info("新建文件:"+filename, id, objId);
						fseq++;
						writedSize = 0;
					}
				}
				dos.close();
				LogExpUtil.info("表:" + tableName + "共导出记录：" +rows + ",导出完成",id,objId);
		} catch (Exception e) {
			throw new Exception (e);
		} finally {
			closeResources();
		}

	}
	
	
	/**
	 * Zeroes the array in place and returns it; this is needed because flags are set with |=, so
	 * bits from the last row would otherwise remain.
	 */
	static byte[] initBytes(byte[] bbs) {
		for (int i = 0; i < bbs.length; i++) {
			bbs[i] = 0;
		}
		return bbs;
	}

	/**
	 * Big-endian, the same byte order as DataOutputStream.writeInt; 40,000 (0x00009C40) becomes 00
	 * 00 9C 40.
	 */
	static byte[] Int2Bytes(int x) {
		byte[] bb = new byte[4];
		bb[0] = (byte) (x >> 24);
		bb[1] = (byte) (x >> 16);
		bb[2] = (byte) (x >> 8);
		bb[3] = (byte) (x >> 0);
		return bb;
	}

	/**
	 * Keeps only the low 16 bits, big-endian; 300 becomes 01 2C. Callers pass at most 32,767, so
	 * the high bit is always 0.
	 */
	static byte[] Short2Bytes(int x) {
		byte[] bb = new byte[2];
		bb[0] = (byte) (x >> 8);
		bb[1] = (byte) (x >> 0);
		return bb;
	}

	/**
	 * Reverse of Int2Bytes; the & 0xff masks stop sign extension, and bb must hold at least four
	 * bytes.
	 */
	static int Bytes2Int(byte[] bb) {
		return ((bb[0] & 0xff) << 24) | ((bb[1] & 0xff) << 16) | ((bb[2] & 0xff) << 8) | ((bb[3] & 0xff) << 0);
	}

	/**
	 * Each close has its own try, so one failure does not skip the others. Setting the fields to
	 * null keeps later calls from closing stale objects. The Connection is never closed here; it
	 * stays with the caller.
	 */
	private void closeResources() {
		try {
			if (rs != null)
				rs.close();
		} catch (Exception e) {
			// 忽略关闭异常
		}
		try {
			if (stmt != null)
				stmt.close();
		} catch (Exception e) {
			// 忽略关闭异常
		}
		try {
			if (dos != null)
				dos.close();
		} catch (Exception e) {
			// 忽略关闭异常
		}
		rs = null;
		stmt = null;
		dos = null;
	}

	/**
	 * Each flag byte holds four two-bit column slots: slot k uses bit 2k for null and bit 2k+1 for
	 * a 4-byte length, and the zero constants are the two-bit mask of each slot (0x03 = 0x01 |
	 * 0x02).
	 */
	public enum SignByte {
		b0nul(0x01), b1nul(0x04), b2nul(0x10), b3nul(0x40),//NULL类型用1来调节的
		b0len(0x02), b1len(0x08), b2len(0x20), b3len(0x80),//长度用2来调节的
		b0zero(0x03), b1zero(0x0c), b2zero(0x30), b3zero(0xC0);

		private int val;

		private SignByte(int n) {
			this.val = n;
		}

		/**
		 * Maps slot 0–3 to its length bit; any other value gives 0, so no bit is set.
		 */
		public static byte getLen(int i) {
			byte ret = 0;
			switch (i) {
			case 0:
				ret = (byte) b0len.val;
				break;
			case 1:
				ret = (byte) b1len.val;
				break;
			case 2:
				ret = (byte) b2len.val;
				break;
			case 3:
				ret = (byte) b3len.val;
				break;
			}
			return ret;
		}

		/**
		 * Maps slot 0–3 to its null bit; any other value gives 0.
		 */
		public static byte getNul(int i) {
			byte ret = 0;
			switch (i) {
			case 0:
				ret = (byte) b0nul.val;
				break;
			case 1:
				ret = (byte) b1nul.val;
				break;
			case 2:
				ret = (byte) b2nul.val;
				break;
			case 3:
				ret = (byte) b3nul.val;
				break;
			}
			return ret;
		}
	}

}
