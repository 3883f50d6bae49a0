/*
 * Adds one batch lookup that returns the HiJobRecordServer rows for a list of record ids, beside
 * the inherited generic operations.
 */
package com.pelvovex.service.watchDogs.contract.hippo;

import com.pelvovex.service.watchDogs.data.model.HiJobRecordServer;

import java.util.List;

import org.mybatis.extend.generic.service.GenericService;

public interface HiJobRecordServerService extends GenericService<HiJobRecordServer, Long> {

    List<HiJobRecordServer> selectByRecordIds(List<Long> recordIdList);
}
