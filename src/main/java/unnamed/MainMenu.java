/*
 * Runs the main menu screen. buildLookupTable reads the menu tables from archived bytes.
 * showMainMenu builds the six-row list, its cursor and its hidden confirmation panels, and
 * handleKeys turns key presses into actions according to subState. Navigation keeps a stack of
 * five-short frames in heap, with heap[62] pointing at the current one: the menu id, the parent
 * item id, the selected index, the top visible index and the cursor y. Per-menu descriptors start
 * at heap[118], two shorts per menu: a countTable offset for its item ids and a visibility
 * bitmask. The next menu's offset marks the end, so the item count is heap[entry + 2] -
 * heap[entry]. buildLookupTable must run before showMainMenu, and showMainMenu must run before
 * handleKeys handles subState 0.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.midlet.MIDlet;

public class MainMenu extends GameState {

	private static int tickCount;
	public static void touch(int i) {
		tickCount = tickCount;
	}

	/**
	 * The first length byte loads a leading block into countTable at 0. The next byte gives the
	 * menu count. For each menu it records the current offset and a visibility mask, then reads
	 * that menu's item bytes after it, so each descriptor's offset is where its items start.
	 */
	public static void buildLookupTable() throws IOException {
		short offset = Util.readBytes(countTable, (short) 0, Util.readUnsignedByte());
		basePtr = 118;
		int count = Util.readUnsignedByte();
		for(int j = 0; j < count; j++) {
			heap[basePtr++] = offset;
			short mask = -1;
			// Menu 6 holds paired toggle rows, and exactly one row of each pair stays visible. For
			// example, with worldView.enabled true bit 1 is cleared, so item 0 shows and item 1 is
			// hidden; with it false bit 0 is cleared instead. Bits 2 and 3 follow vibrateEnabled
			// the same way.
			if(j == 6) {
				mask &= ~(1 << (GameMain.worldView.enabled ? 1 : 0)) & ~(1 << (GameMain.worldView.vibrateEnabled ? 3 : 2));
				// hide the language entry when there is only one to choose from
				if(DataArchive.entries.length < 2)
					mask &= ~0x10;
			}
			// With moreGamesMode 0 the root menu shows every item except index 8.
			if(j == 0 && GameMain.moreGamesMode == 0)
				mask = (short) ~256;
			heap[basePtr++] = mask;
			offset = Util.readBytes(countTable, offset, Util.readUnsignedByte());
		}
		// Appends one more menu after the archived ones. It is fully visible (mask -1), and its
		// item ids are -1, -2, … with one id per DataArchive entry. Its closing offset is written
		// after them so its item count is computed like the rest.
		heap[basePtr++] = offset;
		heap[basePtr++] = -1;
		for(int j = 0; j < DataArchive.entries.length; j++)
			countTable[offset++] = (byte) (-j - 1);
		heap[basePtr++] = offset;
		// heap[45] keeps the first free countTable offset, and heap[46] keeps the first free heap
		// slot after the descriptors. Every screen builder resets basePtr to heap[46] so it reuses
		// the scratch space after that point.
		heap[45] = offset;
		heap[46] = basePtr;
		// Starts the frame stack with one frame at heap[63]: root menu 0, selection 0, cursor y
		// 102.
		heap[62] = 63;
		heap[63] = 0;
		heap[64] = 0;
		heap[65] = 0;
		heap[67] = 102;
	}
	
	/**
	 * Picks a suffix message id from the last digit: 1→96, 2→97, 3→98, and anything else→99. Every
	 * value from 4 through 20 also gives 99. For example, 22 gives 97, 12 gives 99, 111 gives 96,
	 * and negative values fall to 99.
	 */
	public static int iconFor(int i) {
		if(i > 3 && i < 21)
			return 99;
		switch(i % 10) {
		default:
			return 99;
		case 1:
			return 96;
		case 2:
			return 97;
		case 3:
			return 98;
		}
	}

	/**
	 * statIndex picks one of four chart series (0..3). levelIndex is the page shown: 0..8 on the
	 * stats screen, where 8 is the totals page, and 0..7 on the chart.
	 */
	private static byte statIndex = 0;
	/**
	 * Handle of the object that handleKeys moves to the selected row.
	 */
	private static int buttonId;
	private static byte levelIndex;

	/**
	 * Builds the page text through TextRenderer, with rows separated by '|', then wraps it in a
	 * dialog. Levels below 8 show per-level counters and records, and level 8 shows overall
	 * totals.
	 */
	private static void drawStatsScreen(int level) {
		basePtr = heap[46];
		objectCount = 0;
		Util.graphics = offscreenGraphics;
		clearScreen();
		Util.graphics = null;
		String str = DataArchive.langCodes[GameMain.languageIndex];
		boolean german = str.equals("de");
		boolean spanish = str.startsWith("es");
		TextRenderer.resetText();
		int titleId;
		if(level < 8) {
			titleId = level + 55;
			int total = 0;
			// Six counters are stored at stat offsets 0, 2, …, 10. Their sum decides between the
			// empty message and the full page.
			for(int k = 0; k < 6; k++)
				total += SaveStore.readStat(level, 0 + (k << 1));

			if(total == 0) {
				TextRenderer.appendChar('|');
				TextRenderer.appendChar('|');
				TextRenderer.appendChar('|');
				TextRenderer.appendMessage(160);
			} else {
				TextRenderer.appendMessage(146);
				TextRenderer.appendChar(' ');
				TextRenderer.appendMessage(level + 55);
				// Chooses plural or singular wording. A total of 3 appends " 3" and message 147,
				// while a total of 1 uses message 148 and prints no number.
				if(total > 1) {
					TextRenderer.appendChar(' ');
					TextRenderer.appendInt(total);
					TextRenderer.appendMessage(147);
				} else {
					TextRenderer.appendMessage(148);
				}
				TextRenderer.appendChar('|');
				TextRenderer.appendChar('|');
				TextRenderer.appendMessage(149);
				TextRenderer.appendChar('|');
				// Lists only counters above zero, each labelled by message 86 + k.
				for(int k = 0; k < 6; k++) {
					int count;
					if((count = SaveStore.readStat(level, 0 + (k << 1))) > 0) {
						TextRenderer.appendMessage(k + 86);
						TextRenderer.appendChar(':');
						TextRenderer.appendChar(' ');
						TextRenderer.appendInt(count);
						TextRenderer.appendChar('|');
					}
				}

				TextRenderer.appendChar('|');
				TextRenderer.appendMessage(150);
				TextRenderer.appendChar('|');
				// Four records, each a time in tenths plus a stored day, month and year. A time of
				// 123 prints "12.3s", or "12,3s" for German. It is followed by the day (with a
				// trailing '.' for German), the month name message 279 + month and year + 2000.
				// Spanish inserts "de " before the year.
				for(int k = 0; k < 4; k++) {
					TextRenderer.appendMessage(k + 51);
					TextRenderer.appendChar('|');
					int time = SaveStore.readStat(level, 20 + (k << 1));
					int day = SaveStore.readCount(level, k + 28);
					int month = SaveStore.readCount(level, k + 32);
					int year = SaveStore.readCount(level, k + 36);
					if(k == 2) {
						TextRenderer.appendChar(' ');
					}
					if(time > 0) {
						TextRenderer.appendInt(time / 10);
						TextRenderer.appendChar(german ? ',' : '.');
						TextRenderer.appendInt(time % 10);
						TextRenderer.appendChar('s');
						TextRenderer.appendChar(' ');
						TextRenderer.appendChar('-');
						TextRenderer.appendChar(' ');
						TextRenderer.appendInt(day);
						if(german) {
							TextRenderer.appendChar('.');
						}
						TextRenderer.appendChar(' ');
						TextRenderer.appendMessage(month + 279);
						TextRenderer.appendChar(' ');
						if(spanish) {
							TextRenderer.appendString("de ");
						}
						TextRenderer.appendInt(year + 2000);
					} else {
						TextRenderer.appendMessage(161);
					}
					TextRenderer.appendChar('|');
				}
				int award;
				// The award at count index 187 is 1-based and reuses the counter labels. For
				// example, award 1 prints message 86, the same label as counter 0.
				if((award = SaveStore.readCount(level, 187)) > 0) {
					TextRenderer.appendMessage(158);
					TextRenderer.appendChar('|');
					TextRenderer.appendMessage(award + 86 - 1);
				}
			}
		} else {
			titleId = 151;
			TextRenderer.appendMessage(152);
			TextRenderer.appendChar('|');
			// Splits elapsed milliseconds into h/m/s. For example, 3725000 ms is 3725 s, which
			// gives 1 h, (3725-3600)/60 = 2 min and 3725-120-3600 = 5 s. Hours and minutes are
			// left out when zero, but seconds always print.
			int seconds = (int) (SaveStore.elapsedMillis / 1000L);
			int hours = seconds / 3600;
			int minutes = (seconds - hours * 3600) / 60;
			int secs = (seconds - minutes * 60) - hours * 3600;
			if(hours > 0) {
				TextRenderer.appendInt(hours);
				TextRenderer.appendMessage(157);
				TextRenderer.appendChar(' ');
			}
			if(minutes > 0) {
				TextRenderer.appendInt(minutes);
				TextRenderer.appendMessage(155);
				TextRenderer.appendChar(' ');
			}
			TextRenderer.appendInt(secs);
			TextRenderer.appendMessage(156);
			TextRenderer.appendChar('|');
			TextRenderer.appendChar('|');
			TextRenderer.appendMessage(153);
			TextRenderer.appendChar('|');
			TextRenderer.appendInt(SaveStore.attempts);
			TextRenderer.appendChar('|');
			TextRenderer.appendMessage(154);
			TextRenderer.appendChar('|');
			TextRenderer.appendInt(SaveStore.wins);
			TextRenderer.appendChar('|');
			TextRenderer.appendChar('|');
			int best = 0;
			int bestLevel = -1;
			// The >= comparison hands ties to the later level. With all zeros bestLevel ends at 7,
			// but best == 0 then suppresses the line.
			for(int lvl = 0; lvl < 8; lvl++) {
				int value;
				if((value = SaveStore.readStat(lvl, 184)) >= best) {
					best = value;
					bestLevel = lvl;
				}
			}

			if(bestLevel != -1 && best != 0) {
				TextRenderer.appendMessage(162);
				TextRenderer.appendMessage(bestLevel + 55);
			}
			if(CalendarScreen.bestRank > 0) {
				TextRenderer.appendChar('|');
				TextRenderer.appendChar('|');
				TextRenderer.appendMessage(159);
				TextRenderer.appendChar(' ');
				TextRenderer.appendInt(SaveStore.tallies[9]);
				int suffix;
				TextRenderer.appendMessage(suffix = iconFor(SaveStore.tallies[9]));
			}
		}
		// Two frame-67 and frame-66 objects are spawned at x 25 and 215 beside the dialog.
		// subState 1 then sends keys to the stats paging handler.
		allocateBlank();
		SceneBuilder.createDialog(titleId, 32767, 98, 90);
		ObjectSpawner.spawnObject(12, -32768, 67, 25, 38);
		ObjectSpawner.spawnObject(12, -32768, 66, 215, 38);
		basePtr = heap[46];
		resetClip();
		subState = 1;
	}

	/**
	 * Draws straight onto the offscreen buffer. It plots the ten stored values of series statIndex
	 * for the level, plus a reference line and up to six mark labels.
	 */
	private static void drawChartScreen(int level) {
		int total = 0;
		basePtr = heap[46];
		objectCount = 0;
		Util.graphics = offscreenGraphics;
		clearScreen();
		Background.drawFrame(12, 58, 120, 160);
		Background.drawFrame(12, 67, 25, 38);
		Background.drawFrame(12, 66, 215, 38);
		Background.drawFrame(12, 15, 120, 50);
		TextRenderer.setMode(2);
		TextRenderer.drawAligned(level + 55, 30, 27, 180, 1, 14);
		TextRenderer.drawText(51 + statIndex, 120, 240, 1);
		Background.drawFrame(12, 14, 120, 268);
		Background.drawFrame(12, 13, 120, 238);
		for(int i = 0; i < 6; i++)
			total += SaveStore.readStat(level, 0 + (i << 1));

		if(total == 0) {
			TextRenderer.setMode(1);
			TextRenderer.drawText(160, 120, 140, 1);
		} else {
			Background.drawFrame(12, 68, 128, 173);
			TextRenderer.setMode(1);
			TextRenderer.drawText(163, 120, 75, 1);
			int prev = 0;
			int stat = statIndex;
			// Each series has six marks at 124 + stat*12 and ten points at 40 + stat*20, both with
			// stride 2. For example, stat 1 reads marks 136..146 and points 60..78.
			int mark0 = SaveStore.readStat(level, 124 + (stat * 6 << 1));
			int mark1 = SaveStore.readStat(level, 126 + (stat * 6 << 1));
			int mark2 = SaveStore.readStat(level, 128 + (stat * 6 << 1));
			int mark3 = SaveStore.readStat(level, 130 + (stat * 6 << 1));
			int mark4 = SaveStore.readStat(level, 132 + (stat * 6 << 1));
			int mark5 = SaveStore.readStat(level, 134 + (stat * 6 << 1));
			int seriesBase = 40 + (stat * 10 << 1);
			int peak = 0;
			for(int i = 0; i < 10; i++) {
				int value;
				if((value = SaveStore.readStat(level, seriesBase + (i << 1))) > peak)
					peak = value;
			}

			// Scales against the largest point or mark0, so both map to 0..100 pixels below y 110.
			// For example, with peak 250, a value of 125 maps to offset 50, which is y 160.
			if(peak < mark0)
				peak = mark0;
			int bestTime = SaveStore.readStat(level, 20 + (stat << 1));
			// A zero peak skips all plotting, so none of the divisions below run with a zero
			// divisor.
			if(peak != 0) {
				int y0 = mark0 * 100 / peak;
				int y1 = mark1 * 100 / peak;
				int y2 = mark2 * 100 / peak;
				int y3 = mark3 * 100 / peak;
				int y4 = mark4 * 100 / peak;
				int y5 = mark5 * 100 / peak;
				// The best time of this series is drawn as a horizontal line across the plot
				// width, x 64 to 184.
				int bestY = bestTime * 100 / peak;
				Util.graphics.setColor(0xff0000);
				Util.graphics.drawLine(64, 110 + bestY, 184, 110 + bestY);
				Util.graphics.setColor(0x1f0000);
				for(int i = 0; i < 10; i++) {
					int value = SaveStore.readStat(level, seriesBase + (i << 1));
					int prevY = prev * 100 / peak;
					int nextY = value * 100 / peak;
					prev = value;
					// prev starts at 0, so no segment leads to the first point. Later segments are
					// drawn twice, one pixel apart, to make a two-pixel line.
					if(prevY > 0) {
						Util.graphics.drawLine(64 + i * 12, 110 + prevY, 64 + 12 * (i + 1), 110 + nextY);
						Util.graphics.drawLine(64 + i * 12 + 1, 110 + prevY, 64 + 12 * (i + 1) + 1, 110 + nextY);
					}
				}

				// Puts a marker sprite on each positive point, 12 pixels apart starting at x 76.
				for(int i = 0; i < 10; i++) {
					int value;
					if((value = SaveStore.readStat(level, seriesBase + (i << 1))) > 0)
						Background.drawFrame(12, 96, 64 + 12 * (i + 1), 110 + (value * 100 / peak));
				}

				TextRenderer.setMode(2);
				// Labels are drawn only while they fall inside the area (offset below 115). Marks
				// 1 and 2 also need a gap larger than textWidth from the previous mark, so their
				// labels do not stack on top of it.
				if(y0 < 115) {
					TextRenderer.drawCharAt(85, 49, 110 + y0 - 5);
				}
				if(y1 < 115 && y1 - y0 > TextRenderer.textWidth)
					TextRenderer.drawCharAt(84, 49, 110 + y1 - 5);
				if(y2 < 115 && y2 - y1 > TextRenderer.textWidth)
					TextRenderer.drawCharAt(83, 49, 110 + y2 - 5);
				if(y3 < 115)
					TextRenderer.drawCharAt(82, 49, 110 + y3 - 5);
				if(y4 < 115)
					TextRenderer.drawCharAt(81, 49, 110 + y4 - 5);
				if(y5 < 115)
					TextRenderer.drawCharAt(80, 49, 110 + y5 - 5);
			}
		}
		// subState 2 sends keys to the chart paging handler.
		Util.graphics = null;
		allocateBlank();
		SceneBuilder.createPanel(98, 90);
		basePtr = heap[46];
		resetClip();
		subState = 2;
	}

	/**
	 * heap[121] is menu 1's visibility mask. Its item 0 is offered only while a calendar day or
	 * extra index is set.
	 */
	public static void showMainMenu() {
		if(CalendarScreen.currentDay != -1 || CalendarScreen.extraIndex != -1) {
			heap[121] |= 1;
		} else {
			heap[121] &= ~1;
		}
		basePtr = heap[46];
		objectCount = 0;
		Util.graphics = offscreenGraphics;
		Background.drawFrame(12, 33, 120, 160);
		drawVignette(120, 160);
		Background.drawFrame(12, 11, 120, 160);
		snapshotScene(62, 179, 9);
		Util.graphics = null;
		allocateBlank();
		ObjectSpawner.createObject(4, 0, 0, true, 62, 179);
		ObjectSpawner.createObject(12, 3, 0, true, 62, 179);
		TextRenderer.setMode(2);
		heap[52] = (short) SpriteLayout.createSprite(92, 36, 120, 54, 2, 14, 1, -32768);
		ObjectSpawner.createObject(12, -32768, 15, false, 152, 83);
		short y = 92;
		// Six row records of 8 shorts at y 92, 117, …, 217. Their handles go to heap[56..61],
		// where refreshCursor and setItemFocus find them.
		for(int row = 0; row < 6; row++) {
			short[] table = heap;
			short rowY = y;
			heap[basePtr + 4] = -32743;
			Util.setRect(heap, basePtr, 103, rowY, 115, 25);
			heap[basePtr + 5] = -32768;
			heap[basePtr + 6] = 0;
			heap[basePtr + 7] = 0;
			table[56 + row] = allocate((short) 8);
			y += 25;
		}

		// heap[53] and heap[54] are the up and down arrows that refreshCursor shows or hides.
		heap[53] = ObjectSpawner.createObject(12, -32768, 13, false, 214, 92);
		heap[54] = ObjectSpawner.createObject(12, -32768, 14, false, 214, 248);
		buttonId = ObjectSpawner.createObject(12, 7, 0, false, 96, 90);
		cursorHandle = SceneBuilder.createPanel(88, 87);
		short menuPtr = heap[62];
		short[] table = heap;
		short firstOffset = (short) heap[118];
		// The cursor starts at the current frame's saved y, but never above 90 + textWidth/2.
		int cursorY = Math.max(90 + (TextRenderer.textWidth >> 1), heap[menuPtr + 4]);
		heap[basePtr + 4] = -32746;
		CurvePath.initCurve(0, firstOffset, 96, cursorY);
		CurvePath.stepCurve();
		heap[basePtr + 7] = 0;
		heap[basePtr + 5] = 0;
		short rectW = heap[basePtr + 20];
		short rectH = heap[basePtr + 21];
		heap[basePtr + 22] = 12;
		heap[basePtr + 23] = 65;
		Util.copyTransformedRect(heap, basePtr, 12, 65, rectW, rectH);
		Util.setSpriteTarget(7, basePtr + 24, 7, 0);
		Background.drawTile(7, Background.getTile(7, 7, 0), rectW, rectH, Util.rectB);
		Util.unionWorkRect(basePtr, Util.rectB);
		// heap[55] holds the curve object that CurvePath.retarget later moves to animate the
		// cursor between rows.
		table[55] = allocate((short) 32);
		// Confirmation panels are created hidden. heap[47] is shown in subState 5, heap[48] in 10,
		// heap[50] in 8, and heap[49] (only when moreGamesMode is 1) in 7.
		heap[47] = disable(SceneBuilder.createTile(109, 2, 88, 87));
		heap[48] = disable(SceneBuilder.createTile(278, 2, 98, 98));
		heap[50] = disable(SceneBuilder.createTile(111, 2, 88, 87));
		if(GameMain.moreGamesMode == 1)
			heap[49] = disable(SceneBuilder.createTile(49, 1, 88, 87));
		short[] footer = heap;
		// Builds the footer hint sprite at heap[51], hidden, whose text setItemFocus swaps per
		// root item.
		heap[basePtr + 4] = -32747;
		heap[basePtr + 5] = 1;
		heap[basePtr + 6] = 35;
		heap[basePtr + 7] = 296;
		heap[basePtr + 8] = 170;
		heap[basePtr + 9] = 28;
		Util.setRect(heap, basePtr, 35, 296, 170, 28);
		SpriteLayout.setTarget(basePtr, -32768);
		footer[51] = disable(allocate((short) 14));
		basePtr = heap[46];
		refreshCursor();
		setItemFocus(true);
		resetClip();
		subState = 0;
	}

	/**
	 * Fills the six rows from the current frame's top index, skipping items whose visibility bit
	 * is clear. For example, with mask 0b1011, top 0 and four items, rows get items 0, 1 and 3,
	 * and slots 3..5 are blanked with -32768. Visible items before top turn on the up arrow, and a
	 * seventh visible item turns on the down arrow.
	 */
	private static void refreshCursor() {
		int menuPtr = heap[62];
		short menu = heap[menuPtr];
		int entry = 118 + (menu << 1);
		short top = heap[menuPtr + 3];
		short visible = heap[entry + 1];
		short first = heap[entry];
		int itemCount = heap[entry + 2] - first;
		// The title sprite is rebuilt only when its stored id differs from the frame's parent item
		// id.
		if(heap[heap[52] + 12] != heap[menuPtr + 1])
			SpriteLayout.balanceSprite(SpriteLayout.setBounds(heap[52], heap[menuPtr + 1], 92, 36, 120, 54));
		SceneBuilder.drawItem(cursorHandle, (short) (menu != 0 ? 90 : 87));
		boolean hasAbove = false;
		boolean hasBelow = false;
		int slot = 0;
		for(int k = 0; k < itemCount; k++)
			if((visible & (1 << k)) != 0)
				if(k < top) {
					hasAbove = true;
				} else {
					if(slot == 6) {
						hasBelow = true;
						break;
					}
					MenuRowText.setRowText(heap[56 + slot++], countTable[first + k]);
				}

		for(; slot < 6; slot++)
			MenuRowText.setRowText(heap[slot + 56], -32768);

		short upArrow = heap[53];
		short downArrow = heap[54];
		// A clear 0x2000 bit in word 4 counts as shown. Arrows are toggled only when their state
		// must change.
		boolean upShown = (heap[upArrow + 4] & 0x2000) == 0;
		boolean downShown = (heap[downArrow + 4] & 0x2000) == 0;
		if(hasBelow && !downShown)
			enableRedraw(downArrow);
		else if(!hasBelow && downShown)
			disable(downArrow);
		if(hasAbove && !upShown)
			enableRedraw(upArrow);
		else if(!hasAbove && upShown)
			disable(upArrow);
	}

	/**
	 * Pushes a frame five shorts above the current one. It records the parent item id and puts
	 * both selection and top on the new menu's first visible item. The new menu's mask must have
	 * at least one bit set for the scan to stop.
	 */
	private static void selectItem(int menu) {
		// Clearing keys keeps the press that opened the submenu from also acting inside it.
		Input.keys = 0;
		setItemFocus(false);
		short menuPtr = heap[62];
		int entry = 118 + (heap[menuPtr] << 1);
		short selected = heap[menuPtr + 2];
		short first = heap[entry];
		short newPtr = heap[62] += 5;
		heap[newPtr] = (short) menu;
		heap[newPtr + 1] = (short) countTable[first + selected];
		short k = 0;
		short visible = heap[118 + (menu << 1) + 1];
		// start on the first visible item of the new menu
		for(; (visible & (1 << k)) == 0; k++) {
		}

		heap[newPtr + 2] = k;
		heap[newPtr + 3] = k;
		heap[newPtr + 4] = 102;
		refreshCursor();
		CurvePath.retarget(heap[55], 96, 102, 300);
		setItemFocus(true);
	}

	/**
	 * Converts the selection into a screen row by counting visible items from top through
	 * selected. For example, with mask 0b1101, top 0 and selected 3, the count gives row 2, so the
	 * cursor goes to y 140. Items measuring over 70 switch the cursor object to frame 0.
	 */
	private static void setItemFocus(boolean focused) {
		short menuPtr = heap[62];
		short menu = heap[menuPtr];
		int entry = 118 + (menu << 1);
		short visible = heap[entry + 1];
		short selected = heap[menuPtr + 2];
		short top = heap[menuPtr + 3];
		int row = -1;
		for(int k = top; k <= selected; k++)
			if((visible & (1 << k)) != 0)
				row++;

		ObjectSpawner.setPosition(buttonId, 96, 90 + row * 25);
		int frame = 7;
		TextRenderer.setMode(2);
		short slot = heap[row + 56];
		if(TextRenderer.measureItem(heap[slot + 5]) > 70)
			frame = 0;
		ObjectSpawner.initObject(buttonId, 12, frame, 0, false);
		GameState.expandClip(slot);
		if(focused)
			heap[slot + 6] |= 1;
		else
			heap[slot + 6] &= 0xfffe;
		heap[slot + 7] = 0;
		// Only the root menu shows a footer hint. Item ids 1 and 3..10 map to messages 268 and
		// 269..276, and any other id hides the footer.
		if(menu == 0) {
			int hint;
			if((hint = countTable[heap[entry] + selected]) == 1) {
				hint = 268;
			} else if(hint == 3) {
				hint = 269;
			} else if(hint == 4) {
				hint = 270;
			} else if(hint == 5) {
				hint = 271;
			} else if(hint == 6) {
				hint = 272;
			} else if(hint == 7) {
				hint = 273;
			} else if(hint == 8) {
				hint = 274;
			} else if(hint == 9) {
				hint = 275;
			} else if(hint == 10) {
				hint = 276;
			} else {
				hint = -32768;
			}
			if(hint != -32768)
				GameState.enableRedraw(SpriteLayout.setTarget(heap[51], hint));
			else
				GameState.disable(heap[51]);
		} else {
			GameState.disable(heap[51]);
		}
	}

	/**
	 * Draws the object list, then applies the accumulated clip.
	 */
	public static void shutdownScreen() {
		GameState.drawObjectList();
		GameState.applyClip();
	}

	/**
	 * Passes 0..7 through unchanged and turns anything else into -1.
	 */
	private static int validIndex(int i) {
		switch(i) {
		default:
			return -1;
		case 0:
			return 0;
		case 1:
			return 1;
		case 2:
			return 2;
		case 3:
			return 3;
		case 4:
			return 4;
		case 5:
			return 5;
		case 6:
			return 6;
		case 7:
			return 7;
		}
	}

	/**
	 * Called once per frame. It returns true only when the quit panel (subState 5) is confirmed.
	 * Every path through the switch ends with updateObjects, except the early returns of false.
	 */
	public static boolean handleKeys() {
		boolean quit = false;
		switch(subState) {
		default:
			break;

		case 0:
			SceneBuilder.markChildren(cursorHandle);
			int menuPtr = heap[62];
			short menu = heap[menuPtr];
			int entry = 118 + (menu << 1);
			short first = heap[entry];
			int itemCount = heap[entry + 2] - first;
			short visible = heap[entry + 1];
			int selected = heap[menuPtr + 2];
			// A menu with no visible items ignores input, and so does a frame where none of the
			// keys in mask 120100 is pressed.
			if(visible == 0)
				break;
			if(!Input.isPressed(120100)) {
				break;
			}
			// In the root menu this key opens the quit panel. In a submenu it pops the frame and
			// sends the cursor back to the parent's saved y.
			if(Input.isPressed(0x10000)) {
				if(menu == 0) {
					subState = 5;
					GameState.enableRedraw(heap[47]);
					GameState.expandClip(heap[47]);
				} else {
					setItemFocus(false);
					short parentPtr = heap[62] -= 5;
					refreshCursor();
					CurvePath.retarget(heap[55], 96, heap[parentPtr + 4], 300);
					setItemFocus(true);
				}
			} else if(Input.isPressed(49184)) {
				// The root menu acts on the selected position. Most positions open submenus
				// through selectItem, and positions 3, 7 and 8 leave the list directly.
				switch(menu) {
				case 0:
					int next = -1;
					switch(selected) {
					case 0:
						next = 1;
						break;
					case 1:
						next = 2;
						break;
					case 2:
						next = 4;
						break;
					case 3:
						GameMain.pushState((byte) 16);
						StateMachine.enterState(0);
						return false;
					case 4:
						next = 5;
						break;
					case 5:
						next = 6;
						break;
					case 6:
						next = 7;
						break;
					case 7:
						basePtr = heap[46];
						objectCount = 0;
						Util.graphics = offscreenGraphics;
						clearScreen();
						Util.graphics = null;
						allocateBlank();
						TextRenderer.resetText();
						TextRenderer.appendMessage(46);
						// The version text comes from the MIDlet-Version application property.
						TextRenderer.appendString(((MIDlet) GameMain.midlet).getAppProperty("MIDlet-Version"));
						TextRenderer.appendMessage(47);
						SceneBuilder.createDialog(9, 32767, 98, 90);
						basePtr = heap[46];
						resetClip();
						subState = 4;
						break;
					case 8:
						if(GameMain.moreGamesMode == 1) {
							GameState.enableRedraw(heap[49]);
							GameState.expandClip(heap[49]);
							subState = 7;
						} else {
							basePtr = heap[46];
							objectCount = 0;
							Util.graphics = offscreenGraphics;
							clearScreen();
							Util.graphics = null;
							allocateBlank();
							SceneBuilder.createDialog(10, 48, 98, 90);
							basePtr = heap[46];
							resetClip();
							subState = 6;
						}
						break;
					default:
						break;
					}

					if(next != -1)
						selectItem(next);
					break;

				case 1:
					// Item 1 starts fresh at once when no calendar day or extra index is set.
					// Otherwise it asks for confirmation through heap[50].
					switch(selected) {
					case 0:
						GameMain.pushState((byte) 15);
						if(CalendarScreen.currentDay != -1)
							CalendarScreen.renderLevel();
						else if(CalendarScreen.extraIndex != -1)
							CalendarScreen.showResults();
						break;

					case 1:
						if(CalendarScreen.currentDay == -1 && CalendarScreen.extraIndex == -1) {
							GameMain.pushState((byte) 15);
							CalendarScreen.startLevel();
						} else {
							subState = 8;
							GameState.enableRedraw(heap[50]);
							GameState.expandClip(heap[50]);
						}
						break;
					}
					break;

				case 2:
					// The stored count becomes a mask of that many low bits on menu 3 (heap[125]).
					// For example, a count of 3 shows items 0..2. An index outside 0..7 is passed
					// as -1.
					int bits = SaveStore.readCount(validIndex(selected), 192);
					heap[125] = (short) ((1 << bits) - 1);

					selectItem(3);
					GameState.gameMode = 0;
					break;

				case 3:
					// Uses the parent frame's selected index (menuPtr - 5 + 2) as the first
					// argument.
					GameMain.dispatchEvent(validIndex(heap[menuPtr - 5 + 2]), selected);
					break;

				case 4:
					GameState.gameMode = 4;
					GameMain.dispatchEvent(validIndex(selected), 0);
					break;

				case 5:
					switch(selected) {
					case 0:
						levelIndex = 8;
						drawStatsScreen(8);
						break;

					case 1:
						levelIndex = 0;
						statIndex = 0;
						drawChartScreen(levelIndex);
						break;
					}
					break;

				case 6:
					// heap[131] is menu 6's mask. XOR with 3 or 0xc swaps which row of a toggle
					// pair is visible, and the selection moves onto the newly visible row. The
					// result is written back and saved.
					short options = heap[131];
					switch(selected) {
					case 0:
					case 1:
						GameMain.worldView.enabled = !GameMain.worldView.enabled;
						if(GameMain.worldView.enabled) {
							heap[menuPtr + 2] = 0;
							heap[menuPtr + 3] = 0;
							GameMain.worldView.play(5, true);
						} else {
							heap[menuPtr + 2] = 1;
							heap[menuPtr + 3] = 1;
							GameMain.worldView.stopSafely();
						}
						options ^= 3;
						break;

					case 2:
					case 3:
						GameMain.worldView.vibrateEnabled = !GameMain.worldView.vibrateEnabled;
						if(GameMain.worldView.vibrateEnabled) {
							GameMain.worldView.vibrate(300);
							heap[menuPtr + 2] = 2;
						} else {
							heap[menuPtr + 2] = 3;
						}
						options ^= 0xc;
						break;

					case 4:
						selectItem(8);
						return false;
					}
					heap[131] = options;
					refreshCursor();
					SaveStore.save();
					break;

				case 7:
					// Each entry opens a dialog whose title and text messages are offset by the
					// selected index.
					int titleId = selected + 24;
					int textId = selected + 35;
					basePtr = heap[46];
					objectCount = 0;
					Util.graphics = offscreenGraphics;
					clearScreen();
					Util.graphics = null;
					allocateBlank();
					SceneBuilder.createDialog((short) titleId, (short) textId, 98, 90);
					basePtr = heap[46];
					resetClip();
					subState = 3;
					break;

				case 8:
					// Picking the current language does nothing. Any other choice shows heap[48]
					// and defers the switch to subState 10.
					if(GameMain.languageIndex != selected) {
						GameState.enableRedraw(heap[48]);
						GameState.expandClip(heap[48]);
						subState = 10;
					}
					break;

				}
			} else {
				// With only one item the cursor cannot move, so the keys are dropped.
				if(itemCount == 1) {
					Input.keys = 0;
					return false;
				}
				int step;
				if(Input.isPressed(1028))
					step = -1;
				else
					step = 1;
				int top = heap[menuPtr + 3];
				setItemFocus(false);
				// Steps with wraparound and skips hidden items. For example, with 5 items,
				// selected 0 and step -1, it moves to (0+5-1)%5 = 4.
				do
					selected = (selected + itemCount + step) % itemCount;
				while((visible & (1 << selected)) == 0);
				heap[menuPtr + 2] = (short) selected;
				boolean scrolled = false;
				int cursorY;
				// Counts visible items from selected back to top. If more than six are counted,
				// top becomes the sixth one, so the selection sits on the last row. The cursor y
				// is 90 + (2*shown - 1)*12: 102 for the first row, 222 for the sixth.
				if(selected >= top) {
					int shown = 0;
					int lastTop = top;
					for(int k = selected; k >= top; k--) {
						if((visible & (1 << k)) != 0) {
							shown++;
							if(shown > 6) {
								shown--;
								scrolled = true;
								top = lastTop;
								break;
							}
							lastTop = k;
						}
					}

					cursorY = 90 + ((shown << 1) - 1) * 12;
				} else {
					top = selected;
					cursorY = 90 + (TextRenderer.textWidth >> 1);
					scrolled = true;
				}
				heap[menuPtr + 4] = (short) cursorY;
				CurvePath.retarget(heap[55], 96, cursorY, 300);
				// Rows are redrawn only when top changed.
				if(scrolled) {
					heap[menuPtr + 3] = (short) top;
					refreshCursor();
				}
				setItemFocus(true);
			}
			Input.keys = 0;
			break;

		case 1:

			if(Input.isPressed(0x10000)) {
				showMainMenu();
				Input.keys = 0;
			}
			// The totals page (8) is part of the stats cycle, so paging wraps between 8 and 0.
			if(Input.isPressed(2112)) {
				if(levelIndex < 8)
					levelIndex++;
				else
					levelIndex = 0;
				drawStatsScreen(levelIndex);
				Input.keys = 0;
			}
			if(Input.isPressed(8208)) {
				if(levelIndex > 0)
					levelIndex--;
				else
					levelIndex = 8;
				drawStatsScreen(levelIndex);
				Input.keys = 0;
			}
			break;

		// The chart cycles levels 0..7 and resets statIndex on each level change. The other key
		// pair cycles statIndex through 0..3.
		case 2:
			if(Input.isPressed(0x10000)) {
				showMainMenu();
			} else if(Input.isPressed(2112)) {
				if(levelIndex < 7)
					levelIndex++;
				else
					levelIndex = 0;
				statIndex = 0;
				drawChartScreen(levelIndex);
			} else if(Input.isPressed(8208)) {
				if(levelIndex > 0)
					levelIndex--;
				else
					levelIndex = 7;
				statIndex = 0;
				drawChartScreen(levelIndex);
			} else if(Input.isPressed(4352)) {
				if(statIndex < 3)
					statIndex++;
				else
					statIndex = 0;
				drawChartScreen(levelIndex);
			} else if(Input.isPressed(1028)) {
				if(statIndex > 0)
					statIndex--;
				else
					statIndex = 3;
				drawChartScreen(levelIndex);
			}
			Input.keys = 0;
			break;

		// Quit confirmation: one key closes the panel, and key 0x8000 makes handleKeys return
		// true.
		case 5:
			if(Input.isPressed(0x10000)) {
				subState = 0;
				GameState.disable(heap[47]);
			} else if(Input.isPressed(0x8000)) {
				quit = true;
			}
			Input.keys = 0;
			break;

		case 8:
			if(Input.isPressed(0x10000)) {
				subState = 0;
				GameState.disable(heap[50]);
			} else if(Input.isPressed(0x8000)) {
				GameMain.pushState((byte) 15);
				CalendarScreen.startLevel();
			}
			Input.keys = 0;
			break;

		// On confirmation this stops the world view, asks the platform to open moreGamesUri, waits
		// 500 ms and destroys the MIDlet. Any exception hides the panel, returns to the list and
		// sets ErrorState.errorCode to 3.
		case 7:
			if(Input.isPressed(0x10000)) {
				GameState.disable(heap[49]);
				subState = 0;
			} else if(Input.isPressed(0x8000)) {
				try {
					GameMain.worldView.stopSafely();
					((MIDlet) GameMain.midlet).platformRequest(GameMain.moreGamesUri);
					Thread.sleep(500L);
					Thread.yield();
					GameMain.midlet.destroyApp(true);
				} catch(Exception e) {
					GameState.disable(heap[49]);
					subState = 0;
					ErrorState.errorCode = 3;
				}
			}
			Input.keys = 0;
			break;

		// Runs on the call after the language choice without waiting for a key. It loads the
		// language picked in the current frame, saves it, then hides the panel.
		case 10:
			GameMain.languageIndex = heap[heap[62] + 2];
			GameMain.loadLanguage();
			SaveStore.save();
			GameState.disable(heap[48]);
			subState = 0;
			resetClip();
			break;

		// Dialog screens: one key rebuilds the menu. While the dialog stays open, frameLimit is
		// set to 128 on each call.
		case 3:
		case 4:
			if(Input.isPressed(0x10000)) {
				Input.keys = 0;
				showMainMenu();
				return false;
			}
			GameMain.frameLimit = 128;
			break;

		case 6:
			if(Input.isPressed(0x10000)) {
				Input.keys = 0;
				showMainMenu();
				return false;
			}
			break;
		case 9:
			if(Input.isPressed(49184)) {
				Input.keys = 0;
				showMainMenu();
				return false;
			} else {
				GameMain.frameLimit = 128;
			}

			break;
		}
		GameState.updateObjects();
		return quit;
	}

}
