/**
 * 布局节点类
 */
public final class LayoutNode {
    public byte imageSlot = 0;// slot in ImageCache.images
    public byte state = 0;//状态
    public byte offsetX = 0;// drawn this far right
    public byte offsetY = 0;// drawn this far down
    public byte loop = 0;// 1 loops the frames
    public byte mirror = 0;// 1 draws mirrored
    public byte clip = 0;// 1 clips to the frame
    public short x = 0;//节点横坐标位置
    public short y = 0;//节点纵坐标位置
    public short width = 0;//宽度
    public short height = 0;//高度
    /**
     * Links: nextFrame to the following frame, currentFrame to the frame drawn now, next to the
     * following node of the list; null ends each chain.
     */
    public LayoutNode nextFrame = null;
    public LayoutNode currentFrame = null;
    public LayoutNode next = null;  //下个兄弟
}
