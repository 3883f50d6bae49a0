/*
 * Manages stored resource servers: paged listing, name-checked creation and update, deletion
 * guarded against database instances that still use a resource, and SSH checks against the live
 * machine. Queries go through the injected mapper and through the generic selects inherited from
 * GenericServiceImpl. The list and find outputs overwrite any stored password with a placeholder.
 * The SSH methods build a fresh SshService from the resource row and close it in a finally block
 * on every path.
 */
package com.pelvovex.service.watchDogs.service.monkey;

import cn.hutool.core.collection.CollectionUtil;

import com.google.common.collect.Lists;
import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.type.ResourceEnum;
import com.pelvovex.service.watchDogs.common.util.PageResult;
import com.pelvovex.service.watchDogs.contract.monkey.MoDbActualDetailService;
import com.pelvovex.service.watchDogs.contract.monkey.MoResourceService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaFileService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaUserService;
import com.pelvovex.service.watchDogs.data.model.MoDbActualDetail;
import com.pelvovex.service.watchDogs.data.model.MoResource;
import com.pelvovex.service.watchDogs.data.model.RaFile;
import com.pelvovex.service.watchDogs.data.vo.monkey.ResourceAuthWayEnumVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.ResourceListVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.ResourceReleaseTypeEnumVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.ResourceSystemEnumVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.ResourceTypeEnumVO;
import com.pelvovex.service.watchDogs.mapper.mbg.MoResourceMapper;
import com.pelvovex.service.watchDogs.service.monkey.ssh.SshFactory;
import com.pelvovex.service.watchDogs.service.monkey.ssh.SshService;

import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description Resource服务实现类
 */
@Service
public class MoResourceServiceImpl extends GenericServiceImpl<MoResource, Long, MoResourceMapper> implements MoResourceService {

    /**
     * Returned by getGenericMapper, so the inherited selectCount, selectOne, select and
     * selectByPrimaryKey also run through this mapper.
     */
    @Autowired
    private MoResourceMapper moResourceMapper;
    /**
     * Source of the key files whose display names the list shows.
     */
    @Resource
    private RaFileService raFileService;
    /**
     * Holds the instance detail rows that block deletion of a resource they reference.
     */
    @Autowired
    private MoDbActualDetailService moDbActualDetailService;

    /**
     * Looked up once per listed resource to fill in the creator's name.
     */
    @Resource
    private RaUserService raUserService;

    public static void main(String[] args) {


        // Sample uname output for a Linux host, fed to the same mismatch test that check applies
        // for a declared Linux system.
        String execute ="Linux localhost.localdomain 4.19.90-52.22.v2207.ky10.aarch64 #l SMP Tue Mar 14 11:52:45 CST 2023 aarch64 aarch64 aarch64 GNu/Linux";

        // Prints false: the text contains "Linux", so the test that would flag a mismatch fails.
        boolean b = StringUtils.isNotEmpty(execute) && !execute.contains("Linux") && 2 == ResourceEnum.System.LINUX.getCode().intValue();

        System.out.println(b);



        execute = "Linux node2 4.19.90-89.16.v2401.ky10.aarch64 #1 SMP Sat Sep 14 13:12:01 CST 2024 aarch64 aarch64 aarch64 GNu/Linux";

        System.out.println(execute.contains("Linux"));


        // Prints false for the second sample too. The println above it prints true.
        b = !execute.contains("Linux");
        System.out.println(b);

    }

    @Override
    public MoResourceMapper getGenericMapper() {
        // Lets the generic base class run its inherited queries against this resource table.
        return moResourceMapper;
    }

    /**
     * @param pageSize   每页显示数量
     * @param pageNum    页号
     * @param selectName 用户输入搜索名
     * @Description 分页查询资源信息
     */
    @Override
    public ResultResponse<?> list(Integer pageSize, Integer pageNum, String selectName, Long userId) {
        // Fields left null here add no filter. A userId of 0 lists every creator's resources, and
        // an empty selectName skips the name filter.
        MoResource queryEntity = new MoResource();
        if (userId != 0L) {
            queryEntity.setCreateId(userId);
        }
        if (StringUtils.isNotEmpty(selectName)) {
            queryEntity.setName(selectName);
        }
        List<MoResource> list = moResourceMapper.select(queryEntity);
        // Newest first by descending id. For example, ids 3, 9, 5 come out as 9, 5, 3.
        Collections.sort(list, (o1, o2) -> o2.getId().intValue() - o1.getId().intValue());

        // Every file is loaded once and reused for each resource, rather than querying per row.
        List<RaFile> raFileList = raFileService.select(new RaFile());

        List<ResourceListVO> reList = Lists.newArrayList();
        list.forEach(moResource -> {
            ResourceListVO vo = new ResourceListVO();
            BeanUtils.copyProperties(moResource, vo);
            // Hides a stored password behind a fixed placeholder. A resource with no password
            // keeps its empty value.
            if (StringUtils.isNotEmpty(moResource.getUserPassword())) {
                vo.setUserPassword("identification");
            }
            vo.setId(moResource.getId());
            // Only key-based resources get a key file name. It is set from the file whose id
            // equals encryptedKeyFileId.
            if (moResource.getAuth().intValue() == ResourceEnum.AuthWay.ENCRYPTED_KEY.getCode().intValue()) {
                raFileList.forEach(raFile -> {
                    if (moResource.getEncryptedKeyFileId() != null && raFile.getId().longValue() == moResource.getEncryptedKeyFileId().longValue()) {
                        vo.setEncryptedKeyFileName(raFile.getSrcName());
                    }
                });
            }
            String cpuTypeName = ResourceEnum.CPU_TYPE.getNameByCode(moResource.getCpuType());
            vo.setCpuTypeName(cpuTypeName);
            vo.setCreateName(raUserService.selectByPrimaryKey(vo.getCreateId()).getRaUserName());
            reList.add(vo);
        });
        // Paging runs over the complete, already-built list, so every matching row is converted
        // before a page is cut.
        PageResult<ResourceListVO> pageResult = PageResult.getPageInfo(pageNum, pageSize, reList);
        return ResultResponse.success(pageResult);
    }

    /**
     * @Description 获取资源类型所有枚举类型
     */
    @Override
    public ResultResponse<?> enumType() {
        List<ResourceTypeEnumVO> list = Lists.newArrayList();
        for (ResourceEnum.Type type : ResourceEnum.Type.values()) {
            list.add(ResourceTypeEnumVO.builder().name(type.getName()).code(type.getCode()).build());
        }
        return ResultResponse.success(list);
    }

    /**
     * @Description 获取资源系统名所有枚举类型
     */
    @Override
    public ResultResponse<?> enumSystem() {
        List<ResourceSystemEnumVO> list = Lists.newArrayList();
        for (ResourceEnum.System system : ResourceEnum.System.values()) {
            list.add(ResourceSystemEnumVO.builder().name(system.getName()).code(system.getCode()).build());
        }
        return ResultResponse.success(list);
    }

    /**
     * @Description 获取资源认证方式所有枚举类型
     */
    @Override
    public ResultResponse<?> enumAuthWay() {
        List<ResourceAuthWayEnumVO> list = Lists.newArrayList();
        for (ResourceEnum.AuthWay authWay : ResourceEnum.AuthWay.values()) {
            list.add(ResourceAuthWayEnumVO.builder().name(authWay.getName()).code(authWay.getCode()).build());
        }
        return ResultResponse.success(list);
    }

    /**
     * @param moResource 资源信息
     * @Description 添加资源
     */
    @Override
    public ResultResponse<?> create(MoResource moResource, Long userId) {
        MoResource moResourceSelect = new MoResource();
        moResourceSelect.setName(moResource.getName());
        // Names must be unique across all creators, because the count is not filtered by userId.
        Integer count = selectCount(moResourceSelect);
        if (count > 0) {
            return ResultResponse.failed("资源名称重复");
        }
        // The creator is also recorded as the first updater.
        moResource.setCreateId(userId);
        moResource.setUpdateId(userId);
        moResourceMapper.insertSelective(moResource);
        return ResultResponse.success();
    }

    /**
     * @param moResource 资源信息
     * @Description 更新资源
     */
    @Override
    public ResultResponse<?> update(MoResource moResource, Long userId) {
        //判断资源名称是否重复
        MoResource moResourceSelect = new MoResource();
        moResourceSelect.setName(moResource.getName());
        // The resource that already holds the requested name, if any.
        MoResource moResource1 = selectOne(moResourceSelect);
        // Saving is allowed when the name is unused or belongs to this same id. For example,
        // giving id 5 a name held by id 7 fails, while re-saving id 5 under its current name
        // succeeds.
        if (moResource1 == null || moResource1.getId().longValue() == moResource.getId().longValue()) {
            moResource.setUpdateId(userId);
            moResourceMapper.updateByPrimaryKeySelective(moResource);
            return ResultResponse.success();
        } else {
            return ResultResponse.failed("资源名称重复");
        }
    }

    @Override
    public ResultResponse<?> delete(Long id) {
        //判断该资源已经被实例使用，是否可以删除
        MoDbActualDetail moDbActualDetail = new MoDbActualDetail();
        moDbActualDetail.setResourceId(id);
        // Any detail row pointing at this resource means an instance still uses it, so the row is
        // kept.
        List<MoDbActualDetail> detailList = moDbActualDetailService.select(moDbActualDetail);
        if (CollectionUtil.isNotEmpty(detailList)) {
            return ResultResponse.failed("资源被实例引用，请先删除对应实例");
        }
        moResourceMapper.deleteByPrimaryKey(id);

        return ResultResponse.success();
    }

    @Override
    public ResultResponse<?> deleteSelected(List<Long> ids) {
        // Each id goes through the single delete, and the loop stops at the first id that fails.
        for (Long id : ids) {
            //判断该资源已经被实例使用，是否可以删除
            if (!delete(id).isSucceeded()) {
                return ResultResponse.failed("资源被实例引用，请先删除对应实例");
            }
        }
        return ResultResponse.success();
    }

    @Override
    public ResultResponse<?> find(Long userId) {
        MoResource moResource = new MoResource();
        // A null or 0 userId means no creator filter.
        if (userId != null && userId != 0L) {
            moResource.setCreateId(userId);
        }
        List<MoResource> resourceList = select(moResource);
        //TODO 该方法需要脱敏 目前只清空密码
        for (MoResource resource : resourceList) {
            // Every row gets the placeholder, including rows that had no password, unlike list.
            resource.setUserPassword("identification");
        }
        return ResultResponse.success(resourceList);
    }

    @Override
    public ResultResponse<?> check(MoResource moResource) {
        SshService sshService = SshFactory.newInstance(moResource);
        ResultResponse<String> response = ResultResponse.success("校验成功");
        try {
            // The connection must work before any command is sent.
            if (!sshService.isConn()) {
                response = ResultResponse.failed("资源服务器连接失败");
            } else {
                // Both probes always run. On a Linux host uname is expected to answer, and on
                // Windows systeminfo.
                String unameOutput = sshService.executeWithoutCD("uname -a");
                String systeminfoOutput = sshService.executeWithoutCD("systeminfo");
                // If neither probe produced output, the system is treated as unsupported.
                if (StringUtils.isEmpty(unameOutput) && StringUtils.isEmpty(systeminfoOutput)) {
                    response = ResultResponse.failed("目标资源操作系统不为WINDOWS或者LINUX");
                } else if (!StringUtils.contains(unameOutput, "Linux") && moResource.getOperatSystem().intValue() == ResourceEnum.System.LINUX.getCode().intValue()
                    || !StringUtils.contains(systeminfoOutput, "Windows") && moResource.getOperatSystem().intValue() == ResourceEnum.System.WINDOWS.getCode().intValue()) {
                    response = ResultResponse.failed("目标资源操作系统与当前填写操作系统不一致");
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            return ResultResponse.failed("连接失败，请确认资源路径正确");
        } finally {
            sshService.close();
        }
        return response;
    }

    @Override
    public ResultResponse<?> port(MoResource moResource) {
        // Always succeeds with an empty body. Neither the resource nor any connection is used.
        return ResultResponse.success(null);
    }

    /**
     * 根据id校验服务器是否连接成功
     *
     * @param id 资源id
     */
    @Override
    public ResultResponse<?> checkById(Long id) {
        // Runs the same SSH check on the stored row, including its saved credentials.
        MoResource moResource = selectByPrimaryKey(id);
        return check(moResource);
    }

    @Override
    public ResultResponse<?> enumReleaseType() {
        List<ResourceReleaseTypeEnumVO> list = Lists.newArrayList();
        for (ResourceEnum.ReleaseType type : ResourceEnum.ReleaseType.values()) {
            // Unlike the other enum lists, each entry also carries its systemCode.
            list.add(ResourceReleaseTypeEnumVO.builder().name(type.getName()).code(type.getCode()).systemCode(type.getSystemCode()).build());
        }
        return ResultResponse.success(list);
    }

    /**
     * 连接资源服务器获取发行类型编码
     */
    @Override
    public ResultResponse<?> getReleaseType(MoResource moResource) {
        SshService sshService = SshFactory.newInstance(moResource);
        try {
            if (!sshService.isConn()) {
                return ResultResponse.failed("无法连接资源服务器");
            }
            // The code comes from the connected SshService. The early return above and this return
            // both still reach close.
            Integer releaseTypeCode = sshService.getReleaseTypeCode();
            return ResultResponse.success(releaseTypeCode);
        } finally {
            sshService.close();
        }
    }

}
