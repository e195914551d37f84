/*
 * Runs a screen flow as a state machine over GameState.state: enterState draws a state's screen
 * into GameState.offscreen and places its objects, then update, called each tick, reads Input,
 * moves between states and runs GameState.updateObjects. The states share GameState.stats: 45 and
 * 46 hold the two picks, 47 the selected entry of eight, 49 and 50 the two recorded results, and
 * 51..58 and 59..66 a per-entry tally for each pick. The usual order is 0 and 1 for the picks, 2
 * to choose an entry, 3 and 5 to confirm each run, 4 and 6 to record each result, 7 to compare
 * them and 8 to show the tallies.
 */
package unnamed;

public final class StateMachine extends GameState {
  private static int tickCount;
  /**
   * Captured on entering state 2 and used to seed Util.mainRandom in both states 3 and 5, so both
   * runs for one entry start from the same seed.
   */
  private static long seedTime;
  /**
   * Set when state 3 or 5 dispatches a run; while it is true, states 4 and 6 go back to state 2
   * instead of recording a result.
   */
  public static boolean seeded;

  public static void noOp(int arg) {
    tickCount = tickCount;
  }

  public static void enterState(int newState) {
    // Every transition resets these before the per-state setup; basePtr is assigned again at the
    // end so it reads 67 once the state is entered, whatever the setup calls did.
    GameState.basePtr = 67;
    GameState.objectCount = 0;
    GameState.gameMode = 2;

    switch (newState) {
      default:
        break;

      case 0x0:
        // Clears both tallies for all eight entries, so going back from state 1 to state 0 also
        // discards earlier results.
        for (int i = 0; i < 8; i++) {
          GameState.stats[51 + i] = 0;
          GameState.stats[59 + i] = 0;
        }
        Menu.showPage(7, 166);
        break;

      case 0x1:
        // Mask 7 with the bit of the first pick cleared, e.g. stats[45] = 1 gives 7 & ~2 = 5.
        Menu.showPage(7 & ~(1 << GameState.stats[45]), 167);
        break;

      case 0x2:
        seedTime = System.currentTimeMillis();

        Menu.setLayout(168, 89, 90);
        GameState.allocateBlank();

        TextRenderer.setMode(1);
        int total = 60;

        // Stacks the eight entry names down from y = 60; each next y is the fourth short of the
        // record whose index createSprite returns, plus a 7 pixel gap.
        for (int i = 0; i < 8; i++) {
          total = GameState.stats[SpriteLayout.createSprite(50, total, 140, TextRenderer.textWidth * 2, 1, TextRenderer.textWidth, 1, 55 + i) + 3] + 7;
        }

        // Places the two markers 3 pixels outside the left and right edges of entry 0 (stats[73],
        // stats[75]), at the midpoint of stats[74] and stats[76] plus 2, and resets the selection
        // to entry 0.
        int avg = ((GameState.stats[74] + GameState.stats[76]) >> 1) + 2;
        Actors.createObject(12, 1, 0, false, GameState.stats[73] - 3, avg);
        Actors.createObject(12, 2, 0, false, GameState.stats[75] + 3, avg);
        GameState.stats[47] = 0;
        break;

      case 0x5:
      case 0x3:
        // States 3 and 5 share this layout and differ only in which pick (45 or 46) and which
        // closing text (190 or 191) they show.
        Menu.setLayout(-32768, 88, newState == 3 ? 90 : 87);
        Util.graphics = GameState.offscreen;
        total = 59 + GameState.stats[newState == 3 ? 45 : 46];
        Sprites.fillBounds(12, total, 0, 0, Util.tmpRect);
        short left = Util.tmpRect[0];
        short top = Util.tmpRect[1];
        // Despite the names, bottom is the sprite's height and right its width, taken from the
        // left, top, right, bottom bounds in Util.tmpRect.
        int bottom = Util.tmpRect[3] - top;
        int right = Util.tmpRect[2] - left;
        TextRenderer.setMode(2);

        int yellow = TextRenderer.measureString(0xba, 200, TextRenderer.textWidth);
        int twenty = TextRenderer.measureString(55 + GameState.stats[47], 200, TextRenderer.textWidth);
        // Centers heading, entry name, sprite and closing text in 315 pixels; subtraction binds
        // before the shift, so heights 20, 20, 40 and 20 give (315 - 100) >> 1 = 107, and the two
        // 5 pixel gaps are not in the sum.
        int lineY = 0x13b - (yellow + twenty + bottom + TextRenderer.measureString(newState == 3 ? 190 : 191, 200, TextRenderer.textWidth)) >> 1;
        TextRenderer.drawAligned(0xba, 20, lineY, 200, 1, TextRenderer.textWidth);
        lineY += yellow;
        TextRenderer.drawAligned(55 + GameState.stats[47], 20, lineY, 200, 1, TextRenderer.textWidth);
        lineY = lineY + (twenty + 5);
        Sprites.drawAt(12, total, 120 - left - (right >> 1), lineY - top);
        TextRenderer.drawAligned(newState == 3 ? 190 : 191, 20, lineY + (bottom + 5), 200, 1, TextRenderer.textWidth);
        Util.graphics = null;
        GameState.allocateBlank();
        break;

      case 0x7:
        // sectionShorts[9][122] is a base index into sectionBytes[9], offset by the selected entry
        // to get the layout argument.
        total = Game.sectionShorts[9][122];
        Menu.setLayout((int) Game.sectionBytes[9][total + GameState.stats[47]], 89, 87);
        Util.graphics = GameState.offscreen;
        left = GameState.stats[49];
        top = GameState.stats[50];
        TextRenderer.setMode(2);
        // Equal results take the else branch and add no point.
        if (left != top) {
          bottom = GameState.stats[45];
          right = GameState.stats[46];

          // Swaps so left holds the lower result and bottom its pick; that pick gets one point for
          // the selected entry, e.g. stats[49] = 40 and stats[50] = 35 credit stats[59 + entry].
          if (left > top) {
            left = GameState.stats[50];
            top = GameState.stats[49];
            bottom = GameState.stats[46];
            right = GameState.stats[45];

            GameState.stats[59 + GameState.stats[47]]++;
          } else {
            GameState.stats[51 + GameState.stats[47]]++;
          }

          // The lower result's pick is drawn above center and the higher one below, each with its
          // value beside it.
          total = 59 + bottom;
          Sprites.fillBounds(12, total, 0, 0, Util.tmpRect);
          Sprites.drawAt(12, total, 120 - (Util.tmpRect[0] + Util.tmpRect[2] >> 1) - 30,
                  160 - (Util.tmpRect[1] + Util.tmpRect[3] >> 1) - 50 + 10);
          TextRenderer.drawTime(left, 130, 110 - (TextRenderer.textWidth >> 1) + 10, 4);
          TextRenderer.drawAligned(139 + bottom, 0, 160 - (TextRenderer.textWidth >> 1) + 10, 240, 1, TextRenderer.textWidth);
          total = 59 + right;
          Sprites.fillBounds(12, total, 0, 0, Util.tmpRect);
          Sprites.drawAt(12, total, 120 - (Util.tmpRect[0] + Util.tmpRect[2] >> 1) - 30,
                  160 - (Util.tmpRect[1] + Util.tmpRect[3] >> 1) + 50 + 10);
          TextRenderer.drawTime(top, 130, 210 - (TextRenderer.textWidth >> 1) + 10, 4);
        } else {
          // On a tie both picks sit 50 pixels either side of center with one shared value.
          TextRenderer.drawAligned(188, 0, 160 - (TextRenderer.textWidth >> 1) - 40, 240, 1, TextRenderer.textWidth);
          total = 59 + GameState.stats[45];
          Sprites.fillBounds(12, total, 0, 0, Util.tmpRect);
          Sprites.drawAt(12, total, 120 - (Util.tmpRect[0] + Util.tmpRect[2] >> 1) - 50,
                  160 - (Util.tmpRect[1] + Util.tmpRect[3] >> 1) + 10);
          total = 59 + GameState.stats[46];
          Sprites.fillBounds(12, total, 0, 0, Util.tmpRect);
          Sprites.drawAt(12, total, 120 - (Util.tmpRect[0] + Util.tmpRect[2] >> 1) + 50,
                  160 - (Util.tmpRect[1] + Util.tmpRect[3] >> 1) + 10);
          TextRenderer.drawTime(left, 120, 160 - (TextRenderer.textWidth >> 1) + 10, 1);
        }
        Util.graphics = null;
        GameState.allocateBlank();
        // The particle layer and effect only run when the results differ.
        if (left != top) {
          ParticleLayer.create(0);
          Effects.playEffect(5, 1000, 0, 120, 130, 100, 0);
        }
        break;

      case 0x8:
        Menu.setLayout(-32768, 88, 87);
        Util.graphics = GameState.offscreen;

        int firstTotal = 0;
        int secondTotal = 0;
        // Sums each pick's tallies so sprite 80 marks the pick with more points; equal sums mark
        // neither.
        for (int i = 0; i < 8; i++) {
          firstTotal += GameState.stats[51 + i];
          secondTotal += GameState.stats[59 + i];
        }
        total = 59 + GameState.stats[45];
        Sprites.fillBounds(12, total, 0, 0, Util.tmpRect);
        yellow = Util.tmpRect[0] + Util.tmpRect[2] >> 1;
        twenty = Util.tmpRect[1] + Util.tmpRect[3] >> 1;
        Sprites.drawAt(12, total, 43 - yellow, 43 - twenty);
        if (firstTotal > secondTotal) {
          Sprites.drawAt(12, 80, 43 - yellow, 43 - twenty);
        }
        total = 59 + GameState.stats[46];
        Sprites.fillBounds(12, total, 0, 0, Util.tmpRect);
        yellow = Util.tmpRect[0] + Util.tmpRect[2] >> 1;
        twenty = Util.tmpRect[1] + Util.tmpRect[3] >> 1;
        Sprites.drawAt(12, total, 197 - yellow, 43 - twenty);
        if (secondTotal > firstTotal) {
          Sprites.drawAt(12, 80, 197 - yellow, 43 - twenty);
        }
        TextRenderer.setMode(2);
        TextRenderer.drawAligned(189, 0, 43 - (TextRenderer.textWidth >> 1), 240, 1, TextRenderer.textWidth);
        Sprites.drawAt(8, 66, 120, 43 + (TextRenderer.textWidth >> 1) + 4);
        TextRenderer.setMode(1);
        twenty = 67;
        firstTotal = 0;
        secondTotal = 0;
        for (int i = 0; i < 8; i++) {
          TextRenderer.drawAligned(55 + i, 50, twenty, 140, 1, TextRenderer.textWidth);
          bottom = TextRenderer.measureString(55 + i, 140, -32768);
          // Centers the one-line number against a possibly taller name: row top 67, name height 30
          // and text height 10 give (134 + 30 - 10) >> 1 = 77.
          total = (twenty + twenty + bottom - TextRenderer.textWidth) >> 1;
          // Rows advance by the name's height plus 6; both totals are summed again while drawing
          // for the bottom line.
          twenty += (bottom + 6);
          firstTotal += (right = GameState.stats[51 + i]);
          TextRenderer.drawInt(right, 40, total, 1);
          secondTotal += (right = GameState.stats[59 + i]);
          TextRenderer.drawInt(right, 200, total, 1);
        }
        Sprites.drawAt(8, 67, 120, twenty);
        TextRenderer.drawAligned(0xb0, 35, 294, 170, 1, 10);
        TextRenderer.drawInt(firstTotal, 52, 294, 1);
        TextRenderer.drawInt(secondTotal, 188, 294, 1);
        Util.graphics = null;
        GameState.allocateBlank();
        GameState.disable((int) SceneBuilder.createTile(192, 0, 88, 87));
        break;

      case 0x4:
      case 0x6:
        break;
    }
    GameState.basePtr = 67;
    GameState.resetClip();
    GameState.state = newState;

    // Clears pending keys so the press that caused this transition is not read again by the new
    // state.
    Input.keys = 0;
  }

  /**
   * The popState calls in states 0, 5, 7 and 9 return at once and skip GameState.updateObjects;
   * the one in state 2 does not.
   */
  public static void update() {
    switch (GameState.state) {
      case 0x0:
        // 0x1c020 includes the 0x10000 bit tested next, so back pops the state and any other
        // matching key stores the menu choice as the first pick.
        if (Input.isPressed(0x1c020)) {
          if (Input.isPressed(0x10000)) {
            Game.popState();
            return;
          } else {
            GameState.stats[45] = (short) Menu.readChoice();
            enterState(1);
          }
        }
        break;

      case 0x1:
        if (Input.isPressed(0x1c020)) {
          if (Input.isPressed(0x10000)) {
            // Going back re-enters state 0, which clears all tallies.
            enterState(0);
          } else {
            GameState.stats[46] = (short) Menu.readChoice();
            int total = 0;
            for (int i = 0; i < 8; i++) {
              total += GameState.stats[51 + i];
              total += GameState.stats[59 + i];
            }
            // With no tallies yet the entry selection opens; otherwise the totals screen comes
            // first.
            enterState(total == 0 ? 2 : 8);
          }
        }
        break;

      case 0x2:
        if (Input.isPressed(0x10000)) {
          int total = 0;
          for (int i = 0; i < 8; i++) {
            total += GameState.stats[51 + i];
            total += GameState.stats[59 + i];
          }
          if (total > 0) {
            enterState(8);
          } else {
            Game.popState();
          }
          Input.keys = 0;
        } else if (Input.isPressed(0xc020)) {
          enterState(3);
        } else if (Input.isPressed(0x1504)) {
          // step the selection back or forward, wrapping within 0..7
          int i = (Input.isPressed(0x404) ? 8 - 1 : 1) + GameState.stats[47];
          // Back adds 7, which the mask turns into a step down: 0 + 7 = 7, while 7 + 1 = 8 becomes
          // 0.
          i = i & 0x7;

          // Entry i's bounds are read as four shorts starting at 73 + 14 * i, the same spot
          // enterState(2) reads for entry 0.
          int offset = 73 + i * 14;
          short midY = (short) ((GameState.stats[offset + 1] + GameState.stats[offset + 3] >> 1) + 2);

          // Each marker's position is written into its record (185 + 10, 185 + 11 and 197 + 10,
          // 197 + 11) before initObject runs, using the same offsets as enterState(2).
          GameState.expandClip(185);
          GameState.stats[195] = (short) (GameState.stats[offset] - 3);
          GameState.stats[196] = midY;
          Actors.initObject(0xb9, 12, 1, 0, false);
          GameState.expandClip(197);
          GameState.stats[207] = (short) (GameState.stats[offset + 2] + 3);
          GameState.stats[208] = midY;
          Actors.initObject(0xc5, 12, 2, 0, false);
          GameState.stats[47] = (short) i;
          Input.keys = 0;
        }
        break;

      case 0x8:
        if (Input.isPressed(0x10000)) {
          // Switches to state 9 directly, so the totals screen stays as drawn; state 9 disables
          // record 73 again on back.
          GameState.enableRedraw(73);
          GameState.expandClip(73);
          GameState.state = 9;
          Input.keys = 0;
        } else if (Input.isPressed(0xc020)) {
          enterState(2);
        }
        break;

      case 0x9:
        // 0x18000 includes the back bit 0x10000; back returns to state 8 and the other key pops
        // the state.
        if (Input.isPressed(0x18000)) {
          boolean cancel = Input.isPressed(0x10000);
          Input.keys = 0;
          if (cancel) {
            GameState.disable(73);
            GameState.state = 8;
          } else {
            Game.popState();
            return;
          }
        }
        break;

      case 0x3:
        if (Input.isPressed(0x10000)) {
          enterState(2);
        } else if (Input.isPressed(0xc020)) {
          Input.keys = 0;
          // Marks a run in progress, stores 4 in stats[48], reseeds from seedTime and starts the
          // selected entry with the first pick; state 5 does the same with 6 and the second pick.
          seeded = true;
          GameState.stats[48] = 4;
          Util.mainRandom.setSeed(seedTime);
          CalendarScreen.sideIndex = (byte) GameState.stats[45];
          Game.dispatchEvent(GameState.stats[47], 0);
        }
        break;

      case 0x5:
        if (Input.isPressed(0x10000)) {
          Game.popState();
          return;
        } else if (Input.isPressed(0xc020)) {
          Input.keys = 0;
          seeded = true;
          GameState.stats[48] = 6;
          Util.mainRandom.setSeed(seedTime);
          CalendarScreen.sideIndex = (byte) GameState.stats[46];
          Game.dispatchEvent(GameState.stats[47], 0);
        }
        break;

      case 0x4:
        if (seeded) {
          enterState(2);
        } else {
          // The first run's result is progress / 100 with integer division, e.g. 4250 gives 42,
          // kept in stats[49] while the second run is confirmed.
          GameState.stats[49] = (short) (GameState.progress / 100);
          GameState.stats[48] = 6;
          enterState(5);
        }
        break;

      case 0x6:
        if (seeded) {
          enterState(2);
        } else {
          // The second run's result goes to stats[50], and state 7 compares it with stats[49].
          GameState.stats[50] = (short) (GameState.progress / 100);
          enterState(7);
        }
        break;

      case 0x7:
        if (Input.isPressed(0x10000)) {
          Game.popState();
          return;
        } else if (Input.isPressed(0xc020)) {
          enterState(8);
        }
        break;
    }
    GameState.updateObjects();
  }
}
