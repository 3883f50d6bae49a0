/*
 * Seeds the "local_IP" row in the config table the first time the application starts. It fills the
 * value with the host address of InetAddress.getLocalHost(). An existing row is never touched, so
 * a value set by hand wins over the detected address. It runs at order 7, after the other runners
 * with lower order values.
 */
package com.pelvovex.service.watchDogs.config;

import com.pelvovex.service.watchDogs.data.model.RaConfig;
import com.pelvovex.service.watchDogs.mapper.mbg.RaConfigMapper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * @Description: 获取到监控节点的IP，如果主动设置IP地址为配置表的全局参数，则优先使用
 */
@Component
@Order(value = 7)
public class InitLocalIPConfig implements ApplicationRunner {
    private static final Logger log = LoggerFactory.getLogger(InitLocalIPConfig.class);

    @Autowired
    private RaConfigMapper raConfigMapper;

    @Override
    public void run(ApplicationArguments args) throws Exception {
        setLocalIP();
    }

    private void setLocalIP() {
        RaConfig raConfig = new RaConfig();
        raConfig.setConfigKey("local_IP");
        // selectOne returns null when no row has this key, and only that case leads to an insert.
        RaConfig result = raConfigMapper.selectOne(raConfig);
        if (result == null) {
            log.warn("未查询到RA_CONFIG表的全局配置项：local_IP，将自动获取本地IP创建数据");
            // The id is fixed rather than generated, so the new row always gets id 5.
            raConfig.setId(5L);
            try {
                InetAddress localhost = InetAddress.getLocalHost();
                String localIP = localhost.getHostAddress();
                raConfig.setConfigValue(localIP);
                Date date = new Date();
                raConfig.setCreateTime(date);
                raConfig.setUpdateTime(date);
                raConfig.setUpdateAble(1);
                raConfig.setEnabled(1);
                raConfig.setRemark("本平台IP");
                raConfigMapper.insert(raConfig);
            } catch (UnknownHostException e) {
                e.printStackTrace();
                // Wrapping the exception in RuntimeException makes the runner fail, and Spring
                // Boot then aborts startup instead of carrying on without a local IP row.
                throw new RuntimeException(e);
            }
        }
    }
}
