/*
 * Runs one playable map. load reads a map resource into platforms, ladders, actors, overlays and
 * two tile layers, then loads the sprite animations and images they need; setMode must be called
 * before it because it decides which tile grids and overlays are kept. loadRoom later replaces the
 * platforms and the actors of the given stage or higher, and keeps the sprites, the images and the
 * lower-stage actors. Each frame, update runs scripts, animation, platform physics, pushes between
 * actors, layer sorting and a smoothed, clamped camera with optional letterbox and shake. render
 * then draws the result using the camera state that update left behind. Actors live in a fixed
 * slot array, and every free slot holds one shared placeholder actor.
 */
package classes;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene implements Scene {
    /**
     * Images for the used tile ids, taken from index 0 of the ResourceLoader.loadImages result.
     */
    private Image[] tileImages;
    private TileLayer bgLayer;
    private TileLayer fgLayer;
    /**
     * Quality mode from setMode. readTileLayers reads tile grids whose minimum mode is above this
     * value but drops them, so the mode must be set before load.
     */
    private byte mode;
    /**
     * Sprite animation sets indexed by sprite id. Ids the map did not request stay null.
     */
    private SpriteData[] spriteData;
    /**
     * Cell images and their masks, taken from indexes 0 and 1 of the loadImages result and read
     * through cellImagesOf and cellMasksOf.
     */
    private Image[] cellImages;
    private Image[] cellMasks;
    /**
     * Fixed slot array, sized once by readActors at stage 0. Removal never shifts entries; it
     * writes placeholderActor into the slot.
     */
    private Actor[] actors;
    /**
     * Number of slots, equal to the array length after load, not the number of live actors. Every
     * loop here walks all slots, placeholders included.
     */
    private int actorCount;
    /**
     * Shared filler for empty slots. update also runs its scripts once per frame, and loadRoom
     * clears them.
     */
    public Actor placeholderActor;
    public Actor playerActor;
    public Actor focusActor;
    /**
     * Overlay images. render indexes this array by the raw overlay id, not by the overlay's
     * position in the list.
     */
    private Image[] overlayImages;
    /**
     * Ids and positions of the kept overlays, stored as three parallel arrays of equal length that
     * readOverlays trims to the kept count.
     */
    private short[] overlayIds;
    private short[] overlayX;
    private short[] overlayY;
    /**
     * Always set to the same value as mode. readOverlays skips overlays whose minimum level is
     * above it.
     */
    private byte detailLevel;
    public Widget statusBar;
    /**
     * Set when actors are placed or a load finishes. update sorts once, after collisions, and then
     * clears it.
     */
    private boolean needsSort;
    /**
     * Gap sequence for sortActors, rising from 1 and built by readActors to fit the slot capacity.
     */
    private short[] sortIndex;
    /**
     * Index of the largest gap in sortIndex that the sort starts from.
     */
    private short sortLevel;
    /**
     * Actors looked up by actorId, 150 entries. A removed id points to placeholderActor; an id
     * never added is null.
     */
    private Actor[] actorsByIndex;
    /**
     * Visible world area in pixels. The width is always 240; the height is 320 without letterbox
     * and 214 once the letterbox is fully in.
     */
    public short viewWidth;
    public short viewHeight;
    /**
     * Area in which actors stay awake: three view widths by three view heights, centred on the
     * view through the offsets used in update.
     */
    private short activeWidth;
    private short activeHeight;
    private short activeMarginY;
    /**
     * Top-left world position of the view. render translates by cameraY minus cameraOffset.
     */
    public short cameraX;
    public short cameraY;
    /**
     * Letterbox shift, from 0 to 53. It changes together with cameraY so the picture on screen
     * does not jump.
     */
    public short cameraOffset;
    /**
     * Lower screen edge of the world view: 320 without letterbox and 267 with it. It is passed on
     * to the host's drawWorld.
     */
    private short letterboxBottom = 320;
    private Actor cameraTarget;
    public boolean cameraSettled;
    /**
     * 0 places the target 30 pixels behind the view centre in its facing direction. 1 puts the
     * view edge 4 pixels behind the target. Any other value aims the camera at x 0 before
     * clamping.
     */
    private byte cameraAlign;
    /**
     * Added to the camera's target y. At -8 the followed actor sits 8 pixels below the view
     * centre; after one setWobble(false) the value is -28, so it sits 28 pixels below.
     */
    private static boolean wobbleFlag;
    private static short wobbleOffset = -8;
    /**
     * Shake state. shakeTimer counts frames up to 20, and the two direction flags flip the ±2
     * pixel jitter.
     */
    private boolean shaking;
    private boolean shakeDirX;
    private boolean shakeDirY;
    private short shakeTimer;
    public PauseMenu pauseMenu;
    public boolean paused;
    /**
     * The first Graphics passed to render; release undoes its translation.
     */
    private Graphics graphics;
    private GameScreen2 host;
    /**
     * 0 means no letterbox and 1 means full letterbox. 3 is sliding in and 2 is sliding out;
     * update finishes both in steps of at most 13 pixels.
     */
    public byte letterboxState;
    /**
     * One row per platform: top y, left x, right x, the top y of the left edge wall, the top y of
     * the right edge wall, and a sixth value read as a byte.
     */
    public short[][] collisionBoxes;
    /**
     * Five values per entry, as read from the map. Within this class the array is only filled.
     */
    public short[][] ladders;
    /**
     * Camera clamp range. minX and minY come from the map. maxX and maxY are the world size minus
     * the view size, and shiftView keeps them in step when the view size changes.
     */
    private short minX;
    private short minY;
    private short maxX;
    private short maxY;
    /**
     * World size from the map, used by readBoxes to set maxX and maxY.
     */
    public short worldWidth;
    public short worldHeight;

    // toggles a 20 pixel vertical offset of the camera target
    public static void setWobble(boolean enable) {
        // Trace from the start state, offset -8 with the flag clear: setWobble(false) gives -28
        // and sets the flag, and a second setWobble(false) returns to -8 and clears it.
        // setWobble(true) only undoes a shift that is in place; otherwise it does nothing.
        boolean next;
        if (enable) {
            if (!wobbleFlag) {
                return;
            }
            wobbleOffset += 20;
            next = false;
        } else {
            wobbleOffset += wobbleFlag ? 20 : -20;
            next = !wobbleFlag;
        }
        wobbleFlag = next;
    }

    public GameScene(GameScreen2 host) {
        this.host = host;
        placeholderActor = new PlaceholderActor(this);
        // This first shiftView runs with a zero view size. readBoxes overwrites the bounds it
        // leaves behind during load.
        shiftView((short) 320);
        cameraY = 0;
        cameraX = 0;
        cameraAlign = 0;
        actors = new Actor[0];
        needsSort = false;
    }

    /**
     * Accepts 0, 1 or 2 and sets mode and detailLevel to the same value. Any other value leaves
     * both unchanged.
     */
    public final void setMode(byte mode) {
        switch (mode) {
            case 0: {
                this.mode = 0;
                detailLevel = 0;
                return;
            }
            case 1: {
                this.mode = 1;
                detailLevel = 1;
                return;
            }
            case 2: {
                this.mode = 2;
                detailLevel = 2;
                return;
            }
        }
    }

    /**
     * Changes the view height while keeping the clamp limits at the same world edge: maxY grows by
     * the height the view loses. Example: going from 320 to 214 raises maxY by 106. The active
     * area becomes three views tall, with a margin of one view height above.
     */
    private void shiftView(short height) {
        maxX += viewWidth - 240;
        maxY += viewHeight - height;
        viewWidth = 240;
        viewHeight = height;
        activeWidth = 720;
        activeHeight = (short)(height * 3);
        activeMarginY = height;
    }

    /**
     * Drops the loaded data and moves the stored Graphics back to its untranslated origin, undoing
     * the translation render applied.
     */
    public final void release() {
        spriteData = null;
        cellImages = null;
        cellMasks = null;
        actors = null;
        focusActor = null;
        playerActor = null;
        placeholderActor = null;
        fgLayer = null;
        bgLayer = null;
        tileImages = null;
        overlayImages = null;
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
    }

    public final Actor getCameraTarget() {
        return cameraTarget;
    }

    /**
     * Clearing cameraSettled makes update report the camera as unsettled until it is within 4
     * pixels of the new target on both axes.
     */
    public final void setCameraTarget(Actor actor) {
        cameraTarget = actor;
        cameraAlign = 0;
        cameraSettled = false;
    }

    public final void setCameraAlign(byte mode) {
        cameraAlign = mode;
        cameraSettled = false;
    }

    /**
     * The shake lasts 20 update frames. Calling this during a shake restarts the count from zero.
     */
    public final void startShake() {
        shaking = true;
        shakeTimer = 0;
    }

    /**
     * Placeholder slots are scanned too, so asking about placeholderActor returns true while any
     * slot is free.
     */
    public final boolean containsActor(Actor actor) {
        int i = 0;
        while (i < actorCount) {
            if (actors[i] == actor) {
                return true;
            }
            ++i;
        }
        return false;
    }

    /**
     * Fills the first free slot. If every slot is taken, the actor is not added. The sort flag
     * moves the new actor to its layer position before the next draw.
     */
    public final void replaceActor(Actor actor) {
        for (int i = 0; i < actorCount; ++i) {
            if (actors[i] != placeholderActor) continue;
            actors[i] = actor;
            actorsByIndex[actor.actorId] = actor;
            needsSort = true;
            return;
        }
    }

    public final void removeActor(Actor actor) {
        int i = 0;
        while (i < actorCount) {
            if (actors[i] == actor) {
                removeActorAt(i);
                return;
            }
            ++i;
        }
    }

    /**
     * Both the slot and the id lookup receive the placeholder. The array length and actorCount
     * never change, so loops that remove actors while walking the slots keep valid indexes.
     */
    private void removeActorAt(int index) {
        Actor actor = actors[index];
        actorsByIndex[actor.actorId] = actors[index] = placeholderActor;
    }

    /**
     * Returns null for ids that were never added.
     */
    public final Actor getActor(byte index) {
        return actorsByIndex[index];
    }

    // shell sort by draw order, from the gap at the given level down to gap 1
    private void sortActors(short[] order, short from) {
        // Gap insertion sort by ascending layer over every slot, placeholders included; actors
        // with equal layers may change order. A full sort needs order[0] to be 1, and readActors
        // always writes 1 there.
        short count = (short) actors.length;
        while (from >= 0) {
            short gap = order[from--];
            for (short i = gap; i < count; i++) {
                Actor actor = actors[i];
                byte key = actor.layer;
                short k;
                for (k = (short) (i - gap); k >= 0 && actors[k].layer > key; k -= gap) {
                    actors[k + gap] = actors[k];
                }
                actors[k + gap] = actor;
            }
        }
    }

    /**
     * Pushes actor back out of other when actor's onCollide returns nonzero. The push happens only
     * when the actor was moving toward other, its step counts as blocking, and a climbing other
     * does not refuse the push.
     */
    private static void resolveCollision(Actor actor, Actor other) {
        int pushes = actor.onCollide(other);
        if (pushes == 0) {
            return;
        }
        // xOffset is the horizontal step that update has already added to posX, so subtracting it
        // below returns the actor to where it started this frame.
        byte xOffset = actor.xOffset;
        int offsetDiff = actor.getGapTo(other, actor.frame, xOffset);
        // The step counts as blocking unless the gap and the step have the same sign and the gap
        // is larger than the step. A zero gap, or a gap with the opposite sign, always counts as
        // blocking.
        boolean overlapping = offsetDiff < 0 && xOffset < 0 ? offsetDiff >= xOffset : !(offsetDiff > 0 && xOffset > 0 && offsetDiff > xOffset);
        boolean onRight = actor.getCenterX() >= other.getCenterX();
        // A standing actor is never pushed, and a moving actor is pushed only while stepping
        // toward the other actor's centre.
        if (!overlapping || xOffset == 0) {
            return;
        }
        if (onRight) {
            if (xOffset > 0) {
                return;
            }
        } else if (xOffset < 0) {
            return;
        }
        // A climbing other can refuse the push by returning 0 from onCollideClimbing.
        if (other.climbing && other.onCollideClimbing(actor) == 0) {
            return;
        }
        // Worked example: with xOffset 3 and offset -2, posX drops by 3 + 2 = 5. Both offsets are
        // then reset, so the actor stops.
        byte push = (byte)Math.abs(actor.offset);
        actor.posX = (short)(actor.posX - xOffset + (xOffset > 0 ? -push : push));
        actor.offset = 0;
        actor.xOffset = 0;
    }

    public final void update(GameScreen screen) {
        // While paused the world is frozen and only the pause menu advances.
        if (paused) {
            pauseMenu.update(screen);
            return;
        }
        // The remaining distance, capped at 13 per frame. Sliding in from 0 gives 13, 26, 39, 52
        // and then 53; the next frame switches to state 1.
        int barStep = Math.min(13, letterboxState == 2 ? cameraOffset : 53 - cameraOffset);
        switch (letterboxState) {
            case 2:
                if (cameraOffset > 0) {
                    // cameraY and cameraOffset move by the same amount, so cameraY minus
                    // cameraOffset, the y that render translates by, stays fixed. The view height,
                    // letterboxBottom minus cameraOffset, ends at 267 - 53 = 214.
                    cameraY -= barStep;
                    cameraOffset -= barStep;
                    letterboxBottom += barStep;
                    shiftView((short) (letterboxBottom - cameraOffset));
                    break;
                }
                letterboxState = 0;
                break;
            case 3:
                if (cameraOffset < 53) {
                    cameraY += barStep;
                    cameraOffset += barStep;
                    letterboxBottom -= barStep;
                    shiftView((short) (letterboxBottom - cameraOffset));
                    break;
                }
                letterboxState = 1;
                break;
            default:
                break;
        }
        // actors near the view stay active while a focus actor exists
        for (short idx = 0; idx < actorCount; idx++) {
            Actor actor = actors[idx];
            // onScreen is tested against the view rectangle; render uses it to skip drawing.
            actor.onScreen = ResourceLoader.intersects(actor.posX, actor.posY, actor.width, actor.height, cameraX, cameraY, viewWidth, viewHeight);
            // Awake actors overlap an area one view width to each side of the view and one view
            // height above and below it.
            actor.awake = focusActor == null
                    || actor.onScreen
                    || ResourceLoader.intersects(actor.posX, actor.posY, actor.width, actor.height, cameraX - viewWidth, cameraY - activeMarginY, activeWidth, activeHeight);
        }
        // The focus actor's end-of-frame hook runs before any actor's scripts. When the focus
        // actor has a script, the hook runs only if that script keeps input.
        if (focusActor != null && !focusActor.pinned) {
            Script script;
            if ((script = focusActor.getScript()) != null) {
                if (script.keepsInput) {
                    focusActor.onFrameEnd();
                }
            } else {
                focusActor.onFrameEnd();
            }
        }
        for (short idx = 0; idx < actorCount; idx++) {
            Actor actor = actors[idx];
            if (!actor.disabled && actor.awake) {
                actor.runScripts();
                if (!actor.pinned) {
                    actor.onFrameStart();
                }
                // actor.frame selects the row of durations. actor.tick is the frame within that
                // row, and actor.ticks is the number of updates left on that frame.
                byte[] durations = actor.world.spriteData[actor.typeIndex].durations[actor.frame];
                int length = durations.length;
                boolean singleFrame = length == 1;
                // A single-frame animation stops once it has ended, a longer one wraps back to
                // frame 0, and animationStopped freezes either kind.
                if ((!singleFrame || !actor.animationEnded) && !actor.animationStopped) {
                    // Flips once per cycle, on the middle frame when one update is left on it.
                    // Example: with 4 frames, the flip comes at tick 2 with ticks 1.
                    if (actor.flipsMidAnimation() && (singleFrame || actor.tick == length >> 1) && actor.ticks == 1) {
                        actor.flip();
                    }
                    // Trace with durations {2, 3} starting at tick 0 with ticks 0: the frame
                    // advances to tick 1, ticks loads 3 and drops to 2. Two updates later ticks is
                    // 0 and animationEnded is true. The next update wraps to tick 0.
                    actor.frameChanged = actor.ticks == 0;
                    if (actor.frameChanged) {
                        actor.tick++;
                        actor.tick %= length;
                        actor.ticks = durations[actor.tick];
                        actor.offset = 0;
                    }
                    actor.ticks--;
                    actor.animationEnded = actor.tick == length - 1 && actor.ticks == 0;
                }
                if (actor.checkBorders) {
                    if (actor.hasZone()) {
                        // Friction slows a standing actor by 2 per frame, and any step within ±2
                        // becomes 0. Example: 7 goes to 5, then 3, then 1, then 0.
                        if (actor.friction) {
                            actor.xOffset = (byte) (Math.abs(actor.xOffset) <= 2 ? 0 : actor.xOffset > 0 ? actor.xOffset - 2 : actor.xOffset + 2);
                        }
                    } else if (actor.gravity) {
                        // An airborne actor with gravity gains 3 pixels of downward step every
                        // frame; nothing here caps the step.
                        actor.yOffset += 3;
                    }
                    int platformCount = actor.world.collisionBoxes.length;
                    // walls hanging below a platform edge
                    if (actor.xOffset != 0) {
                        // An edge wall exists when its top y is smaller than the platform top; it
                        // spans down to the platform top at the edge's x. Event 2 fires with the
                        // platform and 1 for the left edge or 2 for the right edge. This happens
                        // when the actor overlaps that span vertically and its next step carries
                        // its leading side across the edge from the side its centre is on. Only
                        // the first hit is reported.
                        short centerX = actor.getCenterX();
                        int left = actor.posX + actor.xOffset;
                        int right = left + actor.width;
                        int bottom = actor.posY + actor.height;
                        for (short p = 0; p < platformCount; p++) {
                            short[] box = actor.world.collisionBoxes[p];
                            short top = box[0];
                            short boxLeft = box[1];
                            short boxRight = box[2];
                            short leftWallTop;
                            if ((leftWallTop = box[3]) < top && actor.posY < top && bottom > leftWallTop
                                    && (centerX > boxLeft && actor.xOffset < 0 && left < boxLeft || centerX < boxLeft && actor.xOffset > 0 && right > boxLeft)) {
                                actor.onEvent((byte) 2, null, new short[]{p, 1});
                                break;
                            }
                            short rightWallTop;
                            if ((rightWallTop = box[4]) < top && actor.posY < top && bottom > rightWallTop
                                    && (centerX > boxRight && actor.xOffset < 0 && left < boxRight || centerX < boxRight && actor.xOffset > 0 && right > boxRight)) {
                                actor.onEvent((byte) 2, null, new short[]{p, 2});
                                break;
                            }
                        }
                    }
                    short right = (short) (actor.posX + actor.width);
                    if (!actor.hasZone()) {
                        int nextLeft = actor.posX + actor.xOffset;
                        int nextRight = right + actor.xOffset;
                        // landing on a platform
                        for (short p = 0; p < platformCount; p++) {
                            // Landing requires the gap between the feet and the platform top to
                            // lie between 0 and yOffset. Example: posY 100, height 20 and top 125
                            // give a gap of 5; with yOffset 6 the actor snaps to posY 105, stands
                            // on that platform and leaves any ladder. The first match in list
                            // order wins.
                            short[] box = actor.world.collisionBoxes[p];
                            short top = box[0];
                            short boxLeft = box[1];
                            short boxRight = box[2];
                            if (nextRight > boxLeft && nextLeft < boxRight) {
                                int distance = top - actor.posY;
                                int gap;
                                if ((gap = distance - actor.height) >= 0 && gap <= actor.yOffset) {
                                    actor.posY += gap;
                                    actor.zoneIndex = p;
                                    actor.ladderIndex = Short.MIN_VALUE;
                                    actor.onEvent((byte) 3, null, new short[]{p});
                                    break;
                                }
                            }
                        }
                        // bumping into a platform from below
                        for (short p = (short) (platformCount - 1); p >= 0; p--) {
                            // Scans from the last platform backwards. Event 4 fires when the
                            // actor's top is at or below the platform top and this frame's upward
                            // step reaches that top. The position is not changed here.
                            short[] box = actor.world.collisionBoxes[p];
                            short top = box[0];
                            short boxLeft = box[1];
                            short boxRight = box[2];
                            int distance;
                            if (nextRight > boxLeft && nextLeft < boxRight && (distance = top - actor.posY) <= 0 && actor.yOffset <= distance) {
                                actor.onEvent((byte) 4, null, new short[]{p});
                                break;
                            }
                        }
                    } else {
                        // Standing actors: walking off either end fires event 1 (true for the
                        // right end) and clears the zone. Stepping outward past an end whose wall
                        // top equals the platform top fires event 0.
                        short[] box = actor.world.collisionBoxes[actor.zoneIndex];
                        short boxLeft = box[1];
                        short boxRight = box[2];
                        if (right < boxLeft) {
                            actor.onEvent((byte) 1, null, new Boolean(false));
                            actor.zoneIndex = -1;
                        } else if (actor.posX > boxRight) {
                            actor.onEvent((byte) 1, null, new Boolean(true));
                            actor.zoneIndex = -1;
                        } else {
                            short top = box[0];
                            short leftWallTop = box[3];
                            short rightWallTop = box[4];
                            if (leftWallTop == top && actor.xOffset < 0 && actor.posX < boxLeft) {
                                actor.onEvent((byte) 0, null, null);
                            } else if (rightWallTop == top && actor.xOffset > 0 && right > boxRight) {
                                actor.onEvent((byte) 0, null, null);
                            }
                        }
                    }
                }
            } else if (actor.dead) {
                // Reached only for actors that are disabled or asleep. Removal writes the
                // placeholder into the slot, so idx still matches the loop.
                removeActor(actor);
            }
        }
        // Steps are applied only after every actor has been checked, so all those checks saw
        // start-of-frame positions.
        for (short idx = 0; idx < actorCount; idx++) {
            Actor actor = actors[idx];
            if (!actor.disabled && actor.awake) {
                actor.posX += actor.xOffset;
                actor.posY += actor.yOffset;
            }
        }
        // The placeholder's own scripts run once per frame, after movement and before collisions.
        placeholderActor.runScripts();
        // Each unordered pair is tested once, and both sides get a chance to push the other.
        for (short idx = 0; idx < actorCount; idx++) {
            Actor actor = actors[idx];
            if (actor.awake && actor.collides) {
                for (int other = idx + 1; other < actorCount; other++) {
                    Actor target = actors[other];
                    if (target.awake && target.collides) {
                        if (ResourceLoader.intersects(actor.posX, actor.posY, actor.width, actor.height, target.posX, target.posY, target.width, target.height)) {
                            resolveCollision(actor, target);
                            resolveCollision(target, actor);
                        }
                    }
                }
            }
        }
        // Sorting comes after movement and collisions so that render draws in layer order.
        if (needsSort) {
            sortActors(sortIndex, sortLevel);
            needsSort = false;
        }
        if (cameraTarget != null) {
            int targetX = 0;
            switch (cameraAlign) {
                case 0: {
                    // Example: centre x 500 with view width 240 gives 380; facing right gives 410.
                    // The view centre is then 530, so the target sits 30 pixels left of centre.
                    int centered = cameraTarget.getCenterX() - (viewWidth >> 1);
                    targetX = cameraTarget.facingRight ? centered + 30 : centered - 30;
                    break;
                }
                case 1:
                    // Example facing left: posX 300 and width 20 give 300 + 20 + 4 - 240 = 84, so
                    // the view spans 84 to 324.
                    targetX = cameraTarget.posX + (cameraTarget.facingRight ? -4 : cameraTarget.width + 4 - viewWidth);
                    break;
                default:
                    break;
            }
            // Example: centre y 400, view height 320 and wobbleOffset -8 give 400 - 160 - 8 = 232.
            short targetY = (short) (cameraTarget.getCenterY() - (viewHeight >> 1) + wobbleOffset);
            short clampedX = (short) targetX;
            int x = clampedX < minX ? minX : clampedX > maxX ? maxX : clampedX;
            int y = targetY < minY ? minY : targetY > maxY ? maxY : targetY;
            // The jitter is added after clamping. The x direction flips every 3rd frame and the y
            // direction every 2nd; the clamp below still limits the camera itself.
            if (shaking) {
                if (shakeDirX) {
                    x += 2;
                } else {
                    x -= 2;
                }
                if (shakeDirY) {
                    y += 2;
                } else {
                    y -= 2;
                }
                shakeTimer++;
                if (shakeTimer % 3 == 0) {
                    shakeDirX = !shakeDirX;
                }
                if (shakeTimer % 2 == 0) {
                    shakeDirY = !shakeDirY;
                }
                if (shakeTimer == 20) {
                    shaking = false;
                    shakeTimer = 0;
                }
            }
            // move toward the target, at most 197 pixels per frame
            int dx;
            // The step is half the target's own step, plus a tenth of the distance, plus 2 toward
            // the target. Example: dx 100 with xOffset 4 gives 2 + 10 + 2 = 14. Within 4 pixels an
            // axis counts as settled and stops moving, except while shaking.
            boolean settledX = Math.abs(dx = x - cameraX) <= 4;
            if (shaking || !settledX) {
                int step;
                int stepX = (step = (cameraTarget.xOffset >> 1) + dx / 10 + (dx > 0 ? 2 : -2)) > 197 ? 197 : step < -197 ? -197 : step;
                cameraX += stepX;
            }
            int dy;
            boolean settledY = Math.abs(dy = y - cameraY) <= 4;
            if (shaking || !settledY) {
                int step;
                int stepY = (step = (cameraTarget.yOffset >> 1) + dy / 10 + (dy > 0 ? 2 : -2)) > 197 ? 197 : step < -197 ? -197 : step;
                cameraY += stepY;
            }
            cameraSettled = settledX && settledY;
        }
        // The clamp runs even without a target, so view size changes cannot leave the camera
        // outside the bounds.
        if (cameraX < minX) {
            cameraX = minX;
        } else if (cameraX > maxX) {
            cameraX = maxX;
        }
        if (cameraY < minY) {
            cameraY = minY;
        } else if (cameraY > maxY) {
            cameraY = maxY;
        }
        // Tile animations advance once per update, after the camera has moved.
        TileLayer.advance(bgLayer);
        TileLayer.advance(fgLayer);
    }

    /**
     * With animated true, this only starts a slide from a settled opposite state; update then
     * moves the letterbox. Without it, the letterbox jumps straight to the end values. Requests
     * made during a slide, or for the current state, are ignored.
     */
    public final void setLetterbox(byte newState, boolean animated) {
        if (animated) {
            switch (newState) {
                case 0: {
                    if (letterboxState != 1) break;
                    letterboxState = 2;
                    break;
                }
                case 1: {
                    if (letterboxState != 0) break;
                    letterboxState = 3;
                    break;
                }
            }
            return;
        }
        switch (newState) {
            case 0: {
                if (letterboxState != 1) break;
                // cameraY moves by the same 53 pixels as cameraOffset, so the render translation
                // stays the same.
                cameraY = (short)(cameraY - 53);
                cameraOffset = 0;
                letterboxBottom = 320;
                shiftView(letterboxBottom);
                letterboxState = 0;
                break;
            }
            case 1: {
                if (letterboxState != 0) break;
                cameraY = (short)(cameraY + 53);
                cameraOffset = 53;
                letterboxBottom = 267;
                shiftView((short)(letterboxBottom - cameraOffset));
                letterboxState = 1;
                break;
            }
        }
    }

    public final void render(Graphics g) {
        short x = cameraX;
        short y = (short) (cameraY - cameraOffset);
        // translate is relative, so subtracting the current translation first gives an absolute
        // translation of (-x, -y) however many times render runs.
        g.translate(-x - g.getTranslateX(), -y - g.getTranslateY());
        if (graphics == null) {
            graphics = g;
        }
        TileLayer.layout(bgLayer, cameraX, cameraY, viewWidth, viewHeight);
        TileLayer.render(bgLayer, g);
        int length = overlayIds.length;
        for (short idx = 0; idx < length; idx++) {
            // Each overlay is culled against the view before drawing.
            Image image = overlayImages[overlayIds[idx]];
            short px = overlayX[idx];
            short py = overlayY[idx];
            if (ResourceLoader.intersects(px, py, image.getWidth(), image.getHeight(), cameraX, cameraY, viewWidth, viewHeight)) {
                g.drawImage(image, px, py, 0);
            }
        }
        // Actors are drawn in slot order, which sortActors keeps in ascending layer order.
        // onScreen comes from the last update.
        for (short idx = 0; idx < actorCount; idx++) {
            Actor actor = actors[idx];
            if (actor.visible && actor.onScreen) {
                actor.draw(g);
            }
        }
        // Brackets appear for usable actors within 3/8 of the view size from the focus actor: 90
        // by 120 pixels with the full 240 by 320 view.
        int rangeX = viewWidth * 3 / 8;
        int rangeY = viewHeight * 3 / 8;
        // green corner brackets around usable actors near the focus actor
        for (short idx = 0; idx < actorCount; idx++) {
            Actor actor = actors[idx];
            if (actor.visible && actor.usable && focusActor != null
                    && Math.abs(actor.getDistanceX(focusActor)) < rangeX && Math.abs(actor.getDistanceY(focusActor)) < rangeY) {
                // The padding is 4 pixels per unit of timer. Example: timer 2 on a 20 by 30 actor
                // gives a box 35 by 45 pixels, starting 8 pixels up and left of it.
                int pad = 4 * actor.timer;
                int left = actor.posX - pad;
                int top = actor.posY - pad;
                int boxWidth = actor.width + (pad << 1) - 1;
                int boxHeight = actor.height + (pad << 1) - 1;
                int right = left + boxWidth;
                int bottom = top + boxHeight;
                g.setColor(65280);
                // Each bracket arm is a quarter of the box side.
                int lengthX = boxWidth >> 2;
                g.drawLine(left, top, left + lengthX, top);
                g.drawLine(left, bottom, left + lengthX, bottom);
                g.drawLine(right - lengthX, top, right, top);
                g.drawLine(right - lengthX, bottom, right, bottom);
                int lengthY = boxHeight >> 2;
                g.drawLine(left, top, left, top + lengthY);
                g.drawLine(right, top, right, top + lengthY);
                g.drawLine(left, bottom - lengthY, left, bottom);
                g.drawLine(right, bottom - lengthY, right, bottom);
                // An unblocked actor counts timer down once per drawn frame, then settles at 1 and
                // becomes blocked. A blocked actor swaps timer between 1 and 2 every 10 frames, so
                // the padding alternates between 4 and 8 pixels. This state advances per render
                // call, not per update.
                actor.delay++;
                if (actor.blocked) {
                    if (actor.delay % 10 == 0) {
                        actor.delay = 0;
                        actor.timer = (byte) (3 - actor.timer);
                    }
                } else {
                    actor.delay = 0;
                    actor.timer--;
                    if (actor.timer == 0) {
                        actor.timer = 1;
                        actor.blocked = true;
                    }
                }
            }
        }
        TileLayer.layout(fgLayer, cameraX, cameraY, viewWidth, viewHeight);
        TileLayer.render(fgLayer, g);
        // The host draws after the front tiles, so its output covers them. The pause menu is drawn
        // last, on top of everything.
        host.drawWorld(g, cameraX, cameraY, viewWidth, (short) 0, cameraOffset, letterboxBottom, letterboxState);
        if (paused) {
            pauseMenu.paint(g);
        }
    }

    public final void onHide() {
    }

    public final void onShow() {
    }

    /**
     * The map stream is read strictly in order: sprite ids, platforms, actors, overlays, tile
     * layers. Sprite data is loaded before the actor records are read. The images are loaded after
     * the stream is closed. Any failure is rethrown unchanged.
     */
    public final void load(String mapPath, String spritePath, String[] cellImagePaths, String tilePath, String overlayPath) {
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(mapPath));
            loadSprites(spritePath, readSpriteIds(stream));
            readBoxes(stream);
            readActors(stream, (byte) 0);
            short[] overlayIds = readOverlays(stream);
            short[] tileIds = readLayers(stream);
            stream.close();
            overlayImages = ResourceLoader.loadImages(overlayPath, overlayIds, null)[0];
            tileImages = ResourceLoader.loadImages(tilePath, tileIds, null)[0];
            loadCellImages(cellImagePaths);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void loadRoom(String path, byte stage) {
        try {
            // Actors that are dead, or that belong to this stage or a later one, are replaced by
            // placeholders. Actors from earlier stages stay.
            for (short idx = 0; idx < actorCount; idx++) {
                Actor actor = actors[idx];
                if (actor.dead || actor.stage >= stage) {
                    removeActorAt(idx);
                }
            }
            // Resets any wobble shift left in place.
            setWobble(true);
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
            // The sprite id list must be read to reach the platform data, but the result is
            // discarded here and spriteData is not updated.
            readSpriteIds(stream);
            readBoxes(stream);
            readActors(stream, stage);
            stream.close();
            placeholderActor.setScripts(null);
            shaking = false;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private short[] readSpriteIds(DataInputStream stream) {
        try {
            byte count;
            // Format: a byte count followed by that many short ids. The host filters the list
            // before it is used.
            short[] ids = new short[count = stream.readByte()];
            for (byte idx = 0; idx < count; idx++) {
                ids[idx] = stream.readShort();
            }
            return host.filterSpawns(ids);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // reads the animation data of the requested sprites, skipping all others
    private void loadSprites(String path, short[] ids) {
        // Each record in the sprite file is an id and a byte length, followed by the data. A
        // record holds an animation count and a variant; each animation then has its index, frame
        // count, transition pairs, width, height, and per frame a duration and its parts.
        try {
            GameScreen2.addSpriteLoadProgress();
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
            int length;
            SpriteData[] sets = new SpriteData[length = ids.length];
            byte found = 0;
            // Records are scanned in file order until every requested id has been found. If a
            // requested id is missing from the file, readShort reaches the end and throws
            // EOFException.
            while (found < length) {
                short id = stream.readShort();
                byte idx;
                for (idx = 0; idx < length; idx++) {
                    if (ids[idx] == id) {
                        stream.readShort();
                        found++;
                        break;
                    }
                }
                // Records that were not requested are skipped using their length. For a requested
                // record, the length has already been read and ignored.
                if (idx == length) {
                    stream.skipBytes(stream.readShort());
                } else {
                    byte animCount = stream.readByte();
                    byte variant = stream.readByte();
                    SpriteData data = new SpriteData(this, ids[idx], variant);
                    for (byte n = 0; n < animCount; n++) {
                        byte anim = stream.readByte();
                        byte frameCount = stream.readByte();
                        byte transitionCount = stream.readByte();
                        for (int t = 0; t < transitionCount; t++) {
                            byte from = stream.readByte();
                            byte to = stream.readByte();
                            // Transitions are indexed [from][anim]. Entries the file does not list
                            // keep whatever SpriteData starts them with.
                            data.transitions[from][anim] = to;
                        }
                        data.widths[anim] = stream.readShort();
                        data.heights[anim] = stream.readShort();
                        data.durations[anim] = new byte[frameCount];
                        byte[][] frames = new byte[frameCount][];
                        for (byte frame = 0; frame < frameCount; frame++) {
                            data.durations[anim][frame] = stream.readByte();
                            byte partCount;
                            int size = (partCount = stream.readByte()) << 2;
                            byte[] parts = new byte[size];
                            // four bytes per part: cell id (two bytes), x, y
                            for (byte part = 0; part < partCount; part++) {
                                short cell = stream.readShort();
                                byte partX = stream.readByte();
                                byte partY = stream.readByte();
                                int pos = part << 2;
                                // The cell id is packed into two bytes, high byte first. Example:
                                // cell 300 becomes the bytes 1 and 44.
                                parts[pos] = (byte) (cell >> 8);
                                parts[pos + 1] = (byte) cell;
                                parts[pos + 2] = partX;
                                parts[pos + 3] = partY;
                            }
                            frames[frame] = parts;
                        }
                        data.frames[anim] = frames;
                    }
                    sets[idx] = data;
                }
            }
            stream.close();
            int setCount = sets.length;
            // The array is sized by the last requested id plus one, so the requested ids must end
            // with the largest.
            spriteData = new SpriteData[sets[setCount - 1].id + 1];
            for (int n = 0; n < setCount; n++) {
                SpriteData data = sets[n];
                spriteData[data.id] = data;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private void readActors(DataInputStream stream, byte stage) {
        try {
            // At stage 0 the slot array is rebuilt. Later stages reuse the existing slots and the
            // existing gap sequence.
            short count = stream.readShort();
            if (stage == 0) {
                // 50 spare slots for actors added while playing.
                int capacity = count + 50;
                actors = new Actor[capacity];
                actorsByIndex = new Actor[150];
                for (short idx = 0; idx < capacity; idx++) {
                    actors[idx] = placeholderActor;
                }
                actorCount = capacity;
                sortIndex = new short[capacity >> 2];
                // gap sequence for sortActors
                short[] gaps = sortIndex;
                // The gap sequence starts 1, 5, 19, 41, 73. The first pass takes the else branch
                // because -1 % 2 is -1 in Java. The loop stops at the first gap whose triple
                // reaches the capacity.
                short square = 1;
                short half = 1;
                short power = 1;
                short k = -1;
                do {
                    short prev = k;
                    k++;
                    if (prev % 2 == 0) {
                        gaps[k] = (short) ((power << 3) - half * 6 + 1);
                    } else {
                        gaps[k] = (short) (power * 9 - square * 9 + 1);
                        half <<= 1;
                        square *= (short) (square << 1);
                    }
                    power <<= 1;
                } while (3 * gaps[k] < capacity);
                // Example: capacity 60 builds 1, 5, 19 and stops at 41, because 123 >= 60.
                // sortLevel becomes 2, so sorting uses the gaps 19, 5 and 1.
                sortLevel = (short) (k > 0 ? k - 1 : 0);
            }
            for (short idx = 0; idx < count; idx++) {
                // Each actor record is parsed by the host for the given stage.
                host.readEntity(stream, stage);
            }
            needsSort = true;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // reads both tile layer groups and returns the ids of the tiles they use
    private short[] readLayers(DataInputStream stream) {
        try {
            boolean[] usedTiles = new boolean[128];
            byte[][] animFrames = null;
            byte[][] animDelays = null;
            short animCount;
            // The animated tile table comes first. A count of 0 means no animated tiles; both
            // arrays then stay null.
            if ((animCount = stream.readByte()) != 0) {
                short maxId;
                // Animated tile ids are stored negated, so a stored -3 is id 3. The first value is
                // the largest id, which lets the arrays be indexed directly by id.
                animFrames = new byte[(maxId = (short) -stream.readByte()) + 1][];
                animDelays = new byte[maxId + 1][];
                for (int n = 0; n < animCount; n++) {
                    short id = (short) -stream.readByte();
                    short frameCount = stream.readByte();
                    animFrames[id] = new byte[frameCount];
                    animDelays[id] = new byte[frameCount];
                    for (int frame = 0; frame < frameCount; frame++) {
                        byte tile = stream.readByte();
                        animFrames[id][frame] = tile;
                        usedTiles[tile] = true;
                    }
                    for (int frame = 0; frame < frameCount; frame++) {
                        byte delay = stream.readByte();
                        animDelays[id][frame] = delay;
                    }
                }
            }
            // The two grid counts come before either layer's grids.
            short bgCount = stream.readShort();
            short fgCount = stream.readShort();
            bgLayer = new TileLayer(this, bgCount, animFrames, animDelays);
            readTileLayers(stream, bgLayer, usedTiles);
            fgLayer = new TileLayer(this, fgCount, animFrames, animDelays);
            readTileLayers(stream, fgLayer, usedTiles);
            // Tile 0 is left out of the set of images to load.
            usedTiles[0] = false;
            // Two passes, one to count and one to fill, produce the ids in ascending order.
            int used = 0;
            for (short tile = 0; tile < 128; tile++) {
                if (usedTiles[tile]) {
                    used++;
                }
            }
            short[] ids = new short[used];
            int pos = 0;
            for (short tile = 0; tile < 128; tile++) {
                if (usedTiles[tile]) {
                    ids[pos++] = tile;
                }
            }
            return ids;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private void readTileLayers(DataInputStream stream, TileLayer layer, boolean[] usedTiles) {
        try {
            int kept = 0;
            // Reads one grid record for each slot the layer was created with, then trims the array
            // to the grids that are kept.
            int length = layer.grids.length;
            for (int n = 0; n < length; n++) {
                byte minMode = stream.readByte();
                short left = stream.readShort();
                short top = stream.readShort();
                short columns = stream.readShort();
                short rows = stream.readShort();
                short tileWidth = stream.readShort();
                short tileHeight = stream.readShort();
                short[][] tiles = new short[rows][columns];
                for (short row = 0; row < rows; row++) {
                    for (short column = 0; column < columns; column++) {
                        byte tile = stream.readByte();
                        tiles[row][column] = tile;
                    }
                }
                short groupCount;
                // Each group gives a cycle length followed by a list of cell numbers in the grid.
                short[][] groups = new short[groupCount = stream.readShort()][];
                // Index 0 stays 0 and group g's length sits at index g, matching the group ids
                // written into the cells.
                byte[] cycleLengths = new byte[groupCount + 1];
                for (short group = 0; group < groupCount; group++) {
                    cycleLengths[group + 1] = (byte) stream.readShort();
                    short cellCount;
                    short[] cells = new short[cellCount = stream.readShort()];
                    for (short cell = 0; cell < cellCount; cell++) {
                        cells[cell] = stream.readShort();
                    }
                    groups[group] = cells;
                }
                // Grids above the current mode have still been read in full above, which keeps the
                // stream aligned; they are simply not kept.
                if (minMode <= mode) {
                    for (short row = 0; row < rows; row++) {
                        for (short column = 0; column < columns; column++) {
                            short tile;
                            // Only positive tile values are marked as used; 0 and negative values
                            // are not.
                            if ((tile = tiles[row][column]) > 0) {
                                usedTiles[tile] = true;
                            }
                        }
                    }
                    TileGrid grid = new TileGrid(layer, left, top, columns, rows, tileWidth, tileHeight, tiles, cycleLengths);
                    for (short group = 0; group < groupCount; group++) {
                        short[] cells = groups[group];
                        int groupId = group + 1;
                        // store the group number from bit 11 upward in each cell of the group
                        for (short cell : cells) {
                            // Cell numbers run row by row. Example: cell 13 in a 5-column grid is
                            // row 2, column 3.
                            int row = cell / columns;
                            int column = cell % columns;
                            // Example for an animated cell holding -3 in group 2: 3 | (2 << 11) =
                            // 4099, stored as -4099.
                            grid.cells[row][column] = (short) -(-grid.cells[row][column] | groupId << 11);
                        }
                    }
                    layer.grids[kept++] = grid;
                }
            }
            // The grids array shrinks to the kept count, so later code sees only grids for the
            // current mode.
            TileGrid[] trimmed = new TileGrid[kept];
            System.arraycopy(layer.grids, 0, trimmed, 0, kept);
            layer.grids = trimmed;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private void readBoxes(DataInputStream stream) {
        try {
            // Each platform is five shorts followed by a byte, and the ladder count is a byte. The
            // camera origin and the world size come last.
            short count = stream.readShort();
            collisionBoxes = new short[count][6];
            for (int n = 0; n < count; n++) {
                for (int k = 0; k < 5; k++) {
                    collisionBoxes[n][k] = stream.readShort();
                }
                collisionBoxes[n][5] = stream.readByte();
            }
            byte triggerCount = stream.readByte();
            ladders = new short[triggerCount][5];
            for (int n = 0; n < triggerCount; n++) {
                for (int k = 0; k < 5; k++) {
                    ladders[n][k] = stream.readShort();
                }
            }
            minX = stream.readShort();
            minY = stream.readShort();
            worldWidth = stream.readShort();
            worldHeight = stream.readShort();
            // Resets the view to full height, then sets the clamp limits absolutely from the world
            // size. Example: a 1000 by 640 world gives maxX 760 and maxY 320.
            shiftView((short) 320);
            maxX = (short) (worldWidth - viewWidth);
            maxY = (short) (worldHeight - viewHeight);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // collects every cell id used by the loaded sprites and loads their images
    private void loadCellImages(String[] paths) throws java.io.IOException {
        // Holds up to 1000 distinct cell ids. Every flag is false here.
        short[] cellIds = new short[1000];
        boolean[] flags = new boolean[1000];
        short count = 0;
        int length = spriteData.length;
        for (int n = 0; n < length; n++) {
            if (spriteData[n] != null) {
                SpriteData data;
                int animCount = (data = spriteData[n]).frames.length;
                for (int anim = 0; anim < animCount; anim++) {
                    if (data.frames[anim] != null) {
                        int frameCount = data.durations[anim].length;
                        for (byte frame = 0; frame < frameCount; frame++) {
                            byte[] parts;
                            int partCount = (parts = data.frames[anim][frame]).length / 4;
                            GameScreen2.addCellLoadProgress();
                            for (byte part = 0; part < partCount; part++) {
                                int pos = part << 2;
                                // Rebuilds the cell id with a signed high byte and a masked low
                                // byte. Example: the bytes 1 and 44 give 300.
                                short cell = (short) (parts[pos] << 8 | parts[pos + 1] & 0xff);
                                boolean seen = false;
                                // Linear duplicate check against the ids collected so far.
                                for (int k = 0; k < count; k++) {
                                    if (cell == cellIds[k]) {
                                        seen = true;
                                        break;
                                    }
                                }
                                if (!seen) {
                                    cellIds[count] = cell;
                                    flags[count] = false;
                                    count++;
                                }
                            }
                        }
                    }
                }
            }
        }
        short[] sortedIds = ResourceLoader.uniqueSorted(cellIds, 0, count, 1000);
        boolean[] sortedFlags = new boolean[flags.length];
        // For each id from uniqueSorted, copies the flag from the first place that id occurs in
        // cellIds.
        for (int n = 0; n < sortedIds.length; n++) {
            for (int k = 0; k < cellIds.length; k++) {
                if (cellIds[k] == sortedIds[n]) {
                    sortedFlags[n] = flags[k];
                    break;
                }
            }
        }
        // Index 0 of the result holds the images and index 1 the masks.
        Image[][] images = ResourceLoader.loadImages(paths, sortedIds, sortedFlags);
        cellImages = images[0];
        cellMasks = images[1];
    }

    // keeps only the overlays allowed for the current detail level
    private short[] readOverlays(DataInputStream stream) {
        try {
            short count;
            // Each overlay record is an id byte, x and y shorts, and a minimum detail level byte.
            short[] ids = new short[count = stream.readShort()];
            short[] xs = new short[count];
            short[] ys = new short[count];
            short maxId = 0;
            short kept = 0;
            for (short n = 0; n < count; n++) {
                byte id = stream.readByte();
                short px = stream.readShort();
                short py = stream.readShort();
                if (stream.readByte() <= detailLevel) {
                    if (id > maxId) {
                        maxId = id;
                    }
                    ids[kept] = id;
                    xs[kept] = px;
                    ys[kept] = py;
                    kept++;
                }
            }
            overlayIds = new short[kept];
            System.arraycopy(ids, 0, overlayIds, 0, kept);
            overlayX = new short[kept];
            System.arraycopy(xs, 0, overlayX, 0, kept);
            overlayY = new short[kept];
            System.arraycopy(ys, 0, overlayY, 0, kept);
            // The largest kept id goes along with the kept ids to build the list of overlay images
            // to load.
            return ResourceLoader.uniqueSorted(overlayIds, 0, kept, maxId);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Only the platform top lines count; edge walls are ignored. Returns true when a top lies
     * strictly inside the rectangle's vertical span and the platform's horizontal range overlaps
     * the rectangle's.
     */
    public final boolean hitsPlatform(short x, short y, short width, short height) {
        int length = collisionBoxes.length;
        for (short n = 0; n < length; n++) {
            short[] box = collisionBoxes[n];
            short top;
            if ((top = box[0]) > y && top < y + height && box[1] < x + width && box[2] > x) {
                return true;
            }
        }
        return false;
    }

    /**
     * Size per sprite set and animation index. Animations that the sprite file does not list keep
     * SpriteData's starting values.
     */
    public final short getSpriteWidth(short set, short anim) {
        return spriteData[set].widths[anim];
    }

    public final short getSpriteHeight(short set, short anim) {
        return spriteData[set].heights[anim];
    }

    /**
     * Package-level accessors, so other classes can read the scene's internals without instance
     * getters.
     */
    static Image[] cellImagesOf(GameScene scene) {
        return scene.cellImages;
    }

    static Image[] cellMasksOf(GameScene scene) {
        return scene.cellMasks;
    }

    static SpriteData[] spriteDataOf(GameScene scene) {
        return scene.spriteData;
    }

    /**
     * Always returns true after flagging the actors for sorting on the next update.
     */
    static boolean markUnsorted(GameScene scene) {
        scene.needsSort = true;
        return true;
    }

    static int actorCountOf(GameScene scene) {
        return scene.actorCount;
    }

    static Actor[] actorsOf(GameScene scene) {
        return scene.actors;
    }

    static byte modeOf(GameScene scene) {
        return scene.mode;
    }

    static Image[] tileImagesOf(GameScene scene) {
        return scene.tileImages;
    }

    // rethrows checked exceptions unchanged without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call, so callers need no throws clause. The
        // unchecked cast throws the original object. Callers write throw sneakyThrow(...) so javac
        // sees that path end.
        throw (T) thrown;
    }
}
