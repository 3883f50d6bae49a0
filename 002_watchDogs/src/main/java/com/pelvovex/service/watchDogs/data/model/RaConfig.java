/*
 * One platform setting stored as a key and a text value (file paths, app id, local IP, version
 * ids and the like), with whether it may be edited, whether it is on, a remark and its creation
 * and update times. Setters return this so a lookup condition can be built in one expression.
 */
package com.pelvovex.service.watchDogs.data.model;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;
import org.mybatis.extend.generic.model.BaseModel;

/**
 * 系统配置
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class RaConfig extends BaseModel<Long> {

    // 配置键
    private String configKey;
    // 配置值
    private String configValue;
    // 是否可修改 1可修改 0不可修改
    private Integer updateAble;
    // 是否启用 1启用 0停用
    private Integer enabled;
    // 备注
    private String remark;
    private Date createTime;
    private Date updateTime;
}
