/*
 * Keeps a fixed pool of short-lived animated effects, each stored as nine shorts in one array, and
 * moves, animates and draws them using the shared magic layout. The add methods claim a free
 * record and return its index, update advances timers, frames and movement each tick, and draw
 * renders visible records through ImageCache using the frame index kept in each record. A record
 * is free when its first short is -1. That short packs the layout state in its low byte and a
 * 1-based actor number in bits 8 to 11, and actor-bound effects also have all four top bits set.
 */
import javax.microedition.lcdui.Graphics;

public final class ActorPool {
    /**
     * Layout list loaded once from the magic resource. Every record draws through it, so a state's
     * current frame is shared by all records using that state.
     */
    private static LayoutNode magicMap;
    /**
     * Eleven records of nine shorts: 0 packed id, 1 and 2 current world position, 3 frame tick
     * time, 4 frame index (high byte 0xFF00 marks a finished, hidden record), 5 and 6 start
     * position, 7 restart period or 0, 8 time since the last restart.
     */
    private static short[] slots;

    /**
     * Returns the start index of the first free record (0, 9, ..., 90), or -1 when all eleven are
     * in use.
     */
    private static final int findFreeSlot() {
        for (int i = 0; i < slots.length; i += 9) {
            if (slots[i + 0] == -1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Frees every record, so later adds reuse them starting from index 0.
     */
    public static final void clearAll() {
        int i = 0;
        for (i = 0; i < slots.length; i += 9) {
            removeSlot(i);
        }
    }

    public static final void removeSlot(int slot) {
        // Only the start index is range-checked, so slot must be a record start as returned by the
        // add methods. A -1 from a full pool fails the check and does nothing.
        if (slot >= 0 && slot < slots.length) {
            slots[slot + 0] = -1;
            slots[slot + 1] = -1;
            slots[slot + 2] = -1;
            slots[slot + 3] = -1;
            slots[slot + 4] = -1;
            slots[slot + 5] = -1;
            slots[slot + 6] = -1;
            slots[slot + 7] = -1;
            slots[slot + 8] = -1;
        }
    }

    public static final void removeSlotByPosition(int worldX, int worldY) {
        int i = 0;
        for (i = 0; i < slots.length; i += 9) {
            // Frees only the first live record whose current position, not its start position,
            // equals the point exactly.
            if (slots[i + 0] != -1 && slots[i + 1] == worldX && slots[i + 2] == worldY) {
                removeSlot(i);
                return;
            }
        }
    }

    /**
     * Uses state 0, which matches no mapping branch, so effect 0 stays 0 and effect 11 stays 11.
     */
    public static final int addActor(int effectId, Actor actor) {
        return addActorAtState(effectId, 0, actor);
    }

    /**
     * Stores param as the restart period in field 7.
     */
    public static final int addActorWithParam(int effectId, Actor actor, int param) {
        return addActorInternal(effectId, 0, actor, param);
    }

    public static final int addActorAtState(int effectId, int state, Actor actor) {
        return addActorInternal(effectId, state, actor, 0);
    }

    /**
     * Effect ids 0 and 11 become a direction-specific id from state: states 2, 1, 3, 4 give 0, 2,
     * 4, 6 for effect 0 and 11, 12, 13, 14 for effect 11. Any other effect id or state is kept.
     * Returns the record index, or -1 when the pool is full.
     */
    private static int addActorInternal(int effectId, int state, Actor actor, int param) {
        int slot = findFreeSlot();
        if (slot == -1) {
            return slot;
        }
        if (effectId == 0) {
            if (state == 2) {
                effectId = 0;
            } else if (state == 1) {
                effectId = 2;
            } else if (state == 3) {
                effectId = 4;
            } else if (state == 4) {
                effectId = 6;
            }
        } else if (effectId == 11) {
            if (state == 2) {
                effectId = 11;
            } else if (state == 1) {
                effectId = 12;
            } else if (state == 3) {
                effectId = 13;
            } else if (state == 4) {
                effectId = 14;
            }
        }
        // OR-ing 0xFFFFF000 sets the top four bits of the short, which update treats as bound to
        // an actor. For effect 0 this gives -4096, so the record is not taken for free. typeId
        // then fills bits 8 to 11: typeId 3 with effect 4 gives 0xF304.
        slots[slot + 0] = (short) (effectId | 0xFFFFF000);
        slots[slot + 0] |= (short) (actor.typeId << 8);
        // Current and start positions begin equal, and update measures travel as the distance
        // between them.
        slots[slot + 1] = (short) actor.worldPos[0];
        slots[slot + 2] = (short) actor.worldPos[1];
        slots[slot + 5] = (short) actor.worldPos[0];
        slots[slot + 6] = (short) actor.worldPos[1];
        slots[slot + 3] = 0;
        slots[slot + 4] = 0;
        slots[slot + 7] = (short) param;
        slots[slot + 8] = 0;
        return slot;
    }

    public static final int addSprite(int spriteId, int worldX, int worldY) {
        return addSpriteInternal(spriteId, worldX, worldY, 0);
    }

    /**
     * The top bits come straight from spriteId, so unless spriteId sets all four, the record is
     * not tied to an actor.
     */
    public static final int addSpriteInternal(int spriteId, int worldX, int worldY, int param) {
        int slot = findFreeSlot();
        if (slot == -1) {
            return -1;
        }
        // The sprite id is stored as given, so its low byte selects the magicMap state.
        slots[slot + 0] = (short) spriteId;
        slots[slot + 1] = (short) worldX;
        slots[slot + 2] = (short) worldY;
        slots[slot + 5] = (short) worldX;
        slots[slot + 6] = (short) worldY;
        slots[slot + 3] = 0;
        slots[slot + 4] = 0;
        slots[slot + 7] = (short) param;
        slots[slot + 8] = 0;
        return slot;
    }

    /**
     * Looks for the nearest enemy of the record's owner among the first 25 actors, measuring from
     * the effect's current position and accepting only distances under 200. Example: candidates at
     * 150 and 180 pick the one at 150, and one at 250 alone gives no target. A found target goes
     * to ActorLogic.pursue and true is returned. A record whose actor number is 0 or out of range,
     * or whose actor is gone, is freed and false is returned.
     */
    private static final boolean tryRetarget(int i) {
        int[] position = {slots[i + 1], slots[i + 2]};
        int target = -1;
        int bestDist = 16777215;
        int followerId = (slots[i + 0] & 0xFFF) >> 8;
        int k;
        if (followerId > 0 && followerId < GameCanvas.actors.length) {
            Actor self = GameCanvas.actors[followerId - 1];
            if (self == null) {
                removeSlot(i);
                return false;
            }
            for (k = 0; k < 25; k++) {
                // Skips empty entries, actors of kind 1, the owner itself and actors on the
                // owner's side.
                if (GameCanvas.actors[k] != null && GameCanvas.actors[k].kind != 1 && self != GameCanvas.actors[k] && self.side != GameCanvas.actors[k].side) {
                    int dist = ActorLogic.distance(position, GameCanvas.actors[k].worldPos);
                    if (dist < 200 && dist < bestDist) {
                        target = k;
                        bestDist = dist;
                    }
                }
            }
            if (target != -1) {
                ActorLogic.pursue(self, GameCanvas.actors[target], false);
                return true;
            }
            return false;
        } else {
            removeSlot(i);
            return false;
        }
    }

    /**
     * Ids 0 to 6 and 11 to 14 are projectiles that move and can hit. Any other id is an effect
     * that can follow its owner and ends or hides when its frames run out.
     */
    public static final void update(long dt) {
        short i;
        int[] coordsOld = new int[2];
        int[] coordsNew = new int[2];
        int owner = 0;
        for (i = 0; i < slots.length; i = (short) (i + 9)) {
            if (slots[i + 0] != -1) {
                slots[i + 3] = (short) (slots[i + 3] + dt);
                slots[i + 8] = (short) (slots[i + 8] + dt);
                // With a restart period, reaching it rewinds to frame 0 and clears the 0xFF00
                // hidden mark, so a finished effect replays. For example, period 500 with dt 50
                // replays every tenth update.
                if (slots[i + 7] > 0 && slots[i + 8] >= slots[i + 7]) {
                    slots[i + 4] = 0;
                    slots[i + 8] = 0;
                }
                // Hidden records only wait for the restart above; they neither animate nor move.
                if ((slots[i + 4] & 0xFF00) != 65280) {
                    // The frame steps at most once per update, so a dt of several hundred still
                    // advances one frame and restarts the tick count at 0.
                    if (slots[i + 3] > 100) {
                        slots[i + 3] = 0;
                        slots[i + 4] += 1;
                        int resId = slots[i + 0] & 0xFF;
                        if (resId >= 0 && resId <= 6 || resId >= 11 && resId <= 14) {
                            // Ids 0 and 2 change y by -60 and +60, and ids 4 and 6 change x by +60
                            // and -60. Ids 11 to 14 do the same with 150.
                            if (resId == 0) {
                                slots[i + 2] = (short) (slots[i + 2] - 60);
                            } else if (resId == 2) {
                                slots[i + 2] = (short) (slots[i + 2] + 60);
                            } else if (resId == 4) {
                                slots[i + 1] = (short) (slots[i + 1] + 60);
                            } else if (resId == 6) {
                                slots[i + 1] = (short) (slots[i + 1] - 60);
                            }
                            if (resId == 11) {
                                slots[i + 2] = (short) (slots[i + 2] - 150);
                            } else if (resId == 12) {
                                slots[i + 2] = (short) (slots[i + 2] + 150);
                            } else if (resId == 13) {
                                slots[i + 1] = (short) (slots[i + 1] + 150);
                            } else if (resId == 14) {
                                slots[i + 1] = (short) (slots[i + 1] - 150);
                            }
                            // setFrame returns true once the index passes the last frame. Moving
                            // ids then wrap to frame 0, while ids 1, 3 and 5 play once and are
                            // freed.
                            if (ImageCache.setFrame(magicMap, resId, slots[i + 4])) {
                                if (resId != 1 && resId != 3 && resId != 5 && resId != 7) {
                                    slots[i + 4] = 0;
                                    ImageCache.setFrame(magicMap, resId, slots[i + 4]);
                                } else {
                                    removeSlot(i);
                                    continue;
                                }
                            }
                            coordsOld[0] = slots[i + 1];
                            coordsOld[1] = slots[i + 2];
                            coordsNew[0] = slots[i + 5];
                            coordsNew[1] = slots[i + 6];
                            // The projectile stops when it has travelled more than 750 from its
                            // start or tryRetarget found an enemy within 200. Ids 11 to 14 are
                            // then freed, and ids 0, 2, 4, 6 become 1, 3, 5, 7 by adding one to
                            // the low byte, which ends their stepping. tryRetarget runs on every
                            // frame step, so it can also free a record without an owner here.
                            if (ActorLogic.distance(coordsOld, coordsNew) > 750 || tryRetarget(i)) {
                                if (resId != 11 && resId != 12 && resId != 13 && resId != 14) {
                                    if (resId == 0 || resId == 2 || resId == 4 || resId == 6) {
                                        slots[i + 0] += 1;
                                    }
                                } else {
                                    removeSlot(i);
                                }
                            }
                        } else {
                            // Effects bound to an actor follow that actor's position.
                            if ((slots[i + 0] & -4096) == -4096) {
                                // The owner index is bits 8 to 11 minus one, so packed 0xF304
                                // gives actor index 2.
                                owner = ((slots[i + 0] & 0xFFF) >> 8) - 1;
                                if (owner < 0 || owner > GameCanvas.actors.length || GameCanvas.actors[owner] == null) {
                                    removeSlot(i);
                                    continue;
                                }
                                slots[i + 1] = (short) GameCanvas.actors[owner].worldPos[0];
                                slots[i + 2] = (short) GameCanvas.actors[owner].worldPos[1];
                            }
                            // When the frames run out, a record without a restart period is freed.
                            // One with a period is marked hidden by 0xFF00 until the period
                            // rewinds it.
                            if (ImageCache.setFrame(magicMap, resId, slots[i + 4])) {
                                if (slots[i + 7] <= 0) {
                                    removeSlot(i);
                                } else {
                                    slots[i + 4] |= 0xFF00;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * camera is added to each screen position, and only slots landing inside the screen are drawn.
     * Slots sharing a state share one node's frame pointer, so the frame is set before every draw.
     */
    public static final void draw(Graphics g, int[] camera) {
        int[] world = {0, 0};
        int[] pixel = {0, 0};
        int nIdx = 0;
        for (nIdx = 0; nIdx < slots.length; nIdx = nIdx + 9)
        {
            if (slots[nIdx + 0] != -1)
            {
                if ((slots[nIdx + 4] & 65280) != 65280)
                {
                    world[0] = slots[nIdx + 1];
                    world[1] = slots[nIdx + 2];
                    GameCanvas.worldToPixel(world, pixel);
                    // The bounds test is inclusive, so a point exactly on the right or bottom
                    // screen edge is still drawn.
                    if (pixel[0] + camera[0] >= 0 && pixel[0] + camera[0] <= GameCanvas.screenWidth && pixel[1] + camera[1] >= 0 && pixel[1] + camera[1] <= GameCanvas.screenHeight)
                    {
                        ImageCache.setFrame(magicMap, slots[nIdx + 0] & 255, slots[nIdx + 4]);
                        ImageCache.drawNode(g, magicMap, slots[nIdx + 0] & 255, pixel[0] + camera[0], pixel[1] + camera[1]);
                    }
                }
            }
        }
    }

    /**
     * Allocates 11 records of 9 shorts and marks them all free with -1 before any add. The layout
     * is loaded here once, when the class loads.
     */
    static
    {
        magicMap = null;
        slots = new short[99];
        magicMap = ImageCache.loadMap("/oh_magic.cml");
        int nIdx = 0;
        for (nIdx = 0; nIdx < slots.length; nIdx = nIdx + 1)
        {
            slots[nIdx] = -1;
        }
    }
}
