/*
 * MyBatis-Plus mapper for MigrationAssessment. It adds a list query, a name count check and a
 * family of statements over temporary tables whose names the caller chooses. Each temp-table
 * method receives the table name as a string, so that name is the state the calls share. A caller
 * creates the table and its key, fills it with insertTmpSchema and insertTmpTable, reads it back
 * through the select methods, and then removes the data or the table. A second, compatible table
 * goes through the same create and key steps and is read together with the first by the selects
 * that take both names.
 */
package com.pelvovex.service.watchDogs.mapper.custom;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessment;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessmentInfo;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessmentObjectInfo;
import com.pelvovex.service.watchDogs.data.model.MigrationTmp;
import com.pelvovex.service.watchDogs.data.vo.horse.assessment.MigrationAssessmentVo;
import com.pelvovex.service.watchDogs.data.vo.horse.assessment.MigrationCompatibleTempVo;

import java.util.HashMap;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface MigrationAssessmentCustomMapper extends BaseMapper<MigrationAssessment> {
    /**
     * The argument assessmentName1 is bound under the name assessmentName.
     */
    List<MigrationAssessmentVo> getList(@Param("assessmentName") String assessmentName1, @Param("userId") Long userId);

    int existsTable(@Param(value = "table") String tempTableName);

    void createTable(@Param(value = "table") String tempTableName);

    void alterPk(@Param(value = "table") String tempTableName);

    /**
     * Binds the table name as table, the info object as mai and schemaObjType as type.
     */
    void insertTmpSchema(@Param(value = "table") String tempTableName, @Param(value = "mai") MigrationAssessmentInfo migrationAssessmentInfo, @Param(value = "type") String schemaObjType);

    List<HashMap<String, Integer>> selectGroupByType(@Param(value = "table") String tempTableName);

    void removeTmpData(@Param(value = "table") String tempTableName);

    List<String> selectSchema(@Param(value = "table") String tempTableName);

    List<MigrationTmp> selectObjInfoList(@Param(value = "table") String tempTableName, @Param(value = "schemaId") Long schemaId, @Param(value = "objectType") String type, @Param(value = "objectName") String objectName, @Param(value = "assessmentType") Integer assessmentType);

    List<MigrationTmp> selectObjInfoListWithName(@Param(value = "table") String tempTableName, @Param(value = "schemaId") Long id, @Param(value = "objectType") String type, @Param(value = "objectName") String objectName, @Param(value = "assessmentType") Integer assessmentType);

    List<MigrationTmp> selectInvalidObjInfoList(@Param(value = "table") String tempTableName, @Param(value = "schemaId") Long id, @Param(value = "objectType") String type);

    List<MigrationTmp> selectTempList(@Param(value = "table") String tempTableName);

    List<MigrationTmp> selectTempListByType(@Param(value = "table") String tempTableName, @Param(value = "type") String type);

    /**
     * Parameter names in the statement differ from the Java names: schemaObjType is bound as name,
     * currSchemaObjName as schemaName and info as maoi, while the Integer is bound as type.
     */
    void insertTmpTable(@Param(value = "table") String tempTableName, @Param(value = "maoi") MigrationAssessmentObjectInfo info, @Param(value = "name") String schemaObjType, @Param(value = "type") Integer type, @Param(value = "schemaName") String currSchemaObjName);

    void createCompatibleTable(@Param(value = "table") String compatibleTempTableName);

    void alterCompatiblePk(@Param(value = "table") String tempTableName);

    /**
     * Reads both the temp table and the compatible table in one statement, so createTable and
     * createCompatibleTable must already have run for those names. Here the names are bound as
     * tempTableName and compatibleTempTableName rather than as table.
     */
    List<MigrationCompatibleTempVo> selectCompatibleTempList(
            @Param(value = "tempTableName") String tempTableName,
            @Param(value = "compatibleTempTableName") String compatibleTempTableName,
            @Param(value = "schemaId") Long id);

    /**
     * Takes the name under the key tempTableName, while removeTmpData takes it under the key
     * table; each statement must use its own key.
     */
    void removeTmpTable(@Param(value = "tempTableName") String tempTableName);

    void removeCompatibleTmpTable(@Param(value = "compatibleTempTableName") String compatibleTempTableName);

    /**
     * Returns an int count for the name and id pair, bound as assessmentName and assessmentId.
     */
    int selectCountByName(@Param(value = "assessmentName") String assessmentName,@Param(value = "assessmentId") Long assessmentId);

    List<MigrationTmp> selectCompatibleInfoBySchema(
            @Param(value = "tempTableName") String tempTableName,
            @Param(value = "compatibleTempTableName") String compatibleTempTableName);

    List<MigrationTmp> selectAssessmentInfoTempList(@Param(value = "table") String tempTableName);

    List<MigrationTmp> selectDifficultyTempList(@Param(value = "table") String tempTableName);

    List<MigrationCompatibleTempVo> selectCompatibleInfoTempList(
            @Param(value = "tempTableName") String tempTableName,
            @Param(value = "compatibleTempTableName") String compatibleTempTableName,
            @Param(value = "schemaId") Long id);

    List<MigrationTmp> selectBigColumnInfo(
            @Param(value = "tempTableName") String tempTableName,
            @Param(value = "schemaId") Long id);

    List<MigrationCompatibleTempVo> selectStrategyCompatibleInfoTempList(
            @Param(value = "tempTableName") String tempTableName,
            @Param(value = "compatibleTempTableName") String compatibleTempTableName);

    int checkIncompatibleObject(@Param(value = "compatibleTempTableName") String compatibleTempTableName);
}
