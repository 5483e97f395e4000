// Stand-in for the host platform's FormTreeBuilder: builds the field tree (header, entries, base data sub-fields) of an entity for pickers.
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.tree.TreeNode;

public class FormTreeBuilder {
	public static final String BILLHEAD = "billhead";

	/**
	 * Root (id = entity name) with a "billhead" node for the header fields and one node per entry
	 * (id = entry name) for its fields. Field nodes have the property name as id; base data fields
	 * get "prop.subprop" children. Nodes left empty by the option's filters are dropped, except
	 * billhead, whose children list is never null.
	 */
	public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
		PropTreeBuildOption op = option == null ? new PropTreeBuildOption() : option;
		TreeNode root = node(null, type.getName(), caption(type.getDisplayName(), type.getName()));
		TreeNode head = node(root.getId(), BILLHEAD, root.getText());
		head.setChildren(new ArrayList<>());
		root.addChild(head);
		addFields(root, head, type, op, true);
		return root;
	}

	private static void addFields(TreeNode root, TreeNode parent, IDataEntityType type, PropTreeBuildOption op,
			boolean withPk) {
		for (IDataEntityProperty p : type.getProperties().values()) {
			if (p instanceof ICollectionProperty) {
				IDataEntityType itemType = ((ICollectionProperty) p).getItemType();
				TreeNode entry = node(root.getId(), p.getName(),
						caption(p.getDisplayName(), caption(itemType.getDisplayName(), p.getName())));
				root.addChild(entry);
				addFields(root, entry, itemType, op, false);
				if (entry.getChildren() == null) {
					root.getChildren().remove(entry);
				}
				continue;
			}
			if (p == type.getPrimaryKey() && !(withPk && op.isIncludePKField())) {
				continue;
			}
			TreeNode field = node(parent.getId(), p.getName(), caption(p.getDisplayName(), p.getName()));
			if (p instanceof BasedataProp) {
				IDataEntityType refType = ((BasedataProp) p).getComplexType();
				if (refType != null) {
					for (IDataEntityProperty sub : refType.getProperties().values()) {
						boolean pk = sub == refType.getPrimaryKey();
						if (!(sub instanceof ICollectionProperty) && (!pk || op.isIncludePKField()) && matches(sub, op)) {
							field.addChild(node(field.getId(), p.getName() + "." + sub.getName(),
									caption(sub.getDisplayName(), sub.getName())));
						}
					}
				}
			}
			if (field.getChildren() != null || matches(p, op)) {
				parent.addChild(field);
			}
		}
	}

	private static boolean matches(IDataEntityProperty p, PropTreeBuildOption op) {
		if (op.isOnlyPhysicsField()
				&& (p instanceof MuliLangTextProp || p.getAlias() == null || p.getAlias().trim().isEmpty())) {
			return false;
		}
		if (!op.getMatchedClassTypes().isEmpty()
				&& op.getMatchedClassTypes().stream().noneMatch(c -> c.isInstance(p))) {
			return false;
		}
		IDataEntityProperty m = op.getMatchedProperty();
		if (m != null) {
			if (m.getClass() != p.getClass()) {
				return false;
			}
			if (m instanceof BasedataProp
					&& !Objects.equals(((BasedataProp) m).getBaseEntityId(), ((BasedataProp) p).getBaseEntityId())) {
				return false;
			}
		}
		return true;
	}

	private static TreeNode node(String parentId, String id, String text) {
		TreeNode n = new TreeNode();
		n.setParentid(parentId);
		n.setId(id);
		n.setText(text);
		return n;
	}

	private static String caption(LocaleString name, String fallback) {
		String v = name == null ? null : name.getLocaleValue();
		return v == null || v.isEmpty() ? fallback : v;
	}
}
