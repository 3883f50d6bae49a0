package com.pelvovex.service.watchDogs.contract.rabbit;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.data.model.RaDrive;
import com.pelvovex.service.watchDogs.data.vo.rabbit.driver.DriveCreateVo;

import java.util.List;

import org.mybatis.extend.generic.service.GenericService;

/**
 * <p>
 * 驱动管理 服务类
 * </p>
 *
 */
public interface RaDriverService extends GenericService<RaDrive, Long> {

    /**
     * 补充机器字段
     */
    ResultResponse<?> getAllDriver();

    /**
     * 获取驱动类型
     */
    ResultResponse<?> getTypes();

    /**
     * 根据驱动类型展示驱动列表
     */
    ResultResponse<?> getDrivers(String type);

    /**
     * 获取版本
     */
    ResultResponse<?> allVersion();

    /**
     * 驱动创建
     */
    ResultResponse<?> insertToRaFile(DriveCreateVo driveCreateVo);


    /**
     * 驱动列表
     */
    ResultResponse<?> list(Integer pageNum, Integer pageSize, String type);

    /**
     * 批量删除
     *
     * @param ids
     * @return
     */
    ResultResponse<?> delete(List<Long> ids);
}
