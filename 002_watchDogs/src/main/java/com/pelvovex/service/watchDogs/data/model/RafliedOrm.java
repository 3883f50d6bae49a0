/*
 * Pairs a source type name with the type it converts to, tagged by a type category string.
 */
package com.pelvovex.service.watchDogs.data.model;

import org.mybatis.extend.generic.model.BaseModel;

/**
 * 类型映射
 */
public class RafliedOrm extends BaseModel<Long>{
    /**
     * 源
     */
    private String srcType;
    /**
     * 转化结果
     */
    private String decType;

    /**
     * 所属类型
     */
    private String type;

    public String getSrcType() {
        return srcType;
    }

    public void setSrcType(String srcType) {
        this.srcType = srcType;
    }

    public String getDecType() {
        return decType;
    }

    public void setDecType(String decType) {
        this.decType = decType;
    }

    /**
     * Nothing here keeps srcType unique within one type value; that rule, if any, lies outside
     * this class.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
