/*
 * Mapper over MoDbActual built on GenericMapper with Long ids. It adds list, detail, current-node
 * and log queries, and redeclares the count and single-row lookups to take a MoDbActual as the
 * match condition.
 */
package com.pelvovex.service.watchDogs.mapper.custom;

import com.pelvovex.service.watchDogs.data.model.MoDbActual;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.ActualLogListReturnVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.ActualLogQueryVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.DBActualPageVo;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualLiatVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.CurrentNodeVO;

import java.util.HashMap;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.mybatis.extend.generic.mapper.GenericMapper;

@Mapper
public interface MoDbActualCustomMapper extends GenericMapper<MoDbActual, Long> {
    List<DBActualPageVo> list(HashMap<String, Object> params);
    /**
     * Returns one row for the id: null if none matches, and MyBatis throws TooManyResultsException
     * if the statement yields more than one.
     */
    DBActualPageVo queryList(Long id);

    @Override
    Integer selectCount(MoDbActual condition);

    @Override
    MoDbActual selectOne(MoDbActual condition);

    Long getAbleConnIdById(@Param("id") Long id);

    ActualLiatVO queryDetailsList(Long id);

    CurrentNodeVO getCurrentNode(Long id);

    /**
     * The query object is bound as vo, so the statement reads its fields as vo.field.
     */
    List<ActualLogListReturnVO> getLogList(@Param("vo") ActualLogQueryVO vo);
}
