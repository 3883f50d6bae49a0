package com.pelvovex.service.watchDogs.contract.rabbit;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.data.model.RaUser;

import java.util.List;

import org.mybatis.extend.generic.service.GenericService;

/**
 * <p>
 * 用户管理 服务类
 * </p>
 *
 */
public interface RaUserService extends GenericService<RaUser, Long> {

    /**
     * 根据用户名查找用户
     * @param username
     * @return
     */
    ResultResponse<?> getByUserName(String username);

    /**
     * 重置密码
     * @param raUser
     * @return
     */
    ResultResponse<?> changePwd(RaUser raUser);

    /**
     * 创建用户
     * @param raUser
     * @return
     */
    ResultResponse<?> create(RaUser raUser);

    /**
     * 查找单个用户
     * @param userId
     * @return
     */
    ResultResponse<?> get(Long userId);

    /**
     * 用户列表
     * @param pageNum
     * @param pageSize
     * @param column
     * @param order
     * @return
     */
    ResultResponse<?> list(Integer pageNum, Integer pageSize, String column, String order);

    /**
     * 用户删除
     * @param idList
     * @param userId
     * @return
     */
    ResultResponse<?> deleteBatch(List<Long> idList, Long userId);
}
