/*
 * Declares the service contract for MoIndexMetric records, which, unlike the sibling services, are
 * keyed by String, so metric ids travel as strings in remove, download and getActual. Most methods
 * wrap results in ResultResponse. Download also receives the HttpServletResponse, and
 * getExporterStatus returns nothing.
 */
package com.pelvovex.service.watchDogs.contract.monkey;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.data.model.MoIndexMetric;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.mybatis.extend.generic.service.GenericService;
import org.springframework.stereotype.Service;

@Service
public interface MoIndexMetricService extends GenericService<MoIndexMetric, String> {
    ResultResponse<?> queryMetricIndex();

    ResultResponse<?> metricIndexCreate(MoIndexMetric moIndexMetric);

    ResultResponse<?> metricIndexUpdate(MoIndexMetric moIndexMetric);

    ResultResponse<?> metricIndexRemove(List<String> metricIds);

    ResultResponse<?> list(Integer pageNum,Integer pageSize,String indexName, Integer indexType, Integer indexClassify);

    ResultResponse<?> download(String fileType, HttpServletResponse response);

    String getActual(String clientId);

    void getExporterStatus(String clientId);
}
