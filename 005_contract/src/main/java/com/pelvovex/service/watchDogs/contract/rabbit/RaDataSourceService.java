/*
 * Declares the operations on RaDataSource records with Long ids: create, with the creating user's
 * id passed in; a pre-delete check paired with delete; update; paged listing with filters; and
 * connection testing, either from request data through preTest or by a stored id through test.
 * Every method here wraps its result in an untyped ResultResponse, so callers must know what the
 * payload holds.
 */
package com.pelvovex.service.watchDogs.contract.rabbit;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.data.vo.rabbit.DataSourceCreateVO;
import com.pelvovex.service.watchDogs.data.vo.rabbit.DataSourceUpdateVO;
import com.pelvovex.service.watchDogs.data.vo.rabbit.connect.ConnectionGetVo;
import com.pelvovex.service.watchDogs.data.vo.rabbit.connect.ConnectionReqVo;

import java.util.List;

import org.mybatis.extend.generic.service.GenericService;

/**
 * <p>
 * 连接管理 服务类
 * </p>
 *
 */
public interface RaDataSourceService extends GenericService<RaDataSource, Long> {

    /**
     * 创建数据源
     */
    ResultResponse<?> createConnection(DataSourceCreateVO dataSourceCreateVO, Long userId);

    /**
     * 删除数据源前做判断
     */
    ResultResponse<?> deleteCheckConnection(ConnectionGetVo connectionGetVo);

    /**
     * 删除数据源
     */
    ResultResponse<?> deleteConnection(ConnectionGetVo connectionGetVo);

    /**
     * 编辑数据源
     */
    ResultResponse<?> updateConnection(DataSourceUpdateVO dataSourceUpdateVO);

    /**
     * 数据源列表查询
     */
    ResultResponse<?> getConnectionList(Integer pageNum, Integer pageSize, String column, String order, String selectType, String selectName, Long userId);

    /**
     * 数据源测试前置
     */
    ResultResponse<?> preTest(ConnectionReqVo connectionReqVo);

    /**
     * 测试数据源
     */
    ResultResponse<?> test(Long datasourceId);

    /**
     * 根据数据库类型查机器管理列表
     */
    ResultResponse<?> findByDatabaseType(String databaseType);

    /**
     * Takes a single Long data source id, the same key that test takes, and returns an untyped
     * ResultResponse.
     */
    ResultResponse<?> get(Long datasourceId);

    /**
     * The ids here arrive as a list of strings, unlike the Long ids that test and get take.
     */
    ResultResponse<?> findMigration(List<String> databaseTypes);
}
