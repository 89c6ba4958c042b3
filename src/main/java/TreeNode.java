import java.util.Vector;

public final class TreeNode {
	public TreeNode parent;
	public boolean selected;
	public boolean usable;
	public String name;
	public Vector children;
	public String[] infoLines;
	public String detail;
	/**
	 * Each node starts usable, with an empty child list and no parent or info lines.
	 */
	public TreeNode(String name, String detail, boolean selected) {
		this.parent = null;
		this.usable = true;
		this.children = new Vector();
		this.infoLines = null;
		this.name = name;
		this.detail = detail;
		this.selected = selected;
	}
}
