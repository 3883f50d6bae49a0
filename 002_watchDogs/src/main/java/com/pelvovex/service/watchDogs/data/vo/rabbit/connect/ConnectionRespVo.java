/*
 * Reports a driver version and a database version, with Lombok-generated accessors, both
 * constructors and a builder.
 */
package com.pelvovex.service.watchDogs.data.vo.rabbit.connect;

import io.swagger.annotations.ApiModel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ApiModel(value = "连接请求", description = "请求中的连接")
public class ConnectionRespVo {
    /**
     * These fields have no access modifier, so they are package-private, but Lombok still adds
     * public getters and setters.
     */
    String driverVersion;
    String databaseVersion;
}
