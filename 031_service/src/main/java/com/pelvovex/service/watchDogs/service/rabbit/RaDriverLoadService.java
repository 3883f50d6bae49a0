/*
 * Keeps the in-memory list of JDBC driver folders. Drivers sit under the drivers folder as
 * <type in lower case>/<version>/*.jar; doLoadDrivers scans that folder (once at start-up and again
 * after a driver is added or deleted) into a map keyed by database type (ProductTypeEnum type) and
 * then by driver version, whose values are the version folders that DbPool loads jars from.
 * writeToPro registers every driver folder found on disk that has no driver record yet in the
 * driver tables (ra_drive and its file rows), in the same form insertToRaFile stores.
 */
package com.pelvovex.service.watchDogs.service.rabbit;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ObjectUtil;

import com.pelvovex.service.watchDogs.common.exception.ServiceException;
import com.pelvovex.service.watchDogs.common.type.ProductTypeEnum;
import com.pelvovex.service.watchDogs.data.model.RaDrive;
import com.pelvovex.service.watchDogs.mapper.mbg.RaDriveFlieMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RaDriveMapper;
import com.pelvovex.service.watchDogs.service.config.DriverConfig;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RaDriverLoadService {

    private static final Logger log = LoggerFactory.getLogger(RaDriverLoadService.class);

    /**
     * 数据库类型 -> (驱动版本 -> 驱动版本目录)
     */
    private final Map<String, Map<String, File>> drivers = new ConcurrentHashMap<>();

    @Resource
    private DriverConfig driverConfig;
    @Resource
    private RaDriveMapper raDriveMapper;
    @Resource
    private RaDriveFlieMapper raDriveFlieMapper;

    @PostConstruct
    public void init() {
        doLoadDrivers();
    }

    /**
     * 扫描驱动目录，重新加载全部驱动版本
     */
    public synchronized void doLoadDrivers() {
        File baseDir = new File(driverConfig.getDriversBasePath());
        if (!baseDir.isDirectory()) {
            log.warn("驱动目录不存在:{}", baseDir.getAbsolutePath());
        }
        Map<String, Map<String, File>> loaded = new ConcurrentHashMap<>();
        for (ProductTypeEnum productType : ProductTypeEnum.values()) {
            String type = productType.getType();
            if (loaded.containsKey(type)) {
                continue;
            }
            Map<String, File> versions = new TreeMap<>();
            File typeDir = new File(baseDir, type.toLowerCase());
            File[] versionDirs = typeDir.listFiles(File::isDirectory);
            if (versionDirs != null) {
                for (File versionDir : versionDirs) {
                    versions.put(versionDir.getName(), versionDir);
                }
            }
            loaded.put(type, versions);
            log.info("加载驱动,类型:{},版本:{}", type, versions.keySet());
        }
        drivers.keySet().retainAll(loaded.keySet());
        drivers.putAll(loaded);
    }

    /**
     * 全部驱动：数据库类型 -> (驱动版本 -> 驱动版本目录)
     */
    public Map<String, Map<String, File>> getDrivers() {
        return drivers;
    }

    /**
     * 指定数据库类型的全部驱动版本及目录，无则为空
     */
    public Map<String, File> getDriverVersionWithPath(String type) {
        Map<String, File> versions = drivers.get(type);
        return versions == null ? Collections.emptyMap() : versions;
    }

    /**
     * 指定数据库类型和驱动版本的驱动目录
     */
    public File getVersionDriverFile(String type, String driverVersion) {
        File driverDir = getDriverVersionWithPath(type).get(driverVersion);
        if (driverDir == null) {
            throw new ServiceException("未找到驱动,类型:" + type + ",版本:" + driverVersion);
        }
        return driverDir;
    }

    /**
     * 将驱动目录中尚未登记的驱动写入驱动表
     */
    @Transactional(rollbackFor = Exception.class)
    public void writeToPro() {
        doLoadDrivers();
        drivers.forEach((type, versions) -> versions.forEach((version, dir) -> {
            String driverClass = ProductTypeEnum.getDriveByType(type);
            RaDrive query = new RaDrive();
            query.setDriverVersion(version);
            query.setDriverClass(driverClass);
            if (ObjectUtil.isNotEmpty(raDriveMapper.selectOne(query))) {
                return;
            }
            RaDrive raDrive = new RaDrive();
            raDrive.setDriverType(type);
            raDrive.setDriverVersion(version);
            raDrive.setDriverClass(driverClass);
            raDrive.setDriverPath(DriverConfig.DRIVERS_DIR + File.separator + type.toLowerCase() + File.separator + version);
            raDriveMapper.insert(raDrive);
            List<String> jarFiles = FileUtil.listFileNames(dir.getAbsolutePath());
            if (!jarFiles.isEmpty()) {
                raDriveFlieMapper.insertByDriverId(raDrive.getId(), jarFiles);
            }
            log.info("登记驱动,类型:{},版本:{},文件:{}", type, version, jarFiles);
        }));
    }
}
