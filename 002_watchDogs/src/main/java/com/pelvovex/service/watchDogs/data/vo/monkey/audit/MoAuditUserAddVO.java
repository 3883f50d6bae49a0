/*
 * Carries a batch of usernames to add, together with one actualId and loginName.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.audit;

import java.util.List;
import lombok.Data;

@Data
public class MoAuditUserAddVO {

   private List<String> usernameList;

   private Long actualId;

   private String loginName;
}
