/*
 * Runs one round of a grid puzzle. loadLevel packs board records, level records and choice records
 * into the shared bytes array and stores their offsets in heap. playTurn fills a queue of levels
 * for a chosen selection, and nextTurn takes one level at a time and builds its object records
 * (eyes, tiles, cursor, title, score) in heap. dispatchOne and updateOne draw and advance one
 * record by its masked type id, and tryMove lets the cursor step only onto free tiles that carry
 * the next symbol of the cycle. updateState is a sub-state machine that runs play, reveal, result
 * and the next turn, with state 5 as a timed wait. All state is static and is shared through fixed
 * heap slots (45, 46 and 53 to 62), so loadLevel must run before playTurn, and playTurn must run
 * before any update.
 */
package unnamed;

import java.io.IOException;

/**
 * heap, bytes, basePtr, subState, timer and the handle fields are not declared here, so they are
 * reached through GameState; every method below reads and writes them.
 */
public final class CharmsScene extends GameState
{
    //- "Charms engine"
    // Handles the board, the cursor and the HUD of a round.
    // Note: Defined static since this logic will only be 1 at a time.
    
    private static int  touchCount   = 0;
    /**
     * Number of entries in the level pointer table; each entry holds eight bytes per level it
     * contains.
     */
    private static int  entryCount   = 0;  // total entries in table
    /**
     * Board width in tiles, read from the first header byte of the current board record; it is
     * also the row stride that cellIndex uses.
     */
    private static int    columns    = 0;
    private static int       rows    = 0;
    private static int  stepLimit    = 0;  // Step limit
    /**
     * Taken from Text.symbolCount of the level kind. The cursor's symbol index wraps modulo this
     * value, and it sets the size of a completed cycle.
     */
    private static int      cycle    = 0;  // Number of symbols in a cycle
    /**
     * Set when the eyes leave the screen or their animation ends; sub-state 10 waits for it, and
     * sub-state 13 clears it.
     */
    private static boolean  turnEnded = false;
    /**
     * Heap index that sub-states 3 and 9 step in strides of 14 over the tile records, up to the
     * cursor record at heap[55].
     */
    private static short cursor;           // Tile scanned by the end-of-game effect
    /**
     * Always levelOffset+2, so it points at the six bytes that findLevel reads as thresholds and
     * readCost reads as costs.
     */
    private static int pointer;            // Cost bytes of the current level
    /**
     * Heap slot of the first pointer-table offset: heap[tableBase+n] is the byte start of entry n,
     * and heap[tableBase+n+1] is its end.
     */
    private static int tableBase;          // Heap index of the level table
    private static int choiceIndex;        // Choice sprite slot
    /**
     * Starts at -1 so that the exclusion loop in playTurn does nothing for the first group.
     */
    private static int pendingCount = -1;  // Levels drawn for the previous group
    private static short   difficulty;
    /**
     * Sub-state that state 5 switches to once the timer runs out.
     */
    private static short next;             // State to enter after the delay
    private static short         item;
    /**
     * Number of turns queued by playTurn: the sum of the four choice counts, or 2 in auto play.
     */
    private static short       total;     // Turns of this game
    /**
     * Holds the global level indices drawn for the last group; a choice count above 10 would index
     * past its end.
     */
    private static short[]   history= new short[10]; // Levels drawn for the previous group
    /**
     * Start of the eight-byte level record in bytes: byte 0 picks the board, byte 1 is the kind
     * character, and bytes 2 to 7 are the six values.
     */
    private static int levelOffset;        // Byte offset of the current level record
    
    public static void touch(int unused_i) { touchCount = touchCount; } 
    
    /**
     * Alias for disable. Its call sites pass object records that must stay off until a later
     * sub-state turns them on again with activate or setAlive.
     */
    private static short queueItem(int h) { return disable(h); }
    private static void activate(int h) { enableRedraw(h); }
    
    
    //- Level loader
    public static void loadLevel() throws IOException {
        // Reads a stream of three sections in order: boards, level groups and choices. Each record
        // start goes into heap from slot 63, and a closing offset follows each of the last two
        // sections, so a record's length is always the difference between neighbouring slots. The
        // leading short is read and discarded.
        Util.readShort();
        short offset = 0;

        // Slots below 63 are fixed-purpose, and nextTurn finds board n at heap[63+n].
        basePtr = 63;
        
        // Read the image data
        int images = Util.readUnsignedByte();
        // Each board is a header of three bytes (columns, rows, step limit) followed by
        // columns*rows cell bytes. A 5x4 board, for example, takes 3+20 = 23 bytes.
        for (int i = 0; i<images; i++) {
            short end;
            heap[basePtr++] = offset;
            bytes[offset++]  = (byte)Util.readUnsignedByte();
            bytes[offset++]  = (byte)Util.readUnsignedByte();
            bytes[offset++]  = (byte)Util.readUnsignedByte();
            // The value readBytes returns becomes the next write offset.
            end = Util.readBytes(bytes, offset, bytes[offset-3]*bytes[offset-2]);
            offset = end;
        }
        
        // Read the pointer table
        heap[basePtr++] = offset;
        // The offset written just before this line equals heap[tableBase], the start of entry 0.
        tableBase = basePtr;
        entryCount = Util.readUnsignedByte();
        for (int i = 0; i<entryCount; ++i) {
            heap[basePtr++] = offset;
            // The count byte itself is not stored: a group of 3 levels copies 3<<3 = 24 bytes, and
            // playTurn recovers the 3 as (end-start)/8.
            short end = Util.readBytes(bytes, offset, Util.readUnsignedByte() << 3);
            offset  = end;
        }
        // Closing offset, so the size of the last entry can be computed like the others.
        heap[basePtr++] = offset;

        // Start of the choice offsets, which playTurn indexes by its turn argument; heap[53] keeps
        // their count.
        heap[62] = basePtr;
        int count    = (int)(heap[53] = (short)Util.readUnsignedByte());
        for (int i = 0; i<count; ++i) {
            heap[basePtr++] = offset;
            // Each choice is exactly four bytes, one draw count per level group.
            short end = Util.readBytes(bytes, offset, 4);
            offset  = end;
        }
        heap[basePtr++] = offset;
    
        // end
        heap[45] = offset;
        // heap[45] is the first free byte, used by playTurn for the turn queue, and heap[46] is
        // the first free heap slot, from which nextTurn rebuilds the objects of every turn.
        heap[46] = basePtr;
    }

    
    
    //- Counter drawing features
    
    private static int drawCounter(int i) {
        // Builds the text " i/stepLimit" (for example " 2/5") and returns its width from
        // measureItem(32767), the same item id that the score case of dispatchOne draws.
        Text.resetText();
        Text.appendChar(' ');
        Text.appendInt(i);
        Text.appendChar('/');
        Text.appendInt(stepLimit);
        return Text.measureItem(32767);
    }
    
    
    //- Level check function
    private static short findLevel(int i) {
        int l;
        // Returns the first band l in 0..5 whose threshold byte times 1000 is at least i. With
        // thresholds 2,5,... a score of 4200 gives 1. If i exceeds all six, the loop leaves l at 6
        // and 5 is returned.
        for (l = 0; l<6; ++l) {
            if (i <= (bytes[pointer+l]&255) * 1000) {
                return (short)l;
            }
        }
        return (short)(l - 1);
    }
    
    
    // readCost
    private static int readCost(int i) {
        // Reads cost byte i of the current level as unsigned and scales it by 10, so a byte of 12
        // gives 120.
        return (bytes[pointer+i]&255) * 10;
    }
    
    
    
    //- Play a turn
    public static void playTurn(int turn) {
        // Free byte area after the loaded data; the turn queue is written here.
        short      current        =         (heap[45]);
        // Kept so that sub-state 11 can replay the same selection with playTurn(savedSelection).
        savedSelection =               (byte)(turn);
        screenId  =                           4;
        // Auto play is on while the save count at (4, 188) is zero; the back key in updateState
        // sets that flag once auto play is left. Game mode 4 forces auto play on, and mode 2
        // forces it off.
        transitionPending   =              (SaveStore.readCount(4, 188)==0);
        if (gameMode == 4)
          transitionPending = true;
        else if (gameMode==2)
          transitionPending = false;
        
        // Start with selected level (read len from table)
        int selected = heap[62]+turn;               // found in map at offset 62
        // Every choice is four bytes, so len is 4 and each byte is the draw count for one of the
        // first four level groups.
        int len      = (heap[selected+1]-heap[selected]);
        total        = 0;
        for (int n=0; n<len; ++n) {
            // Read the array from the "choices" table
            total    += (bytes[heap[selected]+n]);
        }
        
        
        // Reset display tiles
        heap[61]       = current;        // Map base pointer
        // Auto play ignores the choice counts and always queues two turns.
        if (transitionPending) total = 2;         // Set fixed range for auto play
        // Queue layout: a counter holding total+1, then total level indices filled from the top
        // down. nextTurn decrements the counter and reads bytes[base+m], so levels come out in the
        // order they were drawn. With total 2 in auto play, the first turn reads bytes[base+2] = 0
        // and the second reads bytes[base+1] = 1.
        bytes[current++] = (byte)(total+1);   // turns left
        baseX    = 0;
        progress  = 0;
        
        // Reset GUI display
        for (int n = 0; n<6; ++n)
            heap[n+47] = 0;
        
        // Global index of the current group's first level. Adding it to a bit index gives a level
        // number counted across all groups.
        int entryBase = 0;
        current = (short)(current+total);
        // Start of group 0's level records; level g lives at table+g*8 because the groups were
        // stored one after another.
        short table = heap[tableBase];
        
        //- Select Items
        if (transitionPending) {
            bytes[--current] = 0;
            bytes[--current] = 1;
        } else {
            // The draw uses the main random source, and the effect source is selected again
            // afterwards.
            Util.useMainRandom();  // Init the random
            for (int n = 0; n<len; ++n){
                // Read the entry
                short p  = heap[tableBase+n];
                short n1 = heap[(tableBase+(n+1))];
                // Number of eight-byte level records in group n.
                int size = (n1-p)/8;
                
                // Deploy a new set
                Util.initBitSet(size);
                
                // Exclude the levels drawn for the previous group
                for (int i = 0; i < pendingCount; ++i){
                    
                    // Set the bits
                    int bit = history[i]-entryBase;
                    // Only previous draws that map to bit 1..size-1 of this group are marked as
                    // taken.
                    if (bit>0 && bit<size)
                        Util.markBit(bit);
                }
                
                // Draw the levels of this group
                pendingCount = bytes[heap[selected]+n];
                for (int j = 0; j < pendingCount; ++j){
                    
                    // Writes the drawn global index into the queue from the top down and remembers
                    // it in history.
                    bytes[--current] = (byte)(Util.nextFreeBit()+entryBase);
                    history[j] = bytes[current];
                    
                    // Add up the costs of the level
                    for (int k = 0; k<6; k++){
                        // Adds the six cost bytes of the drawn level (times 10) to heap[47..52];
                        // in auto play these sums stay at zero.
                        int val = (bytes[table+(bytes[current]<<3)+2+k]&255)*10;
                        heap[k+47]+=(short)val;
                    }
                }
                // Moves the base past this group so that the next group's indices follow on from
                // it.
                entryBase+=size;
                
            }
            Util.useEffectRandom();
        }
                        
        
        // Draw status bar
        Util.graphics = screenImage;
        // The status background and transition are painted into screenImage while it is the
        // current graphics target; the target is cleared right after.
        Background.drawBackground(0, 28, 120, 160);
        drawVignette(120, 160);
        renderTransition(61, 212, 180, 212, 4);
        Util.graphics = null;
        
        // A call to next turn and all objects are displayed
        nextTurn();
        // nextTurn leaves subState at 0; it is set to 1 below so the round waits for a key, or
        // proceeds straight away in auto play.
        if (!transitionPending) activate(titleHandle);
        subState  = 1;               //- Game state
        if (transitionPending) Sequencer.seekSection(6);
        EffectFactory.clearEffects();
        EffectFactory.updateEffects();
    }
        
    
    
    
    
    // All next turn logic
    private static boolean nextTurn() {
        // Per-turn counters are reset here; sub-state 4 later adds moveDist and cacheTick to get
        // the value it passes to findLevel.
        cacheTick        = 0;
        moveDist        = 0;
        screenId      = 4;
        // Rewinds the object area to just past the loaded data, so the previous turn's records are
        // overwritten.
        basePtr        = heap[46];
        objectCount    = 0;      // No items yet
        short current = heap[61];

        // Exit case
        byte m = bytes[current];
        // The counter drops by one on every call, including the final one that returns false.
        --m; bytes[current] = (byte)m;
        if (m==0) {
            return false; // exit
        }
        
        
        //- Reset level pointer from stored data
        levelOffset    = (heap[tableBase]+((bytes[current+m]&255) << 3));     // Read offset from map
        // Level numbers in the queue are global across all groups, and level n's record begins at
        // heap[tableBase] + n*8.
        pointer        = levelOffset+2;
        
        // Model in memory
        allocateBlank();
        SpriteBuilder.addSprite(4, 0, 0, true, 61, 212);
        SpriteBuilder.addSprite(0, 3, 0, true, 61, 212);
        SpriteBuilder.addSprite(4, 1, 0, true, 180, 212);
        SpriteBuilder.addSprite(0, 3, 3, true, 180, 212);
        
        //- Next eyes GUI
        short i = basePtr;
        // heap[id] holds the record length for object type id: 12 for eyes, 14 for title and
        // tiles, 13 for score and 12 for the cursor. Each length matches the later increment of
        // basePtr.
        heap[30] = 12;
        // Slot 4 holds the type id with the high bit set; dispatchOne and updateOne mask it with
        // 8191, so -32738 gives 30.
        heap[ (basePtr)+ 4] =      -32738;
        // The start x of the eyes depends on the kind character: 'N' starts at 200, 'G' at 40, and
        // 'I', 'H' and 'L' at 80. updateOne later slides 'G' right and 'N' left.
        heap[ (basePtr)+8] = (bytes[levelOffset+1] == 'N')? (short)200 :  
                             (bytes[levelOffset+1] == 'I') ? (short)80 :  
                             (bytes[levelOffset+1] == 'H') ? (short)80 :
                             (bytes[levelOffset+1] == 'L') ? (short)80 :
                             (bytes[levelOffset+1] == 'G') ? (short)40 : 0; 
        heap[ (basePtr)+9] =      256;
        int kc   =       bytes[levelOffset+1];
        int index             =  (kc=='G') ?   1 :
                                  (kc=='H') ?   2 :
                                  (kc=='L') ?   3 :
                                  (kc=='I') ?   1 :
                                  (kc=='N') ?   1 : 0;
        Util.setSpriteTarget(11, basePtr, index, 0);
        Util.copyTransformedRect(heap, basePtr, 11, 
            Background.frameFor(11, heap[ (basePtr)+5], heap[ (basePtr)+6]), 
                               heap[ (basePtr)+8], heap[ (basePtr)+9]);
        // State 0 makes updateOne do nothing until sub-state 13 sets 2 or 3.
        heap[ (basePtr)+10] =      0;      // Start closed
        basePtr += 12;
        ++objectCount;
        heap[59] = i;
        
            
        //- Level display specifics
        cycle = (byte)Text.symbolCount(bytes[levelOffset+1]);
        // Byte 0 of the level record picks the board, and the board header gives columns, rows and
        // step limit; cell bytes follow from table+3 in row-major order.
        short table = heap[63+bytes[levelOffset]];
        columns=bytes[table];
        rows=bytes[table+1];
        stepLimit=bytes[table+2];
        // First tile record; the tiles are contiguous, 14 slots each, in row-major order.
        heap[54]=basePtr;
        
        //- Build table items model
        // Tile slots: +8/+9 position, +10 symbol, +11 value, +12 visit order (-1 when free), +13 state
        int starry = 0;
        int startx = 0;
        for(int row = 0; row<rows; ++row) {
            for(int col = 0; col<columns; ++col){
                int v     = bytes[table+3+row*columns+col];
                short realX = (short) col;
                short realY = (short) row;
            
                // Single tile
                heap[32] = 14;   
                // Centres the board on a 240x320 screen with 16-pixel tiles. With 5 columns the
                // left edge is (240-80)>>1 = 80, so column 2 sits at x = 112. The y value has 4
                // added.
                int realsx  = ((240 - (columns<<4))>>1) + (realX<<4);
                int realsy  = ((320 - (rows<<4))>>1) + (realY<<4) + 4;
                Util.copyTransformedRect(heap, basePtr, 0, 22, realsx, realsy);
                heap[ (basePtr)+4] = -32736;
                heap[ (basePtr)+8] = (short)realsx;
                heap[ (basePtr)+9] = (short)realsy;
                // A cell of 0 is the start tile: it counts as already visited with order 0 and
                // uses the visited frame 23. Every other cell is free (order -1) and uses frame
                // 22.
                if (v==0) {
                    heap[ (basePtr)+12] = 0;
                    Util.setSpriteTarget(0, basePtr, -32768, 23);
                } else {
                    heap[ (basePtr)+12] = -1;
                    Util.setSpriteTarget(0, basePtr, -32768, 22);
                }
                
                //- Show Item
                if (v>=0) {
                    // A non-negative cell shows symbol v % cycle of the kind's string and keeps v
                    // as its value.
                    heap[ (basePtr)+10] = DataArchive.loadString((int)bytes[levelOffset+1], (Animation)null).charAt(v %cycle);
                    heap[ (basePtr)+11] = (short)v;
                } else {
                    // A cell below -1 shows symbol (-(v+1)) % cycle, so -3 shows symbol 2, but it
                    // has no value (-1). A cell of exactly -1 has no symbol at all, so it is never
                    // drawn or entered.
                    if(v!=-1) {
                        heap[ (basePtr)+10] = DataArchive.loadString((int)bytes[levelOffset+1], (Animation)null).charAt(-(v+1)%cycle);
                    } else {
                        heap[ (basePtr)+10] = -1;
                    }
                    heap[ (basePtr)+11] = -1;
                }
                heap[ (basePtr)+13] = 0;
                basePtr += 14;
                ++objectCount;
            
                //- Register start position
                if (v==0) {
                // The cursor starts on the last zero cell found; startx gets the row and starry
                // the column, and they are stored as y and x below. With no zero cell it starts at
                // (0, 0).
                startx = row;
                starry = col;
                }
            }
        }
    
         // Player cursor
        i = basePtr;
        heap[33] = 12;
        // The cursor keeps grid coordinates in +8/+9, not pixels. +10 is the index of the symbol
        // to enter next, +11 is the hint timer in ms, and +12 is the stuck flag that sub-state 3
        // waits for.
        heap[ (basePtr)+8] = (short)starry;
        heap[ (basePtr)+9] = (short)startx;
        int realsx  = (heap[ (basePtr)+8] << 4) + ((240 - (columns<<4))>>1);
        int realsy  = (heap[ (basePtr)+9] << 4) + ((320 - (rows<<4))>>1) + 4;
        Util.copyTransformedRect(heap, basePtr, 0, 22, realsx, realsy);
        heap[ (basePtr)+4] = -32735;
        heap[ (basePtr)+11] = 3000;
        // Starts at 1 because the start tile counts as already visited.
        heap[ (basePtr)+10] = 1;
        heap[ (basePtr)+12] = 0;
        Util.setSpriteTarget(0, basePtr, 1, 0);
        basePtr += 12;
        ++objectCount;
        // The cursor record follows the last tile directly, so heap[55] also marks the end of the
        // tile range scanned by the loops from heap[54].
        heap[55] = i; 
        
        
        //- Level title
        byte kind = bytes[levelOffset+1];
        i = basePtr;
        heap[29] = 14;
        heap[ (basePtr)+4] = -32739;
        heap[ (basePtr)+8] = 120;
        heap[ (basePtr)+9] = 25;
        heap[ (basePtr)+10] = kind;
        heap[ (basePtr)+11] = (short)Text.symbolCount(kind);
        Util.setSpriteTarget(12, basePtr, -32768, 81);
        Util.copyTransformedRect(heap, basePtr, 12, 81, 120, 25);
        Text.setMode(1);
        int tx         = Text.measureItem(heap[ (basePtr)+10]);
        // The shift applies to the whole sum, since >> binds less tightly than + and -. The same
        // holds for the next line.
        heap[ (basePtr)+12] = (short)(heap[ (basePtr)]+heap[ (basePtr)+2]-tx>>1);
        heap[ (basePtr)+13] = (short)((heap[ (basePtr)+1]+heap[ (basePtr)+3]-Text.textWidth>>1)+2);
        basePtr += 14;
        ++objectCount;
        heap[60] = i;
        ParticleLayer.create(1);


        //- Score GUI
        Text.setMode(2);
        cursorHandle        = SceneBuilder.createPanel(98, 90);
        i = basePtr;
        heap[31] = 13;
        heap[ (basePtr)+4] = -32737;
        Text.setMode(2);
        heap[ (basePtr)+8] = 48;
        // As above, (34+textWidth)>>1 is subtracted from 320.
        heap[ (basePtr)+9] = (short)(320-(34+Text.textWidth>>1)+2);
        heap[ (basePtr)+10] = 77;
        heap[ (basePtr)+11] = 0;
        // Width of label 77; the record's rectangle spans this label plus the counter text.
        heap[ (basePtr)+12] = (short)Text.measureItem(77);
        int sx        = drawCounter(heap[ (basePtr)+11]);
        Util.setRect(heap, basePtr, heap[ (basePtr)+8], heap[ (basePtr)+9],
                heap[ (basePtr)+12]+sx, Text.textWidth);
        basePtr += 13;
        ++objectCount;
        heap[56] = i;
    
    
        heap[57] = (short)SpriteLayout.spawnSprite(5, 300, 230, 20, 2, 25, 1, 74);
        choiceIndex = SpriteBuilder.addSprite(12, 5, 0, false, 200, 250);
        
        
        //- Set GUI Message
        Text.resetText();
        Text.appendMessage(69);
        Text.appendChar(' ');
        Text.appendMessage(heap[heap[60]+10]);
        Text.appendChar(' ');
        Text.appendMessage(70);
        // The button text is message 69, the level kind and message 70, assembled in the shared
        // text buffer that createButton reads through item 32767.
        item = SceneBuilder.createButton((short)32767);
        
        // Passes the six costs of this level, each already multiplied by 10.
        buildResultScreen(readCost(0), readCost(1), readCost(2), readCost(3), readCost(4), readCost(5), 59);
        
        if (transitionPending) Sequencer.setupItems();
        
        basePtr = heap[46];
        
        //- Now start every item
        kill(heap[60]);
        // The title and panel are killed, and the other records are disabled until sub-states 17,
        // 2 and 8 turn them back on.
        kill(panelHandle);
        queueItem((int) heap[55]);
        queueItem((int) heap[56]);
        queueItem(choiceIndex);
        queueItem((int) heap[57]);
        queueItem((int) item);
    
        short top = heap[55];
        // Every tile record from heap[54] up to the cursor record is disabled.
        for (int n = heap[54]; n<top; n+=14){
            queueItem((short) n);
        }
            
    
        subState  =    0;   //- Game state
        resetClip();
        return true;
    }
    
    
    
    public static void dispatchOne(int id) { 
        // The low 13 bits of the record's type field give the object type; the record itself is at
        // basePtr.
        switch(id&8191) {    
            
            //- Level title
            case 29: {
                Util.moveSpriteTo(12, basePtr, heap[(basePtr)+8], heap[ (basePtr)+9]);
                Text.setMode(1);
                Text.drawText(heap[(basePtr)+10], heap[(basePtr)+12], heap[(basePtr)+13], 4);
            } return;
            
            //- Eyes
            case 30: {
                Util.moveSpriteTo(11, basePtr, heap[(basePtr)+8], heap[ (basePtr)+9]);
            } break;
    
            //- Score counter
            case 31: {
                Text.setMode(2);
                Text.drawText(heap[(basePtr)+10], heap[(basePtr)+8], heap[(basePtr)+9], 4);
                Text.drawText(32767, heap[(basePtr)+12]+heap[(basePtr)+8], heap[(basePtr)+9]+2, 4);
            } return;
            
            //- Grid tile
            case 32: {
                short x         = heap[ (basePtr)+8];
                short y         = heap[ (basePtr)+9];
                char z        = (char)heap[ (basePtr)+10];
    
                // Render item here
                if (z != '\uffff') {
                    Util.moveSpriteTo(0, basePtr, x, y); 
                    Text.setMode(1);
                    // Centres the glyph inside the 16-pixel tile using its own width and the
                    // current text height.
                    Text.drawChar(z, 
                           x+(16-Text.charWidth(z)>>1), 
                           y+(16-Text.textWidth>>1));
                    return;
                }
            } break;
            
            //- Cursor, drawn at its tile
            case 33: {
                // The cursor holds grid coordinates, so its sprite is placed at the pixel position
                // stored in the tile it stands on.
                int cell = cellIndex(heap[ (basePtr)+8], heap[ (basePtr)+9]);
                Util.moveSpriteTo(0, basePtr, heap[cell+8], heap[cell+9]);
            } return;
            
            default: break;
        }
    }
    
    
    public static void updateOne(int id) {
        switch(id&8191) {
            
            //- Eyes
            case 30:
                // Eyes state: 0 idle, 1 slide off-screen, 2 play the sprite to its end, 3 rise and
                // then slide. Sub-state 13 picks 3 for 'G' and 'N' and 2 for 'H', 'I' and 'L'.
                switch (heap[(basePtr)+10]) {
                    case 0:
                        return;
                    case 1:
                        switch (bytes[levelOffset+1]) {
                            case 'G':
                                // 'G' moves 5 pixels right per update and 'N' 5 pixels left; other
                                // kinds do not move in this state.
                                heap[(basePtr)+8] += 5;
                                break;
                            case 'N':
                                heap[(basePtr)+8] -= 5;
                                break;
                            default:
                                break;
                        }
                        expandClip(basePtr);
                        Util.copyTransformedRect(heap, basePtr, 11, Background.frameFor(11, heap[(basePtr)+5], heap[(basePtr)+6]),
                                heap[(basePtr)+8], heap[(basePtr)+9]);
                        expandClip(basePtr);
                        // Still overlapping the 240x320 screen, so it keeps moving. Once fully
                        // off-screen the eyes go idle and end the turn.
                        if (240 >= heap[basePtr] && 0 <= heap[(basePtr)+2] && 320 >= heap[(basePtr)+1] && 0 <= heap[(basePtr)+3]) {
                            return;
                        }
                        // Left the screen
                        heap[(basePtr)+10] = 0;
                        turnEnded = true;
                        return;
                    case 2:
                        expandClip(basePtr);
                        if (!Util.updateSprite(11, basePtr, false)) {
                            turnEnded = true;
                            return;
                        }
                        Util.copyTransformedRect(heap, basePtr, 11, Background.frameFor(11, heap[(basePtr)+5], heap[(basePtr)+6]),
                                heap[(basePtr)+8], heap[(basePtr)+9]);
                        expandClip(basePtr);
                        return;
                    case 3:
                        // Rises 1 pixel per update from y 256; once below 226, after 31 updates,
                        // it switches to sliding.
                        heap[(basePtr)+9]--;
                        if (heap[(basePtr)+9] < 226) {
                            heap[(basePtr)+10] = 1;
                        }
                        expandClip(basePtr);
                        Util.copyTransformedRect(heap, basePtr, 11, Background.frameFor(11, heap[(basePtr)+5], heap[(basePtr)+6]),
                                heap[(basePtr)+8], heap[(basePtr)+9]);
                        return;
                    default:
                        return;
                }
            
            //- Grid tile
            case 32: {
                // The frame is read before updateSprite changes it.
                short frame = heap[(basePtr)+5];
                if (!Util.updateSprite(0, basePtr, false)) {
                    // The animation has finished. A released (1) or revealed (2) tile loses its
                    // symbol and value, so it becomes empty and the cursor can no longer enter it.
                    if (heap[(basePtr)+13] != 0) {
                        heap[(basePtr)+11] = -1;
                        heap[(basePtr)+10] = -1;
                        if (heap[(basePtr)+13] == 1 && frame != -32768) {
                            // Particles are spawned at the tile centre (x+7, y+7), shifted left by
                            // 6.
                            EffectFactory.spawnParticles(0, 500, 1, (short)(heap[(basePtr)+8]+7 << 6),
                                    (short)(heap[(basePtr)+9]+7 << 6), 0, 0, 7, 5, 0);
                            return;
                        }
                        break;
                    }
                    // A tile in state 0 returns to its resting frame: 22 if free, 23 if visited.
                    Util.setSpriteTarget(0, basePtr, -32768, (heap[ (basePtr)+12]==-1)? 22 : 23);
                    return;
                }
                // Tiles that are still animating a release or reveal extend the clip so they get
                // redrawn.
                if (heap[(basePtr)+13] != 0) {
                    expandClip(basePtr);
                    return;
                }
            } break;
            
            //- Cursor
            case 33: {
                boolean moved    = false;
                short x1     = heap[ (basePtr)+8];
                short y1     = heap[ (basePtr)+9];
                // The key masks are combined directional codes; a move is tried only inside the
                // board and never into an empty cell, which holds -1.
                if (Input.isPressed(1028) && y1>0 && heap[cellIndex(x1, y1-1)+10]!=-1) {
                    // tryMove checks visit order and symbol, and on success it moves the cursor
                    // and clears the keys. Only one direction is tried per update.
                    moved      = tryMove(x1, y1-1);
                }
                else if (Input.isPressed(4352) && y1<rows-1 && heap[cellIndex(x1, y1+1)+10]!=-1) {
                    moved      = tryMove(x1, y1+1);
                }
                else if (Input.isPressed(8208) && x1>0 && heap[cellIndex(x1-1, y1)+10]!=-1) {
                    moved      = tryMove(x1-1, y1);
                }
                else if (Input.isPressed(2112) && x1<columns-1 && heap[cellIndex(x1+1, y1)+10]!=-1) {
                    moved      = tryMove(x1+1, y1);
                }
                
                // A move restarts the 3000 ms hint timer and places the cursor sprite at the new
                // tile.
                if (moved) {
                    heap[ (basePtr)+11] = 3000;
                    int realsx   = (heap[ (basePtr)+8] << 4) + ((240 - (columns<<4))>>1);
                    int realsy   = (heap[ (basePtr)+9] << 4) + ((320 - (rows<<4))>>1) + 4;
                    Util.copyTransformedRect(heap, basePtr, 0, 22, realsx, realsy);
                }
                else {
                    //- Timer ran out: hint the free neighbours holding the expected symbol
                    if (heap[(basePtr)+11]<0) {
                        short layout = basePtr;
                        // +10 is always kept below cycle by tryMove, so no modulo is needed here.
                        short tile = DataArchive.loadString((int)bytes[levelOffset+1], (Animation)null).charAt(heap[layout+10]);
                        short x   = heap[layout+8];
                        short y   = heap[layout+9];
                        if (heap[layout+8]>0) {
                            short cell = (short)cellIndex(x-1, y);
                            if (heap[cellIndex(x-1, y)+10]==tile && heap[cell+12]==-1)
                                Util.setSpriteTarget(0, cell, 0, 0);
                        }
                        if (heap[layout+8]<columns-1) {
                            short cell = (short)cellIndex(x+1, y);
                            if (heap[cell+10]==tile && heap[cell+12]==-1)
                                Util.setSpriteTarget(0, cell, 0, 0);
                        }
                        if (heap[layout+9]>0) {
                            short cell = (short)cellIndex(x, y-1);
                            if (heap[cell+10]==tile && heap[cell+12]==-1)
                                Util.setSpriteTarget(0, cell, 0, 0);
                        }
                        if (heap[layout+9]<rows-1) {
                            short cell = (short)cellIndex(x, y+1);
                            if (heap[cell+10]==tile && heap[cell+12]==-1)
                                Util.setSpriteTarget(0, cell, 0, 0);
                        }
                        // After a hint the timer starts again; otherwise it counts down by the
                        // frame time.
                        heap[ (basePtr)+11] = 3000;
                    }
                    else heap[ (basePtr)+11] -= GameMain.frameTime;
                    
                    
                    //- Check whether any neighbour can still be entered
                    int index     = cellIndex(heap[ (basePtr)+8], heap[ (basePtr)+9]);
                    short xp         = heap[ (basePtr)+8];
                    short yp         = heap[(basePtr)+9];
                    boolean stuck;
                    // Neighbour records are one row (columns*14 slots) or one tile (14 slots)
                    // away. With 5 columns, the tile above is 70 slots back.
                    if (yp>0 && heap[index-columns*14+12]==-1 && heap[index-columns*14+10]
                            ==DataArchive.loadString((int)bytes[levelOffset+1], (Animation)null).charAt(heap[ (basePtr)+10]%cycle)) {
                        stuck = false;
                    }
                    else if (yp<rows-1 && heap[index+columns*14+12]==-1 && heap[index+columns*14+10]
                            ==DataArchive.loadString((int)bytes[levelOffset+1], (Animation)null).charAt(heap[ (basePtr)+10]%cycle)) {
                        stuck = false;
                    }
                    else if (xp>0 && heap[index-14+12]==-1 
                            && heap[index-14+10]==DataArchive.loadString((int)bytes[levelOffset+1], (Animation)null).charAt(heap[ (basePtr)+10]%cycle)) {
                        stuck = false;
                    }
                    else if (xp<columns-1 && heap[index+14+12]==-1 
                            && heap[index+14+10]==DataArchive.loadString((int)bytes[levelOffset+1], (Animation)null).charAt(heap[ (basePtr)+10]%cycle)) {
                        stuck = false;
                    }
                    else {
                        // Release the tiles of the last cycle
                        int n       = rows*columns;
                        // Stuck: no neighbour is both free and holding the expected symbol. Every
                        // visited, resting tile whose order is within cycle of the cursor's tile
                        // is released (state 1), so the loop does not mark the same tiles again on
                        // later updates.
                        int element = heap[54];
                        for (int q = 0; q<n; ++q) {
                            if( heap[index+12]-heap[element+12]<cycle && heap[element+12]>=0 && heap[element+13]==0) {
                                Util.setSpriteTarget(0, element, 4, 0);
                                heap[element+13] = 1;
                            }
                            element+=14;
                        }
                        stuck = true;
                    }
                    if (stuck) {
                       // Sub-state 3 polls this flag to end the play phase.
                       heap[ (basePtr)+12] = 1;
                    }
                } 
                
                expandClip(basePtr);
                Util.updateSprite(0, basePtr, true);
            } return;
            
            default: break;
        }
    }
    
    
    
    
    //- Heap index of the tile at (x, y)
    private static int cellIndex(int x, int y) {
        // Heap index of the tile record at column x, row y: with 5 columns and a record base b,
        // tile (2, 1) is b + 7*14 = b+98.
        return heap[54]+(y*columns+x)*14;
    }

    public static void refresh() {
        drawObjectList();
        applyClip();
        // The countdown is drawn only in auto play while the sequencer runs.
        if (Sequencer.running) {
            if (transitionPending) Sequencer.drawCountdown();
        }
    }
    
    private static boolean tryMove(int x, int y){
            //- Test axis
            short index  = heap[54];
            // This local total and the local next below shadow the static fields total and next,
            // so neither is changed here.
            int offset = cellIndex(heap[ (basePtr)+8], heap[ (basePtr)+9]);                            
            int next   = cellIndex(x, y);  
            // An already visited tile is refused. If it is resting, it plays sound 1, vibrates for
            // 300 ms and flashes with frame target 2.
            if (heap[next+12]>=0) {
                // Already visited
                if (heap[next+13]==0) {
                    GameMain.worldView.play(1, false);
                    GameMain.worldView.vibrate(300);
                    Util.setSpriteTarget(0, next, 2, 0);
                }
                return false;
            }
            // The target tile must hold the symbol that Text.symbolFor gives for the cursor's
            // symbol index; tiles already being released do not flash.
            if (Text.symbolFor(bytes[levelOffset+1], heap[ (basePtr)+10]) != heap[next+10]) {
                // Wrong symbol
                if (heap[next+13]!=1)
                    Util.setSpriteTarget(0, next, 2, 0);
                return false;
            }
    
            
            //- Switch sprite
            heap[         next+12] = (short)(heap[ offset+12]+1);
            // Each step gives the new tile the next visit order and advances the symbol index
            // modulo cycle.
            heap[ (basePtr)+10] = (short)((heap[ (basePtr)+10]+1) %cycle);
            
            Util.setSpriteTarget(0, offset, -32768, 23);
            Util.setSpriteTarget(0, next,  -32768, 23);

            // Number of tile records scanned by the release loop below.
            int   total      = rows*columns;
            int               n          = index;
            
            // A cycle was completed
            if (heap[ (basePtr)+10]==1 || heap[next+12] == cycle*stepLimit-1) 
                {
                // A cycle ends when the index wraps back to 1. With cycle 4 the start tile is
                // symbol 0, and moves onto symbols 1, 2, 3 and 0 take the index through 2, 3, 0
                // and 1. A cycle also ends when the step count reaches cycle*stepLimit-1; with
                // cycle 4 and step limit 3 that is 11.
                GameMain.worldView.play(8, false);
                
                //- Show changes in score counter
                expandClip(heap[56]);
                Text.setMode(2);
                // The completed-cycle count in the score record goes up and its counter text is
                // rebuilt, with the rectangle resized to fit.
                int sx               = drawCounter(++heap[heap[56]+11]);
                Util.setRect(heap, heap[56], heap[heap[56]+8], heap[heap[56]+9],
                        heap[heap[56]+12]+sx, Text.textWidth);
                short hOrVert1 = heap[ (basePtr)+10];
                
            
                //- Release the tiles of the completed cycle
                for (int p = 0; p<total; ++p) {
                   // Releases the visited tiles whose order is at least next.order-cycle. With
                   // next.order 4 and cycle 4, orders 0 to 3 are released. The landing tile 4
                   // stays as the start of the next cycle, unless the index is 0, which can only
                   // happen through the step-limit clause.
                   if( heap[next+12]-1-heap[n+12]<cycle &&
                          heap[n+12]>=0 && (next!=n || hOrVert1==0)) {
                       Util.setSpriteTarget(0, n, 4, 0);
                       heap[n+13] = 1;
                   }
                   n+=14;
                }
                
            }
            
            
            //- Cursor
            heap[ (basePtr)+8] = (byte)x;
            heap[ (basePtr)+9] = (byte)y;
            // Clearing the keys makes one press move only one tile.
            Input.keys          = 0;
        return true;
    }
        
    /**
     * Enters the timed wait: state 5 subtracts the frame time from timer and switches to mode once
     * it drops below zero. For example, (1000, 8) reaches state 8 after about a second.
     */
    private static void scheduleState(     int  time, int    mode) {
        timer = time;
        next  = (short)mode;
        subState     =   5;
    }
    
    
    public static void updateState() {
        
        // The back key with value 90 leaves the scene. Leaving auto play this way sets the save
        // flag that playTurn reads at (4, 188), so auto play is not forced again.
        if (Input.isPressed(65536) && SceneBuilder.getFirstValue() == 90) {
            System.out.println("Back from Charms: state = "+subState+"  nextState = "+next);
            if (transitionPending) {
                  transitionPending = false;
                  SaveStore.setFlag(screenId, 188, 1);
            }
            GameMain.popState();
            Input.keys = 0;
            return;
        }
        // Normal flow: 1, 0, 17, 2, then a wait, 8 and 3 for play; 9 to reveal, 4 to score, 16, 14
        // and 13 for the choice, then 10, and finally 6 or 15 for the next turn, or 12 and 11 for
        // the result. nextTurn itself sets subState to 0.
        switch(subState){
            case 0:{
                Input.keys = 0;   
                SceneBuilder.drawOffsetItem(cursorHandle, 89);
                SceneBuilder.drawItem(cursorHandle, 98);
                queueItem((int)(titleHandle));
                subState = 17;
            } break;
            case 1:{
                // Waits for a confirm key, except in auto play, which goes on at once.
                if (!Input.isPressed(49184) && !transitionPending) break;
                subState = 0;
                Input.keys = 0;
            } break;
            case 2:{
                if (Input.isPressed(49184)) {
                    queueItem((int) item);
                    SceneBuilder.drawOffsetItem(cursorHandle, 98);
                    SceneBuilder.drawItem(cursorHandle, 90);
                    Input.keys = 0;
                    drawCounter(heap[heap[56]+11]);
                    activate(heap[56]);
                    setAlive(heap[60]);
                    // After the score and title are shown, the tiles and cursor are switched on
                    // one second later in state 8.
                    scheduleState(1000, 8);
                }
            } break;
            case 3:{
                // The play phase lasts until the cursor's stuck flag is set in updateOne.
                if (heap[heap[55]+12]==1) {
                    queueItem((int)heap [56]);
                    activate(heap [57]);
                    SceneBuilder.drawItem(cursorHandle, 98);
                    SceneBuilder.applyChange(panelHandle, 0);
                    scheduleState(2000, 9);
                    
                    queueItem((int)heap [55]);
                    cursor = heap[54];
                    // Moves cursor to the first tile that is still free and has a value. If none
                    // is found, the wait below targets state 4 and replaces the earlier target 9.
                    while (cursor<=heap[55] && (heap[cursor+12]!=-1 || heap[cursor+11]==-1)) {
                        cursor+=14;
                    }
                    if (cursor>=heap[55]) {
                       queueItem((int)heap [57]);
                       scheduleState(2000, 4);
                    }
                }
            } break;
            case 4:{
                // The band for moveDist+cacheTick is stored as a result only outside auto play.
                difficulty = findLevel(moveDist+cacheTick);
                if (!transitionPending) SaveStore.addResult(difficulty);
                animateHandle(difficulty);
                
                // Hides the cursor and every tile before the choice sequence starts.
                short top = heap[55];
                queueItem((int)(heap[55]));
                for (int n = heap[54]; n<top; n+=14) {
                    queueItem((short) n);
                }
                subState = 16;
                playSfx(difficulty);
            } break;
            case 5:{
                if ((timer -= GameMain.frameTime) < 0) {
                    subState = next;
                }
            } break;
            case 6: {
                // nextTurn sets subState to 0 itself, so state 6 runs only once.
                nextTurn();
            } break;
            case 7:{
                GameMain.popState();
            } return;
            case 8:{
                setAlive(panelHandle);
                activate(heap[55]);
                short top = heap[55];
                for (int n = heap[54]; n<top; n+=14){
                    activate((short) n);
                }
                subState = 3;
            } break;
            case 9:{
                   
                   // All tiles shown
                   if (cursor>=heap[55]) {
                      // Every unvisited tile has been revealed, so scoring follows.
                      queueItem((int)heap [57]);
                      subState = 4;
                      break;
                   }
                   short real  = heap[cursor+8];
                   short realy = heap[cursor+9];
                   
                   // Reveal a tile that was never visited
                   if (heap[cursor+12]==-1 && heap[cursor+11]!=-1 &&
                       heap[cursor+13] == 0) {
                       // Reveals one free tile that still has a value per update (state 2), with
                       // an effect at its pixel position. The scan then moves to the next such
                       // tile.
                       Util.setSpriteTarget(0, cursor, 2, 0);
                       heap[cursor+13] = 2;
                       EffectFactory.spawnEffect(3, 1, (short)real, (short)realy, 1, 1000);
                       SceneBuilder.applyChange(panelHandle, 1000);
                   }
                   
                   // Select next
                   cursor+=14;
                   while (cursor<=heap[55] && (heap[cursor+12]!=-1 || heap[cursor+11]==-1)) cursor+=14;
                   
               }break;
               case 10: {
                   
                   if (turnEnded) {
                       short next = heap [61];
                       // Same remaining count that nextTurn will compute: when it is 0 the results
                       // follow, and at half the total a points menu opens outside auto play. With
                       // total 6 that happens when 3 turns remain.
                       int skym = bytes[next]-1;
                       if (skym==0) {
                           scheduleState(1000, 12);
                           break;
                       }
                       if (skym==total>>1 && !transitionPending) {
                               // Average of SaveStore.rankSum over the turns counted as skym+1,
                               // shown for up to 1800 ms in state 15.
                               short range = (short)(SaveStore.rankSum/(skym+1));
                               Input.keys      = 0;
                               timer    = 1800;
                               subState = 15;
                               queueItem((int)(menuHandle));
                               openMenu(pointsHandle, range);
                               break;
                           }
                       scheduleState(1000, 6);
                   }
               } break;
                    
               case 11: {
                   if (Input.isPressed(49184)) {
                       // Result 1 leaves the scene through state 7, and result 2 starts the same
                       // selection again.
                       int result = SceneBuilder.handleTurn(resultHandle);
                       if (result==1){
                          subState  = 7;
                       }
                       else if (result==2){
                          playTurn(savedSelection);
                       }
                       Input.keys = 0;
                   }
                   if (Input.isPressed(65536)) {
                       SceneBuilder.handleSelect(resultHandle);
                       Input.keys = 0;
                   }
               } break;
               
               case 12: {
                   // The result screen bounds are set from progress-baseX and baseX, both reset to
                   // 0 by playTurn.
                   SceneBuilder.setBounds((int)resultHandle, progress-baseX, baseX);
                   queueItem((int)menuHandle);
                   activate(resultHandle);
                   expandClip(resultHandle);
                   subState = 11;
               } break;
               
               case 13: {
                   // Waits until slot 6 of the choice sprite reaches 2, then starts the eyes
                   // animation for the level kind and the next step one second later.
                   if (heap[choiceIndex+6]==2) {
                       GameMain.worldView.play(8, false);
                       scheduleState(1000, 10);
                       
                       switch(bytes[levelOffset+1]) {
                          case 'G':
                          case 'N': heap[heap[59]+10] = 3; break;
                          case 'H': 
                          case 'I':
                          case 'L': heap[heap[59]+10] = 2; break;
                          default:break;
                       }
                       
                       EffectFactory.spawnEffect(2, 1235, heap[choiceIndex+10], heap[choiceIndex+11], 20, 800);
                       turnEnded = false;
                   }
               } break;
            
               case 14: {
                   // Lays out the menu with the level kind stored in the title record, then
                   // enables the choice sprite.
                   SpriteLayout.layoutText((int)menuHandle, (int)heap[heap[60]+10]);
                   setAlive((short)choiceIndex);
                   subState = 13;
               } break;

               case 15: {
                   // The menu closes when its timer runs out or key 16384 is pressed, and the next
                   // turn is built.
                   if ( (timer -= GameMain.frameTime)>=0
                           && !Input.isPressed(16384)
                       ) {
                       break;
                   }
                   nextTurn();
               } break;
               
               case 16: {
                   // Once the menu is off-screen, the choice sprite is set up and state 14 follows
                   // one second later.
                   if (SpriteLayout.isOffscreen(menuHandle)) {
                       scheduleState(1000, 14);
                       activate(choiceIndex);
                       kill((short)choiceIndex);
                   }
               } break;
               
               case 17: {
                   activate(item);
                   subState = 2;
               } break;
               
               default: break;
           }
           // Object updates run after every sub-state except 7, which returns right after popping
           // the state.
           updateObjects();
       }
}
