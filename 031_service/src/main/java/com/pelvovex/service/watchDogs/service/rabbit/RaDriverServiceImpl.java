/*
 * Manages the JDBC drivers the service can load: it lists registered driver records, describes the
 * supported database types and versions taken from ProductTypeEnum, registers a new driver version
 * and deletes driver versions. Driver rows and their file rows are read and written through
 * RaDriveMapper and RaDriveFlieMapper. RaDriverLoadService holds the in-memory map of loaded
 * driver directories, keyed by type and then by version. Deletion removes the directory on disk
 * first, then that id's database rows, then updates that map and reloads drivers, one id at a time.
 */
package com.pelvovex.service.watchDogs.service.rabbit;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ObjectUtil;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.exception.ServiceException;
import com.pelvovex.service.watchDogs.common.type.ProductTypeEnum;
import com.pelvovex.service.watchDogs.common.util.JdbcUrlUtils;
import com.pelvovex.service.watchDogs.common.util.ObjectUtils;
import com.pelvovex.service.watchDogs.common.util.PageResult;
import com.pelvovex.service.watchDogs.common.util.StringUtils;
import com.pelvovex.service.watchDogs.contract.rabbit.RaDriverService;
import com.pelvovex.service.watchDogs.data.model.RaDrive;
import com.pelvovex.service.watchDogs.data.vo.rabbit.driver.DatabaseTypeDetailVO;
import com.pelvovex.service.watchDogs.data.vo.rabbit.driver.DatabaseTypeDriverVO;
import com.pelvovex.service.watchDogs.data.vo.rabbit.driver.DriveCreateVo;
import com.pelvovex.service.watchDogs.mapper.mbg.RaDriveFlieMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RaDriveMapper;
import com.pelvovex.service.watchDogs.service.config.DriverConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Resource;

import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RaDriverServiceImpl extends GenericServiceImpl<RaDrive, Long, RaDriveMapper> implements RaDriverService {

    private static final Logger log = LoggerFactory.getLogger(RaDriverServiceImpl.class);
    @Resource
    private RaDriverLoadService raDriverLoadService;
    @Autowired
    private RaDriveMapper raDriveMapper;
    @Autowired
    private RaDriveFlieMapper raDriveFlieMapper;

    @Resource
    private DriverConfig driverConfig;


    @Override
    public RaDriveMapper getGenericMapper() {
        return raDriveMapper;
    }

    /**
     * 获取全部的数据库类型和版本信息
     *
     * @return
     */
    @Override
    public ResultResponse<?> getAllDriver() {

        List<DatabaseTypeDriverVO> lists = new ArrayList<>();
        Map<String, Map<String, File>> drivers = raDriverLoadService.getDrivers();
        AtomicInteger i = new AtomicInteger(1);
        List<DatabaseTypeDriverVO> finalLists = lists;
        drivers.forEach((driverType, versions) -> {
            versions.forEach((driverVersion, driverDir) -> {
                String absolutePath = driverDir.getAbsolutePath();
                String path = absolutePath.substring(absolutePath.indexOf("drivers"));
                finalLists.add(DatabaseTypeDriverVO.builder()
                        .driverType(driverType)
                        .driverVersion(driverVersion)
                        .driverClass(ProductTypeEnum.getDriveByType(driverType))
                        .driverPath(path)
                        .jarFiles(FileUtil.listFileNames(driverDir.getAbsolutePath()))
                        .build());

            });
        });
        lists = lists.stream().sorted((o1, o2) -> {
            if ("XuguDB".equals(o1.getDriverType())) {
                return -1;
            } else if ("XuguDB".equals(o2.getDriverType())) {
                return 1;
            }
            return 0;
        }).collect(Collectors.toList());
        lists.forEach(t -> t.setId(i.getAndIncrement()));

        // The response is built from the database rows joined with their files, not from the
        // directories scanned above.
        List<DatabaseTypeDriverVO> res = raDriveMapper.selectByRaDriverFile();
        res.forEach(t -> {
            // Stored paths look like "drivers<sep>type<sep>version"; skipping the 7 letters of
            // "drivers" plus one separator rebases the rest onto the configured base, so
            // "drivers/mysql/8.0" becomes base + "/mysql/8.0".
            t.setDriverPath(driverConfig.getDriversBasePath() + File.separator + t.getDriverPath().substring(t.getDriverPath().indexOf("drivers") + 8));
        });
        return ResultResponse.success(res);
    }


    /**
     * 获取支持的类型
     *
     * @return
     */
    @Override
    public ResultResponse<?> getTypes() {

        List<DatabaseTypeDetailVO> voList = new ArrayList<>();

        for (ProductTypeEnum type : ProductTypeEnum.values()) {
            // Rebuilds the list of types already collected on each pass, so several enum constants
            // sharing one type (for example one per version) yield a single entry, taken from the
            // first such constant in declaration order.
            List<String> tmpList = voList.stream().map(DatabaseTypeDetailVO::getType).collect(Collectors.toList());
            // 不添加相同的连接数据库的数据类型
            if (!tmpList.contains(type.getType())) {
                DatabaseTypeDetailVO vo = ObjectUtils.clone(type, DatabaseTypeDetailVO.class);
                vo.setName(type.getName());
                vo.setType(type.getType());
                // Each URL pattern of the type is turned into a template by JdbcUrlUtils, keeping
                // the original order and count.
                String[] urls = new String[type.getUrl().length];
                for (int i = 0; i < type.getUrl().length; i++) {
                    urls[i] = JdbcUrlUtils.getTemplateUrl(type.getUrl()[i]);
                }
                vo.setUrl(urls);
                voList.add(vo);
            }
        }
        return ResultResponse.success(voList);
    }

    /**
     * 获取指定类型的驱动信息
     *
     * @param type
     * @return
     */
    @Override
    public ResultResponse<?> getDrivers(String type) {
        AtomicInteger i = new AtomicInteger(1);
        List<DatabaseTypeDriverVO> lists = new ArrayList<>();
        List<DatabaseTypeDriverVO> finalLists = lists;
        raDriverLoadService.getDriverVersionWithPath(type).forEach((driverVersion, driverDir) -> {
            finalLists.add(DatabaseTypeDriverVO.builder()
                    .driverType(type)
                    .driverVersion(driverVersion)
                    .driverClass(ProductTypeEnum.getDriveByType(type))
                    .driverPath(driverDir.getAbsolutePath())
                    .jarFiles(FileUtil.listFileNames(driverDir.getAbsolutePath()))
                    .build());
        });
        lists = lists.stream().sorted((o1, o2) -> {
            if ("XuguDB".equals(o1.getDriverType())) {
                return -1;
            } else if ("XuguDB".equals(o2.getDriverType())) {
                return 1;
            }
            return 0;
        }).collect(Collectors.toList());
        lists.forEach(t -> t.setId(i.getAndIncrement()));

        // As in getAllDriver, the result comes from the database rows for this type, with paths
        // rebased the same way.
        List<DatabaseTypeDriverVO> res = raDriveMapper.getDirver(type);
        res.forEach(t -> {
            t.setDriverPath(driverConfig.getDriversBasePath() + File.separator + t.getDriverPath().substring(t.getDriverPath().indexOf("drivers") + 8));
        });
        return ResultResponse.success(res);
    }

    /**
     * 获取各数据库类型的全部版本
     *
     * @return
     */
    @Override
    public ResultResponse<?> allVersion() {

        // Groups enum constants by type; a type whose constants all have an empty version still
        // appears, mapped to an empty list.
        Map<String, List<String>> resultMap = new HashMap<>();
        for (ProductTypeEnum type : ProductTypeEnum.values()) {
            String name = type.getType();
            String version = type.getVersion();
            // putIfAbsent keeps the list started by an earlier constant of the same type, so two
            // MySQL constants with versions "5.7" and "8.0" give one key holding both versions.
            resultMap.putIfAbsent(name, new ArrayList<>());
            if (!version.isEmpty()) {
                resultMap.get(name).add(version);
            }
        }
        return ResultResponse.success(resultMap);
    }

    @Transactional
    @Override
    public ResultResponse<?> insertToRaFile(DriveCreateVo driveCreateVo) {
        // The type is lower-cased for the directory name while the version is used as given, so
        // "MySQL" and "8.0" give "drivers/mysql/8.0".
        String path = "drivers" + File.separator + driveCreateVo.getDriverType().toLowerCase() + File.separator + driveCreateVo.getDriverVersion();
        Path driverDir = Paths.get(path).normalize();
        // After normalization a valid path must stay below "drivers" with at least three elements;
        // a version of "../x" normalizes to "drivers/x", which has only two elements and is
        // rejected.
        if (!isInsideDir(Paths.get("drivers"), driverDir) || driverDir.getNameCount() < 3) {
            return ResultResponse.failed("驱动路径不合法");
        }
        String driveClass = ProductTypeEnum.getDriveByType(driveCreateVo.getDriverType());
        driveCreateVo.setDriverClass(driveClass);
        driveCreateVo.setDriverPath(path);
        RaDrive raDrive = new RaDrive();
        raDrive.setDriverVersion(driveCreateVo.getDriverVersion());
        raDrive.setDriverClass(driveClass);
        // Duplicates are detected by version plus driver class, not by type, so two types sharing
        // a driver class cannot register the same version string.
        RaDrive existingDrive = raDriveMapper.selectOne(raDrive);
        if (ObjectUtil.isNotEmpty(existingDrive)) {
            return ResultResponse.failed("已存在相同版本");
        }
        raDrive.setDriverPath(path);
        raDrive.setDriverType(driveCreateVo.getDriverType());

        raDriveMapper.insert(raDrive);
        // The file rows are keyed by the id read back from raDrive after the insert, so the insert
        // has to fill in the generated key; being transactional, both inserts roll back together
        // if the second one fails.
        raDriveFlieMapper.insertByDriverId(raDrive.getId(), driveCreateVo.getFileName());
        return ResultResponse.success();
    }


    @Override
    public ResultResponse<?> list(Integer pageNum, Integer pageSize, String type) {
        // Reuses getAllDriver and reads its "data" entry, so the list is already rebased;
        // filtering and paging then happen in memory.
        List<DatabaseTypeDriverVO> voList = (List<DatabaseTypeDriverVO>) this.getAllDriver().get("data");

        if (StringUtils.isNotEmpty(type)) {
            // The type match ignores case, so "mysql" selects rows stored as "MySQL".
            voList = voList.stream().filter(vo -> vo.getDriverType().equalsIgnoreCase(type)).collect(Collectors.toList());
        }

        return ResultResponse.success(PageResult.getPageInfo(pageNum, pageSize, voList));
    }

    // A failure keeps the rows already deleted, since their folders are already gone from disk.
    @Transactional(noRollbackFor = Exception.class)
    @Override
    public ResultResponse<?> delete(List<Long> ids) {

        ids.forEach(id -> {
            RaDrive raDrive = raDriveMapper.selectByPrimaryKey(id);

            // Stored paths are relative and are resolved against the working directory, the same
            // root that isInsideDir checks against.
            Path startPath = Paths.get(System.getProperty("user.dir") + File.separator + raDrive.getDriverPath());
            Path driversBase = Paths.get(System.getProperty("user.dir"), "drivers").normalize();
            // Rejects paths that normalize outside working-directory/drivers or to that directory
            // itself, so a stored "drivers/../x" or a bare "drivers" is never walked.
            if (!isInsideDir(driversBase, startPath)) {
                throw new ServiceException("驱动路径不合法");
            }
            try (Stream<Path> stream = Files.walk(startPath)) {
                // Sorting in reverse puts children such as "a/b/c.jar" before their parent "a/b",
                // so each directory is empty when its turn comes to be deleted.
                stream.sorted(Comparator.reverseOrder())
                        .forEach(path -> {
                            try {
                                Files.delete(path);
                            } catch (IOException e) {
                                throw new RuntimeException(e);
                            }
                        });

                // The rows go with their folder, so an id that fails later leaves none pointing
                // at a removed folder.
                raDriveMapper.deleteByIds(Collections.singletonList(id));
                //删除筛选表中的数据
                raDriveFlieMapper.deleteByDirIds(Collections.singletonList(id));

                // 调整对应的内存中的数据信息
                raDriverLoadService.getDrivers().get(raDrive.getDriverType()).remove(raDrive.getDriverVersion());

                // 解析驱动包信息
                raDriverLoadService.doLoadDrivers();
            } catch (Exception e) {

                // Matches a file-lock message in the platform's localized text to report a jar
                // still in use; any other failure is rethrown as a ServiceException. Either way
                // the loop stops, and the earlier ids stay deleted from disk and database alike.
                if (e.getMessage().contains("另一个程序正在使用此文件，进程无法访问")) {
                    throw new RuntimeException("jar包正在被使用,无法删除");
                } else {
                    throw new ServiceException(e.getMessage());
                }
            }
        });
        return ResultResponse.success();
    }

    /**
     * startsWith compares whole path elements, so "drivers2/x" is not inside "drivers", and the
     * base itself is excluded because it equals normalizedBase.
     */
    private static boolean isInsideDir(Path base, Path target) {
        Path normalizedBase = base.normalize();
        Path normalized = target.normalize();
        return normalized.startsWith(normalizedBase) && !normalized.equals(normalizedBase);
    }
}
