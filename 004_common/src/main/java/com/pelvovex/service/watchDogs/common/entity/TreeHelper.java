/*
 * Turns a flat list of TreeNode records, linked from parentId to id, into a forest of root nodes
 * with nested children. Both builders pick roots against the full list first. They then remove
 * those roots and recursively take each node's children out of the same list, so the caller's list
 * shrinks and each node is attached at most once. treeList stops two levels below the roots,
 * replaces each parent's rows and capacity with its children's sums, labels names with those
 * totals and can sort the roots. commonTreeList builds a tree of any depth with no totals or
 * labels.
 */
package com.pelvovex.service.watchDogs.common.entity;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;

import com.pelvovex.service.watchDogs.common.type.Constant;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * 树工具类
 */
public class TreeHelper {
    private static final String TABLE_ROWS = "tableRows";
    private static final String TABLE_CAPACITY = "tableCapacity";

    /**
     * 把list转化为树
     *
     * @param list
     * @param column 排序列
     * @param order  排序方式
     * @return
     */
    public static List<? extends TreeNode> treeList(List<? extends TreeNode> list, String column, String order, Integer visible) {
        List<TreeNode> rootList = new LinkedList<>();
        for (TreeNode t : list) {
            // Roots are found before anything is removed, so a node counts as a root only if its
            // parentId is null or matches no id anywhere in the input.
            if (isRootNode(t, list)) {
                rootList.add(t);
            }
        }
        System.out.println(3);
        int level = 1;
        // Removing the roots here mutates the caller's list; whatever remains is the pool that
        // getChildList draws children from.
        removeList(list, rootList);
        for (TreeNode root : rootList) {
            root.setChildren(getChildList(root.getId(), list ,
                    root.getTableRows() != null ? root.getTableRows() :0,
                    root.getTableCapacity() != null ? root.getTableCapacity() :0,
                    visible, level));
            // Roots without children keep their own rows and capacity, and get no capacity label
            // and no change to their name.
            if (CollectionUtil.isNotEmpty(root.getChildren())) {
                if (CollectionUtil.isNotEmpty(root.getChildren())) {
                    //统计出rows 和  capacity
                    Long rTotal = root.getChildren().stream().mapToLong(i -> i.getTableRows() != null ? i.getTableRows() : 0).sum();
                    Long childCapTotal = root.getChildren().stream().mapToLong(i -> i.getTableCapacity() != null ? i.getTableCapacity() : 0).sum();
                    // After the totals are stored, the root's children are reordered by sort in
                    // ascending order; deeper levels keep their input order.
                    root.setTableRows(rTotal);
                    root.setTableCapacity(childCapTotal);
                    //按照  sort 字段排序
                    root.setChildren(root.getChildren().stream().sorted(Comparator.comparing(TreeNode::getSort)).collect(Collectors.toList()));
                }
                //设置 capaticyName 字段
                root.setTableCapacityName(unitName(root.getTableCapacity()));
                //给名称赋值
                String name = "";
                // When visible equals Constant.Number.INT_2, the row count and formatted capacity
                // are appended, e.g. "db  (条数:15,  容量:1.50 KB)"; otherwise the plain name is kept.
                if(Constant.Number.INT_2.equals(visible)) {
                    name = root.getName() + "  (条数:" + root.getTableRows().toString() + ",  容量:" + root.getTableCapacityName() + ")";
                } else  {
                    name = root.getName();
                }
                root.setName(name);
            }
        }
        System.out.println(4);
        // Roots are sorted only when both column and order are non-empty; column must be
        // table_Rows or table_Capacity and order ASC or DESC, ignoring case, otherwise
        // getComparator returns null and requireNonNull throws.
        if (ObjectUtil.isNotEmpty(column) && ObjectUtil.isNotEmpty(order)) {
            return rootList.stream().sorted(Objects.requireNonNull(getComparator(column, order))).collect(Collectors.toList());
        }
        return rootList;

    }

    /**
     * Divides by 1024 per step until the value drops below 1024, then prints two decimals in the
     * default locale. For example, 1536 gives "1.50 KB" and 5242880 gives "5.00 M". Null gives
     * "0", and values of 1024 T or more give null.
     */
    public static String unitName(Long cap) {
        if (cap == null) {
            return "0";
        }
        if (cap < 1024) {
            return cap + " byte";
        }
        //换算成kb
        double kb = cap / 1024.0;
        if (kb < 1024) {
            return String.format("%.2f", kb) + " KB";
        }
        //换算成m
        double mb = kb / 1024.0;
        if (mb < 1024) {
            return String.format("%.2f", mb) + " M";
        }
        //换算成G
        double gb = mb / 1024.0;
        if (gb < 1024) {
            return String.format("%.2f", gb) + " G";
        }
        //换算成T
        double tb = gb / 1024.0;
        if (tb < 1024) {
            return String.format("%.2f", tb) + " T";
        }
        return null;
    }

    /**
     * 是否最顶层节点
     *
     * @param t
     * @return
     */
    private static boolean isRootNode(TreeNode t, List<? extends TreeNode> list) {
        if (null == t.getParentId()) {
            return true;
        }
        String parentId = t.getParentId();
        for (TreeNode root : list) {
            if (parentId.equals(root.getId())) {
                return false;
            }
        }
        return true;
    }

    /**
     * 比较器
     *
     * @param column 字段
     * @param order  排序方式
     * @return
     */
    private static Comparator<TreeNode> getComparator(String column, String order) {
        if (column.equalsIgnoreCase("table_Rows") && order.equalsIgnoreCase("ASC")) {
            return Comparator.comparing(TreeNode::getTableRows, Comparator.nullsFirst(Comparator.naturalOrder()));
        } else if (column.equalsIgnoreCase("table_Rows") && order.equalsIgnoreCase("DESC")) {
            return Comparator.comparing(TreeNode::getTableRows, Comparator.nullsFirst(Comparator.naturalOrder())).reversed();
        } else if (column.equalsIgnoreCase("table_Capacity") && order.equalsIgnoreCase("ASC")) {
            return Comparator.comparing(TreeNode::getTableCapacity, Comparator.nullsFirst(Comparator.naturalOrder()));
        } else if (column.equalsIgnoreCase("table_Capacity") && order.equalsIgnoreCase("DESC")) {
            return Comparator.comparing(TreeNode::getTableCapacity, Comparator.nullsFirst(Comparator.naturalOrder())).reversed();
        }
        return null;
    }

    /**
     * 取出节点的子节点
     *
     * @param pid   节点ID
     * @param nodes 所有节点
     * @return 节点的子节点
     */
    private static List<TreeNode> getChildList(String pid, List<? extends TreeNode> nodes , Long rowsTotal, Long capTotal, Integer visible, Integer level) {
        // level is a local Integer, so the increment affects only this call and the recursive
        // calls it makes.
        level += 1;
        List<TreeNode> childList = new LinkedList<>();
        // Roots enter at level 1, so their children are collected at 2 and grandchildren at 3,
        // while the call at 4 returns empty; deeper nodes stay in the pool and are never attached.
        if(level > 3) return  childList;
        //先将子节点取出来
        for (TreeNode n : nodes) {
            if (pid.equals(n.getParentId())) {
                childList.add(n);
            }
        }
        //取出来的子节点从所有节点中删除
        removeList(nodes, childList);
        //以上则是所有多根树的子节点取出来的
        for (TreeNode c : childList) {
            // Children are built first, so the sums below use grandchild totals that are already
            // aggregated, working from the bottom up.
            c.setChildren(getChildList(c.getId(), nodes, rowsTotal, capTotal, visible, level));
            //给台账合计  rows和  capacity
            if (CollectionUtil.isNotEmpty(c.getChildren())) {
                //统计出rows 和  capacity
                Long rTotal = c.getChildren().stream().mapToLong(i -> i.getTableRows() != null ? i.getTableRows() : 0).sum();
                Long childCapTotal = c.getChildren().stream().mapToLong(i -> i.getTableCapacity() != null ? i.getTableCapacity() : 0).sum();
                c.setTableRows(rTotal);
                c.setTableCapacity(childCapTotal);
            }
            String name = c.getName();
            //只给台账赋值，最终的名称由  台账名 + 条数 + 容量
            if(c.getId().contains("-11")) {
                c.setTableCapacityName(unitName(c.getTableCapacity()));
                if(Constant.Number.INT_2.equals(visible)) {
                    name = c.getName() + "  (条数:" + (c.getTableRows() != null ? c.getTableRows() : 0) + ",  容量:" + c.getTableCapacityName() + ")";
                }else {
                    name = c.getName();
                }
            }
            c.setName(name);
        }
        return childList;
    }

    /**
     * @param srcList  源list表
     * @param destList 目的list表
     */
    private static void removeList(List<? extends TreeNode> srcList, List<? extends TreeNode> destList) {
        //若是副本为空则直接返回
        if (destList.size() == 0) {
            return;
        }
        // Drops every element whose id equals a moved node's id, so duplicate ids are all removed
        // together; srcList must support removal.
        destList.stream().forEach(dest -> srcList.removeIf(e -> e.getId().equals(dest.getId())));
    }


    /**
     * 通用树：把list转化为树
     *
     * @param list
     * @return
     */
    public static List<TreeNode> commonTreeList(List<? extends TreeNode> list) {
        List<TreeNode> rootList = new LinkedList<>();
        for (TreeNode t : list) {
            if (commonIsRootNode(t, list)) {
                rootList.add(t);
            }
        }
        commonRemoveList(list, rootList);
        for (TreeNode root : rootList) {
            root.setChildren(commonGetChildList(root.getId(), list));
        }
        return rootList;

    }

    /**
     * 是否最顶层节点
     *
     * @param t
     * @return
     */
    private static boolean commonIsRootNode(TreeNode t, List<? extends TreeNode> list) {
        String parentId = t.getParentId();
        if (null == parentId) {
            return true;
        }
        for (TreeNode root : list) {
            if (parentId.equals(root.getId())) {
                return false;
            }
        }
        return true;
    }

    /**
     * 取出节点的子节点
     *
     * @param pid   节点ID
     * @param nodes 所有节点
     * @return 节点的子节点
     */
    private static List<TreeNode> commonGetChildList(String pid, List<? extends TreeNode> nodes) {
        List<TreeNode> childList = new LinkedList<>();
        //先将子节点取出来
        for (TreeNode n : nodes) {
            if (pid.equals(n.getParentId())) {
                childList.add(n);
            }
        }
        //取出来的子节点从所有节点中删除
        commonRemoveList(nodes, childList);
        //以上则是所有多根树的子节点取出来的
        for (TreeNode c : childList) {
            // There is no depth limit here; recursion goes on until a level has no children, so
            // depth is bounded only by the data and the call stack.
            c.setChildren(commonGetChildList(c.getId(), nodes));
        }
        return childList;

    }

    /**
     * @param srcList  源list表
     * @param destList 目的list表
     */
    private static void commonRemoveList(List<? extends TreeNode> srcList, List<? extends TreeNode> destList) {
        //若是副本为空则直接返回
        if (destList.size() == 0) {
            return;
        }
        destList.stream().forEach(dest -> srcList.removeIf(e -> e.getId().equals(dest.getId())));
    }

}
