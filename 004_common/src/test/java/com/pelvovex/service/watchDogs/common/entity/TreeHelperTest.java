/* Tests TreeHelper, which builds and sorts the data check's schema and table tree (HoCheckServiceImpl.tree). */
package com.pelvovex.service.watchDogs.common.entity;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TreeHelperTest {

    @Test
    void buildsAndSortsNodesThatHaveNoRowCount() {
        // a ledger node without a row count shows zero rows
        List<TreeNode> ledger = new ArrayList<>(List.of(TreeNode.builder().id("1").name("s").sort(1).build(),
                TreeNode.builder().id("1-11").parentId("1").name("表").sort(11).build()));
        assertThat(TreeHelper.treeList(ledger, null, null, 2).get(0).getChildren().get(0).getName()).isEqualTo("表  (条数:0,  容量:0)");
        // a root without a row count sorts below the others, largest first
        List<TreeNode> roots = new ArrayList<>(List.of(TreeNode.builder().id("1").name("a").tableRows(5L).tableCapacity(5L).build(),
                TreeNode.builder().id("2").name("b").build()));
        assertThat(TreeHelper.treeList(roots, "table_Rows", "DESC", 1)).extracting(TreeNode::getId).containsExactly("1", "2");
    }
}
