/*
 * Carries six values naming an instance, a schema and a table, together with a strategy name, a
 * hide flag and a login name. Every field is @NotNull, which a Bean Validation validator enforces
 * only when the object is actually validated, for example through @Valid on a controller
 * parameter; construction and the setters accept null freely. equals, hashCode and toString cover
 * all six fields.
 */
package com.pelvovex.service.watchDogs.data.model;

import javax.validation.constraints.NotNull;

public class UpdateMoTableRule {
    /**
     * NotNull only rejects null, so empty or blank strings in schemaName, tableName, strategy and
     * loginName still pass this check.
     */
    @NotNull(message = "实例id不能为空")
    private Long actualId;
    @NotNull(message = "模式名不能为空")
    private String schemaName;
    @NotNull(message = "表名不能为空")
    private String tableName;
    @NotNull(message = "策略名不能为空")
    private String strategy;
    @NotNull(message = "是否隐藏")
    private Boolean isHide;
    @NotNull(message = "当前用户账号")
    private String loginName;

    public Long getActualId() {
        return actualId;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getStrategy() {
        return strategy;
    }

    /**
     * Named getIsHide for the Boolean field isHide, so bean-based tools see the property as
     * isHide.
     */
    public Boolean getIsHide() {
        return isHide;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setActualId(Long actualId) {
        this.actualId = actualId;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setStrategy(String strategy) {
        this.strategy = strategy;
    }

    public void setIsHide(Boolean isHide) {
        this.isHide = isHide;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof UpdateMoTableRule)) return false;
        final UpdateMoTableRule other = (UpdateMoTableRule) o;
        // Asking the other object's canEqual keeps equality symmetric if a subclass narrows what
        // it accepts.
        if (!other.canEqual(this)) return false;
        final Object this$actualId = this.getActualId();
        final Object other$actualId = other.getActualId();
        if (this$actualId == null ? other$actualId != null : !this$actualId.equals(other$actualId)) return false;
        final Object this$isHide = this.getIsHide();
        final Object other$isHide = other.getIsHide();
        if (this$isHide == null ? other$isHide != null : !this$isHide.equals(other$isHide)) return false;
        final Object this$schemaName = this.getSchemaName();
        final Object other$schemaName = other.getSchemaName();
        if (this$schemaName == null ? other$schemaName != null : !this$schemaName.equals(other$schemaName))
            return false;
        final Object this$tableName = this.getTableName();
        final Object other$tableName = other.getTableName();
        if (this$tableName == null ? other$tableName != null : !this$tableName.equals(other$tableName)) return false;
        final Object this$strategy = this.getStrategy();
        final Object other$strategy = other.getStrategy();
        if (this$strategy == null ? other$strategy != null : !this$strategy.equals(other$strategy)) return false;
        final Object this$loginName = this.getLoginName();
        final Object other$loginName = other.getLoginName();
        if (this$loginName == null ? other$loginName != null : !this$loginName.equals(other$loginName)) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof UpdateMoTableRule;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $actualId = this.getActualId();
        result = result * PRIME + ($actualId == null ? 43 : $actualId.hashCode());
        final Object $isHide = this.getIsHide();
        result = result * PRIME + ($isHide == null ? 43 : $isHide.hashCode());
        final Object $schemaName = this.getSchemaName();
        result = result * PRIME + ($schemaName == null ? 43 : $schemaName.hashCode());
        final Object $tableName = this.getTableName();
        result = result * PRIME + ($tableName == null ? 43 : $tableName.hashCode());
        final Object $strategy = this.getStrategy();
        result = result * PRIME + ($strategy == null ? 43 : $strategy.hashCode());
        final Object $loginName = this.getLoginName();
        result = result * PRIME + ($loginName == null ? 43 : $loginName.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Built from the getters in declaration order, so null fields print as null.
        return "UpdateMoTableRule(actualId=" + this.getActualId() + ", schemaName=" + this.getSchemaName() + ", tableName=" + this.getTableName() + ", strategy=" + this.getStrategy() + ", isHide=" + this.getIsHide() + ", loginName=" + this.getLoginName() + ")";
    }
}
