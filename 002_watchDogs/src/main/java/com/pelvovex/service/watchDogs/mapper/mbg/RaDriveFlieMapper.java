/*
 * Maps RaDriveFlie rows keyed by Long, inserting file names for one driver and deleting by
 * directory ids.
 */
package com.pelvovex.service.watchDogs.mapper.mbg;

import com.pelvovex.service.watchDogs.data.model.RaDriveFlie;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.mybatis.extend.generic.mapper.GenericMapper;

@Mapper
public interface RaDriveFlieMapper extends GenericMapper<RaDriveFlie, Long> {
    void insertByDriverId(@Param("driverId") Long driverId, @Param("fileNames") List<String> fileNames);

    void deleteByDirIds(List<Long> dirIds);
}
