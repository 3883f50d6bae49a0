/*
 * A server resource reached over SSH: its name and address, the SSH port, user and the way it
 * logs in (password, or a key file kept as a RaFile), the operating system, CPU type and the
 * character set of its shell output, and who created and last updated it.
 */
package com.pelvovex.service.watchDogs.data.model;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.mybatis.extend.generic.model.BaseModel;

/**
 * 服务器资源
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class MoResource extends BaseModel<Long> {

    // 资源名称
    private String name;
    // 地址
    private String url;
    // ssh端口
    private Integer port;
    // 用户名
    private String userName;
    // 密码
    private String userPassword;
    // 认证方式
    private Integer auth;
    // 密钥文件id
    private Long encryptedKeyFileId;
    // 操作系统
    private Integer operatSystem;
    // cpu类型
    private Integer cpuType;
    // 字符集
    private String charset;
    private Long createId;
    private Long updateId;
}
