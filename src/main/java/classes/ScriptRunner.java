/*
 * Loads scripted action and cutscene sequences from text resources and runs them as a small
 * interpreter over the game's actors. The loader turns each line into an opcode, a parsed argument
 * object, a wait flag and a resolved actor, stored in four parallel arrays that one runner walks
 * with a step index. Each update call runs every step that completes at once and stops at the
 * first step that needs more ticks, resuming there on the next call. Many high-level opcodes do
 * little themselves: on their first tick they build a child runner from the primitive opcodes,
 * then drive it each call until it finishes. restart must be called before the first update.
 */
package classes;

import java.io.IOException;
import java.util.Vector;

/**
 * Each instance owns one sequence of steps and at most one child runner at a time, held in
 * subRunner with its arrays in the sub* fields; a composite step overwrites these when it starts.
 * Child sequences may contain composite opcodes too, so a child can build its own child, which
 * gives nesting such as a reset or a shot inside a longer cutscene.
 */
final class ScriptRunner extends Script {
    /**
     * The four arrays are parallel: step i runs opcodes[i] on actors[i] with args[i], and waits[i]
     * delays its start. They must have equal length. An actor entry may be null only for an opcode
     * whose handler never reads the actor (waits, letterbox, events sent by no one) and whose wait
     * flag is false, because the wait check dereferences the actor.
     */
    private final Actor[] actors;
    private final byte[] opcodes;
    private final Object[] args;
    private final boolean[] waits;
    /**
     * Current step. It is a byte, so a sequence can address at most 127 steps; the longest
     * sequence built in this class has 40.
     */
    private byte index;
    /**
     * True only on the first tick of the current step. Handlers use it for one-time setup such as
     * setting a frame or building a child runner, and clear it once that is done; restart and
     * every advance to a new step set it back to true.
     */
    private boolean first;
    /**
     * Tick counters for opcode 14; they only mean something while a wait step is current, and are
     * reset on that step's first tick.
     */
    private int waitTicks, ticksWaited;
    /**
     * Child runner of the current composite step, or null; the sub* arrays are the arrays it was
     * built from.
     */
    private ScriptRunner subRunner;
    private Actor[] subActors;
    private byte[] subOpcodes;
    private Object[] subArgs;
    private boolean[] subWaits;
    /**
     * Frame chosen by opcode 10 on its first tick. It is kept in a field because later ticks
     * compare the actor's frame against it; a pose index outside 0 to 7 leaves the previous value
     * in place.
     */
    private byte savedFrame = 0;
    /**
     * Indexed by opcode: the loader looks the first word of each line up here and uses the
     * matching index as the opcode. Null entries match no word, so those opcodes can only appear
     * in sequences built in code.
     */
    private static String[] opcodeNames;
    /**
     * Loader scratch set from the PROPERTIES line and passed to the constructor. Being static,
     * they keep the values of the last file that had such a line until another PROPERTIES line
     * overwrites them.
     */
    private static boolean parsedKeepsInput = false;
    private static byte parsedKind = -1;

    /**
     * The path combines the current level plus one and the script id; for example level 0 and id
     * 12 give "/scripts/1/12.srt". The result is the loaded runner wrapped in a one-element array,
     * or null when reading fails.
     */
    public static Script[] loadScript(int scriptId) {
        int level = GameScreen2.instance.getLevel() + 1;
        return loadScriptFile(new StringBuffer().append("/scripts/").append(level).append("/").append(scriptId).append(".srt").toString());
    }

    /**
     * Each line has the form "NAME a1 ... an wait actorId" with single spaces: the last two
     * numbers are the wait flag (1 means true) and the actor id, and the rest are the opcode's
     * arguments. Example: "SET_STATE 30 -1 0 5" gives opcode 0, arguments {30, -1}, wait false and
     * actor 5. A PROPERTIES line instead supplies the keep-input flag and the script kind.
     */
    private static Script[] loadScriptFile(String fileName) {
        String[] lines;
        try {
            lines = ResourceLoader.readLines(fileName, 0);
        } catch (IOException e) {
            e.printStackTrace();
            // A read failure is printed to the console and the caller gets null instead of an
            // exception, so callers must check for null.
            return null;
        }
        int length = lines.length;
        // one line of the file holds the script properties instead of a command
        int count = length - 1;
        byte[] parsedOpcodes = new byte[count];
        Object[] parsedArgs = new Object[count];
        boolean[] parsedWaits = new boolean[count];
        Actor[] parsedActors = new Actor[count];
        // slot starts at -1 and is incremented before each store, so the first command lands at 0
        // and the PROPERTIES line leaves no gap wherever it sits in the file.
        int slot = -1;
        for (int line = 0; line < length; line++) {
            String text = lines[line];
            int space = text.indexOf(" ", 0);
            String name = space > 0 ? text.substring(0, space) : text;
            byte opcode = -1;
            // Reverse linear search of the name table. An unknown word leaves opcode -1, which
            // parseArgs maps to a null argument and which update's switch has no case for.
            for (int k = opcodeNames.length - 1; k >= 0; k--) {
                if (name.equals(opcodeNames[k])) {
                    opcode = (byte) k;
                    break;
                }
            }
            Vector tokens = new Vector();
            // Everything after the first space is split on single spaces. Two adjacent spaces
            // produce an empty token, which Byte.parseByte later rejects with
            // NumberFormatException, so the file format allows exactly one space between fields.
            int start = text.indexOf(" ", 0);
            int end = text.indexOf(" ", start + 1);
            Vector params;
            // A line with no space leaves params null; both branches below read params, so every
            // line must carry parameters, including the PROPERTIES line with its two values.
            if (start == -1) {
                params = null;
            } else {
                start++;
                for (; end > 0; end = text.indexOf(" ", start)) {
                    tokens.addElement(text.substring(start, end));
                    start = end + 1;
                }
                // Adds the last token, which has no space after it. A trailing space leaves start
                // equal to the length and adds nothing; for "A 1 2 " the tokens are "1" and "2".
                if (start < text.length()) {
                    tokens.addElement(text.substring(start, text.length()));
                }
                params = tokens;
            }
            // The PROPERTIES line takes no slot: its first value, when 1, sets keepsInput, and its
            // second is the script kind.
            if (opcode == 39) {
                parsedKeepsInput = Byte.parseByte(params.elementAt(0).toString()) == 1;
                parsedKind = Byte.parseByte(params.elementAt(1).toString());
            } else {
                int size = params.size();
                // The actor is looked up now, at load time, through getActor with the last token,
                // so each step holds the actor that exists when the file is read. size - 2 tokens
                // remain as arguments for parseArgs.
                boolean wait = Byte.parseByte(params.elementAt(size - 2).toString()) == 1;
                Actor actor = GameScreen2.instance.game.getActor(Byte.parseByte(params.elementAt(size - 1).toString()));
                slot++;
                parsedOpcodes[slot] = opcode;
                parsedArgs[slot] = parseArgs(params, size - 2, opcode, actor);
                parsedWaits[slot] = wait;
                parsedActors[slot] = actor;
            }
        }
        // Every loaded file yields one runner, built with the PROPERTIES values current at this
        // point.
        return new Script[]{new ScriptRunner(parsedActors, parsedOpcodes, parsedArgs, parsedWaits, parsedKeepsInput, parsedKind)};
    }

    static {
        // Update's case 39 fires a shot and its case 38 spawns a burst; neither can come from a
        // file, because index 38 has no name and lines named PROPERTIES are consumed by the
        // loader, so both only run inside sequences built in code.
        opcodeNames = new String[]{"SET_STATE", "SET_DIRECTION", "SET_VISIBLE", "SET_COLLIDE", "SET_INTERACT", "PUT_ON_BORDER", "RELEASE_BORDER", "REACH_POINT", "REACH_OBJECT_X", "SET_SCRIPT", "REPLACE_TILES", "DELETE_OBJECT", "PUSH_MESSAGE", "SET_ZORDER", "LOCK_SCRIPT", "SET_PROCESS_GRAVITY", "SET_CHECK_BORDERS", "SET_POSITION", "SET_LOCKED", "SET_CAMERA_TREMBLE", "SET_CAMERA_OBJECT", "SET_HP", "SET_WEAPON", "NEXT_LEVEL", "SET_CONTROLABLE_OBJECT", "SET_SPEED", "SET_PROCESS_REM", "SET_BEHAVIOR", "SET_SUPPORT_BORDER", "SET_NO_ANIMATION", "SET_SUPPORT_LADDER", "THROW_GRANADE", "SET_MESSAGE", "SET_CAMERA_MODE", "SET_SCRIPT_BLOCKED", "SET_CAMERA_OBJECT_NOT_BLOCKED", "SHOW_TUTORIAL_KEYS", "EXPLOID_OBJECT", null, "PROPERTIES", "PLAY_WOUNDING", "PLAY_ACTIVATE", "PLAY_SHOT", "PLAY_THROW_GRENADE", "PLAY_STRIKE", "PLAY_JUMP_OVER", "PLAY_GO_ON_LIFT", "PLAY_HANGING", "PLAY_CLIMBING", "PLAY_ON_LADDER", "PLAY_FROM_LADDER", "PLAY_ON_LADDER_JUMP", "PLAY_FROM_LADDER_FALLING", "PLAY_JUMP_FROM_AIR", "PLAY_SUMMON_LIFT", "PLAY_DEATH", null, "PLAY_STOP_DANILA", "PLAY_UNLOCK_DOOR", "PLAY_RUMBLE_LIFT", "PLAY_REBORN", "PLAY_SHOW_TUTORIAL_MESSAGES", null, null, "PLAY_BLOW_ALL", null, null, null, "PLAY_LIFT_GO_DOWN", "PLAY_LIFT_GO_AWAY", "PLAY_DANILA_CAPTIVITY", null, null, "SET_CAMERA_MODE_BLOCKED", "PLAY_WAIT_FOR_LIFT", "PLAY_LIFT_ARRIVING", "PLAY_NEXT_LEVEL_ON_LIFT", "PLAY_FINAL_SCRIPT", "LOAD_STATE", "SET_STATUS_BAR"};
    }

    /**
     * Turns the argument tokens into the object shape that update's case for the same opcode casts
     * to; argCount excludes the trailing wait and actor tokens. Each group here must match the
     * cast in update, otherwise the step fails with ClassCastException when it runs rather than at
     * load time.
     */
    private static Object parseArgs(Vector params, int argCount, byte opcode, Actor actor) {
        switch (opcode) {
            case 0:
            case 10:
            case 25:
            case 40:
            case 55:
            case 59:
            case 61:
            case 64:
            case 68:
            case 69:
            case 70:
            case 74:
            case 75:
            case 76:
            case 77:
            // Every argument as a byte. For frame steps 0 and 10 the pair is {frame or pose,
            // mode}: mode -2 completes right after setting, -1 waits for the animation to end, and
            // a value of 0 or more waits for that actor tick on that frame.
            case 78: {
                byte[] values = new byte[argCount];
                for (int k = 0; k < argCount; k++) {
                    values[k] = Byte.parseByte(params.elementAt(k).toString());
                }
                return values;
            }
            case 1:
            case 2:
            case 3:
            case 4:
            case 15:
            case 16:
            case 18:
            case 26:
            case 29:
                // Flag opcodes: update only tests the argument against null, so "0" becomes null
                // (false) and any other number a fresh Object (true).
                if (Byte.parseByte(params.elementAt(0).toString()) == 0) {
                    return null;
                }
                return new Object();
            case 5:
            case 7:
            case 17:
            case 31: {
                // Positions and coordinates need the short range; for example opcode 7 takes {x,
                // y} or {x, y, stepX, stepY}, and opcode 5 takes two or three values for
                // attachToZone.
                short[] values = new short[argCount];
                for (int k = 0; k < argCount; k++) {
                    values[k] = Short.parseShort(params.elementAt(k).toString());
                }
                return values;
            }
            case 8:
            case 41:
            case 45:
            case 46:
            case 54:
            case 58: {
                byte id;
                // Actor reference by id, with 0 meaning no actor and giving null.
                if ((id = Byte.parseByte(params.elementAt(0).toString())) == 0) {
                    return null;
                }
                return GameScreen2.instance.game.getActor(id);
            }
            case 12:
                // {receiver, event code, sender, unused}. Update calls receiver.onEvent(code,
                // stepActor, element 2), so for a loaded line both the step actor and element 2
                // are the line's own actor; sequences built in code leave element 2 null.
                return new Object[]{GameScreen2.instance.game.getActor(Byte.parseByte(params.elementAt(0).toString())),
                        new Byte(Byte.parseByte(params.elementAt(1).toString())), actor, null};
            case 44:
                // {target actor, strike frame, finish frame}, read by case 44 on its first tick.
                return new Object[]{GameScreen2.instance.game.getActor(Byte.parseByte(params.elementAt(0).toString())),
                        new Byte(Byte.parseByte(params.elementAt(1).toString())), new Byte(Byte.parseByte(params.elementAt(2).toString()))};
            case 32:
                // {message text built from tutorialText at the given index, message kind}, shown
                // by case 32 until the player confirms or skips.
                return new Object[]{new String(GameScreen2.tutorialText[Byte.parseByte(params.elementAt(0).toString())]),
                        new Byte(Byte.parseByte(params.elementAt(1).toString()))};
            case 13:
            case 22:
            case 23:
            case 33:
            case 36:
            case 52:
            case 73:
                // A single byte argument, such as a layer, weapon, phase, letterbox state or
                // marker kind.
                return new Byte(Byte.parseByte(params.elementAt(0).toString()));
            case 14:
                // Tick count for the wait step; Integer rather than Byte so waits longer than 127
                // ticks fit.
                return new Integer(Integer.parseInt(params.elementAt(0).toString()));
            case 21:
            case 28:
            case 30:
            case 49:
            case 51:
                // A single short, such as health, zone index or ladder index.
                return new Short(Short.parseShort(params.elementAt(0).toString()));
            case 60: {
                // Two optional actors, each id 0 giving null; case 60 uses the first as a position
                // anchor and the presence of the second as the pinned flag.
                Actor[] targets = new Actor[2];
                byte firstId = Byte.parseByte(params.elementAt(0).toString());
                targets[0] = firstId == 0 ? null : GameScreen2.instance.game.getActor(firstId);
                byte secondId = Byte.parseByte(params.elementAt(1).toString());
                targets[1] = secondId == 0 ? null : GameScreen2.instance.game.getActor(secondId);
                return targets;
            }
            default:
                // Opcodes that take no argument, or whose argument is only ever built in code, get
                // null. For opcodes 9 and 34 a file line therefore installs null scripts.
                return null;
        }
    }

    /**
     * Used for every child sequence built in update: keepsInput false and kind -1, except where a
     * caller passes its own values.
     */
    ScriptRunner(Actor[] actors, byte[] opcodes, Object[] args, boolean[] waits) {
        this(actors, opcodes, args, waits, false, (byte) -1);
    }

    /**
     * keepsInput goes to the Script constructor; scriptKind is a Script field set here directly,
     * and case 61 later changes it for the running sequence.
     */
    ScriptRunner(Actor[] actors, byte[] opcodes, Object[] args, boolean[] waits, boolean keepsInput, byte scriptKind) {
        super(keepsInput);
        this.opcodes = opcodes;
        this.args = args;
        this.waits = waits;
        this.actors = actors;
        this.scriptKind = scriptKind;
    }

    /**
     * Must run before the first update. A new instance has first false by Java's defaults, so
     * without restart the first step would skip its one-time setup; for opcode 0 the frame would
     * never be set. Every builder below calls it right after construction.
     */
    public final void restart() {
        this.index = (byte) 0;
        this.first = true;
    }

    /**
     * Runs steps until one is not done. A step is done when its handler finishes in this call; the
     * index then advances and the loop runs the next step at once, so a run of instant steps
     * (flags, layers, positions, events) happens in a single call. A step that needs more time
     * makes the method return, and the same step resumes with first false on the next call.
     * Passing the last step calls finish(false).
     */
    protected final void update() {
        while (true) {
            Actor actor = this.actors[this.index];
            // With the wait flag set, a step does not start until its actor's current animation
            // has ended. The check applies only while first is still true, so it delays setup and
            // never pauses a step that has started. Example: a closing pose step with the flag set
            // lets the previous frame play to its end first.
            if (this.first && this.waits[this.index] && !actor.animationEnded) {
                return;
            }
            Object arg = this.args[this.index];
            boolean done = false;
            switch (this.opcodes[this.index]) {
                case 0: {
                    byte[] values = (byte[]) arg;
                    if (this.first) {
                        actor.setFrame(values[0]);
                        this.first = false;
                    }
                    // Completion rule, shared with opcode 10. The step ends when mode is -2 (right
                    // after the frame is set), when mode is -1 and the actor is still on values[0]
                    // with its animation ended, when mode is 0 or more and actor.tick equals it on
                    // that frame, or when the actor has left values[0] by other means. Example
                    // {28, -1}: set frame 28, then hold until its animation ends.
                    if (values[1] != -2 && (values[1] != -1 || actor.getFrame() != values[0] || !actor.animationEnded)
                            && (values[1] < 0 || actor.getFrame() != values[0] || values[1] != actor.tick) && actor.getFrame() == values[0]) {
                        break;
                    }
                    done = true;
                    break;
                }
                case 1:
                    // Flag opcodes 1 to 4, 15, 16, 18, 26 and 29 store arg != null. Built
                    // sequences rely on this by passing any object, often the fighter or this
                    // runner, for true and leaving the slot null for false.
                    actor.facingRight = arg != null;
                    done = true;
                    break;
                case 2:
                    actor.visible = arg != null;
                    done = true;
                    break;
                case 3:
                    actor.collides = arg != null;
                    done = true;
                    break;
                case 4:
                    actor.interactive = arg != null;
                    done = true;
                    break;
                case 5: {
                    short[] values = (short[]) arg;
                    // A third value overrides the frame passed to attachToZone; with two values
                    // the actor's current frame is used.
                    byte frame = values.length == 3 ? (byte) values[2] : actor.getFrame();
                    actor.attachToZone(values[0], values[1], frame);
                    done = true;
                    break;
                }
                case 6:
                    // Writes Short.MIN_VALUE into zoneIndex, the same value the ladder and death
                    // steps below write when they take an actor off a zone.
                    actor.zoneIndex = Short.MIN_VALUE;
                    done = true;
                    break;
                case 7: {
                    short[] target = (short[]) arg;
                    // Moves toward the target by setting the per-tick offsets, not the position;
                    // the position itself changes wherever xOffset and yOffset are applied. Steps
                    // default to the actor's current offsets; a four-element target replaces them
                    // on the first tick, and because they are written back to the actor they carry
                    // over to later ticks.
                    short dx = (short) (target[0] - actor.posX);
                    short dy = (short) (target[1] - actor.posY);
                    byte stepX = actor.xOffset;
                    byte stepY = actor.yOffset;
                    if (this.first) {
                        if (target.length == 4) {
                            stepX = (byte) target[2];
                            stepY = (byte) target[3];
                        }
                        this.first = false;
                    }
                    // Clamp: a step that would reach or pass the remaining distance becomes
                    // exactly that distance, so the last move lands on the point, and once the
                    // distance is 0 the clamp sets the step to 0 so the actor stops. Example: y
                    // step -4 with dy -2 becomes -2. A step of 0 disables its axis, as in {x, y -
                    // 21, 0, -4}, which only climbs.
                    if (stepX != 0 && (stepX < 0 ? stepX <= dx : stepX >= dx)) {
                        stepX = (byte) dx;
                    }
                    if (stepY != 0 && (stepY < 0 ? stepY <= dy : stepY >= dy)) {
                        stepY = (byte) dy;
                    }
                    actor.xOffset = stepX;
                    actor.yOffset = stepY;
                    // The step continues while any axis with a nonzero step still has distance
                    // left.
                    if (dx != 0 && stepX != 0 || dy != 0 && stepY != 0) {
                        break;
                    }
                    done = true;
                    break;
                }
                case 8: {
                    Actor target = (Actor) arg;
                    // For player and enemy types the gap is measured with the stand or crouch
                    // frame matching the current posture, not the frame being animated.
                    byte frame = actor.getFrame();
                    if (GameScreen2.isPlayerOrEnemy(actor.typeIndex)) {
                        CombatUnit fighter = (CombatUnit) actor;
                        frame = fighter.isCrouchingFrame(fighter.getFrame()) ? fighter.crouchFrame : fighter.standFrame;
                    }
                    // The current xOffset is the speed. When the gap is smaller than one step,
                    // posX is moved by the gap and the step ends; it also ends at once for speed 0
                    // or gap 0. The speed is zeroed on completion so the actor stops. Example:
                    // speed 4, gap 3 adds 3 to posX and finishes.
                    byte speed = actor.xOffset;
                    short gap = actor.getGapTo(target, frame, (short) speed);
                    short absSpeed = (short) Math.abs(speed);
                    short absGap = (short) Math.abs(gap);
                    boolean reached = false;
                    if (absSpeed > absGap) {
                        actor.posX += gap;
                        reached = true;
                    }
                    if (speed == 0 || gap == 0 || reached) {
                        speed = 0;
                        done = true;
                    }
                    actor.xOffset = speed;
                    break;
                }
                case 9:
                    actor.setScripts((Script[]) arg);
                    done = true;
                    break;
                case 10: {
                    byte[] values = (byte[]) arg;
                    if (this.first) {
                        CombatUnit fighter = (CombatUnit) actor;
                        // Pose index to the fighter's frame field: 0 stand, 1 crouch, 2 stand
                        // shot, 3 crouch shot, 4 step, 5 crouch step, 6 and 7 the stand and crouch
                        // shot-end frames. Builders below pass a 0 or 1 flag here to choose stand
                        // or crouch.
                        switch (values[0]) {
                            case 0:
                                this.savedFrame = fighter.standFrame;
                                break;
                            case 1:
                                this.savedFrame = fighter.crouchFrame;
                                break;
                            case 2:
                                this.savedFrame = fighter.standShotFrame;
                                break;
                            case 3:
                                this.savedFrame = fighter.crouchShotFrame;
                                break;
                            case 4:
                                this.savedFrame = fighter.stepFrame;
                                break;
                            case 5:
                                this.savedFrame = fighter.crouchStepFrame;
                                break;
                            case 6:
                                this.savedFrame = fighter.standShotEndFrame;
                                break;
                            case 7:
                                this.savedFrame = fighter.crouchShotEndFrame;
                                break;
                            default:
                                break;
                        }
                        fighter.setFrame(this.savedFrame);
                        this.first = false;
                    }
                    // Same completion rule as opcode 0, tested against savedFrame instead of the
                    // argument, since the argument only holds the pose index.
                    if (values[1] != -2 && (values[1] != -1 || actor.getFrame() != this.savedFrame || !actor.animationEnded)
                            && (values[1] < 0 || actor.getFrame() != this.savedFrame || values[1] != actor.tick) && actor.getFrame() == this.savedFrame) {
                        break;
                    }
                    done = true;
                    break;
                }
                case 11:
                    // Removes the step's actor from the game; later steps that name the same actor
                    // still hold the reference.
                    GameScreen2.instance.game.removeActor(actor);
                    done = true;
                    break;
                case 12: {
                    Object[] event = (Object[]) arg;
                    ((Actor) event[0]).onEvent(((Byte) event[1]).byteValue(), actor, event[2]);
                    done = true;
                    break;
                }
                case 13:
                    // A null argument restores previousLayer; otherwise the Byte is the new layer.
                    actor.setLayer(arg == null ? actor.previousLayer : ((Byte) arg).byteValue());
                    done = true;
                    break;
                case 14:
                    if (this.first) {
                        // A count of 0 completes at once. Otherwise the counter starts at 0 and
                        // the step ends on the call where it reaches the count, so a count of 10
                        // takes exactly 10 update calls, the first included.
                        this.waitTicks = ((Integer) arg).intValue();
                        if (this.waitTicks == 0) {
                            done = true;
                            break;
                        }
                        this.ticksWaited = 0;
                        this.first = false;
                    }
                    if (++this.ticksWaited == this.waitTicks) {
                        done = true;
                    }
                    break;
                case 15:
                    actor.gravity = arg != null;
                    done = true;
                    break;
                case 16:
                    actor.checkBorders = arg != null;
                    done = true;
                    break;
                case 17: {
                    short[] position = (short[]) arg;
                    actor.posX = position[0];
                    if (position.length > 1) {
                        actor.posY = position[1];
                    }
                    done = true;
                    break;
                }
                case 18:
                    actor.pinned = arg != null;
                    done = true;
                    break;
                case 19:
                    // Shake and vibration start together and the step completes in the same call.
                    GameScreen2.instance.game.startShake();
                    GameScreen2.vibrate();
                    done = true;
                    break;
                case 20:
                    if (this.first) {
                        GameScreen2.instance.game.setCameraTarget(actor);
                        this.first = false;
                    }
                    // After switching the camera once, the step holds until cameraSettled reports
                    // true, so following steps start only when the camera has arrived.
                    if (GameScreen2.instance.game.cameraSettled) {
                        done = true;
                    }
                    break;
                case 21:
                    ((CombatUnit) actor).setHealth(((Short) arg).shortValue());
                    done = true;
                    break;
                case 22:
                    ((CombatUnit) actor).setWeapon(((Byte) arg).byteValue());
                    done = true;
                    break;
                case 23: {
                    CombatUnit fighter = (CombatUnit) actor;
                    fighter.pinned = true;
                    // If the fighter is on frame 30 it is put back on its stand frame before the
                    // phase changes; the fighter stays pinned afterwards.
                    if (fighter.getFrame() == 30) {
                        fighter.setFrame(fighter.standFrame);
                    }
                    GameScreen2.phase = ((Byte) arg).byteValue();
                    done = true;
                    break;
                }
                case 24:
                    GameScreen2.instance.game.focusActor = actor;
                    done = true;
                    break;
                case 25: {
                    byte[] speed = (byte[]) arg;
                    actor.xOffset = speed[0];
                    actor.yOffset = speed[1];
                    done = true;
                    break;
                }
                case 26:
                    actor.scaled = arg != null;
                    done = true;
                    break;
                case 27:
                    actor.facingRight = !actor.facingRight;
                    done = true;
                    break;
                case 28:
                    actor.zoneIndex = ((Short) arg).shortValue();
                    done = true;
                    break;
                case 29:
                    actor.animationStopped = arg != null;
                    done = true;
                    break;
                case 30:
                    actor.ladderIndex = ((Short) arg).shortValue();
                    done = true;
                    break;
                case 31: {
                    CombatUnit fighter = (CombatUnit) actor;
                    short[] position = (short[]) arg;
                    // A player-controlled fighter throws only while ammo[3] is above 0 and spends
                    // one; any other fighter always throws.
                    if (fighter.playerControlled) {
                        if (fighter.ammo[3] > 0) {
                            Sprite.spawnGrenade(position[0], position[1], fighter.facingRight);
                            fighter.ammo[3]--;
                        }
                    } else {
                        Sprite.spawnGrenade(position[0], position[1], fighter.facingRight);
                    }
                    done = true;
                    break;
                }
                case 32: {
                    if (this.first) {
                        Object[] message = (Object[]) arg;
                        // The dialog is opened once; later ticks only poll input.
                        GameScreen2.instance.setDialog((String) message[0], ((Byte) message[1]).byteValue());
                        this.first = false;
                    }
                    GameScreen input;
                    if ((input = GameScreen2.screen).isConfirmPressed() || input.isFirePressed()) {
                        // Releasing keys 0, 15 and 2 clears their pressed state before the dialog
                        // closes, so a following step or the game loop does not read the same
                        // press again.
                        input.releaseKey(0);
                        input.releaseKey(15);
                        input.releaseKey(2);
                        GameScreen2.instance.setDialog(null, (byte) 0);
                        done = true;
                    }
                    // Skip also closes the dialog, checked separately, so either input ends the
                    // step on the same tick.
                    if (input.isSkipPressed()) {
                        GameScreen2.instance.setDialog(null, (byte) 0);
                        done = true;
                    }
                    break;
                }
                case 33:
                    GameScreen2.instance.game.setLetterbox(((Byte) arg).byteValue(), true);
                    done = true;
                    break;
                case 34:
                    if (this.first) {
                        // The scripts are installed once, then the step holds until the actor's
                        // getScript returns null, which makes the calling sequence wait for the
                        // actor's own script to end.
                        actor.setScripts((Script[]) arg);
                        this.first = false;
                    }
                    if (actor.getScript() == null) {
                        done = true;
                    }
                    break;
                case 35:
                    GameScreen2.instance.game.setCameraTarget(actor);
                    done = true;
                    break;
                case 36: {
                    Actor shooter = (CombatUnit) actor;
                    Byte kind = (Byte) arg;
                    // The marker spawns at the fighter's front edge: posX + width when facing
                    // right, posX when facing left.
                    Sprite.spawnMarker((short) (shooter.posX + (shooter.facingRight ? shooter.width : (short) 0)), shooter.posY, shooter.facingRight, kind.byteValue());
                    done = true;
                    break;
                }
                case 37:
                    Sprite.spawnExplosionAt(actor, (byte) -1);
                    // A non-null argument also removes the actor after its explosion is spawned.
                    if (arg != null) {
                        GameScreen2.instance.game.removeActor(actor);
                    }
                    done = true;
                    break;
                case 38:
                    // The burst spawns at the horizontal center, one third of the height below
                    // posY; the Boolean sets its direction.
                    Sprite.spawnBurst(actor.getCenterX(), (short) (actor.posY + actor.height / 3), ((Boolean) arg).booleanValue());
                    done = true;
                    break;
                case 39: {
                    CombatUnit fighter = (CombatUnit) actor;
                    byte frame = ((Byte) arg).byteValue();
                    // The bullet kind is weapon + 3. It spawns one pixel beyond the front of the
                    // given frame; facing left, it starts one pixel plus the bullet sprite's width
                    // left of posX. Vertically it sits at the bottom of the frame minus 54 minus
                    // half the bullet sprite's height. A casing spawns 7 pixels behind the muzzle
                    // with a random value below 4, and one round of the current weapon is spent.
                    byte kind = (byte) (fighter.weapon + 3);
                    short spawnX = (short) (fighter.posX
                            + (fighter.facingRight ? fighter.getFrameWidth(frame) + 1 : -GameScreen2.instance.game.getSpriteWidth((short) 600, (short) kind) - 1));
                    short spawnY = (short) (fighter.getY(frame) + fighter.getFrameHeight(frame) - 54
                            - (GameScreen2.instance.game.getSpriteHeight((short) 600, (short) kind) >> 1));
                    Sprite.spawnBullet(spawnX, spawnY, kind, fighter.facingRight, fighter.actorId);
                    Sprite.spawnShellCasing((short) (spawnX + (fighter.facingRight ? -7 : GameScreen2.instance.game.getSpriteWidth((short) 600, (short) kind) + 7)), spawnY, (byte) ResourceLoader.randomInt(4),
                            fighter.facingRight);
                    fighter.ammo[fighter.weapon]--;
                    done = true;
                    break;
                }
                case 40:
                    // Wound reaction built once. When values[1] is nonzero a burst facing away
                    // from the fighter comes first; then the wound frame values[0] plays to its
                    // end, and the fighter switches at once to crouch or stand, chosen by whether
                    // the wound frame counts as crouching.
                    if (this.first) {
                        CombatUnit fighter = (CombatUnit) actor;
                        byte[] values = (byte[]) arg;
                        byte frame = values[0];
                        byte next = fighter.isCrouchingFrame(frame) ? fighter.crouchFrame : fighter.standFrame;
                        if (values[1] != 0) {
                            this.subOpcodes = new byte[]{38, 0, 0};
                            this.subActors = GameScreen2.filledActors(fighter, 3);
                            this.subWaits = new boolean[3];
                            this.subArgs = new Object[3];
                            this.subArgs[0] = new Boolean(!fighter.facingRight);
                            this.subArgs[1] = new byte[]{frame, -1};
                            this.subArgs[2] = new byte[]{next, -2};
                        } else {
                            this.subOpcodes = new byte[]{0, 0};
                            this.subActors = GameScreen2.filledActors(fighter, 2);
                            this.subWaits = new boolean[2];
                            this.subArgs = new Object[2];
                            this.subArgs[0] = new byte[]{frame, -1};
                            this.subArgs[1] = new byte[]{next, -2};
                        }
                        this.subRunner = new ScriptRunner(this.subActors, this.subOpcodes, this.subArgs, this.subWaits);
                        this.subRunner.restart();
                        this.first = false;
                    }
                    break;
                case 41:
                    // Walks to the target and triggers it. Frame 30 is set, then a reach step with
                    // the fighter's current offsets as speed moves it so the frame-28 half width
                    // centers on the target. Frame 28 plays out, the target receives event 50 from
                    // the fighter, the target is pinned (the fighter object stands for true), and
                    // the fighter returns to pose 0.
                    if (this.first) {
                        Actor fighter = (CombatUnit) actor;
                        Actor target = (Actor) arg;
                        short halfWidth = (short) (fighter.getFrameWidth((byte) 28) >> 1);
                        this.subOpcodes = new byte[]{0, 7, 0, 12, 18, 10};
                        this.subArgs = new Object[6];
                        this.subWaits = new boolean[6];
                        this.subActors = new Actor[]{fighter, fighter, fighter, fighter, target, fighter};
                        this.subArgs[0] = new byte[]{30, -2};
                        this.subArgs[1] = new short[]{(short) (target.getCenterX() - halfWidth), fighter.posY};
                        this.subArgs[2] = new byte[]{28, -1};
                        this.subArgs[3] = new Object[]{target, new Byte((byte) 50), null};
                        this.subArgs[4] = fighter;
                        this.subArgs[5] = new byte[]{0, -2};
                        this.subRunner = new ScriptRunner(this.subActors, this.subOpcodes, this.subArgs, this.subWaits);
                        this.subRunner.restart();
                        this.first = false;
                    }
                    break;
                case 42:
                    // Single shot. The fire step runs first with the aim frame's geometry, then
                    // the aim frame and the recover frame each play to their end, and the fighter
                    // returns to its base frame at once. Every frame is the crouch variant when
                    // the current frame counts as crouching, otherwise the stand variant. Type 0,
                    // when it is the camera target, also gets camera align 1.
                    if (this.first) {
                        CombatUnit fighter = (CombatUnit) actor;
                        boolean attacking = fighter.isCrouchingFrame(fighter.getFrame());
                        if (fighter.typeIndex == 0 && fighter == GameScreen2.instance.game.getCameraTarget()) {
                            GameScreen2.instance.game.setCameraAlign((byte) 1);
                        }
                        byte aim = attacking ? fighter.crouchShotFrame : fighter.standShotFrame;
                        byte recover = attacking ? fighter.crouchShotEndFrame : fighter.standShotEndFrame;
                        byte back = attacking ? fighter.crouchFrame : fighter.standFrame;
                        this.subOpcodes = new byte[]{39, 0, 0, 0};
                        this.subArgs = new Object[4];
                        this.subWaits = new boolean[4];
                        this.subActors = GameScreen2.filledActors(fighter, 4);
                        this.subArgs[0] = new Byte(aim);
                        this.subArgs[1] = new byte[]{aim, -1};
                        this.subArgs[2] = new byte[]{recover, -1};
                        this.subArgs[3] = new byte[]{back, -2};
                        this.subRunner = new ScriptRunner(this.subActors, this.subOpcodes, this.subArgs, this.subWaits);
                        this.subRunner.restart();
                        this.first = false;
                    }
                    break;
                case 43:
                    // Grenade throw. The throw point is one pixel past the front of the stand shot
                    // frame, or one pixel plus the grenade sprite's width behind it when facing
                    // left. The stand shot pose holds until tick 6, the throw step spawns the
                    // grenade there, and the final pose-0 step has its wait flag set so the throw
                    // animation ends before the fighter resets.
                    if (this.first) {
                        CombatUnit fighter;
                        if ((fighter = (CombatUnit) actor) == GameScreen2.instance.game.getCameraTarget()) {
                            GameScreen2.instance.game.setCameraAlign((byte) 1);
                        }
                        short throwX = (short) (fighter.getX(fighter.standShotFrame)
                                + (fighter.facingRight ? fighter.getFrameWidth(fighter.standShotFrame) + 1 : -GameScreen2.instance.game.getSpriteWidth((short) 9, (short) 0) - 1));
                        short throwY = fighter.getY(fighter.standShotFrame);
                        this.subActors = GameScreen2.filledActors(fighter, 3);
                        this.subOpcodes = new byte[]{10, 31, 10};
                        this.subArgs = new Object[3];
                        this.subWaits = new boolean[3];
                        this.subArgs[0] = new byte[]{2, 6};
                        this.subArgs[1] = new short[]{throwX, throwY};
                        this.subArgs[2] = new byte[]{0, -2};
                        this.subWaits[2] = true;
                        this.subRunner = new ScriptRunner(this.subActors, this.subOpcodes, this.subArgs, this.subWaits);
                        this.subRunner.restart();
                        this.first = false;
                    }
                    break;
                case 44:
                    if (this.first) {
                        CombatUnit fighter = (CombatUnit) actor;
                        Object[] params = (Object[]) arg;
                        Actor target = (CombatUnit) params[0];
                        byte frame = ((Byte) params[1]).byteValue();
                        byte finishFrame = ((Byte) params[2]).byteValue();
                        short destX = fighter.getX(frame);
                        // For a player-controlled fighter, frame 59 only turns it toward the
                        // target. Other frames clamp destX so the fighter stays at most three
                        // quarters of a frame width from the target's frame-66 position: from the
                        // right no further right than targetX plus three quarters of the target's
                        // width, from the left no further left than targetX minus three quarters
                        // of its own width. Example: targetX 200, target width 40 gives limit 230,
                        // so a destX of 250 becomes 230.
                        if (fighter.playerControlled) {
                            if (frame == 59) {
                                fighter.facingRight = target.getCenterX() > fighter.getCenterX();
                            } else {
                                short targetX = target.getX((byte) 66);
                                int targetReach = (target.getFrameWidth((byte) 66) >> 2) * 3;
                                int ownReach = (fighter.getFrameWidth(frame) >> 2) * 3;
                                if (fighter.getCenterX() > target.getCenterX()) {
                                    int limit = targetX + targetReach;
                                    destX = (short) (limit < destX ? limit : (int) destX);
                                } else {
                                    int limit = targetX - ownReach;
                                    destX = (short) (limit > destX ? limit : (int) destX);
                                }
                            }
                        }
                        byte targetLayer = target.layer;
                        byte ownLayer = fighter.layer;
                        // The two layer steps give the fighter the higher of the two layers and
                        // the target the lower, so the fighter draws above the target during the
                        // strike. The fighter then goes to stand, plays the strike frame, moves to
                        // destX, and the finish frame waits for the strike animation to end.
                        boolean targetAbove = targetLayer > ownLayer;
                        this.subOpcodes = new byte[]{13, 13, 0, 0, 17, 0};
                        this.subActors = new Actor[]{fighter, target, fighter, fighter, fighter, fighter};
                        this.subWaits = new boolean[6];
                        this.subArgs = new Object[6];
                        this.subArgs[0] = new Byte(targetAbove ? targetLayer : ownLayer);
                        this.subArgs[1] = new Byte(targetAbove ? ownLayer : targetLayer);
                        this.subArgs[2] = new byte[]{fighter.standFrame, -2};
                        this.subArgs[3] = new byte[]{frame, -2};
                        this.subArgs[4] = new short[]{destX};
                        this.subArgs[5] = new byte[]{finishFrame, -2};
                        this.subWaits[5] = true;
                        this.subRunner = new ScriptRunner(this.subActors, this.subOpcodes, this.subArgs, this.subWaits);
                        this.subRunner.restart();
                        this.first = false;
                    }
                    break;
                case 45:
                    // Reaction to a grenade. The fighter searches nearby actors within 150 in its
                    // facing direction with findByType, resuming after the previous hit each time,
                    // and accepts the first one standing on the other side of the grenade as a
                    // partner. The loop condition calls findByType before testing partner, so one
                    // further search runs after a partner is found, but the accepted partner is
                    // kept.
                    if (this.first) {
                        Actor grenade = (Sprite) arg;
                        CombatUnit fighter = (CombatUnit) actor;
                        Actor[] nearby = fighter.findNearby((short) 150, fighter.facingRight);
                        CombatUnit partner = null;
                        byte found = -1;
                        while ((found = GameScreen2.findByType(nearby, (short) 10, (short) 13, (short) (found + 1))) >= 0 && partner == null) {
                            // only a partner on the other side of the grenade can take it
                            if (((partner = (CombatUnit) nearby[found]).posX > grenade.posX) == (fighter.posX > grenade.posX)) {
                                partner = null;
                            }
                        }
                        // Target x beside the grenade on the fighter's side: when the grenade's
                        // center is right of the fighter's, the fighter's right edge is placed at
                        // the grenade's left edge; otherwise its left edge is placed at the
                        // grenade's right edge.
                        short destX = (short) (grenade.posX + (grenade.getCenterX() > fighter.getCenterX() ? -fighter.getFrameWidth(fighter.standFrame) : (int) grenade.width));
                        // Without a partner the fighter moves next to the grenade and plays frame
                        // 24. With one, the partner's health is set to 0 at build time; the
                        // partner is pinned, the fighter plays frame 23 until its first hit tick,
                        // the partner gets a death script falling away from the fighter, and the
                        // fighter resets with its wait flag set.
                        if (partner == null) {
                            this.subOpcodes = new byte[]{10, 17, 0, 10};
                            this.subArgs = new Object[4];
                            this.subWaits = new boolean[4];
                            this.subActors = GameScreen2.filledActors(fighter, 4);
                            this.subArgs[0] = new byte[]{0, -2};
                            this.subArgs[1] = new short[]{destX};
                            this.subArgs[2] = new byte[]{24, -1};
                            this.subArgs[3] = new byte[]{0, -2};
                        } else {
                            partner.setHealth((short) 0);
                            this.subOpcodes = new byte[]{18, 10, 17, 0, 9, 10};
                            this.subArgs = new Object[6];
                            this.subWaits = new boolean[6];
                            this.subActors = new Actor[]{partner, fighter, fighter, fighter, partner, fighter};
                            this.subArgs[0] = partner;
                            this.subArgs[1] = new byte[]{0, -2};
                            this.subArgs[2] = new short[]{destX};
                            this.subArgs[3] = new byte[]{23, fighter.getHitTicks((byte) 23)[0]};
                            this.subArgs[4] = new Script[]{partner.buildDeath(partner.randomDeathFrame(), partner.getCenterX() > fighter.getCenterX(), true)};
                            this.subArgs[5] = new byte[]{0, -2};
                            this.subWaits[5] = true;
                        }
                        this.subRunner = new ScriptRunner(this.subActors, this.subOpcodes, this.subArgs, this.subWaits);
                        this.subRunner.restart();
                        this.first = false;
                    }
                    break;
                case 46:
                    // Lift ride. The fighter is pinned, loses collision and interaction, walks to
                    // the lift, climbs 21 pixels at 4 per tick, and the layers are rearranged. The
                    // near door opens, the platform shows, and fighter and platform get the same
                    // vertical speed as the lift while the lift travels to the other floor. Then
                    // speeds are cleared, the platform is hidden, the far door plays, layers are
                    // restored, the fighter steps out to exitY, reattaches to zone 6, and its
                    // flags are restored.
                    if (this.first) {
                        CombatUnit fighter = (CombatUnit) actor;
                        Sprite lift = (Sprite) arg;
                        short offset = (short) ((fighter.getFrameWidth(fighter.standFrame) >> 2) * 3);
                        short destX = (short) (lift.getCenterX() - offset);
                        short destY = fighter.getY(fighter.standFrame);
                        boolean rightSide;
                        int step;
                        Actor nearDoor;
                        Actor farDoor;
                        short floorY;
                        short exitY;
                        // lift.data[4] equal to 1 means travel with step +5 to the floor read at
                        // offset 2, using door 5 as near and door 6 as far; otherwise step -5 to
                        // the floor at offset 0 with the doors swapped. exitY moves the fighter's
                        // standing height by the difference between the two floors.
                        if (rightSide = lift.data[4] == 1) {
                            step = 5;
                            nearDoor = lift.getLinked(5);
                            farDoor = lift.getLinked(6);
                            floorY = lift.readShort(2);
                            exitY = (short) (destY + floorY - lift.readShort(0));
                        } else {
                            step = -5;
                            nearDoor = lift.getLinked(6);
                            farDoor = lift.getLinked(5);
                            floorY = lift.readShort(0);
                            exitY = (short) (destY + floorY - lift.readShort(2));
                        }
                        Actor handle = lift.getLinked(rightSide ? 8 : 9);
                        Actor cabin = lift.getLinked(7);
                        Actor platform;
                        (platform = lift.getLinked(10)).posX = (short) (lift.posX + 3);
                        platform.posY = (short) (lift.posY + 22);
                        // Layers are captured before the sequence runs, so the restore steps put
                        // back the values from build time rather than those at the end.
                        Byte liftLayer = new Byte(lift.layer);
                        Byte nearLayer = new Byte(nearDoor.layer);
                        Byte farLayer = new Byte(farDoor.layer);
                        Byte cabinLayer = new Byte(lift.getLinked(7).layer);
                        Byte fighterLayer = new Byte(fighter.layer);
                        Byte platformLayer = new Byte(platform.layer);
                        // The direction flag is flipped now, at build time, so the next ride goes
                        // the other way even if this sequence is interrupted.
                        lift.data[4] = rightSide ? (byte) 0 : (byte) 1;
                        // Step i below uses actor i, opcode i and argument i. The unset argument
                        // slots are intended nulls: step 1 clears collision, step 2 clears
                        // interaction, step 23 hides the platform, and step 37 unpins the handle.
                        this.subActors = new Actor[]{fighter, fighter, fighter, fighter, fighter, fighter, fighter, fighter, fighter, lift, nearDoor, farDoor, cabin, fighter, platform, nearDoor, fighter, platform, platform, fighter,
                                lift, fighter, platform, platform, farDoor, lift, nearDoor, farDoor, cabin, fighter, platform, fighter, fighter, fighter, fighter, farDoor, fighter, handle, fighter, fighter};
                        this.subOpcodes = new byte[]{18, 3, 4, 0, 7, 10, 0, 7, 10, 13, 13, 13, 13, 13, 13, 0, 1, 2, 25, 25, 7,
                                25, 25, 2, 0, 13, 13, 13, 13, 13, 13, 0, 7, 10, 5, 0, 4, 18, 3, 18};
                        this.subArgs = new Object[40];
                        this.subWaits = new boolean[40];
                        this.subArgs[0] = fighter;
                        this.subArgs[3] = new byte[]{30, -2};
                        this.subArgs[4] = new short[]{destX, destY};
                        this.subArgs[5] = new byte[]{0, -2};
                        this.subArgs[6] = new byte[]{20, -2};
                        // x step 0 leaves the horizontal position alone, so this reach only climbs
                        // 21 pixels at -4 per tick, the last move clamped to the remainder.
                        this.subArgs[7] = new short[]{destX, (short) (destY - 21), 0, -4};
                        this.subArgs[8] = new byte[]{0, -2};
                        this.subArgs[9] = new Byte((byte) 1);
                        this.subArgs[10] = new Byte((byte) 4);
                        this.subArgs[11] = new Byte((byte) 4);
                        this.subArgs[12] = new Byte((byte) 4);
                        this.subArgs[13] = new Byte((byte) 2);
                        this.subArgs[14] = new Byte((byte) 3);
                        this.subArgs[15] = new byte[]{1, -1};
                        this.subArgs[16] = fighter;
                        this.subArgs[17] = platform;
                        this.subArgs[18] = new byte[]{0, (byte) step};
                        this.subArgs[19] = new byte[]{0, (byte) step};
                        this.subArgs[20] = new short[]{lift.posX, floorY, 0, (short) step};
                        this.subArgs[21] = new byte[]{0, 0};
                        this.subArgs[22] = new byte[]{0, 0};
                        this.subArgs[24] = new byte[]{3, -1};
                        this.subArgs[25] = liftLayer;
                        this.subArgs[26] = nearLayer;
                        this.subArgs[27] = farLayer;
                        this.subArgs[28] = cabinLayer;
                        this.subArgs[29] = fighterLayer;
                        this.subArgs[30] = platformLayer;
                        this.subArgs[31] = new byte[]{19, -2};
                        this.subArgs[32] = new short[]{destX, exitY, 0, 4};
                        this.subArgs[33] = new byte[]{0, -2};
                        this.subArgs[34] = new short[]{6, Short.MIN_VALUE};
                        this.subArgs[35] = new byte[]{1, -2};
                        this.subArgs[36] = fighter;
                        this.subArgs[38] = fighter;
                        this.subRunner = new ScriptRunner(this.subActors, this.subOpcodes, this.subArgs, this.subWaits);
                        this.subRunner.restart();
                        this.first = false;
                    }
                    break;
                case 47:
                    // Hang from a ledge. fromLeft comes from which half of the zone the fighter is
                    // on; box holds top, left and right in its first three entries. Border checks
                    // are turned off, a turn or crouch frame plays, and the crouch pose is held.
                    // Then scaled is cleared, the fighter is placed at the hang point, frame 81
                    // plays out, the fighter moves to the edge and takes frame 80, and scaled is
                    // set true again. The child runs with kind 7.
                    if (this.first) {
                        CombatUnit fighter = (CombatUnit) actor;
                        boolean fromLeft = !actor.isPastZoneMid(actor.zoneIndex);
                        short[] box = GameScreen2.instance.game.collisionBoxes[actor.zoneIndex];
                        short top = box[0];
                        short left = box[1];
                        short right = box[2];
                        this.subOpcodes = new byte[]{16, 0, 10, 26, 17, 0, 17, 0, 26};
                        this.subArgs = new Object[9];
                        this.subWaits = new boolean[9];
                        this.subActors = GameScreen2.filledActors(fighter, 9);
                        // Frame 61 is used when the facing does not match the side being
                        // approached, otherwise the crouch frame.
                        this.subArgs[1] = new byte[]{fighter.facingRight != fromLeft ? (byte) 61 : fighter.crouchFrame, -1};
                        this.subArgs[2] = new byte[]{1, -2};
                        this.subArgs[4] = new short[]{(short) (fromLeft ? left - 28 : right - 32), (short) (top - 50)};
                        this.subArgs[5] = new byte[]{81, -1};
                        this.subArgs[6] = new short[]{(short) (fromLeft ? left - fighter.getFrameWidth((byte) 80) + 2 : (int) (short) (right - 2)),
                                (short) (top - 4)};
                        this.subArgs[7] = new byte[]{80, -2};
                        this.subArgs[8] = this;
                        this.subRunner = new ScriptRunner(this.subActors, this.subOpcodes, this.subArgs, this.subWaits, false, (byte) 7);
                        this.subRunner.restart();
                        this.first = false;
                    }
                    break;
                case 48:
                    // Climb up from hanging. The landing spot is the zone edge on the side past
                    // the middle. If a platform overlaps a standing fighter there, the fighter
                    // lands crouched, and the flag also selects pose 1 (crouch) instead of 0.
                    // Sequence: scaled off, hang position, frame 79 to its end, landing pose,
                    // landing position using the chosen frame's size, scaled on, attach to zone
                    // with first value 6, borders on. The child runs with kind 8.
                    if (this.first) {
                        CombatUnit fighter = (CombatUnit) actor;
                        boolean pastMid = fighter.isPastZoneMid(fighter.zoneIndex);
                        short[] box = GameScreen2.instance.game.collisionBoxes[actor.zoneIndex];
                        short top = box[0];
                        short left = box[1];
                        short right = box[2];
                        int landX = pastMid ? right - fighter.getFrameWidth(fighter.standFrame) : (int) left;
                        boolean blocked = GameScreen2.instance.game.hitsPlatform((short) landX, (short) (top - fighter.getFrameHeight(fighter.standFrame)),
                                fighter.getFrameWidth(fighter.standFrame), fighter.getFrameHeight(fighter.standFrame));
                        byte landFrame = blocked ? fighter.crouchFrame : fighter.standFrame;
                        int blockedFlag = blocked ? 1 : 0;
                        this.subOpcodes = new byte[]{26, 17, 0, 10, 17, 26, 5, 16};
                        this.subWaits = new boolean[8];
                        this.subActors = GameScreen2.filledActors(fighter, 8);
                        this.subArgs = new Object[8];
                        this.subArgs[1] = new short[]{(short) (pastMid ? right - 32 : left - 28), (short) (top - 50)};
                        this.subArgs[2] = new byte[]{79, -1};
                        this.subArgs[3] = new byte[]{(byte) blockedFlag, -2};
                        this.subArgs[4] = new short[]{(short) (pastMid ? right - fighter.getFrameWidth(landFrame) : (int) left), (short) (top - fighter.getFrameHeight(landFrame))};
                        this.subArgs[5] = this;
                        this.subArgs[6] = new short[]{6, actor.zoneIndex};
                        this.subArgs[7] = this;
                        this.subRunner = new ScriptRunner(this.subActors, this.subOpcodes, this.subArgs, this.subWaits, false, (byte) 8);
                        this.subRunner.restart();
                        this.first = false;
                    }
                    break;
                case 49:
                    // Mount a ladder. Border checks go off, a start frame is set, scaled is
                    // cleared, and the fighter walks with its current offsets to enterX at a start
                    // height derived from the zone top. The ladder index is stored, zoneIndex is
                    // set to Short.MIN_VALUE, the entry frame plays from a height above the zone
                    // top, and the fighter is placed on the ladder line at endY on frame 93 with
                    // its animation stopped.
                    if (this.first) {
                        CombatUnit fighter = (CombatUnit) actor;
                        short ladder = ((Short) arg).shortValue();
                        short[] ladderBox = GameScreen2.instance.game.ladders[ladder];
                        short climbX = (short) (ladderBox[0] - (fighter.getFrameWidth((byte) 93) >> 1));
                        short startY = (short) (GameScreen2.instance.game.collisionBoxes[fighter.zoneIndex][0] - fighter.getFrameWidth(fighter.crouchFrame));
                        short endY;
                        int enterFrame;
                        short enterHeight;
                        byte startFrame;
                        short enterX;
                        // When the fighter's zone equals ladder entry 3, the target height is
                        // ladder entry 1 with entry frame 91 and a fixed entry height of 54.
                        // Otherwise the height is ladder entry 2 minus the frame-93 height, with
                        // entry frame 94 and that frame's own height.
                        if (fighter.zoneIndex == ladderBox[3]) {
                            endY = ladderBox[1];
                            enterFrame = 91;
                            enterHeight = 54;
                            startFrame = fighter.crouchStepFrame;
                            enterX = (short) (ladderBox[0] - (fighter.getFrameWidth((byte) 93) >> 1));
                        } else {
                            endY = (short) (ladderBox[2] - fighter.getFrameHeight((byte) 93));
                            enterFrame = 94;
                            enterHeight = fighter.getFrameHeight((byte) 94);
                            startFrame = 30;
                            enterX = climbX;
                        }
                        this.subOpcodes = new byte[]{16, 0, 26, 7, 30, 28, 17, 0, 17, 0, 29};
                        this.subArgs = new Object[11];
                        this.subWaits = new boolean[11];
                        this.subActors = GameScreen2.filledActors(fighter, 11);
                        this.subArgs[1] = new byte[]{startFrame, -2};
                        this.subArgs[3] = new short[]{enterX, startY};
                        this.subArgs[4] = new Short(ladder);
                        this.subArgs[5] = new Short(Short.MIN_VALUE);
                        this.subArgs[6] = new short[]{enterX, (short) (GameScreen2.instance.game.collisionBoxes[fighter.zoneIndex][0] - enterHeight)};
                        this.subArgs[7] = new byte[]{(byte) enterFrame, -1};
                        this.subArgs[8] = new short[]{climbX, endY};
                        this.subArgs[9] = new byte[]{93, -2};
                        this.subArgs[10] = fighter;
                        this.subRunner = new ScriptRunner(this.subActors, this.subOpcodes, this.subArgs, this.subWaits);
                        this.subRunner.restart();
                        this.first = false;
                    }
                    break;
                case 50:
                    // Leave a ladder. Below the ladder's middle the fighter exits to the zone in
                    // ladder entry 4 with frame 95 and that frame's height; otherwise to the zone
                    // in entry 3 with frame 92 and a fixed height of 54. The animation is
                    // restarted, the fighter is placed at the exit height, the exit frame plays
                    // out, pose 0 is set, and attachToZone gets Short.MAX_VALUE, the exit zone and
                    // the stand frame, followed by borders and scaled set true.
                    if (this.first) {
                        CombatUnit fighter = (CombatUnit) actor;
                        short[] ladderBox = GameScreen2.instance.game.ladders[fighter.ladderIndex];
                        int exitFrame;
                        short exitZone;
                        short exitY;
                        if (fighter.isBelowLadderMiddle()) {
                            exitFrame = 95;
                            exitZone = ladderBox[4];
                            exitY = (short) (GameScreen2.instance.game.collisionBoxes[exitZone][0] - fighter.getFrameHeight((byte) 95));
                        } else {
                            exitFrame = 92;
                            exitZone = ladderBox[3];
                            exitY = (short) (GameScreen2.instance.game.collisionBoxes[exitZone][0] - 54);
                        }
                        this.subOpcodes = new byte[]{29, 17, 0, 10, 5, 16, 26};
                        this.subArgs = new Object[7];
                        this.subWaits = new boolean[7];
                        this.subActors = GameScreen2.filledActors(fighter, 7);
                        this.subArgs[1] = new short[]{fighter.posX, exitY};
                        this.subArgs[2] = new byte[]{(byte) exitFrame, -1};
                        this.subArgs[3] = new byte[]{0, -2};
                        this.subArgs[4] = new short[]{Short.MAX_VALUE, exitZone, (short) fighter.standFrame};
                        this.subArgs[5] = fighter;
                        this.subArgs[6] = fighter;
                        this.subRunner = new ScriptRunner(this.subActors, this.subOpcodes, this.subArgs, this.subWaits);
                        this.subRunner.restart();
                        this.first = false;
                    }
                    break;
                case 51:
                    // Catch a ladder in a jump. Motion offsets are cleared at once, then scaled
                    // off, frame 93, x centered on the ladder line with y kept, borders off,
                    // ladder index stored, and the animation stopped.
                    if (this.first) {
                        Actor fighter = (CombatUnit) actor;
                        short ladder = ((Short) arg).shortValue();
                        short[] ladderBox = GameScreen2.instance.game.ladders[ladder];
                        fighter.xOffset = 0;
                        fighter.yOffset = 0;
                        this.subOpcodes = new byte[]{26, 0, 17, 16, 30, 29};
                        this.subArgs = new Object[6];
                        this.subWaits = new boolean[6];
                        this.subActors = GameScreen2.filledActors(fighter, 6);
                        this.subArgs[1] = new byte[]{93, -2};
                        this.subArgs[2] = new short[]{(short) (ladderBox[0] - (fighter.getFrameWidth((byte) 93) >> 1)), fighter.posY};
                        this.subArgs[4] = new Short(ladder);
                        this.subArgs[5] = fighter;
                        this.subRunner = new ScriptRunner(this.subActors, this.subOpcodes, this.subArgs, this.subWaits);
                        this.subRunner.restart();
                        this.first = false;
                    }
                    break;
                case 52:
                    // Drop off a ladder. Offsets are cleared, then the ladder index is replaced,
                    // the given frame is set, borders go on, the animation resumes and scaled is
                    // set true.
                    if (this.first) {
                        Actor fighter = (CombatUnit) actor;
                        byte frame = ((Byte) arg).byteValue();
                        fighter.xOffset = 0;
                        fighter.yOffset = 0;
                        this.subOpcodes = new byte[]{30, 0, 16, 29, 26};
                        this.subArgs = new Object[5];
                        this.subWaits = new boolean[5];
                        this.subActors = GameScreen2.filledActors(fighter, 5);
                        // The index is stored as -index - 1, so ladder 3 becomes -4 and ladder 0
                        // becomes -1; the value stays negative and -(-4) - 1 recovers 3.
                        this.subArgs[0] = new Short((short) (-fighter.ladderIndex - 1));
                        this.subArgs[1] = new byte[]{frame, -2};
                        this.subArgs[2] = fighter;
                        this.subArgs[4] = fighter;
                        this.subRunner = new ScriptRunner(this.subActors, this.subOpcodes, this.subArgs, this.subWaits);
                        this.subRunner.restart();
                        this.first = false;
                    }
                    break;
                case 53:
                    // Climb up after a jump, built like the hanging climb-up but with frame 97, a
                    // hang height of top - 40, and a landing position always sized by the stand
                    // frame, while the crouch or stand pose still follows the platform check. It
                    // ends with scaled on, attach to zone with first value 6, and borders on.
                    if (this.first) {
                        CombatUnit fighter = (CombatUnit) actor;
                        boolean pastMid = fighter.isPastZoneMid(fighter.zoneIndex);
                        short[] box = GameScreen2.instance.game.collisionBoxes[actor.zoneIndex];
                        short top = box[0];
                        short left = box[1];
                        short right = box[2];
                        int landX = pastMid ? right - fighter.getFrameWidth(fighter.standFrame) : (int) left;
                        boolean blocked = GameScreen2.instance.game.hitsPlatform((short) landX, (short) (top - fighter.getFrameHeight(fighter.standFrame)),
                                fighter.getFrameWidth(fighter.standFrame), fighter.getFrameHeight(fighter.standFrame));
                        int blockedFlag = blocked ? 1 : 0;
                        this.subOpcodes = new byte[]{26, 17, 0, 17, 10, 26, 5, 16};
                        this.subArgs = new Object[8];
                        this.subWaits = new boolean[8];
                        this.subActors = GameScreen2.filledActors(fighter, 8);
                        this.subArgs[1] = new short[]{(short) (pastMid ? right - 32 : left - 28), (short) (top - 40)};
                        this.subArgs[2] = new byte[]{97, -1};
                        this.subArgs[3] = new short[]{(short) (pastMid ? right - fighter.getFrameWidth(fighter.standFrame) : (int) left), (short) (top - fighter.getFrameHeight(fighter.standFrame))};
                        this.subArgs[4] = new byte[]{(byte) blockedFlag, -2};
                        this.subArgs[5] = this;
                        this.subArgs[6] = new short[]{6, actor.zoneIndex};
                        this.subArgs[7] = this;
                        this.subRunner = new ScriptRunner(this.subActors, this.subOpcodes, this.subArgs, this.subWaits);
                        this.subRunner.restart();
                        this.first = false;
                    }
                    break;
                case 54:
                    // Summons the lift for the player actor from game.playerActor, not the step's
                    // actor. The player is pinned, the letterbox goes to 1 and the camera moves to
                    // the lift. The far door replays its current state, the layers are rearranged,
                    // and the platform is shown and moved with the lift to its destination floor.
                    // The platform is hidden, layers are restored, the near door takes frame 3,
                    // and the camera, letterbox and pin are returned to the player.
                    if (this.first) {
                        Actor player = (CombatUnit) GameScreen2.instance.game.playerActor;
                        Sprite lift = (Sprite) arg;
                        boolean rightSide = lift.data[4] == 1;
                        Actor platform = lift.getLinked(10);
                        int step;
                        Actor nearDoor;
                        Actor farDoor;
                        short floorY;
                        if (rightSide) {
                            step = 5;
                            nearDoor = lift.getLinked(6);
                            farDoor = lift.getLinked(5);
                            floorY = lift.readShort(2);
                        } else {
                            step = -5;
                            nearDoor = lift.getLinked(5);
                            farDoor = lift.getLinked(6);
                            floorY = lift.readShort(0);
                        }
                        Byte liftLayer = new Byte(lift.layer);
                        Byte nearLayer = new Byte(nearDoor.layer);
                        Byte farLayer = new Byte(farDoor.layer);
                        Byte cabinLayer = new Byte(lift.getLinked(7).layer);
                        Byte playerLayer = new Byte(player.layer);
                        Byte platformLayer = new Byte(platform.layer);
                        // The far door replays frame 0 if it is on 0 and frame 1 otherwise, each
                        // to its animation end; door roles are swapped compared with the ride
                        // sequence for the same direction flag.
                        int farState = farDoor.getFrame() == 0 ? 0 : 1;
                        platform.posX = (short) (lift.posX + 3);
                        platform.posY = (short) (lift.posY + 22);
                        lift.data[4] = rightSide ? (byte) 0 : (byte) 1;
                        this.subOpcodes = new byte[]{18, 33, 20, 0, 13, 13, 13, 13, 13, 13, 2, 25, 7, 25, 2, 13, 13, 13, 13,
                                13, 13, 0, 20, 33, 18};
                        this.subArgs = new Object[25];
                        this.subWaits = new boolean[25];
                        // Null actors appear only on the letterbox step, which ignores its actor.
                        // The final step passes no argument, so it unpins the player.
                        this.subActors = new Actor[]{player, null, lift, farDoor, lift, nearDoor, farDoor, lift.getLinked(7), player, platform, platform, platform, lift, platform, platform, lift, nearDoor,
                                farDoor, lift.getLinked(7), player, platform, nearDoor, player, player, player};
                        this.subArgs[0] = player;
                        this.subArgs[1] = new Byte((byte) 1);
                        this.subArgs[3] = new byte[]{(byte) farState, -1};
                        this.subArgs[4] = new Byte((byte) 1);
                        this.subArgs[5] = new Byte((byte) 5);
                        this.subArgs[6] = new Byte((byte) 5);
                        this.subArgs[7] = new Byte((byte) 4);
                        this.subArgs[8] = new Byte((byte) 6);
                        this.subArgs[9] = new Byte((byte) 3);
                        this.subArgs[10] = platform;
                        this.subArgs[11] = new byte[]{0, (byte) step};
                        this.subArgs[12] = new short[]{lift.posX, floorY, 0, (short) step};
                        this.subArgs[13] = new byte[]{0, 0};
                        this.subArgs[15] = liftLayer;
                        this.subArgs[16] = nearLayer;
                        this.subArgs[17] = farLayer;
                        this.subArgs[18] = cabinLayer;
                        this.subArgs[19] = playerLayer;
                        this.subArgs[20] = platformLayer;
                        this.subArgs[21] = new byte[]{3, -2};
                        this.subArgs[23] = new Byte((byte) 0);
                        this.subRunner = new ScriptRunner(this.subActors, this.subOpcodes, this.subArgs, this.subWaits);
                        this.subRunner.restart();
                        this.first = false;
                    }
                    break;
                case 55:
                    // Death. Health is set to 0 at once. A fighter on frame 79, 80 or 81 goes into
                    // recovery instead, and one on a ladder frame is dropped with frame 17, ladder
                    // and zone cleared and borders on; both cases finish in this call. Otherwise a
                    // child sequence pins the fighter, sets its layer, resumes animation, sets
                    // scaled, clears interaction, spawns bursts, plays the death frame and end
                    // frame to their ends, and removes the fighter.
                    if (this.first) {
                        CombatUnit fighter = (CombatUnit) actor;
                        byte[] values = (byte[]) arg;
                        fighter.setHealth((short) 0);
                        byte frame;
                        if ((frame = fighter.getFrame()) != 80 && frame != 81 && frame != 79) {
                            if (frame != 93 && frame != 25 && frame != 97 && frame != 93 && frame != 95 && frame != 92 && frame != 94 && frame != 91) {
                                byte deathFrame = values[0];
                                boolean fromRight = values[1] == 1;
                                // For death frames 11 and 13 the facing follows the hit side:
                                // frame 11 faces fromRight, frame 13 the opposite.
                                if (deathFrame == 11 || deathFrame == 13) {
                                    fighter.facingRight = deathFrame == 11 ? fromRight : !fromRight;
                                }
                                int endFrame = -1;
                                // For type 0 the phase becomes 3 and the placeholder actor's
                                // scripts are cleared. The end frame mapping differs by type: 13
                                // leads to 7 for type 0 but to 8 for others, and 12 leads to 8
                                // only for type 0. Any other death frame leaves endFrame at -1.
                                if (fighter.typeIndex == 0) {
                                    GameScreen2.phase = 3;
                                    GameScreen2.instance.game.placeholderActor.setScripts(null);
                                    switch (deathFrame) {
                                        case 11:
                                        case 13:
                                        case 14:
                                            endFrame = 7;
                                            break;
                                        case 12:
                                            endFrame = 8;
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    switch (deathFrame) {
                                        case 11:
                                        case 14:
                                            endFrame = 7;
                                            break;
                                        case 13:
                                            endFrame = 8;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // Type 0 is drawn on layer 100, others on layer 6.
                                int layer = fighter.typeIndex == 0 ? 100 : 6;
                                // values[2] equal to 0 gives two bursts, one each way; any other
                                // value adds a third burst facing away from the fighter.
                                if (values[2] == 0) {
                                    this.subOpcodes = new byte[]{18, 13, 29, 26, 4, 38, 38, 0, 0, 11};
                                    this.subActors = GameScreen2.filledActors(fighter, 10);
                                    this.subWaits = new boolean[10];
                                    this.subArgs = new Object[10];
                                    this.subArgs[0] = fighter;
                                    this.subArgs[1] = new Byte((byte) layer);
                                    this.subArgs[3] = fighter;
                                    this.subArgs[5] = new Boolean(fighter.facingRight);
                                    this.subArgs[6] = new Boolean(!fighter.facingRight);
                                    this.subArgs[7] = new byte[]{deathFrame, -1};
                                    this.subArgs[8] = new byte[]{(byte) endFrame, -1};
                                } else {
                                    this.subOpcodes = new byte[]{18, 13, 29, 26, 4, 38, 38, 38, 0, 0, 11};
                                    this.subActors = GameScreen2.filledActors(fighter, 11);
                                    this.subWaits = new boolean[11];
                                    this.subArgs = new Object[11];
                                    this.subArgs[0] = fighter;
                                    this.subArgs[1] = new Byte((byte) layer);
                                    this.subArgs[3] = fighter;
                                    this.subArgs[5] = new Boolean(fighter.facingRight);
                                    this.subArgs[6] = new Boolean(!fighter.facingRight);
                                    this.subArgs[7] = new Boolean(!fighter.facingRight);
                                    this.subArgs[8] = new byte[]{deathFrame, -1};
                                    this.subArgs[9] = new byte[]{(byte) endFrame, -1};
                                }
                                this.subRunner = new ScriptRunner(this.subActors, this.subOpcodes, this.subArgs, this.subWaits);
                                this.subRunner.restart();
                                this.first = false;
                                break;
                            }
                            fighter.setFrame((byte) 17);
                            fighter.ladderIndex = Short.MIN_VALUE;
                            fighter.zoneIndex = Short.MIN_VALUE;
                            fighter.checkBorders = true;
                            done = true;
                            break;
                        }
                        // The hanging frames hand over to enterRecovery with frame 17 and the
                        // current zone and side; no child sequence is built.
                        fighter.enterRecovery((byte) 17, fighter.zoneIndex, fighter.isPastZoneMid(fighter.zoneIndex), true);
                        done = true;
                    }
                    break;
                case 56:
                    // Turns off the scene's wobble effect, which the earthquake sequences below
                    // use as their last or middle step.
                    GameScene.setWobble(false);
                    done = true;
                    break;
                case 57:
                    // Reset sequence: scripts cleared (null), scaled off, pose 0, attach to the
                    // current zone with the stand frame's height, then scaled, borders and gravity
                    // on, and scaled set again.
                    if (this.first) {
                        CombatUnit fighter = (CombatUnit) actor;
                        this.subOpcodes = new byte[]{9, 26, 10, 5, 26, 16, 15, 26};
                        this.subArgs = new Object[8];
                        this.subWaits = new boolean[8];
                        this.subActors = GameScreen2.filledActors(fighter, 8);
                        this.subArgs[1] = null;
                        this.subArgs[2] = new byte[]{0, -2};
                        this.subArgs[3] = new short[]{fighter.getFrameHeight(fighter.standFrame), fighter.zoneIndex};
                        this.subArgs[4] = fighter;
                        this.subArgs[5] = fighter;
                        this.subArgs[6] = fighter;
                        this.subArgs[7] = fighter;
                        this.subRunner = new ScriptRunner(this.subActors, this.subOpcodes, this.subArgs, this.subWaits);
                        this.subRunner.restart();
                        this.first = false;
                    }
                    break;
                case 58:
                    // Lift call cutscene driven by the lift's data bytes: entry 0 counts stops,
                    // entries 1 and 2 are caller ids, and entries 3 and 4 are ids to remove, where
                    // 0 means the placeholder actor. With two or more stops the camera visits each
                    // caller, waits 10 ticks, sends it event 50 from the lift, and waits 15 more.
                    // It then returns to the fighter, lifts the letterbox, removes the listed
                    // actors, and the first caller sends event 51 to the lift.
                    if (this.first) {
                        CombatUnit fighter = (CombatUnit) actor;
                        Sprite lift = (Sprite) arg;
                        Actor caller = GameScreen2.instance.game.getActor(lift.data[1]);
                        byte stops = lift.data[0];
                        byte leadId = lift.data[3];
                        if (stops > 1) {
                            Actor secondCaller = GameScreen2.instance.game.getActor(lift.data[2]);
                            // An id of 0 substitutes the placeholder actor, so the removal step
                            // always has an actor to pass to removeActor.
                            Actor leadTarget = leadId == 0 ? GameScreen2.instance.game.placeholderActor : GameScreen2.instance.game.getActor(leadId);
                            byte followId;
                            Actor followTarget = (followId = lift.data[4]) == 0 ? GameScreen2.instance.game.placeholderActor : GameScreen2.instance.game.getActor(followId);
                            this.subActors = new Actor[]{null, caller, null, lift, null, secondCaller, null, lift, null, fighter, fighter, leadTarget, followTarget, caller};
                            this.subOpcodes = new byte[]{33, 20, 14, 12, 14, 20, 14, 12, 14, 20, 33, 11, 11, 12};
                            this.subArgs = new Object[14];
                            this.subWaits = new boolean[14];
                            this.subArgs[0] = new Byte((byte) 1);
                            this.subArgs[2] = new Integer(10);
                            this.subArgs[3] = new Object[]{caller, new Byte((byte) 50), null};
                            this.subArgs[4] = new Integer(15);
                            this.subArgs[5] = null;
                            this.subArgs[6] = new Integer(10);
                            this.subArgs[7] = new Object[]{secondCaller, new Byte((byte) 50), null};
                            this.subArgs[8] = new Integer(15);
                            this.subArgs[10] = new Byte((byte) 0);
                            this.subArgs[13] = new Object[]{lift, new Byte((byte) 51), null};
                        } else if (stops == 1) {
                            Actor leadTarget = leadId == 0 ? GameScreen2.instance.game.placeholderActor : GameScreen2.instance.game.getActor(leadId);
                            this.subActors = new Actor[]{null, caller, null, lift, null, fighter, fighter, leadTarget, caller};
                            this.subOpcodes = new byte[]{33, 20, 14, 12, 14, 20, 33, 11, 12};
                            this.subArgs = new Object[9];
                            this.subWaits = new boolean[9];
                            this.subArgs[0] = new Byte((byte) 1);
                            this.subArgs[2] = new Integer(10);
                            this.subArgs[3] = new Object[]{caller, new Byte((byte) 50), null};
                            this.subArgs[4] = new Integer(15);
                            this.subArgs[6] = new Byte((byte) 0);
                            this.subArgs[8] = new Object[]{lift, new Byte((byte) 51), null};
                        } else {
                            this.subActors = new Actor[]{caller};
                            this.subOpcodes = new byte[]{12};
                            this.subArgs = new Object[1];
                            this.subWaits = new boolean[1];
                            this.subArgs[0] = new Object[]{lift, new Byte((byte) 51), null};
                        }
                        this.subRunner = new ScriptRunner(this.subActors, this.subOpcodes, this.subArgs, this.subWaits);
                        this.subRunner.restart();
                        this.first = false;
                    }
                    break;
                case 59:
                    // Lift departure with a partner. The fighter faces the lift, walks to three
                    // quarters of its stand width left of the lift's center, and climbs in. Layers
                    // are set, the platform is shown, and platform, fighter and lift all get
                    // upward speed 5. After 6 ticks the camera goes to the partner, the target
                    // takes frame 1, and the partner runs a grab script and a move script, each
                    // waited on. The fighter then plays frame 63, everything speeds downward at
                    // 15, the letterbox returns to 0, and the phase becomes 1.
                    if (this.first) {
                        CombatUnit fighter = (CombatUnit) actor;
                        byte[] ids = (byte[]) arg;
                        Sprite lift = (Sprite) GameScreen2.instance.game.getActor(ids[0]);
                        Actor target = GameScreen2.instance.game.getActor(ids[1]);
                        CombatUnit partner = (CombatUnit) GameScreen2.instance.game.getActor(ids[2]);
                        fighter.facingRight = fighter.getCenterX() <= lift.getCenterX();
                        short offset = (short) ((fighter.getFrameWidth(fighter.standFrame) >> 2) * 3);
                        short destX = (short) (lift.getCenterX() - offset);
                        short destY = fighter.getY(fighter.standFrame);
                        Actor leftDoor = lift.getLinked(5);
                        Actor rightDoor = lift.getLinked(6);
                        Actor platform;
                        (platform = lift.getLinked(10)).posX = (short) (lift.posX + 3);
                        platform.posY = (short) (lift.posY + 22);
                        // The two null actors are a letterbox step and a wait. The partner's
                        // collision is cleared between its two scripts because its argument slot
                        // is left null.
                        this.subActors = new Actor[]{fighter, null, fighter, fighter, fighter, fighter, fighter, fighter, fighter, lift, rightDoor, leftDoor, lift.getLinked(7), fighter, platform, platform, platform, fighter,
                                lift, lift, partner, target, partner, partner, partner, fighter, null, fighter, lift, fighter, lift, platform, fighter, fighter, null, fighter};
                        this.subOpcodes = new byte[]{18, 33, 3, 0, 7, 10, 0, 7, 10, 13, 13, 13, 13, 13, 13, 2, 25, 25, 25, 14,
                                20, 0, 34, 3, 34, 35, 14, 0, 0, 25, 25, 25, 18, 14, 73, 23};
                        this.subArgs = new Object[36];
                        this.subWaits = new boolean[36];
                        this.subArgs[0] = fighter;
                        this.subArgs[1] = new Byte((byte) 1);
                        this.subArgs[3] = new byte[]{30, -2};
                        this.subArgs[4] = new short[]{destX, destY};
                        this.subArgs[5] = new byte[]{0, -2};
                        this.subArgs[6] = new byte[]{20, -2};
                        this.subArgs[7] = new short[]{destX, (short) (destY - 21), 0, -4};
                        this.subArgs[8] = new byte[]{0, -2};
                        this.subArgs[9] = new Byte((byte) 1);
                        this.subArgs[10] = new Byte((byte) 4);
                        this.subArgs[11] = new Byte((byte) 4);
                        this.subArgs[12] = new Byte((byte) 4);
                        this.subArgs[13] = new Byte((byte) 2);
                        this.subArgs[14] = new Byte((byte) 3);
                        this.subArgs[15] = platform;
                        this.subArgs[16] = new byte[]{0, -5};
                        this.subArgs[17] = new byte[]{0, -5};
                        this.subArgs[18] = new byte[]{0, -5};
                        this.subArgs[19] = new Integer(6);
                        this.subArgs[21] = new byte[]{1, -2};
                        this.subArgs[22] = new Script[]{partner.buildGrab(target)};
                        this.subArgs[24] = new Script[]{partner.buildMove((byte) 42, false, (byte) -1)};
                        this.subArgs[26] = new Integer(6);
                        this.subArgs[27] = new byte[]{63, -2};
                        this.subArgs[28] = new byte[]{1, -2};
                        this.subArgs[29] = new byte[]{0, 15};
                        this.subArgs[30] = new byte[]{0, 15};
                        this.subArgs[31] = new byte[]{0, 15};
                        this.subArgs[33] = new Integer(50);
                        this.subArgs[34] = new Byte((byte) 0);
                        this.subArgs[35] = new Byte((byte) 1);
                        this.subRunner = new ScriptRunner(this.subActors, this.subOpcodes, this.subArgs, this.subWaits);
                        this.subRunner.restart();
                        this.first = false;
                    }
                    break;
                case 60:
                    // Respawn near the player. Health is set from the fighter's reach field, pose
                    // 0 is set, and case 67 places the fighter at the anchor or its own position.
                    // Collision, interaction and visibility turn on, and after 2 ticks the pin
                    // flag follows the second target. With a null argument there is no anchor and
                    // the fighter ends unpinned.
                    if (this.first) {
                        CombatUnit fighter = (CombatUnit) actor;
                        Actor[] targets = (Actor[]) arg;
                        Actor anchor = targets != null && targets[0] != null ? targets[0] : null;
                        this.subActors = GameScreen2.filledActors(fighter, 8);
                        this.subOpcodes = new byte[]{21, 10, 67, 3, 4, 2, 14, 18};
                        this.subArgs = new Object[8];
                        this.subWaits = new boolean[8];
                        this.subArgs[0] = new Short(fighter.reach);
                        this.subArgs[1] = new byte[]{0, -2};
                        this.subArgs[2] = new Object[]{anchor, new short[]{fighter.getFrameHeight(fighter.standFrame), Short.MIN_VALUE, (short) fighter.standFrame}};
                        this.subArgs[3] = fighter;
                        this.subArgs[4] = fighter;
                        this.subArgs[5] = fighter;
                        this.subArgs[6] = new Integer(2);
                        this.subArgs[7] = targets != null ? targets[1] : null;
                        this.subRunner = new ScriptRunner(this.subActors, this.subOpcodes, this.subArgs, this.subWaits);
                        this.subRunner.restart();
                        this.first = false;
                    }
                    break;
                case 61:
                    // Tutorial messages. This runner's own scriptKind is set to 0, and a child
                    // with keepsInput true shows one message per pair of values, each waiting for
                    // confirm or skip. Example: {4, 1, 7, 0} gives two messages, texts 4 and 7,
                    // with kinds 1 and 0.
                    if (this.first) {
                        this.scriptKind = (byte) 0;
                        byte[] values = (byte[]) arg;
                        CombatUnit fighter = (CombatUnit) actor;
                        int length = values.length;
                        // Argument pairs: count is half the length, so an odd trailing value is
                        // ignored.
                        int count = length >> 1;
                        this.subActors = GameScreen2.filledActors(fighter, count);
                        this.subOpcodes = GameScreen2.filledBytes((byte) 32, count);
                        this.subArgs = new Object[count];
                        this.subWaits = new boolean[count];
                        // pairs of (tutorial text index, message kind)
                        byte slot = 0;
                        for (byte k = 0; k < length; k += 2) {
                            this.subArgs[slot++] = new Object[]{new String(GameScreen2.tutorialText[values[k]]), new Byte(values[k + 1])};
                        }
                        this.subRunner = new ScriptRunner(this.subActors, this.subOpcodes, this.subArgs, this.subWaits, true, (byte) -1);
                        this.subRunner.restart();
                        this.first = false;
                    }
                    break;
                case 62:
                    // Door unlock. Arguments are a lift id and a delay in ticks; the lift's data
                    // entry 0 is the door id. The fighter walks to the lift and plays frame 28.
                    // The camera goes to the door, and after the delay the lift gets event 50 from
                    // the door. After the same delay again the lift sends itself event 51, and the
                    // camera returns to the fighter without waiting.
                    if (this.first) {
                        Actor fighter = (CombatUnit) actor;
                        short[] values = (short[]) arg;
                        short halfWidth = (short) (fighter.getFrameWidth((byte) 28) >> 1);
                        Sprite lift = (Sprite) GameScreen2.instance.game.getActor((byte) values[0]);
                        Actor door = GameScreen2.instance.game.getActor(lift.data[0]);
                        this.subActors = new Actor[]{fighter, fighter, fighter, fighter, door, null, door, null, lift, fighter};
                        this.subOpcodes = new byte[]{0, 7, 0, 10, 20, 14, 12, 14, 12, 35};
                        this.subArgs = new Object[10];
                        this.subWaits = new boolean[10];
                        this.subArgs[0] = new byte[]{30, -2};
                        this.subArgs[1] = new short[]{(short) (lift.getCenterX() - halfWidth), fighter.posY};
                        this.subArgs[2] = new byte[]{28, -1};
                        this.subArgs[3] = new byte[]{0, -2};
                        this.subArgs[4] = null;
                        this.subArgs[5] = new Integer(values[1]);
                        this.subArgs[6] = new Object[]{lift, new Byte((byte) 50), null};
                        this.subArgs[7] = new Integer(values[1]);
                        this.subArgs[8] = new Object[]{lift, new Byte((byte) 51), null};
                        this.subArgs[9] = null;
                        this.subRunner = new ScriptRunner(this.subActors, this.subOpcodes, this.subArgs, this.subWaits);
                        this.subRunner.restart();
                        this.first = false;
                    }
                    break;
                case 64:
                    // Partner escorts the fighter to a door. The partner loses collision, the
                    // fighter is pinned and reset through opcode 57, the letterbox rises, and the
                    // camera follows the partner. The partner faces right and its move script runs
                    // to completion. The fighter is then unpinned, the letterbox drops, the
                    // fighter spawns marker kind 10, and the camera returns. After 4 ticks the
                    // door takes frame 1, and after 76 more the third actor explodes and is
                    // removed before the partner's collision returns.
                    if (this.first) {
                        CombatUnit fighter = (CombatUnit) actor;
                        byte[] ids = (byte[]) arg;
                        CombatUnit partner = (CombatUnit) GameScreen2.instance.game.getActor(ids[0]);
                        Actor door = GameScreen2.instance.game.getActor(ids[1]);
                        Actor exploding = GameScreen2.instance.game.getActor(ids[2]);
                        this.subActors = new Actor[]{partner, fighter, fighter, null, partner, partner, partner, fighter, null, fighter, fighter, null, door, null, exploding, partner};
                        this.subOpcodes = new byte[]{3, 18, 57, 33, 20, 1, 34, 18, 33, 36, 35, 14, 0, 14, 37, 3};
                        this.subArgs = new Object[16];
                        this.subWaits = new boolean[16];
                        this.subArgs[1] = fighter;
                        this.subArgs[3] = new Byte((byte) 1);
                        this.subArgs[5] = fighter;
                        this.subArgs[6] = new Script[]{partner.buildMove((byte) 42, false, (byte) -1)};
                        this.subArgs[8] = new Byte((byte) 0);
                        this.subArgs[9] = new Byte((byte) 10);
                        this.subArgs[11] = new Integer(4);
                        this.subArgs[12] = new byte[]{1, -2};
                        this.subArgs[13] = new Integer(76);
                        this.subArgs[14] = fighter;
                        this.subArgs[15] = fighter;
                        this.subRunner = new ScriptRunner(this.subActors, this.subOpcodes, this.subArgs, this.subWaits);
                        this.subRunner.restart();
                        this.first = false;
                    }
                    break;
                case 65:
                    // Shows a series of objects. The fighter is pinned and reset. For each of the
                    // first two ids, the camera goes to it, waits 5 ticks, and sets its frame 1 at
                    // once; then the camera returns to the fighter, which is unpinned. Every
                    // further id gets frame 1 after another 15 ticks with the camera left on the
                    // fighter. At least two ids are required.
                    if (this.first) {
                        CombatUnit fighter = (CombatUnit) actor;
                        byte[] ids = (byte[]) arg;
                        byte count = (byte) ids.length;
                        // Size: 10 fixed steps plus 2 per id beyond the second, parsed as ((count
                        // - 2) << 1) + 10. Example: 4 ids give 14 steps, with the extra pairs at
                        // 10 to 13.
                        byte total = (byte) ((count - 2 << 1) + 6 + 4);
                        this.subOpcodes = new byte[total];
                        this.subArgs = new Object[total];
                        this.subWaits = new boolean[total];
                        this.subActors = new Actor[total];
                        int slot = 0;
                        this.subOpcodes[0] = 18;
                        this.subActors[0] = fighter;
                        this.subArgs[0] = fighter;
                        slot++;
                        this.subOpcodes[1] = 57;
                        this.subActors[1] = fighter;
                        int k;
                        for (k = 0; k < 2; k++) {
                            Actor target = GameScreen2.instance.game.getActor(ids[k]);
                            slot++;
                            this.subOpcodes[slot] = 20;
                            this.subActors[slot] = target;
                            slot++;
                            this.subOpcodes[slot] = 14;
                            this.subArgs[slot] = new Integer(5);
                            slot++;
                            this.subOpcodes[slot] = 0;
                            this.subActors[slot] = target;
                            this.subArgs[slot] = new byte[]{1, -2};
                        }
                        slot++;
                        this.subOpcodes[8] = 35;
                        this.subActors[8] = fighter;
                        slot++;
                        this.subOpcodes[9] = 18;
                        this.subActors[9] = fighter;
                        for (; k < count; k++) {
                            slot++;
                            this.subOpcodes[slot] = 14;
                            this.subArgs[slot] = new Integer(15);
                            slot++;
                            this.subOpcodes[slot] = 0;
                            this.subActors[slot] = GameScreen2.instance.game.getActor(ids[k]);
                            this.subArgs[slot] = new byte[]{1, -2};
                        }
                        this.subRunner = new ScriptRunner(this.subActors, this.subOpcodes, this.subArgs, this.subWaits);
                        this.subRunner.restart();
                        this.first = false;
                    }
                    break;
                case 66:
                    // Burst fire. The Byte argument is the shot count, and each shot takes three
                    // steps: the aim frame plays out, the fire step runs, and pose 0 is set at
                    // once. Two closing steps play the recover frame to its end and then set the
                    // stand frame. Example: 2 shots give 2 + 2 * 3 = 8 steps.
                    if (this.first) {
                        CombatUnit fighter = (CombatUnit) actor;
                        int total = 2 + ((Byte) arg).byteValue() * 3;
                        byte aim = fighter.standShotFrame;
                        byte recover = fighter.standShotEndFrame;
                        byte back = fighter.standFrame;
                        this.subActors = GameScreen2.filledActors(fighter, total);
                        this.subOpcodes = new byte[total];
                        this.subArgs = new Object[total];
                        this.subWaits = new boolean[total];
                        for (int k = 0; k < total - 2; k += 3) {
                            this.subOpcodes[k] = 0;
                            this.subArgs[k] = new byte[]{aim, -1};
                            this.subOpcodes[k + 1] = 39;
                            this.subArgs[k + 1] = new Byte(aim);
                            this.subOpcodes[k + 2] = 10;
                            this.subArgs[k + 2] = new byte[]{0, -2};
                        }
                        this.subOpcodes[total - 2] = 0;
                        this.subArgs[total - 2] = new byte[]{recover, -1};
                        this.subOpcodes[total - 1] = 0;
                        this.subArgs[total - 1] = new byte[]{back, -2};
                        this.subRunner = new ScriptRunner(this.subActors, this.subOpcodes, this.subArgs, this.subWaits);
                        this.subRunner.restart();
                        this.first = false;
                    }
                    break;
                case 67: {
                    // Places the fighter next to the player when it can hit the player from its
                    // starting point. It starts at the anchor's position, or its own when the
                    // anchor is null. If canHit succeeds, x is set beside the player on the side
                    // the fighter is on; that side is computed after the move to the start point.
                    // attachToZone then gets the zone values; if it reports failure, the fighter
                    // returns to the start x and tries once more, whatever that second result.
                    Object[] params = (Object[]) arg;
                    Actor anchor = (Actor) params[0];
                    CombatUnit player = (CombatUnit) GameScreen2.instance.game.playerActor;
                    short[] zone = (short[]) params[1];
                    CombatUnit fighter = (CombatUnit) actor;
                    short startX = anchor != null ? anchor.posX : fighter.posX;
                    short startY = anchor != null ? anchor.posY : fighter.posY;
                    fighter.posX = startX;
                    fighter.posY = startY;
                    boolean canHit = fighter.canHit(player, fighter.standFrame);
                    short besideX = (short) (fighter.getCenterX() > player.getCenterX() ? player.posX + player.getFrameWidth(player.standFrame) : player.posX - fighter.getFrameWidth(fighter.standFrame));
                    byte frame = zone.length == 3 ? (byte) zone[2] : actor.getFrame();
                    fighter.posX = canHit ? besideX : startX;
                    if (!fighter.attachToZone(zone[0], zone[1], frame)) {
                        fighter.posX = startX;
                        fighter.attachToZone(zone[0], zone[1], frame);
                    }
                    done = true;
                    break;
                }
                case 68:
                    // Only runs when the fighter is on frame 93; otherwise the step completes
                    // immediately with no sequence. The sequence pins the fighter, stops its
                    // motion and animation, shows the falling object and places it one height
                    // above y 0, and follows it with the camera. It lowers it at speed 5, pauses,
                    // speeds it to 10, sets frame 2, shakes the screen, and returns the camera and
                    // control. After 70 more ticks it removes the hit and extra objects, then the
                    // falling one.
                    if (this.first) {
                        CombatUnit fighter;
                        if ((fighter = (CombatUnit) actor).getFrame() != 93) {
                            this.first = false;
                            done = true;
                            break;
                        }
                        byte[] ids = (byte[]) arg;
                        Actor fallingObject = GameScreen2.instance.game.getActor(ids[0]);
                        Actor hitObject = GameScreen2.instance.game.getActor(ids[1]);
                        Actor extraObject = GameScreen2.instance.game.getActor(ids[2]);
                        this.subOpcodes = new byte[]{18, 25, 29, 2, 33, 17, 20, 25, 14, 25, 14, 25, 14, 0, 19, 14, 18, 33, 35,
                                3, 14, 11, 11, 25, 14, 11};
                        this.subArgs = new Object[26];
                        this.subWaits = new boolean[26];
                        this.subActors = new Actor[]{fighter, fighter, fighter, fallingObject, null, fallingObject, fallingObject, fallingObject, null, fallingObject, null, fallingObject, null, fallingObject, null, null, fighter,
                                null, fighter, hitObject, null, hitObject, extraObject, fallingObject, null, fallingObject};
                        this.subArgs[0] = fighter;
                        this.subArgs[1] = new byte[]{0, 0};
                        this.subArgs[2] = fighter;
                        this.subArgs[3] = fighter;
                        this.subArgs[4] = new Byte((byte) 1);
                        this.subArgs[5] = new short[]{fallingObject.posX, (short) -fallingObject.height};
                        this.subArgs[7] = new byte[]{0, 5};
                        this.subArgs[8] = new Integer(20);
                        this.subArgs[9] = new byte[]{0, 0};
                        this.subArgs[10] = new Integer(10);
                        this.subArgs[11] = new byte[]{0, 10};
                        this.subArgs[12] = new Integer(3);
                        this.subArgs[13] = new byte[]{2, -2};
                        this.subArgs[15] = new Integer(20);
                        this.subArgs[17] = new Byte((byte) 0);
                        this.subArgs[19] = fighter;
                        this.subArgs[20] = new Integer(70);
                        this.subArgs[23] = new byte[]{0, 13};
                        this.subArgs[24] = new Integer(25);
                        this.subRunner = new ScriptRunner(this.subActors, this.subOpcodes, this.subArgs, this.subWaits);
                        this.subRunner.restart();
                        this.first = false;
                    }
                    break;
                case 69:
                    // Capture. Before the child starts, the fighter is attached to its zone with
                    // its height and stand frame, and floorX is read from the zone's box entry 1.
                    // The sequence pins it, sets scaled and borders on, crouches, and moves x to
                    // floorX with y kept. The captor moves down at speed 13 with the camera on it;
                    // after 15 ticks the fighter is unpinned and the camera returns. The captor
                    // and both listed actors are removed, and the letterbox drops.
                    if (this.first) {
                        CombatUnit fighter = (CombatUnit) actor;
                        byte[] ids = (byte[]) arg;
                        Actor captor = GameScreen2.instance.game.getActor(ids[0]);
                        Actor firstRemoved = GameScreen2.instance.game.getActor(ids[1]);
                        Actor secondRemoved = GameScreen2.instance.game.getActor(ids[2]);
                        fighter.attachToZone(fighter.height, fighter.zoneIndex, fighter.standFrame);
                        short floorX = GameScreen2.instance.game.collisionBoxes[fighter.zoneIndex][1];
                        this.subActors = new Actor[]{fighter, fighter, fighter, fighter, fighter, null, captor, captor, null, fighter, fighter, captor, firstRemoved, secondRemoved, null};
                        this.subOpcodes = new byte[]{18, 26, 16, 0, 17, 33, 25, 35, 14, 18, 20, 11, 11, 11, 33};
                        this.subArgs = new Object[15];
                        this.subWaits = new boolean[15];
                        this.subArgs[0] = fighter;
                        this.subArgs[1] = fighter;
                        this.subArgs[2] = fighter;
                        this.subArgs[3] = new byte[]{fighter.crouchFrame, -2};
                        this.subArgs[4] = new short[]{floorX};
                        this.subArgs[5] = new Byte((byte) 1);
                        this.subArgs[6] = new byte[]{0, 13};
                        this.subArgs[8] = new Integer(15);
                        this.subArgs[14] = new Byte((byte) 0);
                        this.subRunner = new ScriptRunner(this.subActors, this.subOpcodes, this.subArgs, this.subWaits);
                        this.subRunner.restart();
                        this.first = false;
                    }
                    break;
                case 70:
                    // Long cutscene with a rival and a guard. The status bar is hidden, the
                    // fighter is pinned, health is set to 1000, and it is reset. It walks 170
                    // pixels right at its frame-30 offset. The rival respawns, loses collision, is
                    // pinned, and takes a shot with the camera on it. The guard respawns, walks to
                    // the fighter, steps to 170 pixels right of the fighter's start minus its own
                    // width, and plays frame 57 twice. The fighter's scripts are cleared, it plays
                    // frames 14 and 7, the letterbox drops, and the phase becomes 1.
                    if (this.first) {
                        CombatUnit fighter = (CombatUnit) actor;
                        byte[] ids = (byte[]) arg;
                        CombatUnit rival = (CombatUnit) GameScreen2.instance.game.getActor(ids[0]);
                        CombatUnit guard = (CombatUnit) GameScreen2.instance.game.getActor(ids[1]);
                        this.subActors = new Actor[]{null, fighter, null, fighter, fighter, fighter, fighter, fighter, fighter, rival, rival, rival, rival, rival, guard, guard, guard, guard, guard,
                                guard, guard, guard, guard, guard, guard, guard, guard, fighter, fighter, fighter, null, fighter};
                        this.subOpcodes = new byte[]{79, 18, 33, 21, 57, 0, 25, 7, 0, 60, 3, 18, 20, 42, 60, 18, 3, 0, 20, 0,
                                8, 0, 17, 0, 0, 0, 0, 9, 0, 0, 73, 23};
                        this.subArgs = new Object[32];
                        this.subWaits = new boolean[32];
                        this.subArgs[1] = fighter;
                        this.subArgs[2] = new Byte((byte) 1);
                        this.subArgs[3] = new Short((short) 1000);
                        this.subArgs[5] = new byte[]{30, -2};
                        this.subArgs[6] = new byte[]{fighter.getOffsetX((byte) 30), 0};
                        this.subArgs[7] = new short[]{(short) (fighter.posX + 170), fighter.posY};
                        this.subArgs[8] = new byte[]{fighter.standFrame, -2};
                        this.subArgs[11] = fighter;
                        this.subArgs[15] = fighter;
                        this.subArgs[16] = fighter;
                        this.subArgs[17] = new byte[]{guard.standFrame, -2};
                        this.subArgs[19] = new byte[]{30, -2};
                        this.subArgs[20] = fighter;
                        this.subArgs[21] = new byte[]{guard.standFrame, -2};
                        this.subArgs[22] = new short[]{(short) (fighter.posX - guard.getFrameWidth(guard.standFrame) + 170), guard.posY};
                        this.subArgs[23] = new byte[]{57, -1};
                        this.subArgs[24] = new byte[]{guard.standFrame, -2};
                        this.subArgs[25] = new byte[]{57, -2};
                        this.subArgs[26] = new byte[]{guard.standFrame, -2};
                        this.subWaits[26] = true;
                        this.subArgs[28] = new byte[]{14, -2};
                        this.subArgs[29] = new byte[]{7, -2};
                        this.subWaits[29] = true;
                        this.subArgs[30] = new Byte((byte) 0);
                        this.subArgs[31] = new Byte((byte) 1);
                        this.subRunner = new ScriptRunner(this.subActors, this.subOpcodes, this.subArgs, this.subWaits);
                        this.subRunner.restart();
                        this.first = false;
                    }
                    break;
                case 71:
                    // Explosion sequence. The fighter is pinned, the camera goes to the exploding
                    // actor, and after 3 ticks the actor explodes and is removed. After 12 more
                    // the wobble stops, the letterbox drops and the camera returns; the fighter is
                    // unpinned. One tick later the screen shakes, and the two listed actors
                    // receive event 50 from the fighter, 3 ticks apart.
                    if (this.first) {
                        CombatUnit fighter = (CombatUnit) actor;
                        byte[] ids = (byte[]) arg;
                        Actor exploding = GameScreen2.instance.game.getActor(ids[0]);
                        Actor firstNotified = GameScreen2.instance.game.getActor(ids[1]);
                        Actor secondNotified = GameScreen2.instance.game.getActor(ids[2]);
                        this.subActors = new Actor[]{fighter, exploding, null, exploding, null, null, null, fighter, fighter, null, null, fighter, null, fighter};
                        this.subOpcodes = new byte[]{18, 20, 14, 37, 14, 56, 33, 20, 18, 14, 19, 12, 14, 12};
                        this.subArgs = new Object[14];
                        this.subWaits = new boolean[14];
                        this.subArgs[0] = fighter;
                        this.subArgs[2] = new Integer(3);
                        this.subArgs[3] = exploding;
                        this.subArgs[4] = new Integer(12);
                        this.subArgs[6] = new Byte((byte) 0);
                        this.subArgs[9] = new Integer(1);
                        this.subArgs[11] = new Object[]{firstNotified, new Byte((byte) 50), null};
                        this.subArgs[12] = new Integer(3);
                        this.subArgs[13] = new Object[]{secondNotified, new Byte((byte) 50), null};
                        this.subRunner = new ScriptRunner(this.subActors, this.subOpcodes, this.subArgs, this.subWaits);
                        this.subRunner.restart();
                        this.first = false;
                    }
                    break;
                case 72:
                    // Earthquake chain over exactly twelve ids: for each target, a random wait, a
                    // shake, and event 50 sent with no sender; the last step turns the wobble off.
                    // All actors are null because none of these opcodes reads its actor.
                    if (this.first) {
                        byte[] ids = (byte[]) arg;
                        Actor[] targets = new Actor[12];
                        this.subOpcodes = new byte[37];
                        this.subArgs = new Object[37];
                        this.subWaits = new boolean[37];
                        this.subActors = new Actor[37];
                        for (int k = 0; k < 12; k++) {
                            byte slot = (byte) (k * 3);
                            this.subOpcodes[slot] = 14;
                            this.subOpcodes[slot + 1] = 19;
                            this.subOpcodes[slot + 2] = 12;
                            targets[k] = GameScreen2.instance.game.getActor(ids[k]);
                        }
                        for (int k = 0; k < 12; k++) {
                            byte slot = (byte) (k * 3);
                            // The random delays are drawn once when the sequence is built, not on
                            // each run.
                            this.subArgs[slot] = new Integer(ResourceLoader.randomInt(6, 9));
                            this.subArgs[slot + 1] = null;
                            this.subArgs[slot + 2] = new Object[]{targets[k], new Byte((byte) 50), null};
                        }
                        this.subOpcodes[36] = 56;
                        this.subRunner = new ScriptRunner(this.subActors, this.subOpcodes, this.subArgs, this.subWaits);
                        this.subRunner.restart();
                        this.first = false;
                    }
                    break;
                case 73:
                    // Unlike opcode 33, the step holds until letterboxState equals the requested
                    // value.
                    if (this.first) {
                        GameScreen2.instance.game.setLetterbox(((Byte) arg).byteValue(), true);
                        this.first = false;
                    }
                    if (GameScreen2.instance.game.letterboxState == ((Byte) arg).byteValue()) {
                        done = true;
                    }
                    break;
                case 74:
                    // Waiting for the lift. The platform is placed over the floor at offset 0, and
                    // the direction flag is set to 0 at once. The passenger gets collision on,
                    // frame 0 and a pin, the letterbox rises, and the lift and platform take
                    // layers 1 and 3. The platform is shown, and the camera settles on the lift.
                    // After 4 ticks lift and platform move down at speed 1 for 70 ticks, then the
                    // fighter is unpinned, the camera returns, the letterbox drops and two actors
                    // get event 50.
                    if (this.first) {
                        CombatUnit fighter = (CombatUnit) actor;
                        byte[] ids = (byte[]) arg;
                        Sprite lift = (Sprite) GameScreen2.instance.game.getActor(ids[0]);
                        Actor firstNotified = GameScreen2.instance.game.getActor(ids[1]);
                        Actor secondNotified = GameScreen2.instance.game.getActor(ids[2]);
                        Actor passenger = GameScreen2.instance.game.getActor(ids[3]);
                        Actor platform;
                        (platform = lift.getLinked(10)).posX = (short) (lift.posX + 3);
                        platform.posY = (short) (lift.readShort(0) + 22);
                        lift.data[4] = 0;
                        this.subActors = new Actor[]{fighter, passenger, passenger, passenger, null, lift, platform, platform, lift, null, lift, platform, null, fighter, fighter, null, fighter, fighter};
                        this.subOpcodes = new byte[]{18, 3, 0, 18, 33, 13, 13, 2, 20, 14, 25, 25, 14, 18, 20, 33, 12, 12};
                        this.subArgs = new Object[18];
                        this.subWaits = new boolean[18];
                        this.subArgs[0] = fighter;
                        this.subArgs[1] = fighter;
                        this.subArgs[2] = new byte[]{0, -2};
                        this.subArgs[3] = fighter;
                        this.subArgs[4] = new Byte((byte) 1);
                        this.subArgs[5] = new Byte((byte) 1);
                        this.subArgs[6] = new Byte((byte) 3);
                        this.subArgs[7] = fighter;
                        this.subArgs[8] = null;
                        this.subArgs[9] = new Integer(4);
                        this.subArgs[10] = new byte[]{0, 1};
                        this.subArgs[11] = new byte[]{0, 1};
                        this.subArgs[12] = new Integer(70);
                        this.subArgs[13] = null;
                        this.subArgs[14] = null;
                        this.subArgs[15] = new Byte((byte) 0);
                        this.subArgs[16] = new Object[]{firstNotified, new Byte((byte) 50), null};
                        this.subArgs[17] = new Object[]{secondNotified, new Byte((byte) 50), null};
                        this.subRunner = new ScriptRunner(this.subActors, this.subOpcodes, this.subArgs, this.subWaits);
                        this.subRunner.restart();
                        this.first = false;
                    }
                    break;
                case 75:
                    // Lift arrival. After 120 ticks and then 70 more, two actors receive event 50
                    // from the fighter. The lift moves to the floor at offset 2 using its current
                    // offsets as speed; then lift and platform stop, the platform is hidden, door
                    // 6 takes frame 3, and two more actors receive event 60.
                    if (this.first) {
                        CombatUnit fighter = (CombatUnit) actor;
                        byte[] ids = (byte[]) arg;
                        Sprite lift = (Sprite) GameScreen2.instance.game.getActor(ids[0]);
                        Actor firstLate = GameScreen2.instance.game.getActor(ids[1]);
                        Actor secondLate = GameScreen2.instance.game.getActor(ids[2]);
                        Actor secondEarly = GameScreen2.instance.game.getActor(ids[3]);
                        Actor firstEarly = GameScreen2.instance.game.getActor(ids[4]);
                        Actor platform = lift.getLinked(10);
                        Actor door = lift.getLinked(6);
                        this.subActors = new Actor[]{null, fighter, null, fighter, lift, lift, platform, platform, door, fighter, fighter};
                        this.subOpcodes = new byte[]{14, 12, 14, 12, 7, 25, 25, 2, 0, 12, 12};
                        this.subArgs = new Object[11];
                        this.subWaits = new boolean[11];
                        this.subArgs[0] = new Integer(120);
                        this.subArgs[1] = new Object[]{firstEarly, new Byte((byte) 50), null};
                        this.subArgs[2] = new Integer(70);
                        this.subArgs[3] = new Object[]{secondEarly, new Byte((byte) 50), null};
                        this.subArgs[4] = new short[]{lift.posX, lift.readShort(2)};
                        this.subArgs[5] = new byte[]{0, 0};
                        this.subArgs[6] = new byte[]{0, 0};
                        this.subArgs[7] = null;
                        this.subArgs[8] = new byte[]{3, -2};
                        this.subArgs[9] = new Object[]{firstLate, new Byte((byte) 60), null};
                        this.subArgs[10] = new Object[]{secondLate, new Byte((byte) 60), null};
                        this.subRunner = new ScriptRunner(this.subActors, this.subOpcodes, this.subArgs, this.subWaits);
                        this.subRunner.restart();
                        this.first = false;
                    }
                    break;
                case 76:
                    // Boarding for the next level. The fighter is pinned, faces the lift, walks to
                    // three quarters of its stand width left of the lift's center, and climbs 21
                    // pixels. Layers 1 to 4 go to lift, fighter, platform and door, and the door
                    // takes frame 1. The platform is shown, platform, fighter and lift move up at
                    // speed 5, and after 40 ticks the phase becomes 1.
                    if (this.first) {
                        CombatUnit fighter = (CombatUnit) actor;
                        byte[] ids = (byte[]) arg;
                        Sprite lift = (Sprite) GameScreen2.instance.game.getActor(ids[0]);
                        fighter.facingRight = fighter.getCenterX() <= lift.getCenterX();
                        short offset = (short) ((fighter.getFrameWidth(fighter.standFrame) >> 2) * 3);
                        short destX = (short) (lift.getCenterX() - offset);
                        short destY = fighter.getY(fighter.standFrame);
                        Actor door = lift.getLinked(6);
                        Actor platform;
                        (platform = lift.getLinked(10)).posX = (short) (lift.posX + 3);
                        platform.posY = (short) (lift.posY + 22);
                        this.subActors = new Actor[]{fighter, fighter, fighter, fighter, fighter, fighter, fighter, lift, fighter, platform, door, door, platform, platform, fighter, lift, null, fighter};
                        this.subOpcodes = new byte[]{18, 0, 7, 0, 0, 7, 0, 13, 13, 13, 13, 0, 2, 25, 25, 25, 14, 23};
                        this.subArgs = new Object[18];
                        this.subWaits = new boolean[18];
                        this.subArgs[0] = fighter;
                        this.subArgs[1] = new byte[]{30, -2};
                        this.subArgs[2] = new short[]{destX, destY};
                        this.subArgs[3] = new byte[]{fighter.standFrame, -2};
                        this.subArgs[4] = new byte[]{20, -2};
                        this.subArgs[5] = new short[]{destX, (short) (destY - 21), 0, -4};
                        this.subArgs[6] = new byte[]{fighter.standFrame, -2};
                        this.subArgs[7] = new Byte((byte) 1);
                        this.subArgs[8] = new Byte((byte) 2);
                        this.subArgs[9] = new Byte((byte) 3);
                        this.subArgs[10] = new Byte((byte) 4);
                        this.subArgs[11] = new byte[]{1, -2};
                        this.subArgs[12] = platform;
                        this.subArgs[13] = new byte[]{0, -5};
                        this.subArgs[14] = new byte[]{0, -5};
                        this.subArgs[15] = new byte[]{0, -5};
                        this.subArgs[16] = new Integer(40);
                        this.subArgs[17] = new Byte((byte) 1);
                        this.subRunner = new ScriptRunner(this.subActors, this.subOpcodes, this.subArgs, this.subWaits);
                        this.subRunner.restart();
                        this.first = false;
                    }
                    break;
                case 77:
                    // Final sequence. The comic index is set to 2, weapon 3 is swapped for weapon
                    // 1, and one round is added to the current weapon so the coming shot leaves
                    // the count unchanged. Fighter, target and helper are pinned, the helper's
                    // health is set to 10, the target loses collision, the letterbox rises, and
                    // the helper faces left. The fighter shoots, walks to the target with frame
                    // 30, stands, and after 60 ticks states {4, 5, 5} are loaded.
                    if (this.first) {
                        CombatUnit fighter = (CombatUnit) actor;
                        byte[] ids = (byte[]) arg;
                        Actor target = GameScreen2.instance.game.getActor(ids[0]);
                        Actor helper = GameScreen2.instance.game.getActor(ids[1]);
                        GameScreen2.instance.comicIndex = 2;
                        if (fighter.weapon == 3) {
                            fighter.setWeapon((byte) 1);
                        }
                        fighter.ammo[fighter.weapon]++;
                        this.subActors = new Actor[]{fighter, target, helper, helper, target, null, helper, fighter, fighter, fighter, fighter, null, null};
                        this.subOpcodes = new byte[]{18, 18, 18, 21, 3, 33, 1, 42, 0, 8, 0, 14, 78};
                        this.subArgs = new Object[13];
                        this.subWaits = new boolean[13];
                        this.subArgs[0] = fighter;
                        this.subArgs[1] = fighter;
                        this.subArgs[2] = fighter;
                        this.subArgs[3] = new Short((short) 10);
                        this.subArgs[5] = new Byte((byte) 1);
                        this.subArgs[8] = new byte[]{30, -2};
                        this.subArgs[9] = target;
                        this.subArgs[10] = new byte[]{fighter.standFrame, -2};
                        this.subArgs[11] = new Integer(60);
                        this.subArgs[12] = new byte[]{4, 5, 5};
                        this.subRunner = new ScriptRunner(this.subActors, this.subOpcodes, this.subArgs, this.subWaits);
                        this.subRunner.restart();
                        this.first = false;
                    }
                    break;
                case 78: {
                    // The step never sets done, so the runner stays on it and calls setStates
                    // again on every update.
                    byte[] values = (byte[]) arg;
                    GameScreen2.instance.setStates(new byte[]{values[0]}, new byte[]{values[1]}, values[2]);
                    break;
                }
                case 79:
                    // Shows or hides the status bar with the same non-null test as the flag
                    // opcodes.
                    GameScreen2.instance.game.statusBar.visible = arg != null;
                    done = true;
                    break;
                // Opcodes without a case, such as -1 from an unknown name, never set done and
                // build no child, so the runner stays on that step.
                default:
                    break;
            }
            // Composite cases never set done themselves. Each call either retires a finished
            // child, which completes the step, or advances the child one update. A child built in
            // this call is updated in the same call, so its instant steps run at once.
            if (this.subRunner != null) {
                if (this.subRunner.isFinished()) {
                    this.subRunner = null;
                    done = true;
                } else {
                    this.subRunner.update();
                }
            }
            // An unfinished step stops the loop; the next call resumes it with first false.
            if (!done) {
                break;
            }
            // Passing the last step calls finish(false) and returns; otherwise the next step
            // begins with first set to true.
            if (++this.index >= this.opcodes.length) {
                finish(false);
                return;
            }
            this.first = true;
        }
    }

    /**
     * When finishing interrupted during steps 7, 8, 41 or 44 on a player or enemy, the fighter is
     * given its stand or crouch frame, chosen by its current frame, so it does not keep a walk or
     * strike frame the interrupted step would have replaced. A null actor or any other opcode
     * leaves the actor untouched.
     */
    protected final void onFinish(boolean interrupted) {
        Actor actor;
        if (interrupted && (actor = this.actors[this.index]) != null && GameScreen2.isPlayerOrEnemy(actor.typeIndex)
                && (this.opcodes[this.index] == 8 || this.opcodes[this.index] == 7 || this.opcodes[this.index] == 44 || this.opcodes[this.index] == 41)) {
            CombatUnit fighter = (CombatUnit) actor;
            fighter.setFrame(fighter.isCrouchingFrame(fighter.frame) ? fighter.crouchFrame : fighter.standFrame);
        }
    }
}
