/*
 * Implements the converter by creating a new RaDataSource for each non-null request.
 */
package com.pelvovex.service.watchDogs.data.db;

import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.data.vo.rabbit.connect.ConnectionReqVo;

public class RaDataSourceConvertImpl implements RaDataSourceConvert {

    @Override
    public RaDataSource convert(ConnectionReqVo connectionReqVo) {
        // Null input yields null, so callers must check before using the result.
        if ( connectionReqVo == null ) {
            return null;
        }

        RaDataSource raDataSource = new RaDataSource();


        return raDataSource;
    }
}
