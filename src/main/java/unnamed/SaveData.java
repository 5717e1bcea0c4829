package unnamed;

import javax.microedition.rms.RecordStore;

public class SaveData {

	private int recordId;
	public boolean isNew;
	private byte[] data;
	
	/**
	 * Read in the save file
	 */
    public SaveData() {
		data = new byte[21];
		recordId = 1;
		isNew = false;
		load();
    }
    
    /**
     * Set the record in the database, save it and close the record
     */
    public void save(){
    	RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("oo7_v2", true);
		} catch (Exception e) {}
    	if( rs == null ){
    		return;
    	}
		try {
			// Record 1 is the one load() adds to an empty store, so it must exist before this call
			// succeeds.
			rs.setRecord(recordId, data, 0, data.length);
		} catch (Exception e) {}
		
		try {
			if(rs!=null){
				rs.closeRecordStore();
			}
		}catch(Exception e){}
    }

    /**
     * Read in the save file from a Record
     * If one does not already exist, create a new record with the save data
     */
    private void load(){
    	RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("oo7_v2", true);
		} catch (Exception e) {}
    	if( rs == null ){
    		return;
    	}
		try {
			// An empty store means first run: a zeroed 21-byte record is added and isNew is set.
			if( rs.getNumRecords() == 0 ){
				isNew = true;
				data = new byte[ 21 ];
				rs.addRecord( data, 0, 21 );
			} else {
				// The record's stored length is used as is; a shorter record makes readValue and
				// writeValue throw at indices under 21.
				data = rs.getRecord(recordId);
				isNew = false;
			}
		} catch (Exception e) {}
		
		try {
			if(rs!=null){
				rs.closeRecordStore();
			}
		}catch(Exception e){}
    }
    
    /**
     * Return the number of bytes used by this type
     */
    public int getByteCount(int type){
    	// Bits 28 to 30 of the type hold the per-element byte width, 0 to 7; bit 31 is masked off,
    	// so negative type constants still give a width.
    	return ((type >> 28) & 7);
    }
    
    /**
     * Return the position of the bytes for the given variable
     */
    public int getOffset(int type){
    	// The low 16 bits hold the byte offset of element 0; bits 16 to 27 are ignored.
    	return (type & 65535);
    }
    
    /**
     * For the given type (number of bytes and offset) and index, get a value from the save file
     * This will always return an int (32 bits)
     * The location is determined from the index, and the
     * number of bytes required for each element for the given type
     * @param type Number of bytes per element, and the offset to the first element
     * @param index The index of the element to retrieve
     * @return A 32 bit integer, read from the specified location
     */
    public int readValue( int type, int index ){
    	int offset, i, k, shift;
    	int value = 0;
    	int bytes = getByteCount( type );
    	offset = getOffset( type );
    	// Example: width 2, offset 5, index 3 gives 5 + 3*2 = 11.
    	offset += index * bytes;
    	// Offsets past the 21-byte buffer read as 0 rather than throwing.
    	if( offset >= 21 ){
    		return 0;
    	}
    	shift = 0;
    	i = offset;
    	for( k=0; k<bytes; ++k, ++i ){
    		// A value that runs off the end keeps only the bytes that fit, low byte first.
    		if( i >= 21 ){
    			return value;
    		}
    		// Bytes are stored little-endian; adding 256 and masking turns the signed byte into 0
    		// to 255, so byte -1 becomes 255.
    		value += ((data[i]+256)&255)<<shift;
    		shift += 8;
    	}
    	return value;
    }
    
    /**
     * For the given type and index, write a value to the save file
     * In a similar manner to above, this will write one element of data
     * at a time, by determining the location in the data from the type
     * and the index
     * @param value An integer containing the value to write
     * @param type Number of bytes per element, and the offset of the first element
     * @param index The index of the element to write to
     */
    public void writeValue( int value, int type, int index ){
    	int offset, i, k, bytes;
    	bytes = getByteCount( type );
    	offset = getOffset( type );
    	offset += index * bytes;
    	if( offset >= 21 ){
    		return;
    	}
    	i = offset;
    	for( k=0; k<bytes; ++k, ++i ){
    		if( i >= 21 ){
    			return;
    		}
    		// Writes go only to the in-memory buffer; nothing persists until save() is called.
    		data[i] = (byte) ( value & 255 );
    		// A width of 4 or more keeps the full int; narrower widths drop the high bytes.
    		value >>= 8;
    	}
    }
}
