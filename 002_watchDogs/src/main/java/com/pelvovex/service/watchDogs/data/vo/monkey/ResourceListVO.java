/*
 * One row of the server resource list: the resource's columns (its password masked by the service)
 * plus the key file name, the CPU type name and the name of the user who created it.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey;

import com.pelvovex.service.watchDogs.data.model.MoResource;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ResourceListVO extends MoResource {

    // 密钥文件名
    private String encryptedKeyFileName;

    // cpu类型名称
    private String cpuTypeName;

    // 创建人
    private String createName;
}
