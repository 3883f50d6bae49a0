package com.pelvovex.service.watchDogs.contract.rabbit;

import com.pelvovex.service.watchDogs.data.model.RaFile;

import org.mybatis.extend.generic.service.GenericService;

/**
 * <p>
 * 证书管理 服务类
 * </p>
 *
 */
public interface RaFileService extends GenericService<RaFile, Long> {

}
