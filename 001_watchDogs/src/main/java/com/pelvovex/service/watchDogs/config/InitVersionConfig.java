package com.pelvovex.service.watchDogs.config;

import cn.hutool.core.collection.CollectionUtil;

import com.pelvovex.service.watchDogs.common.type.ProductTypeEnum;
import com.pelvovex.service.watchDogs.common.util.PropertiesUtils;
import com.pelvovex.service.watchDogs.common.util.StringUtils;
import com.pelvovex.service.watchDogs.common.util.VersionUtils;
import com.pelvovex.service.watchDogs.contract.cm.MoDbCmService;
import com.pelvovex.service.watchDogs.contract.monkey.MoDbActualService;
import com.pelvovex.service.watchDogs.service.config.DataSourceConfig;
import com.pelvovex.service.watchDogs.service.config.db.DbPool;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;
import com.pelvovex.service.watchDogs.service.rabbit.RaDriverLoadService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.annotation.Order;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.stereotype.Component;

@Component
@Order(value = 2)
public class InitVersionConfig implements ApplicationRunner {
    private static final Logger log = LoggerFactory.getLogger(InitVersionConfig.class);
    /**
     * Maps a version string, taken from the SQL file name without its extension, to the full text
     * of that file.
     */
    private static final HashMap<String, String> versionMap = new HashMap<>();
    public static String newVersion = "1.0.0";
    /**
     * For example, with user.dir set to /opt/app, the path becomes
     * /opt/app/config/version.properties.
     */
    private static String versionConfigPath = System.getProperty("user.dir") + File.separator + "config" + File.separator + "version.properties";// 版本配置文件路径
    private final ResourcePatternResolver resourcePatternResolver = new PathMatchingResourcePatternResolver();
    /**
     * The flag is set only on paths that finish normally. If a connection or SQL failure throws,
     * it stays false.
     */
    public static boolean initFlag = false; // 是否执行完初始化数据库
    @Autowired
    private DataSourceConfig dataSourceConfig;
    @Autowired
    private RaDriverLoadService raDriverLoadService;
    @Autowired
    private MoDbActualService moDbActualService;
    @Autowired
    private MoDbCmService moDbCmService;

    @Override
    public void run(ApplicationArguments args) throws Exception {

        // ***********准备阶段，获取当前程序版本
        initVersion();
        log.info("当前程序版本：{}", newVersion);
        // ***********判断是否发现外部配置文件，是否需要更新
        Properties versionConfig = PropertiesUtils.get(versionConfigPath);
        // With no external properties file, no SQL is run at all and the database is taken as
        // already current.
        if (versionConfig == null) {
            log.info("未发现外部配置文件,无需执行升级操作");
            initFlag = true;
            return;
        }
        log.info("发现外部配置文件");
        log.info("外部配置文件当前版本:{}，是否执行过初始化sql:{}", versionConfig.getProperty("version"), versionConfig.getProperty("initsql"));
        // Skipping the upgrade needs both conditions: the recorded version equals newVersion, and
        // that version's SQL has completed.
        if (versionConfig.getProperty("version").equals(newVersion) && versionConfig.getProperty("initsql").equals("true")) {
            log.info("当前程序版本与外部配置文件版本一致，无需升级");
            initFlag = true;
            return;
        }

        // *************获取版本集合，逐个执行
        // 1、如果未执行初始化sql，则先执行外部配置版本的sql
        if (versionConfig.getProperty("initsql").equals("false")) {
            // initsql=false means the SQL for the recorded version was started but never
            // confirmed, so that version is run again first.
            initDB(versionConfig.getProperty("version"), versionConfig);
        }
        // 2、外部配置文件版本不等于最新程序版本，则需要逐个匹配执行
        if (!versionConfig.getProperty("version").equals(newVersion)) {
            // VersionUtils is given the program version, the recorded version and every bundled
            // version. Each version it returns is run in the order of the list.
            List<String> versionCompareList = VersionUtils.getCompare(newVersion, versionConfig.getProperty("version"), new ArrayList<>(versionMap.keySet()));
            // 获取需要逐个升级的版本并执行
            if (CollectionUtil.isNotEmpty(versionCompareList)) {
                for (String versionCompare : versionCompareList) {
                    initDB(versionCompare, versionConfig);
                }
            }
            // 3、还需要执行最新版本
            initDB(newVersion, versionConfig);
        }
        // ************收尾阶段
        raDriverLoadService.writeToPro();
        initFlag = true;
    }

    /**
     * 用于获取到版本号，并将版本号与对应的初始化sql进行匹配
     */
    private void initVersion() throws IOException {
        Resource[] resources = resourcePatternResolver.getResources("classpath:sql/*.sql");
        for (Resource resource : resources) {
            String fileName = getResourceFileName(resource); // 文件名（版本号）
            String content = getResourceContent(resource); // 文件内容（对应版本的初始化sql）
            // Starting from "1.0.0", each file name goes through VersionUtils.getNew, so
            // newVersion ends up as the value that function keeps after seeing every file.
            newVersion = VersionUtils.getNew(newVersion, fileName);
            versionMap.put(fileName, content);
        }
    }

    /**
     * 获取sql文件名（不含扩展名）
     */
    private String getResourceFileName(Resource resource) throws IOException {
        String uri = resource.getURI().toString();
        // Example: for ".../sql/1.2.0.sql", the name starts after the last "/" and ends before the
        // last ".", which gives "1.2.0".
        int endIndex = uri.lastIndexOf("/") + 1;
        int fileExtensionIndex = uri.lastIndexOf(".");

        return uri.substring(endIndex, fileExtensionIndex);
    }

    /**
     * 获取sql文件内容
     */
    private String getResourceContent(Resource resource) throws IOException {
        StringBuilder contentBuilder = new StringBuilder();
        try (InputStream inputStream = resource.getInputStream();
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line is rebuilt with "\n", so the stored text always ends with a newline.
                contentBuilder.append(line).append("\n");
            }
        }
        return contentBuilder.toString();
    }

    /**
     * 执行版本初始化sql
     */
    private void initDB(String version, Properties versionConfig) throws SQLException, InterruptedException {
        // 写入版本号到配置文件
        PropertiesUtils.writeAttr(versionConfigPath, versionConfig, "version", version);
        // initsql is set to false before the SQL runs and to true only after it succeeds. If
        // execution is interrupted, the next start sees false and re-runs this version.
        PropertiesUtils.writeAttr(versionConfigPath, versionConfig, "initsql", "false");
        log.info("执行版本sql，版本号：{}", version);
        // 执行该版本sql
        if (StringUtils.isNotEmpty(versionMap.get(version))) {
            // 默认使用第一个驱动
            Map<String, File> xugudbDriverList = raDriverLoadService.getDriverVersionWithPath(ProductTypeEnum.XUGUDB.getType());
            // The driver used is whichever path comes first in the map's iteration order.
            String xugudbDriverPath = xugudbDriverList.values().iterator().next().getAbsolutePath();

            // 尝试连接20次，有一次成功则退出
            int tryNum = 1;
            DbPool dataSource = null;
            // Up to 20 attempts are made, with a 1-second sleep after each failure, so the wait
            // lasts at most about 20 seconds before giving up.
            while (tryNum < 21) {
                try {
                    log.info("第{}次尝试连接支撑库", tryNum);
                    dataSource = DbPoolManager.getDbPool(xugudbDriverPath, dataSourceConfig.getDriverClassName(), dataSourceConfig.getUrl(), dataSourceConfig.getUsername(), dataSourceConfig.getPassword(), ProductTypeEnum.XUGUDB.getType(), ProductTypeEnum.XUGUDB.getVersion());
                    log.info("连接支撑库成功");
                    break;
                } catch (Exception e) {
                    log.error("连接支撑库报错：{}", e.getMessage());
                    Thread.sleep(1000);
                }
                tryNum++;
            }

            if (dataSource == null) {
                log.error("尝试连接20次支撑库，均失败，程序启动失败！！请手动检查");
                throw new RuntimeException();
            }

            Connection conn = dataSource.getConnection();
            Statement statement = null;
            try {
                statement = conn.createStatement();
                // The whole file text is sent in a single execute call on one statement.
                statement.execute(versionMap.get(version));
            } catch (Exception e) {
                log.error("执行版本sql报错，版本号：{},错误信息: {}", version, e.toString());
                // Rethrowing skips the final initsql=true write and makes the runner fail startup.
                throw e;
            } finally {
                // The statement and the connection are closed whether the SQL succeeds or fails,
                // so the connection goes back to the pool.
                if (statement != null) {
                    statement.close();
                }
                // 使用完后关闭连接
                if (conn != null) {
                    conn.close();
                }
            }
        }
        // 写入初始化状态到配置文件
        PropertiesUtils.writeAttr(versionConfigPath, versionConfig, "initsql", "true");
    }
}
