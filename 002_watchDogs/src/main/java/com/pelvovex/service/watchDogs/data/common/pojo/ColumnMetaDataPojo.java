/*
 * Turns the rows of a column-metadata catalog query into a list of these column records, one per
 * row. The integer type passed in chooses which result columns are read. It also decides how the
 * data type text is normalised and whether a backing sequence's schema and name are parsed out of
 * the default expression. The method consumes the caller's ResultSet cursor and keeps no state
 * between calls. Any exception ends the read, and the rows built so far are returned.
 */
package com.pelvovex.service.watchDogs.data.common.pojo;

import com.pelvovex.service.watchDogs.common.util.StringUtils;

import java.io.Serializable;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import org.mybatis.extend.generic.model.BaseModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 字段元数据模型
 * 
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class ColumnMetaDataPojo extends BaseModel<Long> implements Serializable {
	
	/**
	 * Used only by the catch block in getColumnMetaDataPojoList.
	 */
	private static final Logger log = LoggerFactory.getLogger(ColumnMetaDataPojo.class);

	/**
	 * Besides naming the column's schema, branches 2, 3 and 5 reuse the row's tableSchema as the
	 * sequence schema when the default names an unqualified sequence.
	 */
	private String tableSchema;
	private String tableName;
	//序列的模式名
	private String seqSchema;
	//存储序列的名称
	private String seqName;

	/**
	 * Every branch except type 4 also copies this value into baseColumnName, so the two start out
	 * equal.
	 */
	private String columnName;
	//重命名后的字段名称
	private String baseColumnName;
	//字段所在表中的位置
	private String ordinalPosition;
	private String columnDefault;

	/**
	 * Copied as the raw string the query returns; nothing here converts it to a boolean.
	 */
	private String isNullable;
	//字段的数据类型
	private String dataType;
	//字段的数据类型(目标库)
	private String destDataType;

	/**
	 * Kept as a string. In branch 9 it can be an empty string when a character or bit type carries
	 * no length in parentheses.
	 */
	private String characterMaximumLength;
	private String characterOctetLength;

	/** 字段的数据精度 number类型/numerics类型有值，其余类型为NULL */
	private String numericPrecision;
	//小数点后第几位
	private String numericScale;

	// TIME TIMESTAMP DATETIME类列的精度，适用于其他数据类型返回NULL
	private String datetimePrecision;

	/**
	 * Copied straight from the query and only filled by some branches; types 2, 4 and 9 differ in
	 * which of these metadata columns they read.
	 */
	private String characterSetName;
	private String collationName;
	private String columnType;
	private String columnKey;
	private String extra;

	/** 自增表中的下一个值，若不是自增表或没有指定的话会被设置为NULL返回 */
	private Long autoIncrement;
	/**
	 * Filled by types 1, 5, 6, 7, 8 and 9 and left null by the others.
	 */
	private String columnComment;

	/** 约束名称 */
	private String constraintName;
	/** 约束类型 */
	private String constraintType;

	/** 处理Interval类型的dataType问题 */
	private String IntervalType;
	
	/** 是否大写 */
	private Boolean tag;
	
	/** 处理是否含有可变长类型 */
	private Boolean varFlag;
	/** UDT用户自定义 */
	private String udtName;
	/** 是否添加双引号 */
	private Boolean addMarks;
	/** 数组 数据类型*/
	private String arrayType;
	/** 数组 几维数组*/
	private Integer arrayDimension;
	
	/** XTA DOMAIN类型 */
	private String domainName;
	
	/** PostgreSQL SERIAL类型 */
	private String serialType;
	
	/** PostgreSQL SERIAL名称 */
	private String serialName;

    /**封装数据*/
	public static List<ColumnMetaDataPojo> getColumnMetaDataPojoList(ResultSet resultSet, int type){
		// Starts empty and is never null. It stays empty when the ResultSet has no rows or the
		// very first row fails.
		List<ColumnMetaDataPojo> columnMetaDataPojos = new ArrayList<ColumnMetaDataPojo>();
		try {
			// Moves the caller's cursor forward to the end, so the ResultSet must be positioned
			// before its first row and cannot be read again afterwards.
			while (resultSet.next()) {
				// A fresh object for every row. A type value that matches no branch still adds an
				// object whose fields are all null.
				ColumnMetaDataPojo columnMetaDataPojo = new ColumnMetaDataPojo();
				if(type==1){
					columnMetaDataPojo.setTableSchema(resultSet.getString("tableSchema"));
					columnMetaDataPojo.setTableName(resultSet.getString("tableName"));
					columnMetaDataPojo.setColumnName(resultSet.getString("columnName"));
					columnMetaDataPojo.setBaseColumnName(resultSet.getString("columnName"));
					columnMetaDataPojo.setOrdinalPosition(resultSet.getString("ordinalPosition"));
					columnMetaDataPojo.setColumnDefault(resultSet.getString("columnDefault"));
					columnMetaDataPojo.setIsNullable(resultSet.getString("isNullable"));
					// The text is lowercased without touching any length suffix, so "VARCHAR(20)"
					// becomes "varchar(20)". A null type stays null.
					columnMetaDataPojo.setDataType(resultSet.getString("dataType")!=null?resultSet.getString("dataType").toLowerCase():resultSet.getString("dataType"));
					columnMetaDataPojo.setCharacterMaximumLength(resultSet.getString("characterMaximumLength"));
					columnMetaDataPojo.setCharacterOctetLength(resultSet.getString("characterOctetLength"));
					columnMetaDataPojo.setNumericPrecision(resultSet.getString("numericPrecision"));
					columnMetaDataPojo.setNumericScale(resultSet.getString("numericScale"));
					columnMetaDataPojo.setCharacterSetName(resultSet.getString("characterSetName"));
					columnMetaDataPojo.setCollationName(resultSet.getString("collationName"));
					columnMetaDataPojo.setColumnType(resultSet.getString("columnType"));
					columnMetaDataPojo.setColumnKey(resultSet.getString("columnKey"));
					columnMetaDataPojo.setExtra(resultSet.getString("extra"));
					columnMetaDataPojo.setColumnComment(resultSet.getString("columnComment"));
					// tag is true when the name has no ASCII lowercase letter: "ORDER_ID" and
					// "123" give true, "Order_Id" gives false. A null column name throws here, and
					// the outer catch ends the whole read.
					columnMetaDataPojo.setTag(!resultSet.getString("columnName").matches(".*[a-z].*"));
				}else if(type==2){
                    // Read once so the same value is both stored and parsed for a sequence
                    // reference below.
                    String columnDefault = resultSet.getString("columnDefault");
                    columnMetaDataPojo.setTableSchema(resultSet.getString("tableSchema"));
                    columnMetaDataPojo.setTableName(resultSet.getString("tableName"));
					columnMetaDataPojo.setColumnName(resultSet.getString("columnName"));
                    columnMetaDataPojo.setBaseColumnName(resultSet.getString("columnName"));
					columnMetaDataPojo.setOrdinalPosition(resultSet.getString("ordinalPosition"));
					columnMetaDataPojo.setColumnDefault(columnDefault);
					columnMetaDataPojo.setIsNullable(resultSet.getString("isNullable"));

					// The raw type is read into a local so the null check and the normalisation
					// work on one value.
					String typeResult = resultSet.getString("dataType");
					// Lowercases the type and removes every parenthesised part: "NUMERIC(10,2)"
					// becomes "numeric" and "VARCHAR(20)" becomes "varchar".
					columnMetaDataPojo.setDataType(
							typeResult!=null?
									typeResult
											//全部转换为小写
											.toLowerCase()
											.replaceAll("\\([^)]*\\)", "") //去掉数据类型长度
											:typeResult);
					// This branch reads no octet length, character set, collation, key, extra or
					// comment, so those fields stay null.
					columnMetaDataPojo.setCharacterMaximumLength(resultSet.getString("characterMaximumLength"));
					columnMetaDataPojo.setNumericPrecision(resultSet.getString("numericPrecision"));
					columnMetaDataPojo.setNumericScale(resultSet.getString("numericScale"));

                    // A default containing the quoted NEXTVAL suffix is treated as a sequence
                    // reference. Blank or null defaults skip parsing.
                    if (StringUtils.isNotBlank(columnDefault)
							&& columnDefault.contains(".\"NEXTVAL\"")) {
						// Keeps everything before the suffix: "\"S1\".\"SEQ_A\".\"NEXTVAL\""
						// yields "\"S1\".\"SEQ_A\"".
						String seqPart = columnDefault.substring(0,columnDefault.indexOf(".\"NEXTVAL\""));
						// A quote-dot-quote inside the prefix means it is schema-qualified.
						if (seqPart.contains("\".\"")) {
							//有模式名的序列 "SCHEMA"."SEQ_NAME"
							String[] parts = seqPart.split("\\\"\\.\\\"");
							columnMetaDataPojo.setSeqSchema(parts[0].replace("\"", ""));
							columnMetaDataPojo.setSeqName(parts[1].replace("\"", ""));
						} else {
							// An unqualified name such as "\"SEQ_A\"" yields sequence SEQ_A and
							// falls back to the table's own schema.
							columnMetaDataPojo.setSeqSchema(resultSet.getString("tableSchema"));
							columnMetaDataPojo.setSeqName(seqPart.replace("\"", ""));
						}
                    } else {
                        // Without a sequence default both sequence fields are set explicitly to
                        // null.
                        columnMetaDataPojo.setSeqName(null);
                        columnMetaDataPojo.setSeqSchema(null);
                    }

					// tag uses the same no-lowercase-letter test as every other branch.
					columnMetaDataPojo.setTag(!resultSet.getString("columnName").matches(".*[a-z].*"));
				}else if(type==3){
					//KWDB
					columnMetaDataPojo.setTableSchema(resultSet.getString("tableSchema"));
					// Type 3 also reads datetime precision, udtName and intervalType, but no key,
					// extra or comment.
					columnMetaDataPojo.setTableName(resultSet.getString("tableName"));
					columnMetaDataPojo.setColumnName(resultSet.getString("columnName"));
					columnMetaDataPojo.setBaseColumnName(resultSet.getString("columnName"));
					columnMetaDataPojo.setOrdinalPosition(resultSet.getString("ordinalPosition"));
					columnMetaDataPojo.setColumnDefault(resultSet.getString("columnDefault"));
					columnMetaDataPojo.setIsNullable(resultSet.getString("isNullable"));
					columnMetaDataPojo.setDataType(resultSet.getString("dataType")!=null?resultSet.getString("dataType").toLowerCase():resultSet.getString("dataType"));
					columnMetaDataPojo.setCharacterMaximumLength(resultSet.getString("characterMaximumLength"));
					columnMetaDataPojo.setCharacterOctetLength(resultSet.getString("characterOctetLength"));
					columnMetaDataPojo.setNumericPrecision(resultSet.getString("numericPrecision"));
					columnMetaDataPojo.setNumericScale(resultSet.getString("numericScale"));
					columnMetaDataPojo.setDatetimePrecision(resultSet.getString("datetimePrecision"));
					columnMetaDataPojo.setCharacterSetName(resultSet.getString("characterSetName"));
					columnMetaDataPojo.setCollationName(resultSet.getString("collationName"));
					columnMetaDataPojo.setUdtName(resultSet.getString("udtName"));
					columnMetaDataPojo.setTag(!resultSet.getString("columnName").matches(".*[a-z].*"));
					// The result column is read as lowercase "intervalType" and stored in the
					// IntervalType field.
					columnMetaDataPojo.setIntervalType(resultSet.getString("intervalType"));
					// Read again here so the nextval form can be parsed.
					String columnDefault = resultSet.getString("columnDefault");
                    // Detection is a plain substring match on lowercase "nextval". Defaults
                    // without it leave both sequence fields null from construction.
                    if (StringUtils.isNotBlank(columnDefault)
                            && columnDefault.contains("nextval")) {
                        // Takes the text between "nextval(" (8 characters) and "::regclass)".
                        // "nextval('public.t_seq'::regclass)" gives "'public.t_seq'". If either
                        // marker is absent, indexOf returns -1, substring throws, and the outer
                        // catch stops the loop.
                        String seqPart = columnDefault.substring(columnDefault.indexOf("nextval(") + 8, columnDefault.indexOf("::regclass)"));
                        //去掉字符串中的单引号
                        seqPart = seqPart.trim().replace("'","");
                        // Filled by one of the three naming forms below and then stored together.
                        String seqSchema = null;
                        String seqName = null;

                        //有三种序列的情况 ： public.test_2_a_seq 或者 public."test_2_a_seq" 或者  "public"."test_2_a_seq"
                        if (!seqPart.contains("\".") && !seqPart.contains(".\"")) {
                            if (seqPart.contains(".")) {
                                //有模式名的序列
                                String[] parts = seqPart.split("\\.");
                                seqSchema = parts[0];
                                seqName = parts[1];
                            } else {
                                // A bare "t_seq" takes the table's schema.
                                seqSchema = resultSet.getString("tableSchema");
								seqName = seqPart;
                            }
                        } else {
                            // Splits at the first quote-dot or dot-quote. "\"public\".\"t_seq\""
                            // gives "\"public" and "\"t_seq\"", and public."t_seq" gives public
                            // and t_seq\". The replace calls then strip the quotes.
                            String[] parts = seqPart.split("\\.\"|\"\\.");
                            seqSchema = parts[0].replace("\"", "").replace("\"","");
                            seqName = parts[1].replace("\"", "").replace("\"","");
                        }
                        columnMetaDataPojo.setSeqSchema(seqSchema);
                        columnMetaDataPojo.setSeqName(seqName);
                    }


				}else if(type==4){
					// Only the column name is filled. Every other field, including tag, stays
					// null.
					columnMetaDataPojo.setColumnName(resultSet.getString("columnName"));
				}else if(type==5){
					//XUGU
					columnMetaDataPojo.setTableSchema(resultSet.getString("tableSchema"));
					columnMetaDataPojo.setTableName(resultSet.getString("tableName"));

					columnMetaDataPojo.setColumnName(resultSet.getString("columnName"));
					columnMetaDataPojo.setBaseColumnName(resultSet.getString("columnName"));
					columnMetaDataPojo.setOrdinalPosition(resultSet.getString("ordinalPosition"));
					columnMetaDataPojo.setColumnDefault(resultSet.getString("columnDefault"));
					columnMetaDataPojo.setIsNullable(resultSet.getString("isNullable"));
					columnMetaDataPojo.setDataType(resultSet.getString("dataType")!=null?resultSet.getString("dataType").toLowerCase():resultSet.getString("dataType"));
					columnMetaDataPojo.setCharacterMaximumLength(resultSet.getString("characterMaximumLength"));
					columnMetaDataPojo.setCharacterOctetLength(resultSet.getString("characterOctetLength"));
					columnMetaDataPojo.setNumericPrecision(resultSet.getString("numericPrecision"));
					columnMetaDataPojo.setNumericScale(resultSet.getString("numericScale"));
					columnMetaDataPojo.setDatetimePrecision(resultSet.getString("datetimePrecision"));
					columnMetaDataPojo.setCharacterSetName(resultSet.getString("characterSetName"));
					columnMetaDataPojo.setCollationName(resultSet.getString("collationName"));
					columnMetaDataPojo.setColumnKey(resultSet.getString("columnKey"));
					columnMetaDataPojo.setColumnComment(resultSet.getString("columnComment"));
					columnMetaDataPojo.setExtra(resultSet.getString("extra"));
					// varFlag is true when the returned text contains an uppercase T anywhere. A
					// null value throws, and the outer catch ends the read.
					columnMetaDataPojo.setVarFlag(resultSet.getString("varFlag").contains("T"));
					columnMetaDataPojo.setTag(!resultSet.getString("columnName").matches(".*[a-z].*"));
					// Same quoted NEXTVAL parsing as branch 2, reading the default a second time.
					String columnDefault = resultSet.getString("columnDefault");
                    if (StringUtils.isNotBlank(columnDefault)
							&& columnDefault.contains(".\"NEXTVAL\"")) {
						// "\"SEQ_A\".\"NEXTVAL\"" gives "\"SEQ_A\"", which takes the unqualified
						// path below.
						String seqPart = columnDefault.substring(0,columnDefault.indexOf(".\"NEXTVAL\""));
						if (seqPart.contains("\".\"")) {
							//有模式名的序列 "SCHEMA"."SEQ_NAME"
							String[] parts = seqPart.split("\\\"\\.\\\"");
							columnMetaDataPojo.setSeqSchema(parts[0].replace("\"", ""));
							columnMetaDataPojo.setSeqName(parts[1].replace("\"", ""));
						} else {
							// Unqualified sequences fall back to the row's table schema.
							columnMetaDataPojo.setSeqSchema(resultSet.getString("tableSchema"));
							columnMetaDataPojo.setSeqName(seqPart.replace("\"", ""));
						}
                    } else {
                        // Sequence fields are cleared explicitly when the default is not a
                        // sequence call.
                        columnMetaDataPojo.setSeqName(null);
                        columnMetaDataPojo.setSeqSchema(null);
                    }
				}else if(type==6){
					// Sequence schema and name come straight from query columns instead of being
					// parsed from the default.
					columnMetaDataPojo.setSeqSchema(resultSet.getString("seqSchema"));
					columnMetaDataPojo.setSeqName(resultSet.getString("seqName"));
					columnMetaDataPojo.setTableSchema(resultSet.getString("tableSchema"));
					columnMetaDataPojo.setTableName(resultSet.getString("tableName"));
					columnMetaDataPojo.setColumnName(resultSet.getString("columnName"));
					columnMetaDataPojo.setBaseColumnName(resultSet.getString("columnName"));
					columnMetaDataPojo.setOrdinalPosition(resultSet.getString("ordinalPosition"));
					columnMetaDataPojo.setColumnDefault(resultSet.getString("columnDefault"));
					columnMetaDataPojo.setIsNullable(resultSet.getString("isNullable"));
					columnMetaDataPojo.setDataType(resultSet.getString("dataType")!=null?resultSet.getString("dataType").toLowerCase():resultSet.getString("dataType"));
					columnMetaDataPojo.setCharacterMaximumLength(resultSet.getString("characterMaximumLength"));
					columnMetaDataPojo.setCharacterOctetLength(resultSet.getString("characterOctetLength"));
					columnMetaDataPojo.setNumericPrecision(resultSet.getString("numericPrecision"));
					columnMetaDataPojo.setNumericScale(resultSet.getString("numericScale"));
					columnMetaDataPojo.setColumnComment(resultSet.getString("columnComment"));
					columnMetaDataPojo.setExtra(resultSet.getString("extra"));
					columnMetaDataPojo.setTag(!resultSet.getString("columnName").matches(".*[a-z].*"));
				}else if(type==7){
					//mysql
					String columnDefault = resultSet.getString("columnDefault");
					columnMetaDataPojo.setTableSchema(resultSet.getString("tableSchema"));
					columnMetaDataPojo.setTableName(resultSet.getString("tableName"));
					columnMetaDataPojo.setColumnName(resultSet.getString("columnName"));
					columnMetaDataPojo.setBaseColumnName(resultSet.getString("columnName"));
					columnMetaDataPojo.setOrdinalPosition(resultSet.getString("ordinalPosition"));
					
					//去掉默认值首尾字符
					if(StringUtils.isNotBlank(columnDefault) ) {
						columnDefault = columnDefault.substring(1,columnDefault.length()-1);
					}
					
					// The trimmed value is what gets stored, not the raw query text.
					columnMetaDataPojo.setColumnDefault(columnDefault);
					columnMetaDataPojo.setIsNullable(resultSet.getString("isNullable"));
					columnMetaDataPojo.setDataType(resultSet.getString("dataType")!=null?resultSet.getString("dataType").toLowerCase():resultSet.getString("dataType"));
					columnMetaDataPojo.setCharacterMaximumLength(resultSet.getString("characterMaximumLength"));
					columnMetaDataPojo.setCharacterOctetLength(resultSet.getString("characterOctetLength"));
					columnMetaDataPojo.setNumericPrecision(resultSet.getString("numericPrecision"));
					columnMetaDataPojo.setNumericScale(resultSet.getString("numericScale"));
					columnMetaDataPojo.setDatetimePrecision(resultSet.getString("datetimePrecision"));
					columnMetaDataPojo.setCharacterSetName(resultSet.getString("characterSetName"));
					columnMetaDataPojo.setCollationName(resultSet.getString("collationName"));
					columnMetaDataPojo.setColumnType(resultSet.getString("columnType"));
					columnMetaDataPojo.setColumnKey(resultSet.getString("columnKey"));
					columnMetaDataPojo.setExtra(resultSet.getString("extra"));
					columnMetaDataPojo.setColumnComment(resultSet.getString("columnComment"));
					// Reads the name back through the getter. This gives the same result as
					// reading the result column again.
					columnMetaDataPojo.setTag(!columnMetaDataPojo.getColumnName().matches(".*[a-z].*"));
				}else if(type==8) {
					//XTA
					columnMetaDataPojo.setTableSchema(resultSet.getString("tableSchema"));
					columnMetaDataPojo.setTableName(resultSet.getString("tableName"));
					columnMetaDataPojo.setColumnName(resultSet.getString("columnName"));
					columnMetaDataPojo.setBaseColumnName(resultSet.getString("columnName"));
					columnMetaDataPojo.setOrdinalPosition(resultSet.getString("ordinalPosition"));
					columnMetaDataPojo.setColumnDefault(resultSet.getString("columnDefault"));
					columnMetaDataPojo.setIsNullable(resultSet.getString("isNullable"));
					// A non-empty domain name takes the place of the data type and is stored
					// without lowercasing.
					if( StringUtils.isNotEmpty(resultSet.getString("domainName"))) {
						//domain
						columnMetaDataPojo.setDataType(resultSet.getString("domainName"));
					}else {
						// Without a domain, the data type is lowercased in the same way as branch
						// 1.
						columnMetaDataPojo.setDataType(resultSet.getString("dataType")!=null?resultSet.getString("dataType").toLowerCase():resultSet.getString("dataType"));
					}
					columnMetaDataPojo.setCharacterMaximumLength(resultSet.getString("characterMaximumLength"));
					columnMetaDataPojo.setCharacterOctetLength(resultSet.getString("characterOctetLength"));
                    columnMetaDataPojo.setNumericPrecision(resultSet.getString("numericPrecision"));
                    columnMetaDataPojo.setNumericScale(resultSet.getString("numericScale"));
                    columnMetaDataPojo.setCharacterSetName(resultSet.getString("characterSetName"));
                    columnMetaDataPojo.setCollationName(resultSet.getString("collationName"));
                    columnMetaDataPojo.setColumnType(resultSet.getString("columnType"));
                    columnMetaDataPojo.setColumnKey(resultSet.getString("columnKey"));
                    columnMetaDataPojo.setExtra(resultSet.getString("extra"));
                    columnMetaDataPojo.setColumnComment(resultSet.getString("columnComment"));
                    columnMetaDataPojo.setTag(!resultSet.getString("columnName").matches(".*[a-z].*"));
				}else if(type==9) {
					//字段类型获取信息
					columnMetaDataPojo.setTableSchema(resultSet.getString("tableSchema"));
					columnMetaDataPojo.setTableName(resultSet.getString("tableName"));
					columnMetaDataPojo.setColumnName(resultSet.getString("columnName"));
					columnMetaDataPojo.setBaseColumnName(resultSet.getString("columnName"));
					columnMetaDataPojo.setOrdinalPosition(resultSet.getString("ordinalPosition"));
					//序列处理
					if(StringUtils.isNotEmpty(resultSet.getString("relname")) && StringUtils.isNotEmpty(resultSet.getString("seqtypid"))) {
						columnMetaDataPojo.setColumnDefault("nextval('"+resultSet.getString("tableSchema")+"."+resultSet.getString("relname")+"'::regclass)");
					}else {
						// Otherwise the query's own default is kept.
						columnMetaDataPojo.setColumnDefault(resultSet.getString("columnDefault"));
					}
					columnMetaDataPojo.setIsNullable(resultSet.getString("isNullable"));
					// Set from the query first so the seqtypid switch below can overwrite it.
					columnMetaDataPojo.setColumnType(resultSet.getString("columnType"));
					// Holds the original type text, parentheses included, until it is stored; the
					// length extraction below relies on that.
					String typeResult = resultSet.getString("dataType");
					//处理序列类型
					if(StringUtils.isNotEmpty(resultSet.getString("seqtypid"))) {
						//序列类型转换
						switch (resultSet.getString("seqtypid")) {
							case "20":
								// For "20", an empty query default gives int and a non-empty one
								// gives bigint. The check reads the raw columnDefault column, not
								// the synthesized value stored above.
								if(StringUtils.isEmpty(resultSet.getString("columnDefault"))) {
									typeResult = "int";
									columnMetaDataPojo.setColumnType("int");
								}else  {
									typeResult = "bigint";
									columnMetaDataPojo.setColumnType("bigint");
								} break;
							case "21":
								typeResult = "smallint";
								columnMetaDataPojo.setColumnType("smallint");break;
                            default:
                                break;
						}
					}
					// Overridden names pass through the same lowercase-and-strip step, which
					// leaves them unchanged.
					columnMetaDataPojo.setDataType(
							typeResult!=null?
									typeResult
											//全部转换为小写
											.toLowerCase()
											.replaceAll("\\([^)]*\\)", "") //去掉数据类型长度
											:typeResult);
					//处理字符 或者比特串
					String maxNum = "";
					// The checks run on the unnormalised text and are case-sensitive. Any type
					// containing "char" or "bit" qualifies, which already covers "character" and
					// "bit varying".
					if (typeResult != null
							&& (typeResult.contains("character")
							|| typeResult.contains("char")
							|| typeResult.contains("bit")
							|| typeResult.contains("bit varying"))) {
						//提取数字
						Pattern p = Pattern.compile("\\(([^)]*\\b(\\d+)\\b[^)]*)");
						Matcher m = p.matcher(typeResult);
						maxNum = m.find() ? m.group(2) : maxNum;
						columnMetaDataPojo.setCharacterMaximumLength(maxNum);
					}else {
						// Non-character types take the length from the query unchanged.
						columnMetaDataPojo.setCharacterMaximumLength(resultSet.getString("characterMaximumLength"));
					}
					columnMetaDataPojo.setCharacterOctetLength(resultSet.getString("characterOctetLength"));
					columnMetaDataPojo.setNumericPrecision(resultSet.getString("numericPrecision"));
					columnMetaDataPojo.setNumericScale(resultSet.getString("numericScale"));

					columnMetaDataPojo.setCharacterSetName(resultSet.getString("characterSetName"));
					columnMetaDataPojo.setCollationName(resultSet.getString("collationName"));
					columnMetaDataPojo.setColumnKey(resultSet.getString("columnKey"));
					columnMetaDataPojo.setExtra(resultSet.getString("extra"));
					columnMetaDataPojo.setColumnComment(resultSet.getString("columnComment"));
					columnMetaDataPojo.setTag(!resultSet.getString("columnName").matches(".*[a-z].*"));
				}
				columnMetaDataPojos.add(columnMetaDataPojo);
			}
		}catch (Exception e){
			log.error("getColumnMetaDataPojoList error, returning {} rows read so far:", columnMetaDataPojos.size(), e);
		}

		// Never null. It may be partial if an exception stopped the loop.
		return columnMetaDataPojos;
	}
}
