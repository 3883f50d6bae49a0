/*
 * Extends ExpJobTmp with two counts; Lombok @Data generates accessors, equals, hashCode and
 * toString.
 */
package com.pelvovex.service.watchDogs.data.model;

import lombok.Data;

@Data
public class ExpSchemaListVO extends ExpJobTmp {

    private Long objectCount;    //包含对象的个数

    private Long tagCount;    // 包含敏感数据类别的个数
}
