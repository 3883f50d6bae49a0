/*
 * Base class for provider implementations that stores a data source and an optional list of field
 * rules, and returns them through the ProductFactoryProvider getters.
 */
package com.pelvovex.service.watchDogs.data.common.provider;

import com.pelvovex.service.watchDogs.data.entity.FieldRule;

import java.util.List;

import javax.sql.DataSource;

public abstract class AbstractFactoryProvider implements ProductFactoryProvider{

    private DataSource dataSource;

    private List<FieldRule> fieldDetailRules;

    /**
     * Leaves fieldDetailRules null, so getFieldDetailRules returns null for providers built this
     * way.
     */
    protected AbstractFactoryProvider(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    protected AbstractFactoryProvider(DataSource dataSource, List<FieldRule> fieldDetailRules){
        this.dataSource = dataSource;
        this.fieldDetailRules = fieldDetailRules;
    }

    @Override
    public DataSource getDataSource() {
        return dataSource;
    }

    @Override
    public List<FieldRule> getFieldDetailRules() {
        return fieldDetailRules;
    }
}
