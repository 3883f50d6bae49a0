/*
 * Pairs a source field's default value with the default to use on the target side, plus an
 * addMarks flag, as a mutable bean. The all-arguments constructor and the setters store values
 * without checks. equals and hashCode compare all three fields and treat null as a value of its
 * own.
 */
package com.pelvovex.service.watchDogs.data.entity;

/**
 * 字段默认值转换规则
 */
public class FieldDefaultValueRule {

  /**
   * 源字段的默认值
   */
  private String sourceFieldDefaultValue;

  /**
   * 转换关系映射目标字段的默认值
   */
  private String targetFieldDefaultValue;

  /**
   * This is a Boolean rather than a boolean, so it has three states. Null is distinct from false
   * in equals and hashCode, and unboxing a null here throws NullPointerException.
   */
  private Boolean addMarks;

  /**
   * Arguments go in the order source default, target default, addMarks; the first two are both
   * Strings, so swapping them compiles without any warning.
   */
  public FieldDefaultValueRule(final String sourceFieldDefaultValue, final String targetFieldDefaultValue,
      final Boolean addMarks) {
    this.sourceFieldDefaultValue = sourceFieldDefaultValue;
    this.targetFieldDefaultValue = targetFieldDefaultValue;
    this.addMarks = addMarks;
  }

  /**
   * Leaves every field null, so a rule filled in afterwards by setters equals one built with the
   * same values through the other constructor.
   */
  public FieldDefaultValueRule() {
  }

  public String getSourceFieldDefaultValue() {
    return this.sourceFieldDefaultValue;
  }

  public String getTargetFieldDefaultValue() {
    return this.targetFieldDefaultValue;
  }

  public Boolean getAddMarks() {
    return this.addMarks;
  }

  public void setSourceFieldDefaultValue(final String sourceFieldDefaultValue) {
    this.sourceFieldDefaultValue = sourceFieldDefaultValue;
  }

  public void setTargetFieldDefaultValue(final String targetFieldDefaultValue) {
    this.targetFieldDefaultValue = targetFieldDefaultValue;
  }

  public void setAddMarks(final Boolean addMarks) {
    this.addMarks = addMarks;
  }

  @Override
  public boolean equals(final Object o) {
    if (o == this)
      return true;
    if (!(o instanceof FieldDefaultValueRule))
      return false;
    final FieldDefaultValueRule other = (FieldDefaultValueRule) o;
    if (!other.canEqual(this))
      return false;
    // addMarks is checked first, ahead of declaration order; the order only changes which mismatch
    // ends the check, not the result.
    final Object this$addMarks = this.getAddMarks();
    final Object other$addMarks = other.getAddMarks();
    if (this$addMarks == null ? other$addMarks != null : !this$addMarks.equals(other$addMarks))
      return false;
    final Object this$sourceFieldDefaultValue = this.getSourceFieldDefaultValue();
    final Object other$sourceFieldDefaultValue = other.getSourceFieldDefaultValue();
    if (this$sourceFieldDefaultValue == null ? other$sourceFieldDefaultValue != null
        : !this$sourceFieldDefaultValue.equals(other$sourceFieldDefaultValue))
      return false;
    final Object this$targetFieldDefaultValue = this.getTargetFieldDefaultValue();
    final Object other$targetFieldDefaultValue = other.getTargetFieldDefaultValue();
    if (this$targetFieldDefaultValue == null ? other$targetFieldDefaultValue != null
        : !this$targetFieldDefaultValue.equals(other$targetFieldDefaultValue))
      return false;
    return true;
  }

  protected boolean canEqual(final Object other) {
    return other instanceof FieldDefaultValueRule;
  }

  @Override
  public int hashCode() {
    final int PRIME = 59;
    int result = 1;
    // The hash takes the fields in the same order as equals. With addMarks TRUE (hash 1231) and
    // both strings null it is ((59+1231)*59+43)*59+43 = 4493070.
    final Object $addMarks = this.getAddMarks();
    result = result * PRIME + ($addMarks == null ? 43 : $addMarks.hashCode());
    final Object $sourceFieldDefaultValue = this.getSourceFieldDefaultValue();
    result = result * PRIME + ($sourceFieldDefaultValue == null ? 43 : $sourceFieldDefaultValue.hashCode());
    final Object $targetFieldDefaultValue = this.getTargetFieldDefaultValue();
    result = result * PRIME + ($targetFieldDefaultValue == null ? 43 : $targetFieldDefaultValue.hashCode());
    return result;
  }

  @Override
  public String toString() {
    return "FieldDefaultValueRule(sourceFieldDefaultValue=" + this.getSourceFieldDefaultValue()
        + ", targetFieldDefaultValue=" + this.getTargetFieldDefaultValue() + ", addMarks=" + this.getAddMarks() + ")";
  }

}
