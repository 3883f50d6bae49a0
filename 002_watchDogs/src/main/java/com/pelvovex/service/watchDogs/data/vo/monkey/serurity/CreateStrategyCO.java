/*
 * Request body for creating a security policy on an instance: the instance, the login that does it
 * and the policy name, all inherited from BaseSecurityModel.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.serurity;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 *
 * @Description 新建策略
 *
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class CreateStrategyCO extends BaseSecurityModel {
}
