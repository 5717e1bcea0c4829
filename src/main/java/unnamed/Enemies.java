/*
 * Holds the enemy entities of a level in parallel arrays indexed by entity id and drives them
 * through a table-driven state machine. loadTables must run first, filling the static per-row
 * tables and per-state transition tables from the shared resource stream. The constructor places
 * entities from level cells. render then updates and draws each active entity inside the view: it
 * advances the timer, applies a transition or per-tick movement, and checks contact with the
 * player and with world sprites. It also runs row-specific behaviour that may spawn sprites. A row
 * and a kind select a base state, and adding the frame gives the state index.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class Enemies
{
	public static byte attackFlags[];
	public static byte scoreMultipliers[];
	public static byte typeFlags[];
	public static byte rowParams[];
	public static byte rowKinds[];
	public static short rowOffsets[];
	public static short rowLimits[];
	/**
	 * Per row and kind, the frame count used to wrap frames after a transition; zero or less means
	 * no wrap.
	 */
	public static byte frameLimits[];
	/**
	 * Per row, eight base state indices, one per kind; adding the frame gives an index into
	 * frameDurations, frameIndices and the transition tables.
	 */
	public static short frameValues[];
	public static byte frameIndices[];
	public static byte frameDurations[];
	public static byte extraA[];
	public static byte extraB[];
	public static byte extraC[];

	/**
	 * Transition tables indexed by state; each holds 73 entries, and the last one is read
	 * separately at the end of loadTables.
	 */
	private static byte nextKinds[];
	private static byte frameRules[];
	private static byte moveX[];
	private static byte moveY[];
	private static byte facing[];

	public byte count;
	/**
	 * One bit per entity, eight per byte; a cleared bit stops the entity being updated and drawn.
	 */
	public byte activeBits[];
	/**
	 * Positions in pixels; yPos + 16 is the base point used for visibility, contact and drawing.
	 */
	public int xPos[];
	public int yPos[];
	public byte kinds[];
	public byte frames[];
	public byte dirs[];
	public byte timers[];
	public byte ticks[];
	public byte counters[];

	public GameWorld world;
	private SpriteSheet renderer;
	private Level level;
	private Actor player;

	/**
	 * Reads every table in the fixed order of the resource stream, so the read sequence must match
	 * the data layout. If a read throws, entries not yet read keep their default of zero.
	 */
	public static void loadTables()
	{
		attackFlags = new byte[7];
		scoreMultipliers = new byte[7];
		typeFlags = new byte[7];
		rowParams = new byte[7];
		rowKinds = new byte[7];
		rowOffsets = new short[7];
		rowLimits = new short[7];
		frameLimits = new byte[56];
		frameValues = new short[56];
		frameIndices = new byte[72];
		frameDurations = new byte[72];
		extraA = new byte[1];
		extraB = new byte[1];
		extraC = new byte[1];
		nextKinds = new byte[73];
		frameRules = new byte[73];
		moveX = new byte[73];
		moveY = new byte[73];
		facing = new byte[73];
		DataInputStream ds = GameCanvas2.resourceStream;
		try
		{
			// Each of the 7 rows stores its header bytes, eight frame limits and eight base states
			// in one record; (slot << 3) + idx puts kind 2 of row 2 at 18.
			for(int slot = 0; slot < 7; slot++)
			{
				attackFlags[slot] = ds.readByte();
				scoreMultipliers[slot] = ds.readByte();
				typeFlags[slot] = ds.readByte();
				rowParams[slot] = ds.readByte();
				for(int idx = 0; idx < 8; idx++)
					frameLimits[idx + (slot << 3)] = ds.readByte();

				for(int idx = 0; idx < 8; idx++)
					frameValues[idx + (slot << 3)] = ds.readShort();

				rowKinds[slot] = ds.readByte();
				rowOffsets[slot] = ds.readShort();
				rowLimits[slot] = ds.readShort();
			}

			ds.readFully(frameDurations);
			ds.readFully(frameIndices);
			ds.readFully(nextKinds, 0, 72);
			ds.readFully(frameRules, 0, 72);
			ds.readFully(moveX, 0, 72);
			ds.readFully(moveY, 0, 72);
			ds.readFully(facing, 0, 72);
			ds.readFully(extraA);
			ds.readFully(extraB);
			ds.readFully(extraC);
			// The 73rd transition entry comes after the three extra bytes in the stream, not with
			// the first 72.
			ds.readFully(nextKinds, 72, 1);
			ds.readFully(frameRules, 72, 1);
			ds.readFully(moveX, 72, 1);
			ds.readFully(moveY, 72, 1);
			ds.readFully(facing, 72, 1);
		}
		catch(Exception ex) { }
	}

	public static int getFrameValue(int i, int j)
	{
		// Row i, kind j maps to entry i * 8 + j, so row 2, kind 3 reads entry 19.
		return frameValues[(i << 3) + j];
	}

	public Enemies(GameWorld world)
	{
		this.world = world;
		renderer = world.spriteSheet;
		level = world.levelData;
		player = world.player;
		count = level.header[2];
		// count / 8 + 1 bytes covers every bit; 10 entities need 2 bytes.
		activeBits = new byte[count / 8 + 1];
		kinds = new byte[count];
		frames = new byte[count];
		xPos = new int[count];
		yPos = new int[count];
		dirs = new byte[count];
		timers = new byte[count];
		ticks = new byte[count];
		counters = new byte[count];
		initEntities();
	}

	private void initEntities()
	{
		GameWorld.clearBits(activeBits);
		int enemyCounter = 0;
		// Only cells whose item type is 2 become entities; the item parameter is the entity id, so
		// each id must be below count.
		for(int cellIndex = 0; cellIndex < level.cellCount; cellIndex++)
		{
			short cell = level.cellValues[cellIndex];
			if(level.itemTypes[cell] == 2)
			{
				byte id = level.itemParams[cell];
				kinds[id] = level.sectionTwoB[id];
				frames[id] = level.sectionTwoC[id];
				// Cell coordinates are scaled by 16 to give pixels.
				xPos[id] = level.cellX[cellIndex] << 4;
				yPos[id] = level.cellY[cellIndex] << 4;
				GameWorld.setBit(activeBits, id);
			}
		}

	}

	/**
	 * Jumps straight to a kind and frame and restarts the timer, bypassing the transition tables
	 * and per-tick effects.
	 */
	public void setState(int entity, int kind, int frame)
	{
		kinds[entity] = (byte)kind;
		frames[entity] = (byte)frame;
		timers[entity] = 0;
	}

	/**
	 * Moves an entity out of state slot. The kind comes from nextKinds, and bits 5 and 6 of the
	 * frame rule set the frame to the low five bits (0), add them (32), subtract them (64) or keep
	 * it (96). Example: frame 3 with rule 34 adds 2 to give 5, and a frame limit of 4 wraps it to
	 * 1.
	 */
	private void applyTypeInfo(int entity, int slot)
	{
		kinds[entity] = nextKinds[slot];
		byte rule = frameRules[slot];
		switch(rule & 0x60)
		{
		case 0: // '\0'
			frames[entity] = (byte)(rule & 0x1f);
			break;

		case 32: // ' '
			frames[entity] += (byte)(rule & 0x1f);
			break;

		case 64: // '@'
			frames[entity] -= (byte)(rule & 0x1f);
			break;
		}
		// The limit is looked up with the new kind, which was set above.
		if(frameLimits[(level.sectionTwoA[entity] << 3) + kinds[entity]] > 0)
			frames[entity] %= frameLimits[(level.sectionTwoA[entity] << 3) + kinds[entity]];
		timers[entity] = 0;
		applyStateEffects(entity, slot);
	}

	/**
	 * Runs on every tick as well as after a transition. Directions are 0 or 2, so 1 - dir is +1 or
	 * -1. Facing code 4 swaps them, 5 and 6 copy or oppose the player, 7 faces the player, and
	 * other codes keep the direction.
	 */
	private void applyStateEffects(int entity, int slot)
	{
		switch(facing[slot])
		{
		default:
			break;

		case 0: // '\0'
			dirs[entity] = 0;
			break;

		case 2: // '\002'
			dirs[entity] = 2;
			break;

		case 4: // '\004'
			dirs[entity] = (byte)(2 - dirs[entity]);
			break;

		case 5: // '\005'
			dirs[entity] = (byte)player.direction;
			break;

		case 6: // '\006'
			dirs[entity] = (byte)(2 - player.direction);
			break;

		case 7: // '\007'
			dirs[entity] = xPos[entity] <= player.posX ? (byte)0 : (byte)2;
			break;
		}
		// Patterns 0 and 96 step by the low five bits along the entity's direction; 32 and 64
		// place the entity that distance ahead of or behind the player along the player's
		// direction.
		switch(moveX[slot] & 0x60)
		{
		default:
			break;

		case 0: // '\0'
		case 96: // '`'
			xPos[entity] += (moveX[slot] & 0x1f) * (1 - dirs[entity]);
			break;

		case 32: // ' '
			xPos[entity] = player.posX + (moveX[slot] & 0x1f) * (1 - player.direction);
			break;

		case 64: // '@'
			xPos[entity] = player.posX - (moveX[slot] & 0x1f) * (1 - player.direction);
			break;
		}
		// A signed byte from -32 to 31 has pattern 0 or 96, so the whole byte is added as a
		// relative step, and -3 subtracts 3. Patterns 32 and 64 place the entity below or above
		// the player by the low five bits, so 37 gives player.posY + 5.
		byte rule = moveY[slot];
		switch(rule & 0x60)
		{
		default:
			break;

		case 0: // '\0'
		case 96: // '`'
			yPos[entity] += rule;
			break;

		case 32: // ' '
			yPos[entity] = player.posY + (rule & 0x1f);
			break;

		case 64: // '@'
			yPos[entity] = player.posY - (rule & 0x1f);
			break;
		}
	}

	// Directions follow the numeric keypad layout (1..9); 1414 is the diagonal share of 2000.
	private void spawnSprite(int entity, int key, int speed, int type, int height)
	{
		int dx = 0;
		int dy = 0;
		// key + 48 maps keypad digit key onto its character code, so key = 1 is matched as '1'.
		switch(key + 48)
		{
		default:
			break;

		case 49: // '1'
		case 51: // '3'
		case 55: // '7'
		case 57: // '9'
			dx = dy = speed * 1414;
			break;

		case 50: // '2'
		case 56: // '8'
			dy = speed * 2000;
			break;

		case 52: // '4'
		case 54: // '6'
			dx = speed * 2000;
			break;
		}
		// Left-column keys 1, 4 and 7 get a negative x speed.
		switch(key + 48)
		{
		default:
			break;

		case 49: // '1'
		case 52: // '4'
		case 55: // '7'
			dx = -dx;
			break;
		}
		// Top-row keys 1, 2 and 3 get a negative y speed; key 5 and unlisted keys leave both
		// speeds at zero.
		switch(key + 48)
		{
		default:
			break;

		case 49: // '1'
		case 50: // '2'
		case 51: // '3'
			dy = -dy;
			break;
		}
		// The sprite starts at the entity's base, raised by half the frame height.
		world.spawnSprite(xPos[entity], yPos[entity] + 16 - (height >> 1), dx, dy, type, false);
	}

	/**
	 * Updates and draws in one pass, so entities outside the view neither animate nor react.
	 */
	public void render(Graphics g)
	{
		int i = player.posX;
		int j = player.posY;
		// One sixth of the screen on each axis sets the band that the row 4 aiming treats as level
		// with the entity.
		int k = GameCanvas.screenWidth / 6;
		int l = GameCanvas.screenHeight / 6;
		byte byte0 = renderer.frameHeights[player.getTileIndex()];
		// Bit position within the current activeBits byte; it tracks k2 & 7 and advances even for
		// skipped entities.
		int i1 = 0;
		int j1 = world.tileMap.mapOffsetX << 4;
		int k1 = world.tileMap.mapOffsetY << 4;
		// Screen offset of the pixel origin, added to world pixels when testing screen edges and
		// drawing.
		int l1 = world.tileMap.pixelToScreenX(0);
		int i2 = world.tileMap.pixelToScreenY(0);
		int j2 = world.tileMap.tileToScreenX(world.goalX);
		for(int k2 = 0; k2 < count; k2++)
		{
			if((activeBits[k2 >> 3] & 1 << i1) != 0)
			{
				int l2 = xPos[k2];
				int i3 = yPos[k2] + 16;
				if(l2 >= j1 && i3 >= k1 && l2 <= j1 + TileMap.viewWidthPx && i3 <= k1 + TileMap.viewHeightPx)
				{
					byte byte1 = level.sectionTwoA[k2];
					int j3 = getFrameValue(byte1, kinds[k2]);
					// Rows 5 and up update only while the goal's screen x is 0.
					if(byte1 < 5 || j2 == 0)
					{
						int l3 = j3 + frames[k2];
						timers[k2]++;
						// When the timer reaches the state's duration, the transition runs and
						// resets the timer; otherwise only the per-tick effects apply. Position
						// and state are reread afterwards because both calls can change them.
						if(timers[k2] >= frameDurations[l3])
							applyTypeInfo(k2, l3);
						else
							applyStateEffects(k2, l3);
						l2 = xPos[k2];
						i3 = yPos[k2] + 16;
						int k3 = getFrameValue(byte1, kinds[k2]);
						byte byte3 = frameIndices[k3 + frames[k2]];
						byte byte4 = renderer.frameHeights[byte3];
						int i4 = renderer.frameWidths[byte3];
						// Contact needs vertical overlap of the player and entity heights and a
						// horizontal gap of at most (width + 14) / 2; the shift binds after the
						// addition, so width 18 allows 16.
						if(player.state != 11 && player.state != 10 && j - i3 <= byte0 && i3 - j <= byte4 && Math.abs(l2 - i) <= i4 + 14 >> 1)
							switch(byte1)
							{
							case 0: // '\0'
								if(kinds[k2] != 4)
								{
									world.weaponLevel = kinds[k2];
									setState(k2, 4, 0);
								}
								break;

							case 1: // '\001'
								if(player.waitTicks <= 0 && kinds[k2] != 1)
								{
									player.setState(11, 0);
									player.posY -= 4;
								}
								break;
							}
						if(attackFlags[byte1] > 0)
						{
							// Sprite coordinates are shifted right by 10 to compare in pixels
							// against a box whose left edge is x minus half the width and whose
							// top is the base minus the height. The first hit is removed by
							// zeroing its type and ends the loop, so at most one sprite hits per
							// update.
							for(int i5 = 0; i5 < GameWorld.maxSprites && kinds[k2] != 1; i5++)
							{
								if(world.spriteType[i5] <= 0 || GameWorld.isBitClear(world.spriteActive, i5) || !GameWorld.overlaps(world.spriteX[i5] >> 10, world.spriteY[i5] >> 10, l2 - (i4 >> 1), i3 - byte4, i4, byte4))
									continue;
								switch(byte1)
								{
								case 4: // '\004'
									setState(k2, 1, 0);
									break;

								case 5: // '\005'
									switch(kinds[k2])
									{
									case 0: // '\0'
									case 3: // '\003'
										setState(k2, 2, 0);
										// points drops by weaponLevel + 1 per hit; going below
										// zero switches the entity to kind 1.
										world.points -= world.weaponLevel + 1;
										if(world.points < 0)
											setState(k2, 1, 0);
										break;
									}
									break;

								case 6: // '\006'
									switch(kinds[k2])
									{
									case 0: // '\0'
									case 2: // '\002'
									case 3: // '\003'
										setState(k2, 2, 0);
										world.points -= world.weaponLevel + 1;
										if(world.points < 0)
											setState(k2, 1, 0);
										break;
									}
									break;
								}
								world.spriteType[i5] = 0;
								break;
							}

							int j4 = 0;
							label0:
							switch(byte1)
							{
							case 4: // '\004'
								if(kinds[k2] == 0)
								{
									// Builds a keypad digit from the player's place: column 1, 2
									// or 3 for left, level or right, plus 0, 3 or 6 for above,
									// level or below. The centre 5 becomes 4 or 6 by side. A
									// player far left and above gives key 1, with negative x and y
									// speeds.
									if(i < l2 - k)
										j4 = 1;
									else
									if(i < l2 + k)
										j4 = 2;
									else
										j4 = 3;
									if(j >= i3 - l)
									{
										if(j < i3 + l)
											j4 += 3;
										else
											j4 += 6;
									}
									if(j4 == 5)
									{
										if(i > l2)
											j4 = 6;
										else
											j4 = 4;
									}
									if(j4 > 0)
									{
										// Fires on every 30th update; the frame shows the aim
										// direction from 0 to 8.
										counters[k2]++;
										if(counters[k2] == 30)
										{
											counters[k2] = 0;
											spawnSprite(k2, j4, 2, 1, byte4);
										}
										frames[k2] = (byte)(j4 - 1);
									}
								}
								break;

							case 5: // '\005'
								switch(kinds[k2])
								{
								case 0: // '\0'
									if(frames[k2] == 1)
									{
										int i6 = GameCanvas2.randomInRange(0, 1);
										// Above y 63 it picks kind 4 or 5, otherwise kind 4 or 6.
										if(yPos[k2] < 63)
										{
											if(i6 == 0)
												setState(k2, 4, 0);
											else
												setState(k2, 5, 0);
										} else
										if(i6 == 0)
											setState(k2, 4, 0);
										else
											setState(k2, 6, 0);
									}
									break;

								case 3: // '\003'
								{
									// Direction 0 gives key 6 and direction 2 gives key 4, so it
									// fires the way it faces. The counter cycles 1, 2, 3, 0,
									// giving height arguments byte4, byte4 + 8, byte4 - 8, byte4 -
									// 8.
									int k5 = 6 - dirs[k2];
									counters[k2]++;
									counters[k2] &= 3;
									spawnSprite(k2, k5, 6, 3, byte4 + (counters[k2] % 3 << 3) - 8);
									break;
								}
								}
								break;

							case 6: // '\006'
								switch(kinds[k2])
								{
								case 0: // '\0'
									// After a possible switch to kind 3, kind 0 also reaches the
									// edge bounce below.
									if(GameCanvas2.randomInRange(0, 8) == 0)
										setState(k2, 3, 0);
									break;

								case 1: // '\001'
									// Kind 1 leaves the switch here and skips the edge bounce.
									if(frames[k2] < 6 && i3 > GameCanvas.screenHeight)
										setState(k2, 1, 6);
									break label0;

								case 2: // '\002'
								case 3: // '\003'
									break;

								default:
									break label0;
								}
								// Past the left screen edge the entity faces 0; past the right
								// edge it faces 2.
								if(l2 + l1 < 0)
									dirs[k2] = 0;
								if(l2 + l1 > GameCanvas.screenWidth)
									dirs[k2] = 2;
								if(kinds[k2] == 3)
								{
									counters[k2]++;
									counters[k2] &= 3;
									// Drops a type 4 sprite along key 8 on every fourth update.
									if(counters[k2] == 0)
										spawnSprite(k2, 8, 6, 4, 0);
								}
								break;
							}
						}
						// Drawn with its bottom centred on the base point; any nonzero direction
						// flips it horizontally.
						int j6 = l2 - (renderer.frameWidths[byte3] >> 1);
						int k6 = i3 - world.spriteSheet.frameHeights[byte3];
						renderer.drawSprite(g, j6 + l1, k6 + i2, dirs[k2] == 0 ? 0 : DirectGraphics.FLIP_HORIZONTAL, byte3);
						// Frame index 0 marks a finished entity. It is deactivated and adds its
						// row multiplier times 100 to lives.
						if(byte3 == 0)
						{
							GameWorld.clearBit(activeBits, k2);
							world.lives += scoreMultipliers[byte1] * 100;
							// Finishing the target entity completes the level, and a finished row
							// 5 entity puts the target into kind 2.
							if(world.targetEnemy == k2)
								world.completeLevel();
							if(byte1 == 5)
								setState(world.targetEnemy, 2, 0);
						}
					}
				}
			}
			// Wraps the bit position after 7, in step with moving to the next activeBits byte.
			if(++i1 > 7)
				i1 = 0;
		}

	}
}
