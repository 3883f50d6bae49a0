/*
 * Maps RaDrive rows keyed by Long and returns DatabaseTypeDriverVO lists for all drivers or for
 * one type code.
 */
package com.pelvovex.service.watchDogs.mapper.mbg;

import com.pelvovex.service.watchDogs.data.model.RaDrive;
import com.pelvovex.service.watchDogs.data.vo.rabbit.driver.DatabaseTypeDriverVO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.mybatis.extend.generic.mapper.GenericMapper;

@Mapper
public interface RaDriveMapper extends GenericMapper<RaDrive, Long> {
    List<DatabaseTypeDriverVO> selectByRaDriverFile();

    /**
     * The single String is unannotated, so the statement may refer to it by any name.
     */
    List<DatabaseTypeDriverVO> getDirver(String typeCode);
}
