/*
 * One configuration file of a database node: its name (xugu.ini, cluster.ini, ...) and its text.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail;

import lombok.Data;

@Data
public class ActualDetailConfigFileVO {

    // 文件名
    private String fileName;

    // 文件内容
    private String content;
}
