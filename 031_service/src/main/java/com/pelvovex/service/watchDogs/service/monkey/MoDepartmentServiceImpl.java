/*
 * Keeps department names unique, refuses to delete a department that still owns projects, and
 * builds a two-level tree of departments holding their projects. Department writes go through
 * MoDepartmentMapper and project lookups through MoProjectMapper, both queried with example
 * objects whose set fields act as filters. getGenericMapper hands the department mapper to
 * GenericServiceImpl for its inherited operations.
 */
package com.pelvovex.service.watchDogs.service.monkey;

import cn.hutool.core.collection.CollectionUtil;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.util.ObjectUtils;
import com.pelvovex.service.watchDogs.contract.monkey.MoDepartmentService;
import com.pelvovex.service.watchDogs.data.model.MoDepartment;
import com.pelvovex.service.watchDogs.data.model.MoProject;
import com.pelvovex.service.watchDogs.data.vo.monkey.department.MoDepartmentVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.department.ProjectVO;
import com.pelvovex.service.watchDogs.mapper.mbg.MoDepartmentMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MoProjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MoDepartmentServiceImpl extends GenericServiceImpl<MoDepartment, Long, MoDepartmentMapper> implements MoDepartmentService {

    @Autowired
    private MoDepartmentMapper moDepartmentMapper;

    @Autowired
    private MoProjectMapper moProjectMapper;

    @Override
    public MoDepartmentMapper getGenericMapper() {
        return moDepartmentMapper;
    }

    @Override
    public ResultResponse<?> create(MoDepartment moDepartment) {
        MoDepartment tmp = new MoDepartment();
        tmp.setDepartmentName(moDepartment.getDepartmentName());
        List<MoDepartment> tmpList = moDepartmentMapper.select(tmp);
        if (CollectionUtil.isNotEmpty(tmpList))
            return ResultResponse.failed("该部门名称已存在");
        moDepartmentMapper.insertSelective(moDepartment);
        return ResultResponse.success();
    }

    @Override
    public ResultResponse<?> delete(List<Long> ids) {
        // Ids are handled in order, and each is deleted right after its check passes. If a later
        // id still has projects, the call returns failed with the earlier ids already deleted.
        for (Long id : ids) {
            MoProject moProject = new MoProject();
            moProject.setDepartmentId(id);
            List<MoProject> projectList = moProjectMapper.select(moProject);
            if (CollectionUtil.isNotEmpty(projectList))
                return ResultResponse.failed("删除失败，该部门下存在项目！");

            moDepartmentMapper.deleteByPrimaryKey(id);
        }
        return ResultResponse.success();
    }

    @Override
    public ResultResponse<?> update(MoDepartment moDepartment) {
        MoDepartment tmp = new MoDepartment();
        tmp.setDepartmentName(moDepartment.getDepartmentName());
        List<MoDepartment> tmpList = moDepartmentMapper.select(tmp);
        if (moDepartment.getDepartmentName() != null && CollectionUtil.isNotEmpty(tmpList)
                && tmpList.stream().anyMatch(d -> !d.getId().equals(moDepartment.getId())))
            return ResultResponse.failed("该部门名称已存在");
        moDepartmentMapper.updateByPrimaryKeySelective(moDepartment);
        return ResultResponse.success();
    }

    @Override
    public ResultResponse<?> tree() {
        // 查询所有的部门信息 转为VO及列表
        List<MoDepartment> departmentList = moDepartmentMapper.select(new MoDepartment());
        // With no departments, the success response carries no data rather than an empty list.
        if (CollectionUtil.isEmpty(departmentList))
            return ResultResponse.success();
        List<MoDepartmentVO> voList = ObjectUtils.clone(departmentList, MoDepartmentVO.class);

        // 设置部门的标识符
        if (CollectionUtil.isNotEmpty(voList)) {
            for (MoDepartmentVO moDepartmentVO : voList) {
                // A department's key is a dash plus its id; for example, id 3 gives -3.
                moDepartmentVO.setUniSign("-" + moDepartmentVO.getId());
            }
        }

        // 查找所有的项目 并填入对应的部门节点下
        List<MoProject> projectList = moProjectMapper.select(new MoProject());

        if (CollectionUtil.isNotEmpty(projectList)) {
            List<ProjectVO> projectVOList = ObjectUtils.clone(projectList, ProjectVO.class);
            for (MoDepartmentVO moDepartmentVO : voList) {
                for (ProjectVO projectVO : projectVOList) {
                    // A project's key is its department's key, a dash and the project id, so
                    // project 12 under department 3 gives -3-12. Projects whose departmentId
                    // matches no department are left out of the tree. A department without
                    // projects keeps a null projectList, since the list is created only on the
                    // first match.
                    if (moDepartmentVO.getId().equals(projectVO.getDepartmentId())) {
                        if (moDepartmentVO.getProjectList() == null)
                            moDepartmentVO.setProjectList(new ArrayList<>());

                        // 设置项目的标识符
                        projectVO.setUniSign(moDepartmentVO.getUniSign() + "-" + projectVO.getId());

                        // 将该项目加入对应部门的列表中
                        moDepartmentVO.getProjectList().add(projectVO);
                    }
                }
            }
        }

        return ResultResponse.success(voList);
    }

}
