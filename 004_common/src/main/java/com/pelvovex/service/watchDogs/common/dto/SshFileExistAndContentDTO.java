/*
 * Result of reading one file on a remote host over SSH: the file name, whether it could be read
 * (no error output) and its content.
 */
package com.pelvovex.service.watchDogs.common.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SshFileExistAndContentDTO {

    /**
     * 文件名
     */
    private String name;

    /**
     * 文件是否存在
     */
    private Boolean exist;

    /**
     * 文件内容
     */
    private String content;
}
