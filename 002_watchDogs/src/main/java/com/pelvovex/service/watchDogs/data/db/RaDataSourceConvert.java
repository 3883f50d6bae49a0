/*
 * MapStruct mapper contract turning a ConnectionReqVo request into a RaDataSource entity, reached
 * through the shared INSTANCE.
 */
package com.pelvovex.service.watchDogs.data.db;

import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.data.vo.rabbit.connect.ConnectionReqVo;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

/**
 * @ClassName RaDataSourceConvert
 * @Description 转化为实体
 **/

@Mapper
public interface RaDataSourceConvert {
    /**
     * Mappers.getMapper loads the class named with the Impl suffix, here RaDataSourceConvertImpl.
     */
    RaDataSourceConvert INSTANCE = Mappers.getMapper(RaDataSourceConvert.class);

    RaDataSource convert(ConnectionReqVo vo);
}
