/*
 * Builds chart-ready time series of stored metric samples for a database instance, and also
 * exposes the latest sample for a key and type. Each query method picks a metric key from
 * MoMetricEnum.MetricKey and turns a null start time into thirty days before now via
 * getPreviousDay. It then fetches rows from the custom mapper with selectValueByTime and turns
 * them into a MetricVo of parallel value and date lists with typeConvert. The space query repeats
 * this for six keys and gathers the non-empty series into one MetricSpaceVo.
 */
package com.pelvovex.service.watchDogs.service.monkey;

import cn.hutool.core.collection.CollectionUtil;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.type.MoMetricEnum;
import com.pelvovex.service.watchDogs.contract.monkey.MoMetricService;
import com.pelvovex.service.watchDogs.data.model.MoMetric;
import com.pelvovex.service.watchDogs.data.vo.monkey.metric.MetricSpaceVo;
import com.pelvovex.service.watchDogs.data.vo.monkey.metric.MetricVo;
import com.pelvovex.service.watchDogs.mapper.custom.MoMetricCustomMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MoMetricMapper;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MoMetricServiceImpl extends GenericServiceImpl<MoMetric, Long, MoMetricMapper> implements MoMetricService {

    @Autowired
    private MoMetricMapper moMetricMapper;
    @Autowired
    private MoMetricCustomMapper moMetricCustomMapper;

    /**
     * Supplies the generated mapper to GenericServiceImpl for inherited CRUD; custom queries go
     * through moMetricCustomMapper instead.
     */
    @Override
    public MoMetricMapper getGenericMapper() {
        return this.moMetricMapper;
    }

    /**
     * Pure delegation to the custom mapper, with no default or check on any argument.
     */
    @Override
    public MoMetric selectLastByKeyAndType(Long actualId, Long detailId, String name, int type) {
        return moMetricCustomMapper.selectLastByKeyAndType(actualId, detailId, name, type);
    }

    /**
     * A null startTime falls back to the 30-day window; a given one is passed through unchanged.
     * The result is always success, even when no rows match, in which case the MetricVo is a
     * freshly constructed empty one.
     */
    public ResultResponse<?> selectStorageTotal(Long actualId, Long detailId, Date startTime) {
        if (startTime ==null){
            startTime = getPreviousDay();
        }
        List<MoMetric> moMetricList = moMetricCustomMapper.selectValueByTime(actualId, detailId, MoMetricEnum.MetricKey.STORAGE_CAPACITY_TOTAL.getName(), startTime);
        MetricVo metricVo = typeConvert(moMetricList);
        return ResultResponse.success(metricVo);
    }

    /**
     * Same flow as selectStorageTotal, but for the storage-added key.
     */
    public ResultResponse<?> selectStorageAdd(Long actualId, Long detailId, Date startTime) {
        if (startTime ==null){
            startTime = getPreviousDay();
        }
        List<MoMetric> moMetricList = moMetricCustomMapper.selectValueByTime(actualId, detailId, MoMetricEnum.MetricKey.STORAGE_CAPACITY_ADD.getName(), startTime);
        MetricVo metricVo = typeConvert(moMetricList);
        return ResultResponse.success(metricVo);
    }

    /**
     * Passes null as detailId to every query. Each of the six MetricSpaceVo fields is set only
     * when its key returned rows, so a key with no samples leaves its field at the MetricSpaceVo
     * default rather than holding an empty series.
     */
    public ResultResponse<?> selectSpaceDatafileTotal(Long actualId, Date startTime) {
        if (startTime ==null){
            startTime = getPreviousDay();
        }
        MetricSpaceVo spaceVo = new MetricSpaceVo();
        List<MoMetric> moMetricList = moMetricCustomMapper.selectValueByTime(actualId, null, MoMetricEnum.MetricKey.SPACE_DATAFILE_TOTAL_UNDO.getName(), startTime);
        if (CollectionUtil.isNotEmpty(moMetricList)){
            MetricVo metricVo = typeConvert(moMetricList);
            // The label is set after typeConvert, because typeConvert never names the series
            // itself.
            metricVo.setName("UNDO_SPACE");
            spaceVo.setSpaceUndo(metricVo);
        }

        moMetricList = moMetricCustomMapper.selectValueByTime(actualId, null, MoMetricEnum.MetricKey.SPACE_DATAFILE_TOTAL_TEMP.getName(), startTime);
        if (CollectionUtil.isNotEmpty(moMetricList)){
            MetricVo metricVo = typeConvert(moMetricList);
            metricVo.setName("TEMP_SPACE");
            spaceVo.setSpaceTemp(metricVo);
        }

        moMetricList = moMetricCustomMapper.selectValueByTime(actualId, null, MoMetricEnum.MetricKey.SPACE_DATAFILE_TOTAL_LSYS.getName(), startTime);
        if (CollectionUtil.isNotEmpty(moMetricList)){
            MetricVo metricVo = typeConvert(moMetricList);
            metricVo.setName("LSYS_SPACE");
            spaceVo.setSpaceLsys(metricVo);
        }

        moMetricList = moMetricCustomMapper.selectValueByTime(actualId, null, MoMetricEnum.MetricKey.SPACE_DATAFILE_TOTAL_DATA.getName(), startTime);
        if (CollectionUtil.isNotEmpty(moMetricList)){
            MetricVo metricVo = typeConvert(moMetricList);
            metricVo.setName("DATA_SPACE");
            spaceVo.setSpacedata(metricVo);
        }

        moMetricList = moMetricCustomMapper.selectValueByTime(actualId, null, MoMetricEnum.MetricKey.SPACE_DATAFILE_TOTAL_GSYS.getName(), startTime);
        if (CollectionUtil.isNotEmpty(moMetricList))
        {
            MetricVo metricVo = typeConvert(moMetricList);
            metricVo.setName("GSYS_SPACE");
            spaceVo.setSpaceGsys(metricVo);
        }

        moMetricList = moMetricCustomMapper.selectValueByTime(actualId, null, MoMetricEnum.MetricKey.SPACE_DATAFILE_TOTAL_USYS.getName(), startTime);
        if (CollectionUtil.isNotEmpty(moMetricList))
        {
            MetricVo metricVo = typeConvert(moMetricList);
            metricVo.setName("USYS_SPACE");
            spaceVo.setSpaceUsys(metricVo);
        }
        return ResultResponse.success(spaceVo);
    }


    private Date getPreviousDay() {
        // 获取当前时间
        LocalDateTime currentTime = LocalDateTime.now();
        // 减去30天
        LocalDateTime previousFiveDaysTime = currentTime.minusDays(30);

        // 将LocalDateTime转换为Instant
        ZonedDateTime zonedDateTime = previousFiveDaysTime.atZone(ZoneId.systemDefault());
        // The local date-time is pinned to the JVM's default zone before it becomes an instant, so
        // the cut-off depends on the server's zone setting.
        Instant instant = zonedDateTime.toInstant();

        // 将Instant转换为Date
        return Date.from(instant);
    }

    /**
     * 类型转换工具
     * @param moMetricList moMetricList
     * @return MetricVo
     */
    private MetricVo typeConvert(List<MoMetric> moMetricList){
        if(CollectionUtil.isEmpty(moMetricList)){
            return new MetricVo();
        }
        MetricVo vo = new MetricVo();
        List<Long> dataList = new ArrayList<>();
        List<String> timeList =new ArrayList<>();
        // Each row adds one entry to both lists, so dataList and timeList stay index-aligned and
        // keep the order the mapper returned.
        for (MoMetric metric :moMetricList ) {
            dataList.add(Long.valueOf(metric.getMetricValue()));
            Date date = metric.getCreateTime();
            // SimpleDateFormat keeps internal state and is not thread-safe, so a local instance is
            // created for each row here.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // Only the day is kept, so two samples from the same day get the same label; for
            // example, readings at 08:00 and 20:00 both show one date string.
            timeList.add(simpleDateFormat.format(date));
        }
        vo.setDataList(dataList);
        vo.setTimeList(timeList);
        return vo;
    }




}
