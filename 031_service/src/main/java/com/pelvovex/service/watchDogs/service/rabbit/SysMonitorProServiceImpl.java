/*
 * Manages remote Prometheus and Grafana installations on servers reached over SSH and SFTP,
 * looking up the saved SysMonitorPro record for a deployment type through selectCountPro (1 is
 * queried for Prometheus and 2 for Grafana). Deploying, editing config, changing ports, starting
 * and stopping all follow the same path: build a shell or cmd command string, push files with
 * SFTPUtil, run the command through SshService, then copy the DTO into the record. Grafana is
 * driven over HTTP. A service account is created with Basic auth from the stored AES-encrypted
 * password, and its token, saved as graToken, authorises folder, datasource and dashboard calls.
 * Browser links carry a JWT signed with the key from the jwks.json that deploy uploads into
 * Grafana's conf directory.
 */
package com.pelvovex.service.watchDogs.service.rabbit;

import cn.hutool.core.util.ObjectUtil;
import cn.hutool.json.JSON;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson.JSONObject;
import com.jcraft.jsch.SftpException;
import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.type.ResourceEnum;
import com.pelvovex.service.watchDogs.common.util.AESUtils;
import com.pelvovex.service.watchDogs.common.util.FileUtils;
import com.pelvovex.service.watchDogs.common.util.HttpUtils;
import com.pelvovex.service.watchDogs.common.util.ObjectUtils;
import com.pelvovex.service.watchDogs.common.util.PropertiesUtils;
import com.pelvovex.service.watchDogs.common.util.RSAUtil;
import com.pelvovex.service.watchDogs.common.util.SFTPUtil;
import com.pelvovex.service.watchDogs.common.util.StringUtils;
import com.pelvovex.service.watchDogs.contract.monkey.MoResourceService;
import com.pelvovex.service.watchDogs.contract.rabbit.SysMonitorProService;
import com.pelvovex.service.watchDogs.data.dto.prometheus.ConfigDeployDTO;
import com.pelvovex.service.watchDogs.data.dto.prometheus.config.GlobalPConfig;
import com.pelvovex.service.watchDogs.data.dto.prometheus.config.HttpSdConfig;
import com.pelvovex.service.watchDogs.data.dto.prometheus.config.Labels;
import com.pelvovex.service.watchDogs.data.dto.prometheus.config.PrometheusConfig;
import com.pelvovex.service.watchDogs.data.dto.prometheus.config.ScrapeConfig;
import com.pelvovex.service.watchDogs.data.dto.prometheus.config.StaticConfig;
import com.pelvovex.service.watchDogs.data.dto.prometheus.config.TargetGroup;
import com.pelvovex.service.watchDogs.data.model.MoDbActual;
import com.pelvovex.service.watchDogs.data.model.MoResource;
import com.pelvovex.service.watchDogs.data.model.RaConfig;
import com.pelvovex.service.watchDogs.data.model.SysMonitorPro;
import com.pelvovex.service.watchDogs.data.vo.rabbit.prometheus.ClientHubVO;
import com.pelvovex.service.watchDogs.data.vo.rabbit.prometheus.GraSessionUrlVO;
import com.pelvovex.service.watchDogs.mapper.mbg.MoDbActualDetailMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MoDbActualMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RaConfigMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.SysMonitorProMapper;
import com.pelvovex.service.watchDogs.service.monkey.ssh.SshFactory;
import com.pelvovex.service.watchDogs.service.monkey.ssh.SshService;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.ini4j.Config;
import org.ini4j.Ini;
import org.ini4j.Profile;
import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.stereotype.Service;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.introspector.Property;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Spring service on top of the generic CRUD base. Every public operation returns a ResultResponse:
 * lookups that find nothing and unreachable servers become failed responses rather than
 * exceptions, except where a method throws RuntimeException.
 */
@Service
public class SysMonitorProServiceImpl extends GenericServiceImpl<SysMonitorPro, Long, SysMonitorProMapper> implements SysMonitorProService {
    private final static Logger log = LoggerFactory.getLogger(SysMonitorProServiceImpl.class);

    /**
     * user.dir目录， 临时文件
     */
    private static String versionConfigPath = System.getProperty("user.dir") + File.separator + "tmp";
    /**
     * Resolves the resource id in a DTO to host, SSH port and credentials for SFTPUtil and
     * SshFactory.
     */
    @Autowired
    private MoResourceService resourceService;

    @Autowired
    private SysMonitorProMapper sysMonitorProMapper;
    /**
     * Gives the port this application's own web server listens on, which goes into the Prometheus
     * http_sd URL.
     */
    @Autowired
    private ServletWebServerApplicationContext webServerAppCtxt;
    /**
     * Source of the rows that discover turns into scrape target groups.
     */
    @Autowired
    private MoDbActualDetailMapper moDbActualDetailMapper;
    @Autowired
    private MoDbActualMapper moDbActualMapper;
    /**
     * Only used to read the clienthub_path row, whose value is the local directory holding the
     * archives, the rule file and jwks.json.
     */
    @Autowired
    private RaConfigMapper raConfigMapper;

    /**
     * Hands the SysMonitorPro mapper to GenericServiceImpl so the inherited CRUD methods work on
     * that table.
     */
    @Override
    public SysMonitorProMapper getGenericMapper() {
        return sysMonitorProMapper;
    }

    public ResultResponse<?> deploy(ConfigDeployDTO configDeployDTO) {
        // A missing resource is the only lookup checked here; the clienthub_path row is
        // dereferenced below without a check.
        MoResource moResource = resourceService.selectByPrimaryKey(configDeployDTO.getResourid());
        if (moResource == null) {
            return ResultResponse.failed("未找到对应资源");
        }
        RaConfig raConfig = raConfigMapper.selectOne(new RaConfig().setConfigKey("clienthub_path"));

        SysMonitorPro res = sysMonitorProMapper.selectCountPro(configDeployDTO.getDeType());
        if (ObjectUtil.isNotEmpty(res)) {
            return ResultResponse.success("http://" + moResource.getUrl() + ":" + res.getPort() + "/targets");
        }

        //安装普罗grafana
        String dbPath = raConfig.getConfigValue();
        // The alert rule file always sits directly in the clienthub_path directory, whichever OS
        // is targeted.
        String rulePath = raConfig.getConfigValue() + File.separator + "node_p99_rules.yml";
        // replaceName is the folder the archive extracts into, relative to inputPath; the launch
        // directory and the stored DePath are both built from it.
        String replaceName = null;
        String inputPath = configDeployDTO.getDePath();
        //服务器启动命令
        String code = null;
        // System 1 takes the Windows branch with archives under a "windows" subfolder; any other
        // value uses the "Linux" subfolder.
        if (configDeployDTO.getSystem() == 1) {
            //windows 压缩包在clienthub指定路径windows目录下
            dbPath = dbPath + File.separator + "windows";
            //1-普罗-windows
            if (configDeployDTO.getDeType() == 1) {
                // The replace call only strips the extension, giving "prometheus-windows" as the
                // extracted folder name.
                replaceName = "prometheus-windows.zip".replace(".zip", "");
                dbPath = dbPath + File.separator + "prometheus-windows.zip";
                // Run from the extracted folder; port 9090 gives "prometheus.exe
                // --web.listen-address=:9090".
                code = "prometheus.exe --web.listen-address=:" + configDeployDTO.getPort();
            } else {
                //2-grafana-windows
                dbPath = dbPath + File.separator + "grafana-w.zip";
                // Grafana's Windows binary lives in grafana-w plus bin. File.separator is the
                // separator of the JVM running this service, not of the target host.
                replaceName = "grafana-w.zip".replace(".zip", "") + File.separator + "bin";
                // In cmd, the missing space before && keeps a trailing space out of the value that
                // set assigns, so the port reaches Grafana as e.g. "3000".
                code = "set GF_SERVER_HTTP_PORT=" + configDeployDTO.getPort() + "&& grafana-server.exe";
            }
        } else {
            //linux 压缩包在clienthub指定路径Linux目录下
            dbPath = dbPath + File.separator + "Linux";
            //1-普罗-linux
            if (configDeployDTO.getDeType() == 1) {
                replaceName = "prometheus.tar".replace(".tar", "");
                dbPath = dbPath + File.separator + "prometheus.tar";
                // The config path is relative, so this only works when run from the extracted
                // prometheus folder; nohup, the output.log redirect and the trailing & detach the
                // process from the SSH session.
                code = "nohup ./prometheus --config.file=prometheus.yml --web.listen-address=:" + configDeployDTO.getPort() + "> output.log 2>&1 &";
            } else {
                //2-grafana-linux
                dbPath = dbPath + File.separator + "grafana.tar";
                replaceName = "grafana.tar".replace(".tar", "");

                // Grafana on Linux is launched with absolute paths, so the quoted install root is
                // spliced in front of each unquoted suffix. For dePath /opt/mon and port 3000 the
                // shell sees '/opt/mon'/grafana/bin/grafana-server with
                // --homepath='/opt/mon'/grafana.
                String quotedPath = shellQuote(configDeployDTO.getDePath());
                code = "export GF_SERVER_HTTP_PORT=" + configDeployDTO.getPort()
                        + " && nohup " + quotedPath + "/grafana/bin/grafana-server"
                        + " --homepath=" + quotedPath + "/grafana"
                        + " --config=" + quotedPath + "/grafana/conf/defaults.ini "
                        + " >" + quotedPath + "/grafana/output.log 2>&1 &";
            }
        }

        // Declared outside the try so the finally block can close whichever connections were
        // opened, including after the early return on a failed SSH check.
        SFTPUtil sftpUtil = null;
        SshService sshService = null;

        org.ini4j.Ini ini = null;
        try {

            //更新普罗yml
            InetAddress localhost = InetAddress.getLocalHost();
            // The local host address and web port become the http_sd callback URL that the remote
            // Prometheus polls.
            String hostAddress = localhost.getHostAddress();
            int ownPort = webServerAppCtxt.getWebServer().getPort();

            // 更新 普罗yml配置文件
            PrometheusConfig ymlObject = getYml(configDeployDTO, hostAddress, ownPort, moResource);
            // The YAML text is produced before any connection is opened, so a serialisation error
            // fails the call before anything remote changes.
            String output = convertYml(ymlObject);

            //连接服务器
            sftpUtil = new SFTPUtil(moResource.getUrl(), moResource.getPort(), moResource.getUserName(), moResource.getUserPassword());
            sshService = SshFactory.newInstance(moResource);
            if (!sshService.isConn()) {
                return ResultResponse.failed("服务器连接失败");
            }
            // From here on the OS test goes through the ResourceEnum code instead of comparing
            // getSystem with 1 directly.
            Boolean isWindows = ResourceEnum.System.WINDOWS.getCode().equals(configDeployDTO.getSystem());
            //上传文件
            File DBFile = new File(dbPath);
            // The archive is read from local disk and streamed to the remote inputPath;
            // try-with-resources closes the local stream once the upload returns.
            try (InputStream fileInputStream = Files.newInputStream(DBFile.toPath())) {
                if (isWindows) {
                    //判断所给路径是否存在，统一不存在则创建;
                    sftpUtil.mkdir(inputPath);
                } else {
                    sftpUtil.mkdir(inputPath, isWindows);
                }
                sftpUtil.uploadPGFile(fileInputStream, inputPath, DBFile.getName(), isWindows);
            }

            //解压shell
            if (isWindows) {
                // Extraction must finish before the config uploads below, because those write into
                // the inputPath/replaceName folder the archive creates.
                sshService.unZip(inputPath, DBFile.getName());


                if (configDeployDTO.getDeType().equals(1)) {
                    //ByteArrayInputStream输入流
                    ByteArrayInputStream inputStream = new ByteArrayInputStream(output.getBytes());
                    sftpUtil.uploadPGFile(inputStream, inputPath + "/" + replaceName, "prometheus.yml", isWindows);
                    // Uploaded beside prometheus.yml because getYml lists the rule file by bare
                    // name, which Prometheus resolves against the config file's folder.
                    File ruleFile = new File(rulePath);
                    try (InputStream ruleInputStream = Files.newInputStream(ruleFile.toPath())) {
                        sftpUtil.uploadPGFile(ruleInputStream, inputPath + "/" + replaceName, ruleFile.getName(), isWindows);
                    }
                } else {

                    // 设置 Grafana 配置文件路径
                    String confPath = getPath(inputPath + "/grafana-w/conf", "", true);
                    // 读取 Grafana 配置文件的输入流
                    InputStream inputStream = sftpUtil.readiniFile(confPath, "defaults.ini", isWindows);
                    ini = new Ini();
                    // Reads the remote defaults.ini, switches on JWT auth and points it at
                    // jwks.json, then writes the file back through the same SFTP session.
                    getIni(inputStream, sftpUtil, ini, confPath, isWindows, configDeployDTO.getPort());
                    //gra jwks.json文件生成
                    File jwksFile = new File(raConfig.getConfigValue() + File.separator + "jwks.json");
                    try (InputStream jwksFileInputStream = Files.newInputStream(jwksFile.toPath())) {
                        sftpUtil.uploadPGFile(jwksFileInputStream, inputPath + "/grafana-w/conf", jwksFile.getName(), isWindows);
                    }
                }
                //更新路径
                configDeployDTO.setDePath(inputPath + "\\" + replaceName);
                //启动
                sshService.executeFile(getPath(inputPath + "/" + replaceName, "", true), code);

            } else {
                sshService.unTar(inputPath, DBFile.getName());

                if (configDeployDTO.getDeType().equals(1)) {
                    //ByteArrayInputStream输入流
                    ByteArrayInputStream inputStream = new ByteArrayInputStream(output.getBytes());
                    sftpUtil.uploadPGFile(inputStream, inputPath + "/" + replaceName, "prometheus.yml", isWindows);
                    File ruleFile = new File(rulePath);
                    try (InputStream ruleInputStream = Files.newInputStream(ruleFile.toPath())) {
                        sftpUtil.uploadPGFile(ruleInputStream, inputPath + "/" + replaceName, ruleFile.getName(), isWindows);
                    }
                } else {

                    // 设置 Grafana 配置文件路径
                    String confPath = inputPath + "/" + replaceName + "/conf";
                    // 读取 Grafana 配置文件的输入流
                    InputStream inputStream = sftpUtil.readiniFile(confPath, "defaults.ini", isWindows);
                    ini = new Ini();
                    getIni(inputStream, sftpUtil, ini, confPath, isWindows, configDeployDTO.getPort());
                    //gra jwks.json文件生成
                    File jwksFile = new File(raConfig.getConfigValue() + File.separator + "jwks.json");
                    try (InputStream jwksFileInputStream = Files.newInputStream(jwksFile.toPath())) {
                        sftpUtil.uploadPGFile(jwksFileInputStream, inputPath + "/" + replaceName + "/conf", jwksFile.getName(), isWindows);
                    }
                }
                //更新路径
                configDeployDTO.setDePath(inputPath + "/" + replaceName);
                //启动
                sshService.executeFile(inputPath + "/" + replaceName, code, false);
            }

            // The record is written only after every remote step has succeeded; BeanUtils copies
            // the matching DTO properties, including the rewritten DePath.
            SysMonitorPro sysMonitorPro = new SysMonitorPro();
            BeanUtils.copyProperties(configDeployDTO, sysMonitorPro);
            sysMonitorProMapper.insertSelective(sysMonitorPro);

        } catch (Exception e) {
            // Any failure, remote or local, becomes a failed response carrying the exception's
            // message; nothing is inserted on this path.
            return ResultResponse.failed(e.getMessage());
        } finally {
            if (sftpUtil != null) {
                sftpUtil.close();
            }
            if (sshService != null) {
                sshService.close();
            }
        }
        return ResultResponse.success("http://" + moResource.getUrl() + ":" + configDeployDTO.getPort());
    }


    private void getIni(InputStream inputStream, SFTPUtil sftpUtil, org.ini4j.Ini ini, String confPath, Boolean isWindows, Integer port) throws IOException, SftpException {

        // The ini4j options must be set before load, because they govern how the file is parsed
        // and stored.
        Config config = ini.getConfig();
        config.setEscape(false);  // 禁用转义
        config.setGlobalSection(true);  // 启用全局 section
        config.setEmptyOption(true);  // 允许空选项
        config.setComment(true);  // 允许注释
        config.setMultiOption(true);  // 允许同一节中的多个键
        // With '.' as path separator a section name like auth.jwt is addressed as written.
        config.setPathSeparator('.');// 设置路径分隔符为点号
        // 加载 Grafana 配置文件的内容
        ini.load(inputStream);
        // 获取特定的配置项
        Profile.Section auth = ini.get("auth");

        // 修改配置项
        auth.put("token_rotation_interval_minutes", "1");
        // The auth section is assumed to exist; only the auth.jwt section gets an explicit null
        // check.
        auth.put("oauth_state_cookie_max_age", "30");
        // 获取 [auth.jwt] section
        Profile.Section section = ini.get("auth.jwt");
        //保留全局 section 中 app_mode、instance_name 的原值
        String app_mode = ini.get("?", "app_mode");
        // With global-section support on, ini4j files the keys that appear before any [section]
        // under the name "?"; these two keys are read and put back under that name before the file
        // is stored.
        ini.put("?", "app_mode", app_mode);
        String instance_name = ini.get("?", "instance_name");
        ini.put("?", "instance_name", instance_name);

        // The exception reaches deploy's catch and becomes a failed response, while the extracted
        // archive stays on the server.
        if (section == null) {
            // 处理 section 不存在的情况
            throw new RuntimeException("Section [auth.jwt] not found in INI file");
        }
        // 修改配置项
        section.put("enabled", "true");
        section.put("enable_login_token", "true");
        // Grafana reads the JWT from this header, takes the username from the sub claim (getJwt
        // sets it to admin), and url_login lets the token arrive as the auth_token query parameter
        // that graLogin and graRaLogin append.
        section.put("header_name", "X-JWT-Assertion");
        section.put("username_claim", "sub");
        if (isWindows) {
            //windows grafana jwks.json 路径参数处理
            //C:\\test\\grafana-w\\conf\\jwks.json
            String jskpath = confPath + "/jwks.json";
            String replacepath = jskpath.replace('/', '\\');
            // On Windows the jwk_set_file value is given with backslashes throughout.
            section.put("jwk_set_file", replacepath);
        } else {
            section.put("jwk_set_file", confPath + "/jwks.json");
        }
        section.put("auto_sign_up", "true");
        section.put("url_login", "true");

        // 将修改后的 defaults.ini 文件写回
        OutputStream outputStream = sftpUtil.putIniFile(confPath, "defaults.ini", isWindows);
        ini.store(outputStream);
        inputStream.close();
        outputStream.close();
    }

    private PrometheusConfig getYml(ConfigDeployDTO configDeployDTO, String ip, int port, MoResource moResource) {
        // Builds a fresh Prometheus config each time; nothing is read from the remote file, so any
        // hand edits there are replaced when this output is uploaded.
        PrometheusConfig config = new PrometheusConfig();

        // 设置 global
        GlobalPConfig global = new GlobalPConfig();
        // The DTO interval is in seconds; intervalTime 15 yields "15s" for both scrape and
        // evaluation.
        global.setScrape_interval(configDeployDTO.getIntervalTime() + "s");
        global.setEvaluation_interval(configDeployDTO.getIntervalTime() + "s");
        config.setGlobal(global);

        // 设置 rule_files
        config.setRule_files(Collections.singletonList("node_p99_rules.yml"));

        // 设置 scrape_configs
        ScrapeConfig prometheusJob = new ScrapeConfig();
        prometheusJob.setJob_name("prometheus");
        StaticConfig staticConfig = new StaticConfig();
        // Prometheus scrapes itself at the resource URL and the DTO port (the service port, not
        // the SSH port of the resource), e.g. "h:9090".
        staticConfig.setTargets(Collections.singletonList(moResource.getUrl() + ":" + configDeployDTO.getPort()));
        prometheusJob.setStatic_configs(Collections.singletonList(staticConfig));

        ScrapeConfig httpSdJob = new ScrapeConfig();
        httpSdJob.setJob_name("http_sd_example");
        HttpSdConfig httpSdConfig = new HttpSdConfig();
        // The second job points Prometheus at this application's own address and web port;
        // discover() builds lists of targets with labels, the shape an HTTP service discovery
        // endpoint returns.
        httpSdConfig.setUrl("http://" + ip + ":" + port + "/monitor/discover");
        httpSdJob.setHttp_sd_configs(Collections.singletonList(httpSdConfig));

        // 设置多个 scrape_config 对象
        config.setScrape_configs(Arrays.asList(prometheusJob, httpSdJob));  // 将两个对象加入列表

        return config;
    }

    private String convertYml(PrometheusConfig prometheusConfig) {
        // Block style with Unicode allowed yields the indented multi-line form that Prometheus
        // reads.
        DumperOptions options = new DumperOptions();
        options.setAllowUnicode(true);
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setPrettyFlow(true);  // 设置为 true 以启用多行格式

        Representer representer = new Representer(options) {
            {
                // Registering the class with the plain map tag keeps a "!!" class tag line out of
                // the output.
                this.addClassTag(PrometheusConfig.class, Tag.MAP);
                this.getPropertyUtils().setSkipMissingProperties(true);  // 忽略缺失的属性
            }

            @Override
            protected NodeTuple representJavaBeanProperty(Object javaBean, Property property, Object propertyValue, Tag customTag) {
                // Dropping null properties keeps unset DTO fields out of the file instead of
                // writing them as null.
                if (propertyValue == null) {
                    return null;  // 忽略 null 值的属性
                }
                return super.representJavaBeanProperty(javaBean, property, propertyValue, customTag);
            }
        };

        Yaml yaml = new Yaml(representer, options);

        return yaml.dump(prometheusConfig);
    }

    /**
     * 将参数包装为 shell 单引号字符串
     */
    private static String shellQuote(String value) {
        // Wraps the value in single quotes and rewrites each inner quote as close-escape-reopen,
        // so /opt/a'b becomes '/opt/a'\''b'; a null value throws NullPointerException.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    private String getPath(String base, String extra, Boolean isWindows) {
        // Resolving the empty string gives back the base path in the local JVM's separators; on a
        // Windows JVM, "/opt/x" comes out as \opt\x.
        String string = Paths.get(base).resolve(extra).toString();
        //不是windows系统，需要将'\\'替换为'/'
        if (!isWindows) {
            // For Linux targets the backslashes are turned back into forward slashes, so the
            // example above returns "/opt/x".
            string = string.replaceAll("\\\\", "/");
        }

        return string;
    }

    /**
     * 接收后端传的数据修改
     *
     * @param configDeployDTO
     * @return
     */
    public ResultResponse<?> configCreate(List<ConfigDeployDTO> configDeployDTO) {
        // Registers installations that already exist on servers. The connection variables are
        // shared across loop iterations and closed by each iteration's finally.
        SFTPUtil sftpUtil = null;
        SshService sshService = null;
        // Read once before the loop; its directory supplies the rule file uploaded when a remote
        // config has no rule_files.
        RaConfig raConfig = raConfigMapper.selectOne(new RaConfig().setConfigKey("clienthub_path"));
        for (ConfigDeployDTO deployDTO : configDeployDTO) {

            try {
                MoResource moResource = resourceService.selectByPrimaryKey(deployDTO.getResourid());
                if (moResource == null) {
                    return ResultResponse.failed("未找到对应资源");
                }
                // The first DTO whose type already has a record ends the whole call with that
                // instance's URL; the remaining DTOs are neither checked nor stored.
                SysMonitorPro res = sysMonitorProMapper.selectCountPro(deployDTO.getDeType());
                if (ObjectUtil.isNotEmpty(res)) {
                    return ResultResponse.success("http://" + moResource.getUrl() + ":" + res.getPort());
                }
                try {
                    InetAddress localhost = InetAddress.getLocalHost();
                    String hostAddress = localhost.getHostAddress();
                    //获取web服务端口
                    int ownPort = webServerAppCtxt.getWebServer().getPort();
                    sftpUtil = new SFTPUtil(moResource.getUrl(), moResource.getPort(), moResource.getUserName(), moResource.getUserPassword());
                    sshService = SshFactory.newInstance(moResource);
                    if (!sshService.isConn()) {
                        // This return still runs the outer finally, so both connections are
                        // closed.
                        return ResultResponse.failed("服务器连接失败");
                    }
                    Boolean isWindows = ResourceEnum.System.WINDOWS.getCode().equals(deployDTO.getSystem());
                    //1-普罗，2-gra
                    //普罗添加httpsd
                    if (deployDTO.getDeType().equals(1)) {
                        //读取文件内容
                        String remotePath = deployDTO.getDePath() + "/prometheus.yml";
                        // The DTO's DePath must be the folder that holds the running instance's
                        // prometheus.yml.
                        String originalYml = sftpUtil.readFile(remotePath, isWindows);

                        // 1. 读取原有 YAML 内容
                        Yaml yaml = new Yaml();
                        // SnakeYAML loads mappings as LinkedHashMap, so the dump below keeps the
                        // original key order.
                        Map<String, Object> yamlMap = yaml.load(originalYml);

                        // 2. 修改global的参数
                        Map<String, String> globalMap = (Map<String, String>) yamlMap.get("global");
                        // A config without a global mapping throws NullPointerException here,
                        // caught below and turned into a failed response.
                        globalMap.put("evaluation_interval", deployDTO.getIntervalTime() + "s");
                        globalMap.put("scrape_interval", deployDTO.getIntervalTime() + "s");

                        //修改 rule_files
                        List<String> ruleFiles = (List<String>) yamlMap.get("rule_files");
                        // An empty or absent rule_files list is replaced by the bundled rule file,
                        // which is uploaded first so the new reference resolves.
                        if (ruleFiles == null || ruleFiles.isEmpty()) {

                            // 规则文件位于clienthub_path配置的目录下
                            String rulePath = raConfig.getConfigValue() + File.separator + "node_p99_rules.yml";
                            String inputPath = deployDTO.getDePath();
                            File ruleFile = new File(rulePath);
                            try (InputStream fileInputStream = Files.newInputStream(ruleFile.toPath())) {
                                sftpUtil.uploadPGFile(fileInputStream, inputPath, ruleFile.getName(), isWindows);
                            }
                            ruleFiles = new ArrayList<>();
                            // 矫正 rule_files
                            ruleFiles.add("node_p99_rules.yml");
                            yamlMap.put("rule_files", ruleFiles);
                        }

                        //修改 scrape_configs  添加普罗host
                        List<Map<String, Object>> scrapeConfigs = (List<Map<String, Object>>) yamlMap.get("scrape_configs");
                        // Only the first target of each static config in the job named prometheus
                        // is replaced, e.g. with "h:9090"; other jobs and other targets are
                        // untouched.
                        for (Map<String, Object> scrapeConfig : scrapeConfigs) {
                            if ("prometheus".equals(scrapeConfig.get("job_name"))) {
                                List<Map<String, Object>> staticConfigs = (List<Map<String, Object>>) scrapeConfig.get("static_configs");
                                for (Map<String, Object> staticConfig : staticConfigs) {
                                    List<String> targets = (List<String>) staticConfig.get("targets");
                                    if (targets != null && !targets.isEmpty()) {
                                        // 修改 target 主机地址
                                        targets.set(0, moResource.getUrl() + ":" + deployDTO.getPort());
                                    }
                                }
                            }
                        }

                        // 创建 YAML 配置类的 Representer
                        DumperOptions options = new DumperOptions();
                        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);

                        // Same null-dropping representer as convertYml; the value dumped here is a
                        // plain map, so the class tag has no effect.
                        Representer representer = new Representer(options) {
                            {
                                this.addClassTag(PrometheusConfig.class, Tag.MAP);
                                this.getPropertyUtils().setSkipMissingProperties(true);  // 忽略缺失的属性
                            }

                            @Override
                            protected NodeTuple representJavaBeanProperty(Object javaBean, Property property, Object propertyValue, Tag customTag) {
                                if (propertyValue == null) {
                                    return null;  // 忽略 null 值的属性
                                }
                                return super.representJavaBeanProperty(javaBean, property, propertyValue, customTag);
                            }
                        };

                        // 创建 Yaml 实例
                        Yaml modifiedYaml = new Yaml(representer, options);

                        // 将 Java 对象转换为 YAML 格式
                        String dump = modifiedYaml.dump(yamlMap);

                        //http_sd 配置
                        String proYml = "- http_sd_configs:\n" +
                                "  - url: http://" + hostAddress + ":" + ownPort + "/monitor/discover\n" +
                                "  job_name: http_sd_example";

                        // 检查 http_sd_configs 是否已经在 Yaml 中声明
                        String newContent;
                        // Duplicate check is textual on the original file and only spots the form
                        // where http_sd_configs opens a list item.
                        if (!originalYml.contains("- http_sd_configs")) {
                            if (originalYml.endsWith("\n")) {
                                newContent = dump + proYml;
                            } else {
                                newContent = dump + "\n" + proYml;
                            }
                        } else {
                            // 已经存在 http_sd_configs，不需要重复添加
                            newContent = dump;
                        }
                        // 写入修改后的内容到远程文件
                        sftpUtil.writeFile(remotePath, newContent, isWindows);
                    }

                } catch (Exception e) {
                    return ResultResponse.failed(e.getMessage());
                }
            } finally {
                // Runs once per DTO, so each iteration opens and closes its own connections.
                if (sftpUtil != null) {
                    sftpUtil.close();
                }
                if (sshService != null) {
                    sshService.close();
                }
            }

            //添加至普罗数据库
            List<SysMonitorPro> clone = ObjectUtils.clone(Collections.singletonList(deployDTO), SysMonitorPro.class);
            sysMonitorProMapper.batchInsert(clone);
        }
        return ResultResponse.success();
    }

    /**
     * 检查该资源下端口是否占用、密码是否正确
     *
     * @param configDeployDTO
     * @return
     */
    public ResultResponse<?> check(ConfigDeployDTO configDeployDTO) throws Exception {
        // Path syntax is checked before any lookup or connection. The Windows pattern wants a
        // drive letter and backslashes, e.g. C:\mon\prom, and rejects forward slashes.
        if (ResourceEnum.System.WINDOWS.getCode().equals(configDeployDTO.getSystem())) {
            // 定义正则表达式来匹配 Windows 文件夹路径格式
            String regex = "^[a-zA-Z]:\\\\(?:[^\\\\/:*?\"<>|\\r\\n]+\\\\)*[^\\\\/:*?\"<>|\\r\\n]*$";
            // 检查路径是否有效
            boolean isValid = configDeployDTO.getDePath().matches(regex);
            if (!isValid) {
                return ResultResponse.failed("windows路径格式不正确");
            }
        } else {
            // 定义正则表达式来匹配 Unix/Linux 文件夹路径的合法格式
            String regex = "^/([^/\\*\\?\\\"\\<\\>\\|]+/)*[^/\\*\\?\\\"\\<\\>\\|]*$";
            // 检查路径是否有效
            boolean isValid = configDeployDTO.getDePath().matches(regex);
            if (!isValid) {
                return ResultResponse.failed("linux路径格式不正确");
            }
        }

        MoResource moResource = resourceService.selectByPrimaryKey(configDeployDTO.getResourid());
        if (moResource == null) {
            return ResultResponse.failed("未找到对应资源");
        }
        SshService sshService = SshFactory.newInstance(moResource);
        try {
            if (!sshService.isConn()) {
                return ResultResponse.failed("服务器连接失败");
            }
            Boolean isWindows = ResourceEnum.System.WINDOWS.getCode().equals(configDeployDTO.getSystem());
            String result = null;
            // Record of the same deployment type, used both for the password check and to
            // recognise the port as this service's own.
            SysMonitorPro res = sysMonitorProMapper.selectCountPro(configDeployDTO.getDeType());
            //密码是否修改，如果修改，就要检查修改的密码是否正确
            if (!configDeployDTO.getGraStatus() && configDeployDTO.getDeType().equals(2) && configDeployDTO.getTask().equals(2)) {
                String url = "http://" + res.getIp() + ":" + res.getPort() + "/login";
                JSONObject jsonObject = new JSONObject();

                //登录
                jsonObject.put("user", configDeployDTO.getUserName());
                // The password arrives RSA-encrypted and is decrypted here before the login post.
                jsonObject.put("password", RSAUtil.decrypt(configDeployDTO.getPassWord()));
                Map<String, String> header = new HashMap<>();

                String s = HttpUtils.graPostJson(url, header, jsonObject.toJSONString());
                JSON parse = JSONUtil.parse(s);
                String message = parse.getByPath("message").toString();
                // Success is recognised solely by Grafana's "Logged in" message; any other message
                // counts as wrong credentials.
                if (!message.equals("Logged in")) {
                    return ResultResponse.failed("账号密码错误");
                }
            }
            //普罗或grafana
            if (ObjectUtil.isNotEmpty(res) && res.getPort().equals(configDeployDTO.getPort())) {
                return ResultResponse.success();
            }
            // A non-empty result means something on the server holds the port; the same call's
            // output is used elsewhere as a PID.
            result = sshService.executeCommand(configDeployDTO.getPort(), isWindows);
            if (result != null && !result.isEmpty()) {
                return ResultResponse.failed("端口 " + configDeployDTO.getPort() + " 已被占用");
            }
        } finally {
            sshService.close();
        }
        return ResultResponse.success();
    }

    /**
     * 修改配置
     *
     * @param configDeployDTO
     * @return
     */
    public ResultResponse<?> configUpdate(ConfigDeployDTO configDeployDTO) {
        // Applies edits to a recorded instance. Grafana password changes rotate the service
        // account token first; a port change stops the old process, rewrites files and relaunches;
        // the record is updated last.
        String stopCode = null;

        MoResource moResource = resourceService.selectByPrimaryKey(configDeployDTO.getResourid());
        if (moResource == null) {
            return ResultResponse.failed("未找到对应资源");
        }
        SFTPUtil sftpUtil = null;
        SshService sshService = null;
        // The existing record supplies the old IP, port and credentials for every remote call
        // below.
        SysMonitorPro res = sysMonitorProMapper.selectCountPro(configDeployDTO.getDeType());
        RaConfig raConfig = raConfigMapper.selectOne(new RaConfig().setConfigKey("clienthub_path"));

        //grafana修改了密码，删除原有name的账号，根据新密码登录并创建新的账号
        if (configDeployDTO.getDeType().equals(2)) {
            // Both passwords are stored AES-encrypted, so they are compared after decryption.
            if (!AESUtils.decrypt(res.getPassWord()).equals(AESUtils.decrypt(configDeployDTO.getPassWord()))) {
                //查询是否存在
                //已经修改密码，所以这里要用原密码去查询
                String tokenUrl = "http://" + res.getIp() + ":" + res.getPort() + "/api/serviceaccounts/search?query=" + res.getUserName();
                String token = getToken(tokenUrl, res.getUserName(), res.getPassWord());
                JSON parse = JSONUtil.parse(token);
                JSONArray serviceAccounts = parse.getByPath("serviceAccounts", JSONArray.class);
                String id = null;
                if (ObjectUtil.isNotEmpty(serviceAccounts)) {
                    // Only the first matching service account is taken; its id picks the account
                    // to delete.
                    id = JSONUtil.parse(serviceAccounts.get(0)).getByPath("id").toString();
                }
                //存在服务账号则删除
                if (StringUtils.isNotEmpty(id)) {
                    String deleteUrl = "http://" + res.getIp() + ":" + res.getPort() + "/api/serviceaccounts/" + id;
                    deleteToken(deleteUrl, res.getUserName(), res.getPassWord());
                }
                String url = "http://" + res.getIp() + ":" + res.getPort() + "/api/serviceaccounts";
                //根据原密码判断
                String basicAuth = getBasicAuth(res.getUserName(), res.getPassWord());
                Map<String, String> header = getFirstHeader(basicAuth);
                JSONObject json = new JSONObject();
                json.put("name", res.getUserName());
                json.put("role", "Admin");
                String s = HttpUtils.graPostJson(url, header, json.toJSONString());
                JSON parse2 = JSONUtil.parse(s);
                // A create response without an id is read as the account already existing, and the
                // whole update stops.
                if (ObjectUtil.isEmpty(parse2.getByPath("id"))) {
                    return ResultResponse.failed("已存在服务账号");
                }
                // A token is minted for the new account and stored as graToken through the DTO
                // copy at the end.
                String userToken = getUserToken(res, header, parse2);
                JSON res2 = JSONUtil.parse(userToken);
                String key = res2.getByPath("key").toString();

                configDeployDTO.setUserName(configDeployDTO.getUserName());
                configDeployDTO.setPassWord(configDeployDTO.getPassWord());
                configDeployDTO.setGraToken(key);
            }
        }
        //端口是否修改
        if (!configDeployDTO.getPort().equals(res.getPort())) {
            try {
                sftpUtil = new SFTPUtil(moResource.getUrl(), moResource.getPort(), moResource.getUserName(), moResource.getUserPassword());
                sshService = SshFactory.newInstance(moResource);
                if (!sshService.isConn()) {
                    return ResultResponse.failed("服务器连接失败");
                }
                Boolean isWindows = ResourceEnum.System.WINDOWS.getCode().equals(configDeployDTO.getSystem());
                //停止服务
                String result = sshService.executeCommand(res.getPort(), isWindows);
                //先去停止其他的资源
                if (StringUtils.isNotEmpty(result)) {
                    if (isWindows) {
                        stopCode = "taskkill /pid " + result + " /f";
                        sshService.executeFile(getPath(configDeployDTO.getDePath(), "", true), stopCode);
                    } else {
                        stopCode = "kill -9 " + result;
                        sshService.executeFile(configDeployDTO.getDePath(), stopCode, false);
                    }
                }

                InetAddress localhost = InetAddress.getLocalHost();
                String hostAddress = localhost.getHostAddress();
                //每次启动服务时，都上传报警规则文件
                String rulePath = raConfig.getConfigValue() + File.separator + "node_p99_rules.yml";
                String inputPath = configDeployDTO.getDePath();
                File ruleFile = new File(rulePath);
                try (InputStream fileInputStream = Files.newInputStream(ruleFile.toPath())) {
                    // The rule file is uploaded into DePath on each port change so
                    // prometheus.yml's reference to it resolves.
                    sftpUtil.uploadPGFile(fileInputStream, inputPath, ruleFile.getName(), isWindows);
                }

                //获取web服务端口
                int ownPort = webServerAppCtxt.getWebServer().getPort();
                // 更新 普罗yml配置文件
                PrometheusConfig yml = getYml(configDeployDTO, hostAddress, ownPort, moResource);
                //获取流并上传文件
                String s = convertYml(yml);
                //启动命令
                String code = null;
                //windows  linux的启动逻辑不同

                if (isWindows) {
                    if (configDeployDTO.getDeType().equals(1)) {
                        //ByteArrayInputStream输入流
                        ByteArrayInputStream inputStream = new ByteArrayInputStream(s.getBytes());
                        // Prometheus gets the regenerated prometheus.yml; Grafana only needs the
                        // new port in its launch command.
                        sftpUtil.uploadFile(inputStream, configDeployDTO.getDePath(), "prometheus.yml", isWindows);
                        code = "prometheus.exe --web.listen-address=:" + configDeployDTO.getPort();
                    } else {
                        code = "set GF_SERVER_HTTP_PORT=" + configDeployDTO.getPort() + "&& grafana-server.exe";
                    }
                    sshService.executeFile(getPath(configDeployDTO.getDePath(), "", true), code);
                } else {
                    if (configDeployDTO.getDeType().equals(1)) {
                        //ByteArrayInputStream输入流
                        ByteArrayInputStream inputStream = new ByteArrayInputStream(s.getBytes());
                        sftpUtil.uploadFile(inputStream, configDeployDTO.getDePath(), "prometheus.yml", isWindows);
                        code = "nohup ./prometheus --config.file=prometheus.yml --web.listen-address=:" + configDeployDTO.getPort() + "> output.log 2>&1 &";
                    } else {
                        //2-grafana-linux
                        String quotedPath = shellQuote(configDeployDTO.getDePath());
                        // DePath here is the Grafana root stored by deploy (e.g.
                        // /opt/mon/grafana), so the binary and conf paths hang straight off it.
                        code = "export GF_SERVER_HTTP_PORT=" + configDeployDTO.getPort()
                                + " && nohup " + quotedPath + "/bin/grafana-server"
                                + " --homepath=" + quotedPath
                                + " --config=" + quotedPath + "/conf/defaults.ini "
                                + " >" + quotedPath + "/output.log 2>&1 &";
                    }
                    sshService.executeFile(configDeployDTO.getDePath(), code, false);
                }
            } catch (Exception e) {
                return ResultResponse.failed(e.getMessage());
            } finally {
                if (sftpUtil != null) {
                    sftpUtil.close();
                }
                if (sshService != null) {
                    sshService.close();
                }
            }
        }
        //更改数据库
        SysMonitorPro sysMonitorPro = new SysMonitorPro();
        // Selective update writes only the non-null DTO fields onto the row with the recorded id.
        BeanUtils.copyProperties(configDeployDTO, sysMonitorPro);
        sysMonitorPro.setId(res.getId());
        sysMonitorProMapper.updateByPrimaryKeySelective(sysMonitorPro);
        return ResultResponse.success();
    }

    private String getToken(String url, String username, String password) {
        // GET with Basic auth built from the record's username and AES-encrypted password; the raw
        // response body is returned.
        String basicAuth = getBasicAuth(username, password);
        Map<String, String> header = getFirstHeader(basicAuth);
        String s = HttpUtils.get(url, header);
        return s;
    }

    private String deleteToken(String url, String username, String password) {
        // Same Basic-auth header as getToken, sent as an HTTP DELETE; the raw response is
        // returned.
        String basicAuth = getBasicAuth(username, password);
        Map<String, String> header = getFirstHeader(basicAuth);
        String s = HttpUtils.delete(url, header);
        return s;
    }

    private String updatePassword(String url, String username, String oldPassword, String newPassword) {
        String basicAuth = getBasicAuth(username, oldPassword);
        Map<String, String> header = getFirstHeader(basicAuth);
        JSONObject json = new JSONObject();
        json.put("oldPassword", AESUtils.decrypt(oldPassword));
        json.put("newPassword", AESUtils.decrypt(newPassword));
        String s = HttpUtils.graPutJson(url, header, json.toJSONString());
        return s;
    }

    /**
     * 获取进程PID
     *
     * @param result
     * @param
     * @return
     */
    private String getPId(String result, Integer res) {
        String line = null;
        String processId = null;

        line = result;

        // Only trims the probe output; null stays null, and whatever the probe prints is passed on
        // as the process id.
        if (result != null) {
            processId = line.trim();
        }
        return processId;
    }

    /**
     * 查询普罗或者grafana
     *
     * @return
     */
    public ResultResponse<?> configSelect() {
        SysMonitorPro sysMonitorPro = new SysMonitorPro();
        // An empty entity selects every row; passwords are decrypted before being returned.
        List<SysMonitorPro> res = sysMonitorProMapper.select(sysMonitorPro);
        for (SysMonitorPro re : res) {
            //解密密码
            re.setPassWord(AESUtils.decrypt(re.getPassWord()));
        }
        return ResultResponse.success(res);
    }

    public List<TargetGroup> discover() {

        List<TargetGroup> res = new ArrayList<>();
        // Each row yields two target groups with the same client and node ids, one for the client
        // hub URL and one for the exporter URL.
        List<ClientHubVO> clientHubVOS = moDbActualDetailMapper.selectResource();
        for (ClientHubVO clientHubVO : clientHubVOS) {
            //clientname

            Labels labels = new Labels();
            labels.setClientName(clientHubVO.getClientName());
            // String.valueOf turns a null id into the text "null" rather than failing.
            labels.setClientId(String.valueOf(clientHubVO.getActualId()));
            labels.setNodeId(String.valueOf(clientHubVO.getNodeId()));
            TargetGroup targetGroup = new TargetGroup();
            targetGroup.setLabels(labels);
            targetGroup.setTargets(Arrays.asList(clientHubVO.getClientHubUrl()));

            res.add(targetGroup);

            //exporter
            Labels labelsExport = new Labels();
            // A client named c1 gets a second group labelled c1_export, so the two sources stay
            // apart in Prometheus.
            labelsExport.setClientName(clientHubVO.getClientName() + "_export");
            labelsExport.setClientId(String.valueOf(clientHubVO.getActualId()));
            labelsExport.setNodeId(String.valueOf(clientHubVO.getNodeId()));
            TargetGroup targetGroupExport = new TargetGroup();
            targetGroupExport.setLabels(labelsExport);
            targetGroupExport.setTargets(Arrays.asList(clientHubVO.getExportUrl()));

            res.add(targetGroupExport);
        }
        return res;
    }

    /**
     * 删除普罗或grafana
     *
     * @param ids
     * @return
     */
    public ResultResponse<?> configDelete(List<Long> ids) {

        for (Long id : ids) {
            SysMonitorPro sysMonitorPro = sysMonitorProMapper.selectByPrimaryKey(id);
            // Records that still carry a resource id are skipped; only rows with no resource id
            // are deleted.
            if (ObjectUtil.isNotEmpty(sysMonitorPro.getResourid())) {
                continue;
            }
            sysMonitorProMapper.deleteByPrimaryKey(id);
        }
        return ResultResponse.success();
    }

    /**
     * 普罗grafana跳转
     *
     * @param deType
     * @return
     */
    public ResultResponse<?> selectUrl(Integer deType) {
        // Passes the type straight to the mapper and wraps its result.
        return ResultResponse.success(sysMonitorProMapper.selectUrl(deType));
    }

    /**
     * 修改
     *
     * @param configDeployDTO
     * @return
     */
    public ResultResponse<?> update(ConfigDeployDTO configDeployDTO) {
        // Same password-rotation step as configUpdate, but on a port change it stops the old
        // process and edits the remote prometheus.yml in place; no launch command is issued on
        // this path, start() is the method that launches.
        MoResource moResource = resourceService.selectByPrimaryKey(configDeployDTO.getResourid());

        // The recorded instance for this type supplies the old port, credentials and record id.
        SysMonitorPro oldsysMonitorPro = sysMonitorProMapper.selectCountPro(configDeployDTO.getDeType());
        RaConfig raConfig = raConfigMapper.selectOne(new RaConfig().setConfigKey("clienthub_path"));

        SFTPUtil sftpUtil = null;
        SshService sshService = null;
        String stopCode = null;
        //密码变了重新生成service账号
        if (configDeployDTO.getDeType().equals(2)) {
            // Rotation happens only for Grafana when the decrypted passwords differ.
            if (!AESUtils.decrypt(oldsysMonitorPro.getPassWord()).equals(AESUtils.decrypt(configDeployDTO.getPassWord()))) {
                //查询是否存在
                String tokenUrl = "http://" + oldsysMonitorPro.getIp() + ":" + oldsysMonitorPro.getPort() + "/api/serviceaccounts/search?query=" + oldsysMonitorPro.getUserName();
                String token = getToken(tokenUrl, oldsysMonitorPro.getUserName(), oldsysMonitorPro.getPassWord());
                JSON parse = JSONUtil.parse(token);
                JSONArray serviceAccounts = parse.getByPath("serviceAccounts", JSONArray.class);
                String id = null;
                if (ObjectUtil.isNotEmpty(serviceAccounts)) {
                    id = JSONUtil.parse(serviceAccounts.get(0)).getByPath("id").toString();
                }

                if (StringUtils.isNotEmpty(id)) {
                    String deleteUrl = "http://" + oldsysMonitorPro.getIp() + ":" + oldsysMonitorPro.getPort() + "/api/serviceaccounts/" + id;
                    deleteToken(deleteUrl, oldsysMonitorPro.getUserName(), oldsysMonitorPro.getPassWord());
                }
                String url = "http://" + oldsysMonitorPro.getIp() + ":" + oldsysMonitorPro.getPort() + "/api/serviceaccounts";
                //根据原密码判断
                String basicAuth = getBasicAuth(oldsysMonitorPro.getUserName(), oldsysMonitorPro.getPassWord());
                Map<String, String> header = getFirstHeader(basicAuth);
                JSONObject json = new JSONObject();
                json.put("name", oldsysMonitorPro.getUserName());
                json.put("role", "Admin");
                String s = HttpUtils.graPostJson(url, header, json.toJSONString());
                JSON parse2 = JSONUtil.parse(s);
                // Without an id in the response the account is taken to exist and the update stops
                // before any port change.
                if (ObjectUtil.isEmpty(parse2.getByPath("id"))) {
                    return ResultResponse.failed("已存在服务账号");
                }
                String userToken = getUserToken(oldsysMonitorPro, header, parse2);
                JSON res2 = JSONUtil.parse(userToken);
                String key = res2.getByPath("key").toString();

                configDeployDTO.setUserName(configDeployDTO.getUserName());
                configDeployDTO.setPassWord(configDeployDTO.getPassWord());
                configDeployDTO.setGraToken(key);

            }
        }
        //端口是否修改
        if (!configDeployDTO.getPort().equals(oldsysMonitorPro.getPort())) {
            try {
                sftpUtil = new SFTPUtil(moResource.getUrl(), moResource.getPort(), moResource.getUserName(), moResource.getUserPassword());
                sshService = SshFactory.newInstance(moResource);

                if (!sshService.isConn()) {
                    return ResultResponse.failed("服务器连接失败");
                }
                Boolean isWindows = ResourceEnum.System.WINDOWS.getCode().equals(configDeployDTO.getSystem());

                //查询占用端口的进程id。判断是否是当前默认占用的端口
                String result = sshService.executeCommand(oldsysMonitorPro.getPort(), isWindows);
                // getPId only trims the probe output; the DTO port argument plays no part.
                String pId = getPId(result, configDeployDTO.getPort());

                //先去停止其他的资源
                if (StringUtils.isNotEmpty(pId)) {
                    if (isWindows) {
                        stopCode = "taskkill /pid " + pId + " /f";
                        sshService.executeFile(getPath(configDeployDTO.getDePath(), "", true), stopCode);
                    } else {
                        stopCode = "kill -9 " + pId;
                        sshService.executeFile(configDeployDTO.getDePath(), stopCode, false);
                    }
                }

                if (configDeployDTO.getDeType().equals(1)) {
                    //读取文件内容
                    String remotePath = configDeployDTO.getDePath() + "/prometheus.yml";
                    // The file is edited as a map, so keys this code does not touch stay as they
                    // were, unlike configUpdate's regenerated file.
                    String originalYml = sftpUtil.readFile(remotePath, isWindows);

                    // 1. 读取原有 YAML 内容
                    Yaml yaml = new Yaml();
                    Map<String, Object> yamlMap = yaml.load(originalYml);

                    // 2. 修改global的参数
                    Map<String, String> globalMap = (Map<String, String>) yamlMap.get("global");
                    globalMap.put("evaluation_interval", configDeployDTO.getIntervalTime() + "s");
                    globalMap.put("scrape_interval", configDeployDTO.getIntervalTime() + "s");

                    //修改 rule_files
                    List<String> ruleFiles = (List<String>) yamlMap.get("rule_files");
                    // An empty rule list is replaced by the bundled rule file, uploaded to DePath
                    // first.
                    if (ruleFiles == null || ruleFiles.isEmpty()) {

                        // 规则文件位于clienthub_path配置的目录下
                        String rulePath = raConfig.getConfigValue() + File.separator + "node_p99_rules.yml";
                        String inputPath = configDeployDTO.getDePath();
                        File ruleFile = new File(rulePath);
                        try (InputStream fileInputStream = Files.newInputStream(ruleFile.toPath())) {
                            sftpUtil.uploadPGFile(fileInputStream, inputPath, ruleFile.getName(), isWindows);
                        }
                        ruleFiles = new ArrayList<>();
                        // 矫正 rule_files
                        ruleFiles.add("node_p99_rules.yml");
                        yamlMap.put("rule_files", ruleFiles);
                    }

                    //修改 scrape_configs  添加普罗host
                    List<Map<String, Object>> scrapeConfigs = (List<Map<String, Object>>) yamlMap.get("scrape_configs");
                    // Only the first target of static configs in the prometheus job is moved to
                    // the new port; no http_sd job is appended here.
                    for (Map<String, Object> scrapeConfig : scrapeConfigs) {
                        if ("prometheus".equals(scrapeConfig.get("job_name"))) {
                            List<Map<String, Object>> staticConfigs = (List<Map<String, Object>>) scrapeConfig.get("static_configs");
                            for (Map<String, Object> staticConfig : staticConfigs) {
                                List<String> targets = (List<String>) staticConfig.get("targets");
                                if (targets != null && !targets.isEmpty()) {

                                    // 修改 target 主机地址
                                    targets.set(0, moResource.getUrl() + ":" + configDeployDTO.getPort());
                                }
                            }
                        }
                    }

                    // 创建 YAML 配置类的 Representer
                    DumperOptions options = new DumperOptions();
                    options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);

                    // Same null-dropping representer as the other dumps; block style keeps the
                    // rewritten file multi-line.
                    Representer representer = new Representer(options) {
                        {
                            this.addClassTag(PrometheusConfig.class, Tag.MAP);
                            this.getPropertyUtils().setSkipMissingProperties(true);  // 忽略缺失的属性
                        }

                        @Override
                        protected NodeTuple representJavaBeanProperty(Object javaBean, Property property, Object propertyValue, Tag customTag) {
                            if (propertyValue == null) {
                                return null;  // 忽略 null 值的属性
                            }
                            return super.representJavaBeanProperty(javaBean, property, propertyValue, customTag);
                        }
                    };

                    // 创建 Yaml 实例
                    Yaml modifiedYaml = new Yaml(representer, options);

                    // 将 Java 对象转换为 YAML 格式
                    String dump = modifiedYaml.dump(yamlMap);


                    // 写入修改后的内容到远程文件
                    sftpUtil.writeFile(remotePath, dump, isWindows);

                }
            } catch (Exception e) {
                return ResultResponse.failed(e.getMessage());
            } finally {
                if (sftpUtil != null) {
                    sftpUtil.close();
                }
                if (sshService != null) {
                    sshService.close();
                }
            }
        }

        SysMonitorPro sysMonitorPro = new SysMonitorPro();
        BeanUtils.copyProperties(configDeployDTO, sysMonitorPro);
        // The DTO is written onto the existing row id, with null fields left as they were.
        sysMonitorPro.setId(oldsysMonitorPro.getId());
        sysMonitorProMapper.updateByPrimaryKeySelective(sysMonitorPro);

        return ResultResponse.success();
    }

    public ResultResponse<?> selectType(Integer port, Long resourid, Integer system) {

        MoResource moResource = resourceService.selectByPrimaryKey(resourid);
        if (moResource == null) {
            return ResultResponse.failed("未找到对应资源");
        }
        SshService sshService = SshFactory.newInstance(moResource);
        // Connection failure returns here before the try, so the finally does not run for it.
        if (!sshService.isConn()) {
            return ResultResponse.failed("服务器连接失败");
        }
        try {
            Boolean isWindows = ResourceEnum.System.WINDOWS.getCode().equals(system);
            // Port free when the probe prints nothing: success(true) means usable, success(false)
            // means taken.
            String result = sshService.executeCommand(port, isWindows);
            if (result != null && !result.isEmpty()) {
                return ResultResponse.success(false);
            }
        } finally {
            sshService.close();
        }
        return ResultResponse.success(true);
    }


    /**
     * 停止服务
     *
     * @param configDeployDTO
     * @return
     */
    public ResultResponse<?> stop(ConfigDeployDTO configDeployDTO) {
        String stopCode = null;

        MoResource moResource = resourceService.selectByPrimaryKey(configDeployDTO.getResourid());
        if (moResource == null) {
            return ResultResponse.failed("未找到对应资源");
        }
        SshService sshService = SshFactory.newInstance(moResource);
        if (!sshService.isConn()) {
            return ResultResponse.failed("服务器连接失败");
        }
        try {
            Boolean isWindows = ResourceEnum.System.WINDOWS.getCode().equals(configDeployDTO.getSystem());
            // The DTO port is the one the running service uses; its probe output is the PID to
            // kill.
            String result = sshService.executeCommand(configDeployDTO.getPort(), isWindows);
            String pId = getPId(result, configDeployDTO.getPort());

            if (StringUtils.isNotEmpty(pId)) {
                if (isWindows) {
                    // Windows uses a forced taskkill from DePath; Linux sends kill -9 from the
                    // same folder. Nothing runs when the probe output is empty.
                    stopCode = "taskkill /pid " + pId + " /f";
                    sshService.executeFile(getPath(configDeployDTO.getDePath(), "", true), stopCode);
                } else {
                    stopCode = "kill -9 " + pId;
                    sshService.executeFile(configDeployDTO.getDePath(), stopCode, false);
                }
            }
        } finally {
            sshService.close();
        }
        return ResultResponse.success();
    }

    /**
     * 开启服务
     *
     * @param configDeployDTO
     * @return
     */
    public ResultResponse<?> start(ConfigDeployDTO configDeployDTO) {
        MoResource moResource = resourceService.selectByPrimaryKey(configDeployDTO.getResourid());
        if (moResource == null) {
            return ResultResponse.failed("未找到对应资源");
        }
        SshService sshService = SshFactory.newInstance(moResource);
        if (!sshService.isConn()) {
            return ResultResponse.failed("服务器连接失败");
        }
        try {
            boolean isWindows = ResourceEnum.System.WINDOWS.getCode().equals(configDeployDTO.getSystem());
            String code = null;
            String path = null;
            //启动服务
            if (isWindows) {
                // Prometheus on Windows runs straight from DePath; Grafana runs from DePath plus
                // /bin, where grafana-server.exe is expected.
                if (configDeployDTO.getDeType() == 1) {
                    code = "prometheus.exe --web.listen-address=:" + configDeployDTO.getPort();
                    path = configDeployDTO.getDePath();
                } else {
                    code = "set GF_SERVER_HTTP_PORT=" + configDeployDTO.getPort() + "&& grafana-server.exe";
                    path = configDeployDTO.getDePath() + "/bin";
                }
                sshService.executeFile(getPath(path, "", true), code);
            } else {
                //1-普罗-linux
                if (configDeployDTO.getDeType() == 1) {
                    // Must run inside DePath because the config file is given relatively;
                    // executeFile below uses that directory.
                    code = "nohup ./prometheus --config.file=prometheus.yml --web.listen-address=:" + configDeployDTO.getPort() + "> output.log 2>&1 &";
                } else {
                    //2-grafana-linux
                    String quotedPath = shellQuote(configDeployDTO.getDePath());
                    // Absolute quoted paths are needed because Grafana's home and config sit under
                    // DePath, e.g. '/opt/mon/grafana'/bin/grafana-server.
                    code = "export GF_SERVER_HTTP_PORT=" + configDeployDTO.getPort()
                            + " && nohup " + quotedPath + "/bin/grafana-server"
                            + " --homepath=" + quotedPath
                            + " --config=" + quotedPath + "/conf/defaults.ini "
                            + " >" + quotedPath + "/output.log 2>&1 &";

                }
                sshService.executeFile(configDeployDTO.getDePath(), code, false);
            }

            //配置获取token
            if (configDeployDTO.getDeType().equals(2)) {
                // After launching Grafana, a missing graToken triggers creation of a service
                // account and token.
                SysMonitorPro res = sysMonitorProMapper.selectCountPro(configDeployDTO.getDeType());
                if (StringUtils.isEmpty(res.getGraToken())) {
                    Map<Integer, String> existAccount = createExistAccount(res, sshService);
                    // When the account already exists the map holds only key 0, so s is null and
                    // the selective update leaves the stored token as it was.
                    String s = existAccount.get(1);
                    SysMonitorPro sysMonitorPro = new SysMonitorPro();
                    BeanUtils.copyProperties(res, sysMonitorPro);
                    sysMonitorPro.setGraToken(s);
                    sysMonitorProMapper.updateByPrimaryKeySelective(sysMonitorPro);
                }
            }
        } finally {
            sshService.close();
        }
        return ResultResponse.success();
    }


    /**
     * 获取所有的数据源
     *
     * @return
     */
    public ResultResponse<?> getAllSource() {
        //获取grafana配置
        SysMonitorPro sysMonitorPro = sysMonitorProMapper.selectCountPro(2);
        // All Grafana API calls need the type-2 record; without it a failed response is returned.
        if (ObjectUtil.isEmpty(sysMonitorPro)) {
            return ResultResponse.failed("未找到对应grafana配置");
        }
        String url = "http://" + sysMonitorPro.getIp() + ":" + sysMonitorPro.getPort() + "/api/datasources";
        String basicAuth = sysMonitorPro.getGraToken();

        // graToken is a service account token, so it goes out as a Bearer header.
        Map<String, String> header = getHeader(basicAuth);
        String s = HttpUtils.get(url, header);
        JSON parse = JSONUtil.parse(s);
        return ResultResponse.success(parse);
    }

    /**
     * 获取所有文件夹
     *
     * @return
     */
    public ResultResponse<?> getUidFolder(String uid) {
        //获取grafana配置
        SysMonitorPro sysMonitorPro = sysMonitorProMapper.selectCountPro(2);
        if (ObjectUtil.isEmpty(sysMonitorPro)) {
            return ResultResponse.failed("未找到对应grafana配置");
        }
        String url = "http://" + sysMonitorPro.getIp() + ":" + sysMonitorPro.getPort() + "/api/folders";
        // A blank uid lists all folders; otherwise the single folder with that uid is fetched.
        if (StringUtils.isNotEmpty(uid)) {
            url = url + "/" + uid;
        }
        String basicAuth = sysMonitorPro.getGraToken();
        Map<String, String> header = getHeader(basicAuth);
        String s = HttpUtils.get(url, header);
        JSON parse = JSONUtil.parse(s);
        return ResultResponse.success(parse);
    }

    /**
     * 创建文件夹
     *
     * @param actualId
     * @return
     */
    public ResultResponse<?> createFolder(Long actualId) {
        // The database instance must exist; its id becomes the Grafana folder uid.
        MoDbActual moDbActual = moDbActualMapper.selectByPrimaryKey(actualId);
        if (ObjectUtil.isEmpty(moDbActual)) {
            return ResultResponse.failed("未找到对应实例");
        }
        //获取grafana配置
        SysMonitorPro sysMonitorPro = sysMonitorProMapper.selectCountPro(2);
        if (ObjectUtil.isEmpty(sysMonitorPro)) {
            return ResultResponse.failed("未找到对应grafana配置");
        }
        //判断grafana是否已启动
        MoResource moResource = resourceService.selectByPrimaryKey(sysMonitorPro.getResourid());
        SshService sshService = SshFactory.newInstance(moResource);
        try {
            Boolean isWindows = ResourceEnum.System.WINDOWS.getCode().equals(sysMonitorPro.getSystem());
            // The Grafana port is probed over SSH; empty output means Grafana is not running and
            // nothing is sent.
            String result = sshService.executeCommand(sysMonitorPro.getPort(), isWindows);
            if (result == null || result.isEmpty()) {
                return ResultResponse.failed("grafanan未启动");
            }

            String url = "http://" + sysMonitorPro.getIp() + ":" + sysMonitorPro.getPort() + "/api/folders";
            if (StringUtils.isEmpty(sysMonitorPro.getGraToken())) {
                return ResultResponse.failed("没有服务账号");
            }
            String basicAuth = sysMonitorPro.getGraToken();
            Map<String, String> header = getHeader(basicAuth);
            JSONObject json = new JSONObject();
            //实例id作为文件夹uid
            json.put("uid", moDbActual.getId().toString());
            json.put("title", moDbActual.getName() + "_" + moDbActual.getId());
            String s = HttpUtils.graPostJson(url, header, json.toJSONString());
            JSON parse = JSONUtil.parse(s);
            return ResultResponse.success(parse);
        } finally {
            sshService.close();
        }
    }

    /**
     * 添加看板
     *
     * @param actualId
     * @return
     */
    public ResultResponse<?> createDashboard(Long actualId) {
        return null;
    }


    /**
     * 创建grafana的服务账号，同步到数据库
     *
     * @return
     */
    public ResultResponse<?> createAccount() {
        //获取grafana配置
        SysMonitorPro sysMonitorPro = sysMonitorProMapper.selectCountPro(2);
        if (ObjectUtil.isEmpty(sysMonitorPro)) {
            return ResultResponse.failed("未找到对应grafana配置");
        }
        // Creating an account needs the admin's Basic credentials, because no token exists yet.
        String url = "http://" + sysMonitorPro.getIp() + ":" + sysMonitorPro.getPort() + "/api/serviceaccounts";
        String basicAuth = getBasicAuth(sysMonitorPro.getUserName(), sysMonitorPro.getPassWord());
        Map<String, String> header = getFirstHeader(basicAuth);
        JSONObject json = new JSONObject();
        json.put("name", sysMonitorPro.getUserName());
        json.put("role", "Admin");
        String s = HttpUtils.graPostJson(url, header, json.toJSONString());
        // Grafana returns an id only when the account is new; an empty id is read as the account
        // already existing.
        JSON parse = JSONUtil.parse(s);
        //存在服务账号，返回提示
        if (ObjectUtil.isEmpty(parse.getByPath("id"))) {
            return ResultResponse.failed("已存在服务账号");
        }
        //没有服务账号
        String userToken = getUserToken(sysMonitorPro, header, parse);
        // The key field of the token response is the secret used in every later Bearer header.
        JSON token = JSONUtil.parse(userToken);
        String key = token.getByPath("key").toString();
        //存入数据库
        sysMonitorPro.setGraToken(key);
        // The record passed in is updated with the new token, so later Grafana calls authenticate
        // with it.
        sysMonitorProMapper.updateByPrimaryKeySelective(sysMonitorPro);

        return ResultResponse.success(JSONUtil.parse(userToken));
    }


    /**
     * 生成panel模版文件，上传至grafana
     *
     * @param actualId
     * @param foldUid
     * @return
     */
    public ResultResponse<?> export(Long actualId, String foldUid) {
        // The streams come from the classpath and are written out under tmp because the template
        // and version readers below work on file paths.
        InputStream inputStream1 = SysMonitorProServiceImpl.class.getClassLoader().getResourceAsStream("BOOT-INF/panel/graversion.properties");
        // 定义模板文件内容并使用变量替换
        InputStream inputStream2 = SysMonitorProServiceImpl.class.getClassLoader().getResourceAsStream("BOOT-INF/panel/xugu-exporter-template.json");
        InputStream inputStream3 = SysMonitorProServiceImpl.class.getClassLoader().getResourceAsStream("BOOT-INF/panel/node-exporter-template.json");
        InputStream inputStream4 = SysMonitorProServiceImpl.class.getClassLoader().getResourceAsStream("BOOT-INF/panel/windows-exporter-template.json");
        // Any copy failure is rethrown as an unchecked exception and nothing reaches Grafana.
        try {
            // 生成到user.dir 目录下，供使用
            FileUtils.write(inputStream2, "tmp" + File.separator + "xugu-exporter-template.json");
            FileUtils.write(inputStream3, "tmp" + File.separator + "node-exporter-template.json");
            FileUtils.write(inputStream4, "tmp" + File.separator + "windows-exporter-template.json");
            FileUtils.write(inputStream1, "tmp" + File.separator + "graversion.properties");
        } catch (Exception e) {
            // 处理其他异常
            throw new RuntimeException(e.getMessage());
        }

        //获取grafana配置
        SysMonitorPro sysMonitorPro = sysMonitorProMapper.selectCountPro(2);
        if (ObjectUtil.isEmpty(sysMonitorPro)) {
            return ResultResponse.failed("未找到对应grafana配置");
        }
        MoDbActual moDbActual = moDbActualMapper.selectByPrimaryKey(actualId);
        if (ObjectUtil.isEmpty(moDbActual)) {
            return ResultResponse.failed("未找到对应实例");
        }
        //获取普罗数据源
        JSONArray allSources = getAllSource(sysMonitorPro);
        // Starts empty so the isEmpty check below catches the case where no datasource matches.
        JSONObject allSource = new JSONObject();
        SysMonitorPro sysMonitorPro2 = sysMonitorProMapper.selectCountPro(1);
        // Picks the datasource whose URL contains the Prometheus record's ip:port; if several
        // match, the last one wins.
        for (int i = 0; i < allSources.size(); i++) {
            String url = JSONObject.parseObject(allSources.get(i).toString()).get("url").toString();
            boolean contains = url.contains(sysMonitorPro2.getIp() + ":" + sysMonitorPro2.getPort());
            if (contains) {
                allSource = JSONObject.parseObject(allSources.get(i).toString());
            }
        }

        if (ObjectUtil.isEmpty(allSource)) {
            return ResultResponse.failed("未找到对应普罗米修斯数据源");
        }
        String sourceuid = allSource.get("uid").toString();
        //替换数据源，修改为当前用户新增的数据源
        //获取实例的资源类型
        Integer type = moDbActualMapper.selectByDetailResource(actualId);

        //获取版本
        String path = versionConfigPath;
        //xugu-exporter模版文件
        String xuguPath = versionConfigPath + File.separator + "xugu-exporter-template.json";

        // Read before the templates so its version can be stored on the instance at the end.
        Properties versionConfig = PropertiesUtils.get(path + File.separator + "graversion.properties");
        String encode = null;
        //修改文件的模版数据
        if (type.equals(2)) {
            // Instance type 2 takes the node template, anything else the windows one; both are
            // read as UTF-8.
            path = path + File.separator + "node-exporter-template.json";
            encode = "UTF-8";
        } else {
            path = path + File.separator + "windows-exporter-template.json";
            encode = "UTF-8";
        }
        //获取node-windows/node-exporter-template文件并修改相关数据
        JSON dashboardJson = replaceTemplateFile(path, sourceuid, String.valueOf(moDbActual.getId()), encode);

        // overwrite false makes Grafana refuse a dashboard that already exists; the responses are
        // not checked.
        JSONObject jsonResult = new JSONObject();
        jsonResult.put("dashboard", dashboardJson);
        jsonResult.put("folderUid", foldUid);
        jsonResult.put("overwrite", false);
        //上传
        String url = "http://" + sysMonitorPro.getIp() + ":" + sysMonitorPro.getPort() + "/api/dashboards/db";
        // The token check comes after the templates are prepared, so a missing token still returns
        // before any upload.
        if (StringUtils.isEmpty(sysMonitorPro.getGraToken())) {
            return ResultResponse.failed("没有服务账号");
        }
        String basicAuth = sysMonitorPro.getGraToken();
        Map<String, String> header = getHeader(basicAuth);
        HttpUtils.graPostJson(url, header, jsonResult.toJSONString());

        //上传xugu-exporter文件
        JSON xuguDashboardJson = replaceTemplateFile(xuguPath, sourceuid, String.valueOf(moDbActual.getId()), encode);
        JSONObject jsonxugu = new JSONObject();
        jsonxugu.put("dashboard", xuguDashboardJson);
        jsonxugu.put("folderUid", foldUid);
        jsonxugu.put("overwrite", false);
        // The second template goes into the same folder with the same datasource uid and instance
        // id.
        HttpUtils.graPostJson(url, header, jsonxugu.toJSONString());
        //修改实例版本,更新数据库
        if (versionConfig != null) {
            moDbActual.setPanelVersion(versionConfig.getProperty("version"));
        }
        // The panel version is what status compares against; it is written even when the uploads
        // were refused.
        moDbActualMapper.updateByPrimaryKeySelective(moDbActual);

        return ResultResponse.success(true);
    }

    /**
     * 修改实例panel，根据实例id查询实例的类型
     * 根据实例id
     * 获取grafana配置，并判断是否存在服务账号
     * 同步所有数据源
     * 获取普罗数据源
     * 替换数据源，修改为当前用户新增的数据源
     * 根据实例id查询实例的类型，对应不同模版页面：win/node
     * 获取文件夹
     * 上传并替换存在的panel
     *
     * @param actualId
     * @param foldUid
     * @return
     */
    public ResultResponse<?> updateDashboard(Long actualId, String foldUid) {
        // Unlike export, the resource streams here are closed by try-with-resources after being
        // copied.
        try (InputStream inputStream1 = SysMonitorProServiceImpl.class.getClassLoader().getResourceAsStream("BOOT-INF/panel/graversion.properties");
             // 定义模板文件内容并使用变量替换
             InputStream inputStream2 = SysMonitorProServiceImpl.class.getClassLoader().getResourceAsStream("BOOT-INF/panel/xugu-exporter-template.json");
             InputStream inputStream3 = SysMonitorProServiceImpl.class.getClassLoader().getResourceAsStream("BOOT-INF/panel/node-exporter-template.json");
             InputStream inputStream4 = SysMonitorProServiceImpl.class.getClassLoader().getResourceAsStream("BOOT-INF/panel/windows-exporter-template.json")) {
            // 生成到user.dir 目录下，供使用
            FileUtils.write(inputStream2, "tmp" + File.separator + "xugu-exporter-template.json");
            FileUtils.write(inputStream3, "tmp" + File.separator + "node-exporter-template.json");
            FileUtils.write(inputStream4, "tmp" + File.separator + "windows-exporter-template.json");
            FileUtils.write(inputStream1, "tmp" + File.separator + "graversion.properties");
        } catch (Exception e) {
            // 处理其他异常
            throw new RuntimeException(e.getMessage());
        }


        //获取grafana配置
        SysMonitorPro sysMonitorPro = sysMonitorProMapper.selectCountPro(2);
        if (ObjectUtil.isEmpty(sysMonitorPro)) {
            return ResultResponse.failed("未找到对应grafana配置");
        }
        MoDbActual moDbActual = moDbActualMapper.selectByPrimaryKey(actualId);
        if (ObjectUtil.isEmpty(moDbActual)) {
            return ResultResponse.failed("未找到对应实例");
        }
        //获取普罗数据源
        JSONArray allSources = getAllSource(sysMonitorPro);
        JSONObject allSource = new JSONObject();
        SysMonitorPro sysMonitorPro2 = sysMonitorProMapper.selectCountPro(1);
        // Same datasource pick as export, but with no empty check; a missing match throws when uid
        // is read.
        for (int i = 0; i < allSources.size(); i++) {
            String url = JSONObject.parseObject(allSources.get(i).toString()).get("url").toString();
            boolean contains = url.contains(sysMonitorPro2.getIp() + ":" + sysMonitorPro2.getPort());
            if (contains) {
                allSource = JSONObject.parseObject(allSources.get(i).toString());
            }
        }

        String sourceuid = allSource.get("uid").toString();
        //替换数据源，修改为当前用户新增的数据源
        //获取实例的资源类型
        Integer type = moDbActualMapper.selectByDetailResource(actualId);


        //获取版本
        String path = versionConfigPath;
        String xuguPath = versionConfigPath + File.separator + "xugu-exporter-template.json";

        String encode = null;
        //修改文件的模版数据
        if (type.equals(2)) {
            path = path + File.separator + "node-exporter-template.json";
            encode = "UTF-8";
        } else {
            path = path + File.separator + "windows-exporter-template.json";
            encode = "UTF-8";
        }
        //获取node-windows/node-exporter-template文件并修改相关数据  id标题
        JSON dashboardJson = replaceTemplateFile(path, sourceuid, String.valueOf(moDbActual.getId()), encode);
        JSON xuguDashboardJson = replaceTemplateFile(xuguPath, sourceuid, String.valueOf(moDbActual.getId()), encode);
        //查询文件夹下已有的仪表盘，沿用其id以覆盖
        Object xuguid = null;
        Object wlid = null;
        // Lists the dashboards in the target folder so each new upload can reuse the id of the one
        // it replaces.
        JSONArray foldRxport = getFoldRxport(sysMonitorPro, foldUid);
        for (int i = 0; i < foldRxport.size(); i++) {
            String folderUid = JSONObject.parseObject(foldRxport.get(i).toString()).get("folderUid").toString();
            if (folderUid.equals(foldUid)) {
                String title = JSONObject.parseObject(foldRxport.get(i).toString()).get("title").toString();
                // The dashboard matched by this fixed title gets its existing id; the other
                // template is matched by its own title.
                if (title.equals("xugu_exporter")) {
                    xuguid = JSONObject.parseObject(foldRxport.get(i).toString()).get("id");
                    xuguDashboardJson.putByPath("id", xuguid);
                } else if (title.equals(dashboardJson.getByPath("title"))) {
                    wlid = JSONObject.parseObject(foldRxport.get(i).toString()).get("id");
                    // Setting the id together with overwrite true makes Grafana replace the
                    // existing dashboard instead of adding another.
                    dashboardJson.putByPath("id", wlid);
                }
            }
        }

        JSONObject jsonResult = new JSONObject();
        jsonResult.put("dashboard", dashboardJson);
        jsonResult.put("folderUid", foldUid);
        jsonResult.put("overwrite", true);
        //上传
        String url = "http://" + sysMonitorPro.getIp() + ":" + sysMonitorPro.getPort() + "/api/dashboards/db";
        String basicAuth = sysMonitorPro.getGraToken();
        Map<String, String> header = getHeader(basicAuth);
        HttpUtils.graPostJson(url, header, jsonResult.toJSONString());

        JSONObject jsonxugu = new JSONObject();
        jsonxugu.put("dashboard", xuguDashboardJson);
        jsonxugu.put("folderUid", foldUid);
        jsonxugu.put("overwrite", true);
        // Only this second upload's response is parsed and returned to the caller.
        String s1 = HttpUtils.graPostJson(url, header, jsonxugu.toJSONString());
        JSON parse = JSONUtil.parse(s1);
        //修改实例版本,更新数据库

        Properties versionConfig = PropertiesUtils.get(versionConfigPath + File.separator + "graversion.properties");
        // The stored version is refreshed so status reports 3 for this instance afterwards.
        if (versionConfig != null) {
            moDbActual.setPanelVersion(versionConfig.getProperty("version"));
        }
        moDbActualMapper.updateByPrimaryKeySelective(moDbActual);

        return ResultResponse.success(parse);
    }

    /**
     * 判断当前实例的模版版本
     * 1-未生成，2-版本已变更，3-已是最新
     *
     * @param actualId
     * @return
     */
    public ResultResponse<?> status(Long actualId) throws IOException {
        // Returns 1 when the instance has no panel version, 2 when the packaged version differs,
        // and 3 otherwise.
        MoDbActual moDbActual = moDbActualMapper.selectByPrimaryKey(actualId);
        if (ObjectUtil.isEmpty(moDbActual)) {
            return ResultResponse.failed("未找到对应实例");
        }
        String path = versionConfigPath;
        // 1. 获取文件流
        String panelVersion;
        try (InputStream inputStream1 = SysMonitorProServiceImpl.class.getClassLoader().getResourceAsStream("BOOT-INF/panel/graversion.properties")) {
            // The packaged graversion.properties is read straight from the classpath, not from the
            // tmp copy.
            panelVersion = getVersion(inputStream1);
        }
        if (StringUtils.isEmpty(moDbActual.getPanelVersion())) {
            return ResultResponse.success(1);
        } else {
            //版本发生改变
            if (panelVersion != null && StringUtils.isNotEmpty(moDbActual.getPanelVersion()) && !panelVersion.equals(moDbActual.getPanelVersion())) {
                // Stored "1.2" and packaged "1.3" give 2; a packaged file without a version line
                // falls through to 3.
                return ResultResponse.success(2);
            }
        }
        return ResultResponse.success(3);
    }

    /**
     * 跳转grafana页面
     *
     * @param actualId
     * @param type
     * @return
     */
    public ResultResponse<?> graLogin(Long actualId, Integer type) {
        //获取grafana配置和实例的资源类型
        SysMonitorPro sysMonitorPro = sysMonitorProMapper.selectCountPro(2);

        // Resource type 1 means a Windows host, so its dashboard is windows_exporter; otherwise
        // node_exporter.
        Integer system = moDbActualMapper.selectByDetailResource(actualId);
        String boardType = null;
        if (system.equals(1)) {
            boardType = "windows_exporter";
        } else {
            boardType = "node_exporter";
        }
        GraSessionUrlVO graSessionUrlVO = new GraSessionUrlVO();
        try {
            // createFolder used the instance id as the folder uid, so the dashboards are searched
            // under that uid.
            JSONArray foldRxport = getFoldRxport(sysMonitorPro, String.valueOf(actualId));
            String visitUrl = null;
            //panel
            for (int i = 0; i < foldRxport.size(); i++) {
                String title = JSONObject.parseObject(foldRxport.get(i).toString()).get("title").toString();
                String folderUid = JSONObject.parseObject(foldRxport.get(i).toString()).get("folderUid").toString();
                // Type 1 asks for the dashboard with the fixed title shared with updateDashboard;
                // other types ask for the OS dashboard.
                if (type.equals(1)) {
                    if ("xugu_exporter".equals(title) && folderUid.equals(String.valueOf(actualId))) {
                        visitUrl = JSONObject.parseObject(foldRxport.get(i).toString()).get("url").toString();

                    }
                } else {
                    if (title.equals(boardType) && folderUid.equals(String.valueOf(actualId))) {
                        visitUrl = JSONObject.parseObject(foldRxport.get(i).toString()).get("url").toString();

                    }
                }
            }

            // The JWT is appended as auth_token, which url_login in getIni lets Grafana accept in
            // the URL.
            String jwt = getJwt();
            if (StringUtils.isEmpty(visitUrl)) {
                return ResultResponse.failed("没有该仪表盘");
            }
            graSessionUrlVO.setUrl("http://" + sysMonitorPro.getIp() + ":" + sysMonitorPro.getPort() + visitUrl + "?auth_token=" + jwt);
        } catch (Exception e) {
            // Any failure here (no token, HTTP error, bad JSON) is reported with the single
            // not-started message.
            throw new RuntimeException("grafanan未启动");
        }
        return ResultResponse.success(graSessionUrlVO);

    }

    /**
     * 访问grafana首页
     *
     * @return
     */
    public ResultResponse<?> graRaLogin() {
        SysMonitorPro sysMonitorPro = sysMonitorProMapper.selectCountPro(2);
        //判断grafana是否已启动
        MoResource moResource = resourceService.selectByPrimaryKey(sysMonitorPro.getResourid());
        SshService sshService = SshFactory.newInstance(moResource);
        try {
            Boolean isWindows = ResourceEnum.System.WINDOWS.getCode().equals(sysMonitorPro.getSystem());
            // Probes the Grafana port first, so no link is returned while Grafana is down.
            String result = sshService.executeCommand(sysMonitorPro.getPort(), isWindows);
            if (result == null || result.isEmpty()) {
                return ResultResponse.failed("grafanan未启动");
            }
            GraSessionUrlVO graSessionUrlVO = new GraSessionUrlVO();
            String jwt = getJwt();
            // Opens the datasources page already logged in via the JWT query parameter.
            graSessionUrlVO.setUrl("http://" + sysMonitorPro.getIp() + ":" + sysMonitorPro.getPort() + "/connections/datasources" + "?auth_token=" + jwt);
            return ResultResponse.success(graSessionUrlVO);
        } finally {
            sshService.close();
        }
    }

    public ResultResponse<?> login() throws IOException {
        return null;
    }

    /**
     * 生成grafana登录用的jwt
     *
     * @return
     */
    public String getJwt() {
        // The kid picks the matching entry in jwks.json and is also written to the token header,
        // so Grafana selects the same key to verify.
        String kid = "Fq8vuGbzQOx3W9lH0oJYV1QyKV6VbmZa9L-BcrkQvmU";
        // 签名密钥取自部署时上传给grafana的jwks.json中同一kid的k值
        RaConfig raConfig = raConfigMapper.selectOne(new RaConfig().setConfigKey("clienthub_path"));
        String SECRET_KEY;
        try {
            // Parses the local jwks.json and takes the k field of the entry whose kid matches; a
            // missing entry throws IllegalStateException and a read error becomes
            // RuntimeException.
            SECRET_KEY = JSONObject.parseObject(new String(Files.readAllBytes(Paths.get(raConfig.getConfigValue(), "jwks.json")), StandardCharsets.UTF_8))
                    .getJSONArray("keys").toJavaList(JSONObject.class).stream().filter(key -> kid.equals(key.getString("kid")))
                    .map(key -> key.getString("k")).findFirst().orElseThrow(() -> new IllegalStateException("jwks.json中没有kid为" + kid + "的密钥"));
        } catch (IOException e) {
            throw new RuntimeException("读取jwks.json失败", e);
        }
        // k is base64url text, decoded here into the raw HMAC key used for HS256.
        SecretKey secretKey = new SecretKeySpec(Base64.getUrlDecoder().decode(SECRET_KEY), SignatureAlgorithm.HS256.getJcaName());
        long currentTimeMillis = System.currentTimeMillis();
        Map<String, Object> extraHeaders = new HashMap<>();
        extraHeaders.put("kid", kid);
        extraHeaders.put("type", "JWT");
        // Timestamps are in seconds: iat is backdated one hour and exp is two hours ahead, so time
        // 1700000000000 ms gives iat 1699996400 and exp 1700007200.
        String jwt = Jwts.builder()
                .setHeaderParams(extraHeaders)
                .claim("sub", "admin")
                .claim("iat", (currentTimeMillis - 3600000L) / 1000L)
                .claim("exp", (currentTimeMillis + 7200000L) / 1000L)
                .signWith(SignatureAlgorithm.HS256, secretKey)
                .compact();
        return jwt;
    }

    @Override
    public ResultResponse<?> deleteFolder(Long uid) {

        //获取grafana配置
        SysMonitorPro sysMonitorPro = sysMonitorProMapper.selectCountPro(2);
        // With no Grafana record no request is sent and an empty body is returned as success.
        String s = "";
        if (sysMonitorPro != null) {
            String url = "http://" + sysMonitorPro.getIp() + ":" + sysMonitorPro.getPort() + "/api/folders";
            url = url + "/" + uid;
            String basicAuth = sysMonitorPro.getGraToken();
            Map<String, String> header = getHeader(basicAuth);
            s = HttpUtils.delete(url, header);
        }

        return ResultResponse.success(s);
    }

    /**
     * Result map: key 1 holds the new token when the account was created, key 0 a message when it
     * already existed.
     */
    public Map<Integer, String> createExistAccount(SysMonitorPro sysMonitorPro, SshService sshService) {
        //修改密码，需要连接账号重新生效
        Map<Integer, String> resultMap = new HashMap<>();
        //创建并重设token
        String url = "http://" + sysMonitorPro.getIp() + ":" + sysMonitorPro.getPort() + "/api/serviceaccounts";
        String basicAuth = getBasicAuth(sysMonitorPro.getUserName(), sysMonitorPro.getPassWord());
        Map<String, String> header = getFirstHeader(basicAuth);
        JSONObject json = new JSONObject();
        json.put("name", sysMonitorPro.getUserName());
        json.put("role", "Admin");
        String s = HttpUtils.graPostJson(url, header, json.toJSONString());
        JSON parse = JSONUtil.parse(s);

        //存在
        if (ObjectUtil.isEmpty(parse.getByPath("id"))) {
            resultMap.put(0, "已存在服务账号");
            return resultMap;
        }
        String userToken = getUserToken(sysMonitorPro, header, parse);
        JSON token = JSONUtil.parse(userToken);
        String key = token.getByPath("key").toString();
        resultMap.put(1, key);

        return resultMap;
    }

    /**
     * 查询指定文件夹下的仪表盘
     *
     * @param sysMonitorPro
     * @param foldUid
     * @return
     */
    public JSONArray getFoldRxport(SysMonitorPro sysMonitorPro, String foldUid) {

        // Searches only dashboards (type dash-db) whose folder uid matches foldUid.
        String url = "http://" + sysMonitorPro.getIp() + ":" + sysMonitorPro.getPort() + "/api/search?folderUids=" + foldUid + "&type=dash-db";

        // Without a stored service account token the call fails with a RuntimeException before any
        // request.
        if (StringUtils.isEmpty(sysMonitorPro.getGraToken())) {
            throw new RuntimeException("没有服务账号");
        }
        String basicAuth = sysMonitorPro.getGraToken();
        Map<String, String> header = getHeader(basicAuth);
        String s = HttpUtils.get(url, header);
        JSONArray parse = new JSONArray(s);
        return parse;
    }


    /**
     * Same datasource listing as the public getAllSource, but returns the raw array and skips the
     * record check.
     */
    public JSONArray getAllSource(SysMonitorPro sysMonitorPro) {

        String url = "http://" + sysMonitorPro.getIp() + ":" + sysMonitorPro.getPort() + "/api/datasources";
        String basicAuth = sysMonitorPro.getGraToken();
        Map<String, String> header = getHeader(basicAuth);
        String s = HttpUtils.get(url, header);
        JSONArray parse = new JSONArray(s);
        return parse;
    }


    /**
     * 根据服务账号id创建token
     *
     * @param sysMonitorPro
     * @param
     * @return
     */
    public String getUserToken(SysMonitorPro sysMonitorPro, Map<String, String> header, JSON parse) {
        // The id comes from the account-creation response, so this must follow a successful
        // create.
        Object id = parse.getByPath("id");
        String url = "http://" + sysMonitorPro.getIp() + ":" + sysMonitorPro.getPort() + "/api/serviceaccounts/" + id + "/tokens";
        JSONObject json = new JSONObject();
        json.put("name", sysMonitorPro.getUserName());
        // secondsToLive 0 asks Grafana for a token without an expiry.
        json.put("secondsToLive", 0);
        String s = HttpUtils.graPostJson(url, header, json.toJSONString());
        return s;
    }


    /**
     * Decrypts the stored password and Base64-encodes "user:password"; user admin and password pw
     * give "Basic YWRtaW46cHc=".
     */
    public String getBasicAuth(String userName, String passWord) {
        //username:password  根据用户名和密码生产一个key放在请求头中
        String decrypt = AESUtils.decrypt(passWord);
        String auth = userName + ":" + decrypt;
        String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8));
        String authHeader = "Basic " + encodedAuth;

        return authHeader;
    }

    /**
     * 除了生成服务账号之外的其他请求，在请求头中添加token
     *
     * @param basicAuth
     * @return
     */
    public Map<String, String> getHeader(String basicAuth) {
        Map<String, String> headers = new HashMap<>();
        // The argument must be a service account token; it gets the Bearer prefix here.
        headers.put("Authorization", "Bearer " + basicAuth);
        headers.put("Accept", "application/json");
        headers.put("Content-type", "application/json");
        return headers;
    }

    /**
     * 创建账号和更新密码的请求头
     *
     * @param basicAuth
     * @return
     */
    public Map<String, String> getFirstHeader(String basicAuth) {
        Map<String, String> headers = new HashMap<>();
        // The argument must already be a full header value, such as getBasicAuth's "Basic …"
        // string.
        headers.put("Authorization", basicAuth);
        headers.put("Accept", "application/json");
        headers.put("Content-type", "application/json");
        return headers;
    }


    /**
     * Reads the template, replaces the datasource placeholder with the datasource uid and
     * {ACTUAL_ID} with the instance id, and parses the result as JSON.
     */
    private JSON replaceTemplateFile(String filePath, String newContent1, String newContent2,String encode) {
        JSON parse = null;
        try {
            // 1. 读取文件内容
            StringBuilder content = new StringBuilder();
            // Lines are rejoined with the platform line separator, which JSON parsing ignores.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), encode))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    content.append(line).append(System.lineSeparator());
                }
            }

            //2. 替换内容
            String oldContent1 = new StringBuilder("{DS__VICTORIAMETRICS-PROD-ALL}").toString();
            String oldContent2 = new StringBuilder("{ACTUAL_ID}").toString();
            // String.replace swaps every occurrence; with uid abc and id 42, "{ACTUAL_ID}" becomes
            // "42" and the datasource placeholder becomes "abc".
            String modifiedContent1 = content.toString().replace(oldContent1, newContent1);

            String modifiedContent2 = modifiedContent1.replace(oldContent2, newContent2);

            //通过一个JSON存储到内存中
            parse = JSONUtil.parse(modifiedContent2);
        } catch (Exception e) {
            // Read and parse errors are rethrown unchecked, which aborts the dashboard upload.
            throw new RuntimeException("替换模板文件失败", e);
        }

        return parse;
    }

    /**
     * Returns the first "version=" line's value, trimmed, so "version= 2.1 " yields "2.1"; the
     * caller closes the stream.
     */
    private String getVersion(InputStream inputStream) throws IOException {

        //使用 BufferedReader 读取内容
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        while ((line = reader.readLine()) != null) {
            // 版本号格式为 "version=xxx"
            if (line.startsWith("version=")) {
                return line.substring("version=".length()).trim();
            }
        }

        // 如果没有找到版本号，返回 null
        return null;
    }
}
