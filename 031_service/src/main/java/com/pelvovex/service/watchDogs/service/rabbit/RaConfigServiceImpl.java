/*
 * Spring service over configuration rows in RaConfigMapper: it returns every row as a page result
 * and updates one value by its key, and getGenericMapper hands the same mapper to the generic CRUD
 * base class.
 */
package com.pelvovex.service.watchDogs.service.rabbit;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.util.PageResult;
import com.pelvovex.service.watchDogs.contract.rabbit.RaConfigService;
import com.pelvovex.service.watchDogs.data.model.RaConfig;
import com.pelvovex.service.watchDogs.mapper.mbg.RaConfigMapper;

import java.util.List;

import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RaConfigServiceImpl extends GenericServiceImpl<RaConfig, Long, RaConfigMapper> implements RaConfigService {
    @Override
    public RaConfigMapper getGenericMapper() {
        return raConfigMapper;
    }

    @Autowired
    private RaConfigMapper raConfigMapper;

    /**
     * The empty RaConfig probe sets no filter, so the mapper returns all rows, and
     * PageResult.getPageInfo then cuts the requested page out of that full list.
     */
    public ResultResponse<?> list(Integer pageNum, Integer pageSize) {
        List<RaConfig> list = raConfigMapper.select(new RaConfig());
        return ResultResponse.success(PageResult.getPageInfo(pageNum, pageSize, list));
    }

    public void updateValueByKey(String key, String value) {
        raConfigMapper.updateConfigValue(key, value);
    }

}
