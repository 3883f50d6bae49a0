/*
 * Manages type-mapping configurations, each with a creator and a database type, and gathers the
 * rules a job uses. create stores a new configuration as disabled. enabled then lets a creator
 * have at most one enabled configuration per database type. getList pages configurations and
 * resolves each creator's name through RaUserService. delete removes detail rules through
 * RaFieldDetailService and then the configurations, in one transaction. getFiledDetailRule and
 * getFiledDefaultValueRule both start from the job's rafieldId and the source data source's type
 * and creator, then return that configuration's detail rules or default-value rules, or an empty
 * list when nothing matches.
 */
package com.pelvovex.service.watchDogs.service.rabbit;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.util.ObjectUtils;
import com.pelvovex.service.watchDogs.common.util.PageResult;
import com.pelvovex.service.watchDogs.common.util.UserThreadLocal;
import com.pelvovex.service.watchDogs.contract.rabbit.RaDataSourceService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaFieldDefaultValueService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaFieldDetailService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaFieldService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaUserService;
import com.pelvovex.service.watchDogs.data.entity.FieldDefaultValueRule;
import com.pelvovex.service.watchDogs.data.entity.FieldDetailRule;
import com.pelvovex.service.watchDogs.data.entity.FieldRule;
import com.pelvovex.service.watchDogs.data.model.HoJob;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.data.model.RaField;
import com.pelvovex.service.watchDogs.data.model.RaFieldDefaultValue;
import com.pelvovex.service.watchDogs.data.model.RaFieldDetail;
import com.pelvovex.service.watchDogs.data.model.RaUser;
import com.pelvovex.service.watchDogs.data.vo.rabbit.field.FieldCreateReqVo;
import com.pelvovex.service.watchDogs.data.vo.rabbit.field.FieldEnabledReqVo;
import com.pelvovex.service.watchDogs.data.vo.rabbit.field.FieldListRespVo;
import com.pelvovex.service.watchDogs.data.vo.rabbit.field.FieldUpdateReqVo;
import com.pelvovex.service.watchDogs.mapper.custom.RaFieldCustomMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.HoJobMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RaFieldMapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RaFieldServiceImpl extends GenericServiceImpl<RaField, Long, RaFieldMapper> implements RaFieldService {
	private static final Logger log = LoggerFactory.getLogger(RaFieldServiceImpl.class);

	/**
	 * Accepts one identifier, optionally qualified once with a dot. "create_time" and
	 * "f.create_time" pass; "create_time desc" and "1=1" fail. The column is checked against it
	 * before it is placed in the query map.
	 */
	private static final Pattern SORT_COLUMN_PATTERN = Pattern.compile("^[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?$");

	@Autowired
	private RaFieldMapper raFieldMapper;
	@Autowired
	private RaFieldCustomMapper fieldCustomMapper;
	@Resource
	private RaUserService raUserService;
	@Autowired
	private HoJobMapper hoJobMapper;
	@Autowired
	private RaFieldDetailService raFieldDetailService;

	@Resource
	private RaFieldDefaultValueService raFieldDefaultValueService;
	@Resource
	private RaDataSourceService raDataSourceService;

	@Override
	public RaFieldMapper getGenericMapper() {
		return raFieldMapper;
	}

	/**
	 * 新增配置
	 * @param createReqVo
	 * @return
	 */
	public ResultResponse<?> create(FieldCreateReqVo createReqVo) {
		RaField raField = new RaField();
		BeanUtils.copyProperties(createReqVo,raField);
		// Counts existing configurations matching the copied request, including its name; any
		// match refuses the create with a failed response rather than an exception.
		Integer sameNameCount = raFieldMapper.selectByNameType(raField);
		if(sameNameCount >0){
			return  ResultResponse.failed("具有相同名称数据");
		}
		raField.setCreateTime(new Date(System.currentTimeMillis()));
		// New configurations always start disabled, so the one-enabled-per-type rule is enforced
		// only later, in enabled.
		raField.setEnabled(false);
		int insert = raFieldMapper.insert(raField);
		log.info("{},{}", insert, raField);
		// Success is judged by the generated id being filled in, not by the logged insert count.
		if(Objects.isNull(raField.getId())){
			return ResultResponse.failed();
		}
		return ResultResponse.success();
	}

	/**
	 * 删除配置
	 * @param ids
	 * @return
	 */
	@Transactional(rollbackFor = Exception.class)
	public ResultResponse<?> delete(List<Long> ids) {
		//删除配置对应的字段明细
		raFieldDetailService.deleteByFieldIds(ids);
		// Detail rules go first. With rollbackFor Exception, a failure here also rolls back the
		// detail removal.
		int i = raFieldMapper.deleteByIds(ids);
		return ResultResponse.success(String.format("删除数据条数 [%d]", i));
	}

	/**
	 * 修改配置
	 * @param updateReqVo
	 * @return
	 */
	public ResultResponse<?> update(FieldUpdateReqVo updateReqVo) {
		RaField raField = new RaField();
		BeanUtils.copyProperties(updateReqVo,raField);
		raField.setUpdateTime(new Date(System.currentTimeMillis()));
		// The selective update writes only non-null properties, so fields missing from the request
		// keep their stored values.
		raFieldMapper.updateByPrimaryKeySelective(raField);
		return ResultResponse.success();
	}

	/**
	 * 配置集合
	 * @param pageNum
	 * @param pageSize
	 * @param column
	 * @param order
	 * @param dataBaseType
	 * @return
	 */
	public ResultResponse<?> getList(Integer pageNum, Integer pageSize, String column, String order, String dataBaseType) {
		// A null or blank column or order skips validation and is passed on unchanged. A non-blank
		// order must be asc or desc in any case, after trimming.
		if (column != null && !column.trim().isEmpty() && !SORT_COLUMN_PATTERN.matcher(column.trim()).matches()) {
			return ResultResponse.failed("排序字段不合法");
		}
		if (order != null && !order.trim().isEmpty()
				&& !"asc".equalsIgnoreCase(order.trim()) && !"desc".equalsIgnoreCase(order.trim())) {
			return ResultResponse.failed("排序方式不合法");
		}
		PageResult<FieldListRespVo> pageVo = new PageResult<>();
		// pageNum is 1-based: pageNum 3 with pageSize 10 gives an offset of 20.
		Integer pageStart = (pageNum - 1) * pageSize;
		HashMap<String, Object> queryMap = new HashMap<>();
		queryMap.put("pageSize", pageSize);
		queryMap.put("pageStart", pageStart);
		queryMap.put("column", column);
		queryMap.put("order", order);
		queryMap.put("dataBaseType", dataBaseType);
		// The total is counted from a RaField carrying dataBaseType, matching the list filter.
		RaField totalField = new RaField();
		totalField.setDatabaseType(dataBaseType);
		Integer total = fieldCustomMapper.selectTotal(totalField);
		List<RaField> raFields = fieldCustomMapper.selectList(queryMap);
		List<FieldListRespVo> fieldListRespVos = new ArrayList<>();
		// One formatter is shared by the whole loop, which runs one row at a time on this thread.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if(raFields != null && !raFields.isEmpty()){
			raFields.forEach(s -> {
				FieldListRespVo fieldListRespVo = new FieldListRespVo();
				fieldListRespVo.setId(s.getId());
				fieldListRespVo.setFieldName(s.getFieldName());
				fieldListRespVo.setEnabled(s.getEnabled());
				fieldListRespVo.setDatabaseType(s.getDatabaseType());
				fieldListRespVo.setCreateTime(simpleDateFormat.format(s.getCreateTime()));
				// One user lookup per row resolves the creator's name; a creator that no longer
				// exists leaves the name null.
				RaUser creator = raUserService.selectByPrimaryKey(s.getCreateId());
				fieldListRespVo.setCreateName(creator != null ? creator.getRaUserName() : null);
				fieldListRespVos.add(fieldListRespVo);
			});
		}
		pageVo.setList(fieldListRespVos);
		pageVo.setPageNum(pageNum);
		pageVo.setTotal(total);
		pageVo.setPageSize(pageSize);
		return ResultResponse.success(pageVo);
	}

	/**
	 * 启用 | 禁用
	 * @param enabledReqVo
	 * @return
	 */
	public ResultResponse<?> enabled(FieldEnabledReqVo enabledReqVo) {
		// Checks run only when enabling; disabling goes straight to the update. Both branches
		// search for configurations with the same database type and the same creator, because the
		// first branch runs only when the current user is that creator.
		if(enabledReqVo.getEnabled()){
			RaField raField = raFieldMapper.selectByPrimaryKey(enabledReqVo.getId());
			if(UserThreadLocal.get().equals(raField.getCreateId())){
				RaField selectRaField = new RaField();
				selectRaField.setDatabaseType(raField.getDatabaseType());
				selectRaField.setCreateId(UserThreadLocal.get());
				List<RaField> raFields = raFieldMapper.select(selectRaField);
				if(raFields != null && !raFields.isEmpty()){
					// Any enabled match blocks, including the configuration itself. Example: a
					// creator has A (MySQL, enabled) and B (MySQL, disabled). Enabling B fails,
					// and re-enabling A also fails.
					raFields = raFields.stream().filter(RaField::getEnabled).collect(Collectors.toList());
					if(!raFields.isEmpty()){
						return ResultResponse.failed("相同数据类型配置只能启动一个！");
					}
				}
			}else{
				//同类型启用时，只检查该配置创建者的配置
				RaField selectRaField = new RaField();
				selectRaField.setDatabaseType(raField.getDatabaseType());
				selectRaField.setCreateId(raField.getCreateId());
				List<RaField> raFields = raFieldMapper.select(selectRaField);
				if(raFields != null && !raFields.isEmpty()){
					raFields = raFields.stream().filter(RaField::getEnabled).collect(Collectors.toList());
					if(!raFields.isEmpty()){
						return ResultResponse.failed("相同数据类型配置只能启动一个！");
					}
				}
			}
		}
		RaField raField = new RaField();
		BeanUtils.copyProperties(enabledReqVo,raField);
		raField.setUpdateTime(new Date(System.currentTimeMillis()));
		// The selective update writes only the copied request properties and updateTime.
		raFieldMapper.updateByPrimaryKeySelective(raField);
		if(enabledReqVo.getEnabled()){
			return ResultResponse.success("启用配置完成！");
		}
		return ResultResponse.success("关闭配置完成！");
	}

	/**
	 * 根据任务id获取自身配置
	 * @param jobId
	 * @param sourceConnectionId
	 * @return
	 */
	@Override
	public List<FieldRule> getFiledDetailRule(Long jobId,Long sourceConnectionId) {
		List<FieldRule> fieldRules = new ArrayList<>();
		// The data source supplies the database type and creator used to find the configuration
		// below.
		RaDataSource raDataSource = raDataSourceService.selectByPrimaryKey(sourceConnectionId);
		HoJob hoJob = new HoJob();
		hoJob.setId(jobId);
		HoJob job = hoJobMapper.selectOne(hoJob);
		// A job with no configuration id gets an empty list.
		if(ObjectUtil.isEmpty(job.getRafieldId())){
			return fieldRules;
		}
		RaField raField = new RaField();
		raField.setDatabaseType(raDataSource.getDatabaseType());
		raField.setCreateId(raDataSource.getCreateId());
		raField.setId(job.getRafieldId());
		// The probe combines the job's configuration id with the data source's type and creator. A
		// configuration owned by someone else, or made for another database type, is therefore not
		// found, and the result is empty.
		List<RaField> raFields = raFieldMapper.select(raField);
		if(raFields != null && !raFields.isEmpty()){
			raFields.forEach(s -> {
				FieldRule fieldRule = new FieldRule();
				fieldRule.setFieldName(s.getFieldName());
				List<FieldDetailRule> fieldDetailRules = new ArrayList<>();
				RaFieldDetail raFieldDetail = new RaFieldDetail();
				raFieldDetail.setFieldId(s.getId());
				// Uses the detail service's inherited select with fieldId only, so each rule set
				// holds every detail row of that configuration.
				List<RaFieldDetail> details = raFieldDetailService.select(raFieldDetail);
				if(details != null && !details.isEmpty()){
					details.forEach(d -> {
						FieldDetailRule fieldDetailRule = new FieldDetailRule();
						// Each detail row is copied property by property into a FieldDetailRule.
						BeanUtils.copyProperties(d,fieldDetailRule);
						fieldDetailRules.add(fieldDetailRule);
					});
				}
				fieldRule.setFieldDetailRules(fieldDetailRules);
				fieldRules.add(fieldRule);
			});
		}
		return fieldRules;
	}


	/**
	 * 根据任务获取对应配置的默认值规则
	 * @param jobId
	 * @param sourceConnectionId
	 * @return
	 */
	@Override
	public List<FieldDefaultValueRule> getFiledDefaultValueRule(Long jobId, Long sourceConnectionId) {
		// Unlike getFiledDetailRule, the job is checked before the data source is loaded.
		HoJob hoJob = new HoJob();
		hoJob.setId(jobId);
		HoJob job = hoJobMapper.selectOne(hoJob);
		if(ObjectUtil.isEmpty(job.getRafieldId())){
			return new ArrayList<>();
		}
		//获取源数据库信息 根据源数据所有者获取被引用配置列表
		RaDataSource raDataSource = raDataSourceService.selectByPrimaryKey(sourceConnectionId);
		// Same probe as in getFiledDetailRule: configuration id plus the source's type and
		// creator, so a mismatch gives an empty list.
		RaField raField = new RaField();
		raField.setDatabaseType(raDataSource.getDatabaseType());
		raField.setCreateId(raDataSource.getCreateId());
		raField.setId(job.getRafieldId());
		List<RaField> raFieldList = raFieldMapper.select(raField);
		if(CollectionUtil.isEmpty(raFieldList)) {
			return new ArrayList<>();
		}

		//取第一个匹配到的配置
		raField = raFieldList.get(0);

		// The default values are taken from the response's "data" entry and cast to a list of
		// RaFieldDefaultValue.
		List<RaFieldDefaultValue> defaultValueList = (List<RaFieldDefaultValue>) raFieldDefaultValueService
				.getByConfigIds(raField.getId()).get("data");
		if(CollectionUtil.isEmpty(defaultValueList)) {
			return new ArrayList<>();
		}
		// Each default value is converted into a FieldDefaultValueRule through ObjectUtils.clone.
		return ObjectUtils.clone(defaultValueList,FieldDefaultValueRule.class);
	}
}
