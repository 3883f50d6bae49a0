/*
 * Spring binds the properties under the prefix "version", such as version.local-path and
 * version.virtual-path, into localPath and virtualPath through the setters; unset properties stay
 * null.
 */
package com.pelvovex.service.watchDogs.service.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "version")
public class VersionConfig {

    private String localPath;

    private String virtualPath;

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getVirtualPath() {
        return virtualPath;
    }

    public void setVirtualPath(String virtualPath) {
        this.virtualPath = virtualPath;
    }
}
