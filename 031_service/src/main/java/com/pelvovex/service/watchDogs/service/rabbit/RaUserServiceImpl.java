/*
 * Manages user accounts: lookup by user name, creation with a duplicate-name check, update of
 * chosen fields, a paged listing turned into view objects, and batch deletion that also removes
 * each user's data sources, fields, jobs and job tasks. Simple calls go straight through
 * RaUserMapper, while the paged list takes its rows from RaUserCustomMapper and its total from
 * RaUserMapper. create depends on getByUserName, and deleteBatch runs all of its deletions in one
 * transaction.
 */
package com.pelvovex.service.watchDogs.service.rabbit;

import cn.hutool.core.collection.CollectionUtil;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.util.ObjectUtils;
import com.pelvovex.service.watchDogs.common.util.PageResult;
import com.pelvovex.service.watchDogs.contract.rabbit.RaUserService;
import com.pelvovex.service.watchDogs.data.model.HoJob;
import com.pelvovex.service.watchDogs.data.model.HoJobTask;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.data.model.RaField;
import com.pelvovex.service.watchDogs.data.model.RaUser;
import com.pelvovex.service.watchDogs.data.vo.rabbit.user.UserListVo;
import com.pelvovex.service.watchDogs.mapper.custom.RaUserCustomMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.HoJobMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.HoJobTaskMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RaDataSourceMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RaFieldDetailMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RaFieldMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RaUserMapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RaUserServiceImpl extends GenericServiceImpl<RaUser, Long, RaUserMapper> implements RaUserService {
    private static final Logger log = LoggerFactory.getLogger(RaUserServiceImpl.class);
    @Autowired
    private RaUserMapper raUserMapper;
    @Resource
    private RaUserCustomMapper raUserCustomMapper;
    @Resource
    private RaDataSourceMapper raDataSourceMapper;
    @Resource
    private RaFieldMapper raFieldMapper;
    @Resource
    private RaFieldDetailMapper raFieldDetailMapper;
    @Resource
    private HoJobMapper hoJobMapper;
    @Resource
    private HoJobTaskMapper hoJobTaskMapper;

    @Override
    public RaUserMapper getGenericMapper() {
        return this.raUserMapper;
    }

    /**
     * Matches on user name only. When several rows share a name it returns the first match, and
     * when none does it returns a success with no data.
     */
    public ResultResponse<?> getByUserName(String username) {
        RaUser raUser = new RaUser();
        raUser.setRaUserName(username);
        List<RaUser> raUserList = raUserMapper.select(raUser);
        if (CollectionUtil.isNotEmpty(raUserList)) {
            return ResultResponse.success(raUserList.get(0));
        }
        return ResultResponse.success();
    }

    public ResultResponse<?> changePwd(RaUser raUser) {
        // The selective update changes only the fields set on the argument, so callers pass the
        // user id plus the fields to change, and any unset field keeps its stored value.
        raUserMapper.updateByPrimaryKeySelective(raUser);
        return ResultResponse.success();
    }

    public ResultResponse<?> create(RaUser raUser) {
        // Reuses getByUserName and reads the "data" entry of its response, where a null means no
        // user with that name exists yet.
        RaUser dbUser = (RaUser) getByUserName(raUser.getRaUserName()).get("data");
        if (dbUser != null) return ResultResponse.failed("该用户已存在！");
        raUserMapper.insert(raUser);
        return ResultResponse.success("创建成功!");
    }

    public ResultResponse<?> get(Long userId) {
        return ResultResponse.success(raUserMapper.selectByPrimaryKey(userId));
    }

    public ResultResponse<?> list(Integer pageNum, Integer pageSize, String column, String order) {
        PageResult<UserListVo> pageVo = new PageResult<>();
        // pageNum is one-based: page 3 with pageSize 10 gives pageStart 20, the offset handed to
        // the custom query.
        Integer pageStart = (pageNum - 1) * pageSize;
        HashMap<String, Object> queryMap = new HashMap<>();
        queryMap.put("pageSize", pageSize);
        queryMap.put("pageStart", pageStart);
        queryMap.put("column", column);
        queryMap.put("order", order);
        // The total counts every user through an empty probe, whatever the page, column or order
        // values are.
        Integer total = raUserMapper.selectCount(new RaUser());
        List<RaUser> raUserList = raUserCustomMapper.selectList(queryMap);
        List<UserListVo> userListVoList = new ArrayList<>();
        // One formatter serves every row and renders createTime as year-month-day with 24-hour
        // time.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (CollectionUtil.isNotEmpty(raUserList)) {
            raUserList.forEach(user -> {
                // ObjectUtils.clone copies the user into the view type. Then id, username and the
                // formatted createTime are set explicitly, and createUserName is fixed to "admin".
                UserListVo userListVo = ObjectUtils.clone(user, UserListVo.class);
                userListVo.setId(user.getId());
                userListVo.setUsername(user.getRaUserName());
                userListVo.setCreateTime(simpleDateFormat.format(user.getCreateTime()));
                userListVo.setCreateUserName("admin");
                userListVoList.add(userListVo);
            });
        }
        pageVo.setList(userListVoList);
        pageVo.setPageNum(pageNum);
        pageVo.setTotal(total);
        pageVo.setPageSize(pageSize);
        return ResultResponse.success(pageVo);
    }

    /**
     * Any exception rolls back every deletion in the batch. The failed response for an admin
     * account is returned normally, though, so deletions of the other ids in the same call still
     * commit.
     */
    @Transactional(rollbackFor = Exception.class)
    public ResultResponse<?> deleteBatch(List<Long> idList, Long userId) {
        // A null or empty list, or a list holding the caller's own userId, is refused before
        // anything is deleted.
        if(CollectionUtil.isEmpty(idList)) return ResultResponse.failed("id不能为空");
        if(idList.contains(userId)) return ResultResponse.failed("不能删除自己账户");
        boolean isSuccess = true;
        for (Long id : idList) {
            RaUser raUser = raUserMapper.selectByPrimaryKey(id);
            // An account named admin is skipped and only marks the result as failed, and the loop
            // goes on with the remaining ids. An id with no user row still passes through, so
            // deletion of its dependents and its key is still attempted.
            if(raUser != null && "admin".equals(raUser.getRaUserName())){
                isSuccess = false;
                continue;
            }
            // 删除数据源
            RaDataSource raDataSource = new RaDataSource();
            raDataSource.setCreateId(id);
            // Data sources are found by createId equal to the id being deleted.
            List<RaDataSource> raDataSourceList = raDataSourceMapper.select(raDataSource);
            if (CollectionUtil.isNotEmpty(raDataSourceList)) {
                List<Long> ids = raDataSourceList.stream().map(RaDataSource::getId).collect(Collectors.toList());
                raDataSourceMapper.deleteByIds(ids);
            }
            // 删除字段
            RaField raField = new RaField();
            raField.setCreateId(id);
            List<RaField> raFieldList = raFieldMapper.select(raField);
            if (CollectionUtil.isNotEmpty(raFieldList)) {
                List<Long> ids = raFieldList.stream().map(RaField::getId).collect(Collectors.toList());
                raFieldMapper.deleteByIds(ids);
            }
            // 删除作业
            HoJob hoJob = new HoJob();
            hoJob.setCreateId(id);
            List<HoJob> hoJobList = hoJobMapper.select(hoJob);
            // Job tasks with this createId are looked up and deleted only when at least one job
            // matches too, and they are removed before the jobs themselves.
            if (CollectionUtil.isNotEmpty(hoJobList)) {
                // 删除任务
                HoJobTask hoJobTask = new HoJobTask();
                hoJobTask.setCreateId(id);
                List<HoJobTask> hoJobTaskList = hoJobTaskMapper.select(hoJobTask);
                if (CollectionUtil.isNotEmpty(hoJobTaskList)) {
                    List<Long> ids = hoJobTaskList.stream().map(HoJobTask::getId).collect(Collectors.toList());
                    hoJobTaskMapper.deleteByIds(ids);
                }
                List<Long> ids =  hoJobList.stream().map(HoJob::getId).collect(Collectors.toList());
                hoJobMapper.deleteByIds(ids);
            }
            // The user row is removed last, after the records it created.
            raUserMapper.deleteByPrimaryKey(id);
        }
        // Example: with ids 5 and 7 where 7 is admin, user 5 and its records are deleted, yet the
        // admin failure message is returned.
        if(isSuccess){
            return ResultResponse.success("message", "删除成功");
        }else {
            return ResultResponse.failed("admin不允许删除");
        }
    }
}
