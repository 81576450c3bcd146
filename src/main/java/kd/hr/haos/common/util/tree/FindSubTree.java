/*
 * Groups tree data by parent links; only the top level is computed, from the node-to-parent map.
 */
package kd.hr.haos.common.util.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 由"节点-上级节点"映射找出树的各层节点
 */
public class FindSubTree<T> {
    private final Map<Long, Long> nodeVsParent;
    private final Map<Long, T> nodeVsData;

    /**
     * @param nodeVsParent 节点与其上级节点
     * @param nodeVsData 节点与其数据
     */
    public FindSubTree(Map<Long, Long> nodeVsParent, Map<Long, T> nodeVsData) {
        this.nodeVsParent = nodeVsParent;
        this.nodeVsData = nodeVsData;
    }

    /**
     * 第一层节点：上级节点不在所给节点中的节点，按映射的顺序
     */
    public List<T> levelFirstLevel() {
        List<T> firstLevel = new ArrayList<>();
        nodeVsParent.forEach((node, parent) -> {
            // Example: with {2→1, 3→2}, node 2 is first-level because 1 is not a key, while 3 is
            // not because its parent 2 is. A node missing from nodeVsData adds null.
            if (parent == null || !nodeVsParent.containsKey(parent)) {
                firstLevel.add(nodeVsData.get(node));
            }
        });
        return firstLevel;
    }
}
