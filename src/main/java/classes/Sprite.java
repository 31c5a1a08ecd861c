/*
 * Drives the per-type behaviour of many small scene actors: short-lived effects, timed objects,
 * switches, linked triggers and pickups, with the behaviour chosen by typeIndex. Static spawn
 * helpers build a Sprite, set its frame, offsets and initial data bytes, and hand it to
 * GameScene.replaceActor. After that, the engine callbacks resetState, setFrame, onFrameStart,
 * onEvent and onCollide read and update the per-instance data array, whose meaning depends on the
 * type. Objects act on one another by storing actor ids in data and passing them to getActor,
 * usually forwarding message 50 down a chain of linked actors. Cosmetic spawns run only when
 * GameScreen2.options[2] is positive.
 */
package classes;

final class Sprite extends Actor
{
	/**
	 * Indexed by a type 600 frame from 0 to 2; getOffsetX returns the entry as the horizontal step
	 * for those frames and 0 for every later frame.
	 */
	private static final byte[] bulletSpeeds =
    {
        14, 19, 14
    };
	/**
	 * Read only through bulletDamage. Frames 0–2 index this table directly and frames 3–5 subtract
	 * 3, so frame 4 reads the same entry as frame 1.
	 */
	private static final byte[] bulletDamages =
    {
        15, 15, 40
    };
	/**
	 * Shared by all sprites. Each impactAt uses the current value as its layer and then advances
	 * it, wrapping from 101 back to 50, so successive impacts take layers 50 through 100 in turn.
	 */
	private static byte nextImpactLayer = 50;
    /**
     * Per-type state bytes: counters, actor ids, script ids and 0/1 flags. The constructor sizes
     * the array and leaves it null when dataLength is 0, so every index a type touches must fit
     * the length it was built with.
     */
    public byte[] data;
	/**
	 * Set to -14 once in the static block below and added to posY when a type 5 sprite hits a box
	 * edge.
	 */
	private static short fallSpeed;

	static
	{
		fallSpeed = (short) -14;
	}


    /**
     * Any nonzero byte counts as set. setFlag only ever writes 1 or 0, but the 350 and 552
     * handlers also rely on bytes written elsewhere.
     */
    private boolean isFlagSet(int index)
    {
        return data[index] != 0;
    }

    public final void setFlag(int index, boolean flagValue)
    {
        data[index] = (byte)(flagValue ? 1 : 0);
    }

    /**
     * Big-endian: the high byte is at index and the low byte at index + 1. The low byte is masked
     * with 0xff so that its sign extension does not overwrite the high bits; for example, bytes
     * {1, -12} give 256 | 244 = 500.
     */
    public final short readShort(int index)
    {
        return (short)(data[index] << 8 | data[index + 1] & 0xff);
    }

    /**
     * Inverse of readShort: writing 500 stores 1 at index and (byte)0xF4 = -12 at index + 1, which
     * readShort turns back into 500.
     */
    public final void writeShort(int index, short value)
    {
        data[index] = (byte)(value >> 8);
        data[index + 1] = (byte)value;
    }

    /**
     * Removes this actor first and then centres an explosion on its last position, owned by
     * data[0]. The explosion gets a two-step ScriptRunner: opcode 0 on the explosion with the byte
     * pair {0, -1}, then opcode 20 on the player actor with a null argument. The waits array
     * defaults to all false.
     */
    private void explodeAndRefocus()
    {
        GameScreen2.instance.game.removeActor(this);
        Sprite explosion = spawnExplosionAt(this, data[0]);
        byte opcodes[] = {0, 20};
        boolean waits[] = new boolean[2];
        Actor actors[] = new Actor[2];
        actors[0] = explosion;
        actors[1] = GameScreen2.instance.game.playerActor;
        Object args[] = new Object[2];
        args[0] = new byte[]{0, -1};
        explosion.setScripts(new Script[]{
            new ScriptRunner(actors, opcodes, args, waits)
        });
    }

    /**
     * Runs only when options[2] is positive. Builds a type 7 sprite with two data bytes, where
     * data[1] becomes the tick period that onFrameStart's case 7 divides by. The x speed is
     * randomInt(11) - 3 + 7, mirrored to the left when not facing right; for example, a roll of 5
     * gives 9 or -9.
     */
    public static void spawnBurst(short x, short y, boolean facingRight)
    {
        if (GameScreen2.options[2] > 0)
        {
            Sprite s = new Sprite((short)7, x, y, (byte)100, (byte)0, (byte)0, (byte)2);
            s.setFrame((byte)0);
            s.facingRight = facingRight;
            int off = ResourceLoader.randomInt(5 + 6) - 3;
            s.xOffset = (byte)(off + 7);
            s.xOffset = (byte)(facingRight ? (int)s.xOffset : -s.xOffset);
            s.yOffset = (byte)((ResourceLoader.randomInt(5 + 2) - 3) - 12);
            s.data[1] = (byte)ResourceLoader.randomInt(2, 2 + 3);
            GameScreen2.instance.game.replaceActor(s);
        }
    }

    /**
     * The frame's width and height are read before the sprite exists, so the new sprite can be
     * centred vertically on y and pushed half a frame width toward the facing side. For example, a
     * 20-wide frame facing right starts at x + 10.
     */
    public static void spawnMarker(short x, short y, boolean facingRight, byte frm)
    {
        GameScene map = GameScreen2.instance.game;
        short frameWidth = map.getSpriteWidth((short)602, (short)frm);
        short frameHeight = map.getSpriteHeight((short)602, (short)frm);
        int shiftX = facingRight ? frameWidth >> 1 : -(frameWidth >> 1);
        Sprite s = new Sprite((short)602, (short)(x + shiftX), (short)(y - (frameHeight >> 1)), (byte)100, (byte)0, (byte)0, (byte)3);
        s.setFrame(frm);
        // This is the 80-tick lifetime that onFrameStart counts down. data[1] and data[2] are the
        // x and y signs that get negated each time the matching offset decays to zero.
        s.data[0] = 80;
        s.data[1] = 1;
        s.data[2] = 1;
        GameScreen2.instance.game.replaceActor(s);
    }

    /**
     * Builds a type 5 sprite with no data. The x and y speed components add up to 19 before the
     * direction flags flip their signs; for example, an x of 7 gives a y of 12, and leftward plus
     * upward turns these into -7 and -12.
     */
    private static void spawnSpark(short x, short y, boolean leftward, boolean upward)
    {
        if (GameScreen2.options[2] > 0)
        {
            Sprite s = new Sprite((short)5, x, y, (byte)100, (byte)0, (byte)0, (byte)0);
            s.setFrame((byte)ResourceLoader.randomInt(2));
            s.xOffset = (byte)ResourceLoader.randomInt(20);
            s.yOffset = (byte)(19 - s.xOffset);
            s.xOffset = (byte)(leftward ? -s.xOffset : (int)s.xOffset);
            s.yOffset = (byte)(upward ? -s.yOffset : (int)s.yOffset);
            GameScreen2.instance.game.replaceActor(s);
        }
    }

    /**
     * Centres a frame-0 type 601 sprite on the source's box. Because the shift binds after the
     * subtraction, this computes posX + (width - explosionWidth) / 2; for example, a 30-wide
     * source and a 50-wide explosion give posX - 10.
     */
    public static Sprite spawnExplosionAt(Actor source, byte ownerId)
    {
        GameScene map = GameScreen2.instance.game;
        short x = (short)(source.posX + (source.width - map.getSpriteWidth((short)601, (short)0) >> 1));
        short y = (short)(source.posY + (source.height - map.getSpriteHeight((short)601, (short)0) >> 1));
        return spawnExplosion(x, y, ownerId);
    }

    /**
     * Every call shakes the scene and vibrates, then throws four sparks from the explosion's
     * centre, one per diagonal. The single data byte records ownerId; onCollide does not read it
     * here, but explodeAndRefocus uses the returned sprite.
     */
    private static Sprite spawnExplosion(short x, short y, byte ownerId)
    {
        GameScene map = GameScreen2.instance.game;
        map.startShake();
        GameScreen2.vibrate();
        short centerX = (short)(x + (map.getSpriteWidth((short)601, (short)0) >> 1));
        short centerY = (short)(y + (map.getSpriteHeight((short)601, (short)0) >> 1));
        spawnSpark(centerX, centerY, false, false);
        spawnSpark(centerX, centerY, false, true);
        spawnSpark(centerX, centerY, true, false);
        spawnSpark(centerX, centerY, true, true);
        Sprite explosion = new Sprite((short)601, x, y, (byte)100, (byte)0, (byte)0, (byte)1);
        explosion.setFrame((byte)0);
        explosion.data[0] = ownerId;
        GameScreen2.instance.game.replaceActor(explosion);
        return explosion;
    }

    /**
     * Effect-gated type 8 sprite with one data byte, used as the 40-tick lifetime in onFrameStart.
     * Its x speed is randomInt(11) - 8, mirrored by facing, and its y speed is randomInt(5) - 15.
     */
    public static void spawnShellCasing(short x, short y, byte frm, boolean facingRight)
    {
        if (GameScreen2.options[2] > 0)
        {
            Sprite s = new Sprite((short)8, x, y, (byte)100, (byte)0, (byte)0, (byte)1);
            s.setFrame(frm);
            int off = ResourceLoader.randomInt(5 + 6) - 8;
            s.xOffset = (byte)(facingRight ? off : -off);
            s.yOffset = (byte)(ResourceLoader.randomInt(5) - 15);
            GameScreen2.instance.game.replaceActor(s);
        }
    }

    /**
     * The facing direction is used only to pick frame 1 (right) or frame 2 (left), which setFrame
     * reads. facingRight is then set to true. The single data byte is the 25-tick fuse that
     * onFrameStart counts.
     */
    public static void spawnGrenade(short x, short y, boolean facingRight)
    {
        Sprite s = new Sprite((short)9, x, y, (byte)100, (byte)0, (byte)0, (byte)1);
        s.facingRight = facingRight;
        s.setFrame(facingRight ? (byte)1 : (byte)2);
        s.facingRight = true;
        GameScreen2.instance.game.replaceActor(s);
    }

    /**
     * Valid for frames 0 through 5 only; any higher frame indexes past the three-entry table.
     */
    public static byte bulletDamage(byte frm)
    {
        return bulletDamages[frm <= 2 ? frm : frm - 3];
    }

    /**
     * Type 600 with two data bytes: data[0] is the 25-tick life counter in onFrameStart and
     * data[1] is the owner id, which onCollide skips. Only frames below 6 get collision,
     * interaction and border checks switched on here.
     */
    public static void spawnBullet(short x, short y, byte frm, boolean facingRight, byte ownerId)
    {
        Sprite bullet = new Sprite((short)600, x, y, (byte)100, (byte)0, (byte)0, (byte)2);
        bullet.setFrame(frm);
        bullet.facingRight = facingRight;
        bullet.data[1] = ownerId;
        if (frm < 6)
        {
            bullet.collides = true;
            bullet.interactive = true;
            bullet.checkBorders = true;
        }
        GameScreen2.instance.game.replaceActor(bullet);
    }

    /**
     * A frame-8 type 600 sprite with owner 0. Since 8 is not below 6, spawnBullet leaves its
     * collision flags as they are, and onFrameStart removes it when its animation ends.
     */
    private static void spawnDrop(short x, short y, boolean facingRight)
    {
        spawnBullet(x, y, (byte)8, facingRight, (byte)0);
    }

    /**
     * Turns a moving type 600 sprite into frame 6 at a wall or actor edge x. Collision is switched
     * off so the impact cannot hit again. The box is placed so its right edge sits on x when
     * facing right and its left edge sits on x otherwise; for example, x = 200 and width 12 facing
     * right give posX 188.
     */
    private void impactAt(short x)
    {
        collides = false;
        interactive = false;
        checkBorders = false;
        setFrame((byte)6);
        posX = (short)(x - (facingRight ? (int)width : 0));
        posY = (short)(posY - (height >> 1));
        setLayer(nextImpactLayer);
        ++nextImpactLayer;
        if (nextImpactLayer > 100)
            nextImpactLayer = 50;
    }

    /**
     * data[1] is the counter that onFrameStart's case 300 raises while it is non-negative. Values
     * 0 to 19 return 0. Reaching 20, or any negative value, resets it to 0 and returns 15, so a
     * caller polling every tick gets 15 once per 20 ticks.
     */
    public final byte pollSteamDamage()
    {
        byte cooldown = data[1];
        if (cooldown < 20 && cooldown >= 0)
        {
            return 0;
        } else
        {
            data[1] = 0;
            return 15;
        }
    }

    /**
     * Swaps frame between 0 and 1, then copies the new state into the gate actor named by data[2],
     * at flag slot 3 + data[3]. The gate must be a Sprite whose data reaches that slot; the type
     * 552 handler checks slots 3 to 7.
     */
    private void toggleSwitch()
    {
        setFrame(frame != 1 ? (byte)1 : (byte)0);
        Actor gate = GameScreen2.instance.game.getActor(data[2]);
        ((Sprite)gate).setFlag(3 + data[3], frame == 1);
    }

    /**
     * Looks up the actor whose id is stored at data[which]; the index must be within this sprite's
     * data length.
     */
    public final Actor getLinked(int which)
    {
        return GameScreen2.instance.game.getActor(data[which]);
    }

    /**
     * Spawns an ownerless explosion (owner -1) before removing itself, so the explosion can still
     * read this actor's position and size.
     */
    private void explode()
    {
        spawnExplosionAt(this, (byte)-1);
        GameScreen2.instance.game.removeActor(this);
    }

    /**
     * Post-increment: returns the old data[2] and advances it, so repeated calls hand out
     * consecutive values, wrapping from 127 to -128.
     */
    public final byte takeNextSlot()
    {
        byte id = data[2];
        data[2]++;
        return id;
    }

    /**
     * data[2] and data[3] hold the ids of two linked actors. Frame 3 hides and disables both.
     * Otherwise direction enables the data[3] actor and hides the data[2] one, or the reverse, and
     * the frame goes only to the enabled one. For example, direction true with frame 1 shows the
     * data[3] actor and sets it to frame 1.
     */
    public final void applyLinkState(boolean direction, byte frm)
    {
        GameScene map = GameScreen2.instance.game;
        Actor l = map.getActor(data[2]);
        Actor r = map.getActor(data[3]);
        if (frm == 3)
        {
            setActive(r, false);
            setActive(l, false);
            return;
        }
        setActive(r, direction);
        setActive(l, !direction);
        if (direction)
        {
            if (GameScreen2.isType340To350(r.typeIndex))
                r.setFrame(frm);
        } else
        if (GameScreen2.isType340To350(l.typeIndex))
            l.setFrame(frm);
    }

    /**
     * Only actors whose type passes isType340To350 are changed; any other actor is left as it is.
     */
    private static void setActive(Actor actor, boolean active)
    {
        if (GameScreen2.isType340To350(actor.typeIndex))
        {
            actor.collides = active;
            actor.visible = active;
        }
    }

    /**
     * Skipped on any tick where flag 6 was set by a hit in onEvent. data[4] counts down; when it
     * reaches 0 it reloads to 30 and switches to frm. For example, data[4] = 1 becomes 0, which
     * reloads 30 and sets the frame.
     */
    private void countdownAndSet(byte frm)
    {
        if (!isFlagSet(6))
        {
            int remaining = data[4] - 1;
            if (remaining == 0)
            {
                data[4] = 30;
                setFrame(frm);
            } else
            {
                data[4] = (byte)remaining;
            }
        }
    }

    /**
     * Always attaches to the scene held by GameScreen2.instance.game; data is allocated only for a
     * positive dataLength and stays null otherwise.
     */
    public Sprite(short type, short x, short y, byte layer, byte actorId, 
            byte stage, byte dataLength)
    {
        super(GameScreen2.instance.game, type, x, y, layer, actorId, stage);
        if (dataLength > 0)
            data = new byte[dataLength];
    }

    /**
     * Runs the base reset first, then switches on type-specific physics flags. Types not listed
     * keep whatever the base reset left.
     */
    public final void resetState()
    {
        super.resetState();
        switch(typeIndex)
        {
        	case 5:
            	checkBorders = true;
            	break;
        	
            case 7:
            	gravity = true;
                onScreen = true;
                awake = true;
                friction = true;
            	checkBorders = true;
            	break;
        	
            case 600: 
            case 602: 
            	onScreen = true;
                awake = true;
                friction = true;
                break;
            
	        case 601: 
	        	collides = true;
	        	onScreen = true;
	            awake = true;
	            friction = true;
	            break;
	
	        case 603: 
	        	collides = true;
	        	gravity = true;
	            onScreen = true;
	            awake = true;
	            friction = true;
	            checkBorders = true;
	            break;
            
            // No break here: type 9 gets collision and interaction and then falls through to take
            // every type 8 flag as well.
            case 9:
            	collides = true;
                interactive = true;
            
            case 8:
            	checkBorders = true;
            	gravity = true;
            	dead = true;
            	onScreen = true;
            	awake = true;
            	friction = true;
            	break;
        }
    }

    /**
     * Types in the 55–59 range treat frames 1 and 2 as commands that start the timed sequences in
     * onFrameStart. The step counter data[13] starts at 4, and flag 11 or 12 chooses the pattern.
     * Because super.setFrame is not called for those two frames, the visible frame does not
     * change.
     */
    public final void setFrame(byte frm)
    {
        if (GameScreen2.isType100To149(typeIndex))
        {
            super.setFrame(frm);
            // flags[0] is true only for frame 0, and flags[1] is true for every frame except 1.
            flags[0] = frm == 0;
            flags[1] = frm != 1;
        } else
        if (GameScreen2.isType55To59(typeIndex))
        {
            if (frm == 1)
            {
                data[13] = 4;
                setFlag(11, true);
            } else
            if (frm == 2)
            {
                setFlag(12, true);
                data[13] = 4;
                yOffset = 1;
                collides = true;
            } else
            {
                super.setFrame(frm);
            }
        } else
        {
            super.setFrame(frm);
            switch(typeIndex)
            {
            // Every frame change restarts the 80-tick lifetime, so a type 602 sprite lives 80
            // ticks after its last setFrame.
            case 602: 
                data[0] = 80;
                break;

            // Restarts the toggle timer. Frame 0 hides the actor and switches off collision and
            // interaction; frame 1 turns all three back on.
            case 300: 
                data[0] = 0;
                switch(frm)
                {
                case 0:
                    interactive = false;
                    collides = false;
                    visible = false;
                    break;

                case 1:
                    interactive = true;
                    collides = true;
                    visible = true;
                    break;
                }
                break;
            
            // Frames 0 and 1 clear the hit counter in data[7]. Then the linked pair is updated for
            // the current facing, so frame 3 hides both links.
            case 350: 
                if (frm == 0 || frm == 1)
                    data[7] = 0;
                applyLinkState(facingRight, frm);
                break;

        	default:
        		return;
        	}
        }
    }

    protected final void onFrameEnd()
    {
    }

    /**
     * Per-tick update. Type ranges are checked in order and only the first match runs; the
     * per-type switch at the end is reached only when no range matched. Counters in data advance
     * here, so their periods are measured in calls to this method.
     */
    protected final void onFrameStart()
    {
        byte frm = frame;
        if (GameScreen2.isType200To299(typeIndex))
        {
            // Frame 3 always runs into frame 2, and the end of frame 2 removes the sprite in an
            // explosion.
            if (animationEnded)
                if (frm == 3)
                    setFrame((byte)2);
                else
                if (frm == 2)
                    explodeAndRefocus();
            GameScene map = GameScreen2.instance.game;
            // Leaving the world rectangle removes the sprite and points the camera back at the
            // player.
            if (!ResourceLoader.intersects(posX, posY, width, height, 0, 0, map.worldWidth, map.worldHeight))
            {
                map.removeActor(this);
                map.setCameraTarget(map.playerActor);
            }
        } else
        if (GameScreen2.isType100To149(typeIndex))
        {
            if (animationEnded && frm == 2)
                setFrame((byte)1);
        } else
        if (GameScreen2.isType150To199(typeIndex))
        {
            // data[0] is the number of grabs left, data[1] the patient's actor id, and data[2] the
            // armed flag set by onEvent. While armed with grabs left, each tick waits for the
            // patient to be dead and its dead animation to finish, then grabs again and spends one
            // grab. Once the count runs out, data[2] is cleared.
            byte count = data[0];
            if (data[2] != 0)
            {
                if (count > 0)
                {
                    byte patientId = data[1];
                    // The cast requires the actor at data[1] to be a CombatUnit.
                    CombatUnit patient = (CombatUnit)GameScreen2.instance.game.getActor(patientId);
                    boolean shouldHit = patient.isDead() && CombatUnit.isDeadCode(patient.frame) && patient.animationEnded;
                    if (shouldHit && count != 0)
                    {
                        setFrame((byte)1);
                        Script grab = patient.buildGrab(this);
                        patient.setScripts(new Script[]{
                            grab
                        });
                        data[0] = (byte)(count - 1);
                    }
                } else
                {
                    data[2] = 0;
                }
            }
            if (animationEnded && frm == 1)
                setFrame((byte)0);
        } else
        if (GameScreen2.isType93To99(typeIndex))
        {
            // Removed once its frame 1 animation ends; collision already put it in frame 1.
            if (frm == 1 && animationEnded)
            {
                GameScreen2.instance.game.removeActor(this);
            }
        } else
        if (GameScreen2.isType50To54(typeIndex))
        {
            // Frames 1 and 3 each play once and then settle back to 0 and 2.
            if (animationEnded)
            {
                switch(frm)
                {
                case 1:
                    setFrame((byte)0);
                    break;

                case 3:
                    setFrame((byte)2);
                    break;
                }
                return;
            }
        } else
        if (GameScreen2.isType55To59(typeIndex))
        {
            // data[13] counts up from the 4 set by setFrame. Multiples of 3 drop from both top
            // corners, multiples of 4 and 6 explode; for example, step 12 does all three. The
            // count is stored as a byte, so it wraps to -128 after 127.
            if (isFlagSet(11))
            {
            	int step = data[13] + 1;
                if (step % 3 == 0)
                {
                    spawnDrop(posX, (short)(posY - 34), false);
                    spawnDrop((short)((posX + width) - 20), (short)(posY - 34), true);
                }
                if (step % 4 == 0)
                    spawnExplosion((short)(posX - (width >> 1)), (short)(posY - (height >> 1)), (byte)-1);
                if (step % 6 == 0)
                    spawnExplosion(posX, (short)(posY - (height >> 1)), (byte)-1);
                data[13] = (byte)step;
            } else
            if (isFlagSet(12))
            {
                // Multiples of 6 drop from both lower corners, and multiples of 14 drop at random
                // heights within the body; step 42 does both.
                int step = data[13] + 1;
                if (step % 6 == 0)
                {
                    spawnDrop(posX, (short)(posY + 34), false);
                    spawnDrop((short)((posX + width) - 20), (short)(posY + 34), true);
                }
                if (step % 14 == 0)
                {
                    spawnDrop(posX, (short)ResourceLoader.randomInt(posY + 34, (posY - 34) + height), false);
                    spawnDrop((short)((posX + width) - 20), (short)ResourceLoader.randomInt(posY + 34, (posY - 34) + height), true);
                }
                data[13] = (byte)step;
            }
        } else
        if (GameScreen2.isType450To459(typeIndex))
        {
            if (animationEnded && frm == 1)
                explode();
        } else
        {
        	CombatUnit player;
            switch(typeIndex)
            {
            case 2:
            	player = (CombatUnit)GameScreen2.instance.game.playerActor;
            	byte playerFrame = player.frame;
            	// Visible only while the player's frame is one of these four values; in every
            	// other frame it stays hidden.
            	visible = playerFrame == 25 ||
            			playerFrame == 17 ||
            			playerFrame == 80 ||
            			playerFrame == 93;
            	if (visible)
            	{
            		// Searches collisionBoxes, where box[0] is used as a top y and box[1] and
            		// box[2] as an x span. It keeps the smallest non-negative gap between a box
            		// top and the player's feet, among boxes spanning the player's centre x.
            		short mindist = Short.MAX_VALUE;
            		short centerX = player.getCenterX();
            		short feetY = (short)(player.posY + player.height);
                    GameScene map = player.world;
                    int length = map.collisionBoxes.length;
                    // nearest collision box below the player's feet
                    for(int i = 0; i < length; i++)
                    {
                        short box[] = map.collisionBoxes[i];
                        if(centerX >= box[1] &&
                           centerX <= box[2])
                        {
                            short distance = (short)(box[0] - feetY);
                            if(distance >= 0 && distance < mindist){
                            	mindist = distance;
                            }
                        }
                    }
                    if(mindist < 0){
                    	setFrame((byte)0);
                    } else {
                    	setFrame((byte)1);
                    }
                    
                    // Centres horizontally under the player and rests on the chosen box top: for
                    // example, feet at 100 and a box top at 130 give a gap of 30 and posY = 130 -
                    // height.
                    posX = (short) (player.posX + Math.abs( (player.width - width) >> 1));
                    posY = (short)(player.posY + player.height + mindist - height);
                    return;
            	} 
	                
            	break;
            
            case 350: 
                switch(frm)
                {
                case 0:
                    // data[4] counts down 50 ticks unless a hit arrived this tick. At zero it
                    // restarts and clears the hit count, and unless flag 5 is set it steps width -
                    // 8 toward its back, flips, and reapplies the link state for the new facing.
                    if (!isFlagSet(6))
                    {
                        data[4] -= 1;
                        if (data[4] == 0)
                        {
                            data[4] = 50;
                            data[7] = 0;
                            if (!isFlagSet(5))
                            {
                                posX += facingRight ? -width + 8 : width - 8;
                                flip();
                                applyLinkState(facingRight, frame);
                            }
                        }
                    }
                    break;

                case 1:
                    countdownAndSet((byte)0);
                    break;

                case 2:
                    countdownAndSet((byte)1);
                    break;
                }
                // Flag 6 lasts only until the end of this tick, so a hit pauses the countdown for
                // just the tick in which it arrived.
                setFlag(6, false);
                break;

            case 550: 
                // Every 25 ticks, when effects are enabled, it emits a type 603 sprite from its
                // centre with yOffset 2.
                data[0] += 1;
                if (data[0] == 25)
                {
                    data[0] = 0;
                    short x = getCenterX();
    	            short y = getCenterY();
                    if (GameScreen2.options[2] > 0)
                    {
                        Sprite s = new Sprite((short)603, x, y, (byte)100, (byte)0, (byte)0, (byte)1);
                        s.setFrame((byte)0);
                        s.yOffset = 2;
                        GameScreen2.instance.game.replaceActor(s);
                    }
                }
                return;

            // Type 5 and type 601 sprites live exactly as long as their animation.
            case 5:
            case 601: 
                if (animationEnded)
                {
                    GameScreen2.instance.game.removeActor(this);
                    return;
                }
                break;

            case 9:
                // Fuse: explodes on the 25th tick after spawning.
                data[0] += 1;
                if (data[0] == 25)
                {
                    explode();
                    return;
                }
                break;

    		// Counts down from 80 and removes itself at 0. Each offset shrinks by 1 toward 0 and
    		// is then reloaded from the frame's table value times a sign that flips on each
    		// reload. For frame 6 starting with data[1] = 1, x goes -6, -5 … 0, then 6 and back
    		// down.
    		case 602: 
    	        data[0] -= 1;
                if (data[0] == 0)
                {
                    GameScreen2.instance.game.removeActor(this);
                    return;
                }
                if (xOffset != 0)
                {
                    xOffset = (byte)(xOffset + (xOffset >= 0 ? -1 : 1));
                } else
                {
                    int flipX = -data[1];
                    xOffset = (byte)(getOffsetX(frm) * flipX);
                    data[1] = (byte)flipX;
                }
                if (yOffset != 0)
                {
                    yOffset = (byte)(yOffset + (yOffset >= 0 ? -1 : 1));
                } else
                {
                    int flipY = -data[2];
                    yOffset = (byte)(getOffsetY(frm) * flipY);
                    data[2] = (byte)flipY;
                }
                return;

            case 7:
                // When data[0] reaches a multiple of data[1], it restarts with a new random period
                // from randomInt(10, 20) and steps frame 0 to 1 to 2; when the period ends in
                // frame 2, the sprite is removed.
                data[0] += 1;
                if (data[0] % data[1] == 0)
                {
                    data[0] = 0;
                    data[1] = (byte)ResourceLoader.randomInt(10, 20);
                    switch(frm)
                    {
                    case 0:
                        setFrame((byte)1);
                        break;

                    case 1:
                        setFrame((byte)2);
                        break;

                    case 2:
                        GameScreen2.instance.game.removeActor(this);
                        return;
                    }
                    return;
                }
                break;

            case 8:
                // Lives 40 ticks and re-rolls its frame every 5 ticks while it still has
                // horizontal speed.
                data[0] += 1;
                if (data[0] == 40)
                {
                    GameScreen2.instance.game.removeActor(this);
                    return;
                }
                if (data[0] % 5 == 0 && xOffset != 0)
                {
                    setFrame((byte)ResourceLoader.randomInt(4));
                    return;
                }
                break;

            case 300: 
                // Unless a message 50 has set flag 2, the frame swaps every data[3] ticks, so
                // data[3] must be nonzero. After that the pollSteamDamage counter advances unless
                // it is negative.
                if (!isFlagSet(2))
                {
                    data[0] += 1;
                    if (data[0] % data[3] == 0)
                    {
                        data[0] = 0;
                        setFrame((byte)(1 - frame));
                    }
                }
                byte cooldown = data[1];
                if(cooldown < 0){
                	break;
                }
                data[1] = (byte)((int)cooldown + 1);
                return;

            case 600: 
                // Frames 3–5 play once and fall back to 0–2. The impact frame 6 turns into frame 7
                // on layer 0, and frames 7 and 8 are removed when they finish. The 25-tick life
                // counter below still runs in every case.
                if (animationEnded)
                {
                    switch(frm)
                    {
                    case 3:
                    case 4:
                    case 5:
                    	setFrame((byte)(frm - 3));
                        break;

                    case 6:
                        // When facing right, shifting by width minus frame 7's width makes a
                        // frame-7-wide box end where the current box ended; otherwise the left
                        // edge stays put. It is also moved 18 in y.
                        posX += facingRight ? width - getFrameWidth((byte)7) : 0;
                        posY += 18;
                        setFrame((byte)7);
                        setLayer((byte)0);
                        break;

                    case 7:
                    case 8:
                        GameScreen2.instance.game.removeActor(this);
                        break;
                    }
                }
                data[0] += 1;
                if (data[0] == 25)
                {
                    GameScreen2.instance.game.removeActor(this);
                    return;
                }
                break;

            case 603: 
                data[0] += 1;
                if (data[0] == 25)
                {
                    GameScreen2.instance.game.removeActor(this);
                    return;
                }
                break;
            }
        }
    }

    /**
     * Handles messages from other actors. Message 50 is the one forwarded along links by passing
     * this as the sender; messages 2–4 carry a short[] with a collision box index and an edge
     * index, and 51 and 60 appear only for some types. As in onFrameStart, type ranges are tested
     * first, then type 422, then the 420–429 and plain 400–449 ranges, then single types.
     */
    public final void onEvent(byte msg, Actor other, Object extra)
    {
        byte frm = frame;
        short type = typeIndex;
        if (GameScreen2.isType200To299(type))
        {
            if (GameScreen2.isType250To299(type))
            {
                // Storing -1 instead of id 0 matters: onCollide skips the actor whose id equals
                // data[0], so actor 0 can still be hit while the default 0 in data[0] would have
                // excluded it.
                if (climbing && msg == 50)
                {
                    facingRight = other.facingRight;
                    setFrame((byte)3);
                    climbing = false;
                    pinned = false;
                    data[0] = other.actorId != 0 ? other.actorId : (byte)-1;
                } else
                if (msg == 0 || msg == 1)
                {
                    // Depends on zoneIndex still naming a valid box. The sprite's centre is
                    // snapped to the box's left edge (index 1) when xOffset is 0 or less, and to
                    // its right edge (index 2) otherwise. The zone is then dropped and the camera
                    // follows the sprite.
                    short box[] = GameScreen2.instance.game.collisionBoxes[zoneIndex];
                    setFrame((byte)1);
                    int edgeIndex = xOffset <= 0 ? 1 : 2;
                    posX = (short)(box[edgeIndex] - (width >> 1));
                    zoneIndex = Short.MIN_VALUE;
                    GameScreen2.instance.game.setCameraTarget(this);
                } else
                if (msg == 3)
                {
                    explodeAndRefocus();
                }
            }
        } else
        if (GameScreen2.isType510To519(type))
        {
            // Message 3 turns it into an explosion owned by the player's id; message 50 only
            // switches on gravity and border checks.
            if (msg == 3)
            {
                spawnExplosionAt(this, GameScreen2.instance.game.playerActor.actorId);
                GameScreen2.instance.game.removeActor(this);
            } else
            if (msg == 50)
            {
                checkBorders = true;
                gravity = true;
            }
        } else
        if (GameScreen2.isType100To149(type))
        {
            // Reacts only when unpinned and in frame 0, so repeated triggers are ignored until
            // onFrameStart has moved frame 2 on to 1.
            if (!pinned && msg == 50 && frm == 0)
            {
                setFrame((byte)2);
                collides = false;
                interactive = false;
            }
        } else
        if (GameScreen2.isType500To509(type))
        {
            if (msg == 50 && frm == 0)
            {
                setFrame((byte)1);
                collides = false;
                spawnExplosionAt(this, (byte)-1);
            }
        } else
        if (GameScreen2.isType150To199(type))
        {
            // The first message 50 grabs at once, spends one grab and arms data[2]; later grabs
            // happen in onFrameStart. Message 60 disarms by zeroing the count and setting the
            // patient id to -1.
            if (msg == 50 && frm == 0)
            {
                CombatUnit patient = (CombatUnit)GameScreen2.instance.game.getActor(data[1]);
                setFrame((byte)1);
                Script grab = patient.buildGrab(this);
                patient.setScripts(new Script[]{
                    grab
                });
                data[0] = (byte)(data[0] - 1);
                data[2] = 1;
            } else
            if (msg == 60)
            {
                setFrame((byte)0);
                data[0] = 0;
                data[1] = -1;
            }
        } else
        if (GameScreen2.isType411To419(type))
        {
            switch(msg)
            {
            case 50:
                setFrame((byte)1);
                pinned = true;
                usable = false;
                return;

            case 51:
            	// Only positive script ids are loaded; the placeholder actor runs them, so they
            	// replace whatever script it had.
            	byte scriptId = data[5];
                if(scriptId <= 0){
                	break;
                }
                Script[] scripts = ScriptRunner.loadScript(scriptId);
                GameScreen2.instance.game.placeholderActor.setScripts(scripts);
            	break;
            }
        } else
        if (GameScreen2.isType93To99(type))
        {
            switch(msg)
            {
            case 50:
                collides = true;
                visible = true;
                break;
            }
        } else
        if (GameScreen2.isType50To54(type))
        {
            if (msg == 50 && frm == 0)
            {
                setFrame((byte)3);
                return;
            }
        } else
        if (GameScreen2.isType55To59(type))
        {
            // data[4] selects a phase. In phase 0 only the actor with id data[9] forwards to
            // data[6], and in phase 1 only data[8] forwards to data[5]. Any other sender or phase
            // makes the placeholder actor run a one-step opcode 54 script on this sprite.
            if (msg == 50)
            {
            	byte phase = data[4];
                if (phase == 0 && other.actorId == data[9])
                  GameScreen2.instance.game.getActor(data[6]).onEvent((byte)50, this, null);
                else
                if (phase == 1 && other.actorId == data[8])
                {
                    GameScreen2.instance.game.getActor(data[5]).onEvent((byte)50, this, null);
                } else
                {
                    GameScene map = GameScreen2.instance.game;
                    byte opcodes[] = {
                        54
                    };
                    ScriptRunner cmd = new ScriptRunner(new Actor[] {
                        this
                    }, opcodes, new Object[] {
                        this
                    }, new boolean[1]);
                    map.placeholderActor.setScripts(new Script[] {
                        cmd
                    });
                }
            }
        } else
        if (type == 422)
        {
            // Each message 50 advances the frame by one until it reaches 3. Once at 3, every
            // further message 50 also fires the data[0] link; for example, frame 2 moves to 3 and
            // fires at once.
            if (msg == 50)
            {
                if (frm < 3)
                    setFrame((byte)(frm + 1));
                GameScene map = GameScreen2.instance.game;
                if (frame == 3)
                {
                    Actor linked = map.getActor(data[0]);
                    linked.onEvent((byte)50, this, null);
                    linked.pinned = false;
                    usable = false;
                }
            }
        } else
        {
            // Any message, not only 50, fires the data[0] link, unpins it, and pins and disables
            // this actor.
            if (GameScreen2.isType420To429(type))
            {
                Actor linked;
                linked = GameScreen2.instance.game.getActor(data[0]);
                linked.onEvent((byte)50, this, null);
                linked.pinned = false;
                pinned = true;
                usable = false;
                setFrame((byte)1);
                return;
            }
            // Message 50 fires the data[0] link each time it arrives; message 51 runs script id
            // data[1] when it is positive.
            if (GameScreen2.isPlainType400To449(type))
            {
                if (msg == 50)
                {
                    GameScreen2.instance.game.getActor(data[0]).onEvent((byte)50, this, null);
                    pinned = true;
                    usable = false;
                    return;
                }
                if (msg == 51)
                {
                	byte scriptId = data[1];
                    if (scriptId > 0)
                    {
	                    Script[] scripts = ScriptRunner.loadScript(scriptId);
	                    GameScreen2.instance.game.placeholderActor.setScripts(scripts);
                    }
                    return;
                }
            } else
            {
                switch(type)
                {
                // extra is a short[] of {box index, edge index}. Message 2 stops at a wall,
                // turning away from it and standing flush against the edge. Message 3 lands with
                // its bottom on the box top, and message 4 sets posY to the box top.
                case 5:
                    switch(msg)
                    {
                    case 2:
                    {
                        short coll[] = (short[])extra;
                        short zone = coll[0];
                        boolean rightEdge = coll[1] == 1;
                        short edge = GameScreen2.instance.game.collisionBoxes[zone][coll[1]];
                        xOffset = 0;
                        yOffset = 0;
                        facingRight = !rightEdge;
                        setFrame((byte)2);
                        posX = (short)(rightEdge ? (int)edge : edge - width);
                        posY += fallSpeed;
                        return;
                    }
                    case 3:
                    {
                        short coll[] = (short[])extra;
                        xOffset = 0;
                        yOffset = 0;
                        setFrame((byte)3);
                        posY = (short)(GameScreen2.instance.game.collisionBoxes[coll[0]][0] - height);
                        break;
                    }
                    case 4:
                    {
                        short coll[] = (short[])extra;
                        xOffset = 0;
                        yOffset = 0;
                        setFrame((byte)4);
                        posY = GameScreen2.instance.game.collisionBoxes[coll[0]][0];
                        return;
                    }
                    }
                    return;

                case 7:
                    switch(msg)
                    {
                    case 3:
                        xOffset = 0;
                        yOffset = 0;
                        break;
                    }
                    return;

                case 8:
                    switch(msg)
                    {
                    case 2:
                        xOffset = (byte)-xOffset;
                        break;

                    // Bounce: horizontal speed is re-rolled with randomInt(3) - 1 and vertical
                    // speed is reversed and quartered, so 12 becomes -3 and anything under 4
                    // becomes 0. Only an upward result drops the zone so the sprite can leave the
                    // surface.
                    case 3:
                        xOffset = (byte)(ResourceLoader.randomInt(3) - 1);
                        yOffset = (byte)(-yOffset / 4);
                        if (yOffset < 0)
                        {
                            zoneIndex = Short.MIN_VALUE;
                            return;
                        }
                        break;
                    }
                    return;

                case 9:
                    switch(msg)
                    {
                    case 2:
                        xOffset = (byte)-xOffset;
                        break;

                    case 3:
                        // Same bounce with a third: 9 becomes -3 and 2 becomes 0, after which the
                        // sprite stays on the zone.
                        yOffset = (byte)(-yOffset / 3);
                        if (yOffset < 0)
                        {
                            zoneIndex = Short.MIN_VALUE;
                            return;
                        }
                        break;
                    }
                    return;

                case 300:
                    switch(msg)
                    {
                    // The first message 50 sets flag 2, which stops the timed toggling in
                    // onFrameStart, and forces frame 0; every later one swaps the frame by hand.
                    case 50:
                        if (isFlagSet(2))
                        {
                            setFrame((byte)(1 - frame));
                            return;
                        }
                        setFlag(2, true);
                        setFrame((byte)0);
                        break;
                    }
                    return;

                case 350:
                {
                    short otherType = other.typeIndex;
                    // Message 60 moves to frame 3 from any sender, and applyLinkState then hides
                    // both links.
                    if (msg == 60)
                    {
                        setFrame((byte)3);
                        return;
                    }
                    if (GameScreen2.isType340To350(otherType))
                    {
                        // Hits from 340–350 types count in data[7]; every sixth hit advances frame
                        // 0 to 1 or frame 1 to 2, and setFrame clears the counter on the first of
                        // these. For example, data[7] = 5 in frame 0 gives hits = 6, which sets
                        // frame 1. Reaching frame 2 fires the data[0] link and script data[1] when
                        // they are nonzero.
                        if (msg == 50 && frm != 3)
                        {
                            setFlag(6, true);
                            int hits = data[7] + 1;
                            // every sixth hit advances the stage
                            if (hits % 6 == 0)
                            {
                                if (frm == 0)
                                {
                                    setFrame((byte)1);
                                    return;
                                }
                                if (frm == 1)
                                {
                                    setFrame((byte)2);
                                    byte linked = data[0];
                                    if (linked != 0)
                                        GameScreen2.instance.game.getActor(linked).onEvent((byte)50, this, null);
                                    byte script = data[1];
                                    if (script != 0)
                                    {
                                        Script[] scripts = ScriptRunner.loadScript(script);
                                        GameScreen2.instance.game.placeholderActor.setScripts(scripts);
                                    }
                                    return;
                                }
                            } else
                            {
                                data[7] = (byte)hits;
                            }
                            return;
                        }
                        break;
                    }
                    // Sender types in the 411–419 range force frame 3 for any message other than
                    // 60.
                    if (GameScreen2.isType411To419(otherType))
                        setFrame((byte)3);
                    break;
                }

                case 552: 
                    if (msg == 50)
                    {
                        // Toggles up to two partner switches (ids greater than 0) and then itself;
                        // each toggle writes into its own gate at its own slot. The gate named by
                        // this switch's data[2] is then checked: when flags 3 to 7 are all set, it
                        // releases and triggers the gate's data[0] link, runs a five-step script
                        // on the gate and the player, and pins the gate in frame 1.
                        byte data0 = data[0];
                        if (data0 > 0)
                            ((Sprite)GameScreen2.instance.game.getActor(data0)).toggleSwitch();
                        byte data1 = data[1];
                        if (data1 > 0)
                            ((Sprite)GameScreen2.instance.game.getActor(data1)).toggleSwitch();
                        toggleSwitch();
                        Sprite gate = (Sprite)getLinked(2);
                        boolean complete = true;
                        for(int i = 0; i < 5; i++)
                            complete &= gate.isFlagSet(i + 3);

                        if (complete)
                        {
                            Actor platform = gate.getLinked(0);
                            platform.pinned = false;
                            platform.onEvent((byte)50, gate, null);
                            Actor player = GameScreen2.instance.game.playerActor;
                            Actor actors[] = {
                                gate, gate, player, player, gate
                            };
                            byte opcodes[] = {
                                33, 20, 14, 35, 33
                            };
                            // Steps 1 and 3 get null arguments, and waits stays all false.
                            Object args[] = new Object[5];
                            boolean waits[] = new boolean[5];
                            args[0] = new Byte((byte)1);
                            args[2] = new Integer(10);
                            args[4] = new Byte((byte)0);
                            GameScene map = GameScreen2.instance.game;
                            Script cmd = new ScriptRunner(actors, opcodes, args, waits);
                            map.placeholderActor.setScripts(new Script[] {
                                cmd
                            });
                            gate.setFrame((byte)1);
                            gate.pinned = true;
                        }
                        return;
                    }
                    break;

                case 600:
                    switch(msg)
                    {
                    case 2:
                    {
                        short coll[] = (short[])extra;
                        // The x passed to impactAt is the box edge named by coll[1], which puts
                        // the impact sprite against the wall.
                        impactAt(GameScreen2.instance.game.collisionBoxes[coll[0]][coll[1]]);
                        break;
                    }
                    }
                    return;
                }
            }
        }
    }

    /**
     * Contact handler. Only the 200–299 branch can return 1, and only when it hits a qualifying
     * actor; every other path returns 0, whether or not it acted on the contact.
     */
    protected final byte onCollide(Actor hitActor)
    {
        byte frm = frame;
        short type = typeIndex;
        short otype = hitActor.typeIndex;
        if (GameScreen2.isType200To299(type))
        {
            // A player or enemy whose actorId equals data[0] is skipped, as are 100–149 and
            // 200–299 actors. Frame 3 explodes on such contact, but every such hit returns 1.
            if (GameScreen2.isPlayerOrEnemy(otype) && data[0] != hitActor.actorId ||
                    GameScreen2.isType100To149(otype) ||
                    GameScreen2.isType200To299(otype))
            {
                if (frm == 3)
                {
                    explodeAndRefocus();
                }
                return 1;
            }
            if (otype == 352)
                explodeAndRefocus();
            else
            if (isFlagSet(1) && (GameScreen2.isType450To499(otype) || otype == 601))
                explodeAndRefocus();
        } else
        {
            if (GameScreen2.isType93To99(type))
            {
                // Only a living type 0 actor can consume it, and only from frame 0; it then stops
                // colliding so the pickup cannot happen twice.
                if (frm == 0 && otype == 0)
                {
                	CombatUnit unit = (CombatUnit)hitActor;
                	if (!unit.isDead() && !CombatUnit.isDyingCode(unit.frame) && !CombatUnit.isDeadCode(unit.frame))
                    {
                        usable = false;
                        collides = false;
                        setFrame((byte)1);
                    }
                }
                return 0;
            }
            if (GameScreen2.isType340To350(type))
            {
                if (otype == 0)
                {
                	CombatUnit unit = (CombatUnit)hitActor;
                	if (unit.isDead() || CombatUnit.isDyingCode(unit.frame) || CombatUnit.isDeadCode(unit.frame))
                        return 0;
                	// The contact counts only with 5 units trimmed from each side; for example,
                	// posX 100 and width 40 need the other's right edge past 105 and its left edge
                	// before 135.
                	boolean overlapping = (posX + 5) < hitActor.posX + hitActor.width &&
                			(posX + width) - 5 > hitActor.posX;
                    if (overlapping)
                    {
                        GameScreen2.instance.game.getActor(data[0]).onEvent((byte)50, this, null);
                    }
                }
                return 0;
            }
            if (GameScreen2.isType450To499(type))
            {
                // Set off only in frame 0 by a type 600 or 601 actor. The 450–459 types play frame
                // 1 first and explode when it ends; the rest explode at once.
                if (frm == 0 && (otype == 600 || otype == 601))
                    if (GameScreen2.isType450To459(type))
                        setFrame((byte)1);
                    else
                        explode();
                return 0;
            }
            switch(type)
            {
            case 1:
            {
                // data[0] is a script id. A living type 0 toucher whose current script kind is 3,
                // 7 or 8 first has that script cancelled and is reset to its stand or crouch frame
                // on its zone. The id then picks an inline script set or loadScript, which is
                // handed to the placeholder actor, and the sprite removes itself.
                byte scriptId = data[0];
                Script[] newCmd = null;
                if (otype == 0)
                {
                	CombatUnit player = (CombatUnit)hitActor;
                	if (player.isDead())
                        return 0;
                    Script current = player.getScript();
                    boolean usingLight = current != null && (
                    		current.scriptKind == 8 || 
                    		current.scriptKind == 7 ||
                    		current.scriptKind == 3);
                    if (usingLight)
                    {
                        byte nextFrame = player.isCrouchingFrame(player.frame) ? player.crouchFrame : player.standFrame;
                        hitActor.setScripts(null);
                        hitActor.setFrame(nextFrame);
                        hitActor.attachToZone(hitActor.getFrameHeight(nextFrame), player.zoneIndex, nextFrame);
                        hitActor.scaled = true;
                        hitActor.checkBorders = true;
                    }
                    Script[] scripts;
                    switch(scriptId)
                    {
                    case 103:
                    {
                        ScriptRunner nested1 = new ScriptRunner(new Actor[] {
                            player, null, GameScreen2.instance.game.getActor((byte)38)
                        }, new byte[] {
                            57, 73, 20
                        }, new Object[] {
                            null, new Byte((byte)1), null
                        }, new boolean[3]);
                        ScriptRunner nested2b = new ScriptRunner(new Actor[] {
                            player, GameScreen2.instance.game.getActor((byte)38)
                        }, new byte[] {
                            61, 0
                        }, new Object[] {
                            new byte[] {
                                19, 0, 20, 0
                            }, new byte[] {
                                1, -2
                            }
                        }, new boolean[2], true, (byte)0);
                        ScriptRunner nested3b = new ScriptRunner(new Actor[] {
                            null, player
                        }, new byte[] {
                            73, 65
                        }, new Object[] {
                            new Byte((byte)0), new byte[] {
                                31, 32, 33, 34, 35, 36
                            }
                        }, new boolean[2], true, (byte)9);
                        scripts = new Script[]{
                            nested1, nested2b, nested3b
                        };
                        break;
                    }
                    case 104:
                    {
                    	CombatUnit brother = (CombatUnit)GameScreen2.instance.game.getActor((byte)83);
                        ScriptRunner nested1 = new ScriptRunner(new Actor[] {
                            player, null
                        }, new byte[] {
                            57, 73
                        }, new Object[] {
                            null, new Byte((byte)1)
                        }, new boolean[2]);
                        Script obstacles = player.buildFeint(GameScreen2.instance.game.getActor((byte)93));
                        ScriptRunner nested2 = new ScriptRunner(new Actor[] {
                            player, player, player
                        }, new byte[] {
                            0, 8, 0
                        }, new Object[] {
                            new byte[] {
                                30, -2
                            }, brother, new byte[] {
                                player.standFrame, -2
                            }
                        }, new boolean[3]);
                        ScriptRunner nested3 = new ScriptRunner(new Actor[] {
                            player
                        }, new byte[] {
                            61
                        }, new Object[] {
                            new byte[] {
                                24, 30, 25, 21, 26, 30, 27, 21, 28, 30, 29, 21,
                                30, 21, 31, 30, 32, 30, 33, 30, 34, 30, 35, 30, 36, 0, 37, 0, 38, 21
                            }
                        }, new boolean[1], true, (byte)0);
                        Script awaitMove = brother.buildIdleSequence(true);
                        scripts = new Script[]{
                            nested1, obstacles, nested2, nested3, awaitMove
                        };
                        break;
                    }
                    case 105:
                    	// Health is set to 0 before opcode 11 is queued on the same actor.
                    	player.setHealth((short)0);
                    	scripts = new Script[]{
                            new ScriptRunner(new Actor[] {
                                player
                            }, new byte[] {
                                11
                            }, new Object[1], new boolean[1], false, (byte)-1)
                        };
                        break;

                    case 109:
                    {
                        Actor partner = GameScreen2.instance.game.getActor((byte)30);
                        scripts = new Script[]{
                            new ScriptRunner(new Actor[] {
                                player, null, partner, partner, partner, null
                            }, new byte[] {
                                57, 33, 20, 14, 0, 14
                            }, new Object[] {
                                null, new Byte((byte)1), null, new Integer(10), new byte[] {
                                    1, -2
                                }, new Integer(10)
                            }, new boolean[6], false, (byte)-1),
                            new ScriptRunner(new Actor[] {
                                player
                            }, new byte[] {
                                61
                            }, new Object[] {
                                new byte[] {
                                    44, 20
                                }
                            }, new boolean[1], true, (byte)0),
                            new ScriptRunner(new Actor[] {
                                player
                            }, new byte[] {
                                71
                            }, new Object[] {
                                new byte[] {
                                    30, 50, 51
                                }
                            }, new boolean[1], true, (byte)10),
                            new ScriptRunner(new Actor[] {
                                player
                            }, new byte[] {
                                72
                            }, new Object[] {
                                new byte[] {
                                    52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63
                                }
                            }, new boolean[1], true, (byte)10)
                        };
                        break;
                    }
                    case 111:
                    {
                        ScriptRunner nested1 = new ScriptRunner(new Actor[] {
                                player, player, player, player
                            }, new byte[] {
                                57, 0, 8, 0
                            }, new Object[] {
                                null, new byte[] {
                                30, -2
                                },
                                GameScreen2.instance.game.getActor((byte)72),
                                new byte[] {
                                		player.standFrame, -2
                                }
                            }, new boolean[4]);
                        Script obstacles = player.buildFeint(GameScreen2.instance.game.getActor((byte)72));
                        scripts = new Script[]{
                            nested1, obstacles, new ScriptRunner(new Actor[] {
                                player
                            }, new byte[] {
                                77
                            }, new Object[] {
                                new byte[] {
                                    70, 71
                                }
                            }, new boolean[1], false, (byte)-1)
                        };
                        break;
                    }
                    default:
                        scripts = ScriptRunner.loadScript(scriptId);
                        break;
                    }
                    GameScreen2.instance.game.placeholderActor.setScripts(scripts);
                    GameScreen2.instance.game.removeActor(this);
                    break;
                }
                // Reached only when the toucher is not type 0, because that case breaks out above.
                // A 55–59 toucher gets opcode 11 for id 105 and a null script set for any other
                // id, and this sprite is removed either way.
                if (GameScreen2.isType55To59(otype))
                {
                    if (scriptId == 105)
                        newCmd = new Script[] {
                            new ScriptRunner(new Actor[] {
                                hitActor
                            }, new byte[] {
                                11
                            }, new Object[1], new boolean[1], false, (byte)-1)
                        };
                    GameScreen2.instance.game.placeholderActor.setScripts(newCmd);
                    GameScreen2.instance.game.removeActor(this);
                }
                break;
            }

            case 5:
                // Removed on touching a player or enemy, a 450–499 actor or a type 601 actor;
                // every other contact is ignored.
                if (!GameScreen2.isPlayerOrEnemy(otype) && !GameScreen2.isType450To499(otype) && otype != 601)
                    break;
                GameScreen2.instance.game.removeActor(this);
                break;

            case 9:
                // A living, non-dying enemy sets it off. Against 200–299 actors, a sprite that has
                // stopped falling also stops sliding and stops colliding. When its centre is over
                // the other's span, it bounces up at half speed and is lifted on top if inside.
                // Otherwise the XOR reverses xOffset only when it is moving toward the other's
                // centre.
                if (GameScreen2.isEnemyType(otype))
                {
                    if (!((CombatUnit)hitActor).isDead() && !CombatUnit.isDyingCode(hitActor.frame))
                        explode();
                    break;
                }
                if (GameScreen2.isType200To299(otype))
                {
                    if (yOffset == 0)
                    {
                        xOffset = 0;
                        checkBorders = false;
                        collides = false;
                        return 0;
                    }
                    short centerX = getCenterX();
                    short centerY = getCenterY();
                    if (centerX > hitActor.posX && centerX < hitActor.posX + hitActor.width)
                    {
                        yOffset = (byte)(-yOffset / 2);
                        if (centerY > hitActor.posY && centerY < hitActor.posY + hitActor.height)
                            posY = (short)(hitActor.posY - height);
                        break;
                    }
                    if ((xOffset > 0) ^ (centerX > hitActor.getCenterX()))
                        xOffset = (byte)-xOffset;
                    break;
                }
                // Types 352 and 600 set it off. Any other type reverses its horizontal speed
                // unless it is in the exclusion list.
                if (otype != 352 && otype != 600)
                {
                    if (!GameScreen2.isPlayerOrEnemy(otype) && otype != 601 && otype != 1 && otype != 300 &&
                            otype != 30 &&
                            !GameScreen2.isType411To419(otype) &&
                            !GameScreen2.isType420To429(otype) &&
                            !GameScreen2.isType450To499(otype) &&
                            !GameScreen2.isPlainType400To449(otype) &&
                            !GameScreen2.isType340To399(otype) &&
                            otype != 75 &&
                            otype != 603 &&
                            !GameScreen2.isType55To59(otype) &&
                            !GameScreen2.isType93To99(otype))
                    {
                    	xOffset = (byte)-xOffset;
                    }
                    break;
                }
                explode();
                break;

            case 30:
                // A living type 0 toucher stores its weapon in data[0], five ammo bytes in
                // data[1..5] and the victory count in data[6], so this type needs at least seven
                // data bytes. The sprite becomes the player's lastCheckpoint and is removed from
                // the scene while still referenced there.
                if (otype == 0)
                {
                    CombatUnit player = (CombatUnit)hitActor;
                    if (player.isDead())
                        break;
                    facingRight = player.facingRight;
                    data[0] = player.weapon;
                    System.arraycopy(player.ammo, 0, data, 1, 5);
                    data[6] = CombatUnit.victoryCount;
                    player.lastCheckpoint = this;
                    GameScreen2.instance.game.removeActor(this);
                }
                break;

            case 75:
                if (hitActor.typeIndex == 603)
                    GameScreen2.instance.game.removeActor(hitActor);
                break;

            case 352:
                // Triggers for players or enemies not in frame 25, for 250–299 actors and for
                // explosions. The overlap must hold with a 10-unit horizontal and 5-unit vertical
                // inset, and collision is switched off before exploding so that only one explosion
                // is made.
                if (GameScreen2.isPlayerOrEnemy(otype) && hitActor.frame != 25 ||
                        GameScreen2.isType250To299(otype) ||
                        otype == 601)
                {
                    short otherX = hitActor.posX;
                    short otherY = hitActor.posY;
                    boolean overlapX = (posX + 10) < otherX + hitActor.width && (posX + width) - 10 > otherX;
                    boolean overlapY = (posY + 5) < otherY + hitActor.height && (posY + height) - 5 > otherY;
                    if (overlapX && overlapY)
                    {
                        collides = false;
                        interactive = false;
                        explode();
                    }
                }
                break;

            case 600:
                // Ignores its owner (data[1]) and every listed type, returning 0 for them.
                if (hitActor.actorId != data[1] &&
                        !GameScreen2.isPlayerOrEnemy(otype) &&
                        otype != 600 &&
                        otype != 300 &&
                        !GameScreen2.isType93To99(otype) &&
                        otype != 75 &&
                        otype != 603 &&
                        otype != 30 &&
                        otype != 1 &&
                        !GameScreen2.isType420To429(otype) &&
                        !GameScreen2.isType411To419(otype) &&
                        !GameScreen2.isType55To59(otype) &&
                        !GameScreen2.isType340To399(otype))
                {
                    if (GameScreen2.isType200To299(otype))
                    {
                        // Against 200–299 actors it impacts only when its posY is below the
                        // other's centre, and it always returns 0 without removing itself.
                        if (posY > hitActor.getCenterY())
                            impactAt((short)(hitActor.posX + (facingRight ? (int) getFrameWidth((byte) 7) : hitActor.width - getFrameWidth((byte) 7))));
                        return 0;
                    }
                    // The impact x is set inside the other actor's near edge by frame 7's width.
                    // 450–499, 601 and type 9 actors remove it without an impact.
                    if (!GameScreen2.isType450To499(otype) && otype != 601 && otype != 9)
                    {
                        impactAt((short)(hitActor.posX + (facingRight ? (int) getFrameWidth((byte) 7) : hitActor.width - getFrameWidth((byte) 7))));
                        break;
                    }
                    GameScreen2.instance.game.removeActor(this);
                    break;
                }
                return 0;
            }
        }
        return 0;
    }

    protected final byte onCollideClimbing(Actor other)
    {
        short otherType = other.typeIndex;
        // Only a 200–299 sprite reacts, and only to a player or enemy in frame 10 or a dying
        // frame. It takes its facing from the sign of that unit's xOffset and stores the unit's id
        // with 0 mapped to -1, as onEvent does. It returns 1 whether or not it reacted.
        if (GameScreen2.isType200To299(typeIndex) && GameScreen2.isPlayerOrEnemy(otherType))
        {
            CombatUnit unit = (CombatUnit)other;
            byte code = unit.frame;
            if (code == 10 || CombatUnit.isDyingCode(code))
            {
                facingRight = unit.xOffset > 0;
                setFrame((byte)3);
                climbing = false;
                data[0] = unit.actorId == 0 ? (byte)-1 : unit.actorId;
            }
        }
        return 1;
    }

    protected final byte getOffsetX(byte frm)
    {
        // Frame 3 of a 200–299 type moves at a fixed 16; other frames use the magnitude of
        // xOffset.
        if (GameScreen2.isType200To299(typeIndex))
        {
        	if (frm == 3)
        	{
        		return 16;
        	}
            return (byte)Math.abs(xOffset);
        }
        switch(typeIndex)
        {
        case 5:
        case 7:
        case 8:
            // Type 7 returns the magnitude, while types 5 and 8 keep the sign of xOffset.
            return typeIndex == 7 ? (byte)Math.abs(xOffset) : xOffset;

        case 9:
            return 6;

        case 600: 
        	if (frm <= 2)
            {
                return bulletSpeeds[frm];
            } else
            {
                return 0;
            }

        case 602: 
            // Frames map to a horizontal step of -6, 6 or 0; onFrameStart's case 602 multiplies it
            // by an alternating sign.
            switch(frm)
            {
            case 5:
            case 8:
            case 11:
            case 13:
                return -6;

            case 6:
            case 10:
            case 12:
            case 15:
                return 6;
            }
            return 0;
        }
        return 0;
    }

    protected final byte getOffsetY(byte frm)
    {
        // 200–299 types and types 5, 7 and 8 move by their stored yOffset; type 9 has a fixed -14.
        if (GameScreen2.isType200To299(typeIndex))
            return yOffset;
        if (GameScreen2.isType93To99(typeIndex))
        {
            // Only frame 1 of a 93–99 type moves, at -5; all other frames give 0.
            if (frm == 1)
                return -5;
        } else
        {
            switch(typeIndex)
            {
            case 5:
            case 7:
            case 8:
	            return yOffset;

            case 9:
                return -14;

            case 602: 
                // Vertical counterpart of the type 602 table in getOffsetX: frames map to 3, -6, 6
                // or 0.
                switch(frm)
                {
                case 1:
                case 2:
                    return 3;

                case 4:
                case 8:
                case 9:
                case 10:
                    return -6;

                case 7:
                case 13:
                case 14:
                case 15:
                    return 6;
                }
                return 0;
            }
        }
        return 0;
    }
}
