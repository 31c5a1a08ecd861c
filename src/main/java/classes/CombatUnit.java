/*
 * Drives one fighter, either the player (type 0) or a computer opponent (any other type). For the
 * player, onFrameEnd reads the keys and turns them into a frame change or a script queued with
 * setScripts. onFrameStart then moves finished animations on, fires again while an attack is held,
 * and handles ledge and ladder grabs while falling. For opponents, onFrameStart instead walks a
 * per-pattern decision table, cached statically from "/ai/<pattern>.txt", one row per patternStep.
 * onEvent and onCollide react to world events, pickups, bullets and melee hits, routing damage
 * through takeHit and death scripts.
 */
package classes;

import java.io.IOException;

final class CombatUnit
        extends Actor {

    /**
     * The eight posture frames below are rewritten by updateWeaponFrames whenever the weapon
     * changes, so every check against them (isStandingCode, isCrouchingFrame and others) follows
     * the current weapon. These initial values survive only if setWeapon receives a weapon outside
     * 0..3.
     */
    protected byte standFrame = 48;
    protected byte stepFrame = 82;
    protected byte crouchFrame = 40;
    protected byte crouchStepFrame = 86;
    protected byte standShotFrame = 37;
    protected byte standShotEndFrame = 0;
    protected byte crouchShotFrame = 34;
    protected byte crouchShotEndFrame = 1;
    /**
     * Set by onFrameEnd while fire has been held for four or more frames, and cleared at the start
     * of every onFrameEnd pass that reads input. onFrameStart consumes it to chain another shot
     * from a shot or shot-end frame.
     */
    private boolean attackPending = false;
    /**
     * Kept within 0..maxHealth by setHealth; isDead treats exactly 0 as dead.
     */
    protected short health;
    protected short maxHealth;
    protected byte weapon;
    /**
     * Charges per weapon slot, indexed by weapon 0..3. The player keeps the array reference passed
     * to the constructor, so changes here show through that reference; opponents get their own
     * five-slot array.
     */
    protected byte[] ammo;
    protected boolean playerControlled;
    Sprite lastCheckpoint;
    /**
     * Static, so the count is shared by every unit; onEvent 50 increments it and acts once it
     * reaches 3.
     */
    protected static byte victoryCount = 0;
    /**
     * Static cache indexed [pattern][patternStep][step], holding one 12x12 table per pattern id
     * and filled lazily by the constructor. Each cell rule is 2 (always try that step), 1 (try it
     * only while no script runs) or anything else (skip).
     */
    private static byte[][][] moveTable;
    /**
     * patternId selects this unit's table; patternStep is the row in use. onFrameStart and
     * onCollide overwrite the row, so the step that acted last picks the rules for the next
     * decision.
     */
    private byte patternId;
    private byte patternStep;
    /**
     * The four chances are percentages compared against the single roll onFrameStart draws each
     * frame with randomInt(100); a chance of 0 never passes, and duckChance 100 also switches
     * onCollide to always ducking from bullets.
     */
    private int shootChance;
    private int shootChanceAfterChase;
    private int duckChance;
    private int fleeGrenadeChance;
    /**
     * 0 means no remembered side. Otherwise 1 means the player or threat was last seen on the left
     * and 2 on the right (facingRight maps to 2). Step 4 consumes it and resets it to 0.
     */
    private byte lastDirection;
    /**
     * Slide distance used by decision step 3 when the unit turns and walks back.
     */
    short reach;

    /**
     * active false builds the unit hidden, non-colliding and pinned; reach only matters for
     * opponents. pattern must be 0..6, because moveTable has seven slots.
     */
    CombatUnit(short type, short startX, short startY, byte layer, boolean facing, byte weapon,
                    byte[] charges, byte pattern, boolean active, short reach, byte actorId, byte stage) {
        super(GameScreen2.instance.game, type, startX, startY, layer, actorId, stage);

        this.facingRight = facing;
        // setWeapon runs before attachToZone so that standFrame already holds the weapon-specific
        // stand frame it passes in.
        setWeapon(weapon);
        attachToZone(54, Short.MIN_VALUE, standFrame);

        playerControlled = (type == 0);

        // The player's charges come from the caller. Opponents get fixed charges and health by
        // type, which is why maxHealth is decided before setHealth at the end.
        if (playerControlled) {
            ammo = charges;
            maxHealth = 100;
        } else {
            ammo = new byte[5];

            // Each opponent type fills one ammo slot and a maximum health, for example type 12
            // gets 10 charges in slot 2 and 60 health. Types outside 10..13 leave every slot at 0
            // and maxHealth at 0.
            switch (type) {
                case 10: {
                    ammo[0] = 10;
                    maxHealth = 40;
                    break;
                }
                case 11: {
                    ammo[0] = 10;
                    maxHealth = 30;
                    break;
                }
                case 12: {
                    ammo[2] = 10;
                    maxHealth = 60;
                    break;
                }
                case 13: {
                    ammo[1] = 30;
                    maxHealth = 40;
                    break;
                }
            }

            // The table is created once and shared. A pattern index outside 0..6 throws
            // ArrayIndexOutOfBoundsException on the next check.
            if (moveTable == null) {
                moveTable = new byte[7][][];
            }
            // Each pattern file is parsed only once; later units with the same pattern reuse the
            // stored table.
            if (moveTable[pattern] == null) {
                try {
                    // Cells the file does not mention stay 0, which the decision loop treats as
                    // skip.
                    byte[][] table = new byte[12][12];
                    String[] lines = ResourceLoader.readLines("/ai/" + pattern + ".txt", 0);
                    // each line holds "row column value"
                    for (int line = 0; line < lines.length; line++) {
                        String entry = lines[line];
                        // Parses "row column value" by the two spaces; for example "3 7 2" sets
                        // table[3][7] = 2. A non-numeric field throws NumberFormatException, which
                        // the IOException catch below does not handle, and row or column must be
                        // 0..11.
                        int firstSpace = entry.indexOf(' ', 0);
                        byte row = Byte.parseByte(entry.substring(0, firstSpace));
                        int columnStart = firstSpace + 1;
                        int secondSpace = entry.indexOf(' ', columnStart);
                        byte column = Byte.parseByte(entry.substring(columnStart, secondSpace));
                        byte value = Byte.parseByte(entry.substring(secondSpace + 1, entry.length()));
                        table[row][column] = value;
                    }

                    // The table is cached only after every line parsed; after an IOException the
                    // slot stays null and the next unit with this pattern tries the file again.
                    moveTable[pattern] = table;
                } catch (IOException e) {
                }
            }

            // Tuning per pattern. Pattern 2 (duckChance 100, shootChanceAfterChase 0) always ducks
            // bullets and never fires from the chase row; pattern 5 sets every chance to 0.
            switch (pattern) {
                case 0: {
                    shootChance = 25;
                    shootChanceAfterChase = 3;
                    duckChance = 20;
                    fleeGrenadeChance = 20;
                    break;
                }
                case 1: {
                    shootChance = 15;
                    shootChanceAfterChase = 3;
                    duckChance = 15;
                    fleeGrenadeChance = 20;
                    break;
                }
                case 2: {
                    shootChance = 50;
                    shootChanceAfterChase = 0;
                    duckChance = 100;
                    fleeGrenadeChance = 0;
                    break;
                }
                case 3: {
                    shootChance = 20;
                    shootChanceAfterChase = 8;
                    duckChance = 0;
                    fleeGrenadeChance = 20;
                    break;
                }
                case 4: {
                    shootChance = 10;
                    shootChanceAfterChase = 5;
                    duckChance = 0;
                    fleeGrenadeChance = 20;
                    break;
                }
                case 5: {
                    shootChance = 0;
                    shootChanceAfterChase = 0;
                    duckChance = 0;
                    fleeGrenadeChance = 0;
                    break;
                }
                case 6: {
                    shootChance = 15;
                    shootChanceAfterChase = 10;
                    duckChance = 0;
                    fleeGrenadeChance = 20;
                    break;
                }
            }

            // Decisions start from row 0. lastX is set to 180 and then serves as the search
            // distance for findNearby and the slide distance in steps 4 and 11.
            patternId = pattern;
            patternStep = 0;
            lastX = 180;

            this.reach = reach;

            // An inactive unit is hidden, non-colliding, non-interactive and pinned; onFrameStart
            // skips AI for invisible units.
            if (!active) {
                visible = false;
                collides = false;
                interactive = false;
                pinned = true;
            }

            if (type == 14) {
                checkBorders = false;
            }
        }

        // Must come after maxHealth is set; setHealth clamps, so a unit whose maxHealth stayed 0
        // starts with health 0 and isDead reports true.
        setHealth(maxHealth);
    }

    public final void resetState()
    {
        // The base reset runs first, then these flags are forced back on for a fighter.
        super.resetState();

        checkBorders = true;
        gravity = true;
        collides = true;
        interactive = true;
        flags[1] = true;
        climbing = true;
        scaled = true;
    }

    /**
     * Tests whether the box of attack frame code overlaps the target; dead targets are never hit.
     */
    boolean canHit(CombatUnit target, byte code) {
        if (target.isDead()) {
            return false;
        }

        short left = getX(code);
        short top = getY(code);
        short boxWidth = getFrameWidth(code);
        short boxHeight = getFrameHeight(code);

        // The player uses a 12-pixel strip on the attacking side against the target's frame-66
        // box. Code 60 reverses the side and code 59 uses the plain box test. Example: facing
        // right with left 100 and width 30 probes x 130..141; with code 60 it probes 88..99
        // instead.
        if (playerControlled && code != 59) {
            boolean forward = code == 60 ? (!facingRight) : facingRight;
            int probeX = (forward ? left + boxWidth : left - 12);

            return ResourceLoader.intersects(probeX, top, 12, boxHeight, target.getX((byte) 66), target.getY((byte) 66), target.getFrameWidth((byte) 66), target.getFrameHeight((byte) 66));
        } else {
            // Opponents, and the player's code 59, overlap the whole attack-frame box with the
            // target's current position and size.
            return ResourceLoader.intersects(left, top, boxWidth, boxHeight, target.posX, target.posY, target.width, target.height);
        }
    }

    /**
     * Includes the weapon-dependent crouch frames, so the answer changes with the current weapon.
     * Opponents also call it on the player to read the player's posture.
     */
    protected final boolean isCrouchingFrame(byte code) {
        return (code == crouchFrame || code == crouchStepFrame || code == 90 || code == crouchShotFrame || code == crouchShotEndFrame || code == 65 || code == 18 || code == 61);
    }

    /**
     * Counts standShotEndFrame as standing, so the player can walk, turn or fire again straight
     * from the end of a shot.
     */
    private boolean isStandingCode(byte code) {
        return (code == standFrame || code == 30 || code == 29 || code == stepFrame || code == standShotEndFrame || code == 10 || code == 62);
    }

    /**
     * Melee frames whose hits onCollide resolves through getHitTicks and the damage table.
     */
    private static boolean isGrappleCode(byte code) {
        return (code == 57 || code == 58 || code == 52 || code == 53 || code == 54 || code == 23 || code == 60 || code == 59);
    }

    protected static boolean isDyingCode(byte code) {
        return (code == 11 || code == 12 || code == 13 || code == 14);
    }

    protected static boolean isDeadCode(byte code) {
        return (code == 7 || code == 8);
    }

    private static boolean isHitReactionCode(byte code) {
        return (code == 64 || code == 65 || code == 66);
    }

    private static boolean isStandingShotCode(byte code) {
        return (code == 39 || code == 37 || code == 38 || code == 6);
    }

    private static boolean isCrouchingShotCode(byte code) {
        return (code == 34 || code == 35 || code == 36);
    }

    /**
     * Moves 4 pixels per step on ladder frame 93 (negative is up). onFrameEnd zeroes yOffset and
     * stops the animation once the matching key is released.
     */
    private void climb(boolean up) {
        yOffset = (byte)(up ? -4 : 4);
        animationStopped = false;
    }

    /**
     * One-step script on this unit. keepsInput and scriptKind are passed straight through; the
     * kind is what onFrameEnd and onCollide test on running scripts.
     */
    protected final Script buildMove(byte opcode, boolean keepsInput, byte scriptKind) {
        return new ScriptRunner(new Actor[] {this}, new byte[] {opcode}, new Object[1], new boolean[1], keepsInput, scriptKind);
    }

    /**
     * Three steps on this unit: start in frame code, run opcode 8 toward target, then settle in
     * the matching posture. Crouching codes end in crouchFrame, all others in standFrame.
     */
    private Script buildPursuit(Actor target, byte code) {
        byte endCode = (isCrouchingFrame(code) ? crouchFrame : standFrame);

        return new ScriptRunner(GameScreen2.filledActors(this, 3), new byte[] {0, 8, 0}, new Object[] {new byte[]{code, -2}, target, new byte[]{endCode, -2}}, new boolean[3]);
    }

    protected final Script buildGrab(Actor target) {
        return new ScriptRunner(new Actor[] {this}, new byte[]{60}, new Object[] {new Actor[]{target, null}}, new boolean[1]);
    }

    /**
     * Builds one opcode-0 step per entry from codes[i] paired with arguments[i]. arguments must be
     * at least as long as codes, or the loop throws.
     */
    private Script buildSequence(byte[] codes, byte[] arguments, byte scriptKind) {
        byte count = (byte)codes.length;
        byte[] commands = GameScreen2.filledBytes((byte)0, count);
        Actor[] actors = GameScreen2.filledActors(this, count);
        boolean[] flags = new boolean[count];
        Object[] parameters = new Object[count];

        for (int index = 0; index < count; index++) {
            parameters[index] = new byte[]{codes[index], arguments[index]};
        }

        return new ScriptRunner(actors, commands, parameters, flags, false, scriptKind);
    }

    /**
     * Packs the target, the attack frame and the frame to return to into a single opcode-44 step;
     * every caller passes standFrame as the follow frame.
     */
    private Script buildThrow(CombatUnit target, byte code, byte followCode) {
        return new ScriptRunner(new Actor[] {this}, new byte[] {44}, new Object[] {new Object[]{target, new Byte(code), new Byte(followCode)}}, new boolean[1]);
    }

    /**
     * Applies damage, then picks between death, a hit reaction script, or only a burst effect.
     */
    private void takeHit(byte reaction, boolean fromRight, byte damage, byte deathFrame, boolean strong) {
        // health is at most 100 and damage at most 127, so the difference fits a byte. Example:
        // health 40 and damage 127 give -87, which setHealth clamps to 0.
        setHealth((byte)(health - damage));

        byte code = frame;
        short centerX = getCenterX();
        short burstY = (short)(posY + height / 3);

        // A kill on a unit already in a dying or dead frame only spawns bursts both ways, so a
        // second death script is not queued over the first.
        if (isDead()) {
            if (isDyingCode(code) || isDeadCode(code)) {
                Sprite.spawnBurst(centerX, burstY, facingRight);
                Sprite.spawnBurst(centerX, burstY, !(facingRight));
            } else {
                queueDeath(deathFrame, fromRight, strong);
            }

            return;
        }

        // A reaction script starts only when no script is running and the unit is in none of the
        // listed frames. Otherwise the unit just gets a burst, and frame 80 is additionally
        // dropped off its zone edge.
        boolean airborne = (code == 80 || code == 81 || code == 24 || code == 23 || code == 79 || code == 93 || code == 25 || code == 97 || code == 17 || code == 26 || code == 95 || code == 92 || code == 94 || code == 91);

        if (scripts == null && !airborne) {
            // The reaction frame and the strong flag (1 or 0) travel as the opcode-40 parameters;
            // callers may pass reaction -1.
            setScripts(new Script[] {new ScriptRunner(new Actor[] {this}, new byte[] {40}, new Object[] {new byte[] {reaction, (byte)(strong ? 1 : 0)}}, new boolean[1])});

            return;
        }

        if (code == 80) {
            enterRecovery((byte)17, zoneIndex, isPastZoneMid(zoneIndex), true);
        }

        Sprite.spawnBurst(centerX, burstY, !(facingRight));
    }

    private void queueDeath(byte deathFrame, boolean fromRight, boolean strong) {
        // Replaces any running scripts, so death overrides whatever the unit was doing.
        setScripts(new Script[] {buildDeath(deathFrame, fromRight, strong)});
    }

    final Script buildDeath(byte deathFrame, boolean fromRight, boolean strong) {
        // Booleans are packed as 1 or 0 bytes next to the death frame for opcode 55.
        return new ScriptRunner(new Actor[] {this}, new byte[] {55}, new Object[] {new byte[] {deathFrame, (byte)(fromRight ? 1 : 0), (byte)(strong ? 1 : 0)}}, new boolean[1]);
    }

    private Script buildFollowUp(Actor target, boolean approach) {
        if (approach) {
            // With approach, a second opcode-12 step follows with the target and 51; without it
            // only the opcode-41 step runs.
            return new ScriptRunner(new Actor[] {this, this}, new byte[] {41, 12}, new Object[] {target, new Object[] {target, new Byte((byte)51), null}}, new boolean[2]);
        } else {
            return new ScriptRunner(new Actor[] {this}, new byte[] {41}, new Object[] {target}, new boolean[1]);
        }
    }

    private Script buildMountLadder(short ladder) {
        return new ScriptRunner(new Actor[] {this}, new byte[] {49}, new Object[] {new Short(ladder)}, new boolean[1]);
    }

    private Script buildLeaveLadder(byte code) {
        return new ScriptRunner(new Actor[] {this}, new byte[] {52}, new Object[] {new Byte(code)}, new boolean[1]);
    }

    /**
     * Three steps: a facing-dependent opening ({58, 3} when facing right, {27, -1} when facing
     * left), opcode 12 on the target with 50, then standFrame. Only the last step has its flag
     * set.
     */
    final Script buildFeint(Actor target) {
        Actor[] actors = GameScreen2.filledActors(this, 3);
        byte[] commands = new byte[]{0, 12, 0};
        Object[] parameters = new Object[3];
        boolean[] flags = new boolean[3];
        parameters[0] = (facingRight ? new byte[]{58, 3} : new byte[]{27, -1});
        parameters[1] = new Object[]{target, new Byte((byte)50), null};
        parameters[2] = new byte[]{standFrame, -2};
        flags[2] = true;

        return new ScriptRunner(actors, commands, parameters, flags);
    }

    /**
     * Leaving is refused while the ladder's [3] entry is not -1 and the unit is within 30 pixels
     * below its top. Example: top 200 and posY 220 give 20, so the unit stays on.
     */
    private void jumpOffLadder(boolean right) {
        short[] ladder = GameScreen2.instance.game.ladders[ladderIndex];
        if (ladder[3] != -1 && posY - ladder[1] <= 30) {
            return;
        }

        // Facing is set before the leave script so that the frame-25 jump starts toward the
        // pressed side.
        facingRight = right;

        setScripts(new Script[] {buildLeaveLadder((byte)25)});
    }

    /**
     * Holding the facing direction for more than 3 frames moves from standing into frame 30 with
     * camera alignment 1; crouching needs more than 4 frames to reach frame 90. Shorter taps
     * become a single step in onFrameEnd once released.
     */
    private void handleForwardHeld(byte code, int heldFrames) {
        if (code == standFrame || code == standShotEndFrame) {
            if (heldFrames > 3) {
                setFrame((byte)30);

                GameScreen2.instance.game.setCameraAlign((byte)1);
            }
        } else if ((code == crouchFrame || code == crouchShotEndFrame) && heldFrames > 4) {
            setFrame((byte)90);
        }
    }

    private void turnAround(byte code) {
        boolean started = false;

        // Standing turns use buildTurn and crouching turns a two-step 61-then-crouchFrame script;
        // any other frame does not turn at all.
        if (code == standFrame || code == standShotEndFrame) {
            setScripts(new Script[] {buildTurn()});

            started = true;
        } else if (code == crouchFrame || code == crouchShotEndFrame) {
            setScripts(new Script[] {new ScriptRunner(GameScreen2.filledActors(this, 2), new byte[] {0, 0}, new Object[] {new byte[] {61, -1}, new byte[] {crouchFrame, -2}}, new boolean[2])});

            started = true;
        }

        if (started) {
            GameScreen2.instance.game.setCameraAlign((byte)0);

            // facingRight still holds the pre-turn direction here because the script has not run
            // yet.
            short[] box = GameScreen2.instance.game.collisionBoxes[zoneIndex];
            boolean pastMid = isPastZoneMid(zoneIndex);

            // box[5] is cast to byte, so -128 tests its top bit and 32 the 0x20 bit, one per side
            // as chosen by isPastZoneMid. Releasing keys 6/14 and 7/16 (the same pairs
            // resetForwardHeld uses) stops a held walk from carrying on after the turn.
            if (((byte)box[5] & (pastMid ? 32 : -128)) != 0) {
                short leftEdge = box[1];
                short rightEdge = box[2];

                // at the platform edge the movement keys are released
                if (pastMid ? (!facingRight && posX + width >= rightEdge - 5) : (facingRight && posX <= leftEdge + 5)) {
                    GameScreen2.screen.releaseKey(6);
                    GameScreen2.screen.releaseKey(7);
                    GameScreen2.screen.releaseKey(14);
                    GameScreen2.screen.releaseKey(16);
                }
            }
        }
    }

    private Script buildTurn() {
        // The player turns with frame 62 and then standFrame; opponents use the single opcode-27
        // step.
        return (playerControlled ? new ScriptRunner(GameScreen2.filledActors(this, 2), new byte[] {0, 0}, new Object[] {new byte[] {62, -1}, new byte[] {standFrame, -2}}, new boolean[2]) : new ScriptRunner(GameScreen2.filledActors(this, 1), new byte[] {27}, new Object[1], new boolean[1]));
    }

    /**
     * Zeroes the held counters of the two keys for the facing direction, so handleForwardHeld
     * counts afresh after a turn or a run stops.
     */
    private void resetForwardHeld() {
        GameScreen2.screen.resetHeld(facingRight ? 7 : 6, (short)0);
        GameScreen2.screen.resetHeld(facingRight ? 16 : 14, (short)0);
    }

    /**
     * Runs only while the placeholder actor has no script or one of kind 5, 9, 10 or 11. Each
     * input branch returns after acting, so at most one action starts per frame, in this order:
     * release, ladder stop, left, right, up, down, fire, weapon key.
     */
    protected final void onFrameEnd()
    {
        GameScreen input = GameScreen2.screen;
        Script current = GameScreen2.instance.game.placeholderActor.getScript();
        if ((current == null) || (current.scriptKind == 5) || (current.scriptKind == 9) || (current.scriptKind == 10) || (current.scriptKind == 11)) {
            byte code = frame;

            // Cleared every pass, so attackPending stays true only while fire keeps being held
            // (see the held-fire check below).
            attackPending = false;

            // When the facing key is let go: frame 30 falls back to standing, and a tap of 1..3
            // frames turns standing into stepFrame or crouching into crouchStepFrame.
            boolean released = facingRight ? (!input.isRight()) : (!input.isLeft());
            if (released) {
                if (code == 30) {
                    setFrame(standFrame);

                    GameScreen2.instance.game.setCameraAlign((byte)0);

                    return;
                }

                int heldFrames = (facingRight ? input.getRightHeldFrames() : input.getLeftHeldFrames());
                if (code == standFrame) {
                    if (heldFrames > 0 && heldFrames <= 3) {
                        setFrame(stepFrame);

                        return;
                    }
                } else if ((code == crouchFrame) && heldFrames > 0 && heldFrames <= 3) {
                    setFrame(crouchStepFrame);

                    return;
                }
            }

            // On ladder frame 93, letting go of the key for the current climb direction (positive
            // yOffset is down) stops movement and freezes the animation.
            if ((yOffset != 0) && (yOffset > 0 ? (!input.isDown()) : (!input.isUp())) && code == 93) {
                yOffset = 0;

                animationStopped = true;

                return;
            }

            // Left while facing right first tries a grab behind: a living fighter of type 10..13
            // within 90 that canHit reaches with code 60. Failing that, the unit turns. Left while
            // already facing left counts as holding forward.
            if (input.isLeft()) {
                if (code == 93) {
                    jumpOffLadder(false);

                    return;
                }
                if (facingRight) {
                    if (isStandingCode(code)) {
                        // Searches behind (the side opposite facingRight), matching canHit, which
                        // reverses the probe side for code 60.
                        Actor[] nearby = findNearby((short)90, !facingRight);
                        if (nearby.length > 0) {
                            byte index = GameScreen2.findByType(nearby, (short)10, (short)13, (short)0);
                            if (index >= 0) {
                                CombatUnit opponent = (CombatUnit)nearby[index];
                                byte opponentCode = opponent.frame;
                                if ((!isDeadCode(opponentCode)) && (!isDyingCode(opponentCode)) && (canHit(opponent, (byte)60))) {
                                    setScripts(new Script[]{buildThrow(opponent, (byte)60, standFrame)});
                                    return;
                                }
                            }
                        }
                    }
                    turnAround(code);
                } else {
                    handleForwardHeld(code, input.getLeftHeldFrames());
                }
                return;
            }
            // Mirror of the left-key branch with the directions swapped.
            if (input.isRight()) {
                if (code == 93) {
                    jumpOffLadder(true);

                    return;
                }
                if (facingRight) {
                    handleForwardHeld(code, input.getRightHeldFrames());
                } else {
                    if (isStandingCode(code)) {
                        Actor[] nearby = findNearby((short)90, !facingRight);
                        if (nearby.length > 0) {
                            byte index = GameScreen2.findByType(nearby, (short)10, (short)13, (short)0);
                            if (index >= 0) {
                                CombatUnit opponent = (CombatUnit)nearby[index];
                                byte opponentCode = opponent.frame;
                                if ((!isDeadCode(opponentCode)) && (!isDyingCode(opponentCode)) && (canHit(opponent, (byte)60))) {
                                    setScripts(new Script[]{buildThrow(opponent, (byte)60, standFrame)});
                                    return;
                                }
                            }
                        }
                    }
                    turnAround(code);
                }
                return;
            }
            if (input.isUp()) {
                // The up actions only fire on the first frame of the press (held count 0).
                if (input.getUpHeldFrames() == 0) {
                    // Frame 80 climbs up with move 48 of kind 8.
                    if (code == 80) {
                        setScripts(new Script[]{buildMove((byte)48, false, (byte)8)});

                        return;
                    }
                    boolean standing = isStandingCode(code);
                    boolean crouching = isCrouchingFrame(code);
                    if (standing || crouching) {
                        // A ladder is mounted only if its [4] entry equals the current zone; the
                        // down branch checks [3] instead.
                        short ladder = findLadder((byte)30, (byte)40, false);
                        if ((ladder >= 0) && (GameScreen2.instance.game.ladders[ladder][4] == zoneIndex)) {
                            setScripts(new Script[]{buildMountLadder(ladder)});

                            return;
                        }
                        // Pickups of type 200..299 are taken only if one is first in the nearby
                        // list, unpinned, in frame 0, in the same zone and in front of the body
                        // centre. No fighter may come before it in the list.
                        Actor[] nearby = findNearby((short)100, facingRight);
                        if (nearby.length > 0) {
                            byte index = GameScreen2.findByType(nearby, (short)200, (short)299, (short)0);
                            if (index == 0) {
                                byte fighterIndex = GameScreen2.findByType(nearby, (short)10, (short)13, (short)index);
                                Actor item = (Sprite)nearby[index];
                                if (((fighterIndex > index) || (fighterIndex < 0)) && (item.frame == 0) && (!item.pinned) && (facingRight == (getCenterX() < item.getCenterX())) && (zoneIndex == item.zoneIndex)) {
                                    setScripts(new Script[]{buildPursuit(item, (byte)30), new ScriptRunner(new Actor[]{this}, new byte[]{45}, new Object[]{item}, new boolean[1])});

                                    return;
                                }
                            }
                            // A lever of type 55..59 needs no fighter nearby and the linked actor
                            // on its side (data[4] 0 uses link 6, 1 uses link 5) in frame 2. The
                            // script goes on the placeholder actor, whose script kind gates
                            // onFrameEnd.
                            index = GameScreen2.findByType(nearby, (short)55, (short)59, (short)0);
                            if (index >= 0) {
                                Sprite lever = (Sprite)nearby[index];
                                byte side;
                                if ((GameScreen2.findByType(nearby, (short)10, (short)13, (short)0) < 0)
                                        && (((side = lever.data[4]) == 0 && lever.getLinked(6).frame == 2) || (side == 1 && lever.getLinked(5).frame == 2))
                                        && (code != standShotEndFrame)) {
                                    GameScreen2.instance.game.placeholderActor.setScripts(new Script[]{new ScriptRunner(new Actor[]{this}, new byte[]{46}, new Object[]{lever}, new boolean[1])});

                                    return;
                                }
                            }
                        }
                        // Standing up from a crouch tests only the middle half of the standing box
                        // against platforms. Example: width 40 tests x from posX+10 over 20
                        // pixels.
                        short boxWidth = getFrameWidth(standFrame);
                        if ((crouching) && (!GameScreen2.instance.game.hitsPlatform((short)(posX + (boxWidth >> 2)), (scaled && (code != -1)) ? getY(standFrame) : posY, (short)(boxWidth >> 1), getFrameHeight(standFrame)))) {
                            setFrame(standFrame);

                            return;
                        }
                        // Standing plus up drops any script, detaches from the zone and starts
                        // frame 25; onFrameStart turns 25 into 17 when it ends and looks for
                        // ledges and ladders meanwhile.
                        if (standing) {
                            setScripts(null);

                            zoneIndex = Short.MIN_VALUE;

                            setFrame((byte)25);

                            return;
                        }
                    }
                }
                // The climb stops at the ladder top ([1]). If [3] is a zone index, move 50 steps
                // off onto it; otherwise the unit waits at the top.
                if (code == 93) {
                    if (posY + yOffset < GameScreen2.instance.game.ladders[ladderIndex][1]) {
                        yOffset = 0;

                        animationStopped = true;
                        if (GameScreen2.instance.game.ladders[ladderIndex][3] >= 0) {
                            setScripts(new Script[]{buildMove((byte)50, false, (byte)-1)});

                            return;
                        }
                    } else {
                        climb(true);
                    }
                    return;
                }
            } else if (input.isDown()) {
                // A first-frame down press while crouching mounts a ladder whose [3] entry is this
                // zone. Otherwise, within 5 pixels of a flagged zone edge, it starts the drop move
                // 47 of kind 7.
                if (input.getDownHeldFrames() == 0 && isCrouchingFrame(code)) {
                    short ladder = findLadder((byte)30, (byte)40, true);
                    if ((ladder >= 0) && (GameScreen2.instance.game.ladders[ladder][3] == zoneIndex)) {
                        setScripts(new Script[]{buildMountLadder(ladder)});

                        return;
                    }
                    short[] box = GameScreen2.instance.game.collisionBoxes[zoneIndex];
                    boolean pastMid = isPastZoneMid(zoneIndex);
                    if (((byte)box[5] & (pastMid ? 32 : -128)) != 0) {
                        short leftEdge = box[1];
                        short rightEdge = box[2];
                        if (pastMid ? posX + width >= rightEdge - 5 : posX <= leftEdge + 5) {
                            setScripts(new Script[]{buildMove((byte)47, false, (byte)7)});

                            return;
                        }
                    }
                }
                // Held down makes a standing unit crouch and drops a frame-80 unit off the edge
                // through enterRecovery.
                if (isStandingCode(code)) {
                    setFrame(crouchFrame);
                } else if (code == 80) {
                    enterRecovery((byte)17, zoneIndex, isPastZoneMid(zoneIndex), true);
                }
                if (code == 93) {
                    short[] ladder = GameScreen2.instance.game.ladders[ladderIndex];
                    // Descending past the ladder bottom ([2]) steps off with move 50 when [4]
                    // names a zone. With [4] equal to -1 the unit leaves as soon as its middle
                    // passes the bottom, in frame 17.
                    if (posY + yOffset + height > ladder[2] && ladder[4] >= 0) {
                        yOffset = 0;

                        setScripts(new Script[]{buildMove((byte)50, false, (byte)-1)});

                        return;
                    }
                    if (posY + yOffset + (height >> 1) > ladder[2] && ladder[4] == -1) {
                        yOffset = 0;

                        setScripts(new Script[]{buildLeaveLadder((byte)17)});

                        return;
                    }
                    climb(false);

                    return;
                }
            } else if (input.isFire()) {
                if (input.getFireHeldFrames() == 0) {
                    boolean standing = isStandingCode(code);
                    boolean crouching = isCrouchingFrame(code);
                    // A crouching unit under a platform ignores fire, since it could not stand
                    // into the action.
                    if ((crouching) && (GameScreen2.instance.game.hitsPlatform(getCenterX(), getY(standFrame), (short)0, getFrameHeight(standFrame)))) {
                        return;
                    }
                    if (standing || crouching) {
                        // Fire picks the first match in this order: a fighter within reach, an
                        // item of type 100..149, a pickup of type 250..299, doors 400..449, type
                        // 552, switches 411..419, and finally a shot.
                        Actor[] nearby = findNearby((short)90, facingRight);
                        byte fighterIndex = GameScreen2.findByType(nearby, (short)10, (short)13, (short)0);
                        if (fighterIndex >= 0) {
                            CombatUnit opponent = (CombatUnit)nearby[fighterIndex];
                            if (containsActor(nearby, opponent, (byte)1)) {
                                // A downed opponent gets code 59, one facing the same way (so its
                                // back is turned) gets 58, and otherwise a random combo 52 plus
                                // randomInt(3). The attack starts only if canHit confirms reach
                                // for that code.
                                byte throwCode = (isDeadCode(opponent.frame) ? (byte)59 : (facingRight == opponent.facingRight ? (byte)58 : (byte)(52 + ResourceLoader.randomInt(3))));
                                if (canHit(opponent, throwCode)) {
                                    setScripts(new Script[]{buildThrow(opponent, throwCode, standFrame)});

                                    return;
                                }
                            }
                        }
                        byte index = GameScreen2.findByType(nearby, (short)100, (short)149, (short)0);
                        if (index >= 0) {
                            Actor item = nearby[index];
                            // A pinned item still ends the fire handling without action, so
                            // nothing further down runs that frame.
                            if (!item.pinned) {
                                setScripts(new Script[]{buildPursuit(item, (byte)30), buildFeint(item)});
                            }
                            return;
                        }
                        index = GameScreen2.findByType(nearby, (short)250, (short)299, (short)0);
                        if (index >= 0) {
                            Sprite item = (Sprite)nearby[index];
                            if (item.frame == 0) {
                                Script[] actions = new Script[2];
                                actions[0] = buildPursuit(item, (byte)30);
                                Sprite pickup = (Sprite)nearby[index];
                                byte[] commands = new byte[]{0, 12, 0};
                                Object[] parameters = new Object[3];
                                boolean[] flags = new boolean[3];
                                Actor[] actors = GameScreen2.filledActors(this, 3);
                                // Same layout as buildFeint but always opens with frame 58. For
                                // the player getHitTicks(58) is {3}, giving {58, 3}.
                                parameters[0] = new byte[]{58, getHitTicks((byte)58)[0]};
                                parameters[1] = new Object[]{pickup, new Byte((byte)50), null};
                                parameters[2] = new byte[]{standFrame, -2};
                                flags[2] = true;
                                actions[1] = new ScriptRunner(actors, commands, parameters, flags);
                                setScripts(actions);
                            }
                            return;
                        }
                        Actor door;
                        short doorType;
                        // Doors are used only with no fighter in reach; types 400..409 get an
                        // approaching follow-up, and other plain doors an opcode-62 placeholder
                        // script with the door id and 8.
                        if (((index = GameScreen2.findByType(nearby, (short)400, (short)449, (short)0)) >= 0) && (fighterIndex < 0)
                                && (GameScreen2.isPlainType400To449(doorType = (door = nearby[index]).typeIndex)) && (!door.pinned)) {
                            if (GameScreen2.isType400To409(doorType)) {
                                setScripts(new Script[]{buildFollowUp(door, true)});

                                return;
                            }
                            GameScreen2.instance.game.placeholderActor.setScripts(new Script[]{new ScriptRunner(new Actor[]{this}, new byte[]{62}, new Object[]{new short[]{(short)door.actorId, 8}}, new boolean[1])});

                            return;
                        }
                        if (((index = GameScreen2.findByType(nearby, (short)552, (short)552, (short)0)) >= 0) && (fighterIndex < 0)) {
                            setScripts(new Script[]{buildFollowUp(nearby[index], false)});

                            return;
                        }
                        Actor switchActor;
                        if (((index = GameScreen2.findByType(nearby, (short)411, (short)419, (short)0)) >= 0) && (fighterIndex < 0) && (!(switchActor = nearby[index]).pinned)) {
                            GameScreen2.instance.game.placeholderActor.setScripts(new Script[]{buildFollowUp(switchActor, false), new ScriptRunner(new Actor[]{this}, new byte[]{58}, new Object[]{switchActor}, new boolean[1])});

                            return;
                        }
                        // A shot needs charges and no obstacle ahead, and cannot start mid-shot or
                        // from frame 90. Weapon 3 uses move 43 and the others move 42, which keeps
                        // input.
                        if ((!isCrouchingShotCode(code)) && (!isStandingShotCode(code)) && (code != 90) && (ammo[weapon] > 0) && (!hasObstacleAhead())) {
                            if (weapon == 3) {
                                setScripts(new Script[]{buildMove((byte)43, false, (byte)-1)});

                                return;
                            }
                            setScripts(new Script[]{buildMove((byte)42, true, (byte)-1)});

                            return;
                        }
                    }
                    return;
                }
                // Holding fire for four or more frames marks a pending attack that onFrameStart
                // fires when the current shot ends.
                if (input.getFireHeldFrames() >= 4) {
                    attackPending = true;

                    return;
                }
            } else if ((input.keyDown[8]) && (input.heldFrames[8] == 0) && (code != standShotFrame) && (code != standShotEndFrame) && (code != crouchShotFrame) && (code != crouchShotEndFrame) && (ammo[0] + ammo[2] + ammo[1] + ammo[3] > 0)) {
                // cycle to the next weapon that still has charges
                do {
                    weapon = (byte)(weapon + 1);

                    // Wraps 3 back to 0. The loop ends because the guard above requires a non-zero
                    // total over slots 0..3; for example weapon 1 with charges {5,0,0,2} moves to
                    // 2 (empty) and stops at 3.
                    weapon = (byte)(weapon % 4);
                } while (ammo[weapon] == 0);

                updateWeaponFrames();
            }
        }
    }

    /**
     * Always refreshes the frame set; callers can rely on it to re-map the current posture.
     */
    protected final void setWeapon(byte value) {
        weapon = value;
        updateWeaponFrames();
    }

    private void updateWeaponFrames() {
        byte code = frame;
        // Both tests use the old weapon's frames, so they must run before the switch overwrites
        // them. Only the exact crouchFrame counts as crouched; other idle frames, crouch steps
        // included, are refreshed to standFrame.
        boolean crouching = (code == crouchFrame);
        boolean refresh = ((code == -1) || (isCrouchingFrame(code)) || (isStandingCode(code)));
        switch (weapon) {
            case 0: {
                standFrame = 49;
                stepFrame = 83;
                crouchFrame = 42;
                crouchStepFrame = 87;
                standShotFrame = 37;
                standShotEndFrame = 0;
                crouchShotFrame = 35;
                crouchShotEndFrame = 1;
                break;
            }
            case 1: {
                standFrame = 51;
                stepFrame = 85;
                crouchFrame = 44;
                crouchStepFrame = 89;
                standShotFrame = 39;
                standShotEndFrame = 4;
                crouchShotFrame = 34;
                crouchShotEndFrame = 5;
                break;
            }
            case 2: {
                standFrame = 50;
                stepFrame = 84;
                crouchFrame = 43;
                crouchStepFrame = 88;
                standShotFrame = 38;
                standShotEndFrame = 2;
                crouchShotFrame = 36;
                crouchShotEndFrame = 3;
                break;
            }
            // Weapon 3 has no crouched shot frames (-1) and no stand shot end frame, so
            // onFrameStart never sets an end frame for it.
            case 3: {
                standFrame = 48;
                stepFrame = 82;
                crouchFrame = 40;
                crouchStepFrame = 86;
                standShotFrame = 6;
                standShotEndFrame = -1;
                crouchShotFrame = -1;
                crouchShotEndFrame = -1;
            }
        }

        // Example: crouched in frame 42 with weapon 0, switching to weapon 1 sets frame 44.
        if (refresh) {
            setFrame(crouching ? crouchFrame : standFrame);
        }
    }

    private boolean hasObstacleAhead() {
        short[][] boxes = GameScreen2.instance.game.collisionBoxes;
        // + binds before >>, so this is (shot frame width + 10) / 2; width 30 gives 20.
        short halfSpan = (short)(getFrameWidth(standShotFrame) + 10 >> 1);
        short left = getX(standShotFrame);
        short probeX = (short)(facingRight ? left + halfSpan : left + width - halfSpan);
        // Probes 54 pixels above the current zone's top, so zoneIndex must be a valid zone here.
        short probeY = (short)(boxes[zoneIndex][0] - 54);
        boolean blocked = false;
        for (short index = 0; index < boxes.length; index++) {
            short[] box = boxes[index];
            // A box blocks when the probe height lies between its top and one side's top ([4]
            // right, [3] left) and the probe x is within halfSpan of that side ([2] or [1]). Every
            // box is checked, without an early exit.
            if (box[4] != box[0] && box[4] <= probeY && probeY <= box[0] && Math.abs(box[2] - probeX) < halfSpan) {
                blocked = true;
            }
            if (box[3] != box[0] && box[3] <= probeY && probeY <= box[0] && Math.abs(box[1] - probeX) < halfSpan) {
                blocked = true;
            }
        }

        return blocked;
    }

    /**
     * True only for the player in frames 62 and 61, the first frames of the player's standing and
     * crouching turn scripts.
     */
    public final boolean flipsMidAnimation() {
        if (playerControlled) {
            byte code = frame;
            if (code == 62 || code == 61) {
                return true;
            }
        }
        return false;
    }

    /**
     * Always switches to frame 17, whatever code is passed. It places the unit just outside the
     * chosen zone edge and drops the zone.
     */
    final void enterRecovery(byte code, short zone, boolean toRight, boolean remember)
    {
        setFrame((byte)17);

        short[] box = GameScreen2.instance.game.collisionBoxes[zone];

        // The outward gap is the size difference between the stand box and the current width.
        // Example: edge 300, stand width 40 and width 30 give posX 310 on the right.
        posX = (short)(toRight ? box[2] + Math.abs(getFrameWidth(standFrame) - width) : box[1] - width - Math.abs(getFrameWidth(standFrame) - width));

        // With remember, the zone is stored encoded as -zone-1 (zone 4 becomes -5). onFrameStart
        // decodes it with -zoneIndex-1 so the same ledge is not grabbed again at once.
        zoneIndex = (short)(remember ? -zone - 1 : Short.MIN_VALUE);

        checkBorders = true;
    }

    protected final void onFrameStart()
    {
        GameScene game = GameScreen2.instance.game;
        byte code = frame;
        // A pending attack fires again as soon as a shot-end frame is reached, provided charges
        // remain and nothing blocks.
        if ((attackPending) && ((code == standShotEndFrame) || (code == crouchShotEndFrame)) && (ammo[weapon] != 0) && (!hasObstacleAhead())) {
            setScripts(new Script[]{buildMove(weapon == 3 ? (byte)43 : (byte)42, true, (byte)-1)});
        }
        // Transitions that only happen on the frame an animation finishes.
        if (animationEnded) {
            if ((code == stepFrame) || (code == 10)) {
                setFrame(standFrame);
            } else if (code == crouchStepFrame) {
                setFrame(crouchFrame);
            } else if (isStandingShotCode(code)) {
                // A held attack keeps firing at the end of a standing shot; otherwise the end
                // frame is set, except with weapon 3, which has none.
                if ((attackPending) && (ammo[weapon] > 0)) {
                    setScripts(new Script[]{buildMove(weapon == 3 ? (byte)43 : (byte)42, true, (byte)-1)});
                } else {
                    if (weapon != 3) {
                        setFrame(standShotEndFrame);
                    }
                }
            } else if (isCrouchingShotCode(code)) {
                // Crouched chaining excludes weapon 3; without a pending shot the unit settles in
                // crouchShotEndFrame.
                if ((attackPending) && (ammo[weapon] > 0) && (weapon != 3)) {
                    setScripts(new Script[]{buildMove((byte)42, true, (byte)-1)});
                } else {
                    setFrame(crouchShotEndFrame);
                }
            } else if (code == 25) {
                setFrame((byte)17);
            }
            if (playerControlled) {
                if ((code == 62) || (code == 61)) {
                    resetForwardHeld();
                } else if (code == 90) {
                    setFrame(crouchFrame);

                    resetForwardHeld();
                }
            } else if (isDeadCode(code)) {
                if (isDead()) {
                    game.removeActor(this);

                    return;
                }
                Actor[] nearby = findNearbyInRange(width, getFrameHeight(standFrame));
                boolean hitAny = false;
                byte count = (byte)nearby.length;
                for (byte index = 0; index < count; index = (byte)(index + 1)) {
                    if ((GameScreen2.isPlayerOrEnemy(nearby[index].typeIndex)) && (!((CombatUnit)nearby[index]).isDead()) && (collidesWith(nearby[index], standFrame))) {
                        hitAny = true;
                    }
                }
                if (!hitAny) {
                    setFrame(standFrame);
                }
            }
        }
        Script current = game.placeholderActor.getScript();
        byte currentKind = current != null ? current.scriptKind : -1;

        // Leaving the world rectangle kills and removes the unit, except while the placeholder
        // runs a kind-12 script.
        if ((currentKind != 12) && (!ResourceLoader.intersects(posX, posY, width, height, 0, 0, game.worldWidth, game.worldHeight))) {
            setHealth((short)0);

            game.removeActor(this);
        }

        if (playerControlled) {
            // Airborne player (frames 25 or 17, no zone, yOffset below 40) looks for a ladder,
            // then for ledges; the ladder just left is excluded via its -ladderIndex-1 encoding.
            if ((!hasZone()) && ((code == 25) || (code == 17)) && (!isDead()) && (yOffset < 40)) {
                short ladder = findLadder((byte)10, (byte)10, false);
                if ((ladder != Short.MIN_VALUE) && (ladder != -ladderIndex - 1)) {
                    setScripts(new Script[]{new ScriptRunner(new Actor[]{this}, new byte[]{51}, new Object[]{new Short(ladder)}, new boolean[1])});

                    return;
                }
                // Only while moving up: a zone in front of the body centre whose near top corner
                // is level with its top and which has bit 16 or 64 set starts the climb move 53 of
                // kind 13.
                if (yOffset < 0) {
                    // while rising, look for a ledge around the body centre
                    short reachX = (short)(width / 3);
                    short reachY = (short)(height / 3);
                    short centerY = getCenterY();
                    short top = (short)(centerY - reachY);
                    short bottom = (short)(centerY + reachY);
                    short left = (short)(posX - reachX);
                    short right = (short)(posX + reachX);
                    if (facingRight) {
                        left += width;
                        right += width;
                    }
                    short zone = findZone(top, bottom, left, right);
                    if ((zone >= 0) && (zone != -zoneIndex - 1)) {
                        short[] box = game.collisionBoxes[zone];
                        short boxTop = box[0];
                        short leftTop = box[3];
                        short rightTop = box[4];
                        boolean pastMid = isPastZoneMid(zone);
                        // pastMid pairs the right corner ([4]) with bit 16; otherwise the left
                        // corner ([3]) goes with bit 64.
                        if ((pastMid ? rightTop == boxTop : leftTop == boxTop) && (((byte)box[5] & (pastMid ? 16 : 64)) != 0)) {
                            zoneIndex = zone;
                            checkBorders = false;

                            setScripts(new Script[]{buildMove((byte)53, false, (byte)13)});
                        }
                    }
                }
                // grab a ledge at head height
                short reachX = (short)(width >> 1);
                short reachY = (short)(height / 3);
                short top = (short)(posY - reachY);
                short bottom = (short)(posY + reachY);
                short left = (short)(posX - reachX);
                short right = (short)(posX + reachX);
                if (facingRight) {
                    left += width;
                    right += width;
                }
                // A flagged ledge at head height puts the player in hanging frame 80, snapped 2
                // pixels inside the edge and 4 above the top. Example: pastMid with box[2] 300
                // gives posX 298.
                short zone = findZone(top, bottom, left, right);
                if ((zone >= 0) && (zone != -zoneIndex - 1)) {
                    short[] box = game.collisionBoxes[zone];
                    short boxTop = box[0];
                    short leftTop = box[3];
                    short rightTop = box[4];
                    boolean pastMid = isPastZoneMid(zone);
                    if ((pastMid ? rightTop == boxTop : leftTop == boxTop) && (((byte)box[5] & (pastMid ? 32 : -128)) != 0)) {
                        zoneIndex = zone;
                        checkBorders = false;

                        setFrame((byte)80);

                        posX = (short)(pastMid ? box[2] - 2 : box[1] - width + 2);

                        posY = (short)(boxTop - 4);
                    }
                }
                return;
            }
        } else {
            // AI only runs for a visible, living unit that is not in a stagger, recovery, hit or
            // death frame, and only while the camera follows a living player.
            if ((!visible) || (isDead())) {
                return;
            }
            if ((code == 10) || (code == 17) || (isHitReactionCode(code)) || (isDyingCode(code)) || (isDeadCode(code))) {
                return;
            }

            CombatUnit player = (CombatUnit)game.playerActor;
            if ((player.isDead()) || (game.getCameraTarget() != player)) {
                return;
            }

            // Looks lastX (180) pixels ahead; seeing the player records the facing side in
            // lastDirection.
            Actor[] nearby = findNearby(lastX, facingRight);
            boolean playerNear = containsActor(nearby, player, (byte)0);
            if (playerNear) {
                lastDirection = (facingRight ? (byte)2 : (byte)1);
            }

            // One roll per frame is shared by every step's chance test, so the chances are
            // compared against the same number.
            int roll = ResourceLoader.randomInt(100);
            // Steps are tried from 11 down to 0, so higher steps win. The first step that acts
            // becomes patternStep and returns. Example: pattern 0, rule 2 at [0][6], player near
            // with a clear shot and roll 12 < 25 fires, and the next frame reads row 6.
            for (byte step = 11; step >= 0; step = (byte)(step - 1)) {
                byte rule = moveTable[patternId][patternStep][step];
                // 2: always try this step, 1: only while idle
                if (rule != 2) {
                    if (rule != 1) {
                        continue;
                    }
                    if (scripts != null) {
                        continue;
                    }
                }
                boolean handled;
                switch (step) {
                    case 0: {
                        int pause = 10;
                        // The idle pause depends on the previous step: 60 after rows 2 or 3,
                        // 40..60 after row 7, 10 otherwise.
                        switch (patternStep) {
                            case 2:
                            case 3:
                                pause = 60;
                                break;
                            case 7:
                                pause = ResourceLoader.randomInt(40, 60);
                                break;
                            case 10:
                            case 11:
                                pause = 10;
                        }
                        // Pattern 6 also faces the player and shows frame 29 while waiting.
                        if (patternId == 6) {
                            facingRight = getCenterX() < player.getCenterX();
                            setFrame((byte)29);
                        }
                        setScripts(new Script[]{buildPause(pause)});

                        handled = true;

                        break;
                    }
                    case 1: {
                        if (playerNear) {
                            int pause = 10;
                            // With the player near, the pause is short and random, its range
                            // chosen by the previous row.
                            switch (patternStep) {
                                case 0:
                                case 2:
                                case 4:
                                    pause = ResourceLoader.randomInt(8, 12);
                                    break;
                                case 5:
                                    pause = ResourceLoader.randomInt(3, 5);
                                    break;
                                case 6:
                                case 8:
                                    pause = ResourceLoader.randomInt(7, 11);
                                    break;
                                case 9:
                                    pause = ResourceLoader.randomInt(12, 15);
                            }

                            setScripts(new Script[]{buildPause(pause)});

                            handled = true;

                            break;
                        }
                        handled = false;

                        break;
                    }
                    case 2: {
                        if ((!playerNear) && (lastDirection != 0)) {
                            setScripts(new Script[]{buildTurn()});

                            handled = true;

                            break;
                        }
                        handled = false;

                        break;
                    }
                    case 3: {
                        if (lastDirection == 0) {
                            // Turns and slides reach pixels in the new direction: facing right
                            // gives -reach, so the unit walks back left after turning.
                            int offset = (facingRight ? -reach : (int)reach);

                            setScripts(new Script[]{buildTurn(), buildSlide(offset, (byte)29)});

                            handled = true;

                            break;
                        }
                        handled = false;

                        break;
                    }
                    case 4: {
                        if ((!playerNear) && (lastDirection != 0)) {
                            // Walks lastX toward the remembered side; the turn is skipped if
                            // already facing it. Example: side 1 from posX 500 targets 320.
                            // lastDirection is then cleared so this fires once.
                            int slideCode = typeIndex == 12 ? 29 : 30;
                            int offset = lastDirection == 2 ? (int)lastX : -lastX;
                            Script turn = buildTurn();
                            turn.skipped = (facingRight == (lastDirection == 2));

                            setScripts(new Script[]{turn, buildSlide(offset, (byte)slideCode)});

                            lastDirection = 0;

                            handled = true;

                            break;
                        }
                        handled = false;

                        break;
                    }
                    case 5: {
                        if ((playerNear) && (hasZone()) && (zoneIndex == player.zoneIndex)) {
                            byte playerCode = player.frame;
                            // Chases when out of charges or the player crouches (type 12 also when
                            // the player is in 80 or 93), but only in the same zone and within
                            // contact range.
                            boolean chase = (ammo[weapon] == 0) || (player.isCrouchingFrame(playerCode));
                            if (typeIndex == 12) {
                                chase = chase || playerCode == 80 || playerCode == 93;
                            }
                            if ((chase) && (containsActor(nearby, player, (byte)1))) {
                                int approachCode = typeIndex == 12 ? 29 : 30;
                                setScripts(new Script[]{buildPursuit(player, (byte)approachCode)});

                                handled = true;

                                break;
                            }
                        }
                        handled = false;

                        break;
                    }
                    case 6: {
                        if (playerNear) {
                            // The level check uses a point 54 pixels above the feet: same zone, or
                            // that point inside the player's vertical span.
                            int feetY = posY + height - 54;
                            if ((zoneIndex == player.zoneIndex) || ((feetY > player.posY) && (feetY < player.posY + player.height))) {
                                if ((isStandingCode(frame)) && (ammo[weapon] > 0) && (hasClearShot(nearby))) {
                                    byte playerCode = player.frame;
                                    // Fires on the roll or whenever the player is in a standing,
                                    // shot or grapple frame. From row 5 the roll must also beat
                                    // shootChanceAfterChase, so pattern 2 (0) never fires from
                                    // there.
                                    boolean fire = (roll < shootChance) || (player.isStandingCode(playerCode)) || (isStandingShotCode(playerCode)) || (isCrouchingShotCode(playerCode)) || (isGrappleCode(playerCode));
                                    switch (patternStep) {
                                        case 5:
                                            fire &= roll < shootChanceAfterChase;
                                    }
                                    if (fire) {
                                        setFrame(standFrame);
                                        byte volley = (byte)ResourceLoader.randomInt(2, 4);
                                        Script shot;
                                        // Type 13 fires a volley of 2..4 with opcode 66 when it
                                        // has that many charges, otherwise a single shot.
                                        if ((typeIndex == 13) && (ammo[weapon] >= volley)) {
                                            shot = new ScriptRunner(new Actor[]{this}, new byte[]{66}, new Object[]{new Byte(volley)}, new boolean[1]);
                                        } else {
                                            shot = buildMove((byte)42, false, (byte)-1);
                                        }
                                        setScripts(new Script[]{shot});

                                        handled = true;

                                        break;
                                    }
                                }
                            }
                        }
                        handled = false;

                        break;
                    }
                    case 7: {
                        // Step 7 acts whenever its rule allows, with the same move 43 the player
                        // uses for weapon 3.
                        setScripts(new Script[]{buildMove((byte)43, false, (byte)-1)});

                        handled = true;

                        break;
                    }
                    case 8: {
                        // Melee needs the player in contact range while standing. Type 12 uses 58
                        // against a player in 80 or 93, else 57 if canHit confirms reach.
                        if ((playerNear) && (isStandingCode(frame)) && (containsActor(nearby, player, (byte)1))) {
                            byte playerCode = player.frame;
                            if ((typeIndex == 12) && ((playerCode == 80) || (playerCode == 93)) && (canHit(player, (byte)58))) {
                                setScripts(new Script[]{buildThrow(player, (byte)58, standFrame)});

                                handled = true;

                                break;
                            }
                            if (canHit(player, (byte)57)) {
                                setScripts(new Script[]{buildThrow(player, (byte)57, standFrame)});

                                handled = true;

                                break;
                            }
                        }
                        handled = false;

                        break;
                    }
                    case 10: {
                        // A bullet coming toward the unit records the side; ducking also needs the
                        // unit unpinned and the roll under duckChance.
                        if (hasIncomingShot(nearby)) {
                            lastDirection = (facingRight ? (byte)2 : (byte)1);
                            if ((!pinned) && (roll < duckChance)) {
                                setScripts(new Script[]{buildDuck()});

                                handled = true;

                                break;
                            }
                        }
                        handled = false;

                        break;
                    }
                    case 11: {
                        if (hasGrenadeAhead(nearby)) {
                            lastDirection = (facingRight ? (byte)2 : (byte)1);
                            if (roll < fleeGrenadeChance) {
                                int slideCode = typeIndex == 12 ? 29 : 30;
                                // Flees a grenade ahead: turn, slide lastX away, then turn back to
                                // face it.
                                setScripts(new Script[]{buildTurn(), buildSlide(facingRight ? -lastX : (int)lastX, (byte)slideCode), buildTurn()});

                                handled = true;

                                break;
                            }
                        }
                        handled = false;

                        break;
                    }
                    default: {
                        handled = false;
                    }
                }
                if (handled) {
                    patternStep = step;

                    return;
                }
            }
        }
    }

    /**
     * Event codes come from unshown callers; each case returns after handling. Case 0 with an
     * ordinary player frame other than the walking ones breaks out with no change.
     */
    public final void onEvent(byte event, Actor source, Object argument)
    {
        byte code = frame;
        boolean helpless = (isDyingCode(code)) || (isDead());
        boolean crouchRunning = (code == 90);
        switch (event) {
            case 0: {
                if (GameScreen2.instance.game.getCameraTarget() == this) {
                    GameScreen2.instance.game.setCameraAlign((byte)0);
                }

                boolean movingLeft = (xOffset < 0);
                // A healthy unit that is not running, knocked down or in frames 18 or 10 is
                // handled per side; helpless or listed frames drop their scripts and fall off.
                if ((!crouchRunning) && (!helpless) && (!isDeadCode(code)) && (code != 18) && (code != 10)) {
                    if (!playerControlled) {
                        xOffset = 0;

                        return;
                    }
                    if ((code != 30) && (code != stepFrame) && (code != crouchStepFrame)) {
                        break;
                    }
                    // A player mid-step first tries canRetreatFrom, which halts sideways motion;
                    // otherwise a flagged zone edge starts drop move 47, and an unflagged one
                    // drops past it.
                    if (canRetreatFrom(null)) {
                        return;
                    }
                    if (((byte)GameScreen2.instance.game.collisionBoxes[zoneIndex][5] & (movingLeft ? -128 : 32)) != 0) {
                        setScripts(new Script[]{buildMove((byte)47, false, (byte)7)});

                        return;
                    }
                    // toRight is the opposite of movingLeft, so the unit is placed past the edge
                    // it was moving toward, and the zone is not remembered.
                    enterRecovery((byte)17, zoneIndex, !(movingLeft), false);

                    return;
                }
                setScripts(null);
                scaled = true;

                enterRecovery((byte)17, zoneIndex, !(movingLeft), false);

                return;
            }
            case 1: {
                setScripts(null);

                setFrame((byte)17);

                return;
            }
            case 2: {
                xOffset = 0;

                return;
            }
            case 3: {
                if (!playerControlled) {
                    // Opponents survive this event only at yOffset 32 or less, while the player's
                    // limit below is under 32. Example: yOffset 32 stands an opponent up but kills
                    // the player.
                    if ((!isDead()) && (yOffset <= 32)) {
                        setFrame(standFrame);

                        return;
                    }
                    yOffset = 0;
                    queueDeath((byte)14, false, true);

                    return;
                }
                ladderIndex = Short.MIN_VALUE;

                if ((yOffset < 32) && (!helpless)) {
                    // The player lands only if the middle of the standing box lies strictly inside
                    // the zone's x range.
                    short middleX = (short)(posX + (getFrameWidth(standFrame) >> 1));
                    short[] box = GameScreen2.instance.game.collisionBoxes[zoneIndex];
                    short leftEdge = box[1];
                    short rightEdge = box[2];
                    if ((middleX > leftEdge) && (middleX < rightEdge)) {
                        yOffset = 0;
                        Actor[] nearby;
                        byte index;
                        CombatUnit opponent;
                        byte opponentCode;
                        // Landing next to a downed fighter within 90 by 30 turns into a code-59
                        // attack if canHit reaches it.
                        if (((nearby = findNearbyInRange((short)90, (short)30)).length > 0)
                                && ((index = GameScreen2.findByType(nearby, (short)10, (short)13, (short)0)) >= 0)
                                && ((isDeadCode(opponentCode = (opponent = (CombatUnit)nearby[index]).frame)) || (isDyingCode(opponentCode)))
                                && (canHit(opponent, (byte)59))) {
                            xOffset = 0;

                            setScripts(new Script[]{buildThrow(opponent, (byte)59, standFrame)});

                            return;
                        }
                        // Normal landing: frame 26 then standFrame, as a kind-3 script.
                        setScripts(new Script[] {new ScriptRunner(GameScreen2.filledActors(this, 2), new byte[] {0, 0}, new Object[] {new byte[] {26, -1}, new byte[] {standFrame, -2}}, new boolean[2], false, (byte)3)});

                        return;
                    }
                    // Missing the platform halves sideways speed and drops past the nearer edge.
                    // The zone is remembered only when facing that edge, so its ledge cannot be
                    // re-grabbed at once.
                    xOffset >>= 1;

                    boolean pastRight = middleX >= rightEdge;

                    enterRecovery((byte)17, zoneIndex, pastRight, facingRight == pastRight);

                    return;
                }
                yOffset = 0;

                queueDeath((byte)14, false, false);

                return;
            }
            case 4: {
                yOffset = 0;

                return;
            }
            case 50: {
                // Only type 14 reacts, and only to a source of type 350; every hit raises the
                // status alert.
                if ((typeIndex == 14) && (source.typeIndex == 350)) {
                    victoryCount = (byte)(victoryCount + 1);

                    ((StatusWidget)GameScreen2.instance.game.statusBar).setAlert(true);

                    // On exactly the third hit the placeholder runs a player script and then
                    // buildIdleSequence(false); later hits only raise the alert.
                    if (victoryCount == 3) {
                        GameScreen2.instance.game.placeholderActor.setScripts(new Script[] {new ScriptRunner(new Actor[] {GameScreen2.instance.game.playerActor, null}, new byte[] {57, 73}, new Object[] {null, new Byte((byte)1)}, new boolean[2]), buildIdleSequence(false)});
                    }
                    return;
                }
                break;
            }
        }
    }

    /**
     * Nine steps mixing the player, this unit and null actors. skipIntro swaps the first step for
     * opcode 1 with no parameter and passes 1 instead of 4 to the last step.
     */
    protected final Script buildIdleSequence(boolean skipIntro) {
        Actor[] actors = {GameScreen2.instance.game.playerActor, GameScreen2.instance.game.playerActor, null, this, this, this, null, null, GameScreen2.instance.game.playerActor};
        byte[] commands = new byte[]{40, 18, 33, 20, 3, 0, 14, 73, 23};
        Object[] parameters = new Object[9];
        boolean[] flags = new boolean[9];

        if (skipIntro) {
            commands[0] = 1;
            parameters[0] = null;
        } else {
            parameters[0] = new byte[]{18, 0};
        }
        parameters[1] = this;
        parameters[2] = new Byte((byte)1);
        parameters[3] = null;
        parameters[4] = null;

        parameters[5] = new byte[] {30, -2};
        parameters[6] = new Integer(60);
        parameters[7] = new Byte((byte)0);
        parameters[8] = skipIntro ? new Byte((byte)1) : new Byte((byte)4);

        return new ScriptRunner(actors, commands, parameters, flags);
    }

    /**
     * Only in a step frame past tick 0, and with the unit above the attacker (or no attacker),
     * does it stop sideways motion and report true; callers then skip their own handling.
     */
    private boolean canRetreatFrom(Actor attacker) {
        boolean above = (attacker == null) || (posY < attacker.posY);

        if (((frame == stepFrame) || (frame == crouchStepFrame)) && (tick > 0) && (above)) {
            xOffset = 0;

            return true;
        }
        return false;
    }

    /**
     * Lists the animation ticks on which an attack frame can land a hit, as checked by onCollide.
     * The player's combos 52, 53 and 54 have three ticks each, matching the damage table there;
     * unknown codes return {0}.
     */
    protected final byte[] getHitTicks(byte code) {
        if (playerControlled) {
            switch (code) {
                case 60: {
                    return new byte[]{2};
                }
                case 23: {
                    return new byte[]{4};
                }
                case 58: {
                    return new byte[]{3};
                }
                case 59: {
                    return new byte[]{5};
                }
                case 52:
                case 53:
                case 54: {
                    return (code == 52 ? new byte[]{4, 11, 17} : (code == 53 ? new byte[]{3, 8, 15} : new byte[]{3, 7, 11}));
                }
            }
        } else {
            switch (typeIndex) {
                case 10: {
                    switch (code) {
                        case 57: {
                            return new byte[]{4};
                        }
                    }
                    break;
                }
                case 11: {
                    switch (code) {
                        case 57: {
                            return new byte[]{4};
                        }
                    }
                    break;
                }
                case 12: {
                    switch (code) {
                        case 57: {
                            return new byte[]{4};
                        }
                        case 58: {
                            return new byte[]{2};
                        }
                    }
                    break;
                }
                case 13: {
                    switch (code) {
                        case 57: {
                            return new byte[]{2};
                        }
                    }

                    break;
                }
            }
        }

        return new byte[]{0};
    }

    /**
     * Returns 0 for the cases handled or ignored below, and 1 for the fall-through and the other
     * listed cases.
     */
    protected final byte onCollide(Actor other) {
        byte code = frame;
        boolean helpless = (isDyingCode(code)) || (isDeadCode(code)) || (isDead());
        short otherType = other.typeIndex;
        byte otherCode = other.frame;

        if (playerControlled) {
            // Pickups 93..99 affect only a living player: 99 restores 50 health (clamped), and 95,
            // 96, 97 and 93 add 20, 25, 6 and 4 charges to slots 0, 1, 2 and 3.
            if (GameScreen2.isType93To99(otherType)) {
                if (!helpless) {
                    if (otherType == 99) {
                        setHealth((short)(health + 50));
                    } else {
                        int pickedWeapon = -1;
                        if (otherType == 95) {
                            pickedWeapon = 0;
                        } else if (otherType == 96) {
                            pickedWeapon = 1;
                        } else if (otherType == 97) {
                            pickedWeapon = 2;
                        } else if (otherType == 93) {
                            pickedWeapon = 3;
                        }
                        int amount = 0;
                        if (pickedWeapon == 3) {
                            amount = 4;
                        } else if (pickedWeapon == 0) {
                            amount = 20;
                        } else if (pickedWeapon == 1) {
                            amount = 25;
                        } else if (pickedWeapon == 2) {
                            amount = 6;
                        }
                        // Charges cap at 127 so the byte cannot overflow: 110 plus 25 gives 127.
                        ammo[pickedWeapon] = (byte)Math.min(ammo[pickedWeapon] + amount, 127);

                        // An empty current weapon switches to the new pickup unless it is weapon
                        // 3.
                        if ((ammo[weapon] == 0) && (pickedWeapon != 3) && (pickedWeapon != weapon)) {
                            weapon = (byte)pickedWeapon;
                            updateWeaponFrames();
                        }
                    }
                }
                return 0;
            }
            if (otherType == 300) {
                if (code != 10 && code != 18 && !isDead()) {
                    if (canRetreatFrom(null)) {
                        return 1;
                    }
                    short otherX = other.posX;
                    // Steam of type 300 hurts only with at least 5 pixels of horizontal overlap
                    // and while pollSteamDamage reports damage.
                    boolean overlapping = (otherX + 5 < posX + width) && (otherX + other.width - 5 > posX);
                    byte damage;
                    if (overlapping && (damage = ((Sprite)other).pollSteamDamage()) > 0) {
                        int reaction = -1;
                        // Ladder frames leave the ladder in frame 17; the other listed frames take
                        // damage with reaction -1. Any remaining frame stops, turns toward the
                        // steam and reacts crouched (18) or standing (10).
                        if ((code != 93) && (code != 95) && (code != 92) && (code != 94) && (code != 91)) {
                            if ((code != 80) && (code != 26) && (code != 25) && (code != 97) && (code != 17) && (code != 79) && (code != 81)) {
                                setScripts(null);

                                attachToZone(height, zoneIndex, code);

                                facingRight = (getCenterX() < other.getCenterX());

                                reaction = (isCrouchingFrame(code) ? 18 : 10);
                            }
                        } else {
                            setScripts(new Script[]{buildLeaveLadder((byte)17)});
                        }
                        takeHit((byte)reaction, !(facingRight), damage, (byte)12, false);
                    }
                }
                return 0;
            }
            // Types 55..59 kill a living player outright with bursts both ways; ladder, jump and
            // ledge frames each drop the unit differently, and it takes over the other's yOffset.
            if (GameScreen2.isType55To59(otherType)) {
                if (!helpless) {
                    short centerX = getCenterX();
                    short burstY = (short)(posY + height / 3);
                    if (code == 93) {
                        setScripts(new Script[]{buildLeaveLadder((byte)17)});

                        setHealth((short)0);

                        Sprite.spawnBurst(centerX, burstY, !(facingRight));
                        Sprite.spawnBurst(centerX, burstY, facingRight);

                        yOffset = other.yOffset;
                    } else if ((code == 25) || (code == 17)) {
                        setFrame((byte)17);

                        yOffset = other.yOffset;

                        setHealth((short)0);

                        Sprite.spawnBurst(centerX, burstY, !(facingRight));
                        Sprite.spawnBurst(centerX, burstY, facingRight);
                    } else if ((code == 80) || (code == 26) || (code == 97) || (code == 79) || (code == 81)) {
                        setScripts(null);

                        enterRecovery((byte)17, zoneIndex, !(facingRight), false);

                        setHealth((short)0);

                        Sprite.spawnBurst(centerX, burstY, !(facingRight));
                        Sprite.spawnBurst(centerX, burstY, facingRight);

                        yOffset = other.yOffset;
                    }
                }
                return 0;
            }
            if (GameScreen2.isType500To509(otherType)) {
                if (!helpless) {
                    queueDeath((byte)14, facingRight, true);
                }

                return 0;
            }
            if (GameScreen2.isType340To399(otherType)) {
                if ((otherType == 352) && (canRetreatFrom(other))) {
                    return 1;
                }
                return 0;
            }
            if (otherType == 9) {
                return 0;
            }
        } else if (GameScreen2.isType93To99(otherType)) {
            return 0;
        }

        if (GameScreen2.isPlayerOrEnemy(otherType)) {
            CombatUnit attacker = (CombatUnit)other;
            if (!playerControlled) {
                if (otherType == 0) {
                    // Opponents remember the side of a touching player even when busy.
                    lastDirection = (attacker.getCenterX() < getCenterX() ? (byte)1 : (byte)2);
                }

                boolean busy = (code == 17) || (code == 10) || (isDyingCode(code)) || (isDeadCode(code));
                if (!busy) {
                    Script current = getScript();
                    boolean dodging = (current != null) && (current.scriptKind == 2);

                    // A player dropping (frame 25 or 17, yOffset over 4) whose bottom is above
                    // this unit's centre makes it face up and play the kind-2 sequence 11 then 7.
                    // patternStep 9 ends the current plan.
                    if (!dodging && ((otherCode == 25) || (otherCode == 17)) && (attacker.yOffset > 4) && (attacker.getCenterY() + (attacker.height >> 1) < getCenterY())) {
                        facingRight = (getCenterX() < attacker.getCenterX());

                        setScripts(new Script[]{buildSequence(new byte[]{11, 7}, new byte[]{-1, -2}, (byte)2)});

                        patternStep = 9;

                        return 1;
                    }
                    boolean evading = (current != null) && (current.scriptKind == 1);
                    if (!evading) {
                        byte attackerCode = attacker.frame;
                        boolean threatened;
                        // Frames 97, 95 and 92 always threaten. Within 50 pixels, 81 threatens
                        // with a negative getDistanceY and 79 with a positive one.
                        if ((attackerCode != 97) && (attackerCode != 95) && (attackerCode != 92)) {
                            if (Math.abs(getDistanceX(attacker)) <= 50) {
                                threatened = ((attackerCode == 81) && (getDistanceY(attacker) < 0)) || ((attackerCode == 79) && (getDistanceY(attacker) > 0));
                            } else {
                                threatened = false;
                            }
                        } else {
                            threatened = true;
                        }

                        if (threatened) {
                            boolean attackerOnLeft = (attacker.posX < posX);
                            boolean attackerFalling = (otherCode == 17) || (otherCode == 97);
                            // Seven-step kind-1 dodge. The kind-1 check above keeps it from
                            // restarting while it runs; the wait is 1 against falling frames 17 or
                            // 97, else 5.
                            byte[] commands = new byte[]{18, 14, 1, 0, 0, 0, 18};
                            Actor[] actors = GameScreen2.filledActors(this, 7);
                            Object[] parameters = new Object[7];
                            boolean[] flags = new boolean[7];
                            parameters[0] = this;
                            parameters[1] = new Integer(attackerFalling ? 1 : 5);
                            parameters[2] = attackerOnLeft ? null : this;
                            parameters[3] = new byte[]{standFrame, -2};
                            parameters[4] = new byte[]{10, -1};
                            parameters[5] = new byte[]{standFrame, -2};
                            parameters[6] = null;
                            setScripts(new Script[]{new ScriptRunner(actors, commands, parameters, flags, false, (byte)1)});

                            patternStep = 9;
                            return 0;
                        }
                    }
                }
            }
            // Downed or dying attackers never deal melee damage.
            if ((isDyingCode(otherCode)) || (isDeadCode(otherCode))) {
                return 0;
            }
            // Except for 59, a grapple frame counts only if the attacker faces this unit (60
            // reversed, as in canHit).
            boolean grappled = (!isDead()) && (isGrappleCode(otherCode));
            if (otherCode != 59) {
                if (grappled) {
                    grappled = ((otherCode == 60 ? (!attacker.facingRight) : attacker.facingRight) == (attacker.getCenterX() < getCenterX()));
                } else {
                    grappled = false;
                }
            }
            if (grappled) {
                byte[] hitTicks = attacker.getHitTicks(otherCode);
                boolean onHitTick = false;
                for (int index = 0; index < hitTicks.length; index++) {
                    if (other.tick == hitTicks[index]) {
                        onHitTick = true;
                        break;
                    }
                }

                // Damage lands only on a listed hit tick and when other.ticks is 0, so one tick
                // cannot hit twice.
                if ((onHitTick) && (other.ticks == 0)) {
                    int reaction;
                    if (playerControlled) {
                        if (isCrouchingFrame(frame)) {
                            reaction = 65;
                        } else {
                            reaction = 64;
                        }
                    } else {
                        reaction = 66;
                        setScripts(null);
                        patternStep = 9;
                    }
                    boolean fromRight = getCenterX() > attacker.getCenterX();
                    byte attackerCode = attacker.frame;
                    byte attackerStep = attacker.tick;
                    byte damage = 0;
                    // Player finishers and the last tick of each combo deal 127, which kills any
                    // unit since health never exceeds 100. Example: combo 53 deals 5 at ticks 3
                    // and 8 and 127 at 15.
                    if (attacker.playerControlled) {
                        switch (attackerCode) {
                            case 23:
                            case 58:
                            case 59:
                            case 60:
                                damage = 127;
                                break;
                            case 52:
                                switch (attackerStep) {
                                    case 4:
                                    case 11:
                                        damage = 5;
                                        break;
                                    case 17:
                                        damage = 127;
                                        break;
                                }
                                break;
                            case 53:
                                switch (attackerStep) {
                                    case 3:
                                    case 8:
                                        damage = 5;
                                        break;
                                    case 15:
                                        damage = 127;
                                        break;
                                }
                                break;
                            case 54:
                                switch (attackerStep) {
                                    case 3:
                                    case 7:
                                        damage = 5;
                                        break;
                                    case 11:
                                        damage = 127;
                                        break;
                                }
                                break;
                        }
                    } else {
                        switch (attacker.typeIndex) {
                            case 10:
                                if (attackerCode == 57) {
                                    damage = 20;
                                }
                                break;
                            case 11:
                                if (attackerCode == 57) {
                                    damage = 15;
                                }
                                break;
                            case 12:
                                switch (attackerCode) {
                                    case 57:
                                        damage = 35;
                                        break;
                                    case 58:
                                        damage = 15;
                                        break;
                                }
                                break;
                            case 13:
                                if (attackerCode == 57) {
                                    damage = 20;
                                }
                                break;
                        }
                    }
                    takeHit((byte)reaction, fromRight, damage, randomDeathFrame(), false);

                    return 0;
                }
            }
        }

        // Walking into a used pickup (frame other than 0) stops the run and resets the held
        // counters.
        if ((GameScreen2.isType250To299(otherType)) && (otherCode != 0) && (code == 30)) {
            setFrame(standFrame);

            resetForwardHeld();

            return 0;
        }
        if ((otherType == 1) || (otherType == 300) || (otherType == 30) || (GameScreen2.isType411To419(otherType)) || (GameScreen2.isType420To429(otherType)) || (GameScreen2.isType450To499(otherType)) || (GameScreen2.isPlainType400To449(otherType)) || (GameScreen2.isType340To399(otherType)) || (otherType == 75) || (otherType == 603) || (GameScreen2.isType55To59(otherType))) {
            return 0;
        }
        if (otherType == 601) {
            // An explosion (601) kills a living unit that is not its owner (data[0]) during its
            // first five ticks.
            if ((!isDead()) && (!isDyingCode(code)) && (((Sprite)other).data[0] != actorId) && (other.tick < 5)) {
                queueDeath(randomDeathFrame(), getCenterX() > other.getCenterX(), false);
            }

            return 0;
        }
        if ((!helpless) && (GameScreen2.isType510To519(otherType))) {
            // A 510..519 object falling faster than 15 and within half a width of the centre
            // kills.
            if ((other.yOffset > 15) && (Math.abs(other.getCenterX() - getCenterX()) < width >> 1)) {
                queueDeath((byte)14, getCenterX() < other.getCenterX(), false);

                return 0;
            }
        } else if (otherType == 600) {
            if (!helpless) {
                // Crouching avoids bullets shown in frames 3, 4 and 5; a unit's own bullets
                // (data[1]) never hit it.
                if ((otherCode == 3) || (otherCode == 5) || (otherCode == 4)) {
                    if ((isCrouchingFrame(frame)) || (isCrouchingFrame(frame))) {
                        return 0;
                    }
                }
                Sprite projectile = (Sprite)other;
                if (actorId == projectile.data[1]) {
                    return 0;
                }
                byte currentCode = frame;
                int reaction = -1;
                if (playerControlled) {
                    boolean blocked = (isDyingCode(currentCode)) || (isDeadCode(currentCode)) || (isDead());
                    // The player reacts only outside frames 24 and 25 and while alive; otherwise
                    // the reaction is -1 but damage still applies.
                    if ((currentCode != 24) && (currentCode != 25) && (!blocked)) {
                        reaction = (isCrouchingFrame(frame) ? 65 : 64);
                    }
                    takeHit((byte)reaction, getCenterX() > projectile.getCenterX(), Sprite.bulletDamage(projectile.frame), randomDeathFrame(), true);
                } else if (duckChance == 100) {
                    setScripts(new Script[]{buildDuck()});
                    patternStep = 10;
                } else {
                    // Other opponents turn toward the shooter, drop their scripts, end the plan
                    // (patternStep 9) and take the hit.
                    lastDirection = (GameScreen2.instance.game.getActor(projectile.data[1]).getCenterX() < getCenterX() ? (byte)1 : (byte)2);

                    if (facingRight == (lastDirection == 1)) {
                        flip();
                    }

                    reaction = (isCrouchingFrame(frame) ? 65 : 64);
                    setScripts(null);
                    patternStep = 9;
                    takeHit((byte)reaction, getCenterX() > projectile.getCenterX(), Sprite.bulletDamage(projectile.frame), randomDeathFrame(), true);
                }

                // The bullet is removed after it is handled, whether it dealt damage or the unit
                // ducked.
                GameScreen2.instance.game.removeActor(other);

                return 1;
            }
            return 0;
        }
        return 1;
    }

    /**
     * Opponents touching a fellow enemy in frame 10 or dying turn toward it and get an empty
     * script array; every path returns 1.
     */
    protected final byte onCollideClimbing(Actor other) {
        if (!playerControlled) {
            byte code = frame;
            byte otherCode = other.frame;
            boolean hostile = GameScreen2.isEnemyType(other.typeIndex);
            boolean busy = (isDyingCode(code)) || (isDeadCode(code)) || (isDead()) || (code == 17) || (code == 10);

            if (hostile && ((otherCode == 10) || (isDyingCode(otherCode))) && !busy) {
                facingRight = (getCenterX() < other.getCenterX());

                setScripts(new Script[0]);

                return 1;
            }
        }

        return 1;
    }

    /**
     * The player dies in frame 12, 13 or 14 and opponents in 11 or 13.
     */
    protected final byte randomDeathFrame() {
        if (playerControlled) {
            switch (ResourceLoader.randomInt(3)) {
                case 0: {
                    return 12;
                }
                case 1: {
                    return 13;
                }
                case 2: {
                    return 14;
                }
            }
        } else {
            switch (ResourceLoader.randomInt(2)) {
                case 0: {
                    return 11;
                }
                case 1: {
                    return 13;
                }
            }
        }

        return 0;
    }

    protected final void setHealth(short value) {
        // Example: 150 with maxHealth 100 gives 100, and -87 gives 0.
        health = value < 0 ? 0 : (value > maxHealth ? maxHealth : value);
    }

    protected final boolean isDead() {
        return health == 0;
    }

    /**
     * Horizontal step per frame for a frame code: fixed for runs, steps and knockbacks, 0 for
     * still postures, otherwise |xOffset|.
     */
    protected final byte getOffsetX(byte code) {
        if ((code == 30) || (code == 90)) {
            return 6;
        }
        if (code == 29) {
            return 3;
        }
        if ((code == stepFrame) || (code == crouchStepFrame)) {
            return 2;
        }
        if (code == 18) {
            return -2;
        }
        if (code == 10) {
            return -3;
        }
        if (code == 13) {
            return -4;
        }
        if (code == 11) {
            return 4;
        }
        if (code == 25) {
            return 11;
        }
        if (code == 17) {
            // In frame 17 the step is negative when motion and facing disagree. Example: xOffset 3
            // while facing left gives -3.
            return (byte)((xOffset > 0 ^ facingRight) ? -Math.abs(xOffset) : Math.abs(xOffset));
        }
        if ((code == 26) || (code == 80) || (code == 97) || (code == standFrame) || (code == crouchFrame) || (isStandingShotCode(code)) || (isCrouchingShotCode(code)) || (isHitReactionCode(code)) || (isDyingCode(code)) || (isDeadCode(code))) {
            return 0;
        }
        return (byte)Math.abs(xOffset);
    }

    /**
     * Frame 25 rises by a fixed 14; still postures do not move, and other frames use |yOffset|.
     */
    protected final byte getOffsetY(byte code) {
        if (code == 25) {
            return -14;
        }
        if ((code == standFrame) || (code == crouchFrame) || (code == 80) || (code == 97) || (isStandingShotCode(code)) || (isCrouchingShotCode(code)) || (isHitReactionCode(code)) || (isDyingCode(code)) || (isDeadCode(code))) {
            return 0;
        }
        return (byte)Math.abs(yOffset);
    }

    private boolean hasIncomingShot(Actor[] nearby)
    {
        for (Actor actor : nearby) {
            if (actor.typeIndex == 600) {
                // True for a bullet in front moving toward the unit, such as a bullet on the left
                // while the unit faces left and the bullet moves right.
                boolean behind = posX > actor.posX;
                if ((behind && !facingRight && actor.xOffset > 0) || (!behind && facingRight && actor.xOffset < 0)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean hasGrenadeAhead(Actor[] nearby)
    {
        for (Actor actor : nearby) {
            // The XOR is true when the grenade lies on the facing side: facing right, a grenade at
            // equal or greater x counts.
            if ((actor.typeIndex == 9) && (posX > actor.posX ^ facingRight)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the list in the order findNearby returns it and reports true only if the player
     * appears before any enemy.
     */
    private static boolean hasClearShot(Actor[] nearby)
    {
        boolean found = false;
        for (Actor actor : nearby) {
            if (actor.typeIndex == 0) {
                found = true;
            } else if (GameScreen2.isEnemyType(actor.typeIndex)) {
                return found;
            }
        }
        return found;
    }

    private Script buildSlide(int offset, byte code)
    {
        // Walks to posX + offset at the current height in the given frame, then stands.
        return new ScriptRunner(GameScreen2.filledActors(this, 3), new byte[] {0, 7, 0}, new Object[] {new byte[] {code, -2}, new short[] {(short)(posX + offset), posY}, new byte[] {standFrame, -2}}, new boolean[3]);
    }

    private Script buildDuck()
    {
        // Crouches, waits 60, then stands again.
        return new ScriptRunner(GameScreen2.filledActors(this, 3), new byte[] {0, 14, 0}, new Object[] {new byte[]{crouchFrame, -2}, new Integer(60), new byte[]{standFrame, -2}}, new boolean[3]);
    }

    private Script buildPause(int duration)
    {
        return new ScriptRunner(new Actor[] {this}, new byte[] {14}, new Object[] {new Integer(duration)}, new boolean[1]);
    }
}
