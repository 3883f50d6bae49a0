/*
 * Gives RaFile records the generic create, read, update and delete methods of GenericServiceImpl,
 * which reach the database through the RaFileMapper returned by getGenericMapper. No other method
 * is added.
 */
package com.pelvovex.service.watchDogs.service.rabbit;

import com.pelvovex.service.watchDogs.contract.rabbit.RaFileService;
import com.pelvovex.service.watchDogs.data.model.RaFile;
import com.pelvovex.service.watchDogs.mapper.mbg.RaFileMapper;

import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RaFileServiceImpl extends GenericServiceImpl<RaFile, Long, RaFileMapper> implements RaFileService {
    @Autowired
    private RaFileMapper raFileMapper;

    @Override
    public RaFileMapper getGenericMapper() {
        return this.raFileMapper;
    }
}
