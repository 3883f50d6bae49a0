/*
 * MyBatis mapper for ExpJobQuest rows, plus per-id ExpJobTmp, ImpJobTmp and ExpLog data. A Long id
 * runs through nearly every method: createTable, alterPK, the tag setters and the status and time
 * updates all take it, and dropExpTable and dropImpTable take it again. Calls made for one id
 * therefore share state through it. Setting objects such as DispositionVO and ModifySettingsVo are
 * bound under their own @Param names, and the statements must use those names as prefixes.
 */
package com.pelvovex.service.watchDogs.mapper.mbg;

import com.pelvovex.service.watchDogs.data.model.ExpJobQuest;
import com.pelvovex.service.watchDogs.data.model.ExpJobTmp;
import com.pelvovex.service.watchDogs.data.model.ExpLog;
import com.pelvovex.service.watchDogs.data.model.ImpJobTmp;
import com.pelvovex.service.watchDogs.data.model.SaveSettings;
import com.pelvovex.service.watchDogs.data.vo.expt.DispositionVO;
import com.pelvovex.service.watchDogs.data.vo.expt.ExpJobQuestVO;
import com.pelvovex.service.watchDogs.data.vo.expt.ModifySettingsVo;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.mybatis.extend.generic.mapper.GenericMapper;

@Mapper
public interface ExpJobQuestMapper extends GenericMapper<ExpJobQuest, Long> {

    void insertInto(@Param("expJobQuestVO") ExpJobQuestVO vo);

    void createTable(@Param("id") Long id);

    void alterPK(@Param("id") Long id);

    Long selectSourceById(@Param("id") Long id);

    List<ExpJobTmp> selectAll(Long id);

    List<ExpJobTmp> selectExpTage(Long id);

    /**
     * resetTag and setTag take identical arguments, so the same id and tmpIds list can be passed
     * to clear marks and then set them.
     */
    void resetTag(@Param("id") Long id, @Param("tmpIds") List<Long> tmpIds);

    void setTag(@Param("id") Long id, @Param("tmpIds") List<Long> tmpIds);

    /**
     * The HashMap is untyped, and its keys are read directly by name with no prefix.
     */
    List<ExpJobTmp> getJobTmpList(HashMap<String, Object> params);

    void updateByObjId(@Param("dispositionVO") DispositionVO dispositionVO);

    void updateByExpId(@Param("dispositionVO") DispositionVO dispositionVO);

    void updateForSch(@Param("modifySettingsVo")ModifySettingsVo modifySettingsVo);

    void updateForObj(@Param("modifySettingsVo") ModifySettingsVo modifySettingsVo);

    /**
     * column, order, type and name are passed as raw Strings under those names. getExpJobList
     * takes the same four after a feature code.
     */
    List<ExpJobTmp> getExpList(@Param("id") Long id, @Param("column") String column, @Param("order") String order, @Param("type") String type, @Param("name") String name);

    List<ExpJobTmp> selectTage(@Param("id") Long id);

    ExpJobTmp selectOneById(@Param("id") Long id, @Param("objId") Long objId);

    void updateByStartTime(@Param("id") Long id,@Param("date") Date date);

    void updateByEndTime(@Param("id") Long id,@Param("date") Date date);

    void updateExpTmpStatus(@Param("id") Long id,@Param("objId") Long objId,@Param("status") Integer status);

    void updateImpTmpStatus(@Param("id") Long id,@Param("objId") Long objId,@Param("status") Integer status);

    /**
     * Parameter order is id, objId, startTime, endTime, name, sort, status. updateStatus below
     * drops startTime and sort but keeps that order.
     */
    void updateForLog(@Param("id") Long id,@Param("objId") Long objId,@Param("startTime") Date startTime,@Param("endTime") Date endTime,@Param("name") String name,@Param("sort") Integer sort,@Param("status") Integer status);

    void updateStatus(@Param("id") Long id,@Param("objId") Long objId,@Param("endTime") Date endTime,@Param("name") String name,@Param("status") Integer status);

    List<ExpLog> selectLog(@Param("id") Long id,@Param("objId") Long objId);

    List<ExpJobQuest> getExpJobList(@Param("feature") Integer feature, @Param("column") String column,@Param("order") String order,@Param("type") String type, @Param("name") String name);

    void updataStartTime(@Param("id") Long id,@Param("objId") Long objId,@Param("startTime") Date startTime);

    void updataEndTime(@Param("id") Long id,@Param("objId") Long objId,@Param("endTime") Date endTime);

    void updataAll(@Param("modifySettingsVo") ModifySettingsVo modifySettingsVo);

    void deleteByIdForTemp(Long id);

    void updataPath(@Param("path") String path,@Param("id") Long id);

    ExpJobQuest selectById(Long id);

    ExpJobTmp getDetails(@Param("id") Long id,@Param("objId") Long objId);

    void saveData(@Param("saveSettings") SaveSettings saveSettings);

    List<ExpLog> findExpLogById(Long id);

    List<ExpLog> selectByStatus(@Param("expLog") ExpLog expLog);


    List<ExpJobTmp> findExpTag(@Param("id") Long id);
    /**
     * Returns ImpJobTmp elements, while findExpTag returns ExpJobTmp, though both take the same
     * id.
     */
    List<ImpJobTmp> findImpTag(@Param("id") Long id);

    /**
     * status is a primitive int here, so null cannot be passed, unlike the Integer status used
     * elsewhere.
     */
    void updataForStatus(@Param("id") Long id,@Param("status") int status);

    List<ExpJobQuest> selectForId(@Param("model") ExpJobQuest expJobQuest);

    void dropExpTable(Long id);
    void dropImpTable(Long id);

    void updateListStatus(Long id);

    List<ExpJobTmp> selectTagOne(@Param("id") Long id,@Param("objId") Long objId);

}
