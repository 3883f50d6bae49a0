/*
 * Declares two HoJob operations: one may throw SQLException or InterruptedException, the other
 * takes HoJobTmp entries with their job, task and an isImp flag.
 */
package com.pelvovex.service.watchDogs.contract.async;

import com.pelvovex.service.watchDogs.data.model.HoJob;
import com.pelvovex.service.watchDogs.data.model.HoJobTask;
import com.pelvovex.service.watchDogs.data.model.HoJobTmp;

import java.sql.SQLException;
import java.util.List;

public interface AsyncService {

    void AsyncUpdateRows(HoJob hoJob) throws SQLException, InterruptedException;

    void createForeign(List<HoJobTmp> hoJobTmps, HoJob hoJob, HoJobTask hoJobTask, boolean execAll);
}
