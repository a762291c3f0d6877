/*
 * Acts as the view handler for a screen-based game: it steps, paints and routes keys for the
 * screen id it is given, builds and filters menu items, picks background sounds and saves and
 * loads settings and progress. Each screen id is dispatched to one worker: the Screen from Device
 * for screens 27, 28, 29, 32 and 33, SmsSender for 25, ScoreScreen for 26 and the GameScene for
 * 30, while splash and text screens are handled here. currentScreenId, previousScreenId,
 * fastForward and lastSoundMode tie enterScreen, updateScreen and updateSoundState together, and
 * progress lives in GameScene statics. The constructor must build the GameScene before
 * loadGameData, because loading writes into its unlocked array.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the images and text loaded for the current screen, the cheat-code ring buffer and the
 * sound bookkeeping between callbacks. Game progress itself stays in GameScene statics and in
 * gameState.
 */
public class GameScreen implements ViewHandler {
  
  /**
   * Set by pause and cleared by the next updateScreen, which re-runs updateSoundState once for the
   * current screen.
   */
  private boolean firstFrame;
  /**
   * Sound id last passed to Device.playSound, or -1 when none is playing. Resetting it to -1 makes
   * the next updateSoundState start the sound again even if the mode is unchanged.
   */
  private int lastSoundMode = -1;
  private boolean exitRequested = false;
  /**
   * Budget in milliseconds for the countdown screens. Screen 22 uses this initial 3000; enterScreen
   * sets it back to 5000 only for screens 23 and 35.
   */
  private int timeLeft = 3 *1000;
  
  /**
   * When non-null, paintMenu draws this instead of the menu for cell 0.
   */
  private MenuScreen overlay;
  /**
   * Ring buffer of the last keys typed on screen 0, allocated on first use with the length of
   * cheatCodeSequence. Its slots start at 0.
   */
  private int[] cheatHistory;
  /**
   * Static but reassigned by every constructor call to the same four key codes.
   */
  private static int[] cheatCodeSequence;

  /**
   * Number of keys recorded so far. Taken modulo the sequence length, it gives the slot for the
   * next key.
   */
  private int cheatIndex;
  /**
   * Set when the cheat menu's item 2 is on. prepareMenu shows it back at index 2.
   */
  private boolean extraUnlocked;
  /**
   * While true, saveGameData writes nothing, so progress changed by cheats never reaches the
   * record store. Set by the typed code or by the cheat menu.
   */
  private boolean cheatUnlocked;
  /**
   * Decides in isAllowed whether main-screen item 7 is listed. hasBonusImage does the same for
   * item 6.
   */
  private boolean hasPromoImage;
  private boolean hasBonusImage;
  /**
   * Set when the code sequence matches. The next updateScreen call for screen 0 clears it and
   * returns 1.
   */
  private boolean cheatPending;
  private boolean bonusUnlocked;
  /**
   * getCellWidth reports 0 for cell 0 while this is true and 1 otherwise. clearHint resets it.
   */
  private boolean hintVisible;
  public static SpriteAnimation currentDialog;
  public static int frameCounter = 0;

  /**
   * Static request flag. updateScreen checks it right after each game tick on screen 30, clears it
   * and saves progress.
   */
  public static boolean saveRequested;
  /**
   * When set, paintLoading leaves all drawing to gameState.drawProgress and skips the progress
   * bar.
   */
  public static boolean simpleRender;
  /**
   * When true, getItemLabel replaces the label of cellType 3, cell 0 with string 19.
   */
  private boolean isTouchDevice = false;
  
  private int lastKey = -1;
  /**
   * Set when the score screen ends with result 1. While set, entering or leaving screen 26 leaves
   * the current sound alone.
   */
  private boolean fastForward;
  
  
  private GameHost host;
  private GameScene gameState;
  private Image splashImage;
  private Image overlayImage;
  private MenuScreen currentMenu;
  /**
   * Screen last entered through enterScreen. pause and paintLoading check it.
   */
  private int currentScreenId;
  /**
   * Read by updateSoundState to recognise a return from the score screen.
   */
  private int previousScreenId;
  /**
   * Wrapped help text drawn by paintText. Filled by loadHelpText and dropped by freeResource for
   * cell 5.
   */
  private String[] textLines;
  /**
   * Device-supplied menu driver for screens 27, 28, 29, 32 and 33. It also answers several
   * isVisible and isAllowed checks and gives the main-screen title.
   */
  private Screen menuHandler;
  /**
   * Set by refreshCells. The next updateScreen returns 0 at once without stepping any screen.
   */
  private boolean skipNextKey;
  
  /**
   * Small monospace font handed to cell 7 by prepareMenu. runAction sets it to null when sound is
   * switched on or off.
   */
  private ShadowedText infoFont;
  private ShadowedText textRenderer;

  /**
   * Wires the shared text renderers into a new GameScene, then reads device properties and input
   * mode. It restores progress and then the sound level from the record store.
   */
  public GameScreen( GameHost host, ShadowedText gameText, ShadowedText controlsText, ShadowedText scoreText ) {
    // Four key codes that must be typed in a row on screen 0 to unlock cheats.
    cheatCodeSequence = new int[]{ '1', '2', '3', '6' };
    this.host = host;
    gameState = new GameScene( this, gameText, controlsText, scoreText );
    textRenderer = gameText;
    hasPromoImage = Device.getProperty( 6 ) != null;
    hasBonusImage = Device.getProperty( 5 ) != null;
    menuHandler = Device.getScreen();
    // Input mode 4 marks a touch device. updateScreen updates this flag from the menu handler's
    // result.
    isTouchDevice = menuHandler.getInputMode() == 4;
    try {
      // If font creation throws, infoFont stays null. prepareMenu then passes null fonts for cell
      // 7.
      infoFont = new ShadowedText( null, null, Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL ), 0, -1 );
    } catch( Exception e ) {
    }
    // Must follow the GameScene construction, because loading allocates and fills
    // gameState.unlocked. If there is no record, this also writes a fresh default one.
    loadGameData();
    // Cleared so the first updateSoundState call starts the music whatever mode it picks.
    lastSoundMode = -1;
    loadSettings();
  }

  /**
   * Marks that the next update must recheck sound, halts the game when it is paused mid-play, and
   * forgets the playing sound so it restarts on resume.
   */
  public void pause() {
    firstFrame = true;
    // Screen 30 in game state 6 is halted when the game pauses. firstFrame makes the next
    // updateScreen call re-run the sound logic.
    if( currentScreenId == 30 && GameScene.sceneState == 6 ) {
      gameState.halt();
    }
    exitRequested = true;
    lastSoundMode = -1;
  }

  /**
   * Advances the screen whose id arrives in key by timeDelta milliseconds and returns a code. 0
   * means the call was swallowed, 1 means a cheat was entered, -1 means keep going, and -2 or -3
   * mean the screen finished. 4, 6 and 7 come from the game or from resuming it.
   */
  public int updateScreen( int key, int timeDelta ) {
    if( skipNextKey ) {
      skipNextKey = false;
      return 0;
    }

    // Every call except the running game in scene state 6 asks GameMidlet to skip its next screen
    // update.
    if( key != 30 || GameScene.sceneState != 6 ) {
      GameMidlet.skipNextScreenUpdate();
    }
    // Only screen 0 can deliver the cheat result. The flag stays set until screen 0 is updated.
    if( cheatPending && key == 0 ) {
      cheatPending = false;
      return 1;
    }
    if( firstFrame ) {
      firstFrame = false;
      // While idle is true, updateSoundState takes its idle branch, so scene states 5, 6 and 7
      // stop the music. Scene states 5, 6, 7 and 9 then end this first frame with 4 instead of
      // ticking the game.
      if( key == 30 ) {
        gameState.idle = true;
        updateSoundState( key );
        gameState.idle = false;
        if( GameScene.sceneState == 5
            || GameScene.sceneState == 6
            || GameScene.sceneState == 9
            || GameScene.sceneState == 7 )
        {
          return 4;
        }
      } else {
        updateSoundState( key );
      }
    }
    switch( key ) {
      case 22:
      case 23:
      case 35:
        // Countdown shared by the splash and text screens. For example, with 3000 ms and 50 ms
        // frames, timeLeft reaches exactly 0 after 60 calls, and the 61st call drives it to -50
        // and returns -2.
        timeLeft -= timeDelta;
        if( timeLeft < 0 ) {
          return -2;
        }
      break;
      case 29:{
        int result = menuHandler.update( timeDelta );
        if( result != 0 ) {
          // A nonzero result from the menu driver ends the screen, and a result of 4 also records
          // that input came from touch.
          isTouchDevice = result == 4;
          if( key == 29 ) {
            return -3;
          }
          return -2;
        }
      }
      break;

      case 32:
      case 33:
      case 27:
      case 28:
        // This result variable is in scope for the later cases, which assign it before use. Any
        // nonzero result from the menu driver ends these four screens with -2.
        int result = menuHandler.update( timeDelta );
        if( result != 0 ) {
          isTouchDevice = result == 4;
          if( key == 29 ) {
            return -3;
          }
          return -2;
        }
      break;

      case 25:
        result = SmsSender.update( timeDelta );
        if( result != 0 ) {
          return -3;
        }
      break;

      case 26:
        result = ScoreScreen.update( timeDelta );
        if( result != 0 ) {
          // A score-screen result of 1 turns on fastForward, so the next screen change keeps the
          // current sound.
          fastForward = ( result == 1 );
          return -3;
        }
      break;

      case 30:
        int action = 0;
        action = gameState.tick( timeDelta );
        // The save runs after tick so it records any progress made during this tick.
        if( saveRequested ) {
          saveRequested = false;
          saveGameData();
        }
        if( action == 1 ) {
          return 4;
        }
        if( action == 2 ) {
          if( !cheatUnlocked ) {
          }
          return 6;
        }
        if( action == 3 ) {
          return 7;
        }
      break;
    }
    // Every case that doesn't return falls through to -1.
    return -1;
  }

  /**
   * Fills the screen white and draws the wrapped help lines as one block centred on both axes. The
   * shift binds after the subtraction, so the top is (height - lines * lineHeight) / 2. For
   * example, with height 320, 4 lines and lineHeight 20, the top is 120 and the lines land at 120,
   * 141, 162 and 183, one pixel of gap each.
   */
  private void paintText( Graphics g ) {
    g.setColor( 0xffffff );
    g.fillRect( 0, 0, Device.getScreenWidth(), Device.getScreenHeight() );
    int textHeight = textRenderer.lineHeight();
    for( int i = 0; i < textLines.length; i++ ) {
      textRenderer.drawText( g, textLines[ i ],
                          Device.getScreenWidth() >> 1,
                          ( Device.getScreenHeight() - textLines.length * textHeight >> 1 ) + i * ( textHeight + 1 ),
                          Graphics.TOP | Graphics.HCENTER );
    }
  }
  
  /**
   * Draws the screen whose id is in key, using the same id-to-worker split as updateScreen.
   */
  public void paintScreen( int key, Graphics g ) {
    switch( key ) {
      case 22:
        g.setColor( 0xffffff );
        g.fillRect( 0, 0, Device.getScreenWidth(), Device.getScreenHeight() );
        // splashImage comes from loadResource for cell 5, row 0.
        g.drawImage( splashImage, Device.getScreenWidth() >> 1, Device.getScreenHeight() >> 1, Graphics.VCENTER | Graphics.HCENTER );
      break;

      case 23:
        paintText( g );
      break;

      case 35:
        g.setColor( 0xffffff );
        g.fillRect( 0, 0, Device.getScreenWidth(), Device.getScreenHeight() );
        if( overlayImage != null ) {
          g.drawImage( overlayImage, Device.getScreenWidth() >> 1, Device.getScreenHeight() >> 1, Graphics.VCENTER | Graphics.HCENTER );
        }
      break;
      case 29:
      case 32:
      case 33:
      case 27:
      case 28:
        clearScreen( g, key );
        menuHandler.paint( g );
      break;

      case 25:
        clearScreen( g, key );
        SmsSender.paint( g );
      break;

      case 26:
        clearScreen( g, key );
        ScoreScreen.paint( g );
      break;

      case 30:
        gameState.paint( g );
      break;
    }
  }
  
  /**
   * Sets up a newly entered screen, then records the previous and current screen and updates the
   * sound. previousScreenId has to be assigned before updateSoundState, which reads it.
   */
  public void enterScreen( int prevScreenId, int screenId, MenuScreen screen ) {
    switch( screenId ) {
      case 0:
        // Leaving screen 4 for the main screen stores the sound level.
        if( prevScreenId == 4 ) {
          saveSettings();
        }
        MenuScreen.resetAnimation();
        MenuScreen.setBusy( true );
        String title = Device.loadString( 60 );
        screen.setTitle( title, (Image)null, Graphics.VCENTER | Graphics.HCENTER );
        screen.setSize( Device.getScreenWidth(), Device.getScreenHeight() );
      break;

      case 10: {
        SpriteAnimation img = new SpriteAnimation( ImageLoader.loadFrameSets( new int[] { -1, -1 } ), false );
        // Goes through isAllowed(10, 4), which lets this item in only when GameScene.gameMode is
        // 0.
        addItem( 10,
                     screen,
                     4,
                     0,
                     Device.loadString( 71 ),
                     img,
                     null,
                     12 );
        setMenuBounds( 10, screen );
      }
      break;

      case 35:
        // Screens 35 and 23 get a 5000 ms budget on entry. Screen 22 keeps whatever timeLeft
        // holds.
        timeLeft = 5000;
      break;

      case 23:
        timeLeft = 5000;
      break;

      case 30:
        gameState.refresh();
      break;

      case 36:
      case 37:
      case 38:
        Device.releaseAllKeys( 0 );
        // Screen 36 shows the OK command; screens 37 and 38 show BACK.
        Device.setSoftKey( screenId == 36 ? GameHost.OK : GameHost.BACK, 0 );
      break;
    }
    previousScreenId = prevScreenId;
    // Coming back from the score screen with fastForward set records the screen but skips
    // updateSoundState, so the music is untouched.
    if( fastForward && prevScreenId == 26 ) {
      currentMenu = screen;
      currentScreenId = screenId;
      previousScreenId = prevScreenId;
      return;
    }
    updateSoundState( screenId );
    currentMenu = screen;
    currentScreenId = screenId;
  }

  private void clearHint() {
	hintVisible = false;
  }

  /**
   * Routes a key or touch event on a cell to the worker for the screen, and on screen 0 feeds the
   * cheat-code buffer.
   */
  public void handleKey( int screenId, int cellId, int cellEventType ) {
    int key = Device.mapKeyCode( cellId );
    // Treats as back either a key event (type 0) whose mapped code is 53 or an event of type 3 on
    // a cell whose slot value is 0.
    boolean backKey = ( cellEventType == 0 && key == 53 ) ||
        ( cellEventType == 3 && Device.getSlotValue( cellId ) == 0 );
    switch( screenId ) {
      case 22:
      case 23:
      case 35:
        if( backKey ) {
          // Skips the countdown. The next updateScreen with a positive timeDelta takes timeLeft
          // below zero and returns -2.
          timeLeft = 0;
        }
      break;

      case 32:
      case 33:
      case 29:
      case 27:
      case 28:
        menuHandler.handleKey( cellId, cellEventType );
      break;

      case 25:
        SmsSender.handleKey( cellId, cellEventType );
      break;

      case 26:
        ScoreScreen.handleKey( cellId, cellEventType );
      break;

      case 30:
        gameState.onKey( cellId, cellEventType );
      break;

      case 0:
        // typing the code sequence on the main screen unlocks the cheats
        if( cellEventType == 0 && Device.getProperty( 16 ) != null ) {
          if( cheatHistory == null ) {
            cheatHistory = new int[ cheatCodeSequence.length ];
          }
          // Overwrites the oldest key, so the buffer always holds the last four keys.
          cheatHistory[ cheatIndex % cheatCodeSequence.length ] = key;
          boolean mismatch = false;
          // Reads the buffer from the oldest slot, (cheatIndex + 1) mod 4, round to the newest,
          // cheatIndex mod 4. For example, typing '1', '2', '3', '6' as cheatIndex goes from 0 to
          // 3 fills slots 0 to 3. At cheatIndex 3 the check reads slots 0, 1, 2 and 3 in order and
          // finds the whole sequence.
          for( int i = 0; i < cheatCodeSequence.length && !mismatch; i++ ) {
            if( cheatHistory[ ( cheatIndex + i  + 1 ) % cheatCodeSequence.length ] != cheatCodeSequence[ i ] ) {
              mismatch = true;
            }
          }
          if( !mismatch ) {
            cheatUnlocked = true;
            cheatPending = true;
          }
          // Incremented after the check, so the slot being checked last is the one just written.
          cheatIndex++;
        }
      break;
    }
  }

  /**
   * Answers visibility queries by id. Ids 40, 43 and 44 ask the menu driver about states 2, 3 and
   * 5.
   */
  public boolean isVisible( int id ) {
    switch( id ) {
      case 39:
        return false;

      case 40:
        return menuHandler.selectState( 2 );

      case 41:
        return true;

      case 42:
        return false;

      case 43:
        return menuHandler.selectState( 3 );

      case 44:
        return menuHandler.selectState( 5 );

      case 45:
        // Answering for id 45 also clears GameScene.allDone as a side effect.
        GameScene.allDone = false; return false;

      case 46:
        return GameScene.gameMode == 1;

      default:
        return false;
    }
  }

  /**
   * Paints the page background, then the menu. For cell 0, a non-null overlay is drawn in place of
   * the menu.
   */
  public void paintMenu( int cellId, Graphics g, MenuScreen screen ) {
    if( isTextType( screen ) ) {
      g.setColor( 0xffffff );
      g.fillRect( 0, 0, Device.getScreenWidth(), Device.getScreenHeight() );
    } else {
      clearScreen( g, cellId );
    }
    if( cellId == 0 && overlay != null ) {
      overlay.paint( g );
    } else {
      screen.paint( g );
    }
  }
  
  /**
   * Fills the whole screen white. The screen id does not change the result.
   */
  private void clearScreen( Graphics g, int screenId ) {
    g.setColor( 0xffffff );
    g.fillRect( 0, 0, Device.getScreenWidth(), Device.getScreenHeight() );
  }


  /**
   * Runs the action bound to a selected menu cell.
   */
  public void runAction( int screenId, int cell ) {
    switch( cell ) {
      case 2:
        // Tutorial mode 0 is chosen when the third entry (index 2) is selected and the tutorial
        // has not been skipped. Every other choice plays mode 1.
        if( currentMenu.getSelectedIndex() == 2 && !GameScene.skipTutorial ) {
          GameScene.gameMode = 0;
        } else {
          GameScene.gameMode = 1;
        }
        gameState.retry();
      break;

      case 20:
        // Dropping infoFont means prepareMenu hands null fonts to cell 7 from then on.
        setSoundEnabled( false );
        infoFont = null;
      break;

      case 19:
        setSoundEnabled( true );
        infoFont = null;
      break;

      case 17:
        resetGameData( true );
      break;

      case 3:
        GameMidlet.getInstance().finished = true;
      break;

      case 14:
      case 10:
        // Cell 14 reads its level from item 1 and cell 10 reads it from item 2. The chosen level
        // is applied at once and previewed with sound 65560.
        int direction = ( cell == 14 ? 1 : 2 );
        Device.setSoundLevel( currentMenu.getItemValue( direction ) );
        Device.playSound( 65560, 1 );
      break;

      case 8:
        gameState.start();
      break;

      case 12:
        gameState.resume();
      break;

      case 22:
        // Rebuilds cheat state from the cheat menu. Item 0 sets fast mode, item 1 only marks
        // cheats as used, and item 2 unlocks every level and the final stage. Any of them leaves
        // cheatUnlocked true, which stops saveGameData from writing.
        cheatUnlocked = false;
        int cheatCheck = currentMenu.getItemValue( 0 );
        gameState.fastMode = cheatUnlocked = ( cheatCheck == 1 );
        cheatCheck = currentMenu.getItemValue( 1 );
        if( cheatCheck == 1 ) {
          cheatUnlocked = true;
        }
        cheatCheck = currentMenu.getItemValue( 2 );
        if( cheatCheck == 1 ) {
          for( int i = 0; i < GameScene.MAX_LEVELS; i++ ) {
            gameState.unlocked[ i ] = true;
          }
          gameState.finalStage = true;
          cheatUnlocked = true;
          extraUnlocked = true;
        }
        if( cheatUnlocked ) {
          gameState.markDirty();
        }
      break;

      case 23:
        // Switches item 2 on if it is off, but never switches it off. Case 24 does the same for
        // item 3.
        int value = currentMenu.getItemValue( 2 );
        if( value == 0 ) {
          currentMenu.setItemValue( 2, 1 );
        }
      break;

      case 24:
        value = currentMenu.getItemValue( 3 );
        if( value == 0 ) {
          currentMenu.setItemValue( 3, 1 );
        }
      break;

      case 25:
        value = currentMenu.getItemValue( 4 );
        if( value == 0 ) {
        }
      break;
    }
  }

  /**
   * Chooses the label text for a menu item. Touch devices get string 19 for cellType 3, cell 0.
   * For cellType 0, cell 0 shows the menu driver's title and cells 4 and 10 show no label.
   * Everything else is Device.loadString(value).
   */
  public String getItemLabel( int cellType, int value, int cellId ) {
    if( cellType == 3 ) {
      if( cellId == 0 && isTouchDevice ) {
        value = 19;
      }
    } else if( cellType == 0 ) {
      if( cellId == 0 ) {
        return menuHandler.getTitle();
      }
      if( cellId == 10 ) {
        return null;
      }
      if( cellId == 4 ) {
        return null;
      }
    }
    return Device.loadString( value );
  }

  /**
   * Fills a menu before it shows. cellType 1 sets fonts for cell 7, and cellType 2 loads the
   * current values into the items.
   */
  public void prepareMenu( int cellId, MenuScreen screen, int cellType ) {
    if( cellType == 0 ) {
    } else if( cellType == 1 ) {
      switch( cellId ) {
        case 7:
          screen.applyFonts( null, infoFont, infoFont );
          break;
      }
    } else if( cellType == 2 ) {
      // The sound level is stored at item 2 for cell 10 and at item 1 for cell 4, matching the
      // items runAction reads for cells 10 and 14.
      int soundLevel = Device.getSoundLevel();
      switch( cellId ) {
        case 10:
          screen.setItemValue( 2, soundLevel );
        break;
        case 4:
          screen.setItemValue( 1, soundLevel );
        break;
        case 20:
          // Fills the cheat menu with the current state at indices 0, 2 and 3, the indices read
          // back in runAction case 22.
          screen.setItemValue( 0, gameState.fastMode ? 1 : 0 );
          screen.setItemValue( 2, extraUnlocked ? 1 : 0 );
          screen.setItemValue( 3, bonusUnlocked ? 1 : 0 );
        break;
      }
    }
  }
  
  public boolean isCellActive( int cellId ) {
    switch( cellId ) {
      case 8:
      case 9:
        return false;
    }
    return true;
  }

  /**
   * Only cellType 0 with value 1 counts as a hit.
   */
  public boolean isCellHit( int cellType, int value ) {
    if( cellType == 0 ) {
      return value == 1;
    }
    return false;
  }

  /**
   * Cell 2 reports the slot that loadResource last stored for it.
   */
  public int getCellWidth( int cellId ) {
    switch( cellId ) {
      case 5:
        return 3;
      case 2:
        return gameState.slot;
      case 0:
        return hintVisible ? 0 : 1;
    }
    return 0;
  }
  
  /**
   * Loads what a cell needs for one row. For cell 5, row 0 loads the splash and then falls through
   * to the overlay image, row 1 loads only the help text, and other rows load only the overlay.
   * freeResource for cell 5 drops all three.
   */
  public void loadResource( int cellId, int cellRow ) {
    GameMidlet.skipNextIdleCheck();
    switch( cellId ) {
      case 0:
        if( !hintVisible ) {
        }
      break;
      case 2:
        gameState.slot = cellRow;
      break;
      case 5:
        if( cellRow == 0 ) {
          splashImage = ImageLoader.loadImage( 65566, 0, 65536 );
        }
        if( cellRow == 1 ) {
          loadHelpText();
          break;
        }
        overlayImage = Device.loadImage( 65554 );
      break;
    }
  }

  /**
   * Releases what loadResource set up. Cell 5 drops both images and the help text, and cell 0
   * hides the hint.
   */
  public void freeResource( int key, int cellId ) {
    switch( key ) {
      case 0:
        clearHint();
      break;

      case 5:
        splashImage = null;
        overlayImage = null;
        textLines = null;
      break;
    }
  }

  public int getCellHeight( int cell ) {
    switch( cell ) {
      case 36:
      case 37:
        return 2;
      case 38:
        return 35;
      case 16:
      case 24:
      case 25:
      case 26:
      case 27:
      case 29:
      case 31:
        return 1;
    }
    return 0;
  }

  public int getCellX( int cellId ) {
    switch( cellId ) {
      case 7: return 75;
    }
    return 0;
  }

  /**
   * Enabling stops the current sound and clears lastSoundMode, so the next updateSoundState starts
   * its mode from scratch.
   */
  public void setEnabled( int cellId, boolean enabled ) {
    if( enabled ) {
      Device.closeCurrent();
      lastSoundMode = -1;
    }
  }
  
  /**
   * Readies a worker before its screen shows. Screen 29 selects driver state 4 before opening, and
   * screen 25 fills string 48 with the text "0".
   */
  public void prepareScreen( int key, int cellId ) {
    GameMidlet.skipNextIdleCheck();
    switch( key ) {
      case 29:
        menuHandler.selectState( 4 );
        menuHandler.open();
      break;
      case 27:
        menuHandler.open();
      break;
      
      case 25:
        String s = null;
        s = String.valueOf( 0 );
        SmsSender.setMessage( Device.formatMessage( Device.loadString( 48 ), new String[] { s } ) );
      break;
      case 26:
        ScoreScreen.prepare();
      break;
    }
  }
  
  private void loadHelpText() {
    GameMidlet.skipNextIdleCheck();
    // Wraps string 60 to the screen width minus 8 pixels.
    textLines = Draw.wrapText( Device.loadString( 60 ), textRenderer, Device.getScreenWidth() - 8 );
  }

  public void scrollCell( int key, int dir ) {
  }
  
  /**
   * Switching on restores level 3 only when the level is 0, so a level the user set is kept.
   * Switching off stores 0.
   */
  private void setSoundEnabled( boolean enabled ) {
    int vol = Device.getSoundLevel();
    if( enabled ) {
      if( vol == 0 ) {
        vol = 3;
      }
    } else {
      vol = 0;
    }
    Device.setSoundLevel( vol );
  }

  /**
   * Picks the background sound for a screen: 65559, 65561, or -1 for silence. Silence calls
   * Device.closeCurrent on every call, while a sound is started only when it differs from
   * lastSoundMode, so staying on one screen doesn't restart the music.
   */
  public void updateSoundState( int screenId ) {
    // Same fastForward rule as in enterScreen, so the score screen keeps the music from before it.
    if( fastForward && ( screenId == 26 || previousScreenId == 26 ) ) {
      return;
    }
    int mode = -1;
    boolean ignore = false;
    switch( screenId ) {
      case 21:
      case 23:
      case 3:
      case 2:
      case 1:
      case 0:
      case 18:
      case 17:
      case 16:
      case 15:
      case 14:
      case 13:
      case 6:
      case 5:
      case 24:
      case 36:
      case 37:
      case 38:
        mode = 65559;
      break;
      case 26:
      case 25:
      case 22:
      case 35:
      case 12:
      case 11:
      case 10:
      case 9:
      case 8:
      case 7:
      case 4:
      case 34:
      case 32:
      case 33:
      case 31:
      case 29:
      case 28:
      case 27:
        mode = -1;
      break;
      case 30:
        // On the game screen, being idle in scene state 5, 6 or 7 means silence. Otherwise states
        // 1 to 4 play 65559, or 65561 when state is 3 and the multiplier is 9. States 5 and up
        // play 65561, except 8 and 10. State 0 or below, 8 and 10 are silent.
        if( !gameState.idle || ( GameScene.sceneState != 6
            && GameScene.sceneState != 5
            && GameScene.sceneState != 7 ) )
        {
          if( GameScene.sceneState > 0 && GameScene.sceneState != 8 && GameScene.sceneState != 10 ) {
            if( GameScene.sceneState < 5 ) {
              if( GameScene.sceneState == 3 && gameState.multiplier == 9 ) {
                mode = 65561;
              } else {
                mode = 65559;
              }
            } else if( GameScene.sceneState >= 5 ) {
              mode = 65561;
            } else {
              mode = -1;
            }
          } else {
            mode = -1;
          }
        } else {
          mode = -1;
        }
      break;
    }
    
    if( mode == -1 ) {
      Device.closeCurrent();
    } else if( mode != lastSoundMode ) {
      Device.playSound( mode, -1 );
    }
    
    if( ignore ) {
      lastSoundMode = -1;
    } else {
      lastSoundMode = mode;
    }
  }
  
  /**
   * Writes a three-byte settings record in which only byte 1, the sound level, is filled.
   * loadSettings reads that same byte back.
   */
  private void saveSettings() {
    GameMidlet.skipNextIdleCheck();
    byte[] data = new byte[ 3 ];
    data[ 1 ] = ( byte )Device.getSoundLevel();
    Device.saveRecordWithPriority( "settings", data, 1 );
  }

  private void loadSettings() {
    GameMidlet.skipNextIdleCheck();
    byte[] data = Device.readRecord( "settings" );
    // With no stored record, the current sound level is left as it is.
    if( data != null ) {
      Device.setSoundLevel( data[ 1 ] );
    }
  }

  /**
   * Serialises progress into the gamedata record, or writes nothing while cheats are unlocked. If
   * the stream throws, nothing is stored.
   */
  private void saveGameData() {
    GameMidlet.skipNextIdleCheck();
    if( !cheatUnlocked ) {
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream( os );
      try {
        // Field order here must match loadGameData exactly. It writes MAX_LEVELS booleans, three
        // values, the score, all scores, all ratings and then two flags.
        for( int i = 0; i < GameScene.MAX_LEVELS; i++ ) {
          dos.writeBoolean( gameState.unlocked[ i ] );
        }
        dos.writeInt( GameScene.bonusCount );
        dos.writeInt( GameScene.level );
        dos.writeBoolean( GameScene.bonusSeen );
        dos.writeInt( GameScene.pendingScore );
        for( int i = 0; i < GameScene.bestScores.length; i++ ) {
          dos.writeInt( GameScene.bestScores[ i ] );
        }
        for( int i = 0; i < GameScene.levelStars.length; i++ ) {
          dos.writeByte( GameScene.levelStars[ i ] );
        }
        dos.writeBoolean( GameScene.skipTutorial );
        dos.writeBoolean( gameState.finalStage );
        dos.close();
        Device.saveRecord( "gamedata", os.toByteArray() );
      } catch( IOException ignored ) {
      }
    }
  }

  /**
   * Restores progress from the gamedata record. The arrays are allocated first, so they exist even
   * when the record is missing or short.
   */
  private void loadGameData() {
    GameMidlet.skipNextIdleCheck();
    byte[] data = Device.readRecord( "gamedata" );
    gameState.unlocked = new boolean[ GameScene.MAX_LEVELS ];
    GameScene.bestScores = new int[ GameScene.MAX_LEVELS ];
    GameScene.levelStars = new byte[ GameScene.MAX_LEVELS ];
    // A missing record resets progress, which also writes a fresh default record.
    if( data != null ) {
      try {
        ByteArrayInputStream is = new ByteArrayInputStream( data );
        DataInputStream dis = new DataInputStream( is );
        for( int i = 0; i < GameScene.MAX_LEVELS; i++ ) {
          gameState.unlocked[ i ] = dis.readBoolean();
        }
        GameScene.bonusCount = dis.readInt();
        GameScene.level = dis.readInt();
        GameScene.bonusSeen = dis.readBoolean();
        GameScene.pendingScore = dis.readInt();
        for( int i = 0; i < GameScene.bestScores.length; i++ ) {
          GameScene.bestScores[ i ] = dis.readInt();
        }
        // Bounded by bestScores.length. Both arrays are allocated with MAX_LEVELS above, so the
        // lengths match.
        for( int i = 0; i < GameScene.bestScores.length; i++ ) {
          GameScene.levelStars[ i ] = dis.readByte();
        }
        GameScene.skipTutorial = dis.readBoolean();
        gameState.finalStage = dis.readBoolean();
        // The saved bonusCount is replaced by the index before the last step from an unlocked
        // level to a locked one. For example, with five levels and unlocked T, T, T, F, F, the
        // step at i = 3 gives 2.
        for( int i = 1; i < GameScene.MAX_LEVELS; i++ ) {
          if( gameState.unlocked[ i - 1 ] && !gameState.unlocked[ i ] ) {
            GameScene.bonusCount = i - 1;
          }
        }
        int nLevelsCompleted = 0;
        for( int i = 0; i < GameScene.MAX_LEVELS; i++ ) {
          if( gameState.unlocked[ i ] ) {
            nLevelsCompleted++;
          }
        }
        // When every level is unlocked there is no such step, and the count goes back to 0.
        if( nLevelsCompleted == GameScene.MAX_LEVELS ) {
          GameScene.bonusCount = 0;
        }
        // The stored level is overridden too, so play resumes at the recomputed count.
        GameScene.level = GameScene.bonusCount;
      } catch( IOException e ) {
      }
    } else {
      resetGameData( false );
    }
  }

  /**
   * Puts progress back to a new game with only level 0 open and the tutorial marked as skipped,
   * then saves it. The save is skipped while cheats are unlocked.
   */
  private void resetGameData( boolean invalidate ) {
    gameState.unlocked[ 0 ] = true;
    for( int i = 1; i < GameScene.MAX_LEVELS; i++ ) {
      gameState.unlocked[ i ] = false;
    }
    GameScene.bonusCount = 0;
    GameScene.level = 0;
    GameScene.bonusSeen = false;
    GameScene.pendingScore = 0;
    for( int i = 0; i < GameScene.levelStars.length; i++ ) {
      GameScene.levelStars[ i ] = 0;
    }
    for( int i = 0; i < GameScene.bestScores.length; i++ ) {
      GameScene.bestScores[ i ] = 0;
    }
    GameScene.skipTutorial = true;
    gameState.finalStage = false;
    gameState.multiplier = -1;
    saveGameData();
  }

  public void refreshCells() {
    skipNextKey = true;
  }

  /**
   * Styles 4 and 5 mark text pages, which get centred bounds and a plain white background.
   */
  private boolean isTextType( Draw cell ) {
    return cell.getStyle() == 4 || cell.getStyle() == 5;
  }
  
 /**
  * Decides whether a menu item may be added, by screen and item value. Any pair not listed here is
  * allowed.
  */
 private boolean isAllowed( int screenId, int value ) {
   switch( screenId ) {
    case 2:
      if( value == 4 ) {
        return false;
      }
      if( value == 3 ) {
        return false;
      }
    break;
   
    case 0:
      if( value == 1 ) {
        return false;
      }
      if( value == 2 ) {
        return true;
      }
      if( value == 3 ) {
        return !GameScene.skipTutorial;
      }
      if( value == 7 ) {
        return hasPromoImage;
      }
      if( value == 6 ) {
        return hasBonusImage;
      }
      if( value == 4 ) {
        return false;
      }
      if( value == 0 ) {
        return menuHandler.getTitle() != null;
      }
      if( value == 10 ) {
        return false;
      }
    break;

    case 15:
      if( value == 3 ) {
        return !GameScene.skipTutorial;
      }
      if( value == 2 ) {
        if( gameState.finalStage ) { }
        return false;
      }
      if( value == 7 ) {
        return false;
      }
      if( value == 5 ) {
        return false;
      }
      if( value == 1 ) {
        return false;
      }
      if( value == 6 ) {
        return false;
      }
      if( value == 4 ) {
        return false;
      }
    break;
    
    case 10:
      if( value == 1 ) {
        return false;
      }
      if( value == 2 ) {
        return true;
      }
      if( value == 3 ) {
        return false;
      }
      if( value == 4 ) {
        return GameScene.gameMode == 0;
      }
    break;
    
    case 4:
      if( value == 0 ) {
        return false;
      }
      if( value == 1 ) {
        return true;
      }
      if( value == 2 ) {
        return false;
      }
      if( value == 3 ) {
        return false;
      }
      if( value == 5 ) {
        return false;
      }
    break;
    
    case 20:
      if( value == 4 ) {
        return false;
      }
    break;
   }
   return true;
  }

  public void drawSpriteAt( int cellId, Draw cell, int x, int y, int anchor ) {
  }

  public void setMenuTitle( int cellId, Draw cell, String text, Image menuImage, int labelAnchor ) {
    // An image title wins, and the text is passed only when there is no image.
    String label = menuImage == null ? text : null;
    cell.setTitle( label, menuImage, labelAnchor );
  }

  public void drawCellBox( int cellId, Draw cell, int index, int horizType ) {
  }

  /**
   * Items are added only when isAllowed accepts their screen and value. addChoice and addSlider
   * filter the same way, while addTwoLineItem does not.
   */
  public void addItem( int cellId, Draw cell, int horizontalType, int verticalType, String text, SpriteAnimation image, Image[] digits, int anchor ) {
    if( isAllowed( cellId, horizontalType ) ) {
      cell.addItem( horizontalType, verticalType, text, digits, anchor );
    }
  }

  public void addChoice( int cellId, Draw cell, int align, String visibleText, SpriteAnimation columnDivider, Image[] backgroundImage, String[] texts, SpriteAnimation image, Image[] borderImage, int cellIndex ) {
    if( isAllowed( cellId, align ) ) {
      cell.setChoiceItem( align, visibleText, backgroundImage, texts, borderImage, cellIndex );
    }
  }

  public void addSlider( int cellId, Draw cell, int align, String text, SpriteAnimation image, Image[] backgroundImage, int titleWidth, int importantBorderWidth, int prioritizedContentWidth ) {
    if( isAllowed( cellId, align ) ) {
      cell.setSliderItem( align, text, backgroundImage, titleWidth, importantBorderWidth, prioritizedContentWidth );
    }
  }

  public void addTwoLineItem( int cellId, Draw cell, int align, int priority, String visibleText, String text, SpriteAnimation columnDivider, Image[] backgroundImage, int keyWidth, int indent ) {
    cell.setItem( align, priority, visibleText, text, backgroundImage, keyWidth, indent );
  }

  public void setMenuStyle( int cellId, Draw cell, int border ) {
    cell.setStyle( border );
  }

  public void setMenuBounds( int cellId, Draw cell ) {
    int x = 0;
    int y = 0;
    int w = Device.getScreenWidth();
    int h = Device.getScreenHeight();
    if( isTextType( cell ) ) {
      w = Device.getScreenWidth();
      h = Device.getScreenHeight() - Device.getLineHeight();

      int dw = cell.getPreferredWidth( w );
      int dh = cell.getPreferredHeight( dw, h );
      x = w - dw >> 1;
      y = h - dh >> 1;
      w = dw;
      h = dh;
    }
    cell.setBounds( x, y, w, h );
  }

  public boolean isCellLocked( int cellId ) {
    switch( cellId ) {
      case 7:
      case 8:
      case 22:
      case 23:
      case 35:
        return false;
    }
    return true;
  }

  /**
   * Draws the loading screen with progress clamped to 0 to 100. The bar is half the screen wide,
   * max(height / 64, 8) high and centred, with a 2-pixel inset fill. For example, on 240 x 320 the
   * frame is 120 x 8 at (60, 156), and progress 50 fills (120 - 4) * 50 / 100 = 58 pixels.
   */
  public void paintLoading( Graphics g, int progress ) {
    if( progress > 100 ) {
      progress = 100;
    } else if( progress < 0 ) {
      progress = 0;
    }
    if( simpleRender ) {
      gameState.drawProgress( g, -1 );
    } else {
      int winWidth = Device.getScreenWidth();
      int winHeight = Device.getScreenHeight();

      g.setColor( 0xffffff );
      g.fillRect( 0, 0, winWidth, winHeight );
      
      if( currentDialog != null && currentScreenId != 7 && currentScreenId != 8 ) {
      }

      int w = winWidth >> 1;
      int h = Math.max( winHeight >> 6, 8 );
      int x = winWidth - w >> 1;
      int y = winHeight - h >> 1;
      int w2 = w - 2 - 2;
      int hw2 = w2 * progress / 100;
      g.setColor(0);
      g.drawRect( x, y, w - 1, h - 1 );
      g.setColor(0xc2961);
      g.fillRect( x + 2, y + 2, hw2, h - 2 - 2 );
    }
  }
}
