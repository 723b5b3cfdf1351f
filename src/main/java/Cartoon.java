/*
 * Loads a binary animation resource and draws its sequences. load parses the header, frame
 * records, sequences and per-part box lists into parallel short arrays, then turns the frame-id
 * table into an id-to-position lookup that draw relies on. loadImages is optional: it loads one
 * image per frame and replaces the stored sizes, which switches draw from clipping regions out of
 * shared images to drawing whole per-frame images. So load comes first, then loadImages if used,
 * then draw.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Cartoon {

	public static Cartoon load(String fileName) {
		Cartoon res = new Cartoon();
		try {
			// The resource is resolved through String's class, so a name without a leading slash
			// is looked up relative to the java.lang package.
			DataInputStream dis = new DataInputStream(fileName.getClass().getResourceAsStream(fileName));
			// Any other header string means an unknown format, and the method returns null.
			if (dis.readUTF().equals("CartoonEditV1.0.0")) {
			} else {
				dis.close();
				return null;
			}
			
			// One header byte is read and ignored.
			dis.readByte();
			int frameNum = dis.readShort();
			res.frameType = dis.readByte();
			res.frameCount = frameNum;
			res.frameIndex = new short[frameNum];
			// Each frame takes seven shorts: image index, source x and y within that image, width,
			// height, anchor offset x and y.
			res.frameData = new short[7 * frameNum];
			int i = 0, j = 0;
			if (dis.readBoolean()) {	// 是否使用双字节读取帧索引
				while (j < frameNum) {
					res.frameIndex[j] = dis.readShort();
					res.frameData[i] = (short) (dis.readByte() & 0xff);
					res.frameData[i + 1] = dis.readShort();
					res.frameData[i + 2] = dis.readShort();
					res.frameData[i + 3] = dis.readShort();
					res.frameData[i + 4] = dis.readShort();
					// frameType fixes where the anchor comes from: types 0 and 5 read it, 2 sets x
					// to the width, 3 falls through into 4 so both offsets become width and
					// height, and 4 sets only y to the height; other types leave both offsets at
					// 0.
					switch (res.frameType) {
					case 0:
					case 5:
						res.frameData[i + 5] = dis.readShort();	// offset.x
						res.frameData[i + 6] = dis.readShort();	// offset.y
						break;
					case 2:
						res.frameData[i + 5] = res.frameData[i + 3];	// offset.x
						break;
					case 3:
						res.frameData[i + 5] = res.frameData[i + 3];	// offset.x
					case 4:
						res.frameData[i + 6] = res.frameData[i + 4];	// offset.y
						break;
					}
					
					i += 7;
					j++;
				}
			} else {					// 使用单字节读取帧索引
				while (j < frameNum) {
					// Masking keeps one-byte ids unsigned, 0 to 255.
					res.frameIndex[j] = (short) (dis.readByte() & 0xff);
					res.frameData[i] = (short) (dis.readByte() & 0xff);
					res.frameData[i + 1] = dis.readShort();
					res.frameData[i + 2] = dis.readShort();
					res.frameData[i + 3] = dis.readShort();
					res.frameData[i + 4] = dis.readShort();
					
					switch (res.frameType) {
					case 0:
					case 5:
						res.frameData[i + 5] = dis.readShort();	// offset.x
						res.frameData[i + 6] = dis.readShort();	// offset.y
						break;
					case 2:
						res.frameData[i + 5] = res.frameData[i + 3];	// offset.x
						break;
					case 3:
						res.frameData[i + 5] = res.frameData[i + 3];	// offset.x
					case 4:
						res.frameData[i + 6] = res.frameData[i + 4];	// offset.y
						break;
					}
					
					i += 7;
					j++;
				}
			}

			// read sequence number
			short sequenceNum = dis.readShort();
			int fcMin = 0, fcMax = 0, fcCur = 0;
			res.sequences = new short[sequenceNum][];
			// read sequence items
			for (i = 0; i < sequenceNum; i++) {
				// Each sequence is a count of pieces, four shorts per piece: transform code 0 to
				// 7, frame id, and the x, y offset from the draw point.
				short _unitCount = dis.readShort();
				int _itemCount = _unitCount * 4;
				j = 0;
				res.sequences[i] = new short[_itemCount];
				while (j < _itemCount) {
					res.sequences[i][j] = (short) (dis.readByte() & 0xff);
					res.sequences[i][j + 1] = dis.readShort();
					res.sequences[i][j + 2] = dis.readShort();
					res.sequences[i][j + 3] = dis.readShort();
					j += 4;
				}
			}

			// read part data
			short partCount = dis.readShort();
			j = i = 0;
			// Each part holds a list of entries, each with an id, an unsigned flag byte and a list
			// of box lists at four shorts per box.
			res.partIds = new short[partCount][];
			res.partFlags = new short[partCount][];
			res.boxes = new short[partCount][][][];
			for (i = 0; i < partCount; i++) {
				short _itemCount = dis.readShort();
				res.partIds[i] = new short[_itemCount];
				res.partFlags[i] = new short[_itemCount];
				res.boxes[i] = new short[_itemCount][][];
				for (j = 0; j < _itemCount; j++) {
					res.partIds[i][j] = dis.readShort(); // part id
					res.partFlags[i][j] = (short) (dis.readByte() & 0xff);
					short _pointCount = dis.readShort();
					res.boxes[i][j] = new short[_pointCount][];
					for (int k = 0; k < _pointCount; k++) {
						short _boxPointCount = dis.readShort();
						int _boxItemCount = _boxPointCount * 4;
						int h = 0;
						res.boxes[i][j][k] = new short[_boxItemCount];
						while (h < _boxItemCount) {
							res.boxes[i][j][k][h] = dis.readShort();
							res.boxes[i][j][k][h + 1] = dis.readShort();
							res.boxes[i][j][k][h + 2] = dis.readShort();
							res.boxes[i][j][k][h + 3] = dis.readShort();
							h += 4;
						}
					}
				}
			}

			dis.close();
			// frameIds keeps the file id at each position for image file names; frameIndex becomes
			// the reverse, id to position, for lookups in draw.
			res.frameIds = res.frameIndex;
			res.frameIndex = invertIndex(res.frameIndex);
			System.gc();
			return res;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds an array sized largest id plus one where res[id] is the position of that id; ids
	 * absent from the table map to 0 and for duplicates the later position wins. Example: {4, 1,
	 * 7} gives length 8 with res[4]=0, res[1]=1, res[7]=2.
	 */
	private static short[] invertIndex(short[] idx) {
		// find max frame index
		short max = 0;
		for (int i = idx.length - 1; i >= 0; i--) {
			if (idx[i] > max) {
				max = idx[i];
			}
		}
		short[] res = new short[max + 1];
		for (short i = 0; i < idx.length; i++) {
			res[idx[i]] = i;
		}
		return res;
	}

	
	/**
	 * Loads f-<id>.png for each frame in file order, so images[i] matches frame position i, then
	 * overwrites each frame's width and height with the image size so the flip offsets in draw use
	 * real dimensions; imagesLoaded makes draw index images by frame position.
	 */
	public static Image[] loadImages(Cartoon c, final String path) {
		String[] names = new String[c.frameCount];
		for (int i = 0; i < c.frameCount; i++) {
			names[i] = new StringBuffer().append("f-").append(c.frameIds[i]).append(".png").toString();
		}
		Image[] images = GraphicsUtil.loadImages(path, names);
		for (int i = 0; i < c.frameCount; i++) {
			c.frameData[i * 7 + 3] = (short)images[i].getWidth();
			c.frameData[i * 7 + 4] = (short)images[i].getHeight();
		}
		c.imagesLoaded = true;
		return images;
	}

	/**
	 * Draws each piece of one sequence at (x, y); the mirror flags flip the whole sequence, both
	 * each piece's image and its placement.
	 */
	public static void draw(Graphics g, Image[] images, Cartoon cartoon, int seqIdx, int x, int y,
			boolean mirrorX, boolean mirrorY) {
		short[] seq = cartoon.sequences[seqIdx];
		int srcX, srcY;
		int transform = 0;
		int base, frameIdx, srcIdx;
		short srcW, srcH;
		int offX, offY;
		final int len = seq.length;
		for (int i = 0; i < len; i += 4) {
			frameIdx = seq[i];
			base = seq[i + 1];
			srcIdx = cartoon.frameIndex[base];
			srcW = cartoon.frameData[srcIdx * 7 + 3];
			srcH = cartoon.frameData[srcIdx * 7 + 4];
			offX = cartoon.frameData[srcIdx * 7 + 5];
			offY = cartoon.frameData[srcIdx * 7 + 6];
			// Bit 0 of the transform code is the horizontal flip and bit 1 the vertical, so XOR
			// toggles them; code 0 becomes 1 under mirrorX.
			if (mirrorX) {
				frameIdx = frameIdx ^ 1;
			}
			if (mirrorY) {
				frameIdx = frameIdx ^ 2;
			}
			// Each case moves the anchor to where it lands in the transformed image; width 20 with
			// offX 5 under a horizontal flip gives 20 - 5 - 1 = 14. Rotations swap the roles of
			// width and height.
			switch (frameIdx) {
			case 0:
				transform = 0;
				break;
			case 1:
				offX = srcW - offX - 1;
				transform = GraphicsUtil.transformFlipH;
				break;
			case 2:
				offY = srcH - offY - 1;
				transform = GraphicsUtil.transformFlipV;
				break;
			case 3:
				offX = srcW - offX - 1;
				offY = srcH - offY - 1;
				transform = GraphicsUtil.transformRot180;
				break;
			case 4:
				int temp = offX;
				offX = srcH - offY - 1;
				offY = temp;
				transform = GraphicsUtil.transformRot270;
				break;
			case 5:
				temp = offX;
				offX = offY;
				offY = temp;
				transform = GraphicsUtil.transformFlipVRot90;
				break;
			case 6:
				temp = offX;
				offX = srcH - offY - 1;
				offY = srcW - temp - 1;
				transform = GraphicsUtil.transformFlipHRot90;
				break;
			case 7:
				temp = offX;
				offX = offY;
				offY = srcW - temp - 1;
				transform = GraphicsUtil.transformRot90;
			}
			// Mirroring negates the piece's offset from the draw point, then the anchor is
			// subtracted to get the top-left corner.
			srcX = mirrorX ? (x - seq[i + 2] - offX) : (x + seq[i + 2] - offX);
			srcY = mirrorY ? (y - seq[i + 3] - offY) : (y + seq[i + 3] - offY);
			if (cartoon.imagesLoaded) {
				GraphicsUtil.drawImageAt(g, images[srcIdx], srcX, srcY, Graphics.TOP | Graphics.LEFT, transform);
			} else {
				// Without per-frame images, the frame's region at its source x, y is clipped out
				// of the shared image chosen by the frame's first field.
				GraphicsUtil.drawImageClipped(g, images[cartoon.frameData[srcIdx * 7]], cartoon.frameData[srcIdx * 7 + 1], cartoon.frameData[srcIdx * 7 + 2], srcW, srcH, srcX,
						srcY, transform);
			}
		}
	}

	/**
	 * Counts boxes at four shorts each; an index outside the arrays or a null entry throws, which
	 * is caught and returns 0.
	 */
	public static int getBoxCount(Cartoon cartoon, int partId, int extIdx, int seqIdx) {
		try {
			return cartoon.boxes[partId][extIdx][seqIdx].length / 4;
		} catch (Exception ex) {
			return 0;
		}
	}

	private boolean imagesLoaded;
	private int frameCount;
	private short[] frameData;
	private byte frameType;
	private short[] frameIndex;
	private short[] frameIds;

	private short[][] sequences;

	public short[][] partIds;
	public short[][] partFlags;
	public short[][][][] boxes;
}
