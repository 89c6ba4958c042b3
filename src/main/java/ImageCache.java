/*
 * Loads layout resources that describe images, states and animation frames into a linked list of
 * LayoutNode, caching each image once by path in a fixed table of 50 slots. loadMap parses a
 * resource and calls loadImage for each record, which reuses an image already loaded under the
 * same path and reports load progress to GameCanvas. Callers then find nodes by state, pick a
 * frame with setFrame, advanceFrame or resetFrame, and draw it with drawNode. Nodes refer to
 * images by slot index, so emptying a slot with clearImages or unloadPrefix affects every node
 * that uses it.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageCache {
    /**
     * Maps a resolved path to its Image, so a path shared by several records is created only once.
     */
    private static Hashtable imagesByPath = new Hashtable();
    /**
     * Slot table that nodes index through imageSlot. sprites holds, for each slot, a mirrored
     * Sprite built on the first mirrored draw.
     */
    private static Image[] images = new Image[50];
    private static Sprite[] sprites = new Sprite[50];
    /**
     * Counters for the current load, reset by loadMap; progress is loadedCount * 100 /
     * requestCount.
     */
    private static byte loadedCount = 0;
    private static byte requestCount = 0;

    /**
     * Empties every image slot, its sprite and the path map, so the next load starts again from slot 0.
     */
    public static final void clearImages() {
        int cap = images.length;
        for (int i = 0; i < cap; i++) {
            images[i] = null;
            sprites[i] = null;
        }
        imagesByPath.clear();
    }

    // Reads a 16-bit flag word and then each field whose flag bit is set; returns the new read position.
    private static final int readHeader(byte[] data, int index, int[] fields) {
        // The flag word is big-endian. Example: flags 0x0240 read a state byte and then a width
        // byte, so index advances by 4 in total, and fields that are not flagged stay 0.
        int flags = (data[index++] & 0xff) << 8 | data[index++] & 0xff;
        for (int i = 0; i < fields.length; i++) {
            fields[i] = 0;
        }
        if ((flags & 0x200) > 0) {
            fields[0] = data[index++] & 0xff;
        }
        if ((flags & 0x100) > 0) {
            fields[1] = (data[index++] & 0xff) << 8 | data[index++] & 0xff;
        }
        if ((flags & 0x80) > 0) {
            fields[2] = (data[index++] & 0xff) << 8 | data[index++] & 0xff;
        }
        if ((flags & 0x40) > 0) {
            fields[3] = data[index++] & 0xff;
        }
        if ((flags & 0x20) > 0) {
            fields[4] = data[index++] & 0xff;
        }
        if ((flags & 0x10) > 0) {
            // Fields 5 to 9 are read as signed bytes, so 0xFF gives -1. Fields 0, 3 and 4 are
            // unsigned, and fields 1 and 2 are unsigned 16-bit values.
            fields[5] = data[index++];
        }
        if ((flags & 8) > 0) {
            fields[6] = data[index++];
        }
        if ((flags & 4) > 0) {
            fields[7] = data[index++];
        }
        if ((flags & 2) > 0) {
            fields[8] = data[index++];
        }
        if ((flags & 1) > 0) {
            fields[9] = data[index++];
        }
        return index;
    }

    /**
     * Casts each field to the node's field width, so an x or y above 32767 becomes negative.
     */
    private static final void applyHeader(int[] fields, LayoutNode node) {
        node.state = (byte) fields[0];
        node.x = (short) fields[1];
        node.y = (short) fields[2];
        node.width = (short) fields[3];
        node.height = (short) fields[4];
        node.offsetX = (byte) fields[5];
        node.offsetY = (byte) fields[6];
        node.loop = (byte) fields[7];
        node.mirror = (byte) fields[8];
    }

    /**
     * Returns the first null image slot, or -1 when all 50 are filled.
     */
    private static final int findEmptySlot() {
        for (int i = 0; i < images.length; i++) {
            if (images[i] == null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Parses data read by GameCanvas.readLevelData: a length-prefixed path prefix, then records
     * until the data ends. Each record holds a default state, a name, a header, a table of point
     * pairs and a frame count followed by its frames. Returns the head of the new list, or null
     * when there are no records.
     */
    public static final LayoutNode loadMap(String path) {
        String prefix = "";
        LayoutNode head = null;
        LayoutNode tail = null;
        String[] names = new String[255];
        Object[] pointTables = new Object[50];
        int[] header = new int[10];
        int[] frameHeader = new int[10];
        int[] partHeader = new int[10];
        int len = GameCanvas.readLevelData(path);
        int pointIndex = 0;
        byte[] data = new byte[len];
        // The counters restart, so progress reported during loading covers this map only.
        loadedCount = 0;
        requestCount = 0;
        System.arraycopy(GameCanvas.levelData, 0, data, 0, len);
        int prefixLen;
        if ((prefixLen = data[0] & 0xff) > 0) {
            prefix = new String(data, 1, prefixLen);
        }
        int pos = 1 + prefixLen;
        while (pos != len) {
            int defaultState = data[pos++] & 0xff;
            int nameLen = data[pos++] & 0xff;
            String item;
            // Names not starting with / get the prefix, so prefix /img/ and name a.png give
            // /img/a.png.
            if (!(item = new String(data, pos, nameLen)).startsWith("/")) {
                item = new StringBuffer().append(prefix).append(item).toString();
            }
            pos = readHeader(data, pos + nameLen, header);
            // A header without a state takes the record's default state. That state then indexes
            // names and pointTables.
            if (header[0] == 0) {
                header[0] = defaultState;
            }
            names[header[0]] = new String(item);
            int pointCount;
            int[] points = new int[(pointCount = data[pos++] & 0xff) * 2];
            pointIndex = 0;
            for (int i = 0; i < pointCount; i++) {
                // Each point is two 3-byte big-endian values, so each point consumes six bytes.
                points[pointIndex++] = (data[pos++] & 0xff) << 16 | (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
                points[pointIndex++] = (data[pos++] & 0xff) << 16 | (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
            }
            if (pointCount > 0) {
                pointTables[header[0]] = points;
            }
            int frameCount = data[pos++] & 0xff;
            // A record with this name gets no image and no node.
            if (item.equals("/4.png")) {
                continue;
            }
            int slot = loadImage(item, pointCount > 0 ? (int[]) pointTables[header[0]] : null);
            // A record without frames becomes one node sized to its image. Its currentFrame is
            // itself, so it draws as its own frame.
            if (frameCount == 0) {
                if (head == null) {
                    tail = head = new LayoutNode();
                } else {
                    tail.next = new LayoutNode();
                    tail = tail.next;
                }
                applyHeader(header, tail);
                tail.imageSlot = (byte) slot;
                tail.currentFrame = tail;
                tail.width = (short) images[slot].getWidth();
                tail.height = (short) images[slot].getHeight();
                continue;
            }
            // Each frame becomes a list node whose parts chain through nextFrame, starting at the
            // node itself. setFrame and advanceFrame walk that chain. Parts take state and loop
            // from the frame header, and clip 1 makes drawNode clip them.
            for (int i = 0; i < frameCount; i++) {
                pos = readHeader(data, pos, frameHeader);
                if (head == null) {
                    tail = head = new LayoutNode();
                } else {
                    tail.next = new LayoutNode();
                    tail = tail.next;
                }
                tail.currentFrame = tail;
                // The part count is a signed byte, so values of 0x80 and above read negative and
                // add no parts.
                byte partCount = data[pos++];
                LayoutNode part = tail;
                for (int k = 0; k < partCount; k++) {
                    pos = readHeader(data, pos, partHeader);
                    applyHeader(partHeader, part);
                    part.state = (byte) frameHeader[0];
                    part.loop = (byte) frameHeader[7];
                    part.imageSlot = (byte) slot;
                    part.clip = 1;
                    // Every part except the last gets a following node, so a positive partCount
                    // yields a chain of exactly partCount nodes.
                    if (k < partCount - 1) {
                        part.nextFrame = new LayoutNode();
                        part = part.nextFrame;
                    }
                }
            }
        }
        // Releases the shared read buffer and sets progress to 100 whatever the counters say.
        GameCanvas.levelData = null;
        GameCanvas.setLoadProgress(100);
        return head;
    }

    /**
     * A cached image gives its existing slot; otherwise the image is created in the first empty
     * slot. A failed creation is printed, and the slot is still returned with no image in it.
     */
    private static final int loadImage(String path, int[] points) {
        int slot = findEmptySlot();
        requestCount++;
        if (path != null) {
            Image cached;
            if ((cached = (Image) imagesByPath.get(path)) == null) {
                try {
                    images[slot] = Image.createImage(path);
                    imagesByPath.put(path, images[slot]);
                } catch (Exception e) {
                    System.out.println(path);
                    e.printStackTrace();
                }
            } else {
                slot = indexOfImage(cached);
            }
            // Both counters rise for every non-null path, including cache hits and failed
            // creations.
            GameCanvas.setLoadProgress(++loadedCount * 100 / requestCount);
        }
        return slot;
    }

    /**
     * Compares by identity, so only the exact cached instance matches.
     */
    private static final int indexOfImage(Image image) {
        for (int i = 0; i < images.length; i++) {
            if (image == images[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * State is cut to a byte before comparing, so 300 matches nodes with state 44. Returns the
     * first match in list order.
     */
    private static final LayoutNode findNode(LayoutNode head, int state) {
        for (LayoutNode node = head; node != null; node = node.next) {
            if (node.state == (byte) state) {
                return node;
            }
        }
        return null;
    }

    /**
     * Draws the current frame of the node with this state and returns its width, or 0 when none is
     * found. Clip 0 draws the whole image at offset (offsetX, offsetY). Otherwise the image is
     * clipped to the frame rectangle, capped at screen size, and shifted by -x, -y so only the
     * frame's region shows.
     */
    public static final int drawNode(Graphics g, LayoutNode head, int state, int x, int y) {
        LayoutNode node = findNode(head, state);
        if (node != null && node.currentFrame != null) {
            byte slot = node.imageSlot;
            LayoutNode frame = node.currentFrame;
            if (frame.clip == 0) {
                g.drawImage(images[slot], x + frame.offsetX, y + frame.offsetY, 0);
            } else {
                int fx = x + frame.offsetX;
                int fy = y + frame.offsetY;
                // Only frames starting to the right of or below the screen are skipped. One
                // starting off the left or top is still drawn and clipped.
                if (fx < GameCanvas.screenWidth && fy < GameCanvas.screenHeight) {
                    short fw = GameCanvas.screenWidth < frame.width ? GameCanvas.screenWidth : frame.width;
                    short fh = GameCanvas.screenHeight < frame.height ? GameCanvas.screenHeight : frame.height;
                    g.setClip(fx, fy, fw, fh);
                    g.clipRect(fx, fy, fw, fh);
                    // mirror 1 draws through a sprite built once per slot, mirrored.
                    if (frame.mirror == 1) {
                        if (sprites[slot] == null) {
                            sprites[slot] = new Sprite(images[slot]);
                            sprites[slot].setTransform(Sprite.TRANS_MIRROR);
                        }
                        // A mirrored image shows source column c at imageWidth - 1 - c, so a frame
                        // region of width w starting at frame.x begins at imageWidth - frame.x -
                        // w. Placing the sprite at x + w - imageWidth + frame.x puts that region
                        // at x, plus offsetX.
                        sprites[slot].setPosition(x + frame.width - images[slot].getWidth() + frame.x + frame.offsetX,
                                y - frame.y + frame.offsetY);
                        sprites[slot].paint(g);
                    } else {
                        g.drawImage(images[slot], x - frame.x + frame.offsetX, y - frame.y + frame.offsetY, 0);
                    }
                    // Resets the clip to the full screen so later drawing is not confined to this
                    // frame.
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                }
            }
            return frame.width;
        }
        return 0;
    }

    /**
     * A missing state makes findNode return null; the dereference then throws and is caught,
     * giving 0.
     */
    public static final int getNodeWidth(LayoutNode head, int state) {
        try {
            return findNode(head, state).width;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Same as getNodeWidth but for height; only runtime exceptions are caught.
     */
    public static final int getNodeHeight(LayoutNode head, int state) {
        try {
            return findNode(head, state).height;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    // Steps to the next frame; returns true when the animation has ended without looping.
    public static final boolean advanceFrame(LayoutNode head, int state) {
        LayoutNode node = findNode(head, state);
        if (node == null) {
            return true;
        }
        LayoutNode current = node.currentFrame;
        // Frames are linked through nextFrame. At the end, loop 1 goes back to the first frame; any
        // other value stays on the last frame and reports the end.
        node.currentFrame = node.currentFrame.nextFrame;
        if (node.currentFrame == null) {
            if (node.loop != 1) {
                node.currentFrame = current;
                return true;
            }
            // findNode returns the chain's first node, which is frame 0.
            node.currentFrame = findNode(head, state);
        }
        return false;
    }

    // Selects the given frame; returns true when that frame does not exist.
    public static final boolean setFrame(LayoutNode head, int state, int frameIndex) {
        LayoutNode node;
        LayoutNode frame = node = findNode(head, state);
        if (node == null) {
            return true;
        }
        // Frame 0 is the node itself; each step follows nextFrame once.
        for (int n = 0; n < frameIndex; n++) {
            if (frame.nextFrame == null) {
                return true;
            }
            frame = frame.nextFrame;
        }
        // Example: index 2 on a two-frame chain fails at the second step and returns true with
        // currentFrame unchanged. A zero or negative index selects frame 0.
        node.currentFrame = frame;
        return false;
    }

    /**
     * Rewinds to frame 0. The state must exist, because a missing one throws NullPointerException.
     */
    public static final void resetFrame(LayoutNode head, int state) {
        findNode(head, state).currentFrame = findNode(head, state);
    }

    /**
     * Drops every cached path that starts with prefix and empties each slot that held its image,
     * then asks GameCanvas to collect garbage.
     */
    public static final void unloadPrefix(String prefix) {
        Enumeration keys = imagesByPath.keys();
        while (keys.hasMoreElements()) {
            String key;
            if ((key = (String) keys.nextElement()).startsWith(prefix)) {
                Image image = (Image) imagesByPath.remove(key);
                for (int i = 0; i < images.length; i++) {
                    if (images[i] == image) {
                        images[i] = null;
                        sprites[i] = null;
                    }
                }
            }
        }
        GameCanvas.collectGarbage();
    }

    /**
     * Fills 256 entries by shifting each byte value right eight times, XOR-ing in the constant
     * whenever the bit shifted out is 1.
     */
    private static int[] buildCrcTable()
    {
        int[] table = new int[256];
        for (int i = 0; i < 256; i = i + 1)
        {
            int crc = i;
            int bit = 8;
            while (--bit >= 0)
            {
                if ((crc & 1) != 0)
                {
                    crc = (-306674912 ^ crc >>> 1);
                    continue;
                }
                crc = crc >>> 1;
            }
            table[i] = crc;
        }
        return table;
    }

    static
    {
        buildCrcTable();
    }
}
