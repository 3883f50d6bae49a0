/*
 * Describes how one source field type converts to a target type, together with the target length,
 * accuracy and scale, as a mutable bean. The five-argument constructor and the setters store
 * values without checks, so any of them may be null or negative. equals and hashCode cover all
 * five fields, comparing the three Integer fields before the two type names.
 */
package com.pelvovex.service.watchDogs.data.entity;

/**
 * 字段类型转换规则
 */
public class FieldDetailRule {

  /**
   * 源字段类型
   */
  private String sourceFieldType;

  /**
   * 转换关系映射目标字段类型
   */
  private String targetFieldType;

  /**
   * 目标字段长度
   */
  private Integer targetFieldLength;

  /**
   * 目标字段精度
   */
  private Integer targetFieldAccuracy;

  /**
   * 目标字段数位
   */
  private Integer targetFieldScale;

  /**
   * The three Integer parameters sit side by side in the order length, accuracy, scale, so mixing
   * them up compiles and silently yields a different rule.
   */
  public FieldDetailRule(final String sourceFieldType, final String targetFieldType, final Integer targetFieldLength,
      final Integer targetFieldAccuracy, final Integer targetFieldScale) {
    this.sourceFieldType = sourceFieldType;
    this.targetFieldType = targetFieldType;
    this.targetFieldLength = targetFieldLength;
    this.targetFieldAccuracy = targetFieldAccuracy;
    this.targetFieldScale = targetFieldScale;
  }

  /**
   * Leaves all five fields null; null sizes stay null rather than being turned into zero.
   */
  public FieldDetailRule() {
  }

  public String getSourceFieldType() {
    return this.sourceFieldType;
  }

  public String getTargetFieldType() {
    return this.targetFieldType;
  }

  public Integer getTargetFieldLength() {
    return this.targetFieldLength;
  }

  public Integer getTargetFieldAccuracy() {
    return this.targetFieldAccuracy;
  }

  public Integer getTargetFieldScale() {
    return this.targetFieldScale;
  }

  public void setSourceFieldType(final String sourceFieldType) {
    this.sourceFieldType = sourceFieldType;
  }

  public void setTargetFieldType(final String targetFieldType) {
    this.targetFieldType = targetFieldType;
  }

  public void setTargetFieldLength(final Integer targetFieldLength) {
    this.targetFieldLength = targetFieldLength;
  }

  public void setTargetFieldAccuracy(final Integer targetFieldAccuracy) {
    this.targetFieldAccuracy = targetFieldAccuracy;
  }

  public void setTargetFieldScale(final Integer targetFieldScale) {
    this.targetFieldScale = targetFieldScale;
  }

  @Override
  public boolean equals(final Object o) {
    if (o == this)
      return true;
    if (!(o instanceof FieldDetailRule))
      return false;
    final FieldDetailRule other = (FieldDetailRule) o;
    if (!other.canEqual(this))
      return false;
    final Object this$targetFieldLength = this.getTargetFieldLength();
    final Object other$targetFieldLength = other.getTargetFieldLength();
    // Integer fields are compared with equals, not ==, so boxed values outside the small cached
    // range still match by value. A null length matches only another null.
    if (this$targetFieldLength == null ? other$targetFieldLength != null
        : !this$targetFieldLength.equals(other$targetFieldLength))
      return false;
    final Object this$targetFieldAccuracy = this.getTargetFieldAccuracy();
    final Object other$targetFieldAccuracy = other.getTargetFieldAccuracy();
    if (this$targetFieldAccuracy == null ? other$targetFieldAccuracy != null
        : !this$targetFieldAccuracy.equals(other$targetFieldAccuracy))
      return false;
    final Object this$targetFieldScale = this.getTargetFieldScale();
    final Object other$targetFieldScale = other.getTargetFieldScale();
    if (this$targetFieldScale == null ? other$targetFieldScale != null
        : !this$targetFieldScale.equals(other$targetFieldScale))
      return false;
    // Type names compare exactly and case-sensitively, so a source type spelled in another case
    // forms a different rule.
    final Object this$sourceFieldType = this.getSourceFieldType();
    final Object other$sourceFieldType = other.getSourceFieldType();
    if (this$sourceFieldType == null ? other$sourceFieldType != null
        : !this$sourceFieldType.equals(other$sourceFieldType))
      return false;
    final Object this$targetFieldType = this.getTargetFieldType();
    final Object other$targetFieldType = other.getTargetFieldType();
    if (this$targetFieldType == null ? other$targetFieldType != null
        : !this$targetFieldType.equals(other$targetFieldType))
      return false;
    return true;
  }

  protected boolean canEqual(final Object other) {
    return other instanceof FieldDetailRule;
  }

  @Override
  public int hashCode() {
    final int PRIME = 59;
    int result = 1;
    // An Integer hashes to its own value. Length 10 with the other four fields null gives 69, then
    // 4114, 242769, 14323414 and finally 845081469.
    final Object $targetFieldLength = this.getTargetFieldLength();
    result = result * PRIME + ($targetFieldLength == null ? 43 : $targetFieldLength.hashCode());
    final Object $targetFieldAccuracy = this.getTargetFieldAccuracy();
    result = result * PRIME + ($targetFieldAccuracy == null ? 43 : $targetFieldAccuracy.hashCode());
    final Object $targetFieldScale = this.getTargetFieldScale();
    result = result * PRIME + ($targetFieldScale == null ? 43 : $targetFieldScale.hashCode());
    final Object $sourceFieldType = this.getSourceFieldType();
    // Larger inputs push the product past the int range, where Java arithmetic wraps silently.
    // Equal objects still get equal hashes, which is all the hashCode contract requires.
    result = result * PRIME + ($sourceFieldType == null ? 43 : $sourceFieldType.hashCode());
    final Object $targetFieldType = this.getTargetFieldType();
    result = result * PRIME + ($targetFieldType == null ? 43 : $targetFieldType.hashCode());
    return result;
  }

  @Override
  public String toString() {
    // Every field is printed, so unset sizes show up as the text null.
    return "FieldDetailRule(sourceFieldType=" + this.getSourceFieldType() + ", targetFieldType="
        + this.getTargetFieldType() + ", targetFieldLength=" + this.getTargetFieldLength() + ", targetFieldAccuracy="
        + this.getTargetFieldAccuracy() + ", targetFieldScale=" + this.getTargetFieldScale() + ")";
  }

}
