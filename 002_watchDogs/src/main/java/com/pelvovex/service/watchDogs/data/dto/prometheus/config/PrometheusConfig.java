/*
 * Forms the root of a Prometheus configuration: one global block, a list of rule file entries and
 * a list of scrape jobs built from the config types beside it. Equality, hashing and toString work
 * field by field and pass down to the nested objects and lists. Two configs therefore compare
 * equal only when every nested value and every list element, in order, is equal.
 */
package com.pelvovex.service.watchDogs.data.dto.prometheus.config;

import java.io.Serializable;
import java.util.List;

/**
 * Prometheus 配置内容
 */
public class PrometheusConfig implements Serializable {

  private GlobalPConfig global;

  /**
   * Stored by reference: the setter and the getter hand out the same list, so edits made by a
   * caller change this object.
   */
  private List<String> rule_files;

  private List<ScrapeConfig> scrape_configs;

  public GlobalPConfig getGlobal() {
    return this.global;
  }

  public List<String> getRule_files() {
    return this.rule_files;
  }

  public List<ScrapeConfig> getScrape_configs() {
    return this.scrape_configs;
  }

  public void setGlobal(final GlobalPConfig global) {
    this.global = global;
  }

  public void setRule_files(final List<String> rule_files) {
    this.rule_files = rule_files;
  }

  public void setScrape_configs(final List<ScrapeConfig> scrape_configs) {
    this.scrape_configs = scrape_configs;
  }

  @Override
  public boolean equals(final Object o) {
    if (o == this)
      return true;
    if (!(o instanceof PrometheusConfig))
      return false;
    final PrometheusConfig other = (PrometheusConfig) o;
    if (!other.canEqual(this))
      return false;
    final Object this$global = this.getGlobal();
    final Object other$global = other.getGlobal();
    // A null field matches only another null; otherwise GlobalPConfig's own value comparison
    // decides.
    if (this$global == null ? other$global != null : !this$global.equals(other$global))
      return false;
    final Object this$rule_files = this.getRule_files();
    final Object other$rule_files = other.getRule_files();
    if (this$rule_files == null ? other$rule_files != null : !this$rule_files.equals(other$rule_files))
      return false;
    final Object this$scrape_configs = this.getScrape_configs();
    final Object other$scrape_configs = other.getScrape_configs();
    // List equality depends on order, so the same jobs listed in a different order make the
    // configs unequal.
    if (this$scrape_configs == null ? other$scrape_configs != null
        : !this$scrape_configs.equals(other$scrape_configs))
      return false;
    return true;
  }

  protected boolean canEqual(final Object other) {
    return other instanceof PrometheusConfig;
  }

  @Override
  public int hashCode() {
    // The hash reads the mutable lists, so changing them after the object goes into a hash-based
    // collection leaves it filed under a stale hash.
    final int PRIME = 59;
    int result = 1;
    final Object $global = this.getGlobal();
    result = result * PRIME + ($global == null ? 43 : $global.hashCode());
    final Object $rule_files = this.getRule_files();
    result = result * PRIME + ($rule_files == null ? 43 : $rule_files.hashCode());
    final Object $scrape_configs = this.getScrape_configs();
    result = result * PRIME + ($scrape_configs == null ? 43 : $scrape_configs.hashCode());
    return result;
  }

  @Override
  public String toString() {
    return "PrometheusConfig(global=" + this.getGlobal() + ", rule_files=" + this.getRule_files() + ", scrape_configs="
        + this.getScrape_configs() + ")";
  }

}
