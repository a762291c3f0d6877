/*
 * Decodes packed frame descriptions and image resources for a Java ME program, and caches decoded
 * images in numbered slots. loadFrames turns a resource into a flat short array. The array's image
 * items refer to slots that registerSlot hands out; each slot is decoded at once or queued for
 * applyPending, which decodes one entry per call. Palette, RGB and RGBA pixel data become an
 * in-memory PNG through encodePng, using the palettes that loadColorTables must load first.
 * adjustUsage and evictUnused share per-slot use counts to drop unused images, and fillCircle and
 * fillPolygon fill shapes with one-row rectangles.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageLoader
{
	private static final int RESID_COLOR_TABLE_IDS = 131074;
	
	/**
	 * Slot table of decoded images; a null element means not yet decoded or evicted. resourceIds,
	 * flags and useCounts are parallel arrays indexed the same way and grown together.
	 */
	public static Vector images = new Vector(50, 50);
	
	/**
	 * Changed only by adjustUsage; evictUnused drops slots whose count is zero.
	 */
	private static short[] useCounts = new short[50];
	/**
	 * -1 marks a slot freed by evictUnused that registerSlot may reuse; unused entries stay zero.
	 */
	private static int[] resourceIds = new int[50];
	/**
	 * Holds the key built in registerSlot, so the same resource with another decode mode or
	 * multiplier gets its own slot.
	 */
	private static short[] flags = new short[50];
	
	/**
	 * One int[] per palette, each color packed with red in the top byte, then green, blue and
	 * 0xFF.
	 */
	private static int[][] colorTables;
	
	/**
	 * Returned for resource id -1: four header values, one group whose entry points to index 7,
	 * where a zero inserted count and then a zero draw-item count follow.
	 */
	private static final short[] emptyFrame = {0, 0, 0, 0, 1, 7, 32767, 0, 0};
	
	/**
	 * Reads the list resource as big-endian 4-byte resource ids, one per palette, and turns each
	 * referenced resource's RGB triples into packed colors; a 30-byte resource gives 10 colors.
	 * Bytes past a whole multiple are ignored.
	 */
	public static void loadColorTables()
	{
		byte[] table = Device.readResource(RESID_COLOR_TABLE_IDS);
		int counts = table.length >> 2;
		colorTables = new int[counts][];
		int currentOffset = 0;
		for(int count = 0; count < counts; count++)
		{
			int resId = table[currentOffset++] << 24 | (table[currentOffset++] & 0xFF) << 16 | (table[currentOffset++] & 0xFF) << 8 | (table[currentOffset++] & 0xFF);
			byte[] data = Device.readResource(resId);
			int size = data.length / 3;
			colorTables[count] = new int[size];
			// Filled from the last color back; the sign extension of the first byte is shifted out
			// by << 24.
			while(--size >= 0)
				colorTables[count][size] = data[size * 3] << 24 | (data[size * 3 + 1] & 0xFF) << 16 | (data[size * 3 + 2] & 0xFF) << 8 | 0xFF;
		}
	}
	
	/**
	 * Builds a frame array whose length in shorts comes from the first two bytes. Entries 0 to 3
	 * hold four header values and entry 4 the group count. For group g, entry 5+3g holds its data
	 * offset, with bit 15 set when the data is shared, and 6+3g holds its position. Each group's
	 * data is a count of 5-short inserted records followed by a count of variable-length draw
	 * items.
	 */
	public static short[] loadFrames(int resId, boolean loaded)
	{
		if(resId == -1)
			return emptyFrame;
		
		// An unloaded load restarts the pending queue from its first entry; applyPending skips
		// slots already decoded.
		if(!loaded)
			pendingIndex = 0;
		
		short num, numGroups, type, usages;
		int dataIndex = 0, swfIndex, value;
		int swfDataIndex, countIndex;
		
		byte[] data = Device.readResource(resId);
		int dataSize = data.length;
		short[] swf = new short[(data[dataIndex++] & 0xFF) << 8 | data[dataIndex++] & 0xFF];
		
		// Bit 0 clear selects the compact form: one byte per coordinate, the first two signed and
		// the last two unsigned. Bit 0 set selects big-endian 16-bit values.
		boolean compact = (data[dataIndex] & 1) == 0;
				
		// 1 when bit 1 is clear, meaning each group position is one unsigned byte.
		usages = (short)((data[dataIndex++] & 2) == 0 ? 1 : 0);
		
		numGroups = (short)(data[dataIndex++] & 0xFF);
		
		if(compact)
		{
			swf[0] = (short)data[dataIndex++];
			swf[1] = (short)data[dataIndex++];
			swf[2] = (short)(data[dataIndex++] & 0xFF);
			swf[3] = (short)(data[dataIndex++] & 0xFF);
		}
		else
		{
			swf[0] = (short)(data[dataIndex++] << 8 | data[dataIndex++] & 0xFF);
			swf[1] = (short)(data[dataIndex++] << 8 | data[dataIndex++] & 0xFF);
			swf[2] = (short)(data[dataIndex++] << 8 | data[dataIndex++] & 0xFF);
			swf[3] = (short)(data[dataIndex++] << 8 | data[dataIndex++] & 0xFF);
		}
		
		// Ids are stored at 5+3g for now; the loop below overwrites each with a data offset.
		if(numGroups != 0)
		{
			//Group IDs
			for(int count = 0; count < numGroups; count++)
				swf[5 + count * 3] = (short)(data[dataIndex++] & 0xFF);
			
			//Group Positions
			for(int count = 0; count < numGroups; count++)
			{
				if(usages != 0)
					swf[6 + count * 3] = (short)(data[dataIndex++] & 0xFF);
				else
					swf[6 + count * 3] = (short)(data[dataIndex++] << 8 | data[dataIndex++] & 0xFF);
			}
			
			//skip one byte per group
			dataIndex += numGroups;
		}
		else
		{
			// Without groups in the resource, one group with id 255 and position 32767 is
			// synthesized.
			numGroups = 1;
			
			//Group IDs
			swf[5] = 255;
			
			//Group Positions
			swf[6] = 32767;
		}
		
		//# of Groups
		swf[4] = numGroups;
		
		// Group data starts after the three-short entries; with two groups it begins at index 11.
		swfDataIndex = 5 + numGroups * 3;
		
		for(int i = 0; i < numGroups; i++)
		{
			swfIndex = swfDataIndex;
			
			type = swf[5 + i * 3];
			
			// Only id 255 marks a group with its own data; any other id names the group whose data
			// it reuses.
			if(type == 255)
			{
				num = 0;
				countIndex = swfDataIndex;
				swfDataIndex++;
				
				// Inserted records form a zero-terminated list. Each nonzero lead byte is stored
				// minus one and followed by four coordinates, five shorts per record, matching the
				// skip in adjustUsage.
				value = data[dataIndex++] & 0xFF;
				
				while (value != 0)
				{
					swf[swfDataIndex++] = (short)(value - 1);
					
					if(compact)
					{
						swf[swfDataIndex++] = (short)data[dataIndex++];
						swf[swfDataIndex++] = (short)data[dataIndex++];
						swf[swfDataIndex++] = (short)(data[dataIndex++] & 0xFF);
						swf[swfDataIndex++] = (short)(data[dataIndex++] & 0xFF);	
					}
					else
					{
						swf[swfDataIndex++] = (short)(data[dataIndex++] << 8 | data[dataIndex++] & 0xFF);
						swf[swfDataIndex++] = (short)(data[dataIndex++] << 8 | data[dataIndex++] & 0xFF);
						swf[swfDataIndex++] = (short)(data[dataIndex++] << 8 | data[dataIndex++] & 0xFF);
						swf[swfDataIndex++] = (short)(data[dataIndex++] << 8 | data[dataIndex++] & 0xFF);
					}
					
					value = data[dataIndex++] & 0xFF;
					
					num++;
				}

				//# of SWFs to insert
				swf[countIndex] = num;
				
				num = 0;
				countIndex = swfDataIndex;

				// The draw list is read only if bytes remain; otherwise its count is still written
				// as zero.
				if(dataIndex < dataSize)
				{
					swfDataIndex++;
					
					// Types are signed bytes, and the list ends at a zero type or at the end of
					// the resource.
					type = data[dataIndex++];
					
					while(type != 0)
					{
						swf[swfDataIndex++] = type;
						
						// An image item is four shorts: type, two coordinates and a slot handle.
						if(type == 1)
						{
							if(compact)
							{
								swf[swfDataIndex++] = (short)data[dataIndex++];
								swf[swfDataIndex++] = (short)data[dataIndex++];
							}
							else
							{
								swf[swfDataIndex++] = (short)(data[dataIndex++] << 8 | data[dataIndex++] & 0xFF);
								swf[swfDataIndex++] = (short)(data[dataIndex++] << 8 | data[dataIndex++] & 0xFF);
							}
							
							// The high nibble plus one is the size multiplier and the low nibble
							// the value packed into the handle; 0x52 gives multiplier 6 and value
							// 2.
							short colorIndex = (short)(data[dataIndex++] & 0xFF);
							short colorCount = (short)((colorIndex >> 4) + 1);
							colorIndex &= 0x0F;

							int resID = data[dataIndex++] << 24 |
										(data[dataIndex++] & 0xFF) << 16 |
										(data[dataIndex++] & 0xFF) << 8 |
										(data[dataIndex++] & 0xFF);
							short transColor = (short)(data[dataIndex++] & 0xFF);
							
							// The byte after the resource id becomes decodeImage's mode argument
							// through registerSlot's key.
							swf[swfDataIndex++] = (short)registerSlot(resID, (int)transColor, (int)colorIndex, (int)colorCount, loaded);
						}
						else
						{
							// Other types store two leading values and then either a counted run
							// (type 6) or four values, seven shorts in all; adjustUsage steps over
							// items by these sizes.
							swf[swfDataIndex++] = (short)(data[dataIndex++] & 0xFFFF);
							swf[swfDataIndex++] = (short)(data[dataIndex++] << 8 | data[dataIndex++] & 0xFF);
							
							if(compact)
							{
								if(type == 6)
								{
									// A count followed by twice that many values.
									int chars = data[dataIndex++] & 0xFF;
									swf[swfDataIndex++] = (short)chars;
									chars <<= 1;
									while(--chars >= 0)
										swf[swfDataIndex++] = (short)data[dataIndex++];
								}
								else
								{
									swf[swfDataIndex++] = (short)data[dataIndex++];
									swf[swfDataIndex++] = (short)data[dataIndex++];
									
									// In the compact form type 4 reads four signed bytes, while
									// other types read the last two unsigned.
									if(type == 4)
									{
										swf[swfDataIndex++] = (short)data[dataIndex++];
										swf[swfDataIndex++] = (short)data[dataIndex++];
									}
									else
									{
										swf[swfDataIndex++] = (short)(data[dataIndex++] & 0xFF);
										swf[swfDataIndex++] = (short)(data[dataIndex++] & 0xFF);
									}
								}
							}
							else
							{
								if(type == 6)
								{
									int chars = data[dataIndex++] & 0xFF;
									swf[swfDataIndex++] = (short)chars;
									chars <<= 1;
									while(--chars >= 0)
										swf[swfDataIndex++] = (short)(data[dataIndex++] << 8 | data[dataIndex++] & 0xFF);
								}
								else
								{
									swf[swfDataIndex++] = (short)(data[dataIndex++] << 8 | data[dataIndex++] & 0xFF);
									swf[swfDataIndex++] = (short)(data[dataIndex++] << 8 | data[dataIndex++] & 0xFF);
									swf[swfDataIndex++] = (short)(data[dataIndex++] << 8 | data[dataIndex++] & 0xFF);
									swf[swfDataIndex++] = (short)(data[dataIndex++] << 8 | data[dataIndex++] & 0xFF);
								}
							}
						}
						
						num++;
						// The end of the resource also ends the list, without a zero terminator.
						if(dataIndex == dataSize)
							break;
						type = data[dataIndex++];
					}
				}
				
				//# of DWFs to insert
				swf[countIndex] = num;
			}
			else
			{
				//shared group: point to the other group's data
				swfIndex = swf[5 + type * 3] | 0x8000;
			}
			
			// Replaces the group id with its data offset. For a shared group it is the other
			// group's entry with bit 15 set, which adjustUsage skips. Only groups earlier in this
			// loop already hold an offset there.
			swf[5 + i * 3] = (short)swfIndex;
		}
		
		return swf;
	}
	
	/**
	 * Loads one frame array per id, in order. Every id of -1 yields the same emptyFrame array.
	 */
	public static short[][] loadFrameSets(int[] resIds, boolean loaded)
	{		
		short[][] frameSets = new short[resIds.length][];
		for(int i = 0; i < resIds.length; ++i)
			frameSets[i] = loadFrames(resIds[i], loaded);

		return frameSets;
	}
	
	/**
	 * Defaults to queued decoding, so the images stay null until applyPending processes them.
	 */
	public static short[][] loadFrameSets(int[] resId)
	{
		return loadFrameSets(resId, false);
	}
	
	/**
	 * Reads a 6-byte descriptor: the high nibble of byte 0 plus one is a multiplier, bytes 1 to 4
	 * are a big-endian resource id and byte 5 is the decode mode. colorTable reaches decodeImage
	 * as its flip bits. idDetermination times the multiplier is the 16.16 scale: 65536 with a
	 * nibble of 1 gives 131072, double size. The result is not cached.
	 */
	public static Image loadImage(int resId, int colorTable, int idDetermination)
	{
		Image image = null;
		if(resId != -1)
		{
			byte[] imageData = Device.readResource(resId);
			int hString = ((imageData[0] & 0xFF) >> 4) + 1;
			int imageResId = imageData[1] << 24 | (imageData[2] & 0xFF) << 16 | (imageData[3] & 0xFF) << 8 | (imageData[4] & 0xFF);
			int imageType = imageData[5] & 0xFF;
			
			image = decodeImage(imageResId, imageType, colorTable, idDetermination * hString);
		}
		return image;
	}
	
	/**
	 * Returns a handle with the slot index in the low bits and colorTable from bit 13 up. A slot
	 * matching resource and key is reused; otherwise a freed slot, or a new one at the end, is
	 * taken. The key packs scale in the low 11 bits and hString minus one from bit 11, so scale 5
	 * and hString 3 give 4101.
	 */
	public static int registerSlot(int resourceId, int scale, int colorTable, int hString, boolean loaded)
	{		
		boolean withTransform = true;
		int trans = 0;
		int index, key;
		key = scale | (trans << 13) | (hString - 1) << 11;
		index = findSlot(resourceId, key);
	
		if(index == -1)
		{
			int empty = findSlot(-1, 0);
			if(empty != -1)
			{
				index = empty;
				resourceIds[empty] = resourceId;
				flags[empty] = (short)key;
			}
			else
			{
				index = images.size();
				// The parallel arrays double together when full, for example 50 to 100; the Vector
				// grows by itself.
				if(index == resourceIds.length)
				{
					int[] tempResIds = new int[index << 1];
					short[] tempFlags = new short[index << 1];
					short[] tempUseCounts = new short[index << 1];
					System.arraycopy(resourceIds, 0, tempResIds, 0, index);
					System.arraycopy(flags, 0, tempFlags, 0, index);
					System.arraycopy(useCounts, 0, tempUseCounts, 0, index);
					resourceIds = tempResIds;
					flags = tempFlags;
					useCounts = tempUseCounts;
				}
				
				resourceIds[index] = resourceId;
				flags[index] = (short)key;
				useCounts[index] = 0;
			}
			
			// A reused slot already exists in the Vector; only a new index needs a placeholder
			// before setElementAt.
			if(index == images.size())
				images.addElement(null);
			
			if(loaded)
				images.setElementAt(decodeImage(resourceId, key & 2047, trans, hString << 16), index);
			else
			{
				if(pending == null)
					pending = new int[50 * 5];
					
				// Each queued entry is five ints: slot, resource id, decode mode, flip bits and
				// multiplier.
				int pos = pendingCount * 5;
				
				if(pos == pending.length)
				{
					int[] temp = new int[pending.length << 1];
					System.arraycopy(pending, 0, temp, 0, pos);
					pending = temp;
				}
				
				pending[pos] = index;
				pending[pos + 1] = resourceId;
				pending[pos + 2] = key & 2047;
				pending[pos + 3] = trans;
				pending[pos + 4] = hString;
				++pendingCount;
				
				// keep pending entries sorted by resource id
				while(pos > 0 && pending[pos + 1] < pending[(pos - 5) + 1])
				{
					// Moves the new entry left past entries with larger ids, one whole entry at a
					// time.
					swapRange(pending, pos, pos - 5, 5);
					pos -= 5;
				}
			}
		}
		// withTransform is always true here, so colorTable is always packed in.
		if(withTransform)
			return index | (colorTable << 13);
		else
			return index;
	}
	
	/**
	 * Five-int entries; pendingIndex is the next one applyPending decodes and pendingCount the
	 * number queued.
	 */
	private static int[] pending;
	private static int pendingIndex;
	private static int pendingCount;

	public static int getPendingCount()
	{
		return pendingCount;
	}
	
	/**
	 * Decodes one queued entry per call; call it only while getPendingCount is nonzero, since
	 * pending is null otherwise. A slot that is already filled is left alone, and after the last
	 * entry the queue is discarded.
	 */
	public static void applyPending()
	{
		int index = pendingIndex * 5;
		int slot = pending[index++];
		int id = pending[index++];
		int blockIndex = pending[index++];
		int colorTable = pending[index++];
		int hString = pending[index];
		
		if(images.elementAt(slot) == null)
			images.setElementAt(decodeImage(id, blockIndex, colorTable, hString << 16), slot);

		++pendingIndex;
		if(pendingIndex == pendingCount)
			resetPending();
	}
	
	private static void resetPending()
	{
		pending = null;
		pendingIndex = 0;
		pendingCount = 0;
	}

	/**
	 * Swaps count consecutive ints at the two positions; registerSlot uses it to move whole
	 * pending entries.
	 */
	public static void swapRange(int[] array, int firstIndex, int secondIndex, int count)
	{
		while(--count >= 0)
		{
			int temp = array[firstIndex];
			array[firstIndex] = array[secondIndex];
			array[secondIndex] = temp;
			++firstIndex;
			++secondIndex;
		}
	}

	/**
	 * colorTable 253 lets the platform load the resource. Values below 254 index a palette for
	 * 8-bit data after a 10-byte header. 254 is 3-byte RGB and higher values are 4-byte RGBA, both
	 * after a 2-byte header. The first two bytes are the width, and the height comes from the
	 * remaining length.
	 */
	private static Image decodeImage(int resId, int colorTable, int trans, int scale)
	{        
		if(colorTable == 253)
			return Device.loadImage(resId);
		else
		{
			Image image;
			byte[] data = Device.readResource(resId);
			int fwWidth = data[0] << 8 | (data[1] & 0xFF);

			if(colorTable < 254)
			{
				// A width of 40 and 410 bytes give (410 - 10) / 40 = 10 rows.
				int height = (data.length - 10) / fwWidth;
				data = encodePng(colorTables[colorTable], data, fwWidth, height, -1, 10, trans, scale);
			}
			else
			{
				int rows = (data.length - 2) / fwWidth;
				int height;
				// Rows here count bytes per pixel, so they are divided by 3 for RGB or 4 for RGBA.
				if(colorTable == 254)
					height = rows / 3;
				else
					height = rows >> 2;
				data = encodePng(null, data, fwWidth, height, colorTable, 2, trans, scale);
			}
			image = Image.createImage(data, 0, data.length);

			return image;
		}
	}
	
	/**
	 * Adds value to the use count of every image slot in the frame's draw items, clamping at zero;
	 * a null frame is ignored. Shared groups are skipped, so their images are counted through the
	 * owning group only. Items are stepped over by their stored sizes: images take 4 shorts, type
	 * 6 takes 4 plus twice its count, and the rest take 7.
	 */
	public static void adjustUsage(short[] swf, int value)
	{
		if(swf != null)
		{
			int n = swf[4];
			while(--n >= 0) // each group
			{
				short pos = swf[5 + n * 3];
				if((pos & 0x8000) != 0) continue; // group is shared
				int index = pos + (swf[pos] * 5 + 1); // skip the inserted positions
				int numDws = swf[index++];
				while(--numDws >= 0)
				{
					short type = swf[index];
					if(type == 1) // image
					{
						index += 3;
						// The low 11 bits are the slot; the bits from 13 up that registerSlot
						// added are dropped.
						int slot = swf[index++] & 0x7FF;
						
						// adjust use count
						int count = useCounts[slot] + value;
						if(count < 0) count = 0;
						useCounts[slot] = (short)count;
						continue;
					}
					if(type == 6)
					{
						index += 3;
						int j = swf[index++] << 1;
						index += j;
						continue;
					}
					index += 7;
				}
			}
		}
	}
	
	/**
	 * Searches from the last slot down. With -1, any freed slot matches whatever its key;
	 * otherwise both id and key must match.
	 */
	private static int findSlot(int resourceId, int key)
	{
		int i = images.size();
		while(--i >= 0)
		{
			if(resourceIds[i] == resourceId && (resourceId == -1 || key == flags[i]))
				return i;
		}
		return -1;
	}
	
	/**
	 * Fills an ellipse with half-width radius and half-height scale. Each row's half-width w grows
	 * while (w*scale/radius)^2 stays within scale^2 - y^2, capped at radius. yc_y holds w squared,
	 * built by adding odd numbers through yrate. rate is (scale*256/radius)^2, so >> 16 removes
	 * the fixed point. radius must be nonzero.
	 */
	public static void fillCircle(Graphics g, int xc, int yc, int radius, int scale)
	{
		int outerRadiusSqrd = scale * scale;
		int ratio = (scale << 8) / radius;
		int rate = ratio * ratio;
		int limit;

		int width = 0;
		
		int yrate = -1;
		int yc_y = 0;

		// Walks the upper half from the top row to the middle and mirrors each row below. width
		// only grows because limit only grows.
		for (int y = -scale; y <= 0; ++y)
		{
			limit = outerRadiusSqrd - (y * y);
		
			while(width <= radius)
			{
				if((yc_y * rate >> 16) > limit || ((width != radius) && ((yc_y + yrate + 2) * rate >> 16) <= limit))
				{
					yrate += 2;
					yc_y += yrate;
					++width;
				}
				else
				{
					// With radius 4 and scale 4, the middle row reaches width 4 and spans 9 pixels
					// from xc - 4.
					g.fillRect(xc - width, yc + y, (width << 1) + 1, 1);
					if (y != 0)
					{
						g.fillRect(xc - width, yc - y, (width << 1) + 1, 1);
					}

					break;
				}
			}
		}
	}
	
    /**
     * Builds a whole PNG: signature and IHDR; for palette data a PLTE chunk and a one-entry tRNS
     * chunk; an IDAT holding zlib data as stored deflate blocks; and IEND. imageType -1 is 8-bit
     * palette input written as color type 3; other types are written as RGBA, color type 6.
     * Scaling is nearest neighbour in 16.16; trans bit 0 flips horizontally and bit 1 vertically.
     * The array is sized exactly, so every index step must match the size formulas.
     */
    public static byte[] encodePng(int[] p_colorTable, byte[] data, int width, int height, int imageType, int dataStart, int trans, int scale)
    {    
    	byte[] png;
    	boolean flipHorz = (trans & 1) > 0;
    	boolean flipVert = (trans & 2) > 0;
    	boolean transparency = imageType == -1 && dataStart != 0;
    	
    	int colorPerChar = 4;   // bytes per pixel in the PNG
    	int bytesPerPixel = 4;  // bytes per pixel in the source data
    	int paletteShift = 0;
    	if (imageType == -1)
    	{
    		colorPerChar = 1;
    		bytesPerPixel = 1;
    		// PLTE length, type and CRC plus three bytes per color, and the 13-byte tRNS chunk.
    		paletteShift = 3 * p_colorTable.length + 4 + 4 + 4 + 1 + 4 + 4 + 4;
    	}
    	else if (imageType == 254)
    	{
    		bytesPerPixel = 3;
    	}

    	// Scale 131072 turns width 10 into 20; results below one are raised to one.
    	int scaledWidth = width * scale >> 16;
    	int scaledHeight = height * scale >> 16;
    	
    	if(scaledWidth <= 0)
    		scaledWidth = 1;
    	if(scaledHeight <= 0)
    		scaledHeight = 1;
    	
    	int pixelsPerLine = scaledWidth * colorPerChar + 1;
    	
    	//Image
    	int chunkMax = 65531;
    	// Each stored block holds only whole scanlines and stays under the 65535-byte block limit;
    	// with 101-byte lines this is 65448.
    	int chunkPx = chunkMax - (chunkMax % pixelsPerLine);

    	int dataSize = scaledWidth * scaledHeight * colorPerChar + scaledHeight; // +scaledHeight = filter byte per line
    	int numChunks = (dataSize - 1) / chunkPx + 1;
    	// Two zlib header bytes, four Adler-32 bytes and five header bytes per block. A 100x50
    	// palette image gives 5050 data bytes, one block and 5061.
    	int idatLen = 6 + dataSize + (numChunks * 5);
    	// 57 covers the signature, IHDR, IEND and the IDAT length, type and CRC.
    	png = new byte[57 + idatLen + paletteShift];

    	//Insert Data
    	int index = 0;
    	
    	//Insert PNG Header:
    	png[index++] = (byte)0x89; //137
    	png[index++] = (byte)0x50; //80
    	png[index++] = (byte)0x4E; //78
    	png[index++] = (byte)0x47; //71
    	png[index++] = (byte)0x0D; //13
    	png[index++] = (byte)0x0A; //10
    	png[index++] = (byte)0x1A; //26
    	png[index++] = (byte)0x0A; //10

    	//Insert IHDR Header:
    	index += 3;
    	// The three skipped bytes stay zero as the high bytes of the chunk length.
    	png[index++] = (byte)0x0D; //13 bytes of IHDR data
    	png[index++] = (byte)0x49; //I
    	png[index++] = (byte)0x48; //H
    	png[index++] = (byte)0x44; //D
    	png[index++] = (byte)0x52; //R

    	//Insert Image Data:
    	//Width (bytes 0-3)
    	png[index++] = (byte)0x00;
    	png[index++] = (byte)0x00;
    	// Only the low 16 bits of each dimension are written.
    	png[index++] = (byte)(scaledWidth >> 8);
    	png[index++] = (byte)scaledWidth;
    	
    	//Height (bytes 4-7)
    	png[index++] = (byte)0x00;
    	png[index++] = (byte)0x00;
    	png[index++] = (byte)(scaledHeight >> 8);
    	png[index++] = (byte)scaledHeight;

    	//Other Data:
    	png[index++] = (byte)0x08; //bit depth (1,2,4,8,16)
    	png[index++] = (byte)(imageType == -1 ? 0x03 : 0x06); //color type (0,2,3,4,6)
    	// Compression, filter and interlace bytes stay zero.
    	index += 3;

    	int crc32Pos, crc32Length;
    	
    	//Insert CRC32 of the IHDR chunk
    	crc32Pos = 12;
    	// The CRC covers 4 type bytes and 13 data bytes, starting after the signature and length.
    	crc32Length = 17;
    	int tC = crc32(png, crc32Pos, crc32Length);
    	png[index++] = (byte)(tC >> 24);
    	png[index++] = (byte)(tC >> 16);
    	png[index++] = (byte)(tC >> 8);
    	png[index++] = (byte)tC;
    	
    	//Insert Palette
    	if(imageType == -1)
    	{
    		int palettePx = p_colorTable.length * 3;
    		
    		//Insert palette length (3 bytes per color)
    		index += 2;
    		png[index++] = (byte)(palettePx >> 8);
    		png[index++] = (byte)palettePx;
    		
    		//Insert PLTE Header
    		png[index++] = (byte)0x50; //P
    		png[index++] = (byte)0x4C; //L
    		png[index++] = (byte)0x54; //T
    		png[index++] = (byte)0x45; //E
    		
    		//Insert Palette Data
    		for (int i = 0; i < p_colorTable.length; i++)
    		{
    			// Red sits in the top byte, so the low byte of each packed color is not written.
    			png[index++] = (byte)(p_colorTable[i] >> 24);
    			png[index++] = (byte)(p_colorTable[i] >> 16);
    			png[index++] = (byte)(p_colorTable[i] >> 8);
    		}
    		crc32Pos = index - palettePx - 4;
    		crc32Length = palettePx + 4;
    		int tCrc = crc32(png, crc32Pos, crc32Length);
    		png[index++] = (byte)(tCrc >>> 24);
    		png[index++] = (byte)(tCrc >>> 16);
    		png[index++] = (byte)(tCrc >>> 8);
    		png[index++] = (byte)tCrc;
    		
    		//Insert tRNS chunk: palette entry 0 is fully transparent, the rest are opaque
    		png[index++] = (byte)0x00;
    		png[index++] = (byte)0x00;
    		png[index++] = (byte)0x00;
    		png[index++] = (byte)0x01; //length
    		png[index++] = (byte)0x74; //t
    		png[index++] = (byte)0x52; //R
    		png[index++] = (byte)0x4E; //N
    		png[index++] = (byte)0x53; //S
    		index++; //alpha of entry 0
    		crc32Pos = index - 4 - 1;
    		crc32Length = 5;
    		tCrc = crc32(png, crc32Pos, crc32Length);
    		png[index++] = (byte)(tCrc >>> 24);
    		png[index++] = (byte)(tCrc >>> 16);
    		png[index++] = (byte)(tCrc >>> 8);
    		png[index++] = (byte)tCrc;
    	}
    	
    	//Insert IDAT Header
    	png[index++] = (byte)(idatLen >> 24);
    	png[index++] = (byte)(idatLen >> 16);
    	png[index++] = (byte)(idatLen >> 8);
    	png[index++] = (byte)idatLen;
    	// The IDAT CRC starts at the type bytes and is finished after the Adler-32.
    	crc32Pos = index;
    	
    	png[index++] = (byte)0x49; //I
    	png[index++] = (byte)0x44; //D
    	png[index++] = (byte)0x41; //A
    	png[index++] = (byte)0x54; //T

    	// zlib header for deflate; 0x7801 is a multiple of 31, as the format requires.
    	png[index++] = (byte)0x78; //zlib header
    	png[index++] = (byte)0x01;
    	
    	//Insert IDAT Data as uncompressed deflate blocks
    	int adler = 1;
    	int chunkEnd = chunkPx; // length of the current block
    	int lineStart = 0; // current output line
    	// unscaled, untransformed palette images carry their Adler-32 and CRC in the resource
    	boolean skip_adler = scale == 65536 && trans == 0 && transparency;
    	int lineBytes = colorPerChar * scaledWidth;
    	
    	for(int chunk = 0; chunk < numChunks; chunk++)
    	{
    		if(chunk == numChunks - 1)
    		{
    			// Only the last block sets the final-block bit; other header bytes stay zero,
    			// marking stored blocks. The last block takes the remainder: 5050 bytes give one
    			// block of 5050.
    			png[index] = 1; // final block
    			chunkEnd = (dataSize - 1) % chunkPx + 1;
    		}
    		index++;
    		png[index++] = (byte)chunkEnd;
    		png[index++] = (byte)(chunkEnd >> 8);
    		
    		// Stored blocks carry LEN and its one's complement NLEN, both little-endian.
    		int chunkOffset = chunkEnd ^ 0xFFFF;
    		
    		png[index++] = (byte)chunkOffset;
    		png[index++] = (byte)(chunkOffset >> 8);

    		// dataSlice counts bytes in this block, one filter byte plus lineBytes per line.
    		// lineStart carries over into the next block.
    		for(int dataSlice = 0; lineStart < scaledHeight && dataSlice < chunkEnd; dataSlice += lineBytes, lineStart++)
    		{
    			dataSlice++;
    			index++; // filter type 0
    			
    			// The output row is flipped first, then mapped back through the scale; at 131072,
    			// output row 7 reads source row 3.
    			int scalePos = flipVert ? scaledHeight - lineStart - 1 : lineStart;
    			if(scale != 65536)
    				scalePos = (scalePos << 16) / scale;
    			scalePos *= width;

    			for(int x = 0; x < scaledWidth; x++)
    			{
    				int origByte = flipHorz ? scaledWidth - x - 1 : x;
    				if(scale != 65536)
    					origByte = (origByte << 16) / scale;
    				
    				// For RGB input, alpha is written as 0xFF; for RGBA, the fourth source byte is
    				// copied.
    				int srcPos = dataStart + (scalePos + origByte) * bytesPerPixel;
    				png[index++] = data[srcPos];
    				if(imageType != -1)
    				{
    					png[index++] = data[++srcPos];
    					png[index++] = data[++srcPos];
    					png[index++] = imageType == 255 ? data[++srcPos] : (byte)-1;
    				}
    			}
    		}
    		
    		if(!skip_adler)
    			adler = adler32(png, index - chunkEnd, chunkEnd, adler);
    	}

    	if(skip_adler)
    	{
    		// Copies the Adler-32 and IDAT CRC from bytes 2 to 9. The last byte leaves index
    		// unadvanced, matching the other branch.
    		for(int i = 2; i < 9; i++)
    			png[index++] = data[i];
    		png[index] = data[9];
    	}
    	else
    	{
    		png[index++] = (byte)(adler>>>24);
    		png[index++] = (byte)(adler>>>16);
    		png[index++] = (byte)(adler>>>8);
    		png[index++] = (byte)adler;

    		// Insert CRC32 of the IDAT chunk
    		int tCrc = crc32(png, crc32Pos, index - crc32Pos);
    		png[index++] = (byte)(tCrc >>> 24);
    		png[index++] = (byte)(tCrc >>> 16);
    		png[index++] = (byte)(tCrc >>> 8);
    		png[index] = (byte)tCrc;
    	}
		
		//Insert IEND Header (static)
		index += 5;
		// From the last CRC byte, skipping five bytes passes the zero IEND length.
		png[index++] = (byte)0x49; //I
		png[index++] = (byte)0x45; //E
		png[index++] = (byte)0x4E; //N
		png[index++] = (byte)0x44; //D
		
		//Insert IEND CRC32 (static)
		png[index++] = (byte)0xAE;
		png[index++] = (byte)0x42;
		png[index++] = (byte)0x60;
		png[index] = (byte)0x82;
		
		return png;
	}
    
	/**
	 * Adler-32 update: s1 is one plus the byte sum and s2 the sum of the running s1 values, both
	 * modulo 65521. Pass 1 to start, or the previous result to continue.
	 */
	private static int adler32( byte[] data, int offset, int length, int adler )
	{
		int s2 = adler >>> 16;
		int s1 = adler & 0xFFFF;
	
		for (int i = 0; i < length; i++)
		{
			s1 = ( s1 + (data[i+offset]&0xFF) ) % 65521;
			s2 = ( s2 + s1 ) % 65521;
		}
		
		return (s2 << 16) + s1;
	}

	private static int[] crcTable;  // Table of CRCs of all 8-bit messages.

	/**
	 * CRC-32 as PNG uses it, with the reflected polynomial and a 256-entry table built on first
	 * use.
	 */
	private static int crc32(byte[] data, int offset, int length)
	{
		// Make the table for a fast CRC.
		if (crcTable == null)
		{
			crcTable = new int[256];
			for (int n = 0; n < 256; n++)
			{
				int c = n;
				for (int k = 0; k < 8; k++)
				{
					if ((c & 1) != 0)
						c = 0xEDB88320 ^ (c >>> 1);
					else
						c = c >>> 1;
					crcTable[n] = c;
				}
			}
		}

		int crc = 0xFFFFFFFF;
		for (int i = 0; i < length; i++)
		{
			// The byte is sign-extended, but the mask keeps only its low 8 bits for the lookup.
			crc = crcTable[(crc ^ data[i+offset]) & 0xFF] ^ (crc >>> 8);
		}
		
		return (crc) ^ 0xFFFFFFFF;
	}
	
	
	/**
	 * Drops decoded images whose use count is zero and marks their slots -1 for reuse. The Vector
	 * keeps its size, so other handles stay valid; slots not yet decoded are not freed.
	 */
	public static void evictUnused()
	{
		int i = images.size();

		while(--i >= 0)
		{
			if(useCounts[i] == 0 && images.elementAt(i) != null)
			{
				images.setElementAt(null, i);
				resourceIds[i] = -1;
			}
		}
	}
	
	// shared scratch buffers; this code is not reentrant
	private static int[] activeEdges = new int[32];
	private static int[] edgeY = new int[32];
	private static int[] edgeEnd = new int[32];
	private static int[] edgeX = new int[32];
	private static int[] edgeStep = new int[32];
	private static int[] yLevels = new int[32];

	/**
	 * Fills the polygon of icount points read as x, y pairs from ioffset, each offset by x and y.
	 * Scanning works band by band between the distinct vertex rows. Edge x values are 16.16 fixed
	 * point that advance by a per-line step, and each pair of sorted active edges bounds one run.
	 */
	public static void fillPolygon(Graphics g, int x, int y, short[] ipoints, int ioffset, int icount)
	{
		int temp_int;
		int start, end;

		// The buffers grow to the point count; n vertices have at most n distinct y values, so
		// yLevels fits.
		if (icount > activeEdges.length) {
			activeEdges = new int[icount];
			edgeY = new int[icount];
			edgeEnd = new int[icount];
			edgeX = new int[icount];
			edgeStep = new int[icount];
			yLevels = new int[icount];
		}

		int ipoints_index = ioffset;
		for (int ii = 0; ii < icount; ii++)
		{
			edgeX[ii] = (ipoints[ipoints_index++] + x) << 16;
			edgeY[ii] = ipoints[ipoints_index++] + y;
		}
		
		// Edge ii runs from point ii to the next point, and the last edge closes back to point 0.
		for (int ii = 0; ii < icount; ii++)
		{
			temp_int = ii+1;
			if (temp_int == icount)
				temp_int = 0;
			edgeEnd[ii] = edgeY[temp_int];
			edgeStep[ii] = edgeX[temp_int];
		}
		int nyLevels = 0;
		for (int ii = 0; ii < icount; ii++)
		{
			int height = edgeEnd[ii] - edgeY[ii];
			// Horizontal edges keep the other x in edgeStep but are never active, since top equals
			// bottom.
			if(height != 0)
			{
				// Edges are stored top-down. An edge from (0,0) to (10,5) gets step (10<<16)/5,
				// two pixels per line.
				if(height < 0)
				{
					int temp = edgeY[ii];
					edgeY[ii] = edgeEnd[ii];
					edgeEnd[ii] = temp;
					temp = edgeX[ii];
					edgeX[ii] = edgeStep[ii];
					edgeStep[ii] = temp;
					height = -height;
				}
				// edgeStep holds the x coordinate of the other end;
				// turn it into the step per line
				edgeStep[ii] -= edgeX[ii];
				edgeStep[ii] /= height;
			}
			
			start = edgeY[ii];
			end = edgeEnd[ii];
			boolean have_start = false;
			boolean have_end = false;
			for(int m = 0; m < nyLevels; m++)
			{
				if(yLevels[m] == start)
					have_start = true;
				if(yLevels[m] == end)
					have_end = true;
			}
			if(!have_start)
				yLevels[nyLevels++] = start;

			if(!have_end)
				yLevels[nyLevels++] = end;
		}
		
		// --- sort y values
		for(int ii = 0; ii < nyLevels; ii++)
		{
			for(int m = ii+1; m < nyLevels; m++)
			{
				if(yLevels[ii] > yLevels[m])
				{
					int temp = yLevels[ii];
					yLevels[ii] = yLevels[m];
					yLevels[m] = temp;
				}
			}
		}

		// An edge is active when its top is at or above the scanline and its bottom is below it.
		int scanY = yLevels[0];
		int ca = 1;
		do
		{
			int nActiveEdges = 0;
			for(int m = icount; --m >= 0;)
			{
				if(edgeY[m] <= scanY && edgeEnd[m] > scanY)
				{
					// add an edge...
					activeEdges[nActiveEdges++] = m;
				}
			}

			// --- sort x values of the active edges
			for(int m = 0; m < nActiveEdges; m++)
			{
				for(int q = m+1; q < nActiveEdges; q++)
				{
					int va = activeEdges[m];
					// Equal x values sort by step, so edges leaving a shared vertex are ordered by
					// slope.
					if( (edgeX[va] > edgeX[activeEdges[q]]) ||
						(edgeX[va] == edgeX[activeEdges[q]] && edgeStep[va] > edgeStep[activeEdges[q]]))
					{
						int temp = activeEdges[q];
						activeEdges[q] = activeEdges[m];
						activeEdges[m] = temp;
					}
				}
			}

			int y2 = yLevels[ca++];
			// The final band gets one extra row so the bottom vertex row is drawn.
			if (ca == nyLevels)
				y2++;

			if (nActiveEdges == 2)
			{
				// quicky
				int v1 = activeEdges[0];
				int v2 = activeEdges[1];

				while (scanY < y2)
				{
					int x1 = edgeX[v1];
					// Adding bit 15 of the fraction rounds to the nearest pixel: 0x28000 gives 3.
					int left = (x1>>16)+((x1&0xFFFF)>>15);
					int x2 = edgeX[v2];
					g.fillRect(left, scanY, (x2>>16)+((x2&0xFFFF)>>15) + 1 - left, 1);
					edgeX[v1] += edgeStep[v1];
					edgeX[v2] += edgeStep[v2];
					scanY++;
				}
			}
			else
			{
				// normal
				while(scanY < y2)
				{
					int prevX = Integer.MIN_VALUE;
					int m = 0;
					while(m < nActiveEdges)
					{
						int v1 = activeEdges[m++];
						int x1 = edgeX[v1];
						x1 = (x1>>16)+((x1&0xFFFF)>>15);
						// A run never starts left of the previous run's end, so runs do not
						// overlap.
						if (x1 < prevX)
							x1 = prevX;

						int v2 = activeEdges[m++];
						int x2 = edgeX[v2];
						x2 = (x2>>16)+((x2&0xFFFF)>>15) + 1;
						prevX = x2;
						
						g.fillRect(x1, scanY, x2 - x1, 1); 

						edgeX[v1] += edgeStep[v1];
						edgeX[v2] += edgeStep[v2];
					}
					scanY++;
				}
			}
		}
		while(ca < nyLevels);
	}
}
