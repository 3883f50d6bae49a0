/*
 * Makes sure the config table holds an app_id row at startup and logs its value. If no row is
 * found, it creates one with a random UUID, so the id stays the same across later restarts. It
 * runs at order 5, after the runners with lower order values.
 */
package com.pelvovex.service.watchDogs.config;

import cn.hutool.core.collection.CollectionUtil;

import com.pelvovex.service.watchDogs.contract.rabbit.RaConfigService;
import com.pelvovex.service.watchDogs.data.model.RaConfig;

import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(value = 5)
public class InitAppIdConfig implements ApplicationRunner {
    private static final Logger log = LoggerFactory.getLogger(InitAppIdConfig.class);
    private static final String APP_ID_KEY = "app_id";

    @Autowired
    private RaConfigService raConfigService;

    @Override
    public void run(ApplicationArguments args) throws Exception {
        RaConfig raConfig = new RaConfig();
        raConfig.setConfigKey(APP_ID_KEY);
        // The probe object carries only the key, so every row whose key is "app_id" comes back.
        List<RaConfig> configList = raConfigService.select(raConfig);
        if (CollectionUtil.isEmpty(configList)) {
            log.info("------初始化AppId");
            String appId = UUID.randomUUID().toString();
            raConfig.setConfigValue(appId);
            raConfigService.insertSelective(raConfig);
        } else {
            // When more than one row matches, the first one returned is used, and the rest are
            // ignored.
            raConfig = configList.get(0);
        }
        log.info("------应用appId:{}", raConfig.getConfigValue());
    }
}
