// Stand-in for the host platform's TreeNode: a node of a tree shown in pickers and navigation lists; serializes to JSON.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
	private String id;
	private String parentid;
	private String text;
	private List<TreeNode> children;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getParentid() {
		return parentid;
	}

	public void setParentid(String parentid) {
		this.parentid = parentid;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/** The child nodes, or null when none was added. */
	public List<TreeNode> getChildren() {
		return children;
	}

	public void setChildren(List<TreeNode> children) {
		this.children = children;
	}

	public void addChild(TreeNode child) {
		if (children == null) {
			children = new ArrayList<>();
		}
		children.add(child);
	}

	/** The descendant with the id, searched at most depth levels down (1 = children only), or null. */
	public TreeNode getTreeNode(String id, int depth) {
		if (children == null || depth < 1) {
			return null;
		}
		for (TreeNode child : children) {
			if (id != null && id.equals(child.getId())) {
				return child;
			}
		}
		for (TreeNode child : children) {
			TreeNode found = child.getTreeNode(id, depth - 1);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
