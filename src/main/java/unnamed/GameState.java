/*
 * Holds the game's shared state and runs a small object system stored in one short array, heap.
 * Each object is a record of consecutive shorts: words 0 to 3 hold its bounds as left, top, right
 * and bottom, and word 4 is a status word. In that word the low 13 bits select a type, and bits
 * 0x8000, 0x4000 and 0x2000 mean alive, needs a full redraw and hidden. A record's length is not
 * kept in the record but in heap at the index equal to its type; allocate fills it in, and both
 * list walkers read it to step to the next record. updateScreen runs the current screen's state
 * machine and, for some screens, updateObjects, whose per-type updates grow clipBounds through
 * expandClip; drawObjectList walks the same records and draws those flagged for full redraw or
 * overlapping that area. Container types keep a child count in word 5 and a child address in word
 * 6 and are drawn by recursing with basePtr and objectCount swapped, so every walker must restore
 * both shared fields.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class contains game parameters and other values needed for the game.
 */
public class GameState extends Util {
	
	//====================================================================
	//==== GAME DATA
	//====================================================================
	private static int spareCounter;
	
	/** Clipping extents */
	public static short[] clipBounds = new short[4];
	
	/**
	 * Byte table read by type 39 records at heap[69] plus three bytes per entry; setSection makes
	 * it the same array as curBytes.
	 */
	public static byte[] countTable;
	
	/** Object heap (shorts). */
	public static short[] heap;
	
	public static short[] tempBuffer;
	
	/** Address of the current object */
	public static short basePtr;
	
	/** Number of objects */
	public static int objectCount;
	
	/** Game mode */
	public static byte gameMode;
	
	/** Current game screen */
	public static byte screenId;
	
	/** Selection passed to the screen once a transition completes */
	public static byte savedSelection;
	
	public static boolean isRunning = true;
	
	/**
	 * Heap addresses of object records. buildResultScreen sets the title, menu, panel, points and
	 * result handles, while cursorHandle is only read here; updateScreen shows and hides these
	 * records by address.
	 */
	public static short titleHandle;
	public static short menuHandle;
	public static short panelHandle;
	public static short cursorHandle;
	public static short pointsHandle;
	public static short resultHandle;
	
	/**
	 * progress, trackPos and moveDist advance together in type 1 updates, in hundredths of the
	 * shown value, so progress / 100 is what the label displays; trackPos and baseX are handed to
	 * SceneBuilder.setBounds for the result record.
	 */
	public static int progress, baseX;
	/**
	 * timer is a shared countdown that several states lower by GameMain.frameTime until it goes
	 * negative, and its bit 8 also drives the marker blink of type 23 records; subState is the
	 * current step of screens 0 and 2 in updateScreen.
	 */
	public static int trackPos, moveDist, cacheTick, subState, timer;
	public static int spawnIndex;
	
	/**
	 * 76800 ints is 240 by 320, one per screen pixel. The array is reused as scratch by
	 * drawVignette, shadeSprites and the type 37 and 44 drawRGB calls, so its contents do not
	 * survive between those uses.
	 */
	public static int[] pixels = new int[76800];
	
	/**
	 * A 240 by 320 mutable image created at class load; type 0 records draw it, shadeSprites reads
	 * pixels back from it, and the alias fields below refer to this same image and Graphics.
	 */
	public static Image offscreenImage = Image.createImage(240, 320);
	public static Graphics offscreenGraphics = offscreenImage.getGraphics();
	
	/**
	 * While set, updateScreen first steps Sequencer, and it starts the selected screen only once
	 * Sequencer.running turns false.
	 */
	public static boolean transitionPending;
	
	/** Other names of heap and countTable; setSection assigns them all together. */
	public static short[] curShorts, vars, shorts, stats, objects, HEAP, stack, data;
	/**
	 * curBytes must hold the byte array before setSection runs, because setSection copies its
	 * reference into countTable, bytes and dataBytes.
	 */
	public static byte[] curBytes, bytes, dataBytes;
	/**
	 * Each alias starts out as offscreenGraphics, so drawing through any of them draws into
	 * offscreenImage.
	 */
	public static Graphics backdropGraphics = offscreenGraphics, backBuffer = offscreenGraphics,
			offscreen = offscreenGraphics, canvas = offscreenGraphics, screenImage = offscreenGraphics;
	public static Image backdrop = offscreenImage, snapshot = offscreenImage;
	/**
	 * Both names refer to pixels itself, so writes through them change what the drawRGB calls in
	 * this class show.
	 */
	public static int[] pixelBuffer = pixels, scanline = pixels;
	
	/** The particle table (EffectFactory.table). */
	public static short[] shortTable;
	/** Write index of the inline section loaders. */
	public static short shortPos;
	public static int recordOffset;
	/** The calendar's and the two-player screen's own state. */
	public static int state;
	/** Operands for the tutorial wait command (Sequencer cmd 1). */
	public static int valueA, valueB;
	public static boolean seekable = true;
	
	/** Selects a data section: curBytes must be set first. */
	public static void setSection(short[] s) {
		// Chained assignment stores one reference in all eight fields, so a write through any
		// alias is seen through heap; the array s is not copied.
		heap = curShorts = vars = shorts = stats = objects = HEAP = stack = data = s;
		countTable = bytes = dataBytes = curBytes;
	}
	
	//====================================================================
	//==== METHODS : Object Manager
	//====================================================================
	public static void touch(int value) {
		spareCounter = spareCounter;
	}
	
	/* Draw the object list. */
	public static void drawObjectList() {
		// clipBounds holds left, top, right and bottom. A record is drawn clipped to this area
		// when its bounds overlap it: a record spanning x 10 to 50 and an area from 40 to 100
		// overlap because 100 >= 10 and 40 <= 50. When the area is empty, width or height is not
		// positive, and then only records flagged for full redraw are drawn.
		int width = clipBounds[2] - clipBounds[0];
		int height = clipBounds[3] - clipBounds[1];
		// basePtr is the cursor drawObject reads the current record through. It steps by the
		// unsigned length stored at heap[type], so every record of one type must share that
		// length, and it is put back at the end so callers and nested lists see it unchanged.
		short start = basePtr;
		
		// For each object
		for (int i = 0; i < objectCount; i++) {
			short status;
			// Hidden records are not drawn but are still stepped over.
			if (((status = heap[basePtr + 4]) & 0x2000) == 0) { // is not blanked
				// A full-redraw record is drawn with the whole screen as clip and its flag is then
				// cleared, so it is drawn fully once per request; an update that sets 0x4000 again
				// asks for another.
				if ((status & 0x4000) != 0) { // requires full redraw
					Util.graphics.setClip(0, 0, 240, 320);
					drawObject(status);
					heap[basePtr + 4] &= ~0x4000;
				} else if (width > 0 && height > 0
						&& clipBounds[2] >= heap[basePtr]
						&& clipBounds[0] <= heap[basePtr + 2]
						&& clipBounds[3] >= heap[basePtr + 1]
						&& clipBounds[1] <= heap[basePtr + 3]) {
					// Object intersects the clip area
					Util.graphics.setClip(clipBounds[0], clipBounds[1], width, height);
					drawObject(status);
				}
			}
			
			// Next object
			basePtr += heap[status & 0x1fff] & 0xffff;
		}
		
		// Restore object list.
		basePtr = start;
	}
	
	public static void updateObjects() {
		// Saved and restored as in drawObjectList, so the walk leaves basePtr where it began.
		short start = basePtr;
		
		// For each object
		for (int i = 0; i < objectCount; i++) {
			// An exception from one record is caught so the remaining iterations still run.
			try {
				short status;
				// Only records that are alive and not hidden are updated; the 0x8000 test works on
				// the sign bit of the short status.
				if (((status = heap[basePtr + 4]) & 0x8000) != 0
						&& (status & 0x2000) == 0) {
					updateObject(status);
				}
				// Same unsigned step through the per-type length table as in drawObjectList.
				basePtr += heap[status & 0x1fff] & 0xffff;
			} catch (Exception ex) {
			}
		}
		
		// Restore object list.
		basePtr = start;
	}
	
	
	//====================================================================
	//==== METHODS : Rendering
	//====================================================================
	/** Render a specific object. */
	public static void drawObject(int type) {
		// The flags are masked off; types with no case here draw nothing.
		switch (type & 0x1fff) {
		case 0: {
			int transform = 3;
			// Word 5 chooses how the full-screen offscreen image is shown: 0 copies it directly, 1
			// passes transform 2, 2 passes transform 1 and any other value passes 3 to
			// drawImageRegion.
			switch (heap[basePtr + 5]) {
			case 0:
				// Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image's top-left corner sits
				// at 0, 0.
				Util.graphics.drawImage(offscreenImage, 0, 0, 20);
				return;
			case 1:
				transform = 2;
				break;
			case 2:
				transform = 1;
				break;
			default:
				break;
			}
			drawImageRegion(offscreenImage, 0, 0, 240, 320, transform, 0, 0, 20);
			return;
		}
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 14:
		case 15:
		case 24: {
			// Draw the nested object list
			short savedPtr = basePtr;
			int savedCount = objectCount;
			// Container types keep their child count in word 5 and their first child's address in
			// word 6. The children are drawn with the same clipBounds, and then basePtr and
			// objectCount are restored for the outer walk.
			objectCount = heap[basePtr + 5];
			basePtr = heap[basePtr + 6];
			drawObjectList();
			objectCount = savedCount;
			basePtr = savedPtr;
			return;
		}
		case 11:
			// Draws layer 12, frame 63, at the position in words 20 and 21, which the type 11
			// update moves along its curve.
			Background.drawLayer(12, 63, heap[basePtr + 20], heap[basePtr + 21]);
			return;
			
		case 12:
			// Word 8 is the sprite id, and words 10 and 11 the position passed to moveSpriteTo
			// together with the record address.
			moveSpriteTo(heap[basePtr + 8], basePtr, heap[basePtr + 10], heap[basePtr + 11]);
			return;
			
		case 13: {
			// Draw the particles of this group
			short group = heap[basePtr + 5];
			// Particles live in EffectFactory.slots as 10-short slots between first and end,
			// counted from offset. A slot whose word 0 is -1 is free and word 2 names its group;
			// only slots of this record's group in word 5 are drawn.
			if (EffectFactory.count != 0) {
				for (int slot = EffectFactory.first; slot < EffectFactory.end; slot += 10) {
					if (EffectFactory.slots[EffectFactory.offset + slot] != -1
							&& EffectFactory.slots[EffectFactory.offset + slot + 2] == group) {
						int index = EffectFactory.offset + slot;
						short spriteId;
						short frame = Background.mapPoint(spriteId = EffectFactory.slots[index + 7],
								EffectFactory.slots[index + 8], EffectFactory.slots[index + 9]);
						// Slot words 3 and 4 hold x and y with 6 fractional bits, so shifting by 6
						// gives pixels: an x of 6400 draws at pixel 100.
						Background.drawLayer(spriteId, frame,
								EffectFactory.slots[index + 3] >> 6, EffectFactory.slots[index + 4] >> 6);
					}
				}
			}
			return;
		}
		case 16:
			SpriteLayout.drawSprite();
			return;
			
		case 17: {
			TextRenderer.setMode(heap[basePtr + 5]);
			// The value in word 6 is drawn starting at the left edge plus the offset measureTime
			// returns for it.
			int offset = TextRenderer.measureTime(heap[basePtr + 6]);
			TextRenderer.drawTime(heap[basePtr + 6], heap[basePtr] + offset, heap[basePtr + 1], 8);
			return;
		}
		case 18:
			TextRenderer.setMode(heap[basePtr + 5]);
			TextRenderer.drawChar((char) heap[basePtr + 6], heap[basePtr], heap[basePtr + 1]);
			return;
			
		case 19:
			// Draw number text
			TextRenderer.setMode(heap[basePtr + 5]);
			TextRenderer.drawInt(heap[basePtr + 6], heap[basePtr + 7], heap[basePtr + 8], heap[basePtr + 9]);
			return;
			
		case 20:
			// While word 15 (time left) is positive and word 14 (total) is not -1, only the part
			// of the text revealed so far is drawn; otherwise the record draws as a plain sprite.
			if (heap[basePtr + 15] > 0 && heap[basePtr + 14] != -1) {
				short textId;
				// A text id of -32768 marks no text, and then nothing is drawn.
				if ((textId = heap[basePtr + 12]) != -32768) {
					short total = heap[basePtr + 14];
					short remaining = heap[basePtr + 15];
					short x = heap[basePtr + 6];
					short y = heap[basePtr + 7];
					short width = heap[basePtr + 8];
					short height = heap[basePtr + 9];
					
					// Width of the text revealed so far
					int visibleWidth = heap[basePtr] + (total - remaining) * (heap[basePtr + 2] - heap[basePtr]) / total - x;
					
					// The revealed width grows with elapsed time: with left 20, right 220, x 20,
					// total 1000 and remaining 250 it is 20 + 750 * 200 / 1000 - 20 = 150 pixels.
					// The clip becomes that box intersected with the current clip.
					Util.intersectRect(Util.setRectFrom(rectB, x, y, visibleWidth, height),
							Util.setRectFrom(rectA, Util.graphics.getClipX(),
									Util.graphics.getClipY(),
									Util.graphics.getClipWidth(),
									Util.graphics.getClipHeight()));
					// intersectRect leaves the overlap in rectB as left, top, right and bottom,
					// which setClip turns back into a width and height.
					Util.graphics.setClip(rectB[0], rectB[1], rectB[2] - rectB[0], rectB[3] - rectB[1]);
					
					TextRenderer.setMode(heap[basePtr + 5]);
					TextRenderer.drawAligned(textId, x, y, width, heap[basePtr + 11], heap[basePtr + 10]);
					// break leaves the switch, which ends the method just as return does.
					break;
				}
			} else {
				SpriteLayout.drawSprite();
			}
			return;
			
		case 21: {
			short textId;
			// Word 10 is the horizontal scroll offset that the type 21 update moves; a text id of
			// -32768 draws nothing.
			if ((textId = heap[basePtr + 12]) != -32768) {
				short x = heap[basePtr + 6];
				short y = heap[basePtr + 7];
				short width = heap[basePtr + 8];
				short height = heap[basePtr + 9];
				short scroll = heap[basePtr + 10];
				Util.intersectRect(Util.setRectFrom(rectB, x, y, width, height),
						Util.setRectFrom(rectA, Util.graphics.getClipX(),
								Util.graphics.getClipY(),
								Util.graphics.getClipWidth(),
								Util.graphics.getClipHeight()));
				Util.graphics.setClip(rectB[0], rectB[1], rectB[2] - rectB[0], rectB[3] - rectB[1]);
				
				// Draw text
				TextRenderer.setMode(heap[basePtr + 5]);
				TextRenderer.drawText(textId, x + scroll, y, 4);
			}
			return;
		}
		case 22: {
			short x = heap[basePtr + 20];
			short y = heap[basePtr + 21];
			Background.drawLayer(heap[basePtr + 22], heap[basePtr + 23], x, y);
			moveSpriteTo(7, basePtr + 24, x, y);
			return;
		}
		case 23: {
			// Draw progress bar
			short x = heap[basePtr];
			short y = heap[basePtr + 1];
			int width = heap[basePtr + 2] - x;
			int height = heap[basePtr + 3] - y;
			short level = heap[basePtr + 7];
			// Word 7 is a level on a 0 to 6000 scale where each 1000 hides 21 pixels from the top
			// of the bar: level 2500 gives 2 * 21 + 500 * 21 / 1000 = 52 hidden pixels.
			int hidden = level / 1000 * 21 + level % 1000 * 21 / 1000;
			Util.graphics.setClip(x, y + hidden, width, height - hidden);
			
			// Draws a bar 3 pixels wide with a 1-pixel line down its middle; the clip set above
			// leaves only its lower part visible.
			Util.graphics.setColor(1941784);
			Util.graphics.fillRect(x, y, 3, height);
			Util.graphics.setColor(7208813);
			Util.graphics.fillRect(x + 1, y, 1, height);
			
			// Mode 2 always shows the marker, mode 1 blinks it
			short mode;
			// Mode 2 shows the fill, mode 1 shows it while bit 8 of timer is clear, so it blinks
			// as timer moves by 256, and any other mode shows none. The fill covers word 9 *
			// height / 6000 pixels: 3000 with height 125 gives 62.
			if ((mode = heap[basePtr + 10]) == 2 || mode == 1 && (timer >> 8 & 1) == 0) {
				int fill = heap[basePtr + 9] * height / 6000;
				Util.graphics.setColor(14620679);
				Util.graphics.fillRect(x, y, 3, fill);
				Util.graphics.setColor(16346113);
				Util.graphics.fillRect(x + 1, y, 1, fill);
			}
			return;
		}
		case 25: {
			short text;
			if ((text = heap[basePtr + 5]) != -32768) {
				short x = heap[basePtr];
				short y = heap[basePtr + 1];
				int width = heap[basePtr + 2] - x;
				int height = heap[basePtr + 3] - y;
				TextRenderer.setMode(2);
				
				// Bits 0 and 1 of word 6 pick the layout. With both set the text slides back and
				// forth; with only bit 1 set, text 145 is drawn at the right end and the main text
				// is clipped before it; without bit 1 the text is drawn clipped to the bounds.
				int horizontal = (heap[basePtr + 6] & 1) != 0 ? 1 : 0;
				int vertical = (heap[basePtr + 6] & 2) != 0 ? 1 : 0;
				
				// Restrict clip to just the scroll area
				Util.intersectRect(Util.setRectFrom(rectB, x, y, width, height),
						Util.setRectFrom(rectA, Util.graphics.getClipX(),
								Util.graphics.getClipY(),
								Util.graphics.getClipWidth(),
								Util.graphics.getClipHeight()));
				int textX = x;
				if (vertical != 0) {
					short offset = heap[basePtr + 7];
					if (horizontal != 0) {
						// Scroll back and forth across the text width
						int textWidth;
						// The slide follows a triangle wave. The period is twice the overflow plus
						// 20, the phase is word 7 modulo it, and the shift is the nearer distance
						// to either end minus 10, clamped between 0 and overflow plus 4, so the
						// text rests briefly at each end. For text 200 wide in 100 pixels the
						// period is 240: phase 50 shifts by 40, and phase 120 gives 110, clamped
						// to 104.
						int period = (textWidth = TextRenderer.measureInt(text)) - width + 20 << 1;
						int phase = offset % period;
						textX -= Math.min(Math.max(Math.min(phase, period - phase) - 10, 0), textWidth - width + 4);
					} else {
						// Space left of text 145. After drawing that text, the clip is narrowed to
						// this space so the main text stops short of it.
						int available = width - TextRenderer.measureInt(145);
						TextRenderer.drawText(145, x + available, y, 4);
						Util.intersectRect(rectB, Util.setRectFrom(rectA, x, y, available, height));
					}
				}
				Util.graphics.setClip(rectB[0], rectB[1], rectB[2] - rectB[0], rectB[3] - rectB[1]);
				TextRenderer.drawText(text, textX, y, 4);
			}
			// Same effect as return.
			break;
		}
		case 26:
			moveSpriteTo(1, basePtr, heap[basePtr + 8], heap[basePtr + 9]);
			return;
			
		case 27:
			moveSpriteTo(1, basePtr, heap[basePtr + 8], heap[basePtr + 9]);
			
			// Draw the link to the selected piece
			if (EffectPool.lastIndex != -32768) {
				// While a piece is selected, a line is drawn from it to this cursor; the call
				// passes 32 while the blink counter in word 16 is positive and even, and 30
				// otherwise.
				short blink = heap[basePtr + 16];
				LevelScene.drawLine(heap[EffectPool.lastIndex + 8], heap[EffectPool.lastIndex + 9],
						heap[basePtr + 8], heap[basePtr + 9],
						blink > 0 && (blink & 1) == 0 ? 32 : 30, 6);
			}
			return;
			
		case 28:
			// Only link states 1 and 2 are drawn. Words 6 and 7 are the addresses of the two end
			// records, whose words 8 and 9 give their positions.
			if (heap[basePtr + 5] == 1 || heap[basePtr + 5] == 2) {
				short from = heap[basePtr + 6];
				short to = heap[basePtr + 7];
				short x1 = heap[from + 8];
				short y1 = heap[from + 9];
				short x2 = heap[to + 8];
				short y2 = heap[to + 9];
				// Five strokes, one centred and four offset by one pixel, widen the line to about
				// three pixels.
				Util.graphics.setColor(65535);
				
				// Draw a thick line
				Util.graphics.drawLine(x1, y1, x2, y2);
				Util.graphics.drawLine(x1 + 1, y1, x2 + 1, y2);
				Util.graphics.drawLine(x1 - 1, y1, x2 - 1, y2);
				Util.graphics.drawLine(x1, y1 + 1, x2, y2 + 1);
				Util.graphics.drawLine(x1, y1 - 1, x2, y2 - 1);
			}
			return;
			
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
			CharmsScene.dispatchOne(type);
			return;
			
		case 34:
		case 35:
		case 36:
			CreatureScene.drawObject(type);
			return;
			
		case 37: {
			// pixels is read as an image 10 pixels wider and taller than the help screen area,
			// with that width as scan length, and drawn with alpha at the help screen offset.
			int scanLength = HelpScreen.width + 10;
			int rows = HelpScreen.height + 10;
			Util.graphics.drawRGB(pixels, 0, scanLength, HelpScreen.offsetX, HelpScreen.offsetY, scanLength, rows, true);
			return;
		}
		// The column marker appears only when word 11 equals word 7.
		case 38: {
			// Draw the column marker
			if (heap[basePtr + 11] == heap[basePtr + 7]) {
				Background.drawLayer(7, 35, heap[basePtr + 5], heap[basePtr + 6] - 5);
			}
			// Word 12 may exceed 9; the shown digit is its last decimal place, so 47 shows 7.
			int digit = heap[basePtr + 12] % 10;
			Background.drawLayer(3, heap[basePtr + 14], heap[basePtr + 5], heap[basePtr + 6]);
			
			// Draw the marker for the digit
			TextRenderer.setMode(1);
			Background.drawLayer(7, 33, heap[basePtr + 5] - 2, heap[basePtr + 15]);
			TextRenderer.drawInt(digit, heap[basePtr + 5] - 5, heap[basePtr + 15] - 8, 4);
			return;
		}
		case 39:
			// Draws rows from word 8 up to 2. Each row's byte is read from countTable at heap[69]
			// + entry * 3 + row, so each entry holds three rows.
			for (int row = heap[basePtr + 8]; row < 3; row++) {
				short markerEntry = heap[basePtr + 5];
				byte count = countTable[heap[69] + markerEntry * 3 + row];
				int sprite = 2;
				// Positive counts use frame 1, and zero or negative counts use frame 2; the
				// magnitude is how many marks are drawn.
				if (count > 0) {
					sprite = 1;
				}
				int markCount;
				// Marks are 7 pixels apart and centred on word 6, with rows 9 pixels apart: a
				// count of -3 gives three frame 2 marks at offsets -10, -3 and 4.
				int halfWidth = (markCount = Math.abs(count)) * 7 >> 1;
				for (int mark = 0; mark < markCount; mark++) {
					Background.drawLayer(3, sprite,
							heap[basePtr + 6] + mark * 7 - halfWidth, heap[basePtr + 7] + row * 9);
				}
			}
			return;
			
		case 40: {
			int x = heap[basePtr + 12];
			int y = heap[basePtr + 13];
			short phase;
			// In phases 0 and 1 the position is in whole pixels and an extra layer 7 frame from
			// word 7 is drawn. In phase 2 the update has stored the position with 6 fractional
			// bits, so it is shifted back. In other phases the words are used as they are.
			if ((phase = heap[basePtr + 15]) != 0 && phase != 1) {
				if (phase == 2) {
					// Position is stored in fixed point
					x >>= 6;
					y >>= 6;
				}
			} else {
				Background.drawLayer(7, heap[basePtr + 7], x, y);
			}
			Background.drawLayer(6, heap[basePtr + 6], x, y);
			return;
		}
		case 41:
			TransfigurationScene.drawPiece(basePtr, false);
			return;
			
		case 42:
			TransfigurationScene.drawSelectedPiece();
			return;
			
		case 44:
			// Centres the buffer on ImageBuffer's centre by subtracting half its width and height.
			Util.graphics.drawRGB(pixels, 0, ImageBuffer.width,
					ImageBuffer.centerX - (ImageBuffer.width >> 1),
					ImageBuffer.centerY - (ImageBuffer.height >> 1),
					ImageBuffer.width, ImageBuffer.height, true);
			return;
			
		default:
			break;
		}
	}
	
	
	//====================================================================
	//==== METHODS : Object Updating
	//====================================================================
	/** Update a specific object. */
	public static void updateObject(int type) {
		// Labelled so that nested switches can end the whole dispatch with break dispatch.
		dispatch: switch (type & 0x1fff) {
		case 1: {
			// Word 13 is a status word: its low 4 bits count frames, 0x10 pauses the count-up,
			// 0x20 runs a blink and 0x40 stops all movement. amount and threshold are words 12 and
			// 11 scaled to hundredths, the units that moveDist, progress and trackPos use.
			int status = heap[basePtr + 13];
			int amount = heap[basePtr + 12] * 100;
			int threshold = heap[basePtr + 11] * 100;
			int label = basePtr + 26;
			// The frame counter wraps within 0 to 15, so 15 becomes 0.
			int frame = (status & 0xf) + 1 & 0xf;
			
			// During the blink, the children at words 33 and 40 are shown while bit 2 of the frame
			// is clear and hidden while it is set, so they flip every 4 frames. At frame 15 the
			// blink ends and the label at word 26 is shown again.
			if ((status & 0x20) != 0) {
				// Blink effect
				if (((status = status & ~0xf | frame) & 4) == 0) {
					enableRedraw(basePtr + 33);
					enableRedraw(basePtr + 40);
				} else {
					disable(basePtr + 33);
					disable(basePtr + 40);
				}
				if (frame == 15) {
					status &= ~0x20;
					enableRedraw(label);
				}
				if ((status & 0x40) == 0) {
					// The step is capped so that moveDist never passes amount: with amount 500,
					// moveDist 450 and frameTime 80 the step is 50.
					int step = Math.min(GameMain.frameTime, amount - moveDist);
					moveDist += step;
					progress += step;
					trackPos += step;
				}
			} else if ((status & 0x40) == 0) {
				boolean paused = (status & 0x10) != 0;
				int step = 0;
				if (!paused) {
					step = Math.min(GameMain.frameTime, amount - moveDist);
					moveDist += step;
					progress += step;
					trackPos += step;
					
					// Target reached: pause
					if (moveDist == amount) {
						// On reaching amount the count-up pauses and the frame bits are cleared;
						// frame is reset too, so the later write of frame cannot undo that.
						status = status & ~0xf | 0x10;
						GameMain.worldView.playSound(10, false);
						frame = 0;
					}
					// The label is updated with progress in whole units, passing its own words 2
					// and 1 back as its position.
					SpriteLayout.setLabel(label, progress / 100, heap[label + 2], heap[label + 1]);
				}
				
				// Past the threshold, sound 9 plays only on the update that crossed it, found by
				// checking that the value before this step was not above it; after that the label
				// blinks on bit 1 of the frame.
				if (moveDist > threshold) {
					if (moveDist - step <= threshold) {
						GameMain.worldView.playSound(9, false);
					}
					if (((status = status & ~0xf | frame) & 2) == 0) {
						enableRedraw(label);
					} else {
						disable(label);
					}
					// Once a pause has run to frame 15, the pause ends, the label is shown and
					// this record hides itself.
					if (paused && frame == 15) {
						status &= ~0x10;
						enableRedraw(label);
						disable(basePtr);
					}
				}
			}
			
			// Slots are refreshed only while movement is not stopped; the status is then written
			// back, and the children are updated on every call.
			if ((status & 0x40) == 0) {
				SceneBuilder.refreshSlots(basePtr);
			}
			heap[basePtr + 13] = (short) status;
			SceneBuilder.updateChildren();
			return;
		}
		case 2:
		case 6:
		case 8:
		case 9:
		case 10:
			SceneBuilder.updateChildren();
			return;
			
		case 4: {
			short display = (short) (basePtr + 43);
			// Shown seconds round up: a timer of 1001 gives 2, 1000 gives 1 and 0 gives 0, so the
			// display changes only when a whole second is crossed.
			short seconds = (short) ((timer + 999) / 1000);
			// The display child at word 43 is changed only when its value in word 6 differs, and
			// its old area is merged first unless it is hidden.
			if (heap[display + 6] != seconds) {
				if ((heap[display + 4] & 0x2000) == 0) {
					expandClip(display);
				}
				SpriteLayout.setAlignment(display, seconds, 1);
			}
			SceneBuilder.updateChildren();
			return;
		}
		case 5: {
			SceneBuilder.updateChildren();
			
			// Scroll up
			if (Input.isDown(1028) && heap[basePtr + 47 + 13] != 0) {
				// The child at word 47 holds the scroll offset in its word 13 and the visible
				// height in its word 9; word 8 is the scroll step. Scrolling up is allowed while
				// the offset is not 0.
				heap[basePtr + 47 + 13] -= heap[basePtr + 8];
				expandClip(basePtr);
			}
			
			// Scroll down
			if (Input.isDown(4352) && heap[basePtr + 7] - heap[basePtr + 47 + 13] > heap[basePtr + 47 + 9]) {
				// Scrolling down is allowed while word 7 minus the offset is still larger than the
				// visible height.
				heap[basePtr + 47 + 13] += heap[basePtr + 8];
				expandClip(basePtr);
			}
			
			// Update up arrow
			short upFrame = heap[basePtr + 61 + 6];
			// The arrow children at words 61 and 73 switch frames according to whether scrolling
			// that way is possible; the area is merged only when a frame actually changed.
			if (heap[basePtr + 47 + 13] != 0) {
				heap[basePtr + 61 + 6] = 75;
			} else {
				heap[basePtr + 61 + 6] = 73;
			}
			if (upFrame != heap[basePtr + 61 + 6]) {
				expandClip(basePtr);
			}
			
			// Update down arrow
			short downFrame = heap[basePtr + 73 + 6];
			if (heap[basePtr + 7] - heap[basePtr + 47 + 13] > heap[basePtr + 47 + 9]) {
				heap[basePtr + 73 + 6] = 76;
			} else {
				heap[basePtr + 73 + 6] = 74;
			}
			if (downFrame != heap[basePtr + 73 + 6]) {
				expandClip(basePtr);
			}
			return;
		}
		case 11:
			// Words 27 and 28 are the key masks for the next and previous page. Word 26 is the
			// page count, word 23 the current page, word 24 the first item's address and word 25
			// the item stride.
			if (Input.isDown(heap[basePtr + 27] | heap[basePtr + 28])) {
				short pageCount = heap[basePtr + 26];
				// Adding pageCount before the modulo keeps the result non-negative: with 4 pages,
				// moving back from page 0 gives (0 - 1 + 4) % 4 = 3.
				int newPage = (heap[basePtr + 23] + (Input.isDown(heap[basePtr + 27]) ? 1 : -1) + pageCount) % pageCount;
				short index = 0;
				short item = heap[basePtr + 24];
				// Looks for the item whose word 2 is the new page and aims the curve at its words
				// 0 and 1 over 300; if none matches, the current page stays.
				while (index < heap[basePtr + 26]) {
					if (heap[item + 2] == newPage) {
						heap[basePtr + 22] = index;
						CurvePath.retarget(basePtr, heap[item], heap[item + 1], 300);
						heap[basePtr + 23] = (short) newPage;
						break;
					}
					
					// Next item
					index++;
					item += heap[basePtr + 25];
				}
				// Clearing the keys keeps other handlers from acting on the same press.
				Input.keys = 0;
			}
			// The curve steps on every update, not just after a key, and the record then asks for
			// a full redraw.
			CurvePath.stepCurve();
			Util.copyTransformedRect(heap, basePtr, 12, 63, heap[basePtr + 20], heap[basePtr + 21]);
			heap[basePtr + 4] |= 0x4000;
			return;
			
		case 12: {
			// When bit 1 of word 9 is clear, the bounds before and after the frame change are both
			// merged into the area to repaint; when it is set, the record asks for a full redraw
			// instead.
			boolean dirty = (heap[basePtr + 9] & 2) == 0;
			if (dirty) {
				expandClip(basePtr);
			}
			
			// With bit 0 of word 9 clear, the animation runs with false and the record stops
			// updating once updateSprite returns false; with bit 0 set it runs with true and is
			// not stopped here.
			if ((heap[basePtr + 9] & 1) == 0) {
				if (!Util.updateSprite(heap[basePtr + 8], basePtr, false)) {
					heap[basePtr + 4] &= ~0x8000;
				}
			} else {
				Util.updateSprite(heap[basePtr + 8], basePtr, true);
			}
			
			short spriteId = heap[basePtr + 8];
			short row = heap[basePtr + 5];
			short frame = heap[basePtr + 6];
			// A row of -32768 means word 6 is already a frame index; otherwise the row and frame
			// are mapped to one.
			if (row != -32768) {
				frame = Background.mapPoint(spriteId, row, frame);
			}
			Util.copyTransformedRect(heap, basePtr, spriteId, frame, heap[basePtr + 10], heap[basePtr + 11]);
			if (dirty) {
				expandClip(basePtr);
				// Leaves the switch without setting the full-redraw flag.
				break;
			}
			heap[basePtr + 4] |= 0x4000;
			return;
		}
		case 13: {
			short group = heap[basePtr + 5];
			
			// Run the emitters of this group
			int emitter = 0;
			// Two emitter slots of 8 shorts start at EffectFactory.emitterBase. Word 0 is the
			// kind, or -1 when free; word 1 is the group, 2 a countdown, 3 the lifetime, 4 and 5
			// the position in pixels, 6 the reload interval and 7 a value whose use depends on the
			// kind.
			int base = EffectFactory.emitterBase;
			while (emitter < 2) {
				if (EffectFactory.slots[base] != -1 && EffectFactory.slots[base + 1] == group) {
					int e = base;
					short kind;
					switch (kind = EffectFactory.slots[e]) {
					case 0:
						EffectFactory.slots[e + 2] -= GameMain.frameTime;
						// Each kind counts word 2 down by frameTime; when it reaches 0 or below,
						// the kind reloads it and spawns.
						if (EffectFactory.slots[e + 2] <= 0) {
							EffectFactory.slots[e + 2] = EffectFactory.slots[e + 6];
							// Life is half of word 7 plus abs(randomBelow(word 7)).
							short life = (short) ((EffectFactory.slots[e + 7] >> 1) + Math.abs(Util.randomBelow(EffectFactory.slots[e + 7])));
							// Jitter is added in pixels, and the sum is shifted left by 6 into the
							// slots' 6-fractional-bit format.
							short x = (short) (EffectFactory.slots[e + 4] + Util.randomCentered(-4, 4) << 6);
							short y = (short) (EffectFactory.slots[e + 5] + Util.randomCentered(-4, 4) << 6);
							short vx = (short) (Util.randomCentered(-3, 3) << 6);
							short vy = (short) (-6 - Math.abs(Util.randomBelow(6)) << 6);
							EffectFactory.spawn(0, life, EffectFactory.slots[e + 1], x, y, vx, vy, 7, 3, 0);
						}
						break;
					case 1:
						EffectFactory.slots[e + 2] -= GameMain.frameTime;
						if (EffectFactory.slots[e + 2] <= 0) {
							EffectFactory.slots[e + 2] = EffectFactory.slots[e + 6];
							short life = (short) ((EffectFactory.slots[e + 7] >> 1) + Math.abs(Util.randomBelow(EffectFactory.slots[e + 7])));
							short x = (short) (EffectFactory.slots[e + 4] + Util.randomCentered(-7, 7) << 6);
							short y = (short) (EffectFactory.slots[e + 5] + Util.randomCentered(-3, 3) << 6);
							EffectFactory.spawn(1, life, EffectFactory.slots[e + 1], x, y, 0, 64, 7, 4, 0);
						}
						break;
					case 2:
						EffectFactory.slots[e + 2] -= GameMain.frameTime;
						if (EffectFactory.slots[e + 2] <= 0) {
							EffectFactory.slots[e + 2] = EffectFactory.slots[e + 6];
							short x = (short) (EffectFactory.slots[e + 4] << 6);
							short y = (short) (EffectFactory.slots[e + 5] << 6);
							// Word 7 is an angle that advances by 30 per spawn and wraps once past
							// 512, so 512 units make a full turn.
							EffectFactory.slots[e + 7] += 30;
							if (EffectFactory.slots[e + 7] > 512) {
								EffectFactory.slots[e + 7] -= 512;
							}
							
							// Spiral: two opposite pairs a quarter turn apart
							int angle = EffectFactory.slots[e + 7];
							int arm = 0;
							// Two arms 128 apart, a quarter of 512, each spawn a particle and its
							// mirror, so four particles leave at quarter-turn spacing.
							while (arm < 2) {
								int sine = HelpScreen.waveOffset(angle);
								// waveOffset of 128 - angle gives the horizontal component to go
								// with waveOffset of angle; both are scaled by 4.
								short vx = (short) (HelpScreen.waveOffset(128 - angle) * 4);
								short vy = (short) (sine * 4);
								EffectFactory.spawn(0, 800, EffectFactory.slots[e + 1], x, y, vx, vy, 7, 5, 0);
								EffectFactory.spawn(0, 800, EffectFactory.slots[e + 1], x, y, (short) -vx, (short) -vy, 7, 5, 0);
								arm++;
								angle += 128;
							}
						}
						break;
					case 3:
						EffectFactory.slots[e + 2] -= GameMain.frameTime;
						if (EffectFactory.slots[e + 2] <= 0) {
							EffectFactory.slots[e + 2] = EffectFactory.slots[e + 6];
							Math.abs(Util.randomBelow(500));
							short x = (short) (EffectFactory.slots[e + 4] << 6);
							short y = (short) (EffectFactory.slots[e + 5] << 6);
							short vx = -576;
							short vy = -320;
							// Spawns three particles with velocities (-576, -320), (-544, -352)
							// and (-512, -384) in fixed-point units.
							for (int n = 2; n >= 0; n--) {
								EffectFactory.spawn(1, (short) (256 + Math.abs(Util.randomBelow(256))), EffectFactory.slots[e + 1], x, y, vx, vy,
										7, 5, 0);
								vx += 32;
								vy -= 32;
							}
						}
						break;
					case 4:
						EffectFactory.slots[e + 2] -= GameMain.frameTime;
						if (EffectFactory.slots[e + 2] <= 0) {
							EffectFactory.slots[e + 2] = EffectFactory.slots[e + 6];
							short x = (short) (EffectFactory.slots[e + 4] << 6);
							short y = (short) (EffectFactory.slots[e + 5] << 6);
							// The angle advances by 50 per spawn and sets the shared vertical
							// speed of a pair moving at 256 to the right and to the left.
							EffectFactory.slots[e + 7] += 50;
							short vy = (short) (HelpScreen.waveOffset(EffectFactory.slots[e + 7]) * 4);
							EffectFactory.spawn(0, 800, EffectFactory.slots[e + 1], x, y, 256, vy, 7, 5, 0);
							EffectFactory.spawn(0, 800, EffectFactory.slots[e + 1], x, y, -256, vy, 7, 5, 0);
						}
						break;
					case 5:
						EffectFactory.slots[e + 2] -= GameMain.frameTime;
						if (EffectFactory.slots[e + 2] <= 0) {
							EffectFactory.slots[e + 2] = EffectFactory.slots[e + 6];
							// This spawn overload receives pixel coordinates, not shifted ones.
							short x = (short) (EffectFactory.slots[e + 4] + Util.randomCentered(-50, 50));
							short y = (short) (EffectFactory.slots[e + 5] + Util.randomCentered(-10, 10));
							EffectFactory.spawn(5, EffectFactory.slots[e + 1], x, y, 7, 550);
						}
						break;
					case 6:
					case 7:
					case 8:
						EffectFactory.slots[e + 2] -= GameMain.frameTime;
						if (EffectFactory.slots[e + 2] <= 0) {
							// These kinds reload with a random interval below word 6 rather than
							// word 6 itself.
							EffectFactory.slots[e + 2] = (short) Util.randomBelow(EffectFactory.slots[e + 6]);
							short life = (short) ((EffectFactory.slots[e + 7] >> 1) + Math.abs(Util.randomBelow(EffectFactory.slots[e + 7])));
							short x = (short) (EffectFactory.slots[e + 4] + Util.randomCentered(-7, 7) << 6);
							short y = (short) (EffectFactory.slots[e + 5] + Util.randomCentered(-160, 160) << 6);
							short vx = (short) (-8 - Util.randomBelow(7) << 6);
							short vy = (short) (Util.randomCentered(-6, 6) << 6);
							// The frame is 4 plus randomBelow(3) for kind 6, 8 plus randomBelow(2)
							// for kind 7, and 7 for kind 8.
							int frame = 4 + Util.randomBelow(3);
							if (kind == 7) {
								frame = 8 + Util.randomBelow(2);
							} else if (kind == 8) {
								frame = 7;
							}
							EffectFactory.spawn(4, life, EffectFactory.slots[e + 1], x, y, vx, vy, 10, -32768, frame);
						}
						break;
					case 9:
						EffectFactory.slots[e + 2] -= GameMain.frameTime;
						if (EffectFactory.slots[e + 2] <= 0) {
							EffectFactory.slots[e + 2] = (short) Util.randomBelow(EffectFactory.slots[e + 6]);
							short life = (short) ((EffectFactory.slots[e + 7] >> 1) + Math.abs(Util.randomBelow(EffectFactory.slots[e + 7])));
							int side;
							short x;
							// When side is 0 the particle starts near x 0 and its velocity is
							// negated; otherwise it starts near the emitter's x. side is also
							// passed on as the particle's row.
							if ((side = 0 + Util.randomBelow(2)) == 0) {
								x = (short) (Util.randomCentered(-7, 7) << 6);
							} else {
								x = (short) (EffectFactory.slots[e + 4] + Util.randomCentered(-7, 7) << 6);
							}
							short y = (short) (EffectFactory.slots[e + 5] + Util.randomCentered(-160, 160) << 6);
							short vx = (short) (-3 - Util.randomBelow(4) << 6);
							short vy = (short) (Util.randomCentered(-6, 6) << 6);
							if (side == 0) {
								vx = (short) -vx;
							}
							EffectFactory.spawn(5, life, EffectFactory.slots[e + 1], x, y, vx, vy, 10, side, 0);
						}
						break;
					default:
						break;
					}
					
					// Emitter lifetime (-1024 means endless)
					if (EffectFactory.slots[e + 3] != -1024) {
						// A lifetime of -1024 marks an endless emitter; any other emitter is
						// removed once its lifetime drops below 0.
						EffectFactory.slots[e + 3] -= GameMain.frameTime;
						if (EffectFactory.slots[e + 3] < 0) {
							EffectFactory.remove(e);
						}
					}
				}
				emitter++;
				base += 8;
			}
			
			// Move the particles of this group
			boolean redraw;
			// Each matching slot's bounds before the move are taken into rectA and merged into
			// clipBounds after the move, so the area it left is repainted.
			if (EffectFactory.count == 0) {
				redraw = false;
			} else {
				for (int slot = EffectFactory.first; slot < EffectFactory.end; slot += 10) {
					if (EffectFactory.slots[EffectFactory.offset + slot] != -1
							&& EffectFactory.slots[EffectFactory.offset + slot + 2] == group) {
						int p = EffectFactory.offset + slot;
						short kind = EffectFactory.slots[p];
						short spriteId = EffectFactory.slots[p + 7];
						short frame = EffectFactory.slots[p + 9];
						short drawFrame = Background.mapPoint(spriteId, EffectFactory.slots[p + 8], frame);
						
						// Old bounds of the particle
						Util.copyTransformedRect(rectA, 0, spriteId, drawFrame,
								EffectFactory.slots[p + 3] >> 6, EffectFactory.slots[p + 4] >> 6);
						switch (kind) {
						case 0: {
							EffectFactory.slots[p + 1] -= GameMain.frameTime;
							// Kinds 0 to 2 free their slot when word 1, the remaining life,
							// reaches 0 or below: word 0 becomes -1 and the count drops.
							if (EffectFactory.slots[p + 1] <= 0) {
								EffectFactory.count--;
								EffectFactory.slots[p] = -1;
								break;
							}
							short row;
							if ((row = EffectFactory.slots[p + 8]) != -32768) {
								short frames = (short) Background.scale(spriteId, row);
								short next;
								// The frame follows remaining life, one frame per 80 units, capped
								// at the last frame, so the animation counts down to frame 0 as
								// life ends. Life 400 with 5 frames gives 5, capped to 4; life 100
								// gives 1.
								if ((next = (short) (EffectFactory.slots[p + 1] / 80)) >= frames) {
									next = (short) (frames - 1);
								}
								EffectFactory.slots[p + 9] = next;
							}
							// Velocity times frame time is shifted by 6: a velocity of 128 with
							// frameTime 32 adds 4096 >> 6 = 64, which is one pixel.
							EffectFactory.slots[p + 3] += EffectFactory.slots[p + 5] * GameMain.frameTime >> 6;
							EffectFactory.slots[p + 4] += EffectFactory.slots[p + 6] * GameMain.frameTime >> 6;
							break;
						}
						case 1:
							EffectFactory.slots[p + 1] -= GameMain.frameTime;
							if (EffectFactory.slots[p + 1] <= 0) {
								EffectFactory.count--;
								EffectFactory.slots[p] = -1;
								break;
							}
							// Gravity: kind 1 adds 32 * frameTime >> 6 to the vertical speed
							// before moving, which is 32 when frameTime is 64.
							EffectFactory.slots[p + 6] += 32 * GameMain.frameTime >> 6;
							EffectFactory.slots[p + 3] += EffectFactory.slots[p + 5] * GameMain.frameTime >> 6;
							EffectFactory.slots[p + 4] += EffectFactory.slots[p + 6] * GameMain.frameTime >> 6;
							if (EffectFactory.slots[p + 8] != -32768) {
								short frames = (short) Background.scale(spriteId, EffectFactory.slots[p + 8]);
								short next;
								if ((next = (short) (EffectFactory.slots[p + 1] / 80)) >= frames) {
									next = (short) (frames - 1);
								}
								EffectFactory.slots[p + 9] = next;
							}
							break;
						case 2: {
							EffectFactory.slots[p + 1] -= GameMain.frameTime;
							if (EffectFactory.slots[p + 1] <= 0) {
								EffectFactory.count--;
								EffectFactory.slots[p] = -1;
								break;
							}
							EffectFactory.slots[p + 3] += EffectFactory.slots[p + 5] * GameMain.frameTime >> 6;
							EffectFactory.slots[p + 4] += EffectFactory.slots[p + 6] * GameMain.frameTime >> 6;
							short frames = (short) Background.scale(spriteId, EffectFactory.slots[p + 8]);
							short next;
							// Kind 2 cycles through its frames and starts again at 0.
							if ((next = (short) (frame + 1)) >= frames) {
								next = 0;
							}
							EffectFactory.slots[p + 9] = next;
							break;
						}
						case 4:
							// Kind 4 has no lifetime. It is freed once its y passes 320 and falls
							// with half of kind 1's gravity.
							if (EffectFactory.slots[p + 4] >> 6 > 320) {
								EffectFactory.count--;
								EffectFactory.slots[p] = -1;
								break;
							}
							EffectFactory.slots[p + 6] += 16 * GameMain.frameTime >> 6;
							EffectFactory.slots[p + 3] += EffectFactory.slots[p + 5] * GameMain.frameTime >> 6;
							EffectFactory.slots[p + 4] += EffectFactory.slots[p + 6] * GameMain.frameTime >> 6;
							break;
						case 5: {
							EffectFactory.slots[p + 1] -= GameMain.frameTime;
							// Kind 5 still counts word 1 down but is freed only when its x reaches
							// 0 or less; its frame count comes from sprite 10.
							if (EffectFactory.slots[p + 3] >> 6 <= 0) {
								EffectFactory.count--;
								EffectFactory.slots[p] = -1;
								break;
							}
							EffectFactory.slots[p + 3] += EffectFactory.slots[p + 5] * GameMain.frameTime >> 6;
							EffectFactory.slots[p + 4] += EffectFactory.slots[p + 6] * GameMain.frameTime >> 6;
							short frames = (short) Background.scale(10, EffectFactory.slots[p + 8]);
							short next;
							if ((next = (short) (frame + 1)) >= frames) {
								next = 0;
							}
							EffectFactory.slots[p + 9] = next;
							break;
						}
						default:
							break;
						}
						Util.unionRect(clipBounds, rectA);
					}
				}
				
				// Shrink the used slot range
				if (EffectFactory.count == 0) {
					// With no live particles the range is reset. Otherwise free slots are trimmed
					// from both ends, and the loops stop because a live slot lies within the
					// range.
					EffectFactory.first = 0;
					EffectFactory.end = 0;
				} else {
					while (EffectFactory.slots[EffectFactory.offset + EffectFactory.first] == -1) {
						EffectFactory.first += 10;
					}
					while (EffectFactory.slots[EffectFactory.offset + EffectFactory.end - 10] == -1) {
						EffectFactory.end -= 10;
					}
				}
				// Any pass that finds particles flags the record for a full redraw.
				redraw = true;
			}
			if (redraw) {
				heap[basePtr + 4] |= 0x4000;
			}
			return;
		}
		case 14:
			// Outside gameMode 2 the children are updated; in gameMode 2 only bit 0x8000 is set in
			// Input.keys.
			if (gameMode != 2) {
				SceneBuilder.updateChildren();
				break;
			}
			Input.keys |= 0x8000;
			return;
			
		case 15: {
			// In gameMode 2 this record only sets key bit 0x8000 and clears StateMachine.seeded,
			// without updating its children.
			if (gameMode == 2) {
				Input.keys |= 0x8000;
				StateMachine.seeded = false;
				break;
			}
			SceneBuilder.updateChildren();
			// Word 7 is this record's state. 0 sets up, 1 and 2 follow the gauge towards the first
			// or second limit, 3 waits between them, 4 to 6 show the result and 7 resumes at state
			// 2. The result display leaves state 8, which the default case ignores.
			short state = heap[basePtr + 7];
			// The marker at word 180 and the gauge at word 71 are children inside this container,
			// addressed by fixed offsets.
			short marker = (short) (basePtr + 180);
			short gauge = (short) (basePtr + 71);
			short target = heap[basePtr + 16];
			switch (state) {
			case 0: {
				heap[basePtr + 7] = 1;
				setAlive(gauge);
				
				// Reset particles.
				EffectFactory.reset();
				EffectFactory.clear();
				
				// Convert the first limit to gauge units
				int remaining = heap[basePtr + 16];
				int whole = 0;
				int stage = 0;
				// Converts the limit in word 16 to gauge units, where each stage in words 8 and up
				// fills 1000. With stages 300 and 500 and a limit of 650, 650 > 300 leaves 350 in
				// stage 1, which gives 1000 + 350 * 1000 / 500 = 1700.
				for (; remaining > heap[basePtr + 8 + stage]; remaining -= heap[basePtr + 8 + stage++]) {
					whole += 1000;
				}
				// Gauge word 8 gets the first limit and word 9 the second, both on the 0 to 6000
				// scale the bar draws.
				heap[gauge + 8] = (short) (whole + remaining * 1000 / heap[basePtr + 8 + stage]);
				
				// Convert the second limit to gauge units
				remaining = heap[basePtr + 17];
				whole = 0;
				stage = 0;
				for (; remaining > heap[basePtr + 8 + stage]; remaining -= heap[basePtr + 8 + stage++]) {
					whole += 1000;
				}
				heap[gauge + 9] = (short) (whole + remaining * 1000 / heap[basePtr + 8 + stage]);
				break dispatch;
			}
			case 1:
				break;
			case 2:
				target = heap[basePtr + 17];
				break;
			case 3:
				// When the pause started from state 1 runs out, the gauge is revived in mode 2,
				// text 93 is laid out and the second limit becomes the target.
				if ((timer -= GameMain.frameTime) < 0) {
					heap[basePtr + 71 + 10] = 2;
					setAlive((short) (basePtr + 71));
					SpriteLayout.layoutText(basePtr + 166, 93);
					heap[basePtr + 7] = 2;
					break dispatch;
				}
				return;
			case 4: {
				heap[basePtr + 7] = 5;
				short top = heap[gauge + 1];
				int height = heap[gauge + 3] - top;
				short level;
				int rank;
				// Rank is the number of whole stages the gauge reached, capped at 5. Ranks below 3
				// play sound 12, and the rest play sound 4.
				if ((rank = (level = heap[gauge + 7]) / 1000) > 5) {
					rank = 5;
				}
				if (rank < 3) {
					GameMain.worldView.playSound(12, false);
				} else {
					GameMain.worldView.playSound(4, false);
				}
				// The effect starts at the gauge's left edge and at the height matching the level,
				// top + height * level / 6000.
				heap[basePtr + 20] = spawnEffect(1234, rank, heap[gauge], top + height * level / 6000);
				timer = 1500;
				break dispatch;
			}
			case 5:
				if ((timer -= GameMain.frameTime) < 0) {
					int rank;
					if ((rank = heap[basePtr + 71 + 7] / 1000) > 5) {
						rank = 5;
					}
					// Reading the count before and after endRun lets hasFocus record whether this
					// run changed it.
					int before = SaveStore.readCount(screenId, 192);
					SaveStore.endRun(heap[basePtr + 17], rank);
					// Calendar points of this run; nothing else sets sessionTicks.
					CalendarScreen.sessionTicks = CalendarScreen.levelParam * 2 * (5 - rank) / 5;
					// sessionTicks is levelParam * 2 * (5 - rank) / 5, so levelParam 100 with rank
					// 2 gives 120. In gameMode 1 the rank is computed with this run's values added
					// to the calendar totals, and they are taken off again so the totals stay as
					// they were.
					if (gameMode == 1) {
						CalendarScreen.elapsed += CalendarScreen.sessionTicks;
						CalendarScreen.parTime += CalendarScreen.levelParam;
						heap[basePtr + 19] = (short) CalendarScreen.calcRank();
						CalendarScreen.elapsed -= CalendarScreen.sessionTicks;
						CalendarScreen.parTime -= CalendarScreen.levelParam;
					}
					SceneBuilder.hasFocus = before != SaveStore.readCount(screenId, 192);
					
					// Hide everything
					disable(basePtr + 59);
					disable(basePtr + 71);
					// Hides six items 14 shorts apart, starting at word 82.
					int count = 0;
					int item = basePtr + 82;
					while (count < 6) {
						disable(item);
						count++;
						item += 14;
					}
					disable(basePtr + 180);
					disable(basePtr + 166);
					heap[basePtr + 7] = 6;
					heap[basePtr + 20] = -1;
					break dispatch;
				}
				return;
			case 6: {
				int rank;
				if ((rank = heap[gauge + 7] / 1000) > 5) {
					rank = 5;
				}
				enableRedraw(basePtr + 213);
				TextRenderer.setMode(2);
				spawnBurst(1234, basePtr + 213, rank, 1000);
				// A rank above 2 adds a sprite and text 103. In gameMode 1 the rank stored in word
				// 19 is shown with its icon beside the aligned number; in gameMode 0 the record at
				// word 267 appears only when hasFocus is set.
				if (rank > 2) {
					ObjectSpawner.initObject(basePtr + 187, 12, -32768, 71, false);
				}
				enableRedraw(basePtr + 187);
				TextRenderer.setMode(0);
				if (rank > 2) {
					SpriteLayout.layoutText(basePtr + 199, 103);
				}
				enableRedraw(basePtr + 199);
				if (gameMode == 1) {
					enableRedraw((short) (basePtr + 229));
					short rankValue = heap[basePtr + 19];
					int aligned = SpriteLayout.setAlignment((short) (basePtr + 243), rankValue, 1);
					short icon = (short) (basePtr + 253);
					heap[icon + 6] = (short) (heap[aligned + 2] + 2);
					heap[icon + 7] = (short) (heap[aligned + 1] + 3);
					enableRedraw(SpriteLayout.layoutText(icon, MainMenu.iconFor(rankValue)));
				} else if (gameMode == 0 && SceneBuilder.hasFocus) {
					enableRedraw(basePtr + 267);
				}
				EffectFactory.spawn(2, 1234, heap[basePtr + 243 + 7], heap[basePtr + 243 + 8], 20, 1000);
				disable((int) (short) (basePtr + 166));
				SceneBuilder.drawOffsetItem((short) (basePtr + 305), 89);
				if (gameMode == 1 && CalendarScreen.statePhase != -1) {
					SceneBuilder.drawItem((short) (basePtr + 305), 92);
					enableRedraw(basePtr + 281);
					enableRedraw(basePtr + 295);
					SpriteLayout.setAlignment(basePtr + 295, CalendarScreen.statePhase + 1, 4);
				}
				heap[basePtr + 7] = 8;
				return;
			}
			// Sets the gauge to the second limit and stops it, then resumes tracking in state 2
			// with word 14 set.
			case 7:
				heap[basePtr + 71 + 7] = heap[basePtr + 71 + 9];
				kill(basePtr + 71);
				heap[basePtr + 7] = 2;
				heap[basePtr + 14] = 1;
				break dispatch;
			default:
				return;
			}
			
			// Follow the gauge level with the marker
			short top = heap[gauge + 1];
			// Only states 1 and 2 reach this point.
			int height = heap[gauge + 3] - top;
			int level = heap[gauge + 7];
			if ((heap[marker + 4] & 0x2000) != 0) {
				enableRedraw(marker);
			}
			TextRenderer.setMode(heap[marker + 5]);
			// The marker sits at the height of the gauge level, less half the text size, and is
			// clamped to stay 12 pixels inside the panel at word 59.
			int markerY = Math.max(Math.min(top + level * height / 6000 - (TextRenderer.textWidth >> 1),
					heap[basePtr + 59 + 3] - 12 - TextRenderer.textWidth), heap[basePtr + 59 + 1] + 12);
			int reached = 0;
			int stage = 0;
			// Converts the gauge level back to limit units, the inverse of state 0: with stages
			// 300 and 500, level 1700 gives 300 + 700 * 500 / 1000 = 650. A level of exactly 1000
			// stays in stage 0 and gives that stage's full size.
			for (; level > 1000; level -= 1000) {
				reached += heap[basePtr + 8 + stage];
				stage++;
			}
			int value = reached + level * heap[basePtr + 8 + stage] / 1000;
			// Once the gauge is no longer alive, the value snaps to the target and state 4 shows
			// the result. In state 1, reaching the first limit when the second differs switches
			// the gauge to mode 1, stops it and waits 1024 in state 3.
			if ((heap[gauge + 4] & 0x8000) == 0) {
				heap[basePtr + 7] = 4;
				value = target;
			} else if (value >= target && state == 1 && heap[basePtr + 17] != heap[basePtr + 16]) {
				heap[basePtr + 7] = 3;
				heap[basePtr + 71 + 10] = 1;
				kill(gauge);
				timer = 1024;
			}
			SpriteLayout.setLabel(marker, (short) value, heap[marker + 2], (short) markerY);
			break;
		}
		case 20:
			// Word 15 counts down on every update. While it is positive and word 14 is not -1 the
			// reveal redraws; the first expired update redraws once more and sets word 14 to -1;
			// and once word 15 is below -500 the record stops updating.
			heap[basePtr + 15] -= GameMain.frameTime;
			if (heap[basePtr + 15] > 0 && heap[basePtr + 14] != -1) {
				expandClip(basePtr);
				break;
			}
			if (heap[basePtr + 14] != -1) {
				expandClip(basePtr);
				heap[basePtr + 14] = -1;
				break;
			}
			if (heap[basePtr + 15] < -500) {
				heap[basePtr + 4] &= ~0x8000;
			}
			return;
			
		case 21:
			if (heap[basePtr + 12] != -32768) {
				expandClip(basePtr);
				short position = heap[basePtr + 10];
				// Word 10 holds the whole-pixel offset and word 11 the fraction in units of
				// 1/65536, read unsigned.
				int fraction = heap[basePtr + 11] & 0xffff;
				int elapsed;
				// Frame time is capped at 150, so one long frame cannot jump the text far.
				if ((elapsed = GameMain.frameTime) > 150) {
					elapsed = 150;
				}
				
				// Scroll speed in 16.16 fixed point
				int step = elapsed * 196608 >> 6;
				// 196608 is 3 in 16.16 fixed point, so the text moves 3 pixels left per 64 units
				// of frame time: frameTime 32 gives 98304, which is 1.5 pixels.
				int next = position - (step >> 16);
				// When the fractions add up past 65536, the carry moves the text one more pixel
				// and only the low 16 bits are kept.
				if (fraction + (step & 0xffff) >= 65536) {
					next -= fraction + (step & 0xffff) >> 16;
					fraction = fraction + (step & 0xffff) & 0xffff;
				} else {
					fraction += step & 0xffff;
				}
				TextRenderer.setMode(heap[basePtr + 5]);
				
				// Wrap around when the text has left the area
				if (next < -(heap[basePtr + 13] + 10)) {
					// Once the offset goes below minus (word 13 + 10), the text restarts 10 pixels
					// past word 8 with no fraction.
					next = heap[basePtr + 8] + 10;
					fraction = 0;
				}
				heap[basePtr + 10] = (short) next;
				heap[basePtr + 11] = (short) fraction;
			}
			return;
			
		case 22: {
			short x = heap[basePtr + 20];
			short y = heap[basePtr + 21];
			// Steps the curve and runs the child sprite at word 24 in loop mode. It merges both
			// the layer frame's bounds and the child's frame area before flagging a full redraw.
			CurvePath.stepCurve();
			Util.updateSprite(7, basePtr + 24, true);
			Util.copyTransformedRect(heap, basePtr, heap[basePtr + 22], heap[basePtr + 23], x, y);
			Background.fitRect(7, Background.mapPoint(7, 7, heap[basePtr + 24 + 6]), x, y, rectB);
			heap[basePtr + 4] |= 0x4000;
			Util.unionWorkRect(basePtr, rectB);
			expandClip(basePtr);
			return;
		}
		case 23:
			expandClip(basePtr);
			// Word 7 grows by frame time up to word 9. When it gets there the bar's mode becomes
			// 3, so drawObject shows no fill, and the record stops updating.
			heap[basePtr + 7] += GameMain.frameTime;
			if (heap[basePtr + 7] >= heap[basePtr + 9]) {
				heap[basePtr + 10] = 3;
				heap[basePtr + 7] = heap[basePtr + 9];
				kill(basePtr);
			}
			return;
			
		case 24:
			if (Input.isDown(5380)) {
				// Three options start at y 104; when word 7 is not 7 there are two, starting 30
				// lower.
				int options = 3;
				int top = 104;
				if (heap[basePtr + 7] != 7) {
					options--;
					top += 30;
				}
				// Mask 4352 moves to the next option and other matching keys to the previous one,
				// with wrapping: with 3 options, going back from option 0 gives (0 + 2) % 3 = 2.
				int selected = (heap[basePtr + 8] + (Input.isDown(4352) ? 1 : options - 1)) % options;
				// The two sprites at words 15 and 27 move to top + selected * 60, and their old
				// areas are merged first.
				expandClip(basePtr + 15);
				heap[basePtr + 15 + 11] = (short) (top + selected * 60);
				ObjectSpawner.initObject(basePtr + 15, 12, 1, 0, false);
				expandClip(basePtr + 27);
				heap[basePtr + 27 + 11] = (short) (top + selected * 60);
				ObjectSpawner.initObject(basePtr + 27, 12, 2, 0, false);
				heap[basePtr + 8] = (short) selected;
				Input.keys = 0;
			}
			SceneBuilder.updateChildren();
			return;
			
		case 25:
			// With bit 0 of word 6 set, word 7 advances on each update and feeds the sliding-text
			// phase in drawObject; bit 1 also asks for the bounds to be repainted.
			if ((heap[basePtr + 6] & 1) != 0) {
				heap[basePtr + 7]++;
				if ((heap[basePtr + 6] & 2) != 0) {
					expandClip(basePtr);
				}
			}
			break;
			
		case 26:
			// Word 10 is the animation mode: 1 and 3 play it, and 2 plays it and, when it ends,
			// switches to the state in word 11.
			switch (heap[basePtr + 10]) {
			case 1:
			case 3:
				Util.updateSprite(1, basePtr, false);
				break;
			case 2:
				if (!Util.updateSprite(1, basePtr, false)) {
					StarStates.setState(basePtr, heap[basePtr + 11]);
				}
				break;
			default:
				break;
			}
			if (heap[basePtr + 5] != -32768) {
				expandClip(basePtr);
				Util.copyTransformedRect(heap, basePtr, 1,
						Background.mapPoint(1, heap[basePtr + 5], heap[basePtr + 6]), heap[basePtr + 8], heap[basePtr + 9]);
			}
			return;
			
		case 27: {
			// Word 14 selects the cursor animation: 0 runs with false, 1 with true, and 2 runs
			// with false and, when done, sets the piece state from word 15.
			switch (heap[basePtr + 14]) {
			case 0:
				Util.updateSprite(1, basePtr, false);
				break;
			case 1:
				Util.updateSprite(1, basePtr, true);
				break;
			case 2:
				if (!Util.updateSprite(1, basePtr, false)) {
					EffectPool.setPieceState(basePtr, heap[basePtr + 15]);
					break;
				}
				expandClip(basePtr);
				Util.copyTransformedRect(heap, basePtr, 1,
						Background.mapPoint(1, heap[basePtr + 5], heap[basePtr + 6]), heap[basePtr + 8], heap[basePtr + 9]);
				break;
			default:
				break;
			}
			// Word 12 keeps the previous update's direction bits, so a release can be detected
			// below.
			heap[basePtr + 12] = heap[basePtr + 11];
			short direction = 0;
			
			// Idle countdown before snapping to the nearest target
			if (heap[basePtr + 17] != -32768) {
				// Word 17 is an idle countdown, -32768 when off. When it runs out, the cursor
				// snaps to the nearest target within 320 and the update ends.
				if (heap[basePtr + 17] <= 0) {
					expandClip(basePtr);
					EffectPool.chooseNearestTarget(320, false);
					Util.copyTransformedRect(heap, basePtr, 1,
							Background.mapPoint(1, heap[basePtr + 5], heap[basePtr + 6]), heap[basePtr + 8], heap[basePtr + 9]);
					heap[basePtr + 17] = -32768;
					expandClip(basePtr);
					return;
				}
				heap[basePtr + 17] -= GameMain.frameTime;
			}
			// Word 16 is a blink counter, set to 10 on rejected picks and lowered by one per
			// update.
			if (heap[basePtr + 16] > 0) {
				heap[basePtr + 16]--;
			}
			
			// A select press with a target nearby clears the keys and acts on the target's word
			// 12: -32768 sets state 1 and 0 sets state 2, both with a blink.
			if (EffectPool.nearestIndex != -32768 && Input.isDown(16416)) {
				Input.keys = 0;
				if (heap[EffectPool.nearestIndex + 12] == -32768) {
					StarStates.setState(EffectPool.nearestIndex, (short) 1);
					heap[basePtr + 16] = 10;
					return;
				}
				if (heap[EffectPool.nearestIndex + 12] == 0) {
					StarStates.setState(EffectPool.nearestIndex, (short) 2);
					heap[basePtr + 16] = 10;
					return;
				}
				
				// No piece selected yet
				if (EffectPool.lastIndex == -32768) {
					// With nothing selected, the target becomes the selection if its word 12 is
					// positive; otherwise it gets state 2.
					if (heap[EffectPool.nearestIndex + 12] > 0) {
						EffectPool.lastIndex = EffectPool.nearestIndex;
						StarStates.setState(EffectPool.nearestIndex, (short) 3);
					} else {
						StarStates.setState(EffectPool.nearestIndex, (short) 2);
					}
					EffectPool.setPieceState(basePtr, (short) 1);
					return;
				}
				
				if (EffectPool.lastIndex != EffectPool.nearestIndex) {
					// Look for an unused link between the two pieces
					short linkEnd = heap[55];
					// Links lie between heap[54] and heap[55], 8 shorts each: word 5 is the used
					// flag, and words 6 and 7 are the two pieces in either order.
					for (int link = heap[54]; link < linkEnd; link += 8) {
						if ((heap[link + 6] == EffectPool.lastIndex && heap[link + 7] == EffectPool.nearestIndex
								|| heap[link + 6] == EffectPool.nearestIndex && heap[link + 7] == EffectPool.lastIndex)
								&& heap[link + 5] == 0) {
							// Using a link lowers word 12 on both pieces. The new piece stays
							// selected while its count is positive; otherwise the selection ends.
							heap[link + 5] = 1;
							StarStates.setState(EffectPool.nearestIndex, (short) 3);
							heap[EffectPool.nearestIndex + 11] = 3;
							heap[EffectPool.nearestIndex + 12]--;
							heap[EffectPool.lastIndex + 12]--;
							if (heap[EffectPool.nearestIndex + 12] > 0) {
								EffectPool.lastIndex = EffectPool.nearestIndex;
							} else {
								EffectPool.setPieceState(basePtr, (short) 0);
								EffectPool.lastIndex = -32768;
							}
							expandClip(link);
							expandClip(basePtr);
							return;
						}
					}
					// No free link joins the two pieces, so the target gets state 2 and the
					// counter blinks.
					StarStates.setState(EffectPool.nearestIndex, (short) 2);
					heap[basePtr + 16] = 10;
					return;
				}
				
				// Same piece again: deselect it
				EffectPool.setPieceState(basePtr, (short) 0);
				// Picking the selected piece again deselects it and restores its state from word
				// 11; break skips input handling for this update.
				StarStates.setState(EffectPool.lastIndex, heap[EffectPool.lastIndex + 11]);
				EffectPool.lastIndex = -32768;
				break;
			}
			
			// Check directional input
			if (Input.isHeld(8208)) {
				// Direction bits are 16 left, 4 right, 2 up and 8 down, and several can be held at
				// once.
				direction = 16;
			}
			if (Input.isHeld(2112)) {
				direction |= 4;
			}
			if (Input.isHeld(1028)) {
				direction |= 2;
			}
			if (Input.isHeld(4352)) {
				direction |= 8;
			}
			heap[basePtr + 11] = direction;
			short speed = heap[basePtr + 10];
			short nextSpeed;
			if (direction != 0) {
				// Speed ramps up by 3 to a cap of 11: 0, 3, 6, 9, 11.
				if (speed < 8) {
					nextSpeed = (short) (speed + 3);
				} else {
					nextSpeed = 11;
				}
				if (nextSpeed > 0) {
					expandClip(basePtr);
					short dir = heap[basePtr + 11];
					// Movement uses the speed stored by the previous update, so the first frame of
					// a press moves 0 pixels. y is kept above the step and below 298 minus it, and
					// x above the step and below 240 minus it.
					short step = heap[basePtr + 10];
					short x = heap[basePtr + 8];
					short y = heap[basePtr + 9];
					if ((dir & 2) != 0 && y > step) {
						y -= step;
					}
					if ((dir & 8) != 0 && y < 298 - step) {
						y += step;
					}
					if ((dir & 4) != 0 && x < 240 - step) {
						x += step;
					}
					if ((dir & 0x10) != 0 && x > step) {
						x -= step;
					}
					heap[basePtr + 8] = x;
					heap[basePtr + 9] = y;
					EffectPool.chooseNearestTarget(13, true);
					Util.copyTransformedRect(heap, basePtr, 1,
							Background.mapPoint(1, heap[basePtr + 5], heap[basePtr + 6]), heap[basePtr + 8], heap[basePtr + 9]);
				}
				heap[basePtr + 17] = -32768;
			} else {
				// On release after moving, the idle countdown starts at 750 and the nearest target
				// is chosen again.
				if (heap[basePtr + 12] != 0) {
					heap[basePtr + 17] = 750;
					expandClip(basePtr);
					EffectPool.nearestIndex = -32768;
					EffectPool.chooseNearestTarget(13, true);
					Util.copyTransformedRect(heap, basePtr, 1,
							Background.mapPoint(1, heap[basePtr + 5], heap[basePtr + 6]), heap[basePtr + 8], heap[basePtr + 9]);
				}
				nextSpeed = 0;
			}
			heap[basePtr + 10] = nextSpeed;
			
			// Include the link to the selected piece in the bounds
			if (EffectPool.lastIndex != -32768) {
				// While a piece is selected, the bounds grow to cover the line to it, plus 8
				// pixels, so the link line drawObject draws is repainted.
				short x1 = heap[EffectPool.lastIndex + 8];
				short y1 = heap[EffectPool.lastIndex + 9];
				short x2 = heap[basePtr + 8];
				short y2 = heap[basePtr + 9];
				tmpRect[1] = y1 > y2 ? y2 : y1;
				tmpRect[0] = x1 > x2 ? x2 : x1;
				tmpRect[2] = x1 > x2 ? x1 : x2;
				tmpRect[3] = y1 > y2 ? y1 : y2;
				Util.copyRectAt(tmpRect, heap, basePtr);
				Util.inflateWorkRect(basePtr, 8, 8);
			}
			expandClip(basePtr);
			return;
		}
		case 28:
			return;
			
		case 30:
		case 32:
		case 33:
			CharmsScene.updateOne(type);
			return;
			
		case 34:
		case 35:
		case 36:
			CreatureScene.updateObject(type);
			return;
			
		case 37:
			HelpScreen.applyRipple();
			expandClip(basePtr);
			return;
			
		case 38: {
			// Word 8 is a delay before the next step, and each step sets it back to 150.
			if (heap[basePtr + 8] > 0) {
				// Wait before the next step
				heap[basePtr + 8] = (short) (heap[basePtr + 8] - GameMain.frameTime);
			} else {
				short goal = heap[basePtr + 10];
				short current = heap[basePtr + 12];
				short step = heap[basePtr + 13];
				// Word 12 is a row in sprite 3 whose last digit is compared with the goal in word
				// 10; word 13 is the frame within that row.
				int digit = current % 10;
				int frames = Background.scale(3, current);
				if (digit != goal || step < frames - 1) {
					// Below the goal it plays the row's frames and then moves to the next row; at
					// the goal it plays on to the last frame; above the goal it steps frames
					// backwards, moving to the previous row from frame 0.
					if (digit < goal) {
						if (step == frames - 1) {
							heap[basePtr + 12]++;
							heap[basePtr + 13] = 0;
						} else {
							heap[basePtr + 13]++;
						}
					} else if (digit == goal) {
						heap[basePtr + 13]++;
					} else {
						if (step == 0) {
							frames = Background.scale(3, --heap[basePtr + 12]);
						}
						// From frame 0 the row has just been lowered and frames recounted for it,
						// so (0 + frames - 1) % frames lands on that row's last frame: with 4
						// frames, on 3.
						heap[basePtr + 13] = (short) ((step + frames - 1) % frames);
					}
					expandClip(basePtr);
					heap[basePtr + 14] = Background.mapPoint(3, heap[basePtr + 12], heap[basePtr + 13]);
					Util.copyTransformedRect(heap, basePtr, 3, heap[basePtr + 14], heap[basePtr + 5], heap[basePtr + 6]);
					heap[basePtr + 15] = (short) (heap[basePtr + 1] - 5);
					Background.fitRect(7, 33, heap[basePtr + 5] - 2, heap[basePtr + 15], rectB);
					Util.unionWorkRect(basePtr, rectB);
					if (heap[basePtr + 11] == heap[basePtr + 7]) {
						Background.fitRect(7, 35, heap[basePtr + 5], heap[basePtr + 6] - 5, rectB);
						Util.unionWorkRect(basePtr, rectB);
					}
					heap[basePtr + 8] = 150;
					heap[basePtr + 4] |= 0x4000;
				}
				// Word 9 becomes 1 once the digit equals the goal.
				heap[basePtr + 9] = (short) (goal == digit ? 1 : 0);
			}
			return;
		}
		case 40: {
			expandClip(basePtr);
			short phase;
			switch (phase = heap[basePtr + 15]) {
			case 0:
			case 1: {
				// Phases 0 and 1 fly the record along a curve until word 14, the elapsed time,
				// reaches StageRunner.scaleY. Then phase 0 moves to 2 and phase 1 to 4, and the
				// position is converted to 6 fractional bits.
				if (heap[basePtr + 14] == StageRunner.scaleY) {
					if (phase == 1) {
						heap[basePtr + 15] = 4;
					} else {
						heap[basePtr + 15] = 2;
					}
					heap[basePtr + 14] = 0;
					
					// Switch to fixed point position
					heap[basePtr + 12] <<= 6;
					heap[basePtr + 13] <<= 6;
					break dispatch;
				}
				heap[basePtr + 14] += GameMain.frameTime;
				if (heap[basePtr + 14] > StageRunner.scaleY) {
					heap[basePtr + 14] = StageRunner.scaleY;
				}
				int elapsed = heap[basePtr + 14] << 6 >> 6;
				short oldX = heap[basePtr + 12];
				// x moves linearly with word 10, and y adds a term that grows with the square of
				// elapsed time: with word 11 at 0 and elapsed 640, y gains 640 * 200 >> 12 = 31
				// pixels.
				heap[basePtr + 12] = (short) (heap[basePtr + 8] + (heap[basePtr + 10] * elapsed >> 12));
				short oldY = heap[basePtr + 13];
				heap[basePtr + 13] = (short) (heap[basePtr + 9] + (elapsed * (heap[basePtr + 11] + (elapsed * 20 >> 6)) >> 12));
				// At y 290 or lower on screen, an effect is spawned on every update.
				if (heap[basePtr + 13] >= 290) {
					EffectFactory.spawn(6, 0, heap[basePtr + 12], heap[basePtr + 13], 8, 400);
				}
				Util.offsetRect(heap, basePtr, heap[basePtr + 12] - oldX, heap[basePtr + 13] - oldY);
				expandClip(basePtr);
				break dispatch;
			}
			case 2: {
				heap[basePtr + 14] += GameMain.frameTime;
				if (heap[basePtr + 14] >= 500) {
					heap[basePtr + 15] = 3;
					disable(basePtr);
					break dispatch;
				}
				// Phase 2 falls by twice the frame time in fixed-point units for 500, then hides
				// the record and moves to phase 3; the bounds move by the whole-pixel part of each
				// change.
				int fall = GameMain.frameTime << 7 >> 6;
				short oldY = heap[basePtr + 13];
				heap[basePtr + 13] += fall;
				Util.offsetRect(heap, basePtr, 0, heap[basePtr + 13] - oldY >> 6);
				expandClip(basePtr);
				break;
			}
			default:
				break;
			}
			return;
		}
		case 41:
		case 42:
		case 43:
		case 44:
			TransfigurationScene.onSpriteUpdate(type);
			return;
			
		default:
			break;
		}
	}
	
	
	//====================================================================
	//==== METHODS : Extent Tracking
	//====================================================================
	public static void expandClip(int hPtr) {
		// Grows the area to repaint so that it includes the record's bounds in words 0 to 3; it
		// never shrinks here, so only a reset clears it.
		clipBounds[0] = (short) Math.min(clipBounds[0], heap[hPtr]);
		clipBounds[1] = (short) Math.min(clipBounds[1], heap[hPtr + 1]);
		clipBounds[2] = (short) Math.max(clipBounds[2], heap[hPtr + 2]);
		clipBounds[3] = (short) Math.max(clipBounds[3], heap[hPtr + 3]);
	}
	
	public static void applyClip() {
		// Empties the area to repaint through Util.resetRect.
		Util.resetRect(clipBounds);
	}
	
	public static void resetClip() {
		// Sets the area to repaint to the whole 240 by 320 screen.
		Util.setRectFrom(clipBounds, 0, 0, 240, 320);
	}
	
	//====================================================================
	//==== METHODS : Basic Object Method
	//====================================================================
	public static short allocate(short length) {
		// Closes the record at basePtr. Its status word must already hold the type, because the
		// length is stored into the per-type table at heap[type], which all records of that type
		// share. basePtr then moves past the record, objectCount grows, and the start address is
		// returned as the record's handle.
		short start = basePtr;
		heap[heap[basePtr + 4] & 0x1fff] = length;
		basePtr = (short) (start + (length & 0xffff));
		objectCount++;
		return start;
	}
	
	public static short disable(int arg1) {
		// Hides the record and merges its bounds, so the area it covered is repainted without it;
		// it stays alive, but updateObjects skips hidden records.
		heap[arg1 + 4] |= 0x2000;
		expandClip(arg1);
		return (short) arg1;
	}
	
	public static void enableRedraw(int arg1) {
		// Shows the record and asks for a full-screen-clip redraw on the next draw; it does not
		// make the record alive.
		heap[arg1 + 4] &= ~0x2000;
		heap[arg1 + 4] |= 0x4000;
	}
	
	public static int kill(int arg1) {
		// Stops updates only; the record is still drawn unless hidden.
		heap[arg1 + 4] &= ~0x8000;
		return arg1;
	}
	
	/**
	 * Set object alive so it gets updated.
	 */
	public static void setAlive(short arg1) {
		heap[arg1 + 4] |= 0x8000;
	}
	
	//====================================================================
	//==== METHODS : General
	//====================================================================
	/**
	 * Draw a "vignette" effect over the screen.
	 */
	public static void drawVignette(int arg1, int centerY) {
		int index = 0;
		// dist is the squared distance from (120, centerY), kept up to date by adding 2d + 1 per
		// step instead of multiplying; at (0, 0) it is 120 * 120 + centerY * centerY.
		int rowDist = 14400 + centerY * centerY;
		
		// For each scanline
		for (int y = 0; y < 320; y++) {
			int dist = rowDist;
			
			// Incremental squared distance
			rowDist += (y - centerY << 1) + 1;
			for (int x = 0; x < 240; x++) {
				// Alpha is dist / 170, capped at 255, over black: the centre is clear, a point 170
				// pixels away gets 28900 / 170 = 170, and full opacity starts at about 208 pixels.
				pixels[index++] = Math.min(dist / 170, 255) << 24;
				dist += (x - 120 << 1) + 1;
			}
		}
		
		// Apply mask
		Util.graphics.drawRGB(pixels, 0, 240, 0, 0, 240, 320, true);
	}
	
	public static void snapshotScene(int x, int y, int sceneId) {
		// Check if scene already loaded
		if (ImageBank.currentId == sceneId) {
			return;
		}
		// Bank slot 4 holds one built image, and its id is compared first so the rebuild runs only
		// when the scene changes. The old image is freed and garbage collection requested before
		// building, and pixels is cleared so that areas no sprite covers stay transparent.
		ImageBank.release(4);
		System.gc();
		Util.fillIntsDoubling(pixels, 0);
		
		// Get the size of the image
		Background.fitRect(4, 6, 0, 0, tmpRect);
		// The right and bottom of frame 6 placed at 0, 0 serve as width and height; the width is
		// also the stride shadeSprites writes with.
		short width = tmpRect[2];
		short height = tmpRect[3];
		shadeSprites(6, x, y, width);
		ImageBank.store(4, Image.createRGBImage(pixels, width, height, true));
		ImageBank.currentId = sceneId;
	}
	
	public static void renderTransition(int arg1, int arg2, int arg3, int arg4, int arg5) {
		// Check if scene already loaded
		if (ImageBank.currentId == 4) {
			return;
		}
		// Same flow as snapshotScene, but with the fixed id 4 and an image large enough for both
		// frames 6 and 7, shaded at fixed positions.
		ImageBank.release(4);
		System.gc();
		Util.fillIntsDoubling(pixels, 0);
		
		// Get the size of both images
		Background.fitRect(4, 6, 0, 0, tmpRect);
		Background.fitRect(4, 7, 0, 0, rectB);
		Util.unionRect(tmpRect, rectB);
		short width = tmpRect[2];
		short height = tmpRect[3];
		shadeSprites(6, 61, 212, width);
		shadeSprites(7, 180, 212, width);
		ImageBank.store(4, Image.createRGBImage(pixels, width, height, true));
		ImageBank.currentId = 4;
	}
	
	/**
	 * Copy the screen area under each sprite of a group into the pixel buffer
	 * and brighten it towards the sprite's centre.
	 */
	private static void shadeSprites(int group, int originX, int originY, int stride) {
		short[] frames;
		// Background.tiles[4] is a table whose word 1 is an offset to per-group entries. Each
		// entry gives the first and end index of parts of 4 shorts, holding a sprite id and a
		// destination x and y.
		int entry = (frames = Background.tiles[4])[1] + group;
		short first = frames[entry];
		
		// Iterate from the end
		for (int part = frames[entry + 1] - 4; part >= first; part -= 4) {
			// Parts are walked from last to first.
			short spriteId = frames[part];
			short destX = frames[part + 1];
			short destY = frames[part + 2];
			Background.fitRect(4, spriteId, originX, originY, tmpRect);
			int width = tmpRect[2] - tmpRect[0];
			int height = tmpRect[3] - tmpRect[1];
			// rectA becomes the on-screen part of the sprite's rectangle, since only that part can
			// be read from the offscreen image.
			Util.intersectRect(Util.setFullScreen(rectA), tmpRect);
			
			// Read the visible part into the end of the buffer
			int readPos;
			// The read lands near the end of pixels. copyPos skips the rows and columns clipped
			// off the top and left, so each visible pixel sits where it would in a full width-wide
			// copy starting at readPos.
			int copyPos = (readPos = pixels.length - width * height - (width - (rectA[2] - rectA[0])))
					+ (rectA[1] - tmpRect[1]) * width + (rectA[0] - tmpRect[0]);
			int copyWidth = rectA[2] - rectA[0];
			int copyHeight = rectA[3] - rectA[1];
			offscreenImage.getRGB(pixels, copyPos, copyWidth, rectA[0], rectA[1], copyWidth, copyHeight);
			
			// Spread rows to the full sprite width, last row first
			if (copyWidth != width) {
				// getRGB packs rows at copyWidth, and they are spread to the sprite width from the
				// last row up: each row's target lies at or after its source, so moving upward
				// would overwrite rows not yet moved. The first row is already in place.
				int row = 1;
				int from = copyPos + (copyHeight - 1) * copyWidth;
				int to = copyPos + (copyHeight - 1) * width;
				while (row < copyHeight) {
					System.arraycopy(pixels, from, pixels, to, copyWidth);
					row++;
					from -= copyWidth;
					to -= width;
				}
			}
			
			// The starting squared distance from the centre is (w/2)^2 + (h/2)^2. Each step right
			// adds 2px - width + 1 and each row down adds 2py - height + 1, tracking (px - w/2)^2
			// + (py - h/2)^2.
			int rowDist = width * width + height * height >> 2;
			int radius = width >> 1;
			int writePos = destY * stride + destX;
			int py = 0;
			while (py < height) {
				int dist = rowDist;
				rowDist += (py << 1) - height + 1;
				int out = writePos;
				int px = 0;
				while (px < width) {
					int color;
					int blue = (color = pixels[readPos]) & 0xff;
					int green = color >> 8 & 0xff;
					int red = color >> 16 & 0xff;
					
					// Brightness by distance from the centre
					int falloff;
					int squared;
					// falloff is 80 at the radius or beyond and up to 336 at the centre. Its
					// fourth power over 2^24, capped at 255, plus 128 gives the gain scale / 128.
					// At the centre 336 gives 441, then 759, capped to 255, so scale is 383, about
					// three times brighter; at the edge 80 gives 25, then 2, so scale is 130.
					int scale = 128 + Math.min((squared = (falloff = 80 + (Math.max(radius - Util.integerSqrt(dist), 0) << 8) / radius)
							* falloff >> 8) * squared >> 8, 255);
					int newBlue = Math.min(blue * scale >> 7, 255);
					int newGreen = Math.min(green * scale >> 7, 255);
					int newRed = Math.min(red * scale >> 7, 255);
					// The output pixel is opaque and written at destX, destY in a buffer whose
					// rows are stride wide.
					pixels[out] = 0xff000000 | newRed << 16 | newGreen << 8 | newBlue;
					dist += (px << 1) - width + 1;
					px++;
					readPos++;
					out++;
				}
				py++;
				writePos += stride;
			}
		}
	}
	
	/**
	 * Build the result screen.
	 */
	public static void buildResultScreen(int arg1, int arg2, int arg3, int arg4,
			int total, int score, int titleText) {
		
		// Set object properties
		heap[basePtr + 4] = -32767;
		// The status written above is 0x8001, a live type 1 record. Its word 12 becomes the amount
		// and word 11 the threshold of the count-up that the type 1 update runs, and word 13, its
		// status, starts at 0.
		heap[basePtr + 7] = (short) arg1;
		heap[basePtr + 8] = (short) arg2;
		heap[basePtr + 9] = (short) arg3;
		heap[basePtr + 10] = (short) arg4;
		heap[basePtr + 11] = (short) total;
		heap[basePtr + 12] = (short) score;
		heap[basePtr + 13] = 0;
		// Bounds come from layer 12, frame 39, at 22, 40, grown by 20 pixels on each side.
		Util.copyTransformedRect(heap, basePtr, 12, 39, 22, 40);
		Util.inflateWorkRect(basePtr, 20, 20);
		
		// Build the nested list of the points panel
		short panel = basePtr;
		// Each container is built the same way. Its address and objectCount are remembered, its
		// header words are skipped, word 6 points at the first child and the create calls append
		// children. Then basePtr is rewound, the child count is stored in word 5, and the whole
		// span is allocated so the outer list sees one record.
		int panelCount = objectCount;
		basePtr += 14;
		heap[panel + 6] = basePtr;
		short frame = ObjectSpawner.createObject(12, 4, 0, true, 22, 40);
		TextRenderer.setMode(1);
		SpriteLayout.createLabel(heap[frame] + heap[frame + 2] + TextRenderer.measureTime(12000) >> 1,
				heap[frame + 1] + heap[frame + 3] >> 1, progress / 100, 1);
		TextRenderer.setMode(8);
		SpriteLayout.createIcon(43, 8);
		SpriteLayout.createButton(heap[panel] + heap[panel + 2] + TextRenderer.charWidth('+') >> 1, 29, 7);
		// Six markers with icons; each is killed, so it is drawn but not updated.
		kill(ObjectSpawner.createObject(7, 9, 0, false, 48, 26));
		SpriteLayout.alignText(SpriteLayout.createIcon(TextRenderer.getCharAt(85), 1), 48, 19, 1);
		kill(ObjectSpawner.createObject(7, 9, 0, false, 52, 40));
		SpriteLayout.alignText(SpriteLayout.createIcon(TextRenderer.getCharAt(84), 1), 52, 33, 1);
		kill(ObjectSpawner.createObject(7, 9, 0, false, 48, 54));
		SpriteLayout.alignText(SpriteLayout.createIcon(TextRenderer.getCharAt(83), 1), 48, 47, 1);
		kill(ObjectSpawner.createObject(7, 9, 0, false, 38, 65));
		SpriteLayout.alignText(SpriteLayout.createIcon(TextRenderer.getCharAt(82), 1), 38, 58, 1);
		kill(ObjectSpawner.createObject(7, 9, 0, false, 23, 68));
		SpriteLayout.alignText(SpriteLayout.createIcon(TextRenderer.getCharAt(81), 1), 23, 61, 1);
		kill(ObjectSpawner.createObject(7, 9, 0, false, 7, 64));
		SpriteLayout.alignText(SpriteLayout.createIcon(TextRenderer.getCharAt(80), 1), 7, 57, 1);
		short panelSize = (short) (basePtr - panel);
		basePtr = panel;
		heap[basePtr + 5] = (short) (objectCount - panelCount);
		objectCount = panelCount;
		// The 14-word header plus its children become a single type 1 record.
		panelHandle = allocate(panelSize);
		
		disable(menuHandle = SpriteLayout.spawnSprite(5, 293, 230, 27, 2, 27, 1, -32768));
		ParticleLayer.create(1235);
		disable(pointsHandle = SceneBuilder.createHeader());
		
		// heap[47] to heap[52] are six values from the data section. They go to the save store, to
		// the summary labels, and as stage sizes to the detail panel.
		short score5 = heap[52];
		short score4 = heap[51];
		short score3 = heap[50];
		short score2 = heap[49];
		short score1 = heap[48];
		short score0 = heap[47];
		short title = (short) titleText;
		SaveStore.setGradeMarks(score0, score1, score2, score3, score4, score5);
		
		// Summary panel
		heap[basePtr + 4] = -32754;
		// The status written above is 0x800E, a live type 14 record covering the screen; in
		// gameMode 2 it is left with no children.
		Util.setRect(heap, basePtr, 0, 0, 240, 320);
		Background.fitRect(12, 58, 120, 160, tmpRect);
		short left = (short) (tmpRect[0] + 30);
		short top = tmpRect[1];
		short innerWidth = (short) (tmpRect[2] - left - 30);
		short summary = basePtr;
		int summaryCount = objectCount;
		basePtr += 7;
		heap[summary + 6] = basePtr;
		if (gameMode != 2) {
			ObjectSpawner.createObject(12, -32768, 58, false, 120, 160);
			TextRenderer.setMode(2);
			SpriteLayout.balanceSprite(SpriteLayout.createSprite(left + 10, top - 7, innerWidth - 20, 44, 2, 15, 1, title));
			ObjectSpawner.createObject(12, -32768, 79, false, 120, 160);
			// The row top comes from the bounds of the child that begins at word 33 of the
			// container.
			short rowTop = (short) (heap[summary + 33 + 1] + 10);
			short column = ObjectSpawner.createObject(12, -32768, 38, false, 140, rowTop + 35);
			short columnLeft = heap[column];
			short labelX = (short) (heap[column + 2] + 35);
			short labelY = (short) (rowTop + 52);
			// Six labels 21 pixels apart, with heap[52] lowest on screen.
			SpriteLayout.createLabel(labelX, (short) (labelY + 105), score5, 1);
			SpriteLayout.createLabel(labelX, (short) (labelY + 84), score4, 1);
			SpriteLayout.createLabel(labelX, (short) (labelY + 63), score3, 1);
			SpriteLayout.createLabel(labelX, (short) (labelY + 42), score2, 1);
			SpriteLayout.createLabel(labelX, (short) (labelY + 21), score1, 1);
			SpriteLayout.createLabel(labelX, (short) labelY, score0, 1);
			byte side = CalendarScreen.sideIndex;
			TextRenderer.setMode(1);
			int headerText = gameMode == 0 ? 102 : 79;
			SpriteLayout.balanceSprite(SpriteLayout.createSprite(left + 5, rowTop, 155, 30, 1, TextRenderer.textWidth, 1, headerText));
			short monthY = (short) (rowTop + 18);
			ObjectSpawner.createObject(12, -32768, side + 59, false, left - 25, monthY - 5);
			short rowsTop = (short) (monthY - 4);
			TextRenderer.setMode(1);
			short rowY = (short) (rowsTop + 25);
			int row = 0;
			while (row < 6) {
				SpriteLayout.balanceSprite(SpriteLayout.createSprite(columnLeft - 95, rowY, 95, TextRenderer.textWidth << 1, 1,
						TextRenderer.textWidth - 1, 8, (short) (row + 86)));
				row++;
				rowY += 21;
			}
			SceneBuilder.createPanel(89, 90);
		}
		short summarySize = (short) (basePtr - summary);
		basePtr = summary;
		heap[basePtr + 5] = (short) (objectCount - summaryCount);
		objectCount = summaryCount;
		disable(titleHandle = allocate(summarySize));
		
		// Detail panel with the score differences
		short headerTitle = (short) (55 + screenId);
		// The detail panel's stages are the first value and the gaps between successive values,
		// which the type 15 update walks to convert between limits and gauge units.
		short diff5 = (short) (heap[52] - heap[51]);
		short diff4 = (short) (heap[51] - heap[50]);
		short diff3 = (short) (heap[50] - heap[49]);
		short diff2 = (short) (heap[49] - heap[48]);
		short diff1 = (short) (heap[48] - heap[47]);
		short firstScore = heap[47];
		// 0x800F: a live type 15 record whose state in word 7 starts at 0.
		heap[basePtr + 4] = -32753;
		Util.copyTransformedRect(heap, basePtr, 12, 58, 120, 160);
		short panelLeft = (short) (tmpRect[0] + 30);
		short panelTop = tmpRect[1];
		short panelWidth = (short) (tmpRect[2] - panelLeft - 30);
		heap[basePtr + 7] = 0;
		heap[basePtr + 13] = diff5;
		heap[basePtr + 12] = diff4;
		heap[basePtr + 11] = diff3;
		heap[basePtr + 10] = diff2;
		heap[basePtr + 9] = diff1;
		heap[basePtr + 8] = firstScore;
		heap[basePtr + 14] = 0;
		short details = basePtr;
		int detailsCount = objectCount;
		basePtr += 21;
		heap[details + 6] = basePtr;
		if (gameMode != 2) {
			ObjectSpawner.createObject(12, -32768, 58, false, 120, 160);
			SpriteLayout.balanceSprite(SpriteLayout.createSprite(panelLeft + 10, panelTop - 7, panelWidth - 20, 44, 2, 15, 1, headerTitle));
			ObjectSpawner.createObject(12, -32768, 79, false, 120, 160);
			Background.fitRect(12, 79, 120, 160, rectB);
			short frameLeft = rectB[0];
			int frameTop = rectB[1];
			int frameWidth = rectB[2] - frameLeft;
			int frameHeight = rectB[3] - frameTop;
			frameTop += 15;
			ObjectSpawner.createObject(12, -32768, 38, false, 140, frameTop);
			Background.fitRect(12, 38, 140, frameTop, tmpRect);
			short columnLeft = tmpRect[0];
			int rowY = tmpRect[1] + 3;
			int barY = frameTop + 13;
			
			// Progress bar object
			heap[basePtr + 4] = -32745;
			// The status written above is 0x8017, a type 23 bar, with word 9 at 6000, word 10 at 0
			// (mode 0 shows no fill) and word 7 at 0. kill keeps it from updating until setAlive.
			heap[basePtr + 5] = 139;
			heap[basePtr + 6] = (short) barY;
			heap[basePtr + 8] = 8;
			heap[basePtr + 9] = 6000;
			heap[basePtr + 10] = 0;
			Util.setRect(heap, basePtr, 139, barY, 3, 125);
			short bar = allocate((short) 11);
			heap[bar + 7] = 0;
			kill(bar);
			TextRenderer.setMode(1);
			int row = 0;
			while (row < 6) {
				SpriteLayout.balanceSprite(SpriteLayout.createSprite(columnLeft - 95, rowY, 95, 40, 1, TextRenderer.textWidth - 1, 8, row + 86));
				row++;
				rowY += 21;
			}
			SpriteLayout.alignSprite(SpriteLayout.createSprite(0, 240, 240, 20, 1, 21, 1, 92));
			disable(SpriteLayout.createLabel(columnLeft + 60, frameTop, 59990, 1));
			disable(ObjectSpawner.spawnObject(12, -32768, 70, frameLeft + 13, frameTop - 8));
			disable(SpriteLayout.createSprite(frameLeft + 32, frameTop - 6, frameWidth - 42, 50, 1, 12, 1, 104));
			TextRenderer.setMode(2);
			disable(SpriteLayout.spawnSprite(frameLeft + 10, 147, frameWidth - 20, 40, 2, 14, 1, -32768));
			TextRenderer.setMode(1);
			short message = disable(SpriteLayout.createSprite(frameLeft + 20, 183, frameWidth - 40, frameTop + frameHeight - 183, 1,
					TextRenderer.textWidth, 1, 94));
			SpriteLayout.createButton(heap[message] + heap[message + 2] >> 1, heap[message + 3] - 6, 2);
			TextRenderer.setMode(0);
			disable(SpriteLayout.createSprite(0, 0, 30, 10, 0, TextRenderer.textWidth, 4, -32768));
			disable(SpriteLayout.createSprite(frameLeft + 20, 183, frameWidth - 40, frameTop + frameHeight - 183, 1, 12, 1,
					SaveStore.readCount(screenId, 192) - 1 + 105));
			short footer = disable(SpriteLayout.alignSprite(SpriteLayout.createSprite(0, 223, 230, 20, 1, 16, 1, 143)));
			disable(SpriteLayout.createButton(heap[footer + 2] + 1, 227, 1));
			SceneBuilder.createPanel(87, 98);
			SceneBuilder.selectedSlot = disable(SceneBuilder.createTile(112, 2, 88, 87));
			ParticleLayer.create(1234);
		}
		// The 21-word header plus its children become the result record, hidden until it is shown.
		short detailsSize = (short) (basePtr - details);
		basePtr = details;
		heap[basePtr + 5] = (short) (objectCount - detailsCount);
		objectCount = detailsCount;
		disable(resultHandle = allocate(detailsSize));
	}
	
	public static void openMenu(short handle, int count) {
		// In gameMode 2 no menu is shown, and timer is set to -1 so the waiting state that follows
		// ends on its next update.
		if (gameMode == 2) {
			timer = -1;
			return;
		}
		enableRedraw(handle);
		// Text 100 is used for a count of 2 or more, and 101 otherwise.
		int text = count >= 2 ? 100 : 101;
		// Marks the side index, and 0 in gameMode 0, in a 3-bit set so that nextFreeBit returns an
		// unmarked index, which is added to 59.
		Util.initBitSet(3);
		Util.markBit(CalendarScreen.sideIndex);
		if (gameMode == 0) {
			Util.markBit(0);
		}
		SceneBuilder.drawButtonPanel(handle, text, 59 + Util.nextFreeBit());
		disable(menuHandle);
	}
	
	/**
	 * Spawn the particle effect for a result rank.
	 */
	public static short spawnEffect(int owner, int rank, int x, int y) {
		// Returns the handle of the first spawn so callers can poll EffectFactory.isFinished; rank
		// 3 and ranks outside 0 to 5 return -1.
		short handle = -1;
		switch (rank) {
		case 0:
			handle = EffectFactory.spawn(3, 800, owner, x, y, 100, 1400);
			EffectFactory.spawn(4, owner, x, y, 20, 750);
			break;
		case 1:
			handle = EffectFactory.spawn(2, 650, owner, x, y, 75, 0);
			break;
		case 2:
			handle = EffectFactory.spawn(0, 1300, owner, x, y, 100, 1400);
			EffectFactory.spawn(2, 1300, owner, x << 6, y << 6, 0, 0, 7, 2, 0);
			break;
		case 3:
			EffectFactory.spawn(2, owner, x, y, 20, 1200);
			break;
		case 4:
			handle = EffectFactory.spawn(4, 1000, owner, x, y, 80, 0);
			EffectFactory.spawn(4, owner, x, y, 20, 750);
			break;
		case 5:
			handle = EffectFactory.spawn(1, 350, owner, x, y, 100, 800);
			break;
		default:
			break;
		}
		return handle;
	}
	
	public static void animateHandle(int rank) {
		spawnBurst(1235, menuHandle, rank, 1000);
	}
	
	/**
	 * Show a rank label and burst particles from it.
	 */
	public static void spawnBurst(int owner, int handle, int rank, int life) {
		enableRedraw(handle);
		// The label shows text rank + 86.
		SpriteLayout.layoutText(handle, (short) (rank + 86));
		SpriteLayout.setHighlight(handle, 1000);
		for (int i = 0; i < 3; i++) {
			short x = heap[handle];
			short y = heap[handle + 1];
			int width = heap[handle + 2] - x;
			// Three particles start up to 10 pixels left of the label's left edge and 12 below its
			// top, in 6 fractional bits, with a horizontal speed of width * 64 / 15: a 90-pixel
			// label gives 384.
			EffectFactory.spawn(2, 1000, owner, (short) (x + Util.randomCentered(-10, 0) << 6), (short) (y + 12 << 6),
					(short) ((width << 6) / 15), 0, 7, 2, Math.abs(Util.randomBelow(4)));
		}
	}
	
	public static void playSfx(int id) {
		// Maps the caller's ids 0 to 5 to sound numbers; any other id plays nothing.
		switch (id) {
		case 0:
			GameMain.worldView.playSound(6, false);
			return;
		case 1:
			GameMain.worldView.playSound(3, false);
			return;
		case 2:
			GameMain.worldView.playSound(0, false);
			return;
		case 3:
			GameMain.worldView.playSound(7, false);
			return;
		case 4:
			GameMain.worldView.playSound(2, false);
			return;
		case 5:
			GameMain.worldView.playSound(11, false);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Update the main screen.
	 */
	public static void updateScreen() {
		// Check if transitioning
		if (transitionPending) {
			// The result of step decides below whether the screen's own logic runs this frame.
			boolean stepped = Sequencer.step();
			
			// Check if transition complete
			if (!Sequencer.running) {
				// When the sequence ends, flag 188 is saved for this screen. In gameMode 4 the
				// state is popped; otherwise the current screen is started with savedSelection.
				transitionPending = false;
				SaveStore.setFlag(screenId, 188, 1);
				if (gameMode == 4) {
					GameMain.popState();
					Input.keys = 0;
					return;
				}
				
				// Start the current game screen
				switch (screenId) {
				case 0:
					Level0.drawOne(savedSelection);
					break;
				case 1:
					TransfigurationScene.playTurn(savedSelection);
					break;
				case 2:
					StageRunner.playRound(savedSelection);
					break;
				case 3:
					LevelScene.buildLevel(savedSelection);
					break;
				case 4:
					CharmsScene.playTurn(savedSelection);
					break;
				case 5:
					CreatureScene.enterLevel(savedSelection);
					break;
				case 6:
					HerbologyScene.playRound(savedSelection);
					break;
				case 7:
					HistoryOfMagicScene.runRound(savedSelection);
					break;
				default:
					break;
				}
			}
			// A false step skips the screen's own update for this frame.
			if (!stepped) {
				return;
			}
		}
		
		switch (screenId) {
		case 0:
			// frameLimit is set for the current screen on every call.
			GameMain.frameLimit = 64;
			// The back key with a first value of 90 leaves the screen, clearing a pending
			// transition and saving its flag as the normal end would.
			if (Input.isDown(65536) && SceneBuilder.getFirstValue() == 90) {
				System.out.println("Back from Divination: state = " + subState);
				if (transitionPending) {
					transitionPending = false;
					SaveStore.setFlag(screenId, 188, 1);
				}
				GameMain.popState();
				Input.keys = 0;
				break;
			}
			
			// Screen 0 steps: 0 waits for a key or a transition, 1 waits 2500, 2 takes one of four
			// answers, 3 and 4 copy the result sprite's position to the display, 12 waits for it,
			// 11 waits for the effect and menu, 8 records the result and moves on, 9 handles the
			// result screen, 10 waits on the midpoint menu, 13 revives the panel and 5 leaves.
			switch (subState) {
			case 0:
				if (!Input.isDown(49184) && !transitionPending) {
					break;
				}
				subState = 1;
				disable(titleHandle);
				timer = 2500;
				enableRedraw(Level0.wheelHandle);
				Input.keys = 0;
				break;
			case 1:
				if ((timer -= GameMain.frameTime) < 0) {
					subState = 2;
					setAlive(panelHandle);
					enableRedraw(Level0.choiceHandle);
					disable(Level0.wheelHandle);
				}
				break;
			case 2:
				for (int i = 0; i < 4; i++) {
					if (Input.isDown(Util.bitMasks[i])) {
						Level0.choice = i;
						// heap[58] holds the right answer. A right choice sets cursorX from
						// Level0.findLevel(moveDist), and a wrong one sets 5 and vibrates; cursorX
						// is later passed as the rank to spawnEffect and animateHandle.
						if (heap[58] == Level0.choice) {
							// Right choice
							subState = 3;
							GameMain.worldView.playSound(8, false);
							Level0.resultSprite = (short) (Level0.spriteBase + (Level0.choice << 1) * 12);
							Level0.cursorX = Level0.findLevel(moveDist);
							SceneBuilder.applyChange(panelHandle, 0);
						} else {
							// Wrong choice
							GameMain.worldView.playSound(1, false);
							GameMain.worldView.vibrate(500);
							subState = 4;
							Level0.resultSprite = (short) (Level0.spriteBase + ((Level0.choice << 1) + 1) * 12);
							Level0.cursorX = 5;
							SceneBuilder.applyChange(panelHandle, -1);
						}
						Input.keys = 0;
					}
				}
				break;
			case 3:
			case 4:
				subState = 12;
				heap[Level0.displaySprite + 10] = heap[Level0.resultSprite + 10];
				heap[Level0.displaySprite + 11] = heap[Level0.resultSprite + 11];
				enableRedraw(Level0.displaySprite);
				break;
			case 5:
				Input.keys = 0;
				GameMain.popState();
				return;
			case 8: {
				if (!transitionPending) {
					SaveStore.addResult(Level0.cursorX);
				}
				// While pages remain the next one follows; after the last page, the result screen
				// opens in state 9.
				boolean hasNextPage = Level0.pageIndex + 1 < Level0.pageCount;
				if (!hasNextPage) {
					subState = 9;
					SceneBuilder.setBounds(resultHandle, trackPos, baseX);
					enableRedraw(resultHandle);
					disable(Level0.choiceHandle);
					disable(panelHandle);
					enableRedraw(cursorHandle);
					SceneBuilder.drawItem(cursorHandle, 98);
					SceneBuilder.drawOffsetItem(cursorHandle, 87);
					break;
				}
				// At index pageCount / 2 - 1, which is 4 of 10 pages, the menu shows the average
				// so far, rankSum / (pageIndex + 1); this is skipped while a transition is
				// pending.
				if (Level0.pageIndex == (Level0.pageCount >> 1) - 1 && !transitionPending) {
					short average = (short) (SaveStore.rankSum / (Level0.pageIndex + 1));
					timer = 1800;
					subState = 10;
					disable(Level0.choiceHandle);
					openMenu(pointsHandle, average);
					break;
				}
				Level0.decodeNextPage();
				enableRedraw(Level0.choiceHandle);
				break;
			}
			case 9:
				if (Input.isDown(49184)) {
					int choice;
					if ((choice = SceneBuilder.handleTurn(resultHandle)) == 1) {
						subState = 5;
					} else if (choice == 2) {
						Level0.drawOne(savedSelection);
					}
					Input.keys = 0;
				}
				if (Input.isDown(65536)) {
					SceneBuilder.handleSelect(resultHandle);
					Input.keys = 0;
				}
				break;
			case 10:
				// The menu ends after 1800 or on key 16384, and the next page is decoded.
				if ((timer -= GameMain.frameTime) >= 0 && !Input.isDown(16384)) {
					break;
				}
				Level0.decodeNextPage();
				enableRedraw(Level0.choiceHandle);
				disable(pointsHandle);
				break;
			case 11:
				if (SpriteLayout.isOffscreen(menuHandle) && EffectFactory.isFinished(Level0.cursorY)) {
					subState = 8;
					disable(menuHandle);
					Level0.cursorY = -1;
					break;
				}
				if (EffectFactory.isFinished(Level0.cursorY)) {
					Level0.cursorY = -1;
				}
				break;
			case 12:
				// The display sprite reaching frame 2 triggers the rank effect at the result
				// sprite's position.
				if (heap[Level0.displaySprite + 6] == 2) {
					subState = 11;
					enableRedraw(Level0.resultSprite);
					short x = heap[Level0.resultSprite + 10];
					short y = heap[Level0.resultSprite + 11];
					Level0.resultSprite = -1;
					SceneBuilder.drawItem(cursorHandle, 98);
					Level0.cursorY = spawnEffect(1235, Level0.cursorX, x, y);
					animateHandle(Level0.cursorX);
				}
				break;
			case 13:
				setAlive(panelHandle);
				subState = 2;
				return;
			default:
				break;
			}
			updateObjects();
			return;
			
		case 1:
			GameMain.frameLimit = 32;
			TransfigurationScene.tick();
			break;
			
		case 2:
			GameMain.frameLimit = 32;
			if (Input.isDown(65536) && SceneBuilder.getFirstValue() == 90) {
				System.out.println("Back from Potion: state = " + subState);
				if (transitionPending) {
					transitionPending = false;
					SaveStore.setFlag(screenId, 188, 1);
				}
				GameMain.popState();
				Input.keys = 0;
				break;
			}
			
			// Screen 2 steps: 0 and 1 as in screen 0, 2 deals cards and then picks one, 3 counts
			// matches, 4 takes a numeric key, 5 checks it, 6 to 9 show the rank effect, 14 waits
			// 500, 10 records the result and moves on, 11 handles the result screen, 13 waits on
			// the midpoint menu and 12 leaves.
			switch (subState) {
			case 0:
				if (!Input.isDown(49184) && !transitionPending) {
					break;
				}
				subState = 1;
				disable(titleHandle);
				timer = 2500;
				enableRedraw(StageRunner.sortKey);
				Input.keys = 0;
				break;
			case 1:
				if ((timer -= GameMain.frameTime) < 0) {
					subState = 2;
					disable(StageRunner.sortKey);
					StageRunner.dealTimer = 0;
					StageRunner.doneCount = 0;
					StageRunner.doneSlots = 0;
				}
				break;
			case 2:
				if (StageRunner.isStageComplete()) {
					// Pick the card to guess
					Util.useMainRandom();
					// The pick is drawn between useMainRandom and useEffectRandom, as is the deal
					// roll below.
					StageRunner.pickIndex = (short) Math.abs(Util.randomBelow(StageRunner.itemCount));
					Util.useEffectRandom();
					short card = heap[StageRunner.itemsBase + StageRunner.pickIndex];
					short firstFrame = heap[card + 6];
					short secondFrame = heap[card + 7];
					Util.setSpriteTarget(6, StageRunner.firstSprite, -32768, firstFrame);
					Util.copyTransformedRect(heap, StageRunner.firstSprite, 6, firstFrame,
							heap[StageRunner.firstSprite + 10], heap[StageRunner.firstSprite + 11]);
					Util.setSpriteTarget(7, StageRunner.secondSprite, -32768, secondFrame);
					Util.copyTransformedRect(heap, StageRunner.secondSprite, 7, secondFrame,
							heap[StageRunner.secondSprite + 10], heap[StageRunner.secondSprite + 11]);
					enableRedraw(StageRunner.secondSprite);
					enableRedraw(StageRunner.firstSprite);
					enableRedraw(StageRunner.buttonC);
					enableRedraw(StageRunner.buttonD);
					subState = 3;
					timer = 3000;
					enableRedraw(panelHandle);
					kill(panelHandle);
					break;
				}
				
				// Deal one card at a time
				if ((StageRunner.dealTimer -= GameMain.frameTime) < 0) {
					// One deal happens per scaleX of frame time. A slot is dealt when a roll from
					// randomBelow(101) is below bonusChance, or when all items are out, and this
					// halves the chance. Each item dealt sets the chance to 40, or to 44 if it
					// already was 40.
					StageRunner.dealTimer = StageRunner.scaleX;
					Util.useMainRandom();
					int roll = Math.abs(Util.randomBelow(101));
					Util.useEffectRandom();
					if (StageRunner.doneSlots < StageRunner.slotCount
							&& (roll < StageRunner.bonusChance || StageRunner.doneCount == StageRunner.itemCount)) {
						enableRedraw(heap[StageRunner.slotBase + StageRunner.doneSlots]);
						StageRunner.doneSlots++;
						StageRunner.bonusChance >>= 1;
						break;
					}
					if (StageRunner.doneCount < StageRunner.itemCount) {
						enableRedraw(heap[StageRunner.itemsBase + StageRunner.doneCount]);
						StageRunner.doneCount++;
						if (StageRunner.bonusChance != 40) {
							StageRunner.bonusChance = 40;
							break;
						}
						StageRunner.bonusChance += 4;
					}
				}
				break;
			case 3:
				subState = 4;
				StageRunner.countMatches();
				setAlive(panelHandle);
				break;
			case 4:
				// The key index becomes frame key + 28 on the result sprite, and state 5 compares
				// frame - 28 with matchCount: key 3 gives frame 31 and answer 3.
				if (Input.isDown(1023)) {
					int key = Input.nextKey();
					subState = 5;
					disable(StageRunner.buttonC);
					enableRedraw(StageRunner.resultSprite);
					heap[StageRunner.resultSprite + 6] = (short) (key + 28);
					Util.copyTransformedRect(heap, StageRunner.resultSprite, 6, (short) (key + 28),
							heap[StageRunner.resultSprite + 10], heap[StageRunner.resultSprite + 11]);
					expandClip(StageRunner.resultSprite);
				}
				break;
			case 5:
				if (heap[StageRunner.resultSprite + 6] - 28 == StageRunner.matchCount) {
					subState = 6;
					GameMain.worldView.playSound(8, false);
					StageRunner.cursorX = StageRunner.findLevel(moveDist);
					StageRunner.isActive = true;
					SceneBuilder.applyChange(panelHandle, 0);
				} else {
					subState = 7;
					GameMain.worldView.playSound(1, false);
					GameMain.worldView.vibrate(500);
					StageRunner.cursorX = 5;
					SceneBuilder.applyChange(panelHandle, -1);
					StageRunner.isActive = false;
				}
				Input.keys = 0;
				timer = 2000;
				expandClip(StageRunner.resultSprite);
				break;
			case 6:
			case 7:
				subState = 8;
				enableRedraw(StageRunner.buttonF);
				break;
			case 8:
				if (heap[StageRunner.buttonF + 6] == 2) {
					subState = 9;
					SceneBuilder.drawItem(cursorHandle, 98);
					StageRunner.effectHandle = spawnEffect(1235, StageRunner.cursorX, 150, 160);
					animateHandle(StageRunner.cursorX);
					if (StageRunner.isActive) {
						// After the effect, the result frame moves from base 28 to base 48 for a
						// right answer, or to base 38 for a wrong one.
						heap[StageRunner.resultSprite + 6] = (short) (heap[StageRunner.resultSprite + 6] - 28 + 48);
						break;
					}
					heap[StageRunner.resultSprite + 6] = (short) (heap[StageRunner.resultSprite + 6] - 28 + 38);
				}
				break;
			case 9:
				if (SpriteLayout.isOffscreen(menuHandle) && EffectFactory.isFinished(StageRunner.effectHandle)) {
					timer = 500;
					subState = 14;
					StageRunner.effectHandle = -1;
					break;
				}
				if (EffectFactory.isFinished(StageRunner.effectHandle)) {
					StageRunner.effectHandle = -1;
				}
				break;
			case 10: {
				if (!transitionPending) {
					SaveStore.addResult(StageRunner.cursorX);
				}
				boolean hasNextRound = StageRunner.stepIndex + 1 < StageRunner.stepCount;
				if (!hasNextRound) {
					subState = 11;
					SceneBuilder.setBounds(resultHandle, trackPos, baseX);
					enableRedraw(resultHandle);
					enableRedraw(cursorHandle);
					SceneBuilder.drawItem(cursorHandle, 98);
					SceneBuilder.drawOffsetItem(cursorHandle, 87);
					break;
				}
				// Same midpoint menu as screen 0, skipped while a transition is pending.
				if (!transitionPending && StageRunner.stepIndex == (StageRunner.stepCount >> 1) - 1) {
					short average = (short) (SaveStore.rankSum / (StageRunner.stepIndex + 1));
					timer = 1800;
					subState = 13;
					openMenu(pointsHandle, average);
					break;
				}
				StageRunner.startStage();
				break;
			}
			case 11:
				if (Input.isDown(49184)) {
					int choice;
					if ((choice = SceneBuilder.handleTurn(resultHandle)) == 1) {
						subState = 12;
					} else if (choice == 2) {
						StageRunner.playRound(savedSelection);
					}
					Input.keys = 0;
				}
				if (Input.isDown(65536)) {
					SceneBuilder.handleSelect(resultHandle);
					Input.keys = 0;
				}
				break;
			case 12:
				GameMain.popState();
				Input.keys = 0;
				return;
			case 13:
				// Times out if nothing is selected
				if ((timer -= GameMain.frameTime) >= 0 && !Input.isDown(16384)) {
					break;
				}
				StageRunner.startStage();
				break;
			case 14:
				if ((timer -= GameMain.frameTime) < 0) {
					subState = 10;
					disable(menuHandle);
				}
				break;
			default:
				break;
			}
			updateObjects();
			return;
			
		// The remaining screens run their own update with a frame limit of 64.
		case 3:
			GameMain.frameLimit = 64;
			LevelScene.runStateMachine();
			return;
		case 4:
			GameMain.frameLimit = 64;
			CharmsScene.updateState();
			return;
		case 5:
			GameMain.frameLimit = 64;
			CreatureScene.updateState();
			return;
		case 6:
			GameMain.frameLimit = 64;
			HerbologyScene.updateState();
			return;
		case 7:
			GameMain.frameLimit = 64;
			HistoryOfMagicScene.update();
			return;
		default:
			break;
		}
	}
	
	/** 
	 * Clear the LCD screen.
	 */
	public static void clearScreen() {
		Util.graphics.setColor(0);
		Util.graphics.fillRect(0, 0, 240, 320);
	}
	
	public static short allocateBlank() {
		// A 6-word type 0 record covering the screen. It is not alive, so it is never updated, and
		// it draws the offscreen image when its area needs repainting or it is flagged.
		heap[basePtr + 4] = 0;
		heap[basePtr + 5] = 0;
		Util.setRect(heap, basePtr, 0, 0, 240, 320);
		return allocate((short) 6);
	}
	
	//====================================================================
	//==== Other names of the object methods
	//====================================================================
	public static short release(int h) { return disable(h); }
	/**
	 * showMenu and hold only show the record and flag it for a full redraw.
	 */
	public static void showMenu(int h) { enableRedraw(h); }
	public static short hold(int h) { enableRedraw(h); return (short) h; }
	public static void selectSprite(int h) { expandClip(h); }
	/**
	 * redraw and flush mark the whole screen for repainting; neither of them draws anything.
	 */
	public static void redraw() { resetClip(); }
	public static void flush() { resetClip(); }
	public static short linkNode(short length) { return allocate(length); }
	public static void advance() { drawObjectList(); }
	
}
