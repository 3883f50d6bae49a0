/*
 * Manages license configuration rows held through MoLicenseCFGMapper, with add, list, update and
 * delete operations that each return a ResultResponse. Add and update run the same two probes in
 * order: first a selectOne on actualId plus projectName, then a selectByParam that also carries
 * serialNumber. The write happens only when neither probe rules the request out.
 */
package com.pelvovex.service.watchDogs.service.monkey;

import cn.hutool.core.util.ObjectUtil;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.util.StringUtils;
import com.pelvovex.service.watchDogs.contract.monkey.MoLicenseCFGService;
import com.pelvovex.service.watchDogs.data.model.MoLicenseCFG;
import com.pelvovex.service.watchDogs.mapper.mbg.MoLicenseCFGMapper;

import java.util.Collections;
import java.util.List;

import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MoLicenseCFGServiceImpl extends GenericServiceImpl<MoLicenseCFG, Long, MoLicenseCFGMapper> implements MoLicenseCFGService {

    @Autowired
    private MoLicenseCFGMapper moLicenseCFGMapper;

    /**
     * Hands the injected mapper to GenericServiceImpl, so the inherited generic operations run
     * against the same mapper this class uses directly.
     */
    @Override
    public MoLicenseCFGMapper getGenericMapper() {
        return this.moLicenseCFGMapper;
    }


    /**
     * The probe objects hold copies of only the fields to match, not cfg itself, so each lookup
     * matches on exactly those fields; cfg is inserted whole only after both checks find nothing.
     */
    public ResultResponse<?> addLicenseCFG(MoLicenseCFG cfg) {
        MoLicenseCFG moLicenseCFG = new MoLicenseCFG();
        moLicenseCFG.setActualId(cfg.getActualId());
        moLicenseCFG.setProjectName(cfg.getProjectName());
        MoLicenseCFG nameVo = moLicenseCFGMapper.selectOne(moLicenseCFG);
        if (ObjectUtil.isNotEmpty(nameVo)) {
            return ResultResponse.failed("项目名称重复");
        }

        MoLicenseCFG moLicenseCFG2 = new MoLicenseCFG();
        moLicenseCFG2.setActualId(cfg.getActualId());
        moLicenseCFG2.setProjectName(cfg.getProjectName());
        moLicenseCFG2.setSerialNumber(cfg.getSerialNumber());
        // Any row returned by selectByParam rejects the add with the serial-number failure before
        // insert is reached.
        MoLicenseCFG serialVo = moLicenseCFGMapper.selectByParam(moLicenseCFG2);
        if (ObjectUtil.isNotEmpty(serialVo)) {
            return ResultResponse.failed("序列号重复");

        }

        moLicenseCFGMapper.insert(cfg);
        return ResultResponse.success();
    }

    public ResultResponse<?> getLicenseCFGList(Long actualId) {
        MoLicenseCFG moLicenseCFG = new MoLicenseCFG();
        moLicenseCFG.setActualId(actualId);
        List<MoLicenseCFG> list = moLicenseCFGMapper.select(moLicenseCFG);
        // Orders newest-first by descending id, comparing the intValue of each id; for example,
        // ids 3, 9, 5 come back as 9, 5, 3.
        Collections.sort(list, (o1, o2) -> o2.getId().intValue() - o1.getId().intValue());
        return ResultResponse.success(list);
    }

    public ResultResponse<?> updateLicenseCFG(MoLicenseCFG cfg) {

        if (StringUtils.isNotBlank(cfg.getSerialNumber()) && cfg.getSerialNumber().trim().length() <= 0) {
            return ResultResponse.failed("serialNumber参数异常");
        }

        MoLicenseCFG moLicenseCFG = new MoLicenseCFG();
        moLicenseCFG.setActualId(cfg.getActualId());
        moLicenseCFG.setProjectName(cfg.getProjectName());
        MoLicenseCFG nameVo = moLicenseCFGMapper.selectOne(moLicenseCFG);
        // A row found here ends the update only when its actualId differs from cfg's.
        if (ObjectUtil.isNotEmpty(nameVo) && !ObjectUtil.equals(nameVo.getActualId(), cfg.getActualId())) {
            return ResultResponse.failed("项目名称重复");
        }

        MoLicenseCFG moLicenseCFG2 = new MoLicenseCFG();
        moLicenseCFG2.setActualId(cfg.getActualId());
        moLicenseCFG2.setProjectName(cfg.getProjectName());
        moLicenseCFG2.setSerialNumber(cfg.getSerialNumber());
        MoLicenseCFG serialVo = moLicenseCFGMapper.selectByParam(moLicenseCFG2);
        if (ObjectUtil.isNotEmpty(serialVo) && !ObjectUtil.equals(serialVo.getActualId(), cfg.getActualId())) {
            return ResultResponse.failed("序列号重复");

        }

        // The selective update writes only cfg's non-null fields to the row with cfg's primary
        // key.
        moLicenseCFGMapper.updateByPrimaryKeySelective(cfg);
        return ResultResponse.success();
    }

    /**
     * Returns success whether or not a row with this id existed.
     */
    public ResultResponse<?> deleteLicenseCFG(Long id) {
        moLicenseCFGMapper.deleteByPrimaryKey(id);
        return ResultResponse.success();
    }
}
