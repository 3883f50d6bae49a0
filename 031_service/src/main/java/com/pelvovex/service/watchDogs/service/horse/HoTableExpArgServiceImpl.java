/*
 * Creates, updates, deletes and lists HoTableExpArg parameters, keeping argKey unique by checking
 * for an existing row with the same key before every insert or update. The check is done in the
 * service, with a separate select before the write.
 */
package com.pelvovex.service.watchDogs.service.horse;

import cn.hutool.core.collection.CollectionUtil;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.contract.horse.HoTableExpArgService;
import com.pelvovex.service.watchDogs.data.model.HoTableExpArg;
import com.pelvovex.service.watchDogs.mapper.mbg.HoTableExpArgMapper;

import java.util.List;

import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
  *@description HoTableExpArg参数的增删改查实现类，参数key不可重复
  *
  */
@Service
public class HoTableExpArgServiceImpl extends GenericServiceImpl<HoTableExpArg, Long, HoTableExpArgMapper> implements HoTableExpArgService {

        @Autowired
        private HoTableExpArgMapper hoTableExpArgMapper;

        /**
         * Supplies this mapper to the methods inherited from GenericServiceImpl.
         */
        @Override
        public HoTableExpArgMapper getGenericMapper() {
            return this.hoTableExpArgMapper;
        }

        /**
         * A duplicate key returns a failed response and inserts nothing. A null argKey leaves the
         * lookup condition empty, the same form list() uses to fetch every row, so any existing
         * row causes a rejection.
         */
        @Override
        public synchronized ResultResponse<?> create(HoTableExpArg hoTableExpArg) {
            HoTableExpArg tmp = getByKey(hoTableExpArg.getArgKey());
            if (tmp != null){
                return ResultResponse.failed("已存在该key的参数");
            }
            hoTableExpArgMapper.insertSelective(hoTableExpArg);
            return ResultResponse.success();
        }

        /**
         * A match with the same id is allowed, so a row can be saved with its unchanged key. Only
         * the first match is compared.
         */
        @Override
        public synchronized ResultResponse<?> update(HoTableExpArg hoTableExpArg) {
            HoTableExpArg tmp = getByKey(hoTableExpArg.getArgKey());
            if (tmp != null && !tmp.getId().equals(hoTableExpArg.getId())){
                return ResultResponse.failed("已存在该key的参数");
            }
            hoTableExpArgMapper.updateByPrimaryKeySelective(hoTableExpArg);
            return ResultResponse.success();
        }

        /**
         * No existence check is made, so unknown ids still return success.
         */
        @Override
        public ResultResponse<?> delete(List<Long> ids) {
            hoTableExpArgMapper.deleteByIds(ids);
            return ResultResponse.success();
        }

        @Override
        public List<HoTableExpArg> list() {
            return this.hoTableExpArgMapper.select(new HoTableExpArg());
        }

        /**
         * Returns the first row with this key, or null when none exists.
         */
        private HoTableExpArg getByKey(String key) {
            HoTableExpArg cond = new HoTableExpArg();
            cond.setArgKey(key);
            List<HoTableExpArg> result = this.hoTableExpArgMapper.select(cond);
            if(CollectionUtil.isNotEmpty(result)){
                return result.get(0);
            }
            return null;
        }

}
