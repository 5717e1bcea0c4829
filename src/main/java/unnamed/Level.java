/*
 * Loads one level record from the "/b0" resource at the given index and answers linear-search
 * queries over it. The record holds a length-prefixed header, an item table (types, params,
 * values), a cell table (y, x, values) and byte sections whose lengths are header bytes 1 to 4.
 * Each table is stored column by column, so every array is read whole before the next. updateCell
 * walks a chain of items through itemValues, and type-3 items write a tile into the world's
 * TileMap. A read exception ends loading silently, and arrays not yet allocated stay null.
 */
package unnamed;

import java.io.DataInputStream;

public class Level {

	public int headerLength;
	public int itemCount;
	public int cellCount;
	
	public byte[] header;
	
	// --- First Section
	public byte[] itemTypes;
	public byte[] itemParams;
	public short[] itemValues;
	
	public byte[] cellY;
	public byte[] cellX;
	public short[] cellValues;
	
	// --- Second Section
	public byte[] sectionOne;
	public byte[] sectionTwoA;
	public byte[] sectionTwoB;
	public byte[] sectionTwoC;
	public byte[] sectionThreeA;
	public byte[] sectionThreeB;
	public byte[] sectionThreeC;
	public byte[] sectionThreeD;
	public byte[] sectionFourA;
	public byte[] sectionFourB;
	
	public byte[] cellFlags;
	
	private TileMap tileMap;
	private GameWorld world;
	
	public Level(GameWorld world,int levelIndex) {
		this.world = world;
		tileMap = world.tileMap;
		GameCanvas2.seekResource("/b0", levelIndex );
		DataInputStream stream = GameCanvas2.resourceStream;
		try {
			readHeader( stream );
			// This allocation runs even if readHeader failed, because readHeader catches its own
			// exceptions. It gives at least one bit per cell: for example, 20 cells give 20/8 + 1
			// = 3 bytes (24 bits), and 0 cells give 1 byte.
			cellFlags = new byte[ cellCount/8 + 1 ];
		} catch (Exception e) {
		}
		GameCanvas2.closeResource();
		GameWorld.fillBits( cellFlags );
	}
	
	private void readHeader( DataInputStream stream ){
		try {
			// The header must hold at least five bytes, because header[1] to header[4] size the
			// later sections.
			headerLength = stream.readByte();
			
			itemCount = stream.readUnsignedShort();
			cellCount = stream.readUnsignedShort();
			
			header = new byte[ headerLength ];
			stream.readFully( header );
			
			// --- First Section
			itemTypes = new byte[ itemCount ];
			itemParams = new byte[ itemCount ];
			itemValues = new short[ itemCount ];
			
			cellY = new byte[ cellCount ];
			cellX = new byte[ cellCount ];
			cellValues = new short[ cellCount ];
			
			stream.readFully( itemTypes );
			stream.readFully( itemParams );
			// DataInputStream reads each value as a big-endian 16-bit signed short.
			for( int i = 0; i < itemCount; i++ ){
				itemValues[ i ] = stream.readShort();
			}
			
			stream.readFully( cellY );
			stream.readFully( cellX );
			for( int i = 0; i < cellCount; i++ ){
				cellValues[ i ] = stream.readShort();
			}
			
			// -- Second Section
			sectionOne = new byte[ header[ 1 ] ];
			stream.readFully( sectionOne );
			
			sectionTwoA = new byte[ header[ 2 ] ];
			sectionTwoB = new byte[ header[ 2 ] ];
			sectionTwoC = new byte[ header[ 2 ] ];
			stream.readFully( sectionTwoA );
			stream.readFully( sectionTwoB );
			stream.readFully( sectionTwoC );
			
			sectionThreeA = new byte[ header[ 3 ] ];
			sectionThreeB = new byte[ header[ 3 ] ];
			sectionThreeC = new byte[ header[ 3 ] ];
			sectionThreeD = new byte[ header[ 3 ] ];
			stream.readFully( sectionThreeA );
			stream.readFully( sectionThreeB );
			stream.readFully( sectionThreeC );
			stream.readFully( sectionThreeD );
			
			sectionFourA = new byte[ header[ 4 ] ];
			sectionFourB = new byte[ header[ 4 ] ];
			stream.readFully( sectionFourA );
			stream.readFully( sectionFourB );
		} catch (Exception e) {
		}
		
	}
	
	public int findCell( int x, int y, int startIndex ){
		// Starting at startIndex lets a caller resume the search after an earlier match by passing
		// that index + 1.
		for( int i = startIndex; i < cellCount; ++i ){
			if( cellX[ i ] == x ){
				if( cellY[ i ] == y ){
					return i;
				}
			}
		}
		return -1;
	}
	
	public void activateCell( int itemIndex ){
		// The item's param indexes the sectionThree arrays, which supply x, y, tile id and tile
		// flag, in that order, to TileMap.setTile.
		int position = itemParams[ itemIndex ];
		tileMap.setTile( sectionThreeA[ position ], sectionThreeB[ position ], sectionThreeC[ position ], sectionThreeD[ position ] );
	}
	
	public void updateCell( int itemIndex ){
		switch( itemTypes[ itemIndex ] ){
		
		case 3:
			activateCell( itemIndex );
			break;
		
		}
		// The item's value is the index of the next item, and a negative value ends the chain. The
		// recursion ends only there, so the links must not form a loop.
		int nextItemIndex = getCellValue( itemIndex );
		if( nextItemIndex < 0 ){
			return;
		}
		updateCell( nextItemIndex );
	}
	
	public int findItem( int type, int parameter ){
		for( int i = 0; i < itemCount; ++i ){
			if( itemTypes[ i ] == type ){
				if( itemParams[ i ] == parameter ){
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Returns the first cell whose stored value equals the argument, or -1 if none does.
	 */
	public int findByCellId( int cellIndex ){
		for( int i = 0; i < cellCount; ++i ){
			if( cellValues[ i ] == cellIndex ){
				return i;
			}
		}
		return -1;
	}
	
	public int getCellValue( int itemId ){
		return itemValues[ itemId ];
	}
}
