/*
 * Task list response holding the tasks plus the counts countAll, countLoading, countSuccess and
 * countDanger.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.log;

import lombok.Getter;
import lombok.Setter;

import java.util.List;

@Getter
@Setter
public class TaskInfoResVO {

    private Long countAll;

    private  Long countLoading;

    private Long countSuccess;

    private Long countDanger;

    private List<TaskInfoPojo> list;

}
