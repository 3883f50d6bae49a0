/*
 * Serves field-type records filtered by database type. list maps each matching row to a detail
 * view carrying the name and the length, accuracy and scale flags. create, update and delete write
 * through the mapper, and getList returns a paged, sorted query. All database access goes through
 * the one injected RaFieldTypeMapper, which getGenericMapper also hands to the inherited generic
 * service methods.
 */
package com.pelvovex.service.watchDogs.service.rabbit;

import cn.hutool.core.collection.CollectionUtil;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.util.PageResult;
import com.pelvovex.service.watchDogs.contract.rabbit.RaFieldTypeService;
import com.pelvovex.service.watchDogs.data.model.RaFieldType;
import com.pelvovex.service.watchDogs.data.vo.rabbit.field.detail.FieldTypeDetailVo;
import com.pelvovex.service.watchDogs.mapper.mbg.RaFieldTypeMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RaFieldTypeServiceImpl extends GenericServiceImpl<RaFieldType, Long, RaFieldTypeMapper>
        implements RaFieldTypeService {
    @Autowired
    private RaFieldTypeMapper raFieldTypeMapper;

    @Override
    public RaFieldTypeMapper getGenericMapper() {
        return this.raFieldTypeMapper;
    }

    public ResultResponse<?> list(String databaseType) {
        List<FieldTypeDetailVo> res = new ArrayList<>();
        RaFieldType type = new RaFieldType();
        type.setDatabaseType(databaseType);
        // The probe entity carries only databaseType, so the select matches rows on that column
        // alone.
        List<RaFieldType> raFieldTypeList = raFieldTypeMapper.select(type);
        // When no row has the requested type, the same probe is reused with databaseType set to
        // "XUGUDB", so a caller asking for an unknown type receives the rows of that fallback type
        // instead.
        if (CollectionUtil.isEmpty(raFieldTypeList)) {
            type.setDatabaseType("XUGUDB");
            raFieldTypeList = raFieldTypeMapper.select(type);
        }
        raFieldTypeList.forEach(raFieldType -> {
            FieldTypeDetailVo fieldTypeDetailVo = new FieldTypeDetailVo();
            fieldTypeDetailVo.setName(raFieldType.getTypeName());
            fieldTypeDetailVo.setAskLength(raFieldType.getAskLength());
            fieldTypeDetailVo.setAskAccuracy(raFieldType.getAskAccuracy());
            fieldTypeDetailVo.setAskScale(raFieldType.getAskScale());
            res.add(fieldTypeDetailVo);
        });
        return ResultResponse.success(res);
    }

    public ResultResponse<?> create(RaFieldType raFieldType) {
        // The selective insert writes only the non-null fields of the given entity.
        raFieldTypeMapper.insertSelective(raFieldType);
        return ResultResponse.success();
    }

    public ResultResponse<?> delete(List<Long> ids) {
        int i = raFieldTypeMapper.deleteByIds(ids);
        // The message embeds the count returned by deleteByIds, so the caller sees how many rows
        // were removed rather than how many ids were sent.
        return ResultResponse.success(String.format("删除数据条数 [%d]", i));
    }

    public ResultResponse<?> update(RaFieldType raFieldType) {
        // Only the non-null fields of the argument are written, and its primary key selects the
        // row.
        raFieldTypeMapper.updateByPrimaryKeySelective(raFieldType);
        return ResultResponse.success();
    }

    public ResultResponse<?> getList(Integer pageNum, Integer pageSize, String column, String order, String databaseType) {
        HashMap<String, Object> queryMap = new HashMap<>();
        queryMap.put("column", column);
        queryMap.put("order", order);
        queryMap.put("databaseType", databaseType);
        // Paging is applied by PageResult.getPageInfo around selectListPage, which receives the
        // sort column, the order and the database-type filter through the query map.
        return ResultResponse.success(PageResult.getPageInfo(pageNum, pageSize, raFieldTypeMapper.selectListPage(queryMap)));
    }
}
