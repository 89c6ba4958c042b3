import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
    private static byte lineHeight = (byte)GameCanvas.smallFont.getHeight();  //行高
    private LayoutNode layout = null;  //布局
    public String footer = null;  //页脚
    private TreeNode[] menuItems = null;  //菜单项
    private GameCanvas owner = null;  //所有者
    private Image background = null;  //背景
    private byte[] pageLayout = null;  //页面布局

    private byte selectedItem = 0;  //当前选中项
    private byte lastVisibleItem = 0;  //最后可见项内
    private byte firstVisibleItem = 0;  //首个可见项
    private byte page = 0;  //页
    private byte scrollOffset = 0;  //滚动偏移

    private byte scrollDirection = 1;  //滚动方向
    private byte mode = 0;  //滚动模式
    private byte pending = 0;
    public byte active = 0;

    private short scrollY = 0;

    private short timer = 0;  //计时器
    public static boolean showOverlay = false;

    /**
     * 菜单屏幕，加载于游戏引擎的菜单图像
     */
    public MenuScreen(String path, GameCanvas game) {
        owner = game;
        layout = ImageCache.loadMap(path);
    }

    /**
     * 在游戏引擎中绘制菜单
     * @param g 图形
     */
    public final void paint(Graphics g) {
        boolean showDownArrow = false;  //向下箭头
        boolean showUpArrow = false;  //向上箭头

        int index;
        Vector menuChildren = menuItems[page].children;

        int xPos = 0;

        int pageHeader = 0;
        int screenY = scrollY + (12 + (lineHeight << 1));


        g.drawImage(this.background, 0, 0, 0);

        //当页面布局不为空时
        if (pageLayout != null) {
            //绘制节点图像
            ImageCache.drawNode(g,
                    layout, pageLayout[0],
                    (GameCanvas.screenWidth >> 1) - (ImageCache.getNodeWidth(layout, pageLayout[0])>>1),
                    GameCanvas.screenHeight - GameCanvas.smallFont.getHeight() - 4 - ImageCache.getNodeHeight(layout, pageLayout[0]));

            ImageCache.drawNode(g,
                    layout, pageLayout[page + 1],
                    (GameCanvas.screenWidth >> 1) - (ImageCache.getNodeWidth(layout, pageLayout[page + 1])>>1),
                    GameCanvas.screenHeight - GameCanvas.smallFont.getHeight() - 4 - ImageCache.getNodeHeight(layout, pageLayout[page + 1]));
        }

        //当前页面字体
        g.setFont(GameCanvas.smallFont);

        //设置画笔颜色为黑色
        g.setColor(0);

        //菜单头，顶部居中的字符串
        g.drawString(this.menuItems[page].name,
                     (GameCanvas.screenWidth >> 1) - (GameCanvas.smallFont.stringWidth(this.menuItems[page].name) >> 1),
                     12, 0);


        if (this.footer != null) {
            //菜单页脚
            g.drawString(this.footer,
                    (GameCanvas.screenWidth >> 1) - (GameCanvas.smallFont.stringWidth(this.footer) >> 1),
                    GameCanvas.screenHeight - ImageCache.getNodeHeight(layout, 5) - (lineHeight << 1), 0);
        }

        //初始化第一个可见项坐标
        this.firstVisibleItem = (byte)-1;

        //循环所有目录
        for (index = 0; (menuChildren != null) && (index < menuChildren.size()); index++) {
            TreeNode currentNode = (TreeNode)menuChildren.elementAt(index);

            //菜单项临界
            if (screenY >= 12 + (lineHeight << 1)) {
                if (this.firstVisibleItem == -1) {
                    this.firstVisibleItem = (byte)index;
                }

                if (index == this.selectedItem) {
                    g.setColor(16448974);
                    g.fillRect(15, screenY, (GameCanvas.screenWidth - 30), lineHeight);
                    // The selected item's detail line
                    if (currentNode.detail != null) {
                        g.setFont(GameCanvas.smallFont);
                        g.setColor(0);
                        g.drawRect(20, (GameCanvas.screenHeight - GameCanvas.smallFont.getHeight() - 4 - ImageCache.getNodeHeight(layout, 5) - (lineHeight << 1)) - 6, (GameCanvas.screenWidth - 40), lineHeight + 4);
                        g.drawString(currentNode.detail, 23, (GameCanvas.screenHeight - GameCanvas.smallFont.getHeight() - 4 - ImageCache.getNodeHeight(layout, 5) - (lineHeight << 1)) - 3, 0);
                    }
                    g.setColor(currentNode.usable ? 10318649 : 16711680);
                } else {
                    g.setColor(currentNode.usable ? 0 : 16711680);
                }

                if (currentNode.selected) {
                    ImageCache.drawNode(g, layout, 14, 15, screenY);
                    g.setFont(GameCanvas.smallBoldFont);
                    xPos = 15;
                } else {
                    g.setFont(GameCanvas.smallFont);
                    xPos = 0;
                }

                //叶子菜单项（无子节点）
                if (currentNode.children.size() == 0) {
                    boolean scrolling = false;
                    String menuString = currentNode.name;
                    String workingString = menuString;

                    if (index == this.selectedItem) {
                        workingString = menuString = menuString.substring(this.scrollOffset);
                    }

                    //菜单项长度大于屏幕展示范围
                    while ((15 + xPos + ImageCache.getNodeWidth(layout, 12)) > ((GameCanvas.screenWidth - g.getFont().stringWidth(workingString)))) {
                        scrolling = true;
                        menuString = menuString.substring(0, menuString.length() - 1);
                        workingString = menuString + "...";
                    }

                    //滚动菜单项
                    if (index == this.selectedItem) {
                        if (scrolling) {
                            if (this.scrollDirection == -1 && this.scrollOffset == 0) {
                                this.scrollDirection = 1;
                                this.pending = 1;
                            }
                            this.setMode(1);
                        } else if (this.mode == 1 && this.scrollDirection == 1) {
                            this.scrollDirection = -1;
                            this.pending = 1;
                        }
                    }

                    //绘制菜单项文字
                    g.drawString(workingString, (15 + xPos), screenY, 0);
                } else { //绘制子目录节点
                    g.drawString("<" + currentNode.name + ">", (15 + xPos), screenY, 0);
                }
            } else {
                showUpArrow = true;
            }

            //当前所选节点超出y坐标
            if ((screenY += lineHeight) + (lineHeight << 1) >= ((GameCanvas.screenHeight - GameCanvas.smallFont.getHeight() - 4) - ImageCache.getNodeHeight(layout, 5)) - (lineHeight << 1)) {
                if (index < menuChildren.size() - 1) {
                    showDownArrow = true;
                }
                break;
            }
        }

        //菜单头不为空 && 页码小于菜单长度 && 菜单节点不为空 && 菜单字标签不为空
        if ((this.menuItems != null) && (page < this.menuItems.length) && (this.menuItems[page] != null) && (this.menuItems[page].infoLines != null)) {
            String[] labels = this.menuItems[page].infoLines;  //获取菜单字标签

            pageHeader = this.scrollY + (lineHeight * 3);  //设置菜单头位置

            //循环所有字标签
            for (int i = 0; i < labels.length; i+=2) {
                if (pageHeader >= 12 + (lineHeight << 1)) {
                    //绘制菜单字符串
                    if (labels[i] != null) {
                        g.setFont(GameCanvas.smallBoldFont);
                        g.setColor(0);
                        g.drawString(labels[i], 10, pageHeader, 0);
                    }

                    //绘制菜单提醒
                    if (labels[i + 1] != null) {
                        g.setFont(GameCanvas.smallFont);
                        g.setColor(16711680);
                        g.drawString(labels[i + 1], 14 + GameCanvas.smallBoldFont.stringWidth(labels[i]), pageHeader, 0);
                    }
                } else {
                    showUpArrow = true;
                }

                if ((pageHeader += lineHeight) + lineHeight >= ((GameCanvas.screenHeight - GameCanvas.smallFont.getHeight()) - 4) - ImageCache.getNodeHeight(layout, 5)) {
                    if (i < (labels.length - 2)) {
                        showDownArrow = true;
                    }
                    break;
                }
            }
        }

        //最后可见项内
        this.lastVisibleItem = (byte)index;
        g.setFont(GameCanvas.smallFont);
        g.setColor(16777215);
        g.drawString(GameCanvas.getText(449), GameCanvas.screenWidth - 2, (GameCanvas.screenHeight - GameCanvas.smallBoldFont.getHeight()) - 2, Graphics.TOP | Graphics.RIGHT);

        //当上方存在节点
        if (showUpArrow) {
            ImageCache.drawNode(g, layout, 54, (GameCanvas.screenWidth - ImageCache.getNodeWidth(layout, 54)) - 10, 35);
        }

        //当下方存在节点
        if (showDownArrow) {
            ImageCache.drawNode(g, layout, 53, (GameCanvas.screenWidth - ImageCache.getNodeWidth(layout, 53)) - 10, ((GameCanvas.screenHeight - GameCanvas.smallFont.getHeight()) - ImageCache.getNodeHeight(layout, 53)) - ImageCache.getNodeHeight(layout, 5) - 6);
        }


        //显示遮罩
        if (showOverlay) {
            //设置颜色为黑色
            g.setColor(0);

            //填充黑色屏幕
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

            // 设置白色
            g.setColor(16777215);
            //设置字体为粗体
            g.setFont(GameCanvas.boldFont);
            //绘制居中提示文字
            g.drawString(GameCanvas.getText(571), (GameCanvas.screenWidth >> 1) - (GameCanvas.boldFont.stringWidth(GameCanvas.getText(571)) >> 1), (GameCanvas.screenHeight >> 1) - (GameCanvas.boldFont.getHeight() >> 1), 0);

            g.drawString("\u5426", 2, (GameCanvas.screenHeight - GameCanvas.boldFont.getHeight()) - 2, Graphics.TOP | Graphics.LEFT);

            g.drawString(GameCanvas.getText(426), GameCanvas.screenWidth - 2, (GameCanvas.screenHeight - GameCanvas.boldFont.getHeight()) - 2, Graphics.TOP | Graphics.RIGHT);
        }
        
    }


    public final void handleKey(char key) {
        int searchIndex = 0;
        TreeNode currentNode = null;

        //下一项
        if (key == '\u0004') {
            selectedItem++;
            if (selectedItem >= menuItems[page].children.size()) {
                selectedItem = 0;
            }

            if ((menuItems != null) && (page < menuItems.length) && (menuItems[page] != null) && (menuItems[page].infoLines != null)) {
                scrollY -= lineHeight;
                
                if ((menuItems[page].infoLines.length >> 1) * lineHeight + scrollY + (lineHeight << 2) < ((GameCanvas.screenHeight - GameCanvas.smallFont.getHeight()) - 4) - ImageCache.getNodeHeight(layout, 5)) {
                    scrollY += lineHeight;
                }
            }
        } else if (key == '\u0003') { //上一项
            if (--selectedItem < 0) {
                selectedItem = (byte)(menuItems[page].children.size() - 1);
            }

            if ((menuItems != null) && (page < menuItems.length) && (menuItems[page] != null) && (menuItems[page].infoLines != null)) {
                scrollY += lineHeight;
                if (scrollY > 0) {
                    scrollY = 0;
                }
            }
        } else if (key == '\u0005') { //上一页
            goBack();
            if (--page < 0) {
                page = (byte)(pageLayout.length - 2);
            }

            selectedItem = 0;
            lastVisibleItem = 0;
            firstVisibleItem = 0;
            scrollY = 0;
        } else if (key == '\u0006') { //下一页
            goBack();
            if (++page == pageLayout.length - 1) {
                page = 0;
            }
            selectedItem = 0;
            lastVisibleItem = 0;
            firstVisibleItem = 0;
            scrollY = 0;
        } else if (key == '\u0007' && selectedItem < menuItems[page].children.size() && selectedItem >= 0) { //选择
            currentNode = (TreeNode)menuItems[page].children.elementAt(selectedItem);
            if (!menuItems[page].name.equals(GameCanvas.getText(36)) && !menuItems[page].name.equals(GameCanvas.getText(37)) && !currentNode.usable) {
                return;//exit
            }
            TreeNode searchNode = null;
            if (currentNode.children.size() == 0) {
                for (searchIndex = 0; searchIndex < menuItems[page].children.size(); searchIndex++) {
                    //获取当前同类节点
                    searchNode = (TreeNode)menuItems[page].children.elementAt(searchIndex);
                    if (currentNode.parent.name.equals(GameCanvas.getText(27))) {
                        if (isSameGroup(searchNode, currentNode)) {
                            searchNode.selected = false;
                        }
                    } else {
                        searchNode.selected = false;
                    }
                }
                //当前节点展开
                currentNode.selected = true;
            } else {
                this.menuItems[page] = currentNode;
                this.selectedItem = 0;
            }

            //游戏引擎不为空
            if (owner != null) {
                owner.onMenuSelect(currentNode);
            }
        }
        //当前所选菜单项大于最后可见项
        if (this.selectedItem > this.lastVisibleItem) {
            scrollY = (short)((-lineHeight) * (this.selectedItem - (this.lastVisibleItem - this.firstVisibleItem)));
        } else if (this.selectedItem < this.firstVisibleItem) {
            scrollY = (short)((-lineHeight) * this.selectedItem);
        }
        this.setMode(0);
    }


    private static boolean isSameGroup(TreeNode searchNode, TreeNode currentNode) {
        if ((searchNode.name.equals(GameCanvas.getText(149)) || searchNode.name.equals(GameCanvas.getText(151))) && (currentNode.name.equals(GameCanvas.getText(149)) || currentNode.name.equals(GameCanvas.getText(151)))) {
            return true;
        }

        return (searchNode.name.equals(GameCanvas.getText(150)) || searchNode.name.equals(GameCanvas.getText(152))) && (currentNode.name.equals(GameCanvas.getText(150)) || currentNode.name.equals(GameCanvas.getText(152)));
    }

    public final void setup(byte[] screenLayout, TreeNode[] childMenus, String menuFooter, Image menuBackground, Graphics g) {
        this.pageLayout = screenLayout;
        this.menuItems = childMenus;
        active = 1;
        page = 0;
        footer = menuFooter;
        selectedItem = 0;
        lastVisibleItem = 0;
        firstVisibleItem = 0;
        scrollY = 0;
        background = menuBackground;
        scrollOffset = 0;
        mode = 0;

        //画背景
        this.drawBackground(g);
    }

    private final void drawBackground(Graphics g) {
        int nodeWidth = 0;
        int nodeHeight = 0;
        int x = 0;
        int y = 0;
        int leftNodeHeight = 0;
        int rightNodeHeight = 0;
        int rightNodeWidth = 0;
        int topNodeWidth = 0;
        int bottomNodeHeight = 0;
        int bottomNodeWidth = 0;

        g.setColor(0);//  黑
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);  //填充黑色屏幕

        //菜单节点宽高
        nodeWidth = ImageCache.getNodeWidth(this.layout, 13);
        nodeHeight = ImageCache.getNodeHeight(this.layout, 13);

        // Side border heights
        leftNodeHeight = ImageCache.getNodeHeight(this.layout, 11);
        rightNodeHeight = ImageCache.getNodeHeight(this.layout, 12);

        // Right and top border widths
        rightNodeWidth = ImageCache.getNodeWidth(this.layout, 12);
        topNodeWidth = ImageCache.getNodeWidth(this.layout, 8);

        // Bottom border height and width
        bottomNodeHeight = ImageCache.getNodeHeight(this.layout, 5);
        bottomNodeWidth = ImageCache.getNodeWidth(this.layout, 5);

        //填充背景
        for (x = 0; x < GameCanvas.screenWidth; x += nodeWidth) {
            for (y = 0; y < GameCanvas.screenHeight - GameCanvas.smallFont.getHeight() - 4 - nodeHeight; y += nodeHeight) {
                ImageCache.drawNode(g, layout, 13, x, y);
            }
        }


        //绘制两侧边界装饰
        for (x = 0; x < GameCanvas.screenHeight - GameCanvas.smallFont.getHeight() - 4 - leftNodeHeight; x += leftNodeHeight) {
            ImageCache.drawNode(g, layout, 11, 0, x);
        }
        for (x = 0; x < GameCanvas.screenHeight - GameCanvas.smallFont.getHeight() - 4 - rightNodeHeight; x += rightNodeHeight) {
            ImageCache.drawNode(g, layout, 12, (GameCanvas.screenWidth - rightNodeWidth), x);
        }

        //绘制上下边界装饰
        for (x = 0; x < GameCanvas.screenWidth; x += topNodeWidth) {
            ImageCache.drawNode(g, layout, 8, x, 0);
        }
        for (x = 0; x < GameCanvas.screenWidth; x += bottomNodeWidth) {
            ImageCache.drawNode(g, layout, 5, x, (GameCanvas.screenHeight - GameCanvas.smallFont.getHeight() - 4 - bottomNodeHeight));
        }

        //绘制四角
        ImageCache.drawNode(g, layout, 9, 0, 0);
        ImageCache.drawNode(g, layout, 10, GameCanvas.screenWidth - ImageCache.getNodeWidth(layout, 10), 0);
        ImageCache.drawNode(g, layout, 6, 0, GameCanvas.screenHeight - GameCanvas.smallFont.getHeight() - 4 - ImageCache.getNodeHeight(layout, 6));
        ImageCache.drawNode(g, layout, 7, GameCanvas.screenWidth - ImageCache.getNodeWidth(this.layout, 7), GameCanvas.screenHeight - GameCanvas.smallFont.getHeight() - 4 - ImageCache.getNodeHeight(this.layout, 7));
    }

    public final boolean goBack() {
        if ((menuItems != null) && (menuItems[page] != null)) {
            if (menuItems[page].parent != null) {
                menuItems[page] = menuItems[page].parent;
                selectedItem = 0;
                lastVisibleItem = 0;
                firstVisibleItem = 0;
                scrollY = 0;

                return true;
            }

            return false;
        }

        return false;
    }

    public final void update(long elapsedTime) {
        if (mode == 1) {

            timer = (short) ((timer) + elapsedTime);

            if (pending == 1) {
                if (timer >= 1000) {
                    timer = 0;
                    pending = 0;
                }
            } else if (timer >= 500) {
                scrollOffset += scrollDirection;
                timer = 0;
            }
        }
    }

    private final void setMode(int newMode) {
        if (newMode != mode) {
            timer = 0;
            scrollOffset = 0;
            scrollDirection = 1;
            pending = 0;
            mode = (byte)newMode;
        }
    }
}
