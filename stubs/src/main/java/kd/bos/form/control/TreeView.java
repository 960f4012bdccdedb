// Stand-in for the host platform: a tree control; keeps the nodes added to it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

public class TreeView extends Control {

    private final List<TreeNode> nodes = new ArrayList<>();

    public TreeView(String key) {
        super(key);
    }

    /** Adds a node with its children. */
    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    /** The nodes added, in order. */
    public List<TreeNode> getNodes() {
        return nodes;
    }
}
