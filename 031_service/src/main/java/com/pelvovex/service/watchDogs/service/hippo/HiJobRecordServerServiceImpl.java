/*
 * Serves the server-side file rows tied to job runs. The inherited generic methods work through
 * the injected mapper. The added batch lookup lets HiJobRecordServiceImpl.list fetch the rows for
 * a whole page of runs in one call, instead of one query per run.
 */
package com.pelvovex.service.watchDogs.service.hippo;

import com.pelvovex.service.watchDogs.contract.hippo.HiJobRecordServerService;
import com.pelvovex.service.watchDogs.data.model.HiJobRecordServer;
import com.pelvovex.service.watchDogs.mapper.mbg.HiJobRecordServerMapper;

import java.util.List;

import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HiJobRecordServerServiceImpl extends GenericServiceImpl<HiJobRecordServer, Long, HiJobRecordServerMapper> implements HiJobRecordServerService {

    @Autowired
    private HiJobRecordServerMapper hiJobRecordServerMapper;

    @Override
    public HiJobRecordServerMapper getGenericMapper() {
        return hiJobRecordServerMapper;
    }

    /**
     * The id list is passed on unchanged. The only caller in this code reaches it after confirming
     * that at least one record exists.
     */
    @Override
    public List<HiJobRecordServer> selectByRecordIds(List<Long> recordIdList) {
        return hiJobRecordServerMapper.selectByRecordIds(recordIdList);
    }
}
