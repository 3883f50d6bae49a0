/*
 * The current database of an instance as shown on the security page: name, owner, character set,
 * time zone and creation time.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.serurity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MoSecurityDatabaseVO {

    private String dbName;

    private String userName;

    private String charSet;

    private String timeZone;

    private Date createTime;
}
