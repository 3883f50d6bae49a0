package com.pelvovex.service.watchDogs.data.vo.hippo.jobtmp;

import com.pelvovex.service.watchDogs.common.entity.TreeNode;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * 逻辑备份的模版抽象树结构
 **/

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class LogicBackupTreeVo {

    //数据库树
    private List<TreeNode> dbTree;

    //用户树
    private List<TreeNode> userTree;

    //模式树
    private List<TreeNode> schemaTree;

    //表树
    private List<TreeNode> tableTree;
}
