/*
 * Runs a level as a chain of stages built from 15-byte records in GameState.bytes. playRound
 * chooses a record for every step, storing the indexes from data[45] onward and summing each
 * record's six stat bytes into data[47..52], then calls startStage. Each startStage call advances
 * stepIndex and returns false once the steps run out. Otherwise it lays out the stage region from
 * data[46] (stats, choices, sprite kinds, item and slot handles, per-pick counts) and creates
 * sprites and panels. isStageComplete, countMatches and findLevel then read that region.
 */
package unnamed;

public class StageRunner extends GameState {
	 private static int tick;

	 public static void resetTicks(int delta) {
	  tick = tick;
	 }

	 public static boolean playRound(int level) {
	  int i, j, k, l, m, n;
	  GameState.savedSelection = (byte) level;
	  GameState.screenId = 2;
	  i = GameState.data[indexBase + level];
	  m = GameState.data[indexBase + level + 1] - i;
	  n = GameState.data[45];
	  // The flag is true when SaveStore.readCount(2, 188) is zero; game mode 4 forces it on and
	  // mode 2 forces it off.
	  GameState.transitionPending = SaveStore.readCount(GameState.screenId, 188) == 0;
	  if (GameState.gameMode == 4)
	   GameState.transitionPending = true;
	  else if (GameState.gameMode == 2)
	   GameState.transitionPending = false;
	  GameState.baseX = 0;
	  GameState.trackPos = 0;
	  GameState.progress = 0;
	  for (k = 0; k < 6; k++)
	   GameState.data[47 + k] = 0;
	  levelStart = (short) n;
	  stepCount = 0;
	  // With the flag on, only groups 0 and 2 are used, with one step each, so stepCount is 2.
	  // Otherwise group j gets bytes[i + j] steps.
	  if (GameState.transitionPending)
	   m = 3;
	  for (j = 0; j < m; j++) {
	   byte b4;
	   if (GameState.transitionPending) {
	    if (j == 1)
	     continue;
	    b4 = 1;
	   } else {
	    b4 = GameState.bytes[i + j];
	   }
	   stepCount += b4;
	   // The group spans data[groupBase + j] up to the next entry; dividing by 15 gives its record
	   // count j2 and its first record index k2 relative to recordBase.
	   int i2 = GameState.data[groupBase + j];
	   int j2 = (GameState.data[groupBase + j + 1] - i2) / 15;
	   int k2 = (i2
	     - recordBase)
	     / 15;
	   Engine.useMainRandom();
	   for (l = 0; l < b4; l++) {
	    int l2 = k2 + Math.abs(Engine.randomBelow(j2));
	    GameState.bytes[n++] = (byte) l2;
	    int i3 = recordBase + l2 * 15;
	    for (int j3 = 0; j3 < 6; j3++)
	     GameState.data[47 + j3] += GameState.bytes[i3 + 1 + j3];

	   }

	   Engine.useEffectRandom();
	  }

	  // startStage increments stepIndex before use, so -1 makes it build step 0.
	  stepIndex = -1;
	  boolean flag = startStage();
	  if (flag) {
	   GameState.kill(GameState.panelHandle);
	   if (!GameState.transitionPending)
	    GameState.enableRedraw(GameState.titleHandle);
	   GameState.subState = 0;
	   if (GameState.transitionPending)
	    Sequencer.seekSection(4);
	  }
	  Effects.reset();
	  Effects.apply();
	  return flag;
	 }

	 public static boolean startStage() {
	  GameState.basePtr = GameState.data[46];
	  GameState.objectCount = 0;
	  stepIndex++;
	  // Returns false without drawing once every chosen step has been played.
	  if (stepIndex == stepCount)
	   return false;
	  Engine.graphics = GameState.canvas;
	  Engine.graphics.setColor(0);
	  Engine.graphics.fillRect(0, 0, 240, 320);
	  Background.draw(6, 0, 120, 160);
	  GameState.drawVignette(120, 160);
	  GameState.snapshotScene(52, 98, 2);
	  Engine.graphics = null;
	  int i = GameState.bytes[levelStart
	    + stepIndex];
	  // Record bytes: 0 is the slot count, 1-6 the stats, the pairs 7-8, 9-10 and 11-12 are
	  // minimum and maximum counts for items, picks and choices, and 13-14 are scale factors.
	  int j = recordBase + i * 15;
	  GameState.moveDist = 0;
	  GameState.cacheTick = 0;
	  statsBase = GameState.basePtr;
	  for (int k = 0; k < 6; k++)
	   GameState.data[GameState.basePtr++] = (short) GameState.bytes[j + 1 + k];

	  Engine.useMainRandom();
	  byte a5 = GameState.bytes[j + 11];
	  // Each count is min + |randomBelow(max - min + 1)|; for example, min 2 and max 4 call
	  // randomBelow(3).
	  choiceCount = (short) (a5 + Math.abs(Engine
	    .randomBelow((GameState.bytes[j + 12] - a5) + 1)));
	  choiceBase = GameState.basePtr;
	  // draw distinct random choices, retrying on duplicates
	  for (int l = 0; l < choiceCount; l++) {
	   // A value matching an earlier choice leaves k1 at or above 0, so l is decremented and the
	   // draw repeats; the stored choices are therefore distinct.
	   int al = Math.abs(Engine.randomBelow(randomRange));
	   int k1 = l - 1;
	   do {
	    if (k1 < 0)
	     break;
	    if (al == GameState.data[choiceBase + k1])
	     break;
	    k1--;
	   } while (true);
	   if (k1 >= 0)
	    l--;
	   else
	    GameState.data[GameState.basePtr++] = (short) al;
	  }

	  byte a8 = GameState.bytes[j + 9];
	  pickCount = (short) (a8 + Math.abs(Engine
	    .randomBelow((GameState.bytes[j + 10] - a8) + 1)));
	  Engine.initBitSet(bankIndex);
	  pickBase = GameState.basePtr;
	  for (int i1 = 0; i1 < pickCount; i1++)
	   GameState.data[GameState.basePtr++] = (short) Engine.nextFreeBit();

	  byte a11 = GameState.bytes[j + 7];
	  itemCount = (short) (a11 + Math.abs(Engine
	    .randomBelow((GameState.bytes[j + 8] - a11) + 1)));
	  itemsBase = GameState.basePtr;
	  GameState.basePtr += itemCount;
	  slotCount = GameState.bytes[j];
	  slotBase = GameState.basePtr;
	  GameState.basePtr += slotCount;
	  int j1 = 0;
	  // split the items among the picks, 1 to 9 each
	  for (int k1 = 0; k1 < pickCount; k1++) {
	   int i12;
	   if (k1 == pickCount - 1)
	    i12 = itemCount - (pickCount - k1 - 1) - j1;
	   else
	    i12 = Engine.randomBelow(itemCount - (pickCount - k1 - 1) - j1);
	   if (i12 == 0)
	    i12 = 1;
	   else if (i12 > 9)
	    i12 = 9;
	   GameState.data[GameState.basePtr++] = (short) i12;
	   j1 += i12;
	  }

	  // scaleY divides the slot velocities set below.
	  scaleX = (short) (GameState.bytes[j + 14] * 100);
	  scaleY = (short) (GameState.bytes[j + 13] * 100);
	  int l2 = GameState.basePtr;
	  GameState.allocateBlank();
	  Panels.openPanel(4, 0, 0, true, 52, 98);
	  Panels.openPanel(6, 2, 0, true, 52, 58);
	  Panels.openPanel(6, 0, 0, true, 140, 270);
	  Engine.bitSet = -1;
	  Engine.initBitSet(pickCount);
	  lastChoice = -1;
	  int k3 = itemsBase;
	  for (int j2 = 0; j2 < itemCount; j2++) {
	   int k4 = nextRecordOffset();
	   short l3 = (short) (120 + GameState.bytes[k4]);
	   short i4 = (short) (0 + GameState.bytes[k4 + 1]);
	   int i6;
	   if ((i6 = Engine.nextFreeBit()) == -1) {
	    Engine.initBitSet(pickCount);
	    i6 = Engine.nextFreeBit();
	   }
	   // A new kind resets chance to 50, and repeating the previous kind quarters it (50, 12, 3,
	   // 0). When randomBelow(100) <= chance, bit i6 is cleared in Engine.bitSet.
	   if (lastChoice != i6)
	    chance = 50;
	   else
	    chance >>= 2;
	   if (Engine.randomBelow(100) <= chance)
	    Engine.bitSet &= ~(1 << i6);
	   lastChoice = (short) i6;
	   GameState.data[k3++] = GameState.disable(SpriteSetup.initSprite(i6, l3,
	     i4));
	  }

	  Panels.openPanel(6, 1, 0, true, 140, 270);
	  int j3 = slotBase;
	  int l4 = 1;
	  for (int k5 = 0; k5 < slotCount; k5++) {
	   int k6 = nextRecordOffset();
	   short j7 = (short) (120 + GameState.bytes[k6]);
	   short j8 = (short) (0 + GameState.bytes[k6 + 1]);
	   // k9 alternates -1, 1, -1 and so on, so slot targets alternate between x 97 and x 197.
	   int k9 = l4 = -l4;
	   int l10 = 147 + k9 * 50;
	   int i11 = GameState.data[pickBase
	     + Math.abs(Engine.randomBelow(pickCount))];
	   GameState.data[j3] = GameState
	     .disable(SpriteSetup.initSprite(i11, j7, j8));
	   short s4 = GameState.data[j3];
	   // velocity towards the target point below the screen
	   GameState.data[s4 + 10] = (short) ((l10 - GameState.data[s4 + 12] << 6 << 6) / scaleY);
	   GameState.data[s4 + 11] = (short) ((320 - GameState.data[s4 + 13] << 6 << 6) / scaleY - (20 * scaleY >> 6));
	   GameState.data[s4 + 15] = 1;
	   j3++;
	  }

	  ParticleLayer.create(0);
	  Engine.useEffectRandom();
	  GameState.cursorHandle = SceneBuilder.createPanel(98, 90);
	  secondSprite = GameState.disable(Panels.openPanel(7, -32768, 21, false, 100,
	    160));
	  firstSprite = GameState.disable(Panels.openPanel(6, -32768, 0, false, 100, 160));
	  buttonC = GameState.disable(Panels.openPanel(6, -32768, 26, false, 115,
	    160));
	  buttonD = GameState.disable(Panels.openPanel(6, -32768, 27, false, 115,
	    160));
	  resultSprite = GameState.disable(Panels.openPanel(6, -32768, 0, false, 150, 160));
	  buttonF = GameState.disable(Panels.openPanel(12, 5, 0, false, 150, 160));
	  sortKey = SceneBuilder.createEmptyButton();
	  GameState.buildResultScreen(statAt(0), statAt(1), statAt(2), statAt(3), statAt(4),
	    statAt(5), 57);
	  if (GameState.transitionPending)
	   Sequencer.setupItems();
	  // Returns basePtr to the position saved before allocateBlank and the sprite creation.
	  GameState.basePtr = (short) l2;
	  GameState.disable(GameState.panelHandle);
	  GameState.timer = 2500;
	  GameState.subState = 1;
	  bonusChance = 0;
	  GameState.resetClip();
	  return true;
	 }

	 /**
	  * True only when both done counters have reached their totals and every item and slot sprite
	  * reports isFinished.
	  */
	 public static boolean isStageComplete() {
	  if (doneCount < itemCount || doneSlots < slotCount)
	   return false;
	  for (int i = 0; i < itemCount; i++)
	   if (!SpriteSetup.isFinished(GameState.data[itemsBase + i]))
	    return false;

	  for (int j = 0; j < slotCount; j++)
	   if (!SpriteSetup.isFinished(GameState.data[slotBase + j]))
	    return false;

	  return true;
	 }

	 /**
	  * Returns pageBase + 2 * value for a random stored choice value, which is the offset of a
	  * two-byte x, y pair.
	  */
	 private static short nextRecordOffset() {
	  int i = GameState.data[choiceBase
	    + Math.abs(Engine.randomBelow(choiceCount))];
	  return (short) (pageBase + (i << 1));
	 }

	 /**
	  * The item at pickIndex counts itself, so the result is at least 1.
	  */
	 public static void countMatches() {
	  int i = GameState.data[itemsBase + pickIndex];
	  int j = GameState.data[i + 5];
	  int matches = 0;
	  for (int k = 0; k < itemCount; k++) {
	   int l = GameState.data[itemsBase + k];
	   int i1 = GameState.data[l + 5];
	   if (i1 == j)
	    matches++;
	  }

	  matchCount = (short) matches;
	 }

	 /**
	  * Returns the first stat index whose stat times 100 is at least score, or 5 if there is none;
	  * for example, stats 2 and 4 with score 350 give 1.
	  */
	 public static short findLevel(int score) {
	  int i;
	  for (i = 0; i < 6; i++)
	   if (score <= GameState.data[statsBase + i] * 100)
	    return (short) i;

	  return (short) (i - 1);
	 }

	 private static short statAt(int i) {
	  return GameState.data[statsBase + i];
	 }

	 public static short spawnLimit;
	 public static short bankIndex;
	 public static short pageBase;
	 public static short randomRange;
	 public static short recordBase;
	 private static short levelStart;
	 public static short stepCount;
	 public static short groupBase;
	 public static short indexBase;
	 /**
	  * Start of the pickCount sprite kinds; each slot takes one of them at random.
	  */
	 private static short pickBase;
	 private static short pickCount;
	 private static short choiceBase;
	 private static short choiceCount;
	 public static short itemsBase;
	 public static short itemCount;
	 public static short slotBase;
	 public static short slotCount;
	 public static short sortKey;
	 public static short secondSprite;
	 public static short firstSprite;
	 public static short buttonC;
	 public static short buttonD;
	 public static short resultSprite;
	 public static short buttonF;
	 public static short timerBase;
	 public static short scaleX;
	 public static short scaleY;
	 public static short doneCount;
	 public static short doneSlots;
	 public static short stepIndex;
	 public static boolean isActive;
	 public static short pickIndex;
	 public static short matchCount;
	 public static short hitCount;
	 public static short rowBase;
	 /**
	  * Six stat shorts copied from the stage record; statAt and findLevel read them.
	  */
	 private static short statsBase;
	 private static short chance;
	 private static short lastChoice;
	 public static short bonusChance;
	 public static int dealTimer;
	 public static short cursorX;
	 public static short effectHandle = -1;
}
