import java.util.Vector;

public final class TreeNode {
	public TreeNode parent;
	public boolean expanded;
	public boolean visible;
	public String name;
	public Vector children;
	public String[] items;
	public String path;
	/**
	 * Each node starts visible, with an empty child list and no parent or items.
	 */
	public TreeNode(String name, String path, boolean expanded) {
		this.parent = null;
		this.visible = true;
		this.children = new Vector();
		this.items = null;
		this.name = name;
		this.path = path;
		this.expanded = expanded;
	}
}
