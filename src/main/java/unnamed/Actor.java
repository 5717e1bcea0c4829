/*
 * Drives one player sprite through a table-driven state machine whose tables are read from a
 * shared resource stream at construction. Each update fires a timed volley of shots and checks
 * sprite hits. It then runs the state's tile checks; if none changes the state, it consumes level
 * items under the actor and then starts a key move or advances the frame. Frames are addressed as
 * frameOffsets[state]+frame into the 96-slot tables, and loadFrame applies each slot transition
 * together with that slot's movement. All tile queries go through probeCell, which mirrors x
 * offsets by direction.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/*
 * Player controller: owns the animation/state-machine tables loaded from the
 * resource stream and runs the per-frame logic between the player sprite,
 * the tile map, projectiles and level items.
 */
public class Actor {

	/**
	 * Per state: how many frames it has (used as the modulo in loadFrame) and, in frameOffsets,
	 * its first slot in the 96-entry frame tables.
	 */
	private byte[] frameCounts;   
	private short[] frameOffsets;
	/**
	 * Per frame slot: the sprite sheet tile drawn and the tick count before stepFrame moves to the
	 * slot's next state.
	 */
	private byte[] frameTiles; 	
	private byte[] frameDelays;    
	/**
	 * Per key '1'..'9': how many key move entries to try and where they start in
	 * keyStates/keyFrames.
	 */
	private byte[] keyCounts;    
	private byte[] keyStarts;  
	private byte[] keyStates;
	private byte[] keyFrames;
	
	/**
	 * Transition tables with 127 entries: slots 0..95 follow frame slots, 96..126 follow key move
	 * entries.
	 */
	private byte[] nextState;
	private byte[] stateFlags;
	private byte[] stepX;
	private byte[] stepY;
	private byte[] stateModes;
	
	
	/**
	 * Foot point in map pixels; draw centres the sprite on posX with its bottom at posY.
	 */
	public int posX;   
	public int posY;         
	/**
	 * Only 0 or 2 are set here, so (1-direction) is +1 or -1 and direction>>1 is 0 or 1.
	 */
	public int direction;
	public int state;        
	public int frame;       
	public int frameTicks; 
	
	public int waitTicks = 0;
	
	public SpriteSheet renderer;
		
	public GameWorld world;
	public int animTicks;  
	public int lastDir;   
	
	private final int pelletSpeedBits = 0x6686;   
	private final int animPeriodBits = 0x6623;
	private final int spreadBits = 0x2221;
	
	/**
	 * Mode 0 and 2 force a facing and mode 4 flips it (0 to 2, 2 to 0). The horizontal step only
	 * happens when the target cell is not kind 0, the kind tryLand treats as solid.
	 */
	private void applyFrameStep(int slot) {
		switch(stateModes[slot]) {
		
		case 0:
			direction = 0;
			break;
		case 2:
			direction = 2;
			break;
		case 4:
			direction = 2-direction;
			break;
		}
		
		posY += stepY[slot];
		if (((probeCell(stepX[slot], -1) & 0x000F)) != 0) {
			posX+=stepX[slot]*(1-direction);			
		}
	}
	
	/**
	 * Between transitions the slot's step is applied every tick; once frameTicks reaches the
	 * slot's delay, loadFrame moves on, applying the step once more.
	 */
	private void stepFrame(int slotBase, int subFrame) {
		frameTicks++;			
		int index = (frameOffsets[slotBase] + subFrame);
		if (frameTicks>=frameDelays[index]) {
			loadFrame(index);
		} else {
			applyFrameStep(index);
		}
	}
	
	private void startKeyMove(int index){		
		// Key move entries come after the 96 frame slots in the 127-entry state tables.
		loadFrame(index+96);
	}
	
	public void setState(int nextState, int nextFrame) {
		this.state = nextState;
		this.frame = nextFrame;			
		frameTicks = 0;			
	}

	public void setDirection(int facing) {
		direction = 0;
		if (facing==0) {
			setState(12,0);
		} else {
			setState(2,0);
		}
	}

	/**
	 * Bits 0x60 of the flags select absolute frame, frame forward or frame back, and 0x60 keeps
	 * the frame. Going back adds frameCounts first so the modulo stays non-negative: frame 0,
	 * flags 0x41, 4 frames gives 0-1+4=3, then 3%4=3. The modulo uses the new state's count.
	 */
	private void loadFrame(int index) {
		state = nextState[index];
		byte flags =stateFlags[index];
		frameTicks = 0;			
		switch(flags&0x60) {			  
  		  	case 0:
  		  		frame = (flags&0x1F);
  		  		break;
  		  	case 0x20:
  		  		frame = frame+(flags&0x1F);
  		  		break; 
  		  	case 0x40:	  		  	
  		  		frame = frame-(flags&0x1F);  		  		
  		  		frame = frame+frameCounts[state];
  		  		break;  
			}
		
		if (frameCounts[state] > 0) {
			frame%=frameCounts[state];
		}		
		applyFrameStep(index);
	}
	
	/**
	 * Key codes 49..57 are the characters '1'..'9', so '5' maps to index 4.
	 */
	private int keyToIndex(int key) {
		if (key<=57 && key >=49) {
			return key-49;
		}
		// KEY_RELEASED also marks a key that is not '1'..'9'.
		return GameCanvas.KEY_RELEASED;
	}
	
	private boolean matchKeyPress(int key) {
		if (key==GameCanvas.KEY_RELEASED) {
			return false;
		}
		int index = keyToIndex(key);
		if (index==GameCanvas.KEY_RELEASED) {
			return false;
		}
		// keyStarts and keyCounts mark the range of key move entries tried for each key; a negative
		// keyFrames value matches any frame.
		byte offset = keyStarts[index];
		byte count = keyCounts[index];

		// The first entry whose state matches and whose frame matches (or is negative) wins.
		for (int i = offset; i < offset+count; i++) {
			if (keyStates[i]==state) {
				if (	keyFrames[i] < 0|| keyFrames[i] == frame) {
					startKeyMove(i);
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * On success the actor is centred on its tile column: posX 37 becomes 32, then 40.
	 */
	private boolean trySnapUp() {
		
		if ((probeCell( 8, -16) & 0x000F) == 0) {
			posX = posX&0xFFF0;
			posX+=8;
			return true;
		}		
		return false;
	}
	
	/**
	 * Both the current cell and the cell 4 pixels behind must be kind 1. The actor is then centred
	 * on that second cell: tile x 5 gives 8+80=88.
	 */
	private boolean tryEnterJump() {
		
		int probeUp = probeCell(0, 0);								
		int currentCell = (probeUp)&0x000F;
		
		if (currentCell==1) {										
												
			int probe = probeCell(-4, 0);		
			currentCell = (probe)&0x000F;
			
			if (currentCell == 1) {
				setState(5, 2);
				
				posX = 8+(((probe>>4)&0xFFF)<<4);			
				return true;
			}	
		}
		return false;
	}
		
	/**
	 * Checks only on frame 0, so an actor just set to frame 2 by tryClimbLedge cannot land in the
	 * same tick.
	 */
	private boolean tryLand() {
		
		if (frame!=0) {				
			return false;
		}
		int probe = probeCell(0, 0);
		int cell = probe&0x000F;
		
		if (cell==0 ||cell==2) {
			setState(7,0);			
			posY=posY&0xFFF0;						
			return true;
		}
		return false;	
	}
	
	private boolean tryDrop() {		
		if ((probeCell(0, -16) & 0x000F)==0) {
			setState(5, 0);					
			return true;
		}		
		return false;
	}	
	
	/**
	 * Needs a kind 0 cell one tile up and 7 pixels ahead; the actor is then centred on its column
	 * and raised half a tile.
	 */
	private boolean tryClimbLedge() {
		int probe = probeCell(7, -16);
		
		if ((probe &0x000F)==0) {			
			posX&=0xFFF0;
			posX+=8;
			posY-=8;	
			
			setState(5, 2);
			return true;			
		}	
		return false;
	}
	
	/*
	 * Looks up the tile at the given offset (mirrored by the facing direction).
	 * The low nibble holds the cell kind, the tile x starts at bit 4 and the
	 * tile y at bit 16; -1 when there is no tile.
	 */
	private int probeCell(int xOffset, int yOffset) {
		// Facing 2 mirrors the offset and moves one pixel left, so a probe of 8 at posX 40 looks
		// at 31.
		int probeX = posX + xOffset * (1-direction) - (direction>>1);
		int probeY = posY + yOffset;
		
		
		int cellX = world.tileMap.pixelToTileX(probeX);
		int cellY = world.tileMap.pixelToTileY(probeY);
				
		int index = world.tileMap.getTile(cellX, cellY);
		if (index < 0) return -1;
		// The tile x and y are packed above the kind bits so callers such as tryEnterJump can
		// recover the tile position.
		return TileMap.blob[index]+(cellX <<4)+(cellY <<16);
	}
	
	private boolean tryGrab() {
		if ((probeCell(0, 0) & 0x000F) == 2) {
			// The fall starts below the thin platform, or tryLand would land on it again.
			posY+=16;
			setState(5, 0);					
			return true;
		}
		
		return false;
	}
	
	private boolean tryLoseLife() {
		
		// Falling below the screen costs one life and respawns at the map offset, with 40
		// ticks before sprite hits can count again; a negative count moves the host to state 19.
		if (world.tileMap.pixelToScreenY(posY)>GameCanvas.screenHeight) {
			setState(10,0);
			waitTicks=40;
			// With mapOffsetX 2 the respawn x is (3+2)<<4=80.
			posX=(3+world.tileMap.mapOffsetX)<<4;
			posY=(world.tileMap.mapOffsetY<<4);
			world.lives--;
			world.weaponLevel = 0;
			
			if (world.lives<0) {
				world.pauseTimer();
				world.host.setNextState(19);				
			}
													
			return true;
		}			
		return false;		
	}
	
	private boolean tryDuck() {	
		
		// Looks two tiles up and 7 pixels ahead; on success the actor sinks half a tile.
		int probe = probeCell(7, -32);		
		if ((probe &0x000F)==0) {
			posY+=8;
			setState(5, 2);
			return true;
		}	
		return false;
	}
	
	/**
	 * Returns true when the state changed, which makes update skip item, key and frame handling
	 * for this tick.
	 */
	private boolean runStateAction() {
		
		boolean changed = false;		
		switch(state) {
		
		case 2:
			posY=posY&0xFFF0;
			changed = tryEnterJump();			
			break;
			
		case 3:
			posY=posY&0xFFF0;
			trySnapUp();
			changed = tryEnterJump();
			break;			
		case 12:
			changed = tryEnterJump();
			break;
		case 4:
			if (frame==1){			
				changed = tryGrab();
			}
			break;		
		case 5:				
		case 6:				
		case 10:	
			// The non-short-circuit | makes both checks run even when the first succeeds.
			changed = tryClimbLedge()
			|tryLand();
			break;
		case 8:				
		case 9:	
			
			changed = tryDuck()
			|tryClimbLedge();
			break;			
		case 11:					
			changed = tryLoseLife();
			break;
		}
		
		return changed;	
	}

	private boolean canInteract(int itemType) {
		return true;
	}
	
	
	/**
	 * An item counts only while its bit in cellFlags is set; clearing the bit consumes it so it
	 * cannot be used again. States 2 and 3 consume types 3 and 4, state 12 only type 3.
	 */
	private boolean interactWith(int index) {
		if (index<0) return false;
		
    	if (GameWorld.isBitClear(world.levelData.cellFlags, index)) 
    		return false;
    	
		short value = world.levelData.cellValues[index];
		int type = world.levelData.itemTypes[value];
		int params = world.levelData.itemParams[value];
		
		boolean done = false;
		
		switch(state) {
		case 2:		
		case 3:	
		
		switch (type) {
		
		case 3:
	
			world.levelData.updateCell(value);
			GameWorld.clearBit(world.levelData.cellFlags,index);
			
			done = true;
			break;
		case 4:
			canInteract(params);
			GameWorld.clearBit(world.levelData.cellFlags,index);
			done = true;
			break;
		}
		break;
		case 12:
		
		switch (type) {
		
		case 3:
	
			world.levelData.updateCell(value);
			GameWorld.clearBit(world.levelData.cellFlags,index);
			
			done = true;
			break;
		}
		break;
		}
		return done;
	}
		
	private void fireVolley() {
		int positionX = posX;
		int positionY;
		// shot direction as a numpad key '1'..'9'
		int lookup;
		
		switch (state) {
		case 2:
		case 3:			
			// In states 2 and 3 the frame picks the direction: frames 0..8 give '1'..'9'.
			lookup = (frame%9)+'1';
			positionY = posY - 12;
			break;
		case 4:			
			lookup = '6';
			positionY = posY - 5;
			break;
		case 5:
		case 6:				
		case 8:				
		case 9:	
			lookup = '6';
			positionY = posY - 12;
			break;
		default:
			return;
		}
		
		if (lookup>'9')
			return ;
		if (lookup < '1')
			return ;				
		// Facing 2 swaps the left and right columns: '1' (49%3=1) becomes '3', '6' (54%3=0)
		// becomes '4', and '2', '5', '8' stay.
		if (direction==2) {
			switch(lookup%3){				
			case 0:
				lookup-=2;
				break;
			case 1:
				lookup+=2;
				break;
			}						
		}
		
		// Each speed, period and spread table packs one 4-bit value per weapon level,
		// picked by shifting right by weaponLevel*4; with level 1, (0x6686>>4)&0xF gives 8.
		int speed = (pelletSpeedBits>>(world.weaponLevel<<2))&0xF;				
		
		lastDir = lookup;							
		
		int velocityX = 0;
		int velocityY = 0;
		
		switch (lookup) {
		case '1':
		case '3':
		case '7':
		case '9':
			// 1414 is about 2000/√2, so diagonal shots keep the same speed as straight ones.
			velocityX=velocityY=speed*1414;
			break;
		case '2':
		case '8':	
			velocityY=speed*2000;
			break;
		case '4':
		case '6':		
			velocityX=speed*2000;
			break;
		}
		
		switch (lookup) {
		case '1':
		case '4':
		case '7':	
			velocityX=-velocityX;
			break;
		}
		
		switch (lookup) {
		case '1':
		case '2':
		case '3':
			velocityY=-velocityY;
			break;
		}

		// spreadBits gives 1 at level 0 and 2 at levels 1 and 2.
		int size = spreadBits>>(world.weaponLevel<<2);
		size = size&0x0F;
		world.spawnSprite(
				positionX, positionY, 
				velocityX, velocityY, 
				size, true);
		
		// At weapon level 2 two extra shots are added. Each velocity pair below keeps a length of
		// about 2000 per speed unit, for example 1932 and 518.
		if (world.weaponLevel == 2) {
			
			switch (lookup) {
			case '1':
			case '3':
			case '7':
			case '9':
				velocityX=speed*1732;
				velocityY=speed*1000;					
				
				break;
			case '2':
			case '8':	
				velocityY=speed*1932;
				velocityX=speed*518;					
				
				break;
			case '4':
			case '6':		
				velocityX=speed*1932;
				velocityY=speed*518;					
				break;
			default:
				break;
			}
			
			switch (lookup) {
			case '1':
			case '4':
			case '7':	
				velocityX=-velocityX;
				break;
			}
			
			switch (lookup) {
			case '1':
			case '2':
			case '3':
				velocityY=-velocityY;
				break;
			}
			
			size = spreadBits>>(world.weaponLevel<<2);
			size = size&0x0F;
			world.spawnSprite(
					positionX, positionY, 
					velocityX, velocityY, 
					size, true);		
			
			switch (lookup) {
			case '1':
			case '3':
			case '7':
			case '9':
				
				// The third shot swaps the second's components with matching signs, so for '9' the
				// shots are (1732,1000)·speed and (1000,1732)·speed around the diagonal.
				world.spawnSprite(
						positionX, positionY, 
						velocityX>0?Math.abs(velocityY):-Math.abs(velocityY), 
						velocityY>0?Math.abs(velocityX):-Math.abs(velocityX), 
						size, true);	
				
				break;
			case '2':
			case '8':	
				
				world.spawnSprite(
						positionX, positionY, 
						-velocityX, 
						velocityY, 
						size, 
						true);	
				
				break;
			case '4':
			case '6':		
				
				world.spawnSprite(
						positionX, positionY, 
						velocityX, 
						-velocityY, 
						size, true);					
				break;
			}
		}
	}
	
	/**
	 * animPeriodBits gives a volley every 3 ticks at level 0, 2 at level 1 and 6 at level 2.
	 */
	public void update(int key) {
		
		animTicks += 1;
		int period = (animPeriodBits>>(world.weaponLevel<<2))&0xF;
		
		if (animTicks>=period) {
			animTicks = 0;
			fireVolley();
		}
		
		
		// States 10 and 11 skip hit checks; otherwise waitTicks, when non-zero, counts down in
		// place of checking.
		if (state!=11 && state!=10) {			
			int upper = frameOffsets[state]+(frame);
			byte spriteType = frameTiles[upper];

			byte width = world.spriteSheet.frameWidths[spriteType];
			byte height = world.spriteSheet.frameHeights[spriteType];

			if (waitTicks==0) {
				// The actor box is centred on posX with its bottom at posY. Sprite positions are
				// shifted right by 10 before the test, and only the first hit sprite is removed
				// per tick.
				for (int i = 0; i < GameWorld.maxSprites; i++) {
				
					if (	world.spriteType[i]>0 
						&& GameWorld.isBitClear(world.spriteActive, i))
		
					if (
							GameWorld.overlaps(
									world.spriteX[i]>>10, world.spriteY[i]>>10, 
									posX - (width>>1), posY - height, 
									width, height)
									) {
						setState(11,0);
						world.spriteType[i]=0;						
						break;
					}
				}
			} else {
				waitTicks--;
			}
		}
		
		if (runStateAction()) {return;}

		boolean local = false;

		int rely = world.tileMap.pixelToTileY(posY);
        int relx = world.tileMap.pixelToTileX(posX-(direction>>1));

    	int last = 0;

        while (true) {
        	
			// findCell returns the next item index from last onward, or a negative value when
			// there are no more, so last++ moves past each handled item.
			last = world.levelData.findCell(relx, rely, last);
    		
    		if (last<0) {
    			if (local) return;            		
        		if (matchKeyPress(key)) return;        		
        		// Items are handled before movement, and a matched key move replaces the normal
        		// frame step for this tick.
        		stepFrame(state, frame);
        		
            	return;
        	}
        	
    		if (local) {
        		local = interactWith(last);    			
    		} else {
        		interactWith(last);    			    			    			
    		}    		
    		
    		last++;			
        }             
		
	}
	
	/**
	 * In state 5 with no tile at the feet, the actor is aligned to its tile row and moved up one
	 * tile into state 4.
	 */
	public void checkFooting() {
		
		
		switch (state) {
		case 5:
			if (probeCell(0, 0)==-1) {
				setState(4, 0);
				posY = (posY&0xFFF0);
				posY-=16;				
			}
			break;
				
		case 9:
			
			tryDrop();
			break;
		}
	}
	
	public int getTileIndex() {
		int index = (frameOffsets[state]+(frame));
		
		return frameTiles[index];
	}

	/**
	 * The sprite is anchored bottom-centre: a tile 16 wide and 24 high at screen (100, 80) is
	 * drawn from (92, 56).
	 */
	public int draw(Graphics g) {
		int drawX = world.tileMap.pixelToScreenX(posX);
		int drawY = world.tileMap.pixelToScreenY(posY);
		int spriteIndex = (frameOffsets[state]+(frame));
		

		byte tileIndex;
		
		tileIndex = frameTiles[spriteIndex];

		
		drawX += -(world.spriteSheet.frameWidths[tileIndex]>>1);
		drawY -= world.spriteSheet.frameHeights[tileIndex];

		
		// Facing left draws the sprite mirrored.
		renderer.drawSprite(g, drawX, drawY, direction==0?0:DirectGraphics.FLIP_HORIZONTAL, tileIndex);
		return 0;
	}
	
	
	
	/**
	 * The stream must hold the tables in exactly this order: state pairs, frame slots 0..95, key
	 * pairs, key entries, then key move slots 96..126.
	 */
	public Actor (GameWorld world) {				
				
		this.world = world;				
		this.renderer = this.world.spriteSheet;
		

		frameCounts=new byte[13];
		frameOffsets=new short[13];
		keyCounts=new byte[9];
		keyStarts=new byte[9];
		
		frameTiles = new byte[96];
		frameDelays = new byte[96];

		keyStates = new byte[31];
		keyFrames = new byte[31];
		
		nextState = new byte[127];
		stateFlags = new byte[127];
		stepX = new byte[127];
		stepY = new byte[127];
		stateModes = new byte[127];
		
		DataInputStream rs = GameCanvas2.resourceStream;
		try {
			for (int i = 0; i < 13; i++) {
				frameCounts[i] = rs.readByte();
				// Read unsigned, so a state's first slot can be 0..255.
				frameOffsets[i] = (short) rs.readUnsignedByte();				
			}
					
			// Each table is read whole; an exception leaves the rest of the tables zeroed.
			rs.readFully(frameTiles);	
			rs.readFully(frameDelays);
			
			rs.readFully(nextState, 0, 96);
			rs.readFully(stateFlags, 0, 96);
			rs.readFully(stepX, 0, 96);
			rs.readFully(stepY, 0, 96);
			rs.readFully(stateModes, 0, 96);
			
			
			for (int i = 0; i < 9; i++) {
				keyCounts[i] = rs.readByte();
				keyStarts[i] = rs.readByte();				
			}
			rs.readFully(keyStates);
			rs.readFully(keyFrames);

			rs.readFully(nextState, 96, 31);						
			rs.readFully(stateFlags, 96, 31);
			rs.readFully(stepX, 96, 31);
			rs.readFully(stepY, 96, 31);
			rs.readFully(stateModes, 96, 31);
			
		} catch (Exception e) {
		}
		
		
	}
}
