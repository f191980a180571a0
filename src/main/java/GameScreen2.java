/*
 * Runs one puzzle stage on an 11 by 11 board as a state machine: requestState queues a state,
 * update applies it at the start of the next tick through the exit hook of the old state and the
 * enter hook of the new one, then ticks the current state, and paint draws it. Loading is spread
 * over six update calls that copy the stage tables, count and build the Actor nodes, paint the
 * static tiles into a shared off-screen image and place the Walker cursor. After loading,
 * cellStates holds node index + 1 per cell, with 0 for empty, and the cursor and nodes query and
 * change the board through the public methods here. Nodes sit in a doubly linked list ordered by
 * row, which drawBoard walks so later rows are drawn over earlier ones. Key handlers route by
 * screenState; some act at once, others only post requestSelect or requestBack to the canvas.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 {

   /**
    * Cells are stored row by row in arrays of 121 bytes, at index row * 11 + col; for example col
    * 3, row 2 is index 25.
    */
   private static final byte BOARD_SIZE    = 11;
   /**
    * Before setSlot runs, cellStates holds the piece kinds copied from StageStates: 0 is empty and
    * 1 is the cursor start. After load steps 4 and 5, every non-zero value is a node index + 1.
    */
   private static final byte CELL_EMPTY    = 0;
   private static final byte CELL_SPAWN    = 1;

   /**
    * screenState starts at STATE_NONE, so the first enterState(STATE_LOADING) counts as a change.
    * Returning to STATE_NONE also ends the screen, because update then returns false.
    */
   private static final byte STATE_NONE        = -1;
   private static final byte STATE_LOADING     = 0;
   private static final byte STATE_PLAY        = 1;
   private static final byte STATE_SETTLING    = 2;
   private static final byte STATE_STAGE_END   = 3;
   private static final byte STATE_MENU        = 4;
   private static final byte STATE_CONFIRM     = 5;
   private static final byte STATE_WIPE        = 6;
   private static final byte STATE_HELP        = 7;

   // marks that no state change is pending
   private static final int  NO_PENDING_STATE = -2;

   /**
    * Values of heldDirection; DIR_NONE means no direction key repeats.
    */
   private static final byte DIR_NONE  = 0;
   private static final byte DIR_UP    = 1;
   private static final byte DIR_DOWN  = 2;
   private static final byte DIR_LEFT  = 3;
   private static final byte DIR_RIGHT = 4;

   /**
    * Slots in ImageManager.images; each is retained before unloadAndReload or loadImages so it is
    * loaded, and released by the matching exit hook.
    */
   private static final int  IMG_WINDOW     = 21;
   private static final int  IMG_CURSORS    = 20;
   private static final int  IMG_MENU_BAR   = 19;
   private static final int  IMG_TILE_SET   = 16;
   private static final int  IMG_BG         = 13;
   private static final int  IMG_LOSE_WIN   = 23;
   private static final int  IMG_SELECTOR   = 32;

   /**
    * Chosen in confirmSelection, then read by drawConfirm for the title and by
    * handleConfirmRelease for the destination.
    */
   private static final byte TARGET_MAIN_MENU = 0;
   private static final byte TARGET_MAP       = 1;
   private static final byte TARGET_EXIT      = 2;

   /**
    * A brothers cell takes two node slots. Bigger and king cells are left out of activeCellCount,
    * and a king can never be picked up (see hasPieceUnderCursor).
    */
   private static final byte KIND_BIGGER      = 3;
   private static final byte KIND_BROTHERS    = 6;
   private static final byte KIND_KING        = 9;

   /**
    * The board starts 32 pixels down with 16-pixel tiles, so 11 tiles span 176 pixels: exactly
    * VIEWPORT_W wide, and ending at 32 + 176 = 208, which is CONTENT_BOTTOM.
    */
   private static final int GRID_X = 0;
   private static final int GRID_Y = 32;
   private static final int TILE_SIZE = 16;
   private static final int VIEWPORT_W = 176;
   private static final int CONTENT_BOTTOM = 208;
   /**
    * The help page shows five lines at a time, and handleScrollKey moves by whole pages of five.
    */
   private static final int VISIBLE_MENU_ITEMS = 5;

   /**
    * -1 marks that enterStageEnd must place the banner at its start position again.
    */
   private int bannerY = -1;
   private GameCanvas2 gameCanvas;
   /**
    * tiles holds the tile id of each cell and is changed during play by placeTile and markCell.
    * cellStates holds node references per cell, and savedCellStates is the snapshot that
    * restoreBoard copies back.
    */
   private byte[] tiles = null;
   private byte[] cellStates = null;
   private byte[] savedCellStates = null;
   /**
    * Created in load step 2, before setSlot starts it at the spawn cell in step 4 or 5.
    */
   private Walker cursor;
   /**
    * Sized in load step 2 to exactly nodeCount entries, so every index below nodeCount must be
    * filled by steps 4 and 5 before any update touches the nodes.
    */
   private Actor[] nodes = null;
   private byte nodeCount;
   /**
    * Passed to every Actor constructor; it is fully counted in step 2 before any node exists, so
    * every node gets the same final value.
    */
   private byte activeCellCount = 0;
   /**
    * Ends of the draw list, linked through each Actor's prev and next and ordered by row from top
    * to bottom.
    */
   private Actor head;
   private Actor tail;
   /**
    * First help line shown; it moves in steps of VISIBLE_MENU_ITEMS.
    */
   private byte scrollOffset = 0;
   private String[] menuItems = null;
   private byte scrollDirection = 0;
   /**
    * Flipped on every help tick by updateHelp, so the scroll arrows blink.
    */
   private boolean menuVisible = true;
   private String   message;
   public  int   screenState = STATE_NONE;
   private boolean stageWon = false;
   /**
    * Used twice: during loading it is the next free node slot, and during play it is the index of
    * the node the cursor carries.
    */
   private byte nodeIndex;
   private int stepCounter = 0;
   /**
    * Being static, the value is shared by all GameScreen2 instances and kept between them.
    */
   private static boolean  kickPending = false;
   private int nextState = NO_PENDING_STATE;
   /**
    * Milliseconds gathered while a direction key is held; a repeat fires at 250.
    */
   private long idleTimer = 0L;
   private byte heldDirection = DIR_NONE;
   private boolean bannerShown = false;
   /**
    * Index 0 is the previous tick time and 1 the current one; index 2 gathers menu time toward the
    * 150 ms blink step.
    */
   private long[] timestamps = { 0L, 0L, 0L };
   /**
    * Five menu entries; drawMenu and handleMenuKey skip entries 1 and 3, so only 0, 2 and 4 are
    * shown or selected.
    */
   private final String[] menuLabels = new String[5];
   private byte menuSelection = 0;
   /**
    * Set when the selection key is pressed in the menu; confirmSelection acts only while it is set
    * and clears it.
    */
   private boolean menuOpened = false;
   /**
    * Set to 4 and counted down once per 150 ms menu step; drawSelector picks its frame by whether
    * it is even.
    */
   private byte blinkCounter = 0;
   private byte confirmTarget = 0;
   private boolean hasNextStage = false;
   private boolean confirmExit = false;

   /**
    * Off-screen image holding the background and every board tile; drawBoard copies it each frame,
    * so tiles are only repainted when placeTile or restoreBoard changes them.
    */
   private static Image buffer;
   private static Graphics bufferGraphics;

   /**
    * Radius in pixels of the circle wipe; it grows by 10 per tick.
    */
   private int wipeRadius = 0;
   private int[][] circlePoints;
   /**
    * Added to IMG_TILE_SET and IMG_BG to choose which tile set and background slots are retained
    * and released.
    */
   private int themeOffset = 0;
   /**
    * True from construction until the first STATE_PLAY tick; while it is set, loadStage also runs
    * playStateSounds for each step.
    */
   private boolean needsTutorial;


   /**
    * The canvas is paused before the buffer is made, and enterState runs the whole loading entry
    * at once; applyPendingState then unpauses the canvas and unblocks input.
    */
   public GameScreen2( GameCanvas2 c ) {
      gameCanvas = c;
      gameCanvas.setPaused( true );
      buffer = Image.createImage( 176, 208 );
      bufferGraphics = buffer.getGraphics();
      needsTutorial = true;
      enterState( STATE_LOADING );
      HudOverlay.setSuppressed( false );
   }


   /**
    * Both images are retained before unloadAndReload so they are loaded when drawHelp and
    * drawMenuItems read them. The help lines reuse menuItems, and the 200 ms frame delay sets the
    * arrow blink pace.
    */
   private void enterHelp() {
      ImageManager.retain( IMG_WINDOW );
      ImageManager.retain( IMG_CURSORS );
      ImageManager.unloadAndReload();

      scrollOffset = 0;
      menuVisible = true;

      message = Texts.strings[ gameCanvas.getLanguage() ][ 30 ];

      menuItems = Texts.helpLines[ gameCanvas.getLanguage() ];
      HudOverlay.setTexts( Texts.strings[ gameCanvas.getLanguage() ][ 10 ], "" );

      gameCanvas.setFrameDelay( 200L );
   }

   /**
    * Turns the kind read at one cell into its runtime form: a spawn cell places the cursor and
    * becomes empty; any other non-empty kind becomes one node, or two for the brothers.
    */
   private void setSlot( byte col, byte row ) {
      byte gridValue;
      switch( gridValue = cellStates[ row * BOARD_SIZE + col ] ) {
        case CELL_EMPTY:
          return;

        case CELL_SPAWN:
          // The cell is cleared so the value 1 is not later read as node index 0.
          cursor.start( col, row );
          cellStates[ row * BOARD_SIZE + col ] = CELL_EMPTY;
          return;

        default:
          // nodeIndex must stay below nodeCount, which loadStage step 2 counts with the same
          // rules: two slots for the brothers and one for each other non-empty, non-spawn cell.
          nodes[ nodeIndex ] = new Actor( nodeIndex, gridValue, col, row, this, activeCellCount );
          // The first node becomes head and tail directly, because insert reads head and needs a
          // non-empty list.
          if( nodeIndex == 0 ) {
            tail = head = nodes[ 0 ];
          } else {
            this.insert( nodes[ nodeIndex ] );
          }
          // For the brothers, the cell records the first of their two nodes, so the hidden second
          // node can only be reached through splitBrothers at index + 1.
          cellStates[ row * BOARD_SIZE + col ] = (byte)( nodeIndex + 1 );
          nodeIndex++;

          // the brothers occupy two nodes, the second one starts hidden
          if( gridValue == KIND_BROTHERS ) {
            nodes[ nodeIndex ] = new Actor( nodeIndex, gridValue, col, row, this, activeCellCount );
            nodes[ nodeIndex ].setVisible( false );
            this.insert( nodes[ nodeIndex ] );
            nodeIndex++;
          }
          return;
      }
   }

   /**
    * Retains and loads an extra group of images for load steps 0, 1 and 2; step 0 also builds the
    * menu labels. releaseMenuImages releases every slot retained here.
    */
   private void playStateSounds( int state ) {
      switch( state ) {
         case 0:
            buildMenu( gameCanvas.getLanguage() );
            ImageManager.retain( 28 );
            ImageManager.retain( 29 );
            ImageManager.retain( 30 );
            ImageManager.loadImages();
            return;

         case 1:
            ImageManager.retain( 31 );
            ImageManager.retain( 32 );
            ImageManager.retain( 33 );
            ImageManager.loadImages();
            return;

         case 2:
            ImageManager.retain( 37 );
            ImageManager.retain( 34 );
            ImageManager.retain( 35 );
            ImageManager.retain( 36 );
            ImageManager.loadImages();
            break;

         default:
            break;
      }
   }

   /**
    * Label 3 is the sound prefix joined with the on or off text, chosen from the canvas's current
    * sound setting.
    */
   private void buildMenu( int lang ) {
     menuLabels[0]=Texts.strings[lang][38];
     menuLabels[1]=Texts.strings[lang][37];
     menuLabels[2]=Texts.strings[lang][26];

      if (gameCanvas.isSoundOn()) {
        menuLabels[3]=Texts.strings[lang][23]+Texts.strings[gameCanvas.getLanguage()][24];
      }else
      {
        menuLabels[3]=Texts.strings[lang][23]+Texts.strings[gameCanvas.getLanguage()][25];
      }
        menuLabels[4]=Texts.strings[lang][22];
   }

   /**
    * Each language index 0 to 5 has its own splash image slot for the progress bar; the slot must
    * be retained before unloadAndReload so images[] holds it when setImage reads it. exitLoading
    * releases the same slot, so the two mappings must match.
    */
   private void enterLoading() {
      switch( gameCanvas.getLanguage() ) {
         case 0:
            ImageManager.retain( 7 );
            break;
         case 1:
            ImageManager.retain( 9 );
            break;
         case 2:
            ImageManager.retain( 8 );
            break;
         case 3:
            ImageManager.retain( 11 );
            break;
         case 4:
            ImageManager.retain( 10 );
            break;
         case 5:
            ImageManager.retain( 12 );
            break;
         default:
            break;
      }
      ImageManager.unloadAndReload();

      switch( gameCanvas.getLanguage() ) {
         case 0:
            ProgressBar.setImage( ImageManager.images[ 7 ] );
            break;
         case 1:
            ProgressBar.setImage( ImageManager.images[ 9 ] );
            break;
         case 2:
            ProgressBar.setImage( ImageManager.images[ 8 ] );
            break;
         case 3:
            ProgressBar.setImage( ImageManager.images[ 11 ] );
            break;
         case 4:
            ProgressBar.setImage( ImageManager.images[ 10 ] );
            break;
         case 5:
            ProgressBar.setImage( ImageManager.images[ 12 ] );
            break;
         default:
            break;
      }

      // Colours are passed as red, green and blue components.
      ProgressBar.setProgressColor( 25, 47, 145 );
      ProgressBar.setBorderColor( 25, 47, 145 );
      ProgressBar.setFillColor( 142, 213, 232 );
      ProgressBar.setProgress( 0 );
      // Restarts loadStage at step 0.
      stepCounter = 0;
      HudOverlay.setTexts( "", "" );
      gameCanvas.setFrameDelay( 500L );
   }

   /**
    * Clearing the repeat state means a direction still held from another screen does not start
    * repeating. The HUD texts differ by whether the cursor carries a node.
    */
   private void enterPlay() {
      idleTimer = 0L;
      heldDirection = DIR_NONE;

      if( isCarrying() ) {
         HudOverlay.setTexts( Texts.strings[ gameCanvas.getLanguage() ][ 14 ], "" );
      }
      else {
         HudOverlay.setTexts( Texts.strings[ gameCanvas.getLanguage() ][ 13 ], Texts.strings[ gameCanvas.getLanguage() ][ 11 ] );
      }

      HudOverlay.setTopHint( Texts.strings[ gameCanvas.getLanguage() ][ 3 ] );
      gameCanvas.setFrameDelay( 15L );
      // Starting the clock now keeps the first tickPlaying delta from including time spent in
      // another state.
      timestamps[1] = System.currentTimeMillis();
   }

   private static void enterSettling() {
      HudOverlay.setTexts( "", "" );
   }

   /**
    * advanceStage runs once here when the stage is won; its result, kept in hasNextStage, later
    * picks between loading the next stage and starting over.
    */
   private void enterStageEnd() {
      bannerShown = false;

      if( stageWon ) {
         hasNextStage = LevelProgress.advanceStage();
      }

      ImageManager.retain( IMG_LOSE_WIN );
      ImageManager.unloadAndReload();

      // The banner is placed half its height above the screen only the first time. bannerY is set
      // back to -1 at load step 0 and on restart, so it slides in again.
      if( bannerY == -1 ) {
         bannerY = -ImageManager.images[ IMG_LOSE_WIN ].getHeight() / 2;
      }

      HudOverlay.setTexts( "", "" );
      // The HUD stays suppressed while the banner slides in; updateStageEnd lifts it once the
      // banner has stopped.
      HudOverlay.setSuppressed( true );
      gameCanvas.setFrameDelay( 30L );
   }

   /**
    * The cursor is stopped and the blink clock restarted, so the first 150 ms menu step starts
    * from zero.
    */
   private void enterMenu() {
      heldDirection = DIR_NONE;
      cursor.block();
      HudOverlay.setTexts( Texts.strings[ gameCanvas.getLanguage() ][ 10 ], Texts.strings[ gameCanvas.getLanguage() ][ 12 ] );
      timestamps[2] = 0L;
      timestamps[1] = System.currentTimeMillis();
      ImageManager.retain( IMG_WINDOW );
      ImageManager.unloadAndReload();
      menuOpened = false;
      blinkCounter = 4;
   }

   private void enterConfirm() {
      HudOverlay.setTexts( Texts.strings[ gameCanvas.getLanguage() ][ 7 ], Texts.strings[ gameCanvas.getLanguage() ][ 8 ] );
      ImageManager.retain( IMG_WINDOW );
      ImageManager.unloadAndReload();
   }

   /**
    * One point is kept per degree; drawWipe fills all 360 on every frame.
    */
   private void initCircleWipe() {
      HudOverlay.setTopHint( "" );
      HudOverlay.setTexts( "", "" );

      circlePoints = new int[360][2];
      wipeRadius = 0;

      gameCanvas.setFrameDelay( 15L );
   }

   /**
    * Releases every slot that playStateSounds retains, then lets ImageManager apply the releases.
    */
   public static void releaseMenuImages() {
      ImageManager.release( 28 );
      ImageManager.release( 29 );
      ImageManager.release( 30 );
      ImageManager.release( 31 );
      ImageManager.release( 32 );
      ImageManager.release( 33 );
      ImageManager.release( 37 );
      ImageManager.release( 34 );
      ImageManager.release( 35 );
      ImageManager.release( 36 );
      ImageManager.unloadAndReload();
   }

   /**
    * The progress bar drops its image before the slot is released, so it no longer refers to it.
    */
   private void exitLoading() {
      ProgressBar.setImage( null );

      switch( gameCanvas.getLanguage() ) {
         case 0:
            ImageManager.release( 7 );
            return;
         case 1:
            ImageManager.release( 9 );
            return;
         case 2:
            ImageManager.release( 8 );
            return;
         case 3:
            ImageManager.release( 11 );
            return;
         case 4:
            ImageManager.release( 10 );
            return;
         case 5:
            ImageManager.release( 12 );
            break;
         default:
            break;
      }
   }

   private static void exitPlay() {
      HudOverlay.setTopHint( "" );
   }

   private static void exitHelp() {
      ImageManager.release( IMG_WINDOW );
      ImageManager.release( IMG_CURSORS );
   }

   private static void exitStageEnd() {
      ImageManager.release( IMG_LOSE_WIN );
   }

   private static void exitMenu() {
      ImageManager.release( IMG_WINDOW );
   }

   private static void exitConfirm() {
      ImageManager.release( IMG_WINDOW );
   }

   /**
    * The switch happens at the start of the next update, not here; input is blocked until
    * applyPendingState ends. A second request before that tick replaces the first.
    */
   private void requestState( int state ) {
      gameCanvas.setInputBlocked( true );
      this.nextState = state;
      gameCanvas.resumeThread();
   }

   /**
    * Unlike requestState, this switches at once. The constructor uses it because no update loop is
    * running yet.
    */
   private void enterState( int state ) {
      this.nextState = state;
      applyPendingState();
   }

   /**
    * Order matters: the canvas is paused, the old state's exit hook runs, screenState changes, and
    * the new state's enter hook runs, so images released on exit can be retained again on entry
    * before unloadAndReload. Input and painting resume for every state except STATE_NONE.
    */
   private void applyPendingState() {
      // Asking for the state that is already active runs no exit or enter hook.
      if( screenState == nextState ) {
         return;
      }

      gameCanvas.setPaused( true );

      switch( screenState ) {
         case STATE_LOADING:
            exitLoading();
            break;
         case STATE_PLAY:
            exitPlay();
            break;
         case STATE_STAGE_END:
            exitStageEnd();
            break;
         // The help page reuses the window image, so it is kept when the menu hands over to help
         // and released later by exitHelp.
         case STATE_MENU:
            // the help page keeps the menu image loaded
            if( nextState != STATE_HELP ) {
               exitMenu();
            }
            break;
         case STATE_CONFIRM:
            exitConfirm();
            break;
         case STATE_HELP:
            exitHelp();
            break;
         default:
            break;
      }

      screenState = nextState;

      switch( screenState ) {
         case STATE_LOADING:
            enterLoading();
            break;
         case STATE_PLAY:
            enterPlay();
            break;
         case STATE_SETTLING:
            enterSettling();
            break;
         case STATE_STAGE_END:
            enterStageEnd();
            break;
         case STATE_MENU:
            enterMenu();
            break;
         case STATE_CONFIRM:
            enterConfirm();
            break;
         case STATE_WIPE:
            initCircleWipe();
            break;
         case STATE_HELP:
            enterHelp();
            break;
         default:
            break;
      }

      if( screenState != STATE_NONE ) {
         gameCanvas.setInputBlocked( false );
         gameCanvas.setPaused( false );
      }

      nextState = NO_PENDING_STATE;
      gameCanvas.repaintIfVisible();

      if( !gameCanvas.isRunning() ) {
         gameCanvas.resumeThread();
      }
   }

   public final void markStageWon() {
      stageWon = true;
   }

   public final void addNodeMark( byte index, byte side ) {
      nodes[ index ].addMark( side );
   }

   private boolean isCursorIdle() {
      return cursor.isIdle();
   }

   private boolean isCarrying() {
      return cursor.hasOccupant();
   }

   /**
    * Stops at the first node that is not available; with no nodes it returns true.
    */
   public final boolean allNodesAvailable() {
      boolean available = true;
      int i = 0;
      while( available && i < nodeCount ) {
        available = nodes[ i ].isAvailable();

        i++;
      }
      return available;
   }

   /**
    * Returns false when there are no nodes.
    */
   private boolean anyNodeMoving() {
      for( int i = 0; i < nodeCount; i++ ) {
        if( nodes[ i ].isMoving() ) {
          return true;
        }
      }

      return false;
   }

   public final byte nodeKind( byte i ) {
      return nodes[i].getKind();
   }

   public final boolean nodeIdle( byte i ) {
      return nodes[i].isIdle();
   }

   public final boolean nodeAvailable( byte i ) {
      return nodes[i].isAvailable();
   }

   public final boolean nodeHasMark( byte i, byte side ) {
      return nodes[i].hasMark( side );
   }

   /**
    * STATE_NONE draws nothing, so the last frame stays on screen.
    */
   public final void paint( Graphics g ) {
      switch( screenState ) {
         case STATE_LOADING:
            drawBackground(g);
            return;

         case STATE_PLAY:
            drawFrame(g);
            return;

         case STATE_SETTLING:
            drawSettling(g);
            return;

         case STATE_STAGE_END:
            drawStageEnd(g);
            return;

         case STATE_MENU:
            drawMenu(g);
            return;

         case STATE_CONFIRM:
            drawConfirm(g);
            return;

         case STATE_WIPE:
            drawWipe(g);
            return;

         case STATE_HELP:
            drawHelp(g);
            break;

         default:
            break;
      }
   }

   /**
    * The selector image holds two 24-pixel frames side by side. blinkCounter goes 4, 3, 2, 1, 0,
    * so the frames alternate four times and then stay on the left one.
    */
   private void drawSelector( Graphics g, int x, int y ) {
      if( blinkCounter % 2 == 0 ) {
         ImageManager.drawImageClipped( g, ImageManager.images[ IMG_SELECTOR ], 0, 0, 24, ImageManager.images[ IMG_SELECTOR ].getHeight(), x, y, 0 );
         return;
      }
      ImageManager.drawImageClipped( g, ImageManager.images[ IMG_SELECTOR ], 24, 0, 24, ImageManager.images[ IMG_SELECTOR ].getHeight(), x, y, 0 );
   }

   /**
    * Nodes are drawn in list order with the cursor placed before the first node in a greater row,
    * so nodes in the same row are drawn under it and nodes in later rows over it. The second pass
    * calls draw with true for every node after all first-pass drawing.
    */
   private void drawBoard( Graphics g ) {
      ImageManager.resetClip(g);
      g.drawImage( buffer, 0, 0, Graphics.TOP | Graphics.LEFT );

      Actor item = head;
      int cursorShown = 0;

      // the cursor is drawn between the rows so that lower nodes overlap it
      while( item != null ) {
         if ((cursor != null) && (cursor.getRow() < item.getRow()) && (cursorShown == 0)) {
            cursor.draw(g);
            cursorShown = 1;
         }

         item.draw( g, false );
         item = item.getNext();
      }

      // The cursor still gets drawn when no node lies in a greater row.
      if( cursorShown == 0 && cursor != null ) {
         cursor.draw(g);
      }

      for( Actor itrItem = head; itrItem != null; itrItem = itrItem.getNext() ) {
         itrItem.draw( g, true );
      }
   }

   /**
    * The centre is the cursor's tile centre, 8 pixels into the 16-pixel tile. The four rectangles
    * cover everything outside the square of side 2 * wipeRadius around it, and the per-degree
    * loops then fill strips from each circle point.
    */
   private void drawWipe( Graphics g ) {
      if( gameCanvas.isHidden() ) {
         return;
      }

      int cx = cursor.getPixelX() + 8;
      int cy = cursor.getPixelY() + 8;

      drawFrame( g );
      ImageManager.resetClip( g );

      g.setColor(20,28,74);

      for( int i = 0; i < 360; i++ ) {
         // The products are shifted right by 16, so the tables are read as values scaled by 65536;
         // with a radius of 100 and a table value of 65536 the offset is 100.
         circlePoints[ i ][ 0 ] = wipeRadius * FixedPoints.cos[ i ] >> 16;
         circlePoints[ i ][ 1 ] = wipeRadius * FixedPoints.sin[ i ] >> 16;
      }

      g.setColor( 20,28,74 );
      g.fillRect( 0, 0, 176, cy - wipeRadius );
      g.fillRect( 0, 0 + cy + wipeRadius, 176, 208 );
      g.fillRect( 0, 0 + cy - wipeRadius, cx - wipeRadius, wipeRadius * 2 );
      g.fillRect( 0 + cx + wipeRadius, 0 + cy - wipeRadius, 176, wipeRadius * 2 );

      // Each loop reads point i + 1, so this one stops at 358 to stay inside the 360 entries.
      for( int i = 270; i < 359; i++ ) {
         g.fillRect( 0 + cx + circlePoints[ i ][ 0 ], 0 + cy + circlePoints[ i ][ 1 ], cx + wipeRadius, circlePoints[ i + 1 ][ 1 ] - circlePoints[ i ][ 1 ] );
      }

      for( int i = 0; i < 90; i++ ) {
         g.fillRect( 0 + cx + circlePoints[ i ][ 0 ], 0 + cy + circlePoints[ i ][ 1 ], cx + wipeRadius, circlePoints[ i + 1 ][ 1 ] + circlePoints[ i ][ 1 ] - 1 );
      }

      for( int i = 90; i < 180; i++ ) {
         g.fillRect( 0 + cx + circlePoints[ i ][ 0 ] - wipeRadius, 0 + cy + circlePoints[ i ][ 1 ], wipeRadius, circlePoints[ i + 1 ][ 1 ] + circlePoints[ i ][ 1 ] - 1 );
      }

      for( int i = 180; i < 270; i++ ) {
         g.fillRect( 0 + cx + circlePoints[ i ][ 0 ] - wipeRadius, 0 + cy + circlePoints[ i ][ 1 ], wipeRadius, circlePoints[ i ][ 1 ] - circlePoints[ i + 1 ][ 1 ] + 1 );
      }
   }

   /**
    * Fills the whole content area with the loading colour, then draws the progress bar over it.
    */
   private static void drawBackground( Graphics g ) {
      ImageManager.resetClip(g);
      g.setColor( 20, 28, 74 );
      g.fillRect( 0, 0, VIEWPORT_W, CONTENT_BOTTOM );
      ProgressBar.drawBar(g);
   }

   /**
    * The board stays visible behind the help text; the top hint shows the help title held in
    * message.
    */
   private void drawHelp( Graphics g ) {
      drawBoard( g );
      ImageManager.resetClip( g );

      BitmapFont.setScroll( false );
      BitmapFont.setAlignment( 3, 3 );
      HudOverlay.drawTopHint( g, message );
      BitmapFont.setAlignment( 3, 3 );
      drawMenuItems( g );

      HudOverlay.drawBanners( g );
   }

   /**
    * Shared base frame: most states draw this first and add their own layer on top.
    */
   private void drawFrame( Graphics g ) {
      drawBoard( g );
      HudOverlay.drawBanners( g );
      HudOverlay.drawPopup( g );
   }

   private void drawSettling( Graphics g ) {
      drawFrame(g);
   }

   /**
    * x 88 is the horizontal centre of the 176-pixel screen, so the banner is centred.
    */
   private void drawStageEnd( Graphics g ) {
      drawFrame(g);

      // the lose-win image holds two variants stacked vertically
      if( stageWon ) {
         ImageManager.drawImageClipped( g, ImageManager.images[ IMG_LOSE_WIN ], 0, 0, ImageManager.images[ IMG_LOSE_WIN ].getWidth(), ImageManager.images[ IMG_LOSE_WIN ].getHeight() / 2, 88 - ImageManager.images[ IMG_LOSE_WIN ].getWidth() / 2, bannerY, 0 );
      } else {
         ImageManager.drawImageClipped( g, ImageManager.images[ IMG_LOSE_WIN ], 0, ImageManager.images[ IMG_LOSE_WIN ].getHeight() / 2, ImageManager.images[ IMG_LOSE_WIN ].getWidth(), ImageManager.images[ IMG_LOSE_WIN ].getHeight() / 2, 88 - ImageManager.images[ IMG_LOSE_WIN ].getWidth() / 2, bannerY, 0 );
      }

      ImageManager.resetClip( g );
   }

   /**
    * extraY starts at 20. Skipping an entry also pulls the rest up by one 18-pixel row, so the
    * shown entries stay 18 apart: entry 0 at titleY + 20, entry 2 at titleY + 36 + 20 - 18 =
    * titleY + 38, entry 4 at titleY + 72 + 20 - 36 = titleY + 56.
    */
   private void drawMenu( Graphics g ) {
      int extraY = 0;

      drawFrame(g);
      HudOverlay.drawHintFrame(g, null);

      extraY += 10;

      extraY += 10;
      for( byte i = 0; i < menuLabels.length; i++ ) {
         // entries 1 and 3 are skipped
         if( i == 1 ) {
            // Moving i forward inside the loop body makes the loop's own i++ step past the skipped
            // entry as well.
            i++;
            extraY -= 18;
         }

         if( i == 3 ) {
            i++;
            extraY -= 18;
         }

         // The bar is outlined for the current selection until the selection key has been pressed.
         drawMenuBar( g, i == menuSelection && !menuOpened, LayoutConstants.titleY + i * 18 - ImageManager.images[ IMG_MENU_BAR ].getHeight() / 4 + extraY );

         if( i == menuSelection ) {
            // Selectors sit 8 pixels outside the bar on both sides; the left one also moves back
            // its own 24-pixel width.
            drawSelector( g, 88 - ( ImageManager.images[ IMG_MENU_BAR ].getWidth() + 4 ) / 2 - 24 - 8, LayoutConstants.titleY + i * 18 - ImageManager.images[ IMG_MENU_BAR ].getHeight() / 4 + extraY - 6 );
            drawSelector( g, 88 + ( ImageManager.images[ IMG_MENU_BAR ].getWidth() + 4 ) / 2 + 8, LayoutConstants.titleY + i * 18 - ImageManager.images[ IMG_MENU_BAR ].getHeight() / 4 + extraY - 6 );
         }
         BitmapFont.drawText( g, menuLabels[ i ], 88, LayoutConstants.titleY + i * 18 - 2 + extraY );
      }

      HudOverlay.drawBanners(g);
   }

   /**
    * The bar is built from the left and right halves of the bar image plus two middle slices one
    * character wide, so it is sized for two characters. The lower half of the image is the
    * outlined version.
    */
   private static void drawMenuBar( Graphics g, boolean outlined, int y ) {
      // Example with a character spacing of 8 and a bar 40 wide: the left piece spans x 58 to 80,
      // the two middle slices 80 to 96 and the right piece 96 to 118, a 60-pixel bar centred on
      // 88.
      if( outlined ) {
         ImageManager.drawImageClipped( g, ImageManager.images[ IMG_MENU_BAR ], 0, ImageManager.images[ IMG_MENU_BAR ].getHeight() / 2, ImageManager.images[ IMG_MENU_BAR ].getWidth() / 2 + 2, ImageManager.images[ IMG_MENU_BAR ].getHeight() / 2, 88 - 2 * BitmapFont.getCharSpacing() / 2 - ImageManager.images[ IMG_MENU_BAR ].getWidth() / 2 - 2, y, 0 );
         ImageManager.drawImageClipped( g, ImageManager.images[ IMG_MENU_BAR ], ImageManager.images[ IMG_MENU_BAR ].getWidth() / 2 - 2, ImageManager.images[ IMG_MENU_BAR ].getHeight() / 2, ImageManager.images[ IMG_MENU_BAR ].getWidth() / 2 + 2, ImageManager.images[ IMG_MENU_BAR ].getHeight() / 2, 88 + 2 * BitmapFont.getCharSpacing() / 2, y, 0 );

         for( int i = 0; i < 2; i++ ) {
            ImageManager.drawImageClipped( g, ImageManager.images[ IMG_MENU_BAR ], ImageManager.images[ IMG_MENU_BAR ].getWidth() / 2 - BitmapFont.getCharSpacing() / 2, ImageManager.images[ IMG_MENU_BAR ].getHeight() / 2, BitmapFont.getCharSpacing(), ImageManager.images[ IMG_MENU_BAR ].getHeight() / 2, 88 - 2 * BitmapFont.getCharSpacing() / 2 + i * BitmapFont.getCharSpacing(), y, 0 );
         }
         return;
      }

      ImageManager.drawImageClipped( g, ImageManager.images[ IMG_MENU_BAR ], 0, 0, ImageManager.images[ IMG_MENU_BAR ].getWidth() / 2 + 2, ImageManager.images[ IMG_MENU_BAR ].getHeight() / 2, 88 - 2 * BitmapFont.getCharSpacing() / 2 - ImageManager.images[ IMG_MENU_BAR ].getWidth() / 2 - 2, y, 0 );
      ImageManager.drawImageClipped( g, ImageManager.images[ IMG_MENU_BAR ], ImageManager.images[ IMG_MENU_BAR ].getWidth() / 2 - 2, 0, ImageManager.images[ IMG_MENU_BAR ].getWidth() / 2 + 2, ImageManager.images[ IMG_MENU_BAR ].getHeight() / 2, 88 + 2 * BitmapFont.getCharSpacing() / 2, y, 0 );

      for( int i = 0; i < 2; i++ ) {
         ImageManager.drawImageClipped( g, ImageManager.images[ IMG_MENU_BAR ], ImageManager.images[ IMG_MENU_BAR ].getWidth() / 2 - BitmapFont.getCharSpacing() / 2, 0, BitmapFont.getCharSpacing(), ImageManager.images[ IMG_MENU_BAR ].getHeight() / 2, 88 - 2 * BitmapFont.getCharSpacing() / 2 + i * BitmapFont.getCharSpacing(), y, 0 );
      }
   }

   /**
    * The title reuses the texts of menu entries 0, 1 and 4, matching the confirm target.
    */
   private void drawConfirm( Graphics g ) {
      ImageManager.resetClip( g );

      drawFrame( g );

      drawMenuBar( g, false, 50 );

      ImageManager.resetClip( g );
      g.drawImage( ImageManager.images[ IMG_WINDOW ], 88, 61, Graphics.TOP | Graphics.HCENTER );
      BitmapFont.setScroll( false );

      switch( confirmTarget ) {
         case TARGET_MAIN_MENU:
            BitmapFont.drawText( g, Texts.strings[ gameCanvas.getLanguage() ][ 38 ], 88, 56 );
            break;
         case TARGET_MAP:
            BitmapFont.drawText( g, Texts.strings[ gameCanvas.getLanguage() ][ 37 ], 88, 56 );
            break;
         case TARGET_EXIT:
            BitmapFont.drawText( g, Texts.strings[ gameCanvas.getLanguage() ][ 22 ], 88, 56 );
            break;
         default:
            break;
      }

      BitmapFont.setScroll( true );
      // Only this prompt line is drawn with scrolling on, and scrolling is turned off again so
      // later text is not affected.
      BitmapFont.drawText( g, Texts.strings[ gameCanvas.getLanguage() ][ 1 ], 88, 104 );
      BitmapFont.setScroll( false );
   }

   private void drawMenuItems( Graphics g ) {
      if( menuVisible ) {
         if( this.scrollOffset != 0 ) {
            ImageManager.drawImageClipped( g, ImageManager.images[ IMG_CURSORS ], 1 * ( ImageManager.images[ IMG_CURSORS ].getWidth() / 4 ), 0, ImageManager.images[ IMG_CURSORS ].getWidth() / 4, ImageManager.images[ IMG_CURSORS ].getHeight(), 88 - ImageManager.images[ IMG_CURSORS ].getWidth() / 8, 76 - ImageManager.images[ IMG_CURSORS ].getHeight() - 5, 0 );
         }

         if( this.scrollOffset < menuItems.length - VISIBLE_MENU_ITEMS ) {
            int downArrowY = ( BitmapFont.getGlyphHeight() - 3 ) * VISIBLE_MENU_ITEMS;
            ImageManager.drawImageClipped( g, ImageManager.images[ IMG_CURSORS ], 0 * ( ImageManager.images[ IMG_CURSORS ].getWidth() / 4 ), 0, ImageManager.images[ IMG_CURSORS ].getWidth() / 4, ImageManager.images[ IMG_CURSORS ].getHeight(), 88 - ImageManager.images[ IMG_CURSORS ].getWidth() / 8, 76 + downArrowY - 2, 0 );
         }
      }

      BitmapFont.setScroll( true );

      for( int i = this.scrollOffset; i < menuItems.length && i < this.scrollOffset + VISIBLE_MENU_ITEMS; i++ ) {
         // Each line is glyph height minus 2 below the one before.
         BitmapFont.drawText( g, menuItems[i], 88, 76 + ( i - this.scrollOffset ) * ( BitmapFont.getGlyphHeight() + 1 - 3 ) );
      }

      BitmapFont.setScroll( false );
   }

   /**
    * Returns false only in STATE_NONE, which tells the caller this screen is finished. Input is
    * handled first, then any pending state change, then the tick for the state now current.
    */
   public final boolean update() {
      if( gameCanvas.consumeSelect() ) {
         onKeyRepeat( gameCanvas.heldKey );
         gameCanvas.repaintIfVisible();
      }
      else if( gameCanvas.consumeBack() ) {
         onKeyReleased( gameCanvas.heldKey );
         gameCanvas.repaintIfVisible();
      }

      if( nextState != NO_PENDING_STATE ) {
         applyPendingState();
      }

      switch( screenState ) {
         case STATE_NONE:
            ImageManager.unloadAndReload();
            return false;

         case STATE_LOADING:
            updateLoading();
            break;

         case STATE_PLAY:
            // Clearing this on the first play tick means later loads skip playStateSounds.
            this.needsTutorial = false;
            // The list is sorted before the tick because node rows change as nodes move.
            sortNodes();
            tickPlaying();
            break;

         case STATE_SETTLING:
            updateSettling();
            break;

         case STATE_STAGE_END:
            updateStageEnd();
            break;

         case STATE_MENU:
            updateMenu();
            break;

         case STATE_CONFIRM:
            updateConfirm();
            break;

         case STATE_WIPE:
            updateWipe();
            break;

         case STATE_HELP:
            updateHelp();
            break;

         default:
            break;
      }

      return true;
   }

   /**
    * One step per tick: step k sets progress 20 * k, so step 5 reaches 100. The tick after step 5,
    * with stepCounter at 6, requests STATE_PLAY.
    */
   private void updateLoading() {
      if( stepCounter > 5 ) {
         requestState( STATE_PLAY );
         return;
      }

      loadStage( stepCounter );
      ProgressBar.setProgress( 20 * stepCounter );

      if( stepCounter == 5 ) {
         ProgressBar.setProgress( 100 );
      }
      stepCounter++;
      gameCanvas.repaintIfVisible();
   }

   /**
    * Starting from 0 and growing by 10, the radius reaches 260 on the 26th tick, which requests
    * STATE_PLAY.
    */
   private void updateWipe() {
      advanceWipe();
      gameCanvas.repaintIfVisible();

      if( wipeRadius >= 260 ) {
         requestState( STATE_PLAY );
      }
   }

   private void updateHelp() {
      menuVisible = !menuVisible;
      gameCanvas.repaintIfVisible();
   }

   /**
    * timestamps[1] ends each tick as the current time, so the next tick's difference is the time
    * between the two.
    */
   private void tickPlaying() {
      timestamps[0] = timestamps[1];
      timestamps[1] = System.currentTimeMillis();

      // a held direction key repeats the move every 250 ms
      if( heldDirection != DIR_NONE ) {
         idleTimer += timestamps[1] - timestamps[0];

         // Example: with ticks 15 ms apart the timer reaches 255 on the 17th tick after the press
         // and fires one more move; onKeyPlay zeroes it on the press so the first repeat comes
         // about 250 ms after the first move.
         if( idleTimer >= 250L ) {
            idleTimer = 0L;

            switch( heldDirection ) {
               case DIR_UP:
                  cursor.requestUp();
                  break;

               case DIR_DOWN:
                  cursor.requestDown();
                  break;

               case DIR_LEFT:
                  cursor.requestLeft();
                  break;

               case DIR_RIGHT:
                  cursor.requestRight();
                  break;

               default:
                  break;
            }
         }
      }

      updateNodes();

      gameCanvas.repaintIfVisible();
      // kickPending is set when the right soft key is released, and it only acts once a node starts
      // moving. finishKick clears it again.
      if( kickPending && anyNodeMoving() ) {
         kickPending = false;
         requestState( STATE_SETTLING );
      }
   }

   /**
    * Stays in settling until no node moves and the cursor is idle, then requests the stage-end
    * state.
    */
   private void updateSettling() {
      updateNodes();
      gameCanvas.repaintIfVisible();

      if( !anyNodeMoving() && isCursorIdle() ) {
         requestState( STATE_STAGE_END );
      }
   }

   /**
    * The banner drops 10 pixels per tick until it is at y 52 or lower. After that its texts are
    * shown once, and a confirmed exit releases the level.
    */
   private void updateStageEnd() {
      // Nodes keep updating here so moves that are still running finish under the banner.
      updateNodes();

      // the banner slides down first
      if( bannerY < 52 ) {
         // Example: with a banner 60 pixels high it starts at -30 and steps -20, -10, ... 50, 60,
         // stopping at 60, the first value not below 52.
         bannerY += 10;
      }
      else if( !bannerShown ) {
         if( stageWon ) {
            HudOverlay.setTexts( "", Texts.strings[ gameCanvas.getLanguage() ][ 16 ] );
         }
         else {
            HudOverlay.setTexts( Texts.strings[ gameCanvas.getLanguage() ][ 19 ], Texts.strings[ gameCanvas.getLanguage() ][ 15 ] );
         }
         HudOverlay.setSuppressed( false );
         bannerShown = true;
      }
      else if( confirmExit ) {
         // When the stage is won, hasNextStage decides between loading the next stage and
         // restarting from world 1, stage 1.
         if( this.stageWon ) {
            // The board and the theme images are released before the next load, which retains the
            // tile set again in step 3.
            releaseBuffers();
            TileSet.setTileImage( null );
            ImageManager.release( IMG_TILE_SET + themeOffset );
            ImageManager.release( IMG_BG + themeOffset );
            if( hasNextStage ) {
               requestState( STATE_LOADING );
            }
            else {
               // With no next stage, progress is reset to world 1, stage 1 and the saved game is
               // reset; STATE_NONE then ends this screen.
               LevelProgress.setStage( (byte)1 );
               LevelProgress.setWorld( (byte)1 );
               SaveData.resetGame();
               gameCanvas.setRequestedScreen( 5 );
               requestState( STATE_NONE );
            }
         }
         else {
            // A lost stage reloads the same stage from its tables; releaseBuffers also clears
            // stageWon.
            releaseBuffers();
            requestState( STATE_LOADING );
         }
         HudOverlay.setSuppressed( false );
         confirmExit = false;
         return;
      }

      gameCanvas.repaintIfVisible();
   }

   /**
    * Work happens only once 150 ms have built up: repaint, one blink step, and then a pending back
    * or select is passed on through requestBack or requestSelect, which ends the tick.
    */
   private void updateMenu() {
      timestamps[0] = timestamps[1];
      timestamps[1] = System.currentTimeMillis();

      timestamps[2] += timestamps[1] - timestamps[0];

      if( timestamps[2] >= 150L ) {
         timestamps[2] = 0L;
         gameCanvas.repaintIfVisible();
         gameCanvas.resumeThread();

         if( blinkCounter > 0 ) {
            blinkCounter--;
         }

         if( gameCanvas.consumeBack() ) {
            gameCanvas.requestBack();
            return;
         }

         if( gameCanvas.consumeSelect() ) {
            gameCanvas.requestSelect();
            return;
         }
      }
   }

   private void updateConfirm() {
      // The confirm screen needs no ticking, so the thread stays paused until input resumes it.
      gameCanvas.pauseThread();
   }

   /**
    * The cursor updates before the nodes, and the nodes update in index order, not draw order.
    */
   private void updateNodes() {
      cursor.update();

      for( int i = 0; i < nodeCount; i++ ) {
         nodes[ i ].update();
      }
   }

   /**
    * Undoes the input block set by quitLevel and clears a pending kick.
    */
   public final void finishKick() {
      gameCanvas.setInputBlocked( false );
      kickPending = false;
   }

   private void advanceWipe() {
      wipeRadius += 10;
   }

   /**
    * Loading runs as steps 0 to 5, one per updateLoading call, so the progress bar can be redrawn
    * between steps. Later steps depend on earlier ones: step 2 counts on the cellStates made in
    * step 1, and steps 4 and 5 fill the nodes array allocated in step 2.
    */
   private void loadStage( int step ) {
      // playStateSounds gets the same step, so its image groups load alongside steps 0, 1 and 2.
      if( this.needsTutorial ) {
         playStateSounds( step );
      }

      switch( step ) {
         case 0:
            // The clip is set to the whole buffer so an earlier single-cell clip from placeTile
            // does not limit this full repaint.
            bufferGraphics.setClip( 0, 0, 176, 208 );
            GameCanvas2.drawBackground( bufferGraphics );
            bannerY = -1;
            return;

         case 1:
            // The tables are copied element by element, so placeTile and markCell change only
            // these arrays; restoreBoard relies on StageLayouts still holding the original layout.
            tiles = new byte[ BOARD_SIZE * BOARD_SIZE ];
            cellStates = new byte[ BOARD_SIZE * BOARD_SIZE ];

            for( int i = 0; i < BOARD_SIZE * BOARD_SIZE; i++ ) {
               tiles[i] = StageLayouts.boards[ LevelProgress.getWorldIndex() ][ LevelProgress.getStageIndex() ][i];
               cellStates[i] = StageStates.boards[ LevelProgress.getWorldIndex() ][ LevelProgress.getStageIndex() ][i];
            }
            return;

         // Example count: a board with the brothers, two other pieces and one spawn gives
         // nodeCount = 2 + 1 + 1 = 4. The spawn cell is not a node but still counts toward
         // activeCellCount, because only empty, bigger and king cells are left out of that count.
         case 2:
            nodeCount = 0;
            activeCellCount = 0;
            for( byte row = 0; row < BOARD_SIZE; row++ ) {
               for( byte col = 0; col < BOARD_SIZE; col++ ) {
                  if( cellStates[ row * BOARD_SIZE + col ] == KIND_BROTHERS ) {
                     nodeCount += 2;
                  }
                  else if( cellStates[ row * BOARD_SIZE + col ] != CELL_EMPTY && cellStates[ row * BOARD_SIZE + col ] != CELL_SPAWN ) {
                     nodeCount++;
                  }

                  if( cellStates[ row * BOARD_SIZE + col ] != CELL_EMPTY && cellStates[ row * BOARD_SIZE + col ] != KIND_BIGGER && cellStates[ row * BOARD_SIZE + col ] != KIND_KING ) {
                     activeCellCount++;
                  }
               }
            }

            nodes = new Actor[ nodeCount ];
            nodeIndex = 0;
            // The cursor must exist before steps 4 and 5, because setSlot starts it at the spawn
            // cell.
            cursor = new Walker( this );
            return;

         case 3:
            ImageManager.retain( IMG_TILE_SET + themeOffset );
            ImageManager.loadImages();
            TileSet.setTileImage( ImageManager.images[ IMG_TILE_SET + themeOffset ] );

            ImageManager.resetClip( bufferGraphics );

            for( byte row = 0; row < BOARD_SIZE; row++ ) {
               for( byte col = 0; col < BOARD_SIZE; col++ ) {
                  // Every cell is painted into the buffer once here; during play placeTile
                  // repaints single cells.
                  TileSet.drawTile( bufferGraphics, tiles[ row * BOARD_SIZE + col ], col, row, GRID_X, GRID_Y );
               }
            }

            ImageManager.resetClip( bufferGraphics );
            return;

         case 4:
            // Rows 0 to 4 are placed here and rows 5 to 10 in step 5, splitting the work over two
            // ticks. nodeIndex restarts here and carries on into step 5, so nodes are numbered in
            // row-major scan order.
            nodeIndex = 0;
            for( byte row = 0; row < 5; row++ ) {
               for( byte col = 0; col < BOARD_SIZE; col++ ) {
                  setSlot( col, row );
               }
            }
            return;

         case 5:
            for( byte row = 5; row < BOARD_SIZE; row++ ) {
               for( byte col = 0; col < BOARD_SIZE; col++ ) {
                  setSlot( col, row );
               }
            }
            break;

         default:
            break;
      }
   }

   /**
    * Clearing these leaves a later restoreBoard without a board. stageWon is also reset, so the
    * next level starts fresh.
    */
   private void releaseBuffers() {
      // The off-screen buffer and the draw list head and tail are not cleared here.
      tiles = null;
      cellStates = null;
      nodes = null;
      cursor = null;
      System.gc();
      stageWon = false;
   }

   /**
    * In settling or stage end the thread pauses; in play the cursor stops and the popup closes; in
    * the menu an opened selection is cancelled.
    */
   public final void handleBack() {
      if( screenState == STATE_SETTLING || screenState == STATE_STAGE_END ) {
         gameCanvas.pauseThread();
      }
      else if( screenState == STATE_PLAY ) {
         cursor.block();
         menuOpened = false;
         heldDirection = DIR_NONE;
         HudOverlay.dismissPopup();
      }
      else if( screenState == STATE_MENU ) {
         menuOpened = false;
         gameCanvas.resumeThread();
         heldDirection = DIR_NONE;
      }
   }

   public final void onKeyPressed( int keyCode ) {
      switch( screenState ) {
         case STATE_PLAY:
            onKeyPlay( keyCode );
            return;

         case STATE_MENU:
            handleMenuKey( keyCode );
            return;

         case STATE_HELP:
            handleHelpKey( keyCode );
            break;

         default:
            break;
      }
   }

   /**
    * update calls this when consumeSelect reports true. In play it brings back the top banner and
    * stops key repeat; in help it scrolls.
    */
   private void onKeyRepeat( int keyCode ) {
      switch( screenState ) {
         case STATE_PLAY:
            dismissPanel();
            return;

         case STATE_MENU:
            return;

         case STATE_HELP:
            handleScrollKey( keyCode );
            break;

         default:
            break;
      }
   }

   /**
    * Only one direction repeats at a time: while a direction is held, other keys are ignored here.
    * Key -6 and key -7 are never handled on this path.
    */
   private void onKeyPlay( int keyCode ) {
      int gameAction = 0;

      try {
         // getGameAction throws IllegalArgumentException for a key code that is not valid;
         // gameAction then stays 0, which is no game action, so only the raw code is tested.
         gameAction = gameCanvas.getGameAction( keyCode );
      }
      catch( IllegalArgumentException e ) {
      }

      if( keyCode != -6 && keyCode != -7 ) {
         if( heldDirection == DIR_NONE ) {
            // Key 53 is the '5' key. It only posts requestSelect when the cursor is idle, and it
            // starts no key repeat.
            if( keyCode == 53 || gameAction == Canvas.FIRE ) {
               if( cursor.isIdle() ) {
                  gameCanvas.requestSelect();
               }
               return;
            }

            // The digit keys '2', '4', '6' and '8' are checked first; any other key falls back to
            // its game action.
            switch( keyCode ) {
               case 50:
                  heldDirection = DIR_UP;
                  cursor.requestUp();
                  break;

               case 52:
                  heldDirection = DIR_LEFT;
                  cursor.requestLeft();
                  break;

               case 54:
                  heldDirection = DIR_RIGHT;
                  cursor.requestRight();
                  break;

               case 56:
                  heldDirection = DIR_DOWN;
                  cursor.requestDown();
                  break;

               default:
                  switch( gameAction ) {
                     case Canvas.UP:
                        heldDirection = DIR_UP;
                        cursor.requestUp();
                        break;

                     case Canvas.LEFT:
                        heldDirection = DIR_LEFT;
                        cursor.requestLeft();
                        break;

                     case Canvas.RIGHT:
                        heldDirection = DIR_RIGHT;
                        cursor.requestRight();
                        break;

                     case Canvas.DOWN:
                        heldDirection = DIR_DOWN;
                        cursor.requestDown();
                        break;

                     default:
                        break;
                  }
                  break;
            }

            // The repeat timer restarts at every press, so the first repeat comes a full 250 ms
            // after this move.
            idleTimer = 0L;
            timestamps[1] = System.currentTimeMillis();
         }
      }
   }

   /**
    * Besides showing the top banner, this stops any direction repeat and restarts the clock.
    */
   private void dismissPanel() {
      HudOverlay.showTopBanner();
      gameCanvas.repaintIfVisible();

      heldDirection = DIR_NONE;
      idleTimer = 0L;
      timestamps[1] = System.currentTimeMillis();
   }

   /**
    * On press, up or down only posts requestSelect; the scroll itself is done by handleScrollKey,
    * which update reaches through onKeyRepeat when consumeSelect reports true.
    */
   private void handleHelpKey( int keyCode ) {
      int gameAction = 0;

      try {
         gameAction = gameCanvas.getGameAction( keyCode );
      }
      catch( IllegalArgumentException e ) {
      }

      if( keyCode == 50 || keyCode == 56 || gameAction == Canvas.UP || gameAction == Canvas.DOWN ) {
         gameCanvas.requestSelect();
      }
   }

   /**
    * Any key other than up scrolls down. Example with 12 lines: down goes 0, 5, 10, and at 10 the
    * check 10 < 7 fails, so the offset stays and scrollDirection becomes 0; up goes 10, 5, 0.
    */
   private void handleScrollKey( int keyCode ) {
      int gameAction = 0;

      try {
         gameAction = gameCanvas.getGameAction( keyCode );
      }
      catch( IllegalArgumentException e ) {
      }

      if( keyCode != 50 && gameAction != Canvas.UP ) {
         scrollDirection = 1;
      }
      else {
         scrollDirection = -1;
      }

      if( scrollDirection == -1 && scrollOffset > 0 ) {
         scrollOffset -= VISIBLE_MENU_ITEMS;
         return;
      }

      if( scrollDirection == 1 && scrollOffset < menuItems.length - VISIBLE_MENU_ITEMS ) {
         scrollOffset += VISIBLE_MENU_ITEMS;
         return;
      }

      scrollDirection = 0;
   }

   /**
    * Key -7 and the selection key mark the entry as opened; confirmSelection acts on it later. Up
    * and down wrap around and skip entries 1 and 3, so the selection cycles 0, 2, 4.
    */
   private void handleMenuKey( int keyCode ) {
      int gameAction = 0;

      try {
         gameAction = gameCanvas.getGameAction( keyCode );
      }
      catch( IllegalArgumentException e ) {
      }

      if( keyCode == -7 ) {
         if( !menuOpened ) {
            menuOpened = true;
            blinkCounter = 4;
            gameCanvas.resumeThread();
         }

         return;
      }

      switch( keyCode ) {
         case 50:
            if( !menuOpened ) {
               // Adding length - 1 before the modulo avoids a negative result: from 0 the step
               // gives (0 + 4) % 5 = 4, and from 4 a step reaches 3, which is then skipped to 2.
               menuSelection = (byte)( ( menuSelection + menuLabels.length - 1 ) % menuLabels.length );
            }
            // entries 1 and 3 cannot be selected
            if(menuSelection==3 ||menuSelection==1)
            {
              menuSelection = (byte)( ( menuSelection + menuLabels.length - 1 ) % menuLabels.length );
            }

            blinkCounter = 4;
            gameCanvas.resumeThread();
            return;

         case 53:
            if( !menuOpened ) {
               menuOpened = true;
               blinkCounter = 4;
               gameCanvas.resumeThread();
               return;
            }
            break;

         case 56:
            if( !menuOpened ) {
               // Down from 0 gives 1, skipped to 2; from 4 it wraps to 0.
               menuSelection = (byte)( ++menuSelection % menuLabels.length );
            }

            if(menuSelection==3 ||menuSelection==1)
            {
              menuSelection = (byte)( ++menuSelection % menuLabels.length );
            }

            blinkCounter = 4;
            gameCanvas.resumeThread();
            return;

         default:
            switch( gameAction ) {
               case Canvas.UP:
                  if( !menuOpened ) {
                     menuSelection = (byte)( ( menuSelection + menuLabels.length - 1 ) % menuLabels.length );
                  }
                  if(menuSelection==3 ||menuSelection==1)
                  {
                    menuSelection = (byte)( ( menuSelection + menuLabels.length - 1 ) % menuLabels.length );
                  }
                  blinkCounter = 4;
                  gameCanvas.resumeThread();
                  return;

               case Canvas.DOWN:
                  if( !menuOpened ) {
                     menuSelection = (byte)( ++menuSelection % menuLabels.length );
                  }

                  if(menuSelection==3 ||menuSelection==1)
                  {
                    menuSelection = (byte)( ++menuSelection % menuLabels.length );
                  }
                  blinkCounter = 4;
                  gameCanvas.resumeThread();
                  return;

               case Canvas.FIRE:
                  if( !menuOpened ) {
                     menuOpened = true;
                     blinkCounter = 4;
                     gameCanvas.resumeThread();
                  }
                  return;

               default:
                  return;
            }
      }
   }

   public final void onKeyReleaseDispatch( int keyCode ) {
      switch( screenState ) {
         case STATE_PLAY:
            handlePlayKey( keyCode );
            return;

         case STATE_STAGE_END:
            handleStageEndKey( keyCode );
            return;

         case STATE_MENU:
            handleMenuKeyRelease( keyCode );
            return;

         case STATE_CONFIRM:
            handleConfirmKey( keyCode );
            return;

         case STATE_HELP:
            handleLeftSoftKey( keyCode );
            break;

         default:
            break;
      }
   }

   /**
    * update calls this when consumeBack reports true; in stage end nothing happens here.
    */
   private void onKeyReleased( int keyCode ) {
      switch( screenState ) {
         case STATE_PLAY:
            handlePlayRelease( keyCode );
            return;

         case STATE_STAGE_END:
            return;

         case STATE_MENU:
            onMenuRelease();
            return;

         case STATE_CONFIRM:
            handleConfirmRelease( keyCode );
            break;

         default:
            break;
      }
   }

   /**
    * In help, key -6 returns to the menu state; applyPendingState keeps the window image because
    * exitHelp releases it.
    */
   private void handleLeftSoftKey( int keyCode ) {
      if( keyCode == -6 )
      {
         requestState( STATE_MENU );
      }
   }

   /**
    * Key -7 starts quitLevel only when nothing is carried and the cursor is not climbing, but
    * kickPending is set in every case; tickPlaying switches to settling once a node starts moving.
    */
   private void handlePlayKey( int keyCode ) {
      int gameAction = 0;

      try {
         gameAction = gameCanvas.getGameAction( keyCode );
      }
      catch( IllegalArgumentException e ) {
      }

      if( keyCode == -7 ) {
         if( !isCarrying() && !cursor.isClimbing() ) {
            quitLevel();
         }
         kickPending = true;
         return;
      }

      // '1' and '5' are compared as characters, so they are key codes 49 and 53. These keys, -6
      // and the fire action skip the block below and go to requestBack at the end.
      if( keyCode != -6 && keyCode != '1' && keyCode != '5' && gameAction != Canvas.FIRE ) {
         if( gameCanvas.isCheatEnabled() ) {
            // '3' marks the current stage won and jumps straight to stage end.
            if( keyCode == '3' ) {
               gameCanvas.pauseThread();
               markStageWon();
               requestState( STATE_STAGE_END );
               return;
            }

            // '9' marks the stage won and sets world 16, stage 2 before stage end runs.
            if( keyCode == '9' ) {
               markStageWon();
               LevelProgress.setStage( (byte)2 );
               LevelProgress.setWorld( (byte)16 );
               requestState( STATE_STAGE_END );
               return;
            }
         }

         // Releasing a direction stops the cursor and ends the key repeat.
         switch( keyCode ) {
            case 50:
            case 52:
            case 54:
            case 56:
               cursor.block();
               break;

            default:
               switch( gameAction ) {
                  case Canvas.UP:
                  case Canvas.LEFT:
                  case Canvas.RIGHT:
                  case Canvas.DOWN:
                     cursor.block();
                     break;

                  default:
                     break;
               }
               break;
         }

         heldDirection = DIR_NONE;
         return;
      }

      if( cursor.isIdle() ) {
         gameCanvas.requestBack();
      }
      menuSelection = 0;
   }

   /**
    * Key -6, '5' and the fire action all take or drop a node; '1' opens the menu with the sound
    * label refreshed for the current setting.
    */
   private void handlePlayRelease( int keyCode ) {
      int gameAction = 0;

      try {
         gameAction = gameCanvas.getGameAction( keyCode );
      }
      catch( IllegalArgumentException e ) {
      }

      if( keyCode == -6 ) {
         takeOrDrop();
         return;
      }

      switch( keyCode ) {
         case 49:
            HudOverlay.dismissPopup();
            gameCanvas.repaintIfVisible();
            if( gameCanvas.isSoundOn() ) {
               menuLabels[3] = Texts.strings[ gameCanvas.getLanguage() ][ 23 ] + Texts.strings[ gameCanvas.getLanguage() ][ 24 ];
            }
            else {
               menuLabels[3] = Texts.strings[ gameCanvas.getLanguage() ][ 23 ] + Texts.strings[ gameCanvas.getLanguage() ][ 25 ];
            }
            requestState( STATE_MENU );
            menuSelection = 0;
            break;

         case 53:
            takeOrDrop();
            break;

         default:
            if( gameAction == Canvas.FIRE ) {
               takeOrDrop();
            }
            break;
      }

      heldDirection = DIR_NONE;
   }

   /**
    * Keys are ignored until the banner texts are shown and while an exit is already pending.
    */
   private void handleStageEndKey( int keyCode ) {
      if( !bannerShown ) {
         return;
      }

      if( confirmExit ) {
         return;
      }

      // A restart from here is only offered when the stage is not won. restoreBoard needs
      // the snapshot taken by saveBoard, so the player must have pushed a node at least once
      // first.
      if( keyCode == -6 ) {
         if( !stageWon ) {
            if( gameCanvas.musicPlayer != null ) {
               gameCanvas.musicPlayer.stop();
            }

            restoreBoard();
            HudOverlay.setTexts( Texts.strings[ gameCanvas.getLanguage() ][ 13 ], Texts.strings[ gameCanvas.getLanguage() ][ 11 ] );
            requestState( STATE_PLAY );
            bannerY = -1;
         }
         return;
      }

      // The exit is carried out on the next updateStageEnd tick, which checks confirmExit.
      if( keyCode == -7 ) {
         HudOverlay.setSuppressed( true );
         confirmExit = true;
         return;
      }
   }

   /**
    * Key -6 closes the menu back to play; key -7, '5' and the fire action post requestBack.
    */
   private void handleMenuKeyRelease( int keyCode ) {
      int gameAction = 0;

      try {
         gameAction = gameCanvas.getGameAction( keyCode );
      }
      catch( IllegalArgumentException e ) {
      }

      if( keyCode == -6 ) {
         requestState( STATE_PLAY );
         return;
      }

      if( keyCode == -7 || keyCode == '5' || gameAction == Canvas.FIRE ) {
         gameCanvas.requestBack();
      }
   }

   private void onMenuRelease() {
      confirmSelection();
   }

   /**
    * Key -6 posts requestBack; key -7 cancels back to the menu.
    */
   private void handleConfirmKey( int keyCode ) {
      if( keyCode == -6 ) {
         gameCanvas.requestBack();
         return;
      }

      if( keyCode == -7 ) {
         requestState( STATE_MENU );
         return;
      }
   }

   /**
    * Leaving for the main menu or the map releases the themed images first. Leaving the game
    * releases the buffers first, and the images are not released here.
    */
   private void handleConfirmRelease( int keyCode ) {
      if( keyCode == -6 ) {
         switch( confirmTarget ) {
            case TARGET_MAIN_MENU:
               gameCanvas.setRequestedScreen( 2 );
               ImageManager.release( IMG_BG + themeOffset );
               ImageManager.release( IMG_TILE_SET + themeOffset );
               ImageManager.unloadAndReload();
               // STATE_NONE makes update return false on the next tick, ending this screen with
               // the requested screen code set.
               requestState( STATE_NONE );
               releaseBuffers();
               return;

            case TARGET_MAP:
               gameCanvas.setRequestedScreen( 3 );
               ImageManager.release( IMG_BG + themeOffset );
               ImageManager.release( IMG_TILE_SET + themeOffset );
               ImageManager.unloadAndReload();
               requestState( STATE_NONE );
               releaseBuffers();
               return;

            case TARGET_EXIT:
               releaseBuffers();
               gameCanvas.setRequestedScreen( -1 );
               requestState( STATE_NONE );
               break;

            default:
               break;
         }
         return;
      }
   }

   /**
    * Acts only when the cursor is idle. The HUD texts are set from what interact is expected to
    * do: a drop when carrying over a free cell, a pick-up when empty-handed over a piece.
    */
   private void takeOrDrop() {
      HudOverlay.hideTopBanner();
      gameCanvas.repaintIfVisible();

      if( isCursorIdle() ) {
         if( isCarrying() && isCursorEmpty() ) {
            HudOverlay.setTexts( Texts.strings[ gameCanvas.getLanguage() ][ 13 ], Texts.strings[ gameCanvas.getLanguage() ][ 11 ] );
         }
         else if( !isCarrying() && hasPieceUnderCursor() ) {
            HudOverlay.setTexts( Texts.strings[ gameCanvas.getLanguage() ][ 14 ], "" );
         }

         cursor.interact();
      }
   }

   /**
    * pushNeighbor calls this before every push. The snapshot array is made once and reused; each
    * node saves its own state, and cellStates is copied value by value.
    */
   private void saveBoard() {
      for( int i = 0; i < nodes.length; i++ ) {
         nodes[i].saveState();
      }

      if( savedCellStates == null ) {
         savedCellStates = new byte[cellStates.length];
      }

      for( int i = 0; i < savedCellStates.length; i++ ) {
         savedCellStates[i] = cellStates[i];
      }
   }

   /**
    * Tiles come back from the stage table, not from the snapshot, and the whole buffer is
    * repainted; cellStates comes from the snapshot. The byte counters are enough because 121 cells
    * fit under the byte limit of 127.
    */
   private void restoreBoard() {
      for( byte i = 0; i < this.tiles.length; i++ ) {
         this.tiles[i] = StageLayouts.boards[ LevelProgress.getWorldIndex() ][ LevelProgress.getStageIndex() ][i];
      }

      GameCanvas2.drawBackground( bufferGraphics );

      for( byte j = 0; j < BOARD_SIZE; j += 1 ) {
         for( byte i = 0; i < BOARD_SIZE; i += 1 ) {
            TileSet.drawTile( bufferGraphics, this.tiles[ j * BOARD_SIZE + i ], i, j, GRID_X, GRID_Y );
         }
      }

      ImageManager.resetClip( bufferGraphics );

      for( byte i = 0; i < cellStates.length; i++ ) {
         cellStates[ i ] = savedCellStates[ i ];
      }

      for( byte i = 0; i < nodes.length; i++ ) {
         nodes[ i ].encodePosition();
      }

      System.gc();
   }

   /**
    * The cell value minus 1 gives the node: a cell holding 4 means node 3. The node is hidden and
    * the cell cleared, and nodeIndex now tracks the carried node.
    */
   public final Actor pickUpNode() {
      nodeIndex = (byte)( cellStates[ cursor.getTileIndex() ] - 1 );
      nodes[ nodeIndex ].refresh();
      nodes[ nodeIndex ].setVisible( false );
      cellStates[ cursor.getTileIndex() ] = CELL_EMPTY;
      return nodes[ nodeIndex ];
   }

   /**
    * Writes nodeIndex + 1 back at the cursor cell, which pickUpNode or swapNode must have set.
    */
   public final void dropNode() {
      cellStates[ cursor.getTileIndex() ] = (byte)( nodeIndex + 1 );
      nodes[ nodeIndex ].refresh();
      nodes[ nodeIndex ].setVisible( true );
   }

   /**
    * Exchanges the carried node with the one at the cursor. Example: carrying node 2 over a cell
    * holding 6, the cell becomes 3, node 2 is shown, and node 5 is hidden and becomes the carried
    * node.
    */
   public final Actor swapNode() {
      byte p;

      p = (byte)(cellStates[cursor.getTileIndex()]-1);
      cellStates[cursor.getTileIndex()]=(byte)(nodeIndex+1);

      nodes[nodeIndex].setVisible( true );

      nodeIndex=p;
      nodes[nodeIndex].setVisible( false );

      return nodes[nodeIndex];
   }

   /**
    * Input stays blocked until finishKick unblocks it.
    */
   private void quitLevel() {
      cursor.attack();
      gameCanvas.setInputBlocked( true );
   }

   /**
    * Direction 7 faces right and pushes the node in the cell at +1 to the right; direction 3 faces
    * left and pushes the node at -1 to the left. Other directions save the board but push nothing.
    */
   public final void pushNeighbor() {
      saveBoard();

      if( cursor.getDirection() == 7 ) {
         nodes[ (byte)( cellStates[ cursor.getTileIndex() + 1 ] - 1 ) ].moveRight();
         return;
      }

      if( cursor.getDirection() == 3 ) {
         nodes[ (byte)( cellStates[ cursor.getTileIndex() - 1 ] - 1 ) ].moveLeft();
      }
   }

   /**
    * The row below the cursor starts at tileIndex + 11, so +10 is the cell down and to the left
    * and +12 is down and to the right. The column check keeps +10 from wrapping onto the far end
    * of the next row; canMoveRight does the same with +12 and the last column. The row check
    * keeps every probe below the cursor inside the board.
    */
   public final boolean canMoveLeft() {
      if( cursor.getColumn() - 1 != -1 && cursor.getRow() + 1 != BOARD_SIZE ) {
         return TileSet.isMappedId( tiles[ cursor.getTileIndex() + 10 ] );
      }
      return false;
   }

   public final boolean canMoveRight() {
      if( cursor.getColumn() + 1 != BOARD_SIZE && cursor.getRow() + 1 != BOARD_SIZE ) {
         return TileSet.isMappedId( tiles[ cursor.getTileIndex() + 12 ] );
      }
      return false;
   }

   /**
    * The row check keeps the read of the cell above, 11 back, inside the array.
    */
   public final boolean canMoveUp() {
      if( cursor.getRow() - 1 != -1 ) {
         return TileSet.isLadderId( tiles[ cursor.getTileIndex() - BOARD_SIZE ] );
      }
      return false;
   }

   /**
    * The row check runs first, so the read of the cell below is skipped on the bottom row.
    */
   public final boolean isBelowFree() {
      if( cursor.getRow() + 1 != BOARD_SIZE && TileSet.isMappedId( tiles[ cursor.getTileIndex() + BOARD_SIZE ] ) ) {
         return true;
      }
      return false;
   }

   public final boolean canMoveDown() {
      if( cursor.getRow() + 1 != BOARD_SIZE ) {
         return TileSet.isLadderId( tiles[ cursor.getTileIndex() + BOARD_SIZE ] );
      }
      return false;
   }

   /**
    * Kings are left out, so a king can never be picked up.
    */
   public final boolean hasPieceUnderCursor() {
      if( cellStates[ cursor.getTileIndex() ] != CELL_EMPTY && nodes[ (byte)( cellStates[ cursor.getTileIndex() ] - 1 ) ].getKind() != KIND_KING ) {
         return true;
      }
      return false;
   }

   public final boolean isCursorEmpty() {
      // This also reads the tile below the cursor (+11), which the bottom row does not have.
      if( cellStates[ cursor.getTileIndex() ] == CELL_EMPTY && cursor.getRow() + 1 != BOARD_SIZE && !TileSet.isPlainId( tiles[ cursor.getTileIndex() + BOARD_SIZE ] ) ) {
         return true;
      }
      return false;
   }

   /**
    * Uses the same direction codes as pushNeighbor: 3 checks the cell to the left, 7 the cell to
    * the right.
    */
   public final boolean hasNeighborPiece() {
      switch( cursor.getDirection() ) {
         case 3:
            if( cellStates[ cursor.getTileIndex() - 1 ] != CELL_EMPTY ) {
               return true;
            }
            break;

         case 7:
            if( cellStates[ cursor.getTileIndex() + 1 ] != CELL_EMPTY ) {
               return true;
            }
            break;

         default:
            break;
      }
      return false;
   }

   // returns the index of the neighbouring node, 110 for the board edge and 105 for an empty cell
   public final byte nextCellFrom( byte col, byte row, byte direction ) {
      // Directions 0, 2, 4 and 6 are up, left, down and right; any other value checks the cell
      // itself. Node indices must stay below 105 for the two codes to be told apart.
      switch(direction) {
         case 0:
            if( row == 0 ) {
               return 110;
            }
            row--;
            break;
         case 2:
            if( col == 0 ) {
               return 110;
            }
            col--;
            break;
         case 4:
            if( row == BOARD_SIZE - 1 ) {
               return 110;
            }
            row++;
            break;
         case 6:
            if( col == BOARD_SIZE - 1 ) {
               return 110;
            }
            col++;
            break;
         default:
            break;
      }

      byte e;
      if( ( e = cellStates[row * BOARD_SIZE + col] ) != CELL_EMPTY ) {
         return (byte)( e - 1 );
      }

      return 105;
   }

   // returns 110 for the board edge, 115 for a bonus tile, 100 for a mapped tile and 105 otherwise
   public final byte cellTypeAt( byte col, byte row, byte direction ) {
      // Adds the diagonals: 1 up-left, 3 down-left, 5 down-right and 7 up-right. Direction 8
      // returns the raw tile id of the cell itself without any classification.
      switch(direction) {
         case 0:
            if( row == 0 ) {
               return 110;
            }
            row--;
            break;
         case 2:
            if( col == 0 ) {
               return 110;
            }
            col--;
            break;
         case 4:
            if( row == BOARD_SIZE- 1) {
               return 110;
            }
            row++;
            break;
         case 6:
            if( col == BOARD_SIZE - 1 ) {
               return 110;
            }
            col++;
            break;
         case 8:
            return tiles[row * BOARD_SIZE + col];
         case 1:
            if( row == 0 ) {
               return 110;
            }
            if( col == 0 ) {
               return 110;
            }
            col--;
            row--;
            break;
         case 3:
            if( row ==  BOARD_SIZE-1 ) {
               return 110;
            }
            if( col == 0 ) {
               return 110;
            }
            col--;
            row++;
            break;
         case 5:
            if( row ==  BOARD_SIZE-1 ) {
               return 110;
            }
            if( col == BOARD_SIZE-1 ) {
               return 110;
            }
            col++;
            row++;
            break;
         case 7:
            if( row == 0 ) {
               return 110;
            }
            if( col == BOARD_SIZE-1 ) {
               return 110;
            }
            col++;
            row--;
            break;
         default:
            break;
      }

      byte tile;
      // Bonus is tested first, so a tile that is both bonus and mapped reports 115.
      if( TileSet.isBonusId( tile = tiles[row * BOARD_SIZE + col] ) ) {
         return 115;
      }
      if( TileSet.isMappedId( tile ) ) {
         return 100;
      }

      return 105;
   }

   public final void clearCell( byte col, byte row ) {
      cellStates[row * BOARD_SIZE + col] = CELL_EMPTY;
   }

   /**
    * Direction codes match cellTypeAt: 2, 4 and 6 move left, down and right. On the diagonals 3
    * and 5, bigger (3) and brothers (6) nodes drop straight down, while other kinds slide
    * sideways.
    */
   public final void applyCellRule( byte index, byte direction ) {
      switch( direction ) {
         case 0:
            return;

         case 2:
            nodes[ index ].moveLeft();
            return;

         case 3:
            switch( nodeKind( index ) ) {
               case 3:
               case 6:
                  nodes[ index ].moveDown();
                  return;
               default:
                  nodes[ index ].moveLeft();
                  return;
            }

         case 4:
            nodes[ index ].moveDown();
            return;

         case 5:
            switch( nodeKind( index ) ) {
               case 3:
               case 6:
                  nodes[ index ].moveDown();
                  return;
               default:
                  nodes[ index ].moveRight();
                  return;
            }

         case 6:
            nodes[ index ].moveRight();
            return;

         default:
            break;
      }
   }

   /**
    * The row > 0 check keeps the read of the tile above inside the array. Only this cell of the
    * buffer is repainted: for col 2, row 3 the clip is the 16-pixel square at x 32, y 80.
    */
   public final void placeTile( byte col, byte row ) {
      if( row > 0 && TileSet.mapCode(tiles[row*BOARD_SIZE+col]) == 12 && tiles[(row-1)*BOARD_SIZE+col] == 19 ) {
         tiles[row*BOARD_SIZE+col] = 31;
      }
      else {
         tiles[row*BOARD_SIZE+col] = TileSet.mapCode(tiles[row*BOARD_SIZE+col]);
      }

      bufferGraphics.setClip( col * TILE_SIZE + GRID_X, row * TILE_SIZE + GRID_Y, TILE_SIZE, TILE_SIZE );
      // The clip limits the background repaint to this single cell, so neighbouring tiles in the
      // buffer stay as they are.
      GameCanvas2.drawBackground( bufferGraphics );
      TileSet.drawTile( bufferGraphics, tiles[row*BOARD_SIZE+col], col, row, GRID_X, GRID_Y );

      ImageManager.resetClip(bufferGraphics);
   }

   /**
    * The column check keeps the left and right probes in the same row.
    */
   public final boolean isBlockedCell( byte col, byte row ) {
      byte tile;
      if( TileSet.isBonusId( tile = tiles[row * BOARD_SIZE + col] ) ) {
         return true;
      }

      if( TileSet.isPlainId( tile ) && col > 0 && col < BOARD_SIZE - 1 && TileSet.isMappedId(tiles[row * BOARD_SIZE + col-1]) && TileSet.isMappedId(tiles[row * BOARD_SIZE + col+1]) ) {
         return true;
      }

      return false;
   }

   public final void markCell( byte col, byte row ) {
      // Only the tiles array changes; the off-screen buffer keeps the old picture until placeTile
      // or restoreBoard repaints this cell.
      tiles[row * BOARD_SIZE + col] = 2;
   }

   /**
    * Only valid for the first node of the brothers, since it moves, starts and shows its hidden
    * partner at index + 1.
    */
   public final void splitBrothers( byte index, byte x, byte y ) {
      nodes[index + 1].setPosition( x, y );

      nodes[index].start();
      nodes[index + 1].start();
      nodes[index + 1].setVisible( true );
   }

   /**
    * Acts only after the selection key has marked the entry as opened. Entry 0 asks to confirm
    * leaving for the main menu, 2 opens help, and 4 asks to confirm leaving the game.
    */
   private void confirmSelection() {
      if( menuOpened ) {
         menuOpened = false;
         gameCanvas.repaintIfVisible();

         switch( menuSelection ) {
            case 0:
               confirmTarget = TARGET_MAIN_MENU;
               requestState( STATE_CONFIRM );
               return;

            case 1:
               confirmTarget = TARGET_MAP;
               requestState( STATE_CONFIRM );
               return;

            case 2:
               requestState( STATE_HELP );
               return;

            case 3:
               return;

            case 4:
               confirmTarget = TARGET_EXIT;
               requestState( STATE_CONFIRM );
               break;

            default:
               break;
         }
      }
   }

   // keeps the draw list ordered by row
   private void sortNodes() {
      // Insertion sort over the list, cheap because it is nearly sorted each tick. Reading
      // head.getNext() needs at least one node. A node found out of order is unlinked and put back
      // after the last earlier node whose row is not greater, or at the head.
      for( Actor item = head.getNext(); item != null; item = item.getNext() ) {
         Actor current = item;
         Actor before;

         if( ( before = item.getPrev() ).getRow() > current.getRow() ) {
            while( ( before = before.getPrev() ) != null && before.getRow() > current.getRow() ) {
            }

            // The tail needs its own case because it has no next node to relink.
            if( current == tail ) {
               tail = current.getPrev();
               current.getPrev().setNext( null );
            }
            else {
               current.getPrev().setNext( current.getNext() );
               current.getNext().setPrev( current.getPrev() );
            }

            // No earlier node has a row this small, so the node becomes the new head.
            if( before == null ) {
               current.setNext( head );
               current.setPrev( null );

               head.setPrev( current );
               head = current;
            }
            else {
               current.setPrev( before );
               current.setNext( before.getNext() );

               before.getNext().setPrev( current );
               before.setNext( current );
            }
         }
      }
   }

   /**
    * Puts n before the first node whose row is not less than its own, so among equal rows the
    * newest node comes first. Example: rows 1, 3, 3, 5 with n in row 3 gives 1, n, 3, 3, 5. head
    * must not be null.
    */
   private final void insert( Actor n ) {
      Actor item;

      for( item = head; item != null && item.getRow() < n.getRow(); item = item.getNext() ) {
      }

      if( item == head ) {
         head = n;
         n.setPrev( null );
         n.setNext( item );
         item.setPrev( n );
      }
      else if( item == null ) {
         n.setPrev( tail );
         n.setNext( null );
         tail.setNext( n );
         tail = n;
      }
      else {
         n.setPrev( item.getPrev() );
         n.setNext( item );
         item.getPrev().setNext( n );
         item.setPrev( n );
      }
   }
}
