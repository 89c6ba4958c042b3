/**
 * 布局节点类（树状）
 */
public final class LayoutNode {
    public byte type = 0;//类型
    public byte state = 0;//状态
    public byte index = 0;//标识
    public byte count = 0;//计数
    public byte level = 0;//级别
    public byte extra = 0;//其他
    public byte depth = 0;//深度
    public short x = 0;//节点横坐标位置
    public short y = 0;//节点纵坐标位置
    public short width = 0;//宽度
    public short height = 0;//高度
    /**
     * Tree links: parent up, firstChild down, next to the following sibling; null ends each chain.
     */
    public LayoutNode parent = null;  //父节点
    public LayoutNode firstChild = null;  //首个子节点
    public LayoutNode next = null;  //下个兄弟
}
