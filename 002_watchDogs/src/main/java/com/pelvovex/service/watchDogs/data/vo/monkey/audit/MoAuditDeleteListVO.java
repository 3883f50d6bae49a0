/*
 * Lombok-generated accessors bundle several MoAuditDeleteVO entries with one actualId and
 * loginName.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.audit;

import java.util.List;
import lombok.Data;

@Data
public class MoAuditDeleteListVO {

   private Long actualId;

   private String loginName;

   private List<MoAuditDeleteVO> vo;
}
