/*
 * Stores rules that map a source field type to a target field type for one configuration, and
 * answers lookups that merge those rows with rows read through RafliedOrmMapper for a database
 * type. create and update both refuse a second rule with the same fieldId and sourceFieldType,
 * throwing ServiceException instead of returning a failed response. delete removes rules by row
 * id. deleteByFieldIds removes every rule of whole configurations and is called by
 * RaFieldServiceImpl.delete before it removes the configurations themselves.
 * getConfigFieldTypeList stands apart: it builds the selectable type list from FieldTypeEnum for a
 * database type.
 */
package com.pelvovex.service.watchDogs.service.rabbit;

import cn.hutool.core.collection.CollectionUtil;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.exception.ServiceException;
import com.pelvovex.service.watchDogs.common.type.FieldTypeEnum;
import com.pelvovex.service.watchDogs.common.type.ProductTypeEnum;
import com.pelvovex.service.watchDogs.common.util.StringUtils;
import com.pelvovex.service.watchDogs.contract.rabbit.RaFieldDetailService;
import com.pelvovex.service.watchDogs.data.model.RaFieldDetail;
import com.pelvovex.service.watchDogs.data.vo.rabbit.field.detail.FieldDetailCreateReqVo;
import com.pelvovex.service.watchDogs.data.vo.rabbit.field.detail.FieldDetailUpdateReqVo;
import com.pelvovex.service.watchDogs.data.vo.rabbit.field.detail.FieldTypeDetailVo;
import com.pelvovex.service.watchDogs.data.vo.rabbit.field.detail.RaFieldDetailVo;
import com.pelvovex.service.watchDogs.mapper.custom.RaFieldDetailCustomMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RaFieldDetailMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RafliedOrmMapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;

import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

/**
 * Spring service bean; the generic base class reaches the rule table through getGenericMapper.
 */
@Service
public class RaFieldDetailServiceImpl extends GenericServiceImpl<RaFieldDetail, Long, RaFieldDetailMapper> implements RaFieldDetailService {
    private static final Logger log = LoggerFactory.getLogger(RaFieldDetailServiceImpl.class);

    /**
     * Main rule-table mapper, also handed to the generic base class by getGenericMapper.
     */
    @Resource
    private RaFieldDetailMapper raFieldDetailMapper;

    /**
     * Used only for the bulk delete by owning configuration id.
     */
    @Resource
    private RaFieldDetailCustomMapper raFieldDetailCustomMapper;

    /**
     * Supplies extra rule rows chosen by database type, always appended after the configuration's
     * own rows in getByConfigIds and getlistAll.
     */
    @Resource
    private RafliedOrmMapper rafliedOrmMapper;

    @Override
    public RaFieldDetailMapper getGenericMapper() {
        return raFieldDetailMapper;
    }

    /**
     * 新增
     *
     * @param createReqVo
     * @return
     */
    public ResultResponse<?> create(FieldDetailCreateReqVo createReqVo) {
        // The probe carries only fieldId and sourceFieldType, so the count checks that pair alone.
        // For example, if configuration 7 already maps VARCHAR, a second VARCHAR rule for 7 is
        // rejected, while VARCHAR for configuration 8 is accepted.
        RaFieldDetail raFieldDetail = new RaFieldDetail();
        raFieldDetail.setFieldId(createReqVo.getFieldId());
        raFieldDetail.setSourceFieldType(createReqVo.getSourceFieldType());
        if (raFieldDetailMapper.selectCount(raFieldDetail) > 0) {
            throw new ServiceException("新增映射规则重复，请检查已有自定义规则！");
        }
        // The request is copied onto the probe entity after the duplicate check; its fieldId and
        // sourceFieldType are the ones just checked, so the check still holds.
        BeanUtils.copyProperties(createReqVo, raFieldDetail);
        // Set after the copy, so it replaces any createTime the request carried.
        raFieldDetail.setCreateTime(new Date(System.currentTimeMillis()));

        // The returned row count is only logged; success is judged below by whether the insert
        // filled in the generated id.
        int insert = raFieldDetailMapper.insert(raFieldDetail);
        log.info("{},{}", insert, raFieldDetail);
        if (Objects.isNull(raFieldDetail.getId())) {
            return ResultResponse.failed();
        }
        return ResultResponse.success();
    }

    /**
     * 删除
     *
     * @param ids
     * @return
     */
    public ResultResponse<?> delete(List<Long> ids) {
        // The message reports how many rows were removed; ids that match nothing still give
        // success, with a count of 0.
        int i = raFieldDetailMapper.deleteByIds(ids);
        return ResultResponse.success(String.format("删除数据条数 [%d]", i));
    }

    @Override
    public ResultResponse<?> deleteByFieldIds(List<Long> fieldIds) {
        // Removes all rules of the given configurations in one statement;
        // RaFieldServiceImpl.delete calls this inside its transaction before deleting the
        // configuration rows.
        int i = raFieldDetailCustomMapper.deleteByFieldIds(fieldIds);
        return ResultResponse.success(String.format("删除数据条数 [%d]", i));
    }

    /**
     * 修改
     *
     * @param updateReqVo
     * @return
     */
    public ResultResponse<?> update(FieldDetailUpdateReqVo updateReqVo) {
        // Uniqueness check for an edit: find rules that already hold the requested fieldId and
        // sourceFieldType pair.
        RaFieldDetail tmp = new RaFieldDetail();
        tmp.setFieldId(updateReqVo.getFieldId());
        tmp.setSourceFieldType(updateReqVo.getSourceFieldType());
        List<RaFieldDetail> fieldDetailList = raFieldDetailMapper.select(tmp);
        if (CollectionUtil.isNotEmpty(fieldDetailList)) {
            // Only the first match is compared, which relies on create keeping at most one rule
            // per pair. Example: editing rule 5 to VARCHAR while rule 9 already holds VARCHAR for
            // the same configuration throws; if the match is rule 5 itself, the edit goes on.
            if (!fieldDetailList.get(0).getId().equals(updateReqVo.getId())) {
                throw new ServiceException("该字段类型已存在,请重新选择");
            }
        }
        RaFieldDetail raFieldDetail = new RaFieldDetail();
        // A fresh entity built from the request decides the row contents, so a length, accuracy or
        // scale left out of the request is cleared; only the stored creation time is kept.
        BeanUtils.copyProperties(updateReqVo, raFieldDetail);
        RaFieldDetail stored = raFieldDetailMapper.selectByPrimaryKey(updateReqVo.getId());
        raFieldDetail.setCreateTime(stored == null ? null : stored.getCreateTime());
        raFieldDetail.setUpdateTime(new Date(System.currentTimeMillis()));
        raFieldDetailMapper.updateByPrimaryKey(raFieldDetail);
        return ResultResponse.success();
    }

    /**
     * 根据字段ID查找列表
     *
     * @param fieldId
     * @param databaseType
     * @return
     */
    public ResultResponse<?> getByConfigIds(Long fieldId, String databaseType) {
        // Only fieldId is set, so the first list holds the configuration's own rules.
        RaFieldDetail raFieldDetail = new RaFieldDetail();
        raFieldDetail.setFieldId(fieldId);
        List<RaFieldDetailVo> res = rafliedOrmMapper.selectByType(databaseType);
        List<RaFieldDetailVo> raFieldDetails = raFieldDetailMapper.selectAll(raFieldDetail);
        // The configuration's own rules come first and the rows for databaseType follow. The list
        // from selectAll is extended in place, so it must be mutable.
        raFieldDetails.addAll(res);
        return ResultResponse.success(raFieldDetails);
    }


    /**
     * 根据数据库类型获取支持的字段类型
     *
     * @param databaseType
     * @return
     */
    public ResultResponse<?> getConfigFieldTypeList(String databaseType) {
        // databaseType is compared case-insensitively against each product type in turn. Any other
        // value, including null (equalsIgnoreCase gives false for null), falls through to the
        // final branch. Every branch copies the same four properties: name and the three ask
        // flags.
        List<FieldTypeDetailVo> res = new ArrayList<>();
        if (ProductTypeEnum.MYSQL.getType().equalsIgnoreCase(databaseType)) {

            for (FieldTypeEnum.MysqlFieldTypeEnum fieldTypeEnum : FieldTypeEnum.getMysql()) {
                FieldTypeDetailVo fieldTypeDetailVo = new FieldTypeDetailVo();
                fieldTypeDetailVo.setName(fieldTypeEnum.getName());
                fieldTypeDetailVo.setAskLength(fieldTypeEnum.getAskLength());
                fieldTypeDetailVo.setAskAccuracy(fieldTypeEnum.getAskAccuracy());
                fieldTypeDetailVo.setAskScale(fieldTypeEnum.getAskScale());
                res.add(fieldTypeDetailVo);
            }
        } else if (ProductTypeEnum.ORACLE.getType().equalsIgnoreCase(databaseType)) {
            for (FieldTypeEnum.OracleFieldTypeEnum fieldTypeEnum : FieldTypeEnum.getOracle()) {
                FieldTypeDetailVo fieldTypeDetailVo = new FieldTypeDetailVo();
                fieldTypeDetailVo.setName(fieldTypeEnum.getName());
                fieldTypeDetailVo.setAskLength(fieldTypeEnum.getAskLength());
                fieldTypeDetailVo.setAskAccuracy(fieldTypeEnum.getAskAccuracy());
                fieldTypeDetailVo.setAskScale(fieldTypeEnum.getAskScale());
                res.add(fieldTypeDetailVo);
            }
        } else if (ProductTypeEnum.POSTGRESQL.getType().equalsIgnoreCase(databaseType)) {
            for (FieldTypeEnum.PostgresqlFieldTypeEnum fieldTypeEnum : FieldTypeEnum.getPostgresql()) {
                FieldTypeDetailVo fieldTypeDetailVo = new FieldTypeDetailVo();
                fieldTypeDetailVo.setName(fieldTypeEnum.getName());
                fieldTypeDetailVo.setAskLength(fieldTypeEnum.getAskLength());
                fieldTypeDetailVo.setAskAccuracy(fieldTypeEnum.getAskAccuracy());
                fieldTypeDetailVo.setAskScale(fieldTypeEnum.getAskScale());
                res.add(fieldTypeDetailVo);
            }
        } else if (ProductTypeEnum.GAUSS.getType().equalsIgnoreCase(databaseType)) {
            // The Gauss list uses the PostgreSQL enum element type, so its entries expose the same
            // getters.
            for (FieldTypeEnum.PostgresqlFieldTypeEnum fieldTypeEnum : FieldTypeEnum.getGauss()) {
                FieldTypeDetailVo fieldTypeDetailVo = new FieldTypeDetailVo();
                fieldTypeDetailVo.setName(fieldTypeEnum.getName());
                fieldTypeDetailVo.setAskLength(fieldTypeEnum.getAskLength());
                fieldTypeDetailVo.setAskAccuracy(fieldTypeEnum.getAskAccuracy());
                fieldTypeDetailVo.setAskScale(fieldTypeEnum.getAskScale());
                res.add(fieldTypeDetailVo);
            }
        } else if (ProductTypeEnum.GP6.getType().equalsIgnoreCase(databaseType)) {
            for (FieldTypeEnum.GpFieldTypeEnum fieldTypeEnum : FieldTypeEnum.getGp()) {
                FieldTypeDetailVo fieldTypeDetailVo = new FieldTypeDetailVo();
                fieldTypeDetailVo.setName(fieldTypeEnum.getName());
                fieldTypeDetailVo.setAskLength(fieldTypeEnum.getAskLength());
                fieldTypeDetailVo.setAskAccuracy(fieldTypeEnum.getAskAccuracy());
                fieldTypeDetailVo.setAskScale(fieldTypeEnum.getAskScale());
                res.add(fieldTypeDetailVo);
            }
        } else if (ProductTypeEnum.KINGBASE.getType().equalsIgnoreCase(databaseType)) {
            for (FieldTypeEnum.KingBaseFieldTypeEnum fieldTypeEnum : FieldTypeEnum.getKingBase()) {
                FieldTypeDetailVo fieldTypeDetailVo = new FieldTypeDetailVo();
                fieldTypeDetailVo.setName(fieldTypeEnum.getName());
                fieldTypeDetailVo.setAskLength(fieldTypeEnum.getAskLength());
                fieldTypeDetailVo.setAskAccuracy(fieldTypeEnum.getAskAccuracy());
                fieldTypeDetailVo.setAskScale(fieldTypeEnum.getAskScale());
                res.add(fieldTypeDetailVo);
            }
        } else {
            // Default branch: any database type not matched above gets the XuguDb type list.
            for (FieldTypeEnum.XuguDbFieldTypeEnum fieldTypeEnum : FieldTypeEnum.getXuguDb()) {
                FieldTypeDetailVo fieldTypeDetailVo = new FieldTypeDetailVo();
                fieldTypeDetailVo.setName(fieldTypeEnum.getName());
                fieldTypeDetailVo.setAskLength(fieldTypeEnum.getAskLength());
                fieldTypeDetailVo.setAskAccuracy(fieldTypeEnum.getAskAccuracy());
                fieldTypeDetailVo.setAskScale(fieldTypeEnum.getAskScale());
                res.add(fieldTypeDetailVo);
            }
        }
        return ResultResponse.success(res);
    }


    /**
     * 根据数据库类型获取映射规则
     *
     * @param srcDatabaseType 源字段类型
     * @return
     */
    public ResultResponse<?> getlistAll(String srcDatabaseType, String desDatabaseType, Long fieldId, String databaseType) {

        //类型转为大写
        if (StringUtils.isNotBlank(srcDatabaseType)) {
            // Upper-casing lets callers pass the type in any case. Null or blank values are left
            // unchanged and go into the probe as they are.
            srcDatabaseType = srcDatabaseType.toUpperCase();
        }
        if (StringUtils.isNotBlank(desDatabaseType)) {
            desDatabaseType = desDatabaseType.toUpperCase();
        }
        // The probe carries source type, target type and configuration id. The same probe, plus
        // databaseType, filters the rows read through RafliedOrmMapper.
        RaFieldDetail raFieldDetail = new RaFieldDetail();
        raFieldDetail.setSourceFieldType(srcDatabaseType);
        raFieldDetail.setTargetFieldType(desDatabaseType);
        raFieldDetail.setFieldId(fieldId);

        List<RaFieldDetailVo> res = raFieldDetailMapper.selectByTypeName(raFieldDetail);
        List<RaFieldDetailVo> resOrm = rafliedOrmMapper.selectByTypeName(raFieldDetail, databaseType);
        // The rule-table rows come first, then the rows for databaseType; the first list is
        // extended in place.
        res.addAll(resOrm);
        return ResultResponse.success(res);
    }
}
