/*
 * Maps ImpJob records keyed by Long, while most methods work on ImpJobTmp objects addressed by a
 * job id together with an objId, a schema key or a list of tmp ids. Reads return ImpJobTmp lists,
 * single rows or a source id. Writes change parent ids, names, tags, start and end times, statuses
 * and saved settings. Each method is bound by name to a MyBatis mapped statement, so the @Param
 * names, not the Java parameter names, are what each statement sees.
 */
package com.pelvovex.service.watchDogs.mapper.mbg;

import com.pelvovex.service.watchDogs.data.model.ImpJob;
import com.pelvovex.service.watchDogs.data.model.ImpJobTmp;
import com.pelvovex.service.watchDogs.data.model.ImpSaveSettings;
import com.pelvovex.service.watchDogs.data.vo.expt.ImpChange;
import com.pelvovex.service.watchDogs.data.vo.expt.ImpDisPosition;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.mybatis.extend.generic.mapper.GenericMapper;

/**
 * Single unannotated arguments, as in alterPK, selectAll, selectImpTag, selectTage, selectSource,
 * selectImpTage and updateListStatus, may be named freely in their statements, and getJobTmpList
 * hands its HashMap keys through as parameter names. inserParentId binds parentIds as parentId,
 * insertData and selectBySchema bind key as schema, and resetTag and setTag bind their list as
 * tmpIds. getImpList takes column, order, type and name in that order, and updataByObjIdForStatus
 * puts objId before id. updataStatus takes a primitive int, so a null status cannot be passed.
 * selectBySchema, selectOneById and getDetails return one row, or null if none matches.
 */
@Mapper
public interface ImpJobMapper extends GenericMapper<ImpJob, Long> {

    /**
     * 建表
     *
     * @param id
     */
    void creatJobTable(@Param("id") Long id);

    /**
     * 建自增主键
     *
     * @param id
     */
    void alterPK(Long id);

    /**
     * 添加数据
     *
     * @param id  表ID
     * @param key
     */
    void insertData(@Param("id") Long id, @Param("schema") String key);

    /**
     * 通过key获取obj
     *
     * @param key
     * @return
     */
    ImpJobTmp selectBySchema(@Param("id") Long id, @Param("schema") String key);

    /**
     * 修改父ID
     *
     * @param id
     * @param parentIds
     */
    void inserParentId(@Param("id") Long id, @Param("parentId") Long parentIds, @Param("impJobTmp") ImpJobTmp impJobTmp);

    /**
     * 获取所有的obj
     *
     * @param id
     * @return
     */
    List<ImpJobTmp> selectAll(Long id);


    /**
     * 获取头部标签下的obj
     *
     * @param id
     * @return
     */
    List<ImpJobTmp> selectImpTag(Long id);


    /**
     * 重置tag
     *
     * @param id
     * @param data
     */
    void resetTag(@Param("id") Long id, @Param("tmpIds") List<Long> data);

    /**
     * 设置tag
     *
     * @param id
     * @param map
     */
    void setTag(@Param("id") Long id, @Param("tmpIds") List<Long> map);

    /**
     * 获取指定的Obj
     *
     * @param args
     * @return
     */
    List<ImpJobTmp> getJobTmpList(HashMap<String, Object> args);

    /**
     * 根据ObjId修改父ID
     *
     * @param map
     */
    void updataByObjId(@Param("vo") ImpDisPosition map);

    /**
     * 根据ExpId修改父ID
     *
     * @param map
     */
    void updataByExpId(@Param("vo") ImpDisPosition map);

    /**
     * 修改名称
     *
     * @param change
     */
    void updateName(@Param("change") ImpChange change);

    /**
     * IMP列表
     *
     * @param id
     * @param type
     * @param order
     * @param column
     * @param name
     * @return
     */
    List<ImpJobTmp> getImpList(@Param("id") Long id, @Param("column") String column, @Param("order") String order, @Param("type") String type, @Param("name") String name);


    /**
     * 获取实验室下的模板
     *
     * @param id
     * @return
     */
    List<ImpJobTmp> selectTage(Long id);

    /**
     * 根据两个ID找数据
     *
     * @param id
     * @param objId
     * @return
     */
    ImpJobTmp selectOneById(@Param("id") Long id, @Param("objId") Long objId);

    /**
     * 根据ObjId修改父ID
     *
     * @param change
     */
    void updateByObjId(@Param("change") ImpChange change);


    /**
     * 修改开始时间
     *
     * @param id
     * @param objId
     * @param startTime
     */
    void updataStartTime(@Param("id") Long id, @Param("objId") Long objId, @Param("startTime") Date startTime);

    /**
     * 修改结束时间
     *
     * @param id
     * @param objId
     * @param endTime
     */
    void updataEndTime(@Param("id") Long id, @Param("objId") Long objId, @Param("endTime") Date endTime);


    /**
     * 修改状态
     *
     * @param objId
     * @param id
     * @param status
     */
    void updataByObjIdForStatus(@Param("objId") Long objId, @Param("id") Long id, @Param("status") Integer status);


    /**
     * 根据ID获取模板原始ID
     *
     * @param id
     * @return
     */
    Long selectSource(Long id);


    /**
     * 详情
     *
     * @param id
     * @param objId
     * @return
     */
    ImpJobTmp getDetails(@Param("id") Long id, @Param("objId") Long objId);

    /**
     * 保存数据
     *
     * @param imp
     */
    void saveData(@Param("imp") ImpSaveSettings imp);


    /**
     * 获取实验室下的模板
     *
     * @param id
     * @return
     */

    List<ImpJobTmp> selectImpTage(Long id);

    /**
     * 更新模板状态
     *
     * @param id
     * @param status
     */
    void updataStatus(@Param("id") Long id, @Param("status") int status);


    /**
     * 更新状态
     *
     * @param id
     */
    void updateListStatus(Long id);


    /**
     * 获取指定的模板
     *
     * @param id
     * @param objId
     * @return
     */
    List<ImpJobTmp> selectTagOne(@Param("id") Long id, @Param("objId") Long objId);
}
