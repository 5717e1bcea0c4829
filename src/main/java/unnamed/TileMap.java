/*
 * Holds a tile grid of ids and flags, stored row-major as width × height, and keeps a static
 * off-screen ring buffer of tilesPerViewX × tilesPerViewY tiles, each 16 pixels square. Whole-tile
 * scrolls redraw only the newly exposed rows or columns. Each map tile goes into the buffer slot
 * given by its map coordinate modulo the view size, and subTileX/subTileY mark the wrap point.
 * draw() stitches the four buffer pieces back into screen order. Pixel offsets give finer movement
 * between tile steps. All view state is static, and setViewSize must run before any map is built,
 * because the constructor draws into viewGraphics.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {

	/**
	 * The defaults of 8 × 8 tiles at 16 pixels each give the 128 × 128 sizes below.
	 */
	public static int tilesPerViewX = 8, tilesPerViewY = 8;
	public static int viewWidthPx = 128, viewHeightPx = 128;
	public static Image viewImage;
	public static Graphics viewGraphics;
	/**
	 * These are the buffer column and row that hold the map's leftmost and topmost visible tile,
	 * equal to mapOffset modulo the view size.
	 */
	public static int subTileX = 0, subTileY = 0;
	public static int scrollStepX = 2, scrollStepY = 2;
	
	public int mapWidth, mapHeight;
	/**
	 * These are the map coordinates, in tiles, of the top-left tile held in the buffer.
	 */
	public int mapOffsetX, mapOffsetY;
	/**
	 * This is an extra pixel shift added when drawing. The scroll methods keep pixelOffsetX
	 * between 128 - viewWidthPx and 0, and pixelOffsetY between 96 - viewHeightPx and 0.
	 */
	public int pixelOffsetX, pixelOffsetY;
	
	public byte[] tileIds;
	public byte[] tileFlags;
	
	private TileSet tileSet;
	
	public static void setViewSize( int tilesX, int tilesY ){
		tilesPerViewX = tilesX;
		tilesPerViewY = tilesY;
		viewWidthPx = 16 * tilesX;
		viewHeightPx = 16 * tilesY;
		viewImage = Image.createImage( viewWidthPx, viewHeightPx );
		viewGraphics = viewImage.getGraphics();
	}
	
	public TileMap( TileSet tileSet, int mapIndex ){
		this.tileSet = tileSet;
		GameCanvas2.seekResource("/b0", mapIndex );
		DataInputStream stream = GameCanvas2.resourceStream;
		try {
			// The height byte comes before the width byte, and both are unsigned, so each is 0 to
			// 255.
			mapHeight = stream.readUnsignedByte();
			mapWidth = stream.readUnsignedByte();
			tileIds = new byte[ mapWidth * mapHeight ];
			tileFlags = new byte[ mapWidth * mapHeight ];
			stream.readFully( tileIds );
			stream.readFully( tileFlags );
		} catch (Exception e1) {
		}
		GameCanvas2.closeResource();
		// Fills the whole buffer with the map's top-left view.
		scrollTo( 0, 0 );
	}
	
	public int getTile( int x, int y ){
		if( x < 0 ) return -1;
		if( y < 0 ) return -1;
		if( x >= mapWidth ) return -1;
		if( y >= mapHeight ) return -1;
		// Returns the id as a signed byte, so ids above 127 come back negative.
		return tileIds[ x + ( y * mapWidth ) ];
	}
	
	public void scrollVertical( int amount ){
		if( amount == 0 ){
			return;
		}
		pixelOffsetY += amount;
		// Passing the lower limit loads one more row below, and the returned +16 cancels the shift
		// so the picture stays put. For example, with viewHeightPx 112 and pixelOffsetY -10, an
		// amount of -8 gives -18. That is 94 < 96, so a row loads and the offset becomes -2. At
		// the map's end no row loads and the offset is clamped.
		if( ( pixelOffsetY + viewHeightPx ) < 96 ){
			int delta = scrollRows( 1 );
			pixelOffsetY += delta;
			if( ( pixelOffsetY + viewHeightPx ) < 96 ){
				pixelOffsetY = 96 - viewHeightPx;
			}
			return;
		 } 
		 if( pixelOffsetY > 0 ){
			int delta = scrollRows( -1 );
			pixelOffsetY += delta;
			if( pixelOffsetY > 0 ){
				pixelOffsetY = 0;
			}
			return;
		}
	}

	public int scrollRows( int amount ){
		if( amount == 0 ){
			return 0;
		}
		int startY = 0;
		int endY = 0;
		int drawY, drawX;
		int drawTileY, drawTileX;
		if( amount > 0 ){
			// Forward scrolls draw the rows just below the view, up to mapHeight. Backward scrolls
			// draw the rows just above it, down to 0.
			startY = mapOffsetY + tilesPerViewY;
			endY = mapOffsetY + amount + tilesPerViewY;
			if( endY > mapHeight ){
				endY = mapHeight;
			}
		}
		if( amount < 0 ){
			endY = mapOffsetY;
			startY = mapOffsetY + amount;
			if( startY < 0 ){
				startY = 0;
			}
		}
		
		int rows = endY - startY;
		if( rows == 0 ){
			return 0;
		}
		
		if( amount > 0 ){
			mapOffsetY += rows;
		} if( amount < 0 ){
			mapOffsetY -= rows;
		}
		
		subTileY = mapOffsetY % tilesPerViewY;
		
		drawY = startY;
		// New rows overwrite the buffer rows that scrolled out. For example, with 8 rows and
		// mapOffsetY 3, +1 draws map row 11 into buffer row 3, which held old row 3. subTileY then
		// becomes 4.
		drawTileY = startY % tilesPerViewY;
		for( int y = 0; y < rows; ++y, ++drawY, ++drawTileY ){
			drawTileY %= tilesPerViewY;
			drawX = mapOffsetX;
			drawTileX = subTileX;
			for( int x = 0; x < tilesPerViewX; ++x, ++drawX, ++drawTileX ){
				drawTileX %= tilesPerViewX;
				byte tileIndex = tileIds[ drawX + ( drawY * mapWidth ) ];
				byte tileFlag = tileFlags[ drawX + ( drawY * mapWidth ) ];
				// The flag's low nibble is scaled by 90 and its high nibble shifted left 8 bits.
				// For example, flag 0x12 gives 2*90 + 4096 = 4276.
				tileSet.drawTile( viewGraphics, drawTileX << 4, drawTileY << 4, ( ( tileFlag & 0x000F ) * 90 ) + ( ( tileFlag & 0x00F0 ) << 8 ), tileIndex );
			}
		}
		
		// Return the number of pixels the view scrolled
		if( amount > 0 ){
			return rows * 16;
		}
		return -rows * 16;
	}

	public void scrollHorizontal( int amount ){
		if( amount == 0 ){
			return;
		}
		 pixelOffsetX += amount;
		 // This is the horizontal counterpart of scrollVertical, with a 128-pixel limit. A
		 // negative amount moves the picture left and, past the limit, loads a column on the
		 // right.
		 if( ( pixelOffsetX + viewWidthPx ) < 128 ){
			 	int delta = scrollColumns( 1 );
				pixelOffsetX += delta;
				if( ( pixelOffsetX + viewWidthPx ) < 128 ){
					pixelOffsetX = 128 - viewWidthPx;
				}
				return;
			 } 
			 if( pixelOffsetX > 0 ){
				 	int delta = scrollColumns( -1 );
					pixelOffsetX += delta;
					if( pixelOffsetX > 0 ){
						pixelOffsetX = 0;
					}
					return;
				}
	}
	
	public int scrollColumns( int amount ){
		if( amount == 0 ){
			return 0;
		}
		int startX = 0;
		int endX = 0;
		int drawY, drawX;
		int drawTileY, drawTileX;
		if( amount > 0 ){
			startX = mapOffsetX + tilesPerViewX;
			endX = mapOffsetX + amount + tilesPerViewX;
			if( endX > mapWidth ){
				endX = mapWidth;
			}
		}
		if( amount < 0 ){
			endX = mapOffsetX;
			startX = mapOffsetX + amount;
			if( startX < 0 ){
				startX = 0;
			}
		}
		
		int columns = endX - startX;
		if( columns == 0 ){
			return 0;
		}
		
		if( amount > 0 ){
			mapOffsetX += columns;
		} if( amount < 0 ){
			mapOffsetX -= columns;
		}
		
		subTileX = mapOffsetX % tilesPerViewX;
		
		drawY = mapOffsetY;
		drawTileY = subTileY;
		for( int y = 0; y < tilesPerViewY; ++y, ++drawY, ++drawTileY ){
			drawTileY %= tilesPerViewY;
			drawX = startX;
			// Each new column lands in buffer slot mapColumn % tilesPerViewX, where the column
			// leaving the view was kept.
			drawTileX = startX % tilesPerViewX;
			for( int x = 0; x < columns; ++x, ++drawX, ++drawTileX ){
				drawTileX %= tilesPerViewX;
				byte tileIndex = tileIds[ drawX + ( drawY * mapWidth ) ];
				byte tileFlag = tileFlags[ drawX + ( drawY * mapWidth ) ];
				tileSet.drawTile( viewGraphics, drawTileX << 4, drawTileY << 4, ( ( tileFlag & 0x000F ) * 90 ) + ( ( tileFlag & 0x00F0 ) << 8 ), tileIndex );
			}
		}
		
		// Return the number of pixels the view scrolled
		if( amount > 0 ){
			return columns * 16;
		}
		return -columns * 16;
	}
	
	public void scrollTo( int x, int y ){
		// Clamps the origin so the view stays inside the map, then redraws every buffer tile.
		if( x > mapWidth - tilesPerViewX ) x = mapWidth - tilesPerViewX;
		if( x < 0 ) x = 0;
		mapOffsetX = x;
		
		if( y > mapHeight - tilesPerViewY ) y = mapHeight - tilesPerViewY;
		if( y < 0 ) y = 0;
		mapOffsetY = y;
		
		int drawY, drawX;
		int drawTileY, drawTileX;
		
		subTileX = mapOffsetX % tilesPerViewX;
		subTileY = mapOffsetY % tilesPerViewY;
		
		drawY = mapOffsetY;
		drawTileY = subTileY;
		for( int y2 = 0; y2 < tilesPerViewY; ++y2, ++drawY, ++drawTileY ){
			drawTileY %= tilesPerViewY;
			drawX = mapOffsetX;
			drawTileX = subTileX;
			for( int x2 = 0; x2 < tilesPerViewX; ++x2, ++drawX, ++drawTileX ){
				drawTileX %= tilesPerViewX;
				byte tileIndex = tileIds[ drawX + ( drawY * mapWidth ) ];
				byte tileFlag = tileFlags[ drawX + ( drawY * mapWidth ) ];
				tileSet.drawTile( viewGraphics, drawTileX << 4, drawTileY << 4, ( ( tileFlag & 0x000F ) * 90 ) + ( ( tileFlag & 0x00F0 ) << 8 ), tileIndex );
			}
		}
	}
	
	public boolean isInView( int tileX, int tileY ){
		if( tileX < mapOffsetX ) return false;
		if( tileY < mapOffsetY ) return false;
		if( tileX >= mapOffsetX + tilesPerViewX ) return false;
		if( tileY >= mapOffsetY + tilesPerViewY ) return false;
		return true;
	}
	
	public int tileToScreenX( int tileX ){
		return ( ( tileX - mapOffsetX ) << 4 ) + pixelOffsetX;
	}
	public int pixelToScreenX( int pixelX ){
		return ( pixelX - ( mapOffsetX << 4 ) ) + pixelOffsetX;
	}
	public int pixelToScreenY( int pixelY ){
		// The added 16 places the map 16 pixels below the screen top, matching y1 in draw. For
		// example, pixelY 80, mapOffsetY 2 and pixelOffsetY -4 give 80 - 32 + 16 - 4 = 60.
		return ( pixelY - ( mapOffsetY << 4 ) + 16 ) + pixelOffsetY;
	}
	
	public int pixelToTileX( int pixelX ){
		// An arithmetic shift, so negative pixels floor to negative tiles: -1 gives tile -1.
		return pixelX >> 4;
	}
	public int pixelToTileY( int pixelY ){
		return pixelY >> 4;
	}
	
	public void draw( Graphics g ){
		int x1;
		int y1;
		int w1, w2;
		int h1, h2;
		// The buffer part from the wrap point onward (w1 × h1) holds the view's top-left. The part
		// before the wrap point (w2 × h2) holds its right and bottom edges.
		x1 = subTileX << 4;
		w1 = viewWidthPx - x1;
		y1 = subTileY << 4;
		h1 = viewHeightPx - y1;
		w2 = x1;
		h2 = y1;
		//draw top left
		x1 = 0 + pixelOffsetX;
		y1 = 16 + pixelOffsetY;
		GameCanvas2.drawImageClipped( g, viewImage, x1, y1, w2, h2, w1, h1 );
		//draw bottom right
		GameCanvas2.drawImageClipped( g, viewImage, x1 + w1, y1 + h1, 0, 0, w2, h2 );
		//draw top right
		GameCanvas2.drawImageClipped( g, viewImage, x1 + w1, y1, 0, h2, w2, h1 );
		//draw bottom left
		GameCanvas2.drawImageClipped( g, viewImage, x1, y1 + h1, w2, 0, w1, h2 );
		// Resets the clip to the full 128 × 128 screen for later drawing.
		g.setClip( 0, 0, 128, 128 );
	}
	
	public void setTile( int x, int y, byte tileId, byte tileFlag ){
		if( x < 0 ){
			return;
		}if( y < 0 ){
			return;
		}if( x >= mapWidth ){
			return;
		}if( y >= mapHeight ){
			return;
		}
		tileIds[ x + ( y * mapWidth ) ] = tileId;
		tileFlags[ x + ( y * mapWidth ) ] = tileFlag;
		// Coordinates outside the map are ignored. The buffer is updated only when the tile is
		// visible.
		redrawTile( x, y );
	}
	
	public void redrawTile( int x, int y ){
		if( isInView( x, y ) == false ){
			return;
		}
		int drawY, drawX;
		int drawTileY, drawTileX;
		
		drawY = y;
		drawTileY = y % tilesPerViewY;
		drawX = x;
		// Matches the ring mapping that scrollTo and the scroll methods use, so the tile replaces
		// its own slot.
		drawTileX = x % tilesPerViewX;

		byte tileIndex = tileIds[ drawX + ( drawY * mapWidth ) ];
		byte tileFlag = tileFlags[ drawX + ( drawY * mapWidth ) ];
		tileSet.drawTile( viewGraphics, drawTileX << 4, drawTileY << 4, ( ( tileFlag & 0x000F ) * 90 ) + ( ( tileFlag & 0x00F0 ) << 8 ), tileIndex );
	}
	
	public static int blobLength;
	public static byte[] blob;
	public static void loadBlob(){
		DataInputStream stream = GameCanvas2.resourceStream;
		try {
			// Reads an unsigned length of 0 to 255, then that many bytes from the stream's current
			// position. The stream is not sought or closed here.
			blobLength = stream.readUnsignedByte();
			blob = new byte[ blobLength ];
			stream.readFully( blob );
		} catch (Exception e1) {
		}
	}
}
