/*
 * Groups the conversion rules for one named field: a field name and an ordered list of
 * FieldDetailRule entries. Equality and hashing combine the name with the list, so they rest on
 * FieldDetailRule's own value comparison for each element.
 */
package com.pelvovex.service.watchDogs.data.entity;

import java.util.List;

/**
 * 表字段转换规则数据
 */
public class FieldRule {

  /**
   * 字段名
   */
  private String fieldName;

  /**
   * 字段转换规则
   */
  private List<FieldDetailRule> fieldDetailRules;

  /**
   * The list is stored as passed, not copied, so later changes through the caller's reference show
   * up in this rule, its equals and its hash.
   */
  public FieldRule(final String fieldName, final List<FieldDetailRule> fieldDetailRules) {
    this.fieldName = fieldName;
    this.fieldDetailRules = fieldDetailRules;
  }

  public FieldRule() {
  }

  public String getFieldName() {
    return this.fieldName;
  }

  public List<FieldDetailRule> getFieldDetailRules() {
    return this.fieldDetailRules;
  }

  public void setFieldName(final String fieldName) {
    this.fieldName = fieldName;
  }

  public void setFieldDetailRules(final List<FieldDetailRule> fieldDetailRules) {
    this.fieldDetailRules = fieldDetailRules;
  }

  @Override
  public boolean equals(final Object o) {
    if (o == this)
      return true;
    if (!(o instanceof FieldRule))
      return false;
    final FieldRule other = (FieldRule) o;
    if (!other.canEqual(this))
      return false;
    final Object this$fieldName = this.getFieldName();
    final Object other$fieldName = other.getFieldName();
    // Field names match case-sensitively, and a null name equals only another null name.
    if (this$fieldName == null ? other$fieldName != null : !this$fieldName.equals(other$fieldName))
      return false;
    final Object this$fieldDetailRules = this.getFieldDetailRules();
    final Object other$fieldDetailRules = other.getFieldDetailRules();
    // Lists compare element by element in order, so the same detail rules in a different order, or
    // with one repeated, make two field rules unequal.
    if (this$fieldDetailRules == null ? other$fieldDetailRules != null
        : !this$fieldDetailRules.equals(other$fieldDetailRules))
      return false;
    return true;
  }

  protected boolean canEqual(final Object other) {
    return other instanceof FieldRule;
  }

  @Override
  public int hashCode() {
    final int PRIME = 59;
    int result = 1;
    final Object $fieldName = this.getFieldName();
    result = result * PRIME + ($fieldName == null ? 43 : $fieldName.hashCode());
    final Object $fieldDetailRules = this.getFieldDetailRules();
    result = result * PRIME + ($fieldDetailRules == null ? 43 : $fieldDetailRules.hashCode());
    return result;
  }

  @Override
  public String toString() {
    return "FieldRule(fieldName=" + this.getFieldName() + ", fieldDetailRules=" + this.getFieldDetailRules() + ")";
  }

}
