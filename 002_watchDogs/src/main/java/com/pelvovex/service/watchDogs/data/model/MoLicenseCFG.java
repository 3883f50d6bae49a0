/*
 * Lombok's Data generates the accessors, equals, hashCode and toString for this license record.
 * JsonProperty maps the license and hardware fields to snake_case JSON keys, while fields without
 * it use their Java names.
 */
package com.pelvovex.service.watchDogs.data.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

import javax.validation.constraints.NotBlank;

import lombok.Data;

import org.mybatis.extend.generic.model.BaseModel;

@Data
public class MoLicenseCFG extends BaseModel<Long> {
    private Long actualId;
    @NotBlank(message = "项目名称不能为空")
    @JsonProperty("project_name")
    private String projectName;
    @NotBlank(message = "企业名称不能为空")
    @JsonProperty("user_name")
    private String userName;
    @JsonProperty("user_addr")
    private String userAddr;
    /**
     * 证书序列号
     */
    @JsonProperty("serial_number")
    private String serialNumber;
    @JsonProperty("cpu_sn")
    private String cpuSn;
    @JsonProperty("baseboard_sn")
    private String baseboardSn;
    @JsonProperty("mac_addr")
    private String macAddr;
    @JsonProperty("disk_id")
    private String diskId;
    @JsonProperty("ip_addr")
    private String ipAddr;
    /**
     * Both dates are kept as raw strings, so their format is neither checked nor parsed here.
     */
    @JsonProperty("gen_date")
    private String genDate;
    @JsonProperty("expire_date")
    private String expireDate;

    /**
     * This field, licenseVersion, projectName and userName are the only ones validated as
     * non-blank, so every hardware identifier may be empty.
     */
    @NotBlank(message = "证书类型不能为空")
    @JsonProperty("license_type")
    private String licenseType;
    @NotBlank(message = "证书版本不能为空")
    @JsonProperty("license_version")
    private String licenseVersion;

    @JsonProperty("hard_type")
    private String hardType;

    private Long createId;
    private Date createTime;
    private Date updateTime;

    private Long actualDetailId;
    private Integer nodeNum;
}
