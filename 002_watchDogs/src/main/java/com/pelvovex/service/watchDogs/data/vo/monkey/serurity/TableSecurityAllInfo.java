/*
 * Pairs a TableListVO with a list of per-column TableSecurityInfo entries.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.serurity;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class TableSecurityAllInfo {
    private TableListVO tableListVO;
    private List<TableSecurityInfo> tableSecurityInfo;

}
