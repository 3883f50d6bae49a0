/*
 * Stand-in for the unavailable org.mybatis.extend generic library: the base of every stored model,
 * holding the primary key that tk.mybatis reads and fills on insert.
 */
package org.mybatis.extend.generic.model;

import java.io.Serializable;

import javax.persistence.Id;

import lombok.Data;
import tk.mybatis.mapper.annotation.KeySql;

@Data
public class BaseModel<ID> implements Serializable {

    @Id
    @KeySql(useGeneratedKeys = true)
    private ID id;
}
