/*
 * Holds the two global timing values of a Prometheus configuration as plain strings, with
 * null-safe value equality, a matching hash and a readable toString. Nothing here parses or checks
 * the interval text, so any string, null included, is kept exactly as given.
 */
package com.pelvovex.service.watchDogs.data.dto.prometheus.config;

/**
 * Prometheus 配置 global 信息
 */
public class GlobalPConfig {

  private String scrape_interval;

  private String evaluation_interval;

  /**
   * Accessor names keep the underscore, so bean introspection reports the properties as
   * scrape_interval and evaluation_interval, the same spelling as the fields.
   */
  public String getScrape_interval() {
    return this.scrape_interval;
  }

  public String getEvaluation_interval() {
    return this.evaluation_interval;
  }

  public void setScrape_interval(final String scrape_interval) {
    this.scrape_interval = scrape_interval;
  }

  public void setEvaluation_interval(final String evaluation_interval) {
    this.evaluation_interval = evaluation_interval;
  }

  @Override
  public boolean equals(final Object o) {
    if (o == this)
      return true;
    if (!(o instanceof GlobalPConfig))
      return false;
    final GlobalPConfig other = (GlobalPConfig) o;
    // The other object's canEqual is asked so that equality stays symmetric if a subclass
    // overrides canEqual to refuse plain instances.
    if (!other.canEqual(this))
      return false;
    final Object this$scrape_interval = this.getScrape_interval();
    final Object other$scrape_interval = other.getScrape_interval();
    if (this$scrape_interval == null ? other$scrape_interval != null
        : !this$scrape_interval.equals(other$scrape_interval))
      return false;
    final Object this$evaluation_interval = this.getEvaluation_interval();
    final Object other$evaluation_interval = other.getEvaluation_interval();
    if (this$evaluation_interval == null ? other$evaluation_interval != null
        : !this$evaluation_interval.equals(other$evaluation_interval))
      return false;
    return true;
  }

  protected boolean canEqual(final Object other) {
    return other instanceof GlobalPConfig;
  }

  @Override
  public int hashCode() {
    // Each field is folded in as result*59 plus its hash, with 43 standing for null; two null
    // fields give (1*59+43)*59+43 = 6061.
    final int PRIME = 59;
    int result = 1;
    final Object $scrape_interval = this.getScrape_interval();
    result = result * PRIME + ($scrape_interval == null ? 43 : $scrape_interval.hashCode());
    final Object $evaluation_interval = this.getEvaluation_interval();
    result = result * PRIME + ($evaluation_interval == null ? 43 : $evaluation_interval.hashCode());
    return result;
  }

  @Override
  public String toString() {
    return "GlobalPConfig(scrape_interval=" + this.getScrape_interval() + ", evaluation_interval="
        + this.getEvaluation_interval() + ")";
  }

}
