/*
 * Extends the HoJobTmp model with request and display fields, and Lombok @Data adds accessors for
 * them.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.job;

import com.pelvovex.service.watchDogs.data.model.HoJobTmp;

import java.util.List;

import lombok.Data;
import org.springframework.data.annotation.Transient;

@Data
public class JobTmpVo extends HoJobTmp {

    @Transient
    private Long jobId;

    @Transient
    private String buttonType;

    @Transient
    private String tableCapacityName;
    @Transient
    private String srcMajorKey;
    @Transient
    private String targetMajorKey;
    @Transient
    private Integer keyType;

    private List<String> srcolumnName;
    private List<String> tarcolumnName;
    private List<String> defaultTargetColumnName;
    private List<String> defaultColumnName;
}
