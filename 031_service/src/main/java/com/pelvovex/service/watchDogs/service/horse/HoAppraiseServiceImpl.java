/*
 * Reports counts of database objects (tables, partitions, views, triggers, procedures, functions,
 * indexes, constraints, events) and the tablespace size for one registered data source. Every
 * method follows the same path: it looks up the pooled DataSource by id, wraps it in a new
 * HoMetaDataSourceServiceImpl, calls one getter and returns the value in a success ResultResponse.
 * No state is kept between calls. Failures never come back as a failed ResultResponse; they
 * surface as unchecked exceptions.
 */
package com.pelvovex.service.watchDogs.service.horse;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.contract.horse.HoAppraiseService;
import com.pelvovex.service.watchDogs.contract.horse.HoMetaDataSourceService;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class HoAppraiseServiceImpl implements HoAppraiseService {
    private final static Logger log = LoggerFactory.getLogger(HoAppraiseServiceImpl.class);

    /**
     * Table count for the data source. Pool lookup errors and query errors both end in the catch
     * below.
     */
    @Override
    public ResultResponse<?> tableCount(Long dataSourceId) {
        try {
            HoMetaDataSourceService hoMetaDataService = getMetaDataService(dataSourceId);
            return ResultResponse.success( hoMetaDataService.getTableCount());
        } catch (Exception e) {
            // The original exception is kept as the cause. This also converts the checked
            // SQLException and InterruptedException from the pool lookup, which the interface
            // method cannot declare.
            throw new RuntimeException(e);
        }
    }

    /**
     * Same path as tableCount, but returns the partition count from the metadata service.
     */
    @Override
    public ResultResponse<?> tablePartitionCount(Long dataSourceId) {
        try {
            HoMetaDataSourceService hoMetaDataService = getMetaDataService(dataSourceId);
            return ResultResponse.success( hoMetaDataService.getTablePartitionCount());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same path, returning the view count.
     */
    @Override
    public ResultResponse<?> viewCount(Long dataSourceId) {
        try {
            HoMetaDataSourceService hoMetaDataService = getMetaDataService(dataSourceId);
            return ResultResponse.success( hoMetaDataService.getViewCount());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same path, returning the trigger count.
     */
    @Override
    public ResultResponse<?> triggerCount(Long dataSourceId) {
        try {
            HoMetaDataSourceService hoMetaDataService = getMetaDataService(dataSourceId);
            return ResultResponse.success( hoMetaDataService.getTriggerCount());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same path, returning the stored procedure count.
     */
    @Override
    public ResultResponse<?> procedureCount(Long dataSourceId) {
        try {
            HoMetaDataSourceService hoMetaDataService = getMetaDataService(dataSourceId);
            return ResultResponse.success( hoMetaDataService.getProcedureCount());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same path, returning the function count.
     */
    @Override
    public ResultResponse<?> functionCount(Long dataSourceId) {
        try {
            HoMetaDataSourceService hoMetaDataService = getMetaDataService(dataSourceId);
            return ResultResponse.success( hoMetaDataService.getFunctionCount());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same path, returning the index count.
     */
    @Override
    public ResultResponse<?> indexCount(Long dataSourceId) {
        try {
            HoMetaDataSourceService hoMetaDataService = getMetaDataService(dataSourceId);
            return ResultResponse.success( hoMetaDataService.getIndexCount());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same path, returning the constraint count.
     */
    @Override
    public ResultResponse<?> constraintCount(Long dataSourceId) {
        try {
            HoMetaDataSourceService hoMetaDataService = getMetaDataService(dataSourceId);
            return ResultResponse.success( hoMetaDataService.getConstraintCount());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same path, returning the event count.
     */
    @Override
    public ResultResponse<?> eventCount(Long dataSourceId) {
        try {
            HoMetaDataSourceService hoMetaDataService = getMetaDataService(dataSourceId);
            return ResultResponse.success( hoMetaDataService.getEventCount());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same path, returning the tablespace size value exactly as the metadata service reports it.
     */
    @Override
    public ResultResponse<?> tableSpaceSize(Long dataSourceId) {
        try {
            HoMetaDataSourceService hoMetaDataService = getMetaDataService(dataSourceId);
            return ResultResponse.success( hoMetaDataService.getTableSpaceSize());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A new metadata service is built on every call and never cached, so each request resolves the
     * pool again by dataSourceId.
     */
    private HoMetaDataSourceService getMetaDataService(Long dataSourceId) throws SQLException, InterruptedException {
        DataSource dataSource = DbPoolManager.getDbPool(dataSourceId);
        return new HoMetaDataSourceServiceImpl(dataSource);
    }

}
