/*
 * Reads and writes ra_config rows by CONFIG_KEY through inline SQL, next to the inherited
 * operations keyed by Long.
 */
package com.pelvovex.service.watchDogs.mapper.mbg;

import com.pelvovex.service.watchDogs.data.model.RaConfig;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.mybatis.extend.generic.mapper.GenericMapper;

@Mapper
public interface RaConfigMapper extends GenericMapper<RaConfig, Long> {

    /**
     * Changes every row with this key and inserts nothing, so an unknown key leaves the table
     * unchanged.
     */
    @Update("update ra_config set CONFIG_VALUE = #{value} where CONFIG_KEY = #{key}")
    void updateConfigValue(@Param(value = "key") String key, @Param(value = "value") String value);


    /**
     * Returns null when no row has the key, and MyBatis throws if several rows do.
     */
    @Select("select CONFIG_VALUE from ra_config where CONFIG_KEY = #{key}")
    String selectConfigValueByKey(@Param(value = "key") String key);


    @Select("select ENABLED from ra_config where CONFIG_KEY = #{key}")
    Integer selectConfigKeyEnabled(@Param(value = "key") String key);

}
