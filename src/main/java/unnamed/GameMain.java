/*
 * Runs the game as a stack of byte state codes: update() advances the state on top of stateStack
 * and render() draws it, while pushState and popState change the top and swap the images and data
 * section that the state needs. Startup begins in state 1, where each update calls loadStage once,
 * so loading is spread over frames and shown as a progress bar. Each data section is a byte and
 * short buffer pair from sectionBytes and sectionShorts, installed as GameState.curBytes and
 * GameState.setSection before code reads or uses it. Packed .bin resources go through openResource
 * first, then readChunk or getChunk, then releaseResources, which share the resourcePath,
 * resourceOffsets and resourceChunks fields.
 */
package unnamed;

import com.ea.hpc.HPMGMidlet;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static engine state and entry points; unqualified members such as graphics, input, readShort and
 * the rect arrays are inherited through Util.
 */
public class GameMain extends Util {

	public static boolean loaded;
	public static boolean redrawNeeded;
	/**
	 * Stack of state codes with the current state at stackTop. initEngine allocates four entries,
	 * so at most three states can sit above the base state.
	 */
	public static byte[] stateStack;
	public static byte stackTop;
	/**
	 * Milliseconds subtracted from GameState.timer on each update in the timed states.
	 */
	public static int frameTime;
	/**
	 * Chooses this language's chunk group in strings.bin and its record in init.bin.
	 */
	public static int languageIndex;
	public static boolean soundOn;
	/**
	 * Counts qualifying frames in state 122; at 470 it resets and the language advances.
	 */
	private static int idleTicks;
	/**
	 * Absolute start offset of each chunk in resourcePath, plus one more entry holding the end of
	 * the last chunk, so chunk k spans offsets[k] to offsets[k + 1].
	 */
	private static int[] resourceOffsets;
	private static byte[][] resourceChunks;
	private static String resourcePath;
	/**
	 * Created in loading stage 0; pushState and popState stop it before changing state.
	 */
	public static SoundPlayer worldView;
	/**
	 * Eleven buffers, paired by index with sectionBytes; pushState maps each state code to one
	 * index, and loadStage allocates and fills them.
	 */
	public static short[][] sectionShorts;
	public static byte[][] sectionBytes;
	private static boolean initialized;
	/**
	 * Index of the next loading stage; render's progress bar grows with it.
	 */
	private static int stage;
	public static boolean pauseRequested;
	public static int frameLimit;
	public static HPMGMidlet midlet;
	public static Display display;
	public static GameCanvas menuScreen;
	public static boolean vibrateOn;
	public static int cheatCode;
	/**
	 * 0 when the property is missing or unrecognised, 1 when a non-blank URI is used, 2 for the
	 * static form.
	 */
	public static int moreGamesMode;
	public static String moreGamesUri;

	/**
	 * Resets every subsystem, allocates shared scratch arrays and random generators, then puts
	 * loading state 1 on the stack with a 3000 ms timer. Any exception ends the remaining steps
	 * without being reported.
	 */
	public static void initEngine()
	{

		try
		{
			GameState.resetClip();
			System.gc();
			Background.current = Background.current;
			ImageBank.reset(0);
			Input.reset(0);
			SoundPlayer.reset(0);
			MainMenu.reset(0);
			GameState.touch(0);
			LevelScene.setTick(0);
			CharmsScene.touch(0);
			CreatureScene.reset(0);
			DivinationScene.reset(0);
			HerbologyScene.reset(0);
			HistoryOfMagicScene.reset(0);
			CalendarScreen.reset(0);
			StageRunner.reset(0);
			TransfigurationScene.reset(0);
			StateMachine.reset(0);
			EffectPool.reset(0);
			StarLink.reset(0);
			StarStates.reset(0);
			CurvePath.reset(0);
			ObjectSpawner.reset(0);
			SceneBuilder.reset(0);
			HelpScreen.reset(0);
			LevelSlot.reset(0);
			InventoryScreen.reset(0);
			SpriteLayout.reset(0);
			MenuRowText.reset(0);
			ParticleLayer.reset(0);
			SpriteSlot.reset(0);
			SpriteSetup.reset(0);
			SidePicker.reset(0);
			SaveData.reset(0);
			ImageBuffer.reset(0);
			StageSlot.reset(0);
			EffectFactory.active = EffectFactory.active;
			Sequencer.reset(0);
			Animation.current = Animation.current;
			DataArchive.reset(0);
			SaveStore.reset(0);
			LayerCache.reset(0);
			TextRenderer.reset(0);
			System.gc();
			tmpRect = new short[4];
			rectA = new short[4];
			rectB = new short[4];
			// effectRandom and activeRandom share one generator, while mainRandom is separate, so
			// draws from mainRandom do not shift the other sequence.
			effectRandom = activeRandom = new Random();
			mainRandom = new Random();
			stackTop = 0;
			stateStack = new byte[4];
			// With state 1 on the stack, the first update calls begin running loadStage.
			stateStack[stackTop] = 1;
			GameState.timer = 3000;

		} catch (Exception e)
		{


		}

	}

	/**
	 * Each language owns four consecutive chunks of strings.bin, starting at languageIndex * 4. For
	 * language 2 these are chunks 8, 9, 10 and 11.
	 */
	public static void loadLanguage()
	{
		int v, s, p;
		DataArchive.setCount(languageIndex);
		System.gc();
		// Offsets only are read here. Each chunk is then read on demand, so only this language's four
		// chunks are held in memory.
		openResource("/strings.bin", false);
		p = languageIndex << 2;
		// Chunks p and p+1 form pair 0; chunks p+2 and p+3 form pair 1.
		byte[] bgFg = readChunk(p);
		byte[] fg = readChunk(p + 1);
		System.gc();
		DataArchive.setPair(0, bgFg, fg);
		System.gc();
		p = languageIndex << 2;
		byte[] aaa = readChunk(p + 2);
		byte[] bbb = readChunk(p + 3);
		// The offsets and chunk cache are dropped only after the fourth read, because readChunk
		// needs resourceOffsets and resourceChunks.
		releaseResources();
		System.gc();
		DataArchive.setPair(1, aaa, bbb);
		try
		{
			input = ("".getClass().getResourceAsStream(new StringBuffer().append("/").
									  append("").
									  append("init.bin").
									  toString()));
			// The current data section and read position are saved because CharmsScene.loadLevel
			// reads into section 4. They are restored afterwards, so the caller's section is
			// unchanged.
			byte[] middleBytes = GameState.curBytes;
			short[] middleShorts = GameState.curShorts;
			short middlePos = GameState.basePtr;
			// Skips the single record-count byte at the front of init.bin; loadStage case 4 reads
			// the same byte as the count.
			readUnsignedByte();
			GameState.curBytes = sectionBytes[4];
			GameState.setSection(sectionShorts[4]);
			// init.bin holds length-prefixed records, one per language. The first languageIndex records
			// are skipped to reach this language's record.
			for (s = 0; s < languageIndex; s++)
			{
				v = readShort();
				skipBytes(v);
			}

			CharmsScene.loadLevel();
			GameState.curBytes = middleBytes;
			GameState.setSection(middleShorts);
			GameState.basePtr = middlePos;
			input.close();
		} catch (Exception e) { }
		// Reached whether or not the read succeeded, so the stream field is cleared in both cases.
		input = (null);
		System.gc();
	}

	/**
	 * Selects a calendar side from the game mode, then for ids 0 to 7 pushes the matching state,
	 * which loads its images and section, and starts that scene with arg. Any other id only sets
	 * the side.
	 */
	public static void dispatchEvent(int param_id, int arg)
	{
		// Modes 0 and 4 reset sideIndex to 0. Mode 2 leaves it unchanged. Every other mode copies
		// SaveStore.volumes[13] into it.
		if (!(GameState.gameMode == 0 || GameState.gameMode == 4))
		{
			if (!(GameState.gameMode == 2))
			{
				CalendarScreen.sideIndex = SaveStore.volumes[13];
			}

		} else
		{
			CalendarScreen.sideIndex = 0;
		}

		switch (param_id)
		{
		case 0:
			pushState((byte) 7);
			DivinationScene.loadPage(arg);
			return;

		case 1:
			pushState((byte) 14);
			TransfigurationScene.playTurn(arg);
			break;

		case 2:
			pushState((byte) 13);
			StageRunner.playRound(arg);
			return;

		case 3:
			pushState((byte) 8);
			LevelScene.buildLevel(arg);
			return;

		case 4:
			pushState((byte) 10);
			CharmsScene.playTurn(arg);
			return;

		case 5:
			pushState((byte) 11);
			CreatureScene.enterLevel(arg);
			return;

		case 6:
			pushState((byte) 9);
			HerbologyScene.playRound(arg);
			return;

		case 7:
			pushState((byte) 12);
			HistoryOfMagicScene.runRound(arg);
			return;

		}
		return;

	}

	/*********************************************
     * STARTUP LOADING, ONE STAGE PER CALL
     *********************************************/

	private static void loadStage()
	{
		try
		{
			int m, j, v;
			short n;
			switch (stage)
			{
			// Property values are lower-cased first, so the match ignores case; for example "WAP"
			// with a blank URI leaves the mode at 0.
			case 0:
				// decide how the "More Games" entry is offered
				worldView = new SoundPlayer();
				moreGamesMode = 0;
				{
					String g = midlet.getAppProperty("MoreGames_Impl");
					moreGamesUri = midlet.getAppProperty("MoreGames_WAP_URI");
					if (g != null)
					{
						g = g.toLowerCase();
						if (g.equals("static"))
						{
							moreGamesMode = 2;
						} else if (g.equals("wap"))
						{
							if (moreGamesUri != null)
							{
								if (moreGamesUri.trim().length() > 0)
								{
									moreGamesMode = 1;
								}
							}
						} else if (g.equals("wapstatic"))
						{
							if (moreGamesUri != null && moreGamesUri.trim().length() > 0)
							{
								moreGamesMode = 1;
							} else
							{
								moreGamesMode = 2;
							}
						}
					}
				}
				break;

			case 1:
				LayerCache.load();
				SaveStore.start();
				break;

			case 2:


				openResource("/base.bin", true);
				// Opened with loadData true, so every chunk is already read and getChunk(0)
				// returns it.
				byte[] base = getChunk(0);
				releaseResources();
				System.gc();
				DataArchive.setData(base);
				System.gc();

				break;

			case 3:
				Background.tiles = (new short[16][]);
				input = ("".getClass().getResourceAsStream(new StringBuffer().append("/").
										  append("").
										  append("mfa.bin").
										  toString()));
				// mfa.bin holds 16 tables, each a short count followed by that many shorts.
				for (j = 0; j < 16; j++)
				{
					n = readShort();
					Background.tiles[j] = (new short[n]);
					for (m = 0; m < n; m++)
					{
						Background.tiles[j][m] = (readShort());
					}

				}

				input.close();
				input = (null);
				break;

			case 4:
				input = ("".getClass().getResourceAsStream(new StringBuffer().append("/").
										  append("").
										  append("init.bin").
										  toString()));
				// The first byte is the language record count; every length-prefixed record is
				// skipped to reach the shared data after them. The stream stays open: stages 5 to
				// 12 keep reading from it in order, and case 12 closes it.
				int count = input.read();
				for (int w = 0; w < count; w++)
				{
					v = readShort();
					skipBytes(v);
				}
				sectionBytes = (new byte[11][]);
				sectionShorts = (new short[11][]);
				sectionBytes[9] = (new byte[1024]);
				sectionShorts[9] = (new short[1024]);
				GameState.curBytes = sectionBytes[9];
				GameState.setSection(sectionShorts[9]);
				MainMenu.buildLookupTable();
				sectionBytes[3] = (new byte[10240]);
				sectionShorts[3] = (new short[4096]);
				GameState.curBytes = sectionBytes[3];
				GameState.setSection(sectionShorts[3]);
				// Sections 9 and 3 are each selected before their loader runs, because the loaders
				// write into the current section.
				LevelScene.loadLevelData();

				break;

			case 5:
				sectionBytes[6] = (new byte[1024]);
				sectionShorts[6] = (new short[2048]);
				GameState.curBytes = sectionBytes[6];
				GameState.setSection(sectionShorts[6]);
				HerbologyScene.loadLevelData();
				sectionBytes[0] = (new byte[1024]);
				sectionShorts[0] = (new short[2048]);
				GameState.curBytes = sectionBytes[0];
				GameState.setSection(sectionShorts[0]);
				// Each loader below skips one leading short, copies bytes into the section with
				// readBytes, which returns the new end offset, and records the start offset of
				// each variable-length record in curShorts, plus one end entry.
				readShort();
				DivinationScene.lastSlot = 0;
				DivinationScene.shiftIndex = 8;
				// The first 137 bytes go to offset 0. The record table starts at short 74, so
				// record k spans curShorts[74 + k] to curShorts[75 + k].
				n = readBytes(GameState.curBytes, (short) 0, 137);
				GameState.shortPos = 74;
				DivinationScene.levelTable = 74;
				DivinationScene.slotCount = (short) readUnsignedByte();
				for (m = 0; m < DivinationScene.slotCount; m++)
				{
					GameState.curShorts[GameState.shortPos++] = (n);
					v = readUnsignedByte();
					n = readBytes(GameState.curBytes, n, v);
				}

				GameState.curShorts[GameState.shortPos++] = (n);
				DivinationScene.dataOffset = n;
				DivinationScene.sumSteps = 0;
				j = readUnsignedByte();
				DivinationScene.rowTable = GameState.shortPos;
				for (int x = 0; x < j; x++)
				{
					GameState.curShorts[GameState.shortPos++] = (n);
					v = readUnsignedByte();
					DivinationScene.sumSteps += v;
					// Each row entry is 8 bytes, so a count of 3 copies 24 bytes.
					n = readBytes(GameState.curBytes, n, v << 3);
				}

				GameState.curShorts[GameState.shortPos++] = (n);
				DivinationScene.pageTableBase = GameState.shortPos;
				j = readUnsignedByte();
				// Index 53 holds the page count; 45 holds the final byte end and 46 the next free
				// short index. Cases 8 and 9 fill these three slots the same way.
				GameState.curShorts[53] = ((short) j);
				for (m = 0; m < j; m++)
				{
					GameState.curShorts[GameState.shortPos++] = (n);
					v = readUnsignedByte();
					n = readBytes(GameState.curBytes, n, v);
				}

				GameState.curShorts[GameState.shortPos++] = (n);
				GameState.curShorts[45] = ((short) n);
				GameState.curShorts[46] = ((short) GameState.shortPos);
				break;

			case 6:
				// Section 4 is only allocated here; loadLanguage later fills it from the chosen
				// language's init.bin record.
				sectionBytes[4] = (new byte[4096]);
				sectionShorts[4] = (new short[4096]);
				GameState.curBytes = sectionBytes[4];
				GameState.setSection(sectionShorts[4]);
				break;

			case 7:
				sectionBytes[5] = (new byte[1024]);
				sectionShorts[5] = (new short[2048]);
				GameState.curBytes = sectionBytes[5];
				GameState.setSection(sectionShorts[5]);
				CreatureScene.loadLevelData();
				break;

			case 8:
				sectionBytes[7] = (new byte[6144]);
				sectionShorts[7] = (new short[2048]);
				GameState.curBytes = sectionBytes[7];
				GameState.setSection(sectionShorts[7]);

				readShort();

				GameState.shortPos = 54;
				n = readBytes(GameState.curBytes, (short) 0, readUnsignedByte());
				HistoryOfMagicScene.recordBase = n;
				HistoryOfMagicScene.total = 0;
				HistoryOfMagicScene.count = (short) readUnsignedByte();
				HistoryOfMagicScene.frameDataOffset = (n);
				// Each of the count records is 6 bytes, so 4 records take 24 bytes.
				HistoryOfMagicScene.recordBase = n = (readBytes(GameState.curBytes, n, HistoryOfMagicScene.count * 6));
				HistoryOfMagicScene.total = 0;
				HistoryOfMagicScene.offsetTable = GameState.shortPos;
				for (int x = 0; x < HistoryOfMagicScene.count; x++)
				{
					GameState.curShorts[GameState.shortPos++] = (n);
					v = readUnsignedByte();
					HistoryOfMagicScene.total += v;
					// Each group entry is 5 bytes; a group of 4 takes 20 bytes.
					n = readBytes(GameState.curBytes, n, v * 5);
				}

				GameState.curShorts[GameState.shortPos++] = (n);
				HistoryOfMagicScene.stepBase = GameState.shortPos;
				j = readUnsignedByte();
				GameState.curShorts[53] = ((short) j);
				for (m = 0; m < j; m++)
				{
					GameState.curShorts[GameState.shortPos++] = (n);
					v = readUnsignedByte();
					n = readBytes(GameState.curBytes, n, v);
				}

				GameState.curShorts[GameState.shortPos++] = (n);
				GameState.curShorts[45] = ((short) n);
				GameState.curShorts[46] = ((short) GameState.shortPos);
				break;

			case 9:

				sectionBytes[2] = (new byte[1024]);
				sectionShorts[2] = (new short[2048]);
				GameState.curBytes = sectionBytes[2];
				GameState.setSection(sectionShorts[2]);
				readShort();
				GameState.shortPos = 54;
				StageRunner.bankIndex = (short) readUnsignedByte();
				// bankIndex two-byte entries, then randomRange two-byte entries, precede the
				// groups, whose entries are 15 bytes each.
				j = StageRunner.bankIndex << 1;
				StageRunner.spawnLimit = 0;
				n = readBytes(GameState.curBytes, (short) 0, j);
				StageRunner.randomRange = (short) readUnsignedByte();
				StageRunner.pageBase = ((short) n);
				j = StageRunner.randomRange << 1;
				n = readBytes(GameState.curBytes, n, j);
				StageRunner.recordBase = ((short) n);
				j = readUnsignedByte();
				StageRunner.groupBase = GameState.shortPos;
				for (int x = 0; x < j; x++)
				{
					GameState.curShorts[GameState.shortPos++] = ((short) n);
					v = readUnsignedByte();
					n = readBytes(GameState.curBytes, n, v * 15);
				}

				GameState.curShorts[GameState.shortPos++] = ((short) n);
				StageRunner.indexBase = GameState.shortPos;
				j = readUnsignedByte();
				GameState.curShorts[53] = ((short) j);
				for (m = 0; m < j; m++)
				{
					GameState.curShorts[GameState.shortPos++] = ((short) n);
					v = readUnsignedByte();
					n = readBytes(GameState.curBytes, n, v);
				}

				GameState.curShorts[GameState.shortPos++] = ((short) n);
				GameState.curShorts[45] = ((short) n);
				GameState.curShorts[46] = ((short) GameState.shortPos);

				break;

			case 10:
				sectionBytes[1] = (new byte[16384]);
				sectionShorts[1] = (new short[4096]);
				GameState.curBytes = sectionBytes[1];
				GameState.setSection(sectionShorts[1]);

				TransfigurationScene.loadLevel();

				break;

			case 11:
				sectionBytes[8] = (new byte[1024]);
				sectionShorts[8] = (new short[1024]);
				GameState.curBytes = sectionBytes[8];
				GameState.setSection(sectionShorts[8]);
				CalendarScreen.loadLevelData();
				break;

			case 12:
				Sequencer.loadScript();
				// Section 10 gets no byte storage, only shorts; EffectFactory works on the
				// 1616-entry GameState.shortTable instead.
				sectionBytes[10] = (new byte[0]);
				sectionShorts[10] = (new short[1024]);

				GameState.curBytes = sectionBytes[10];
				GameState.setSection(sectionShorts[10]);
				GameState.shortTable = new short[1616];
				EffectFactory.table = GameState.shortTable;
				EffectFactory.start = 0;
				EffectFactory.pos = 0;
				EffectFactory.limit = 16;
				EffectFactory.load();
				EffectFactory.build();
				// Closes the init.bin stream opened in stage 4.
				input.close();
				input = (null);
				CalendarScreen.loadMask();
				break;

			case 13:
				openResource("/fonts.bin", true);
				byte[] tblA = getChunk(0);
				byte[] tblB = getChunk(1);
				byte[] tblC = getChunk(2);
				byte[] img3 = getChunk(3);
				byte[] img4 = getChunk(4);
				byte[] img5 = getChunk(5);
				byte[] img6 = getChunk(6);
				byte[] img7 = getChunk(7);
				byte[] img8 = getChunk(8);
				byte[] img9 = getChunk(9);
				byte[] img11 = getChunk(11);
				byte[] img10 = getChunk(10);
				releaseResources();
				System.gc();
				// Each base image (chunks 3, 6 and 9) is loaded alone and also paired with later
				// chunks; three of the base images then back the three cached fonts, together with
				// table chunks 0 to 2.
				ImageBank.loadImage(24, img3);
				ImageBank.loadImagePair(20, img3, img4);
				ImageBank.loadImagePair(21, img3, img5);
				ImageBank.loadImage(25, img6);
				ImageBank.loadImagePair(23, img6, img7);
				ImageBank.loadImagePair(18, img6, img8);
				ImageBank.loadImage(26, img9);
				ImageBank.loadImagePair(22, img9, img11);
				ImageBank.loadImagePair(27, img9, img10);
				TextRenderer.fontCache[0] = DataArchive.createFont(ImageBank.getImage(24), tblA);
				TextRenderer.fontCache[1] = DataArchive.createFont(ImageBank.getImage(26), tblC);
				TextRenderer.fontCache[2] = DataArchive.createFont(ImageBank.getImage(25), tblB);

				System.gc();

				break;
			case 14:
				// Loads images 7, 16, 17 and 15 ahead of use: state 1 draws 16, state 2 draws 17,
				// and state 4 releases 15 when it ends.
				ImageBank.getImage(7);
				ImageBank.getImage(16);
				ImageBank.getImage(17);
				ImageBank.getImage(15);
				break;
			default:
				// After the last stage, each further call waits for the timer and then replaces
				// state 1 with splash state 2, releasing the loading image.
				if (GameState.timer <= 0)
				{
					stateStack[stackTop] = (2);
					ImageBank.releaseImage(16);
					GameState.timer = 3000;
					Input.keys = 0;
				}
				break;
			}
			stage++;
		} catch (Exception e)
		{


		}
	}

	/*****************************************************
   * DRAWS THE SCREEN FOR THE CURRENT STATE
   *****************************************************/

	public static void render()
	{
		// Draws on a 240 by 320 screen centred at (120, 160); several scene states are both
		// advanced and drawn from here.
		switch (stateStack[stackTop])
		{
		case 0:
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			break;

		case 1:
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, 240, 320);
			Image sc = ImageBank.getImage(16);
			graphics.drawImage(sc, 120 - (sc.getWidth() >> 1), 160 - (sc.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
			if (stage <= 14)
			{
				graphics.setColor(0xFFFFFF);
				// The image is centred, so its bottom edge is (h + 320) / 2; the bar sits 18
				// pixels below it.
				int yPos = (sc.getHeight()) + 320 >> 1;
				int barY = yPos + 18;
				graphics.drawRect(69, barY, 103, 4);
				// The fill ends at 70 + stage * 7, so stage 7 reaches x 119 and stage 14 reaches
				// 168, inside the frame that spans x 69 to 172.
				graphics.drawLine(71, barY + 2, 70 + stage * 7, barY + 2);
				graphics.setColor(0x3F3F3F);
				graphics.drawLine(71, barY + 1, 70 + stage * 7, barY + 1);
				graphics.drawLine(71, barY + 3, 70 + stage * 7, barY + 3);
			}
			break;

		case 2:
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			Image splash = ImageBank.getImage(17);
			graphics.drawImage(splash, 120 - (splash.getWidth() >> 1), 160 - (splash.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
			break;

		case 3:
			graphics.fillRect(0, 0, 240, 320);
			TextRenderer.setMode(6);
			// Centres the whole list around y 160; each row is textWidth + 5 high, and entry i is
			// drawn with item id -(i + 1).
			int yPos = 160 - (DataArchive.entries.length * (TextRenderer.textWidth + 5) >> 1);
			for (int i = 0; i < DataArchive.entries.length; i++)
			{
				if (languageIndex == i)
				{
					int w = TextRenderer.measureItem(-i - 1);
					// The selected entry gets markers 5 pixels outside each side of its measured
					// width.
					TextRenderer.drawChar('<', 120 - (w >> 1) - 5 - TextRenderer.charWidth('<'), yPos);
					TextRenderer.drawChar('>', 120 + (w >> 1) + 5, yPos);
				}
				TextRenderer.drawText(-i - 1, 120, yPos, 1);
				yPos += TextRenderer.textWidth + 5;
			}
			Background.draw(12, 89, 10, 310);
			break;

		case 4:
			Background.draw(15, languageIndex, 0, 0);
			break;

		case 5:
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, 240, 320);
			TextRenderer.setMode(6);
			TextRenderer.drawAligned(110, 5, 160, 230, 1, 30);
			TextRenderer.drawText(114, 5, 296, 4);
			TextRenderer.drawText(115, 235, 296, 8);
			break;

		case 17:
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, 240, 320);
			short fr = Background.findFrame(14, -32768, languageIndex);
			Background.drawBounds(14, fr, 0, 0, rectB);
			int boxW = rectB[2] - rectB[0];
			int boxH = rectB[3] - rectB[1];
			// Subtraction binds before the shift, so this is (240 - boxW) / 2, which centres the
			// frame horizontally.
			Background.draw(14, fr, 240 - boxW >> 1, 320 - boxH >> 1);
			break;

		case 6:
			MainMenu.shutdownScreen();
			break;

		case 7:
			GameState.advance();
			GameState.applyClip();
			if (GameState.transitionPending && Sequencer.running)
			{
				Sequencer.drawCountdown();
			}
			break;
		case 8:
			LevelScene.updateGame();
			break;

		case 9:
			HerbologyScene.refreshDisplay();
			break;

		case 10:
			CharmsScene.refresh();
			break;

		case 11:
			CreatureScene.updateFrame();
			break;

		case 12:
			GameState.advance();
			GameState.applyClip();
			if (GameState.transitionPending && Sequencer.running)
			{
				Sequencer.drawCountdown();
			}
			break;
		case 13:
			GameState.advance();
			GameState.applyClip();
			if (GameState.transitionPending && Sequencer.running)
			{
				Sequencer.drawCountdown();
			}
			break;
		case 14:
			TransfigurationScene.paint();
			break;
		case 15:
			CalendarScreen.resetState();
			break;

		case 16:
			// Scene advance is skipped while GameState.state is 4 or 6.
			if (GameState.state != 4 && GameState.state != 6)
			{
				GameState.advance();
				GameState.applyClip();
			}
			break;

		case 18:
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			Background.draw(12, 0, 120, 160);
			TextRenderer.setMode(2);
			TextRenderer.drawText(23, 120, 160 - (TextRenderer.textWidth >> 1), 1);
			Background.draw(12, 24, 166, 184);
			Background.draw(12, 32, 74, 136);
			Background.draw(12, 16, 120, 320);
			Background.drawBounds(12, 16, 120, 320, rectB);
			int iconY = rectB[1] + 22;
			Background.draw(12, 89, rectB[0] + 17, iconY);
			break;
		}
	}

	/************************************************
   * UPDATES THE CURRENT STATE; RETURNS TRUE WHEN
   * THE CURRENT SCREEN HAS FINISHED
   ************************************************/

	public static boolean update()
	{
		// Only states 6 and 17 can return true.
		boolean result = false;

		switch (stateStack[stackTop])
		{
		case 1:
			// A held key takes off 6000 per frame, so a 3000 ms timer ends on the first frame with
			// a key down.
			GameState.timer -= (Input.keys == 0) ? frameTime : (30 * 200);
			loadStage();
			break;

		case 2:
			GameState.timer -= (Input.keys == 0) ? frameTime : (30 * 200);
			if (GameState.timer <= 0)
			{
				ImageBank.releaseImage(17);
				Input.keys = 0;
				GameState.timer = 3000;
				// A negative result encodes an index as -1 - entry and sends the player to the
				// language picker; for example -3 selects language 2. A non-negative result skips
				// the picker.
				int entry = DataArchive.findEntry(languageIndex, midlet);
				if (entry < 0)
				{
					languageIndex = (-1 - entry);
					stateStack[stackTop] = (3);
				} else
				{
					languageIndex = (entry);
					stateStack[stackTop] = (4);
				}
			}
			break;

		case 3:
			// Confirming keeps the timer at 3000, which state 4 needs in order to call
			// loadLanguage.
			if (Input.isPressed(49184))
			{
				stateStack[stackTop] = (4);


				SaveStore.save();

			} else if (Input.isPressed(1028))
			{
				if (languageIndex > 0)
				{
					languageIndex--;
				}
			} else if (Input.isPressed(4352))
			{

				if (languageIndex < DataArchive.entries.length - 1)
				{
					languageIndex++;
				}


			}
			Input.keys = 0;
			break;

		case 4:
			// Runs loadLanguage only on the first frame of state 4, while the timer still holds
			// the 3000 set before entry.
			if (GameState.timer == 3000)
			{
				loadLanguage();
			}
			GameState.timer -= (Input.keys == 0) ? frameTime : (30 * 200);
			if (GameState.timer <= 0)
			{
				Input.keys = 0;
				ImageBank.releaseImage(15);
				stateStack[stackTop] = (5);
			}
			break;

		case 5:
			if (Input.isPressed(98304))
			{
				worldView.enabled = (Input.isPressed(32768));
				// & -4 clears the low two bits, which are then set to 1 when sound is on and 2
				// when it is off.
				sectionShorts[9][131] = (short) ((sectionShorts[9][131] & -4) | (worldView.enabled ? 1 : 2));
				stateStack[stackTop] = (6);
				GameState.curBytes = sectionBytes[9];
				GameState.setSection(sectionShorts[9]);
				worldView.play(5, true);
				MainMenu.showMainMenu();
				GameState.resetClip();
				Input.keys = 0;

			}
			break;

		case 6:
			frameLimit = (32);
			result = MainMenu.handleKeys();
			if (result)
			{
				initBitSet(5);
				int s = nextFreeBit();
				// When the menu finishes but fewer than two bits are taken, the result is
				// suppressed and state 17 shows for up to 5000 ms instead.
				if (s < 2)
				{
					result = false;
					stateStack[stackTop] = (17);
					ImageBank.getImage(14);
					GameState.timer = 5000;
					Input.keys = 0;
				}
			}
			break;
		case 120:// cheat code entry
			if (Input.isPressed(1023))
			{
				int s = Input.readKey();
				Input.keys = 0;
				System.out.println(new StringBuffer().append("Key Press in cheat mode ").append(s).toString());
				// Appends the digit in decimal: keys 1, 2 and 3 build 123.
				cheatCode = cheatCode *= 10;
				cheatCode += s;
			}
			break;
		case 122:
			if (Input.isPressed(1023))
			{
				idleTicks++;
				if (idleTicks >= 470)
				{
					idleTicks = 0;
					languageIndex++;
					// Wraps around to the first language after the last one.
					if (languageIndex >= DataArchive.entries.length)
					{
						languageIndex = 0;
					}
					loadLanguage();
				}
			}
			break;
		case 17:
			GameState.timer -= frameTime;
			if (GameState.timer < 0 || Input.isPressed(16416))
			{
				result = true;
			}
			break;
		case 12:
		case 13:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 14:
			// All scene states share one per-frame update.
			GameState.updateScreen();
			break;
		case 15:
			frameLimit = (64);
			CalendarScreen.updateState();
			break;
		case 16:
			frameLimit = (64);
			StateMachine.update();
			break;
		case 18:
			if (Input.isPressed(32768))
			{
				Input.keys = 0;
				popState();
				GameState.resetClip();
			}
			break;

		}

		return result;
	}

	/************************************************
   * PUSHES A STATE, LOADING ITS IMAGES AND
   * SELECTING ITS DATA SECTION
   ************************************************/

	public static void pushState(byte new_status)
	{
		worldView.stopSafely();
		Input.keys = 0;
		int slot = (-1);
		switch (new_status)
		{
		case 6:
			slot = (9);
			break;

		case 7:
			ImageBank.getImage(0);
			slot = (0);
			break;

		case 8:
			ImageBank.getImage(2);
			ImageBank.getImage(1);
			slot = (3);
			break;

		case 9:
			ImageBank.getImage(3);
			slot = (6);
			break;

		case 11:
			ImageBank.getImage(5);
			slot = (5);
			break;

		case 12:
			ImageBank.getImage(8);
			slot = (7);
			break;

		case 13:
			ImageBank.getImage(6);
			slot = (2);
			break;

		case 14:
			ImageBank.getImage(9);
			ImageBank.getImage(13);
			slot = (1);
			break;

		case 15:
			ImageBank.getImage(10);
			slot = (8);
			break;

		case 10:
			ImageBank.getImage(0);
			ImageBank.getImage(11);
			slot = (4);
			break;

		case 16:
			slot = (10);
			break;

		}
		GameState.curBytes = sectionBytes[slot];
		GameState.setSection(sectionShorts[slot]);
		stateStack[++stackTop] = (new_status);
	}

	/************************************************
   * POPS A STATE, RELEASING ITS IMAGES AND
   * RESTORING THE STATE BELOW; RETURNS THE POPPED STATE
   ************************************************/

	public static byte popState()
	{
		worldView.stopSafely();
		Input.keys = 0;
		byte sss = stateStack[stackTop--];
		switch (sss)
		{
		case 7:
			ImageBank.releaseImage(0);
			break;

		case 8:
			ImageBank.releaseImage(2);
			ImageBank.releaseImage(1);
			break;

		case 9:
			ImageBank.releaseImage(3);
			break;

		case 11:
			ImageBank.releaseImage(5);
			break;

		case 12:
			ImageBank.releaseImage(8);
			break;

		case 13:
			ImageBank.releaseImage(6);
			break;

		case 14:
			ImageBank.releaseImage(9);
			ImageBank.releaseImage(13);
			break;

		case 15:
			ImageBank.releaseImage(10);
			break;

		case 10:
			ImageBank.releaseImage(0);
			ImageBank.releaseImage(11);
			break;

		}
		byte top = stateStack[stackTop];
		if (top == 6)
		{
			GameState.curBytes = sectionBytes[9];
			GameState.setSection(sectionShorts[9]);
			int s = SaveStore.readCount(GameState.screenId, 192);
			// (1 << s) - 1 sets the low s bits; for s = 3 this stores 7.
			sectionShorts[9][125] = (short) ((1 << s) - 1);
			if (GameState.gameMode == 1)
			{
				int s63 = sectionShorts[9][62];
				sectionShorts[9][s63 + 3] = 0;
				if (CalendarScreen.currentDay == -1 && CalendarScreen.extraIndex == -1)
				{
					sectionShorts[9][s63 + 2] = (short) (1);
				} else
				{
					sectionShorts[9][s63 + 2] = (short) (0);
				}
				sectionShorts[9][s63 + 4] = 102;
			}
			if (GameState.gameMode == 3)
			{
				// Mode 3 first moves the index at 62 back by 5 and stores it, then writes the
				// three entries relative to the new index.
				int s63 = sectionShorts[9][62] -= 5;
				sectionShorts[9][s63 + 3] = 0;
				sectionShorts[9][s63 + 2] = 0;
				sectionShorts[9][s63 + 4] = 102;
			}
			worldView.play(5, true);
			MainMenu.showMainMenu();
		} else if (top == 15)
		{
			GameState.curBytes = sectionBytes[8];
			GameState.setSection(sectionShorts[8]);
			if (GameState.gameMode == 1)
			{
				CalendarScreen.renderLevel();
			} else if (GameState.gameMode == 3)
			{

				if (!CalendarScreen.showingDetail)
				{
					CalendarScreen.showResults();
				} else
				{
					CalendarScreen.showingDetail = false;
					// With a detail view open, mode 3 closes it and pops one more state, so
					// control returns past the calendar.
					popState();
				}
			}
		} else if (top == 16)
		{
			GameState.curBytes = sectionBytes[10];
			GameState.setSection(sectionShorts[10]);
			// Restores GameState.state from entry 48 of section 10.
			GameState.state = (GameState.curShorts[48]);
		}
		return sss;
	}

	/**
	 * Reads a resource header: a chunk count byte, one ignored byte, then a 16-bit little-endian
	 * length per chunk. It returns 0 on success and -1 on any exception, including a missing
	 * resource, for which getResourceAsStream returns null.
	 */
	public static int openResource(String path, boolean loadData)
	{
		resourcePath = path;
		try
		{
			InputStream p;
			int i;
			p = "".getClass().getResourceAsStream(path);
			i = p.read();
			p.read();
			resourceOffsets = new int[i + 1];
			// With a count of 0, resourceChunks keeps its earlier value.
			if (i > 0)
			{
				resourceChunks = new byte[i][];
			}
			// Chunk data starts after the 2 + 2i header bytes. With lengths 10, 20 and 5, the
			// offsets are 8, 18, 38 and 43.
			int v = 2 + (i << 1);
			resourceOffsets[0] = v;
			for (int j = 1; j <= i; j++)
			{
				int l = p.read() & 255;
				l += (p.read() & 255) << 8;
				v += l;
				resourceOffsets[j] = v;
			}
			if (loadData)
			{
				for (int k = 0; k < i; k++)
				{
					int l = resourceOffsets[k + 1] - resourceOffsets[k];
					// Chunks of length 0 stay null in the cache.
					if (l > 0)
					{
						byte b[] = new byte[l];
						// read may return fewer bytes than asked, so this loops until the buffer
						// is full or the stream ends.
						for (int o = 0, r; o < b.length; o += r) if ((r = p.read(b, o, b.length - o)) < 0) break;
						resourceChunks[k] = b;
					}
				}

			}
			p.close();
			return 0;
		} catch (Exception ex)
		{
			return -1;
		}
	}

	public static void releaseResources()
	{
		resourcePath = null;
		resourceOffsets = null;
		resourceChunks = null;
	}

	/**
	 * Opens the resource again and skips to the chunk's offset, so chunks can be read in any
	 * order. The result is also cached for getChunk. Needs openResource to have set the offsets
	 * and a chunk array; returns null on any exception.
	 */
	private static byte[] readChunk(int id)
	{
		try
		{
			InputStream p = "".getClass().getResourceAsStream(resourcePath);
			p.skip(resourceOffsets[id]);
			byte b[] = new byte[(resourceOffsets[id + 1] - resourceOffsets[id])];
			for (int o = 0, r; o < b.length; o += r) if ((r = p.read(b, o, b.length - o)) < 0) break;
			resourceChunks[id] = b;
			p.close();
			return b;
		} catch (Exception ioexception)
		{
			return null;
		}
	}

	/**
	 * Valid only between openResource and releaseResources, and only for chunks already read.
	 */
	public static byte[] getChunk(int id)
	{
		return resourceChunks[id];
	}

	/**
	 * Drops one cached chunk so it can be garbage-collected before releaseResources.
	 */
	public static void clearChunk(int id)
	{
		resourceChunks[id] = null;
	}

}
