/*
 * Describes one scrape job as a job name plus two lists of target sources: StaticConfig entries
 * and HttpSdConfig entries. Like the other config types it is a mutable bean. Its equals, hashCode
 * and toString cover all three fields, treat null as a value of its own, and pass down to List and
 * the element methods for the lists.
 */
package com.pelvovex.service.watchDogs.data.dto.prometheus.config;

import java.util.List;

public class ScrapeConfig {

  private String job_name;

  /**
   * Either list may be null or empty; nothing here requires one of them to be set.
   */
  private List<StaticConfig> static_configs;

  private List<HttpSdConfig> http_sd_configs;

  public String getJob_name() {
    return this.job_name;
  }

  public List<StaticConfig> getStatic_configs() {
    return this.static_configs;
  }

  public List<HttpSdConfig> getHttp_sd_configs() {
    return this.http_sd_configs;
  }

  public void setJob_name(final String job_name) {
    this.job_name = job_name;
  }

  public void setStatic_configs(final List<StaticConfig> static_configs) {
    this.static_configs = static_configs;
  }

  public void setHttp_sd_configs(final List<HttpSdConfig> http_sd_configs) {
    this.http_sd_configs = http_sd_configs;
  }

  @Override
  public boolean equals(final Object o) {
    if (o == this)
      return true;
    if (!(o instanceof ScrapeConfig))
      return false;
    final ScrapeConfig other = (ScrapeConfig) o;
    // The other object's canEqual is asked so that a subclass which narrows canEqual cannot be
    // equal one way but not the other.
    if (!other.canEqual(this))
      return false;
    final Object this$job_name = this.getJob_name();
    final Object other$job_name = other.getJob_name();
    if (this$job_name == null ? other$job_name != null : !this$job_name.equals(other$job_name))
      return false;
    final Object this$static_configs = this.getStatic_configs();
    final Object other$static_configs = other.getStatic_configs();
    // List equality calls each element's equals in order, so whether two jobs with matching
    // targets count as equal depends on the element types' own equals.
    if (this$static_configs == null ? other$static_configs != null
        : !this$static_configs.equals(other$static_configs))
      return false;
    final Object this$http_sd_configs = this.getHttp_sd_configs();
    final Object other$http_sd_configs = other.getHttp_sd_configs();
    if (this$http_sd_configs == null ? other$http_sd_configs != null
        : !this$http_sd_configs.equals(other$http_sd_configs))
      return false;
    return true;
  }

  protected boolean canEqual(final Object other) {
    return other instanceof ScrapeConfig;
  }

  @Override
  public int hashCode() {
    final int PRIME = 59;
    int result = 1;
    final Object $job_name = this.getJob_name();
    // A null job_name adds 43 instead of throwing, so a job with every field null hashes to
    // ((1*59+43)*59+43)*59+43 = 357642.
    result = result * PRIME + ($job_name == null ? 43 : $job_name.hashCode());
    final Object $static_configs = this.getStatic_configs();
    result = result * PRIME + ($static_configs == null ? 43 : $static_configs.hashCode());
    final Object $http_sd_configs = this.getHttp_sd_configs();
    result = result * PRIME + ($http_sd_configs == null ? 43 : $http_sd_configs.hashCode());
    return result;
  }

  @Override
  public String toString() {
    return "ScrapeConfig(job_name=" + this.getJob_name() + ", static_configs=" + this.getStatic_configs()
        + ", http_sd_configs=" + this.getHttp_sd_configs() + ")";
  }

}
