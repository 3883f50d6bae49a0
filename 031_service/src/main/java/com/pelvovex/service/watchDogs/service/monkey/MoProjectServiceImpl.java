/*
 * Manages project records. Creation and renaming are allowed only when the project name is unique,
 * and deletion is refused for any project that still has database instances in MoDbActualMapper.
 */
package com.pelvovex.service.watchDogs.service.monkey;

import cn.hutool.core.collection.CollectionUtil;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.contract.monkey.MoProjectService;
import com.pelvovex.service.watchDogs.data.model.MoDbActual;
import com.pelvovex.service.watchDogs.data.model.MoProject;
import com.pelvovex.service.watchDogs.mapper.mbg.MoDbActualMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MoProjectMapper;

import java.util.List;

import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MoProjectServiceImpl extends GenericServiceImpl<MoProject, Long, MoProjectMapper> implements MoProjectService {

    @Autowired
    private MoProjectMapper moProjectMapper;
    @Autowired
    private MoDbActualMapper moDbActualMapper;
    /**
     * Supplies the project mapper to GenericServiceImpl for the inherited generic operations.
     */
    @Override
    public MoProjectMapper getGenericMapper() {
        return this.moProjectMapper;
    }


    public ResultResponse<?> create(MoProject moProject) {
        MoProject tmp = new MoProject();
        tmp.setProjectName(moProject.getProjectName());
        // Name uniqueness is checked across all projects, and any existing match rejects the
        // create. insertSelective then writes only the non-null fields.
        List<MoProject> tmpList = moProjectMapper.select(tmp);
        if(CollectionUtil.isNotEmpty(tmpList)){
            return ResultResponse.failed("该项目名称已存在");
        }
        moProjectMapper.insertSelective(moProject);
        return ResultResponse.success();
    }

    /**
     * Ids are handled one at a time, and the loop returns on the first id that still has
     * instances; ids before it have already gone through deleteByPrimaryKey. For ids [1, 2, 3]
     * where only 2 has instances, 1 is deleted and 2 and 3 remain. An empty list returns success
     * without touching the database.
     */
    public ResultResponse<?> delete(List<Long> ids) {
        for(Long id: ids){
            MoDbActual moDbActual = new MoDbActual();
            moDbActual.setProjectId(id);
            List<MoDbActual> moDbActualList = moDbActualMapper.select(moDbActual);
            if(CollectionUtil.isNotEmpty(moDbActualList)){
                return ResultResponse.failed("删除失败，该项目下存在实例！");
            }
            moProjectMapper.deleteByPrimaryKey(id);
        }
        return ResultResponse.success();
    }

    public ResultResponse<?> update(MoProject moProject) {

        MoProject tmp = new MoProject();
        tmp.setProjectName(moProject.getProjectName());
        // Any other row carrying the submitted projectName ends the update with the
        // name-exists failure before anything is written.
        if(moProject.getProjectName() != null){
            List<MoProject> tmpList = moProjectMapper.select(tmp);
            for(MoProject existing : tmpList){
                if(!existing.getId().equals(moProject.getId())){
                    return ResultResponse.failed("该项目名称已存在");
                }
            }
        }

        moProjectMapper.updateByPrimaryKeySelective(moProject);
        return ResultResponse.success();
    }


}
