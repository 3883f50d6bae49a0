/*
 * At startup, this ApplicationRunner (ordered 6) reads two directory settings by key through
 * RaConfigService. It turns each into a path, creates the directory if needed, and keeps the
 * results in filePath and clienthubPath. Other beans then build names under filePath with
 * getAbsoluteName, getPrefixAbsoluteName and generateFileName. Before run has finished, or when a
 * key has no record, the getters return null. The class also registers the multipartResolver bean,
 * whose cleanup only clears the request's parts.
 */
package com.pelvovex.service.watchDogs.service.config;

import com.pelvovex.service.watchDogs.contract.rabbit.RaConfigService;
import com.pelvovex.service.watchDogs.data.model.RaConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.support.StandardMultipartHttpServletRequest;
import org.springframework.web.multipart.support.StandardServletMultipartResolver;

@Component
@Order(6)
public class FileConfig implements ApplicationRunner {

    private static final Logger log = LoggerFactory.getLogger(FileConfig.class);

    public static final String FILE_PATH_KEY = "file_path";
    public static final String CLIENTHUB_PATH_KEY = "clienthub_path";

    private String filePath;

    private String clienthubPath;

    @Autowired
    private RaConfigService raConfigService;

    @Override
    public void run(ApplicationArguments args) throws Exception {
        filePath = checkFilPath(FILE_PATH_KEY);
        clienthubPath = checkFilPath(CLIENTHUB_PATH_KEY);
    }

    /**
     * Looks up the record whose configKey equals key. A value that starts with "/" or contains no
     * ":" is joined to user.dir, so "upload" becomes "<user.dir>/upload" and "/data" becomes
     * "<user.dir>//data", while a value such as "D:\files" is kept as is. The config value must be
     * non-null.
     */
    private String checkFilPath(String key) {
        RaConfig raConfig = new RaConfig();
        raConfig.setConfigKey(key);
        raConfig = raConfigService.selectOne(raConfig);

        if (raConfig == null) {
            log.error("key:{},文件路径未设置!!!", key);
            return null;
        }

        String path = raConfig.getConfigValue();
        //如果路径是相对路径，处理相对路径
        if (path.startsWith("/") || !path.contains(":")) {
            String currentDirectory = System.getProperty("user.dir");
            path = currentDirectory + File.separator + path;
        }
        // Only one trailing separator is stripped.
        if (path.endsWith(File.separator))
            path = path.substring(0, path.length() - 1);
        File file = new File(path);
        // The result of mkdirs is not checked, and a path that is a plain file is only logged, so
        // callers still receive the path in both cases.
        if (!file.exists()) {
            file.mkdirs();
            log.info("key:{},创建文件夹{}", key, path);
        }
        if (file.isFile()) {
            log.error("key:{},{}不是目录!!!", key, path);
        }

        return path;
    }

    public String getAbsoluteName(String fileName) {
        return getFilePath() + File.separator + fileName;
    }

    /**
     * Files.createDirectories creates the prefix directory, and any missing parents, only when
     * needed, so repeated calls with the same prefix succeed.
     */
    public String getPrefixAbsoluteName(String fileName, String prefix) throws IOException {
        Files.createDirectories(Paths.get(getFilePath() + File.separator + prefix));
        return getFilePath() + File.separator + prefix + File.separator + fileName;
    }

    /**
     * Keeps only the text from the last dot. "a.tar.gz" with id 42 gives "42.gz", while "noext"
     * and ".bashrc" (dot at index 0) both give "42".
     */
    public String generateFileName(String srcFileName, Long id) {
        String newFileName = String.valueOf(id);
        if (srcFileName.lastIndexOf(".") > 0) {
            String suffix = srcFileName.substring(srcFileName.lastIndexOf("."));
            newFileName = newFileName + suffix;
        }
        return newFileName;
    }


    @Bean(name = "multipartResolver")
    public StandardServletMultipartResolver multipartResolver() {
        StandardServletMultipartResolver multipartResolver = new DoNotCleanupMultipartResolver();
        // Parses multipart content eagerly when the request is resolved, rather than on first
        // access to the parts.
        multipartResolver.setResolveLazily(false);
        return multipartResolver;
    }

    public static class DoNotCleanupMultipartResolver extends StandardServletMultipartResolver {
        @Override
        public void cleanupMultipart(MultipartHttpServletRequest request) {
            try {
                if (request instanceof StandardMultipartHttpServletRequest) {
                    ((StandardMultipartHttpServletRequest) request).getRequest().getParts().clear();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public String getFilePath() {
        return filePath;
    }

    public String getClienthubPath() {
        return clienthubPath;
    }
}
