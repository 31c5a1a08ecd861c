package classes;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Actor {

	public void resetState() {
		// -1 means no frame is set yet, so getX and getY return the stored position unchanged.
		this.frame = -1;
		this.facingRight = true;
		this.visible = true;
		this.xOffset = 0;
		this.yOffset = 0;
		this.usable = false;
		this.blocked = false;
		this.delay = 0;
		this.timer = 20;
		this.zoneIndex = Short.MIN_VALUE;
		this.ladderIndex = Short.MIN_VALUE;
		this.checkBorders = false;
		this.gravity = false;
		this.dead = false;
		this.collides = false;
		this.climbing = false;
		this.interactive = false;
		this.flags = new boolean[2];
		this.scripts = null;
		this.pinned = false;
		this.animationStopped = false;
		this.disabled = false;
		this.scaled = false;
		this.offset = 0;
	}

	public Actor(GameScene world, short typeIndex, short x, short y,
			byte layer, byte actorId, byte stage) {
		this.world = world;
		this.typeIndex = typeIndex;
		this.posX = x;
		this.posY = y;
		this.layer = layer;
		this.previousLayer = layer;
		this.actorId = actorId;
		this.stage = stage;
		resetState();
	}

	public final byte getFrame() {
		return frame;
	}

	public final short getX(byte frame) {
		boolean noFrame = this.frame == -1;
		// Offset comes from the sprite's transitions table, indexed by the current frame and the
		// new one; before any frame is set (frame -1) it is 0.
		this.offset = (byte) ((noFrame
				|| GameScene.spriteDataOf(this.world)[this.typeIndex].transitions == null) ? 0
				: GameScene.spriteDataOf(this.world)[this.typeIndex].transitions[this.frame][frame]);
		// A mirrored, scaled actor keeps its right edge fixed: with width 30 and a new frame 20
		// wide, x moves to posX + 10. The offset is added facing right and subtracted facing left.
		return (short) (((!this.facingRight && this.scaled && !noFrame) ? posX
				+ this.width - getFrameWidth(frame) : posX) + (this.facingRight ? offset : -offset));
	}

	public final short getY(byte frame) {
		if (!this.scaled || this.frame == -1) {
			return this.posY;
		}
		// A scaled actor keeps its bottom edge: with height 40 and a new frame 32 high, y becomes
		// posY + 8.
		return (short) (this.posY + this.height - getFrameHeight(frame));
	}

	public void setFrame(byte newFrame) {
		if (newFrame != frame) {
			// Position must be computed before width, height and frame change, because getX and
			// getY read the old values.
			this.posX = getX(newFrame);
			this.posY = getY(newFrame);
			this.width = this.getFrameWidth(newFrame);
			this.height = this.getFrameHeight(newFrame);
			this.tick = 0;
			this.ticks = GameScene.spriteDataOf(world)[this.typeIndex].durations[newFrame][0];
			this.animationEnded = false;
			this.frame = newFrame;
		}
		// Offsets are reapplied even when the frame is unchanged, so a change of facing takes
		// effect.
		byte xOffset = getOffsetX(newFrame);
		this.xOffset = (byte) (this.facingRight ? xOffset : -xOffset);
		this.yOffset = getOffsetY(newFrame);
	}

	public final boolean hasZone() {
		return this.zoneIndex >= 0;
	}

	public final boolean attachToZone(int maxDistance, int zoneIndex,
			byte frame) {
		int distance;
		int shift = 0;
		short boxWidth;
		short boxHeight;
		boxWidth = this.getFrameWidth(frame);
		boxHeight = this.getFrameHeight(frame);
		// Short.MIN_VALUE asks for a search. Otherwise the given zone is used, even if the actor
		// is not over it.
		if (zoneIndex == Short.MIN_VALUE) {
			short matchIndex = -1;
			int bestDist = maxDistance;
			for (short i = 0, len = (short) world.collisionBoxes.length; i < len; i++) {
				short[] box = this.world.collisionBoxes[i];
				// Index 0 is the zone's top y and indices 1 and 2 are its left and right x. The
				// whole frame width must fit in that span. The closest top wins, and on a tie the
				// later box wins (>=).
				if (Math.abs(distance = box[0] - this.posY - boxHeight) <= maxDistance
						&& this.posX >= box[1]
						&& this.posX + boxWidth <= box[2]
						&& bestDist >= Math.abs(distance)) {
					matchIndex = i;
					bestDist = Math.abs(distance);
					shift = distance;
				}
			}
			if (matchIndex == -1) {
				return false;
			}
			zoneIndex = matchIndex;
		} else {
			shift = this.world.collisionBoxes[zoneIndex][0] - this.posY
					- boxHeight;
		}
		// Moves the actor so its bottom rests on the zone top. Attaching also drops any ladder.
		this.posY += shift;
		this.xOffset = 0;
		this.yOffset = 0;
		this.zoneIndex = (short) zoneIndex;
		this.ladderIndex = Short.MIN_VALUE;
		return true;
	}

	public final boolean isPastZoneMid(short zone) {
		short zoneBox[] = this.world.collisionBoxes[zone];
		// Midpoint of the zone's x span: a box from 40 to 100 gives 70.
		short midPoint = (short) (zoneBox[1] + (zoneBox[2] - zoneBox[1] >> 1));
		return getCenterX() > midPoint;
	}

	public final short findZone(short top, short bottom, short left, short right) {
		// Facing right tests the zone's left edge, facing left its right edge. The first matching
		// zone is returned, or -1 if none.
		int edgeIndex = this.facingRight ? 1 : 2;
		for (short zoneIndex = 0, numZones = (short) this.world.collisionBoxes.length; zoneIndex < numZones; zoneIndex++) {
			short box[] = this.world.collisionBoxes[zoneIndex];
			short edgeX = box[edgeIndex];
			boolean yWithin = top <= box[0] && bottom >= box[0];
			if (yWithin) {
				boolean xWithin = left <= edgeX && right >= edgeX;
				if (xWithin) {
					return zoneIndex;
				}
			}
		}
		return -1;
	}

	public final short findLadder(byte halfWidth, byte halfHeight,
			boolean facingRight) {
		// Searches a box of plus or minus halfWidth and halfHeight around the actor's centre.
		short width = (short) (this.width >> 1);
		short height = (short) (this.height >> 1);
		short posX = (short) (this.posX + width);
		short posY = (short) (this.posY + height);
		short minX = (short) (posX - halfWidth);
		short maxX = (short) (posX + halfWidth);
		short minY = (short) (posY - halfHeight);
		short maxY = (short) (posY + halfHeight);
		for (int i = 0, numZones = this.world.ladders.length; i < numZones; i++) {
			short[] box = this.world.ladders[i];
			// A ladder is skipped when its entry at index 4 (facing right) or 3 (facing left)
			// equals the current zoneIndex.
			if (zoneIndex != box[facingRight ? 4 : 3]
					&& minY < box[2]
					&& maxY > box[1] && minX <= box[0] && maxX >= box[0]) {
				return (short) i;
			}
		}
		return Short.MIN_VALUE;
	}

	public final boolean isBelowLadderMiddle() {
		short posY = (short) (this.posY + (this.height >> 1));
		// Needs a valid ladderIndex; after resetState it is Short.MIN_VALUE and indexing would
		// throw.
		short[] zone = this.world.ladders[this.ladderIndex];
		short midpoint = (short) (zone[1] + (zone[2] - zone[1] >> 1));
		return posY > midpoint;
	}

	public final short getCenterX() {
		return (short) (this.posX + (this.width >> 1));
	}

	public final short getCenterY() {
		return (short) (this.posY + (this.height >> 1));
	}

	public final short getFrameWidth(byte frame) {
		return GameScene.spriteDataOf(this.world)[this.typeIndex].widths[frame];
	}

	public final short getFrameHeight(byte frame) {
		return GameScene.spriteDataOf(this.world)[this.typeIndex].heights[frame];
	}

	public final void flip() {
		this.facingRight = !this.facingRight;
	}

	public final void setLayer(byte newLayer) {
		// The world is marked for re-sorting only on a real change, and previousLayer keeps the
		// layer being left.
		if (newLayer != layer) {
			this.previousLayer = this.layer;
			this.layer = newLayer;
			GameScene
					.markUnsorted(this.world);
		}
	}

	public final Actor[] findNearby(short range, boolean rightSide) {
		// At most 10 matches are kept; the scan stops once the buffer is full.
		Actor[] matches = new Actor[10];
		int matchIndex = 0;
		short[] distances = new short[10];
		int i = 0;
		int len = GameScene.actorCountOf(world);
		while (i < len) {
			Actor actor = GameScene.actorsOf(world)[i];
			if (!(actor == this || !actor.interactive)) {
				short otherX = actor.getCenterX();
				int otherZone;
				if (this.zoneIndex != actor.zoneIndex
						&& ((this.hasZone() && ((rightSide && otherX > (short) this.world.collisionBoxes[this.zoneIndex][2])
								|| (!rightSide && otherX < (short) this.world.collisionBoxes[this.zoneIndex][1])) && (short) (this.world.collisionBoxes[this.zoneIndex][0]
								- this.world.collisionBoxes[this.zoneIndex][rightSide ? 4
										: 3]) >= this.height) || ((otherZone = actor.zoneIndex) >= 0 && ((rightSide && otherX > (short) this.world.collisionBoxes[otherZone][1]) || (!rightSide && otherX < (short) this.world.collisionBoxes[otherZone][2])) && (short) (this.world.collisionBoxes[otherZone][0]
								- this.world.collisionBoxes[otherZone][rightSide ? 3
										: 4]) >= actor.height))) {
					// a zone edge lies between the two actors, so this one is skipped
				} else if (actor.posY + actor.height >= this.posY
						&& actor.posY <= this.posY + this.height) {
					// Facing right, measured from this actor's left edge; facing left, from its
					// right edge. With posX 100, width 20 and the other centre at 130, right gives
					// 30 and left gives 10, which is rejected because it must be <= 0.
					short distX = (short) (otherX - this.posX
							- (rightSide ? 0 : this.width));
					if (Math.abs(distX) <= range && (rightSide ? distX >= 0 : distX <= 0)) {
						matches[matchIndex] = actor;
						distances[matchIndex] = ((short) Math.abs(distX));
						if (++matchIndex == matches.length) {
							break;
						}
					}
				}
			}
			i++;
		}
		int j;
		// Sorts matches nearest first.
		for (i = 0; i < matchIndex - 1; i++) {
			for (j = i + 1; j < matchIndex; j++) {
				if (distances[i] > distances[j]) {
					Actor tempActor = matches[i];
					matches[i] = matches[j];
					matches[j] = tempActor;
					short tempDistance = distances[i];
					distances[i] = distances[j];
					distances[j] = tempDistance;
				}
			}
		}
		Actor[] nearbyActors = new Actor[matchIndex];
		System.arraycopy(matches, 0, nearbyActors, 0, matchIndex);
		return nearbyActors;
	}

	public final Actor[] findNearbyInRange(short rangeX, short rangeY) {
		// Up to 10 matches, returned in actor order and not sorted.
		Actor[] matches = new Actor[10];
		short i = 0;
		byte matchIndex = 0;
		int len = GameScene.actorCountOf(world);
		while (i < len) {
			Actor actor = GameScene.actorsOf(world)[i];
			if (actor != this
					&& actor.interactive
					&& ((short) Math.abs(getDistanceY(actor)) <= rangeY)
					&& ((short) Math.abs(getDistanceX(actor)) <= rangeX)) {
				matches[matchIndex++] = actor;
				if (matchIndex == matches.length) {
					break;
				}
			}
			i++;
		}
		Actor[] nearbyActors = new Actor[matchIndex];
		System.arraycopy(matches, 0, nearbyActors, 0, matchIndex);
		return nearbyActors;
	}

	public static boolean containsActor(Actor[] arr, Actor actor,
			byte flagIndex) {
		// flagIndex must be 0 or 1, since flags has two entries. An empty array gives false.
		int len = arr.length;
		byte i = 0;
		// only actors up to the first one with the flag set are searched
		for (; i < len; i++) {
			Actor a = arr[i];
			if (a.flags[flagIndex]) {
				break;
			}
		}
		// When no actor has the flag, the whole array is searched.
		i = (byte) (i == len ? (byte) (len - 1) : i);
		for (byte j = 0; j <= i; j++) {
			if (actor == arr[j]) {
				return true;
			}
		}
		return false;
	}

	public final Script getScript() {
		return this.scripts == null ? null
				: this.scripts[this.scriptIndex];
	}

	public final void setScripts(Script[] scripts) {
		// The running script is finished before it is replaced. Passing null just stops it.
		if (this.scripts != null) {
			this.scripts[this.scriptIndex].finish(true);
		}
		if (scripts != null) {
			this.lastScriptIndex = (byte) (scripts.length - 1);
			this.scriptIndex = nextScriptIndex(scripts, (byte) -1);
			// If every script is skipped, the actor ends up with no scripts.
			if (this.scriptIndex < 0) {
				this.scripts = null;
				return;
			}
			scripts[this.scriptIndex].restart();
		}
		this.scripts = scripts;
	}

	public final short getDistanceX(Actor target) {
		return (short) (target.getCenterX() - getCenterX());
	}

	public final short getDistanceY(Actor target) {
		return (short) (target.getCenterY() - getCenterY());
	}

	public final short getGapTo(Actor target, byte frame, short offsetX) {
		boolean toRight;
		// An offsetX of 0 uses the current facing to choose the side.
		if (offsetX == 0) {
			toRight = this.facingRight;
		} else {
			toRight = offsetX > 0;
		}
		return (short) (target.posX
				- target.xOffset - (toRight ? this.posX
				+ getFrameWidth(frame) - offsetX : (-target.width) + this.posX
				+ this.width - getFrameWidth(frame) - offsetX));
	}

	public final boolean collidesWith(Actor target, byte frame) {
		return ResourceLoader.intersects(this.posX, this.posY,
				this.getFrameWidth(frame), this.getFrameHeight(frame), target.posX,
				target.posY, target.width, target.height);
	}

	final void runScripts() {
		if (this.scripts != null) {
			Script cur;
			(cur = this.scripts[this.scriptIndex]).update();
			// If update replaced the script list, the new list is left alone this tick.
			if (cur != this.scripts[this.scriptIndex]) {
				return;
			}
			// Scripts that finish as soon as they restart are passed over in the same call.
			while (cur.finished) {
				if ((this.scriptIndex = nextScriptIndex(this.scripts,
						this.scriptIndex)) < 0) {
					this.scripts = null;
					return;
				}
				(cur = this.scripts[this.scriptIndex]).restart();
			}
		}
	}

	public boolean flipsMidAnimation() {
		return false;
	}

	private final byte nextScriptIndex(Script[] array, byte index) {
		while (true) {
			index = (byte) (index + 1);
			if (index > this.lastScriptIndex) {
				return (byte) -1;
			}
			if (!array[index].skipped) {
				return index;
			}
		}
	}

	protected void draw(Graphics g) {
		SpriteData set = GameScene.spriteDataOf(this.world)[this.typeIndex];
		short frame = this.frame;
		byte tick = this.tick;
		short posX = this.posX;
		short posY = this.posY;
		boolean mirrored = !this.facingRight;
		// each part is 4 bytes: image index (2 bytes), x offset, y offset
		byte[] parts = set.frames[frame][tick];
		int partCount = parts.length / 4;
		for (byte part = 0; part < partCount; part++) {
			int base = part << 2;
			// The image index is big-endian from two bytes; the low byte is masked so it is not
			// sign-extended.
			short imageIndex = (short) (parts[base] << 8 | parts[base + 1] & 0xff);
			byte partX = parts[base + 2];
			byte partY = parts[base + 3];
			Image image = GameScene.cellImagesOf(set.imageSource)[imageIndex];
			int imageWidth = image.getWidth();
			int imageHeight = image.getHeight();
			int drawY = posY + partY;
			if (mirrored) {
				// Mirroring flips the part within the frame: frame width 40, partX 5 and image
				// width 10 draw at posX + 25.
				int drawX = posX + set.widths[frame] - partX - imageWidth;
				Image mirroredImage = GameScene.cellMasksOf(set.imageSource)[imageIndex];
				if (mirroredImage == null) {
					// With no pre-mirrored image, the cell is mirrored while drawing (transform 2,
					// TRANS_MIRROR).
					g.drawRegion(image, 0, 0, imageWidth, imageHeight, 2, drawX, drawY, 0);
				} else {
					g.drawImage(mirroredImage, drawX, drawY, 0);
				}
			} else {
				g.drawImage(image, posX + partX, drawY, 0);
			}
		}
	}

	protected abstract byte onCollide(Actor attacker);

	protected abstract byte onCollideClimbing(Actor attacker);

	protected abstract byte getOffsetX(byte frame);

	protected abstract byte getOffsetY(byte frame);

	protected abstract void onFrameEnd();

	protected abstract void onFrameStart();

	public abstract void onEvent(byte eventType, Actor attacker, Object data);

	public short typeIndex;
	public byte frame;
	public byte actorId;
	public byte stage;
	public boolean animationEnded;
	public byte tick;
	public byte ticks;
	boolean frameChanged;
	public short posX;
	public short posY;
	public short width;
	public short height;
	public byte xOffset;
	public byte yOffset;
	public boolean facingRight;
	public byte layer;
	public byte previousLayer;
	public boolean visible;
	public boolean awake;
	public boolean friction;
	public boolean usable;
	boolean blocked;
	byte delay;
	byte timer;
	public short zoneIndex;
	public short ladderIndex;
	public boolean checkBorders;
	public boolean gravity;
	public boolean dead;
	public boolean collides;
	public boolean climbing;
	public boolean interactive;
	public short lastX;
	public boolean[] flags;
	public Script[] scripts;
	private byte scriptIndex;
	private byte lastScriptIndex;
	public final GameScene world;
	public boolean pinned;
	public boolean animationStopped;
	public boolean disabled;
	public boolean onScreen;
	public boolean scaled;
	public byte offset;

}
