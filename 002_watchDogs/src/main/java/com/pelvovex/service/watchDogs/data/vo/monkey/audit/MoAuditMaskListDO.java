/*
 * Holds success, fail and total counts for one audit, under its full and abbreviated names.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.audit;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

/**
 * The all-args constructor is package-private, so code outside this package must build instances
 * through the builder.
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
@Data
public class MoAuditMaskListDO {

    private String auditName;

    private String auditAbbrName;

    private Long successValue;

    private Long failValue;

    private Long totalValue;
}
