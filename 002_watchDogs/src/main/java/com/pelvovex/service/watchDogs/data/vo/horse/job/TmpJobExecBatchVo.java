package com.pelvovex.service.watchDogs.data.vo.horse.job;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * 模板id批量执行接口
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class TmpJobExecBatchVo {

    //调度id
    private Long jobId;

    //模板id集合
    private List<Long> jobTmpIdList;

}
