/*
 * An uploaded file as the page knows it: its id and original name.
 */
package com.pelvovex.service.watchDogs.data.vo.rabbit.file;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FileVo {

    // 文件id
    private Long id;

    // 文件名
    private String name;
}
