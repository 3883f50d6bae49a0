/*
 * One encryptor of an instance: id, name and keys.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.serurity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MoSecurityEncryptionVO {

    private Integer id;

    private String name;

    private String keys;
}
