/*
 * Connection settings of the support database, bound from the Spring datasource settings
 * (spring.datasource.url, spring.datasource.driver-class-name, spring.datasource.username and
 * spring.datasource.password). Services open their own DbPoolManager pool on the support database
 * with these values. DbPoolManager takes passwords in the stored (AES-encrypted) form that every
 * data source record carries, so getPassword hands out the configured password in that form; it
 * is encrypted once and then reused, so every caller builds the same pool key.
 */
package com.pelvovex.service.watchDogs.service.config;

import com.pelvovex.service.watchDogs.common.util.AESUtils;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "spring.datasource")
public class DataSourceConfig {

    //支撑库连接URL
    private String url;
    //支撑库驱动类名
    private String driverClassName;
    //支撑库用户名
    private String username;
    //支撑库密码（明文，来自配置文件）
    private String password;
    //加密后的密码，首次取用时生成
    private volatile String encryptedPassword;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDriverClassName() {
        return driverClassName;
    }

    public void setDriverClassName(String driverClassName) {
        this.driverClassName = driverClassName;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * 返回加密形式的密码，与数据源记录中保存的密码形式一致，供DbPoolManager使用
     */
    public String getPassword() {
        if (password == null) {
            return null;
        }
        if (encryptedPassword == null) {
            synchronized (this) {
                if (encryptedPassword == null) {
                    encryptedPassword = AESUtils.encrypt(password);
                }
            }
        }
        return encryptedPassword;
    }

    public void setPassword(String password) {
        this.password = password;
        this.encryptedPassword = null;
    }
}
