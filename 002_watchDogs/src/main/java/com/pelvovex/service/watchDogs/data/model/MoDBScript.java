/*
 * Persistence model, keyed by BaseModel's Long id, holding a named script body and the operating
 * system it targets, with plain getters and setters only.
 */
package com.pelvovex.service.watchDogs.data.model;

import org.mybatis.extend.generic.model.BaseModel;

public class MoDBScript extends BaseModel<Long> {
    private String name;

    /**
     * Boxed, so it stays null until set, and no range is enforced here.
     */
    private Integer operatSystem;

    private String content;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public Integer getOperatSystem()
    {
        return operatSystem;
    }

    public void setOperatSystem(Integer operatSystem)
    {
        this.operatSystem = operatSystem;
    }

    public String getContent()
    {
        return content;
    }

    public void setContent(String content)
    {
        this.content = content;
    }

}
