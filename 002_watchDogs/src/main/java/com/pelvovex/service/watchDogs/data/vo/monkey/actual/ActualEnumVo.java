/*
 * The choices the instance pages offer: every ResourceEnum.ActualType (single node or cluster) and
 * every ResourceEnum.ActualStatus, each as a code and name, in declaration order. Constructing the
 * object fills both lists.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.actual;

import com.pelvovex.service.watchDogs.common.type.ResourceEnum;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

@Data
public class ActualEnumVo {

    // 实例类型
    private List<Item> typeList;

    // 实例状态
    private List<Item> statusList;

    public ActualEnumVo() {
        this.typeList = new ArrayList<>();
        this.statusList = new ArrayList<>();
        for (ResourceEnum.ActualType type : ResourceEnum.ActualType.values()) {
            this.typeList.add(new Item(type.getCode(), type.getName()));
        }
        for (ResourceEnum.ActualStatus status : ResourceEnum.ActualStatus.values()) {
            this.statusList.add(new Item(status.getCode(), status.getName()));
        }
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Item {

        private Integer code;

        private String name;
    }
}
