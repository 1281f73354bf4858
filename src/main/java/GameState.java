/*
 * Runs the game from one full-screen canvas. update() is the frame loop: it latches input, builds
 * scenes queued by requestScene or transitionTo, calls the current scene, then repaints at a fixed
 * frame delay. paint() draws the scene, the widget buttons and a transition overlay that first
 * covers the screen and then reveals it. Key and pointer callbacks set bits that latchInput copies
 * once per frame for justPressed and isHeld. Two save slots are written field by field to record
 * storage, a second thread animates the loading bar toward the target in GameUtil.loadTarget, and a
 * static state machine (updateState/drawScreen) drives the menu, text pages, SMS purchase rows and
 * payment page.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static. The constructor only stores the instance so that static helpers can repaint
 * it and hand it to the loading thread as its Runnable.
 */
public final class GameState extends FullCanvas implements Scene ,Runnable{
	public static  int originX;
	public static  int originY;
	public static DataInputStream inputStream;
	public static ImageList smsImages;
	/**
	 * Only ever raised, never lowered, by sizeChanged, which takes the larger of the old and new
	 * size.
	 */
	public static  int screenWidth;
	public static  int screenHeight;
	/**
	 * drawNotice draws nothing unless this is set.
	 */
	public static boolean gameMode;
	
	/**
	 * Target milliseconds per frame, shared by the update loop and the loading thread; every scene
	 * switch resets it to 60.
	 */
	public static int frameDelay =60;
	/**
	 * Checked at the top of each loop pass; update then releases sound and returns.
	 */
	public static boolean quitRequested = false;
	public static boolean paused = false;
	/**
	 * Reallocated with 62 empty slots each time loadAssets runs.
	 */
	public static Image[][] imageBank;
	
	// number of ints, shorts, bytes and strings stored in each save slot
	public static final byte[] intCounts = {8, 13};
	/**
	 * Both counts are zero, so no shorts are written to or read from either slot.
	 */
	public static final byte[] shortCounts = new byte[2];
	public static final byte[] byteCounts = {4,0};
	public static final byte[] stringCounts = {1,0};
	/**
	 * One row per save slot, sized from intCounts. loadSlot and saveSlot walk these arrays in the
	 * same order, so changing a count changes the stored record layout.
	 */
	private static int[][] intValues = new int[][] {
        new int[intCounts[0]], new int[intCounts[1]]
	};
	
	public static short[][] shortValues = new short[][]{
		new short[shortCounts[0]], new short[shortCounts[1]]
	};
	private static byte[][]byteValues = new byte[][] {                         
        new byte[byteCounts[0]], new byte[byteCounts[1]]
    };
	
	public static String[][]stringValues = new String[][] {
		new String[stringCounts[0]], new String[stringCounts[1]]
	};
	/**
	 * Live held-key bits: set on press, cleared on release, and copied into keyState once per
	 * frame.
	 */
	private static int liveKeyState = 0;
	/**
	 * Presses collected since the last latch, so a key pressed and released between two frames
	 * still counts as one press.
	 */
	private static int keyDownBits = 0;
	private static int keyUpBits = 0;

	private static boolean pointerDragged = false;
	
	private static int pointerX;
	private static int pointerY;
	/**
	 * Held bits as of the last latch; isHeld reads this value, not the live one.
	 */
	private static int keyState = 0;
	/**
	 * Press bits latched for the current frame; they are cleared before the next latch, so each
	 * press is seen for exactly one frame.
	 */
	public static int frameKeyDown = 0;
	
	/**
	 * Pointer position copied at latch time, used by isPointerInRect.
	 */
	public static int frameTouchX;
	public static int frameTouchY;
	public static GameState instance;
	/**
	 * Null between releasing the old scene and building the new one.
	 */
	private static Scene currentScene = null;
	/**
	 * Scene id to build on the next unfrozen frame, or -1 when none is queued. It starts at 1, so
	 * the first frame builds LogoScene.
	 */
	private static int nextScene = 1;
	/**
	 * Argument for the next scene init, or -1 when none. It starts at 0 (the default value), so
	 * the first scene also gets init().
	 */
	private static int pendingArg;
	/**
	 * Set to -1 on each scene switch, then to pendingArg just before currentScene.init().
	 */
	public static  int sceneId;
	
	/**
	 * True until the first scene other than the logo is built, so the one-time block in loadAssets
	 * runs once.
	 */
	public static boolean initialLoad = true;
	
	/**
	 * Holds the frame start time, then is reused for the frame's elapsed time.
	 */
	public static long frameStartMillis;
	
	/**
	 * Indexed by transitionType. Each value is the number of paint calls one phase lasts when
	 * transitionStep is 1.
	 */
	private static final byte[] transitionDurations = 
    { 8, 10, 10, 8, 8, 16, 16 };
	/**
	 * 0 means no transition, 2 means covering the old screen, 1 means revealing the new one.
	 */
	public static int transitionPhase=0;
	/**
	 * Selects one of the seven overlay styles (0 to 6) in paint. -1 disables transitions, and any
	 * other value ends the transition at the first paint.
	 */
	public static int transitionType=3;
	
	/**
	 * Evaluated once at class load from the initial transitionType, so setting transitionType to
	 * -2 later does not turn on random picks.
	 */
	private static boolean randomTransition = transitionType == -2;
	private static byte transitionTotal;
	private static byte transitionElapsed;
	public static byte transitionStep=1;
	/**
	 * Fill colour for every overlay style; the fade style keeps only its low 24 bits and supplies
	 * its own alpha.
	 */
	public static int transitionColor=-16777216; 
		
	/**
	 * While true, paint shows only the loading bar and update freezes scene logic and input.
	 */
	static boolean loading = false;
	/**
	 * Percentage drawn by the bar. run() eases it toward GameUtil.loadTarget, and paint ends loading
	 * once it reaches 100.
	 */
	private static int loadProgress=0;
	
	// menu item that opens each group as a submenu, -1 for none
	private static byte slotTargets[] ={ -1, 7, -1 };
	/**
	 * One item list per group, indexed like slotTargets. Each entry is both the menu image index
	 * drawn for the item and the action code handled by handleMenuAction. A group stays null when
	 * setupSlots does not fill it.
	 */
	public static byte[][] slotData;
	/**
	 * Top-level group for the current menu; backing out of this group makes updateState return -2.
	 */
	private static byte stageIndex ;
	public static ImageList menuImages;
    public static ImageList loadingImages;
    public static String helpText;
    
	private static ScrollableText scrollText = null;
	/**
	 * Group and item currently shown; itemIndex is always reduced modulo the group's length after
	 * a move.
	 */
	private static byte groupIndex;
	
	private static byte itemIndex;
	private static byte savedGroup;
	private static byte savedItem;

	private static final byte STATE_MENU_MAIN = 0;
	private static final byte STATE_INFO = 1;
	private static final byte STATE_HELP = 2;
	private static final byte STATE_TASK_DETAIL = 3;
	private static final byte STATE_CATEGORY = 4;
	private static final byte STATE_SMS_CONFIRM = 5;
	static final byte STATE_PAYMENT_SELECT = 6;

	/**
	 * Screen whose input and drawing are active. It changes only when updateState applies
	 * pendingScreen.
	 */
	public static byte screenState = STATE_MENU_MAIN;
	/**
	 * Screen to switch to on the next updateState call, or -1 when none is pending.
	 */
	public static byte pendingScreen = STATE_MENU_MAIN;
		
	/**
	 * Set by volume and byte-1 changes; slot 0 is saved once, when the menu group is left, not on
	 * every change.
	 */
	private static boolean settingsChanged= false;
	/**
	 * Touchable buttons. Their type field marks their role: Widget.TYPE_CONFIRM confirms and
	 * Widget.TYPE_BACK goes back.
	 */
	public static Widget[] widgets = new Widget[0];
	public static boolean drawWidgets= true;
	/**
	 * Centre of the menu item; the arrows and their touch boxes sit arrowHalfWidth to either side
	 * of it.
	 */
	public static int menuX;
	public static int menuY;
	private static int reserved = 0;
	
	private static int colorA = -7680;
	private static int delayA = 9600;
	/**
	 * Recomputed each main-menu frame so the arrows move with the tick; drawScreen and the touch
	 * boxes both use it.
	 */
	private static int arrowHalfWidth;

	/**
	 * SMS row under the cursor, kept in 0..3. The other sms fields are snapshots of save values
	 * taken when that screen is entered.
	 */
	private static int smsSelection;
	private static int smsPoints;
	private static int smsFlagA;
	private static int smsFlagB;
	private static int smsFlagC;
	
	private static int effectOffsetX;
	private static int effectOffsetY;
	/**
	 * Each entry follows the layout described at drawEffects; entries are removed once their frame
	 * count runs out.
	 */
	private static int[][] effects = new int[0][];
	
	/**
	 * Row labels for the SMS screen; the matching entry of menuLabelsAlt replaces a label when
	 * that row's purchase is already recorded.
	 */
	public static final String[] menuLabels = { "等 级 购 买",
												"开 通 奥 义",
												"持 续 恢 复",
												"增 值 回 馈"
												};
	public static final String[] menuLabelsAlt = { "升 级 已 满",
												"服务已购买",
												"服务已购买",
												"服务已购买"
												};
	/**
	 * Passed to platformRequest by menu action 15 and by the payment page; a connection failure is
	 * ignored.
	 */
	public static String upgradeUrl ;
	public static String purchaseUrl ;
	public static ImageList paymentImages;
	/**
	 * False on the payment page's first step and true after the back input moves it to the second
	 * step.
	 */
	public static boolean paymentSecondStep;
	
	
	/**
	 * Fills the drawing area with a bordered panel and a centred notice. The mask -1 tests every
	 * bit, including the touch bit and the sign bit that unmapped keys produce, so any input
	 * leaves the notice.
	 */
	public static final void drawNotice(Graphics g) {
		if (!gameMode) {
			return;
		}
		
		GameUtil.fillColorRect(g,originX, originY, screenWidth, screenHeight, -15584170);
		GameUtil.drawBorder(g,originX, originY, screenWidth, screenHeight, 2, -65536);
		GameUtil.drawText(g,
							"请支持正版游戏",
							-65536,
							-1,
							originX, originY, screenWidth, screenHeight, 
							495, 3);
		
		// any key leaves the notice
		if (justPressed(-1)) {
			// Scene 0 is not one of the ids update can build, so it falls to update's default
			// branch and ends the game.
			transitionTo(0);
		}
	}
	/**
	 * Zeroes every field of one slot, with strings set to empty rather than null so writeUTF can
	 * store them, then applies the slot's non-zero defaults.
	 */
	private static void resetDefaults(int slot){
		int index;
		for(index = 0; index < intCounts[slot]; ++index) {
			intValues[slot][index] = 0;
		}
		
		for(index = 0; index < shortCounts[slot]; ++index){
			shortValues[slot][index] = 0;
		}
		
		for(index = 0; index < byteCounts[slot]; ++index){
			byteValues[slot][index] = 0;
		}
		
		for(index = 0; index < stringCounts[slot]; ++index) {
			stringValues[slot][index] = "";
		}
		
		// Slot 0 starts at volume level 0 with bytes 1 and 3 set to 1. Slot 1 sets ints 0 and 10
		// to -1, and setupSlots reads int 10 as negative to show the shorter main menu; slot 1 is
		// then written at once.
		switch(slot) {
		case 0:
			setSaveByte(0, 0);
			setSaveByte(1, 1);
			setByteValue(0, 3, 1);
			break;
		case 1:
			setSaveGameInt(0, -1);
			setSaveGameInt(10, -1);
			saveSlot(1);
			break;
		}
	}
			
	/**
	 * Returns false when the record is missing or runs out early. In the second case readInt and
	 * the other reads throw EOFException, and fields read before the failure keep their new
	 * values.
	 */
	public static boolean loadSlot(int slot) {
		int slotIdx = slot;
		if (slot == 1) {
			// The record id for slot 1 is offset by save byte 2 of slot 0; with both clamp bounds
			// at 0 the offset adds nothing, so slot 1 uses record 1.
			slot += GameUtil.clamp(getSaveByte(2), 0, 0) ;
		}
		byte[] saveData;
		if ((saveData = GameUtil.loadRecord(slot)) == null){
			return false;
		}
		else{
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(saveData));
			int index;
			try{
				// Arrays are indexed by the unshifted slot number, and only the record id is
				// shifted.
				for(index = 0; index < intCounts[slotIdx]; ++index){
					intValues[slotIdx][index] = input.readInt();
				}
				for(index = 0; index < shortCounts[slotIdx]; ++index){
					shortValues[slotIdx][index] = input.readShort();
				}
				for(index = 0; index < byteCounts[slotIdx]; ++index){
					byteValues[slotIdx][index] = input.readByte();
				}
				for(index = 0; index < stringCounts[slotIdx]; ++index){
					stringValues[slotIdx][index] = input.readUTF();
				}
				input.close();
				return true;
			}
			catch(IOException ex){
				return false;
			}
		}
	}
	
	/**
	 * Serialises ints, then shorts, then bytes, then UTF strings, the exact order loadSlot reads.
	 * If any write throws, nothing is stored.
	 */
	public static void saveSlot(int slot){
		
		int slotIdx = slot;
		if (slot == 1) {
			slot += GameUtil.clamp(getSaveByte(2), 0, 0);
    	}
		byte[] savedData;
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(byteStream);
		int index;
		try{
			for(index = 0; index < intCounts[slotIdx]; ++index){
				output.writeInt(intValues[slotIdx][index]);
			}
			for(index = 0; index < shortCounts[slotIdx]; ++index){
				output.writeShort(shortValues[slotIdx][index]);
			}
			for(index = 0; index < byteCounts[slotIdx]; ++index){
				output.writeByte(byteValues[slotIdx][index]);
			}
			for(index = 0; index < stringCounts[slotIdx]; ++index){
				output.writeUTF(stringValues[slotIdx][index]);
			}
			
			output.close();
			savedData = byteStream.toByteArray();
			byteStream.close();
		}

		catch(IOException ex){
			return;
		}
		// Stored under the shifted record id computed above, matching loadSlot.
		GameUtil.saveRecord(slot, savedData);
		return;
	}
	private static void setByteValue(int slot,int index, int value) {
		byteValues[slot][index] = (byte)value;
	}


	/**
	 * These accessors read and write slot 0 only; the SaveGame pair works on slot 1.
	 */
	public static int getSaveInt(int index) {
		return intValues[0][index];
	}
	public static void setSaveInt(int index, int value) {
		intValues[0][index] = value;
	}

	private static byte getSaveByte(int index) {
		return byteValues[0][index];
	}

	private static void setSaveByte(int index, int value) {
		byteValues[0][index] = (byte) value;
	}

	public static int getSaveGameInt(int index) {
		return intValues[1][index];
	}

	public static void setSaveGameInt(int index,int value) {
		intValues[1][index] = value;
	}
	
	// maps a key code to its input bit
	private static final int keyToMask(int key){
		// Digit key codes 48 to 57 each get their own low bit (48 gives 1, 57 gives 512). Several
		// codes share one bit so that either key works; for example, -5, -20 and 20 all give
		// 262144. Unlisted codes return Integer.MIN_VALUE, the sign bit, so they only match masks
		// that include it, such as -1.
		switch(key){
			case -50:
				return 4194304;
			case -31:
				return 67108864;
			case -30:
			case -9:
				return 33554432;
			case -23:
			case 23:
				return 8388608;
			case -22:
			case -7:
			case 22:
				return 131072;
			case -21:
			case -6:
			case 21:
				return 65536;
			case -20:
			case -5:
			case 20:
				return 262144;
			case -12:
				return 16777216;
			case -11:
				return 1048576;
			case -10:
			case 10:
				return 524288;
			case -8:
				// Combines the 67108864 bit that -31 uses with bit 2097152, so this key matches
				// masks for either bit.
				return 69206016;
			case -4:
			case 5:
				return 32768;
			case -3:
			case 2:
				return 16384;
			case -2:
			case 6:
				return 8192;
			case -1:
			case 1:
				return 4096;
			case 35:
				return 1024;
			case 42:
				return 2048;
			case 48:
				return 1;
			case 49:
				return 2;
			case 50:
				return 4;
			case 51:
				return 8;
			case 52:
				return 16;
			case 53:
				return 32;
			case 54:
				return 64;
			case 55:
				return 128;
			case 56:
				return 256;
			case 57:
				return 512;
			default:
				return Integer.MIN_VALUE;
		}
	}

	/**
	 * Records the press both as an edge for the next frame and as a held key.
	 */
	public final synchronized void keyPressed(int keyCode) { 
		int mask = keyToMask(keyCode);
		keyDownBits |= mask;
		liveKeyState |= mask;
	}
	
	/**
	 * Clears only the held bit. A pending press stays in keyDownBits, so a quick tap is still seen
	 * once.
	 */
	public final synchronized void keyReleased(int keyCode) {
		int mask = keyToMask(keyCode);
		keyUpBits |= mask;
		liveKeyState &= ~mask;
	}

	// touch input uses bit 134217728
	public final synchronized void pointerPressed(int x, int y) { 
		// Touch is treated like one more key, with its own bit, so justPressed(134217728) detects
		// a tap.
		keyDownBits |= 134217728; 
		liveKeyState |= 134217728;
		pointerDragged = false;
		pointerX = x;
		pointerY = y;
	}

	public final synchronized void pointerReleased(int x, int y) {
		 keyUpBits |= 134217728;
		 // -134217729 is the complement of the touch bit, so only that bit is cleared.
		 liveKeyState &= -134217729;
		 pointerDragged = false;
		 pointerX = x;
		 pointerY = y;		
	}

	/**
	 * Dragging moves the pointer position without setting any input bit.
	 */
	public final void pointerDragged(int x, int y) {
		pointerDragged = true;
		pointerX = x;
		pointerY = y;		
	}

	/**
	 * Called once per frame when no transition or load is running. It snapshots edges, held state
	 * and pointer position, then clears the edge accumulators so each press is reported for one
	 * frame only. It holds the canvas's lock, as the callbacks do, so no press falls between the
	 * copy and the clear.
	 */
	private static final void latchInput(){
	  synchronized(instance){
		frameKeyDown = keyDownBits;
		keyState = liveKeyState;
		frameTouchX = pointerX;
		frameTouchY = pointerY;
	    keyDownBits = 0;
        keyUpBits = 0;					
	  }
	}
		
	private static final void clearInput(){
		// Held state is cleared too, so a key still down afterwards reads as not held until it is
		// pressed again.
		keyState = frameKeyDown = keyUpBits = keyDownBits = liveKeyState = 0;
		pointerDragged = false;
	}

	
	/**
	 * True when any bit of the mask was pressed this frame, so a combined mask such as 327712
	 * accepts any of its keys.
	 */
	public static final boolean justPressed(int key){
		return (frameKeyDown & key) != 0;
	}

	public static final boolean isHeld(int key){
		return (keyState & key) != 0;
	}
	/**
	 * Also true on the very frame of a press, before the held state shows up in keyState.
	 */
	public static final boolean isHeldOrPressed(int key) {
		return ((keyState | frameKeyDown) & key) != 0;
	}

	/**
	 * True only on the frame the touch went down, tested against the coordinates latched for that
	 * frame.
	 */
	private static boolean isPointerInRect(int x, int y, int width, int height){
		return justPressed(134217728) && GameUtil.inRect(frameTouchX, frameTouchY, x, y, width, height);
	}
	
	
	/**
	 * Unpausing clears all input, so keys pressed while hidden do not act afterwards.
	 */
	private static void setPaused(boolean pause) {
		 if(paused != pause) {
	            if(!pause) {
	                clearInput();
	            }

	            paused = pause;
	        }
	}
	
	public static final void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }
	
	private static void setClipToScreen(Graphics g){
		g.setClip(0, 0, screenWidth, screenHeight);
	}
	
	public GameState() {
        instance = this;
    }
	
	public final void init() {
	}


	/**
	 * Runs on every scene switch except to the logo, but only the first time (while initialLoad
	 * holds) does it load images, saves and sounds, raising GameUtil.loadTarget step by step for the
	 * loading bar.
	 */
	private static void loadAssets()
    {            
	    imageBank = new Image[62][];
	    if(initialLoad) {
	    	 GameUtil.loadImageBank("/loading.pak");
	  	     loadingImages = new ImageList();

	  		// Three loading images: drawLoadingBar uses 0 as the bar's end cap, 1 as the tiled
	  		// fill and 2 as the centred picture above the bar.
	  		for(int i = 0; i < 3; ++i) {
	  			loadingImages.add(GameUtil.getImage(i));
	  	     }
	  		GameUtil.clearImageBank();
		  	// The loading thread starts before the slow steps below so the bar animates while they
		  	// run.
		  	startLoadingThread();
		  	GameUtil.loadTarget += 2;
		     	    
	        if(!loadSlot(0)){ 
	        	resetDefaults(0);
	        }
	        // Save int 0 goes up by one on every first load and is saved with the rest of slot 0
	        // just below.
	        setSaveInt(0, getSaveInt(0) + 1);
	        
	        // keep the volume level within 0..3
	        int level = 8;
	        // Example: a stored level of 5 gives 13, which is clamped to 11 and stored as 3.
	        level += getSaveByte(0);
	        level = GameUtil.clamp(level, 8, 11);
	        level -= 8;
	        
	        setSaveByte(0, level);
	        
	        saveSlot(0);
	        GameUtil.loadTarget += 2;
	        
	        if(!loadSlot(1)){
	        	 resetDefaults(1);
	        	 saveSlot(1);
	        }
	        
	        GameUtil.loadImageBank("/sound.pak");
	        int i = 0;
	        // Five sound players, each adding 4 to the loading target, 20 in all.
	        for(; i<5; i++) {
	        	GameUtil.loadTarget +=4;
	        	SoundPlayer.loadPlayer(i, -1);
	        }
	        
	        // Level 0..3 maps to 0, 33, 66 or 100 by integer division; for example 2 * 100 / 3 =
	        // 66.
	        SoundPlayer.setVolume(getSaveByte(0) * 100 / 3);
	        GameUtil.clearImageBank();
        }
    }
	
	/**
	 * Takes the maximum, so a smaller reported size never shrinks the drawing area.
	 */
	public final synchronized void sizeChanged(int width, int height) {
		screenWidth = Math.max(screenWidth, width);
		screenHeight = Math.max(screenHeight, height);
	}

	/**
	 * Blocks and runs the game until a quit is requested or any exception escapes the loop.
	 */
	public final void update(){
		Display.getDisplay(GameUtil.midlet).setCurrent(this);
        sizeChanged(getWidth(), getHeight());
      
        try {
            while(true) {
                if(quitRequested) {
                    SoundPlayer.release();
                    return;
                }
            
                frameStartMillis = System.currentTimeMillis();
                // Input is discarded during transitions and loading, so presses made while the
                // screen is covered do nothing later.
                if(transitionPhase != 0 || loading) {
                    clearInput();
                }
                else {
                    latchInput();
                }

                // Scene logic is frozen while covering. The queued scene is built only after paint
                // switches to revealing, so the swap happens behind a fully covered screen.
                if(transitionPhase != 2 && !loading) {
                    if(nextScene >= 0) {
                    	// Every switch drops the menu images, slot groups and widgets left by the
                    	// previous scene.
                    	releaseMenu();
                        currentScene = null;
                        GameUtil.setFontSize(8);
                        frameDelay = 60;
                        // The logo scene skips asset loading so it can show before the slow first
                        // load.
                        if(nextScene != 1) {
                            loadAssets();
                        }

                        sceneId = -1;
                        switch(nextScene) {
                        case 1:
                            currentScene = new LogoScene();
                            break;
                        case 2:
                            currentScene = new CoverScene();
                            break;
                        case 6:
                            currentScene = new BattleScreen();
                            break;
                        case 10:
                            currentScene = new SelectScreen();
                            break;
                        default:
                            // Any id other than 1, 2, 6 and 10, including 0, ends the game; the
                            // covering transition starts and update returns at once.
                            quitRequested = true;
                            startTransition(2);
                            SoundPlayer.release();
                            return;
                        }

                        if(nextScene != 1) {
                            initialLoad = false;
                        }

                        nextScene = -1;
                    }
                    // init runs only when an argument is pending, which lets setPendingArg
                    // re-initialise the current scene without replacing it.
                    if(pendingArg >= 0) {
                        sceneId = pendingArg;
                        pendingArg = -1;
                        currentScene.init();
                    }

                    currentScene.update();
                }
                
                // serviceRepaints waits for paint to finish, so the scene and transition overlay
                // each advance exactly once per loop pass.
                repaint(); 
                serviceRepaints();
                GameUtil.tick++;
                frameStartMillis = System.currentTimeMillis() - frameStartMillis;
                
                // Example: with frameDelay 60 and a 25 ms frame, the thread sleeps 35 ms; a frame
                // of 60 ms or more only yields.
                if(frameStartMillis < frameDelay) {
                    Thread.sleep(frameDelay - frameStartMillis);
                }
                else {
                    Thread.yield();
                }
            }
        }
        catch(Exception ex) {
            return;
        }
    }
	
	
	private static void startTransitionIn() {
		startTransition(2);
	}
	
	
	/**
	 * With transitionType -1 the phase is forced to 0, so a queued scene is built on the next
	 * frame without any overlay.
	 */
	private static final void startTransition(int phase){
		if(transitionType == -1){
			transitionPhase = 0;
		}
		else{
			transitionPhase = phase;
			transitionElapsed = 0;
			if(randomTransition)
				transitionType = GameUtil.randomRange(0, 6);
			// The duration is read after any random pick so it matches the chosen style.
			transitionTotal = transitionDurations[transitionType];			
		}
	}

	/**
	 * Queues the scene with no overlay; update builds it on the next frame that is not covering or
	 * loading.
	 */
	public static final void requestScene(int nextId){
		queueScene(nextId,0);
	}
	
	/**
	 * Queues the scene with argument 0 and starts covering, so the new scene appears after one
	 * full covering phase.
	 */
	public static final void transitionTo(int nextId) {
		transitionToWithArg(nextId, 0);
	}

	private static void queueScene(int nextId, int arg) {
		nextScene = nextId;
		pendingArg = arg;
	}
	
	public static final void transitionToWithArg(int nextId, int arg) {
		queueScene(nextId, arg);
		startTransitionIn();
	}
	
	
	/**
	 * Makes update call currentScene.init() again with this sceneId on the next unfrozen frame.
	 */
	public static final void setPendingArg(int arg){
		pendingArg = arg;
   }
	public static final void setPendingArgAndTransition(int arg) {
	        pendingArg = arg;
	        startTransitionIn();
   }
	
	/**
	 * Resets the shared target to 0, starts run() on a new thread and forces one paint so the bar
	 * appears before the caller's slow work begins.
	 */
	private static void startLoadingThread(){
		GameUtil.loadTarget = 0;
		loadProgress = 0;	
		loading = true;
		new Thread(instance).start();
		instance.repaint();
		instance.serviceRepaints();	
	}
		
	/**
	 * Starts a fresh load and then raises the target by 92 in total.
	 */
	public static void advanceLoadProgress(){
	        startLoadingThread();
	        GameUtil.loadTarget += 2;
	        GameUtil.loadTarget += 10;
	        GameUtil.loadTarget += 20;
	        GameUtil.loadTarget += 20;

	        GameUtil.loadTarget += 15;
	        GameUtil.loadTarget += 10;
	        GameUtil.loadTarget += 10;
	        GameUtil.loadTarget += 5;
	}
	
		
	/**
	 * Draws a black screen with the picture centred above the middle and the bar just below it,
	 * between two end caps.
	 */
	private static void drawLoadingBar(Graphics graphics){

		fillScreen(graphics,0xff000000);
		
		int barX = originX + loadingImages.getImageWidth(0);
		int barY = originY + (screenHeight >> 1) + (loadingImages.getImageHeight(2) >> 1) + 4;
		
		// The bar spans the screen minus two end-cap widths; for example, a bar 200 px wide at 40
		// percent shows 80 px of tiled fill.
		int barW = screenWidth - (loadingImages.getImageWidth(0) << 1);
		
		GameUtil.tileImage(graphics,
		        	loadingImages.images[1],
		        	barX, barY,
		        	barW * loadProgress / 100, loadingImages.images[1].getHeight(),
		        	0);
		
		loadingImages.drawClipped(graphics, 										
										0,
										originX, originY + (screenHeight >> 1) + (loadingImages.getImageHeight(2) >> 1),
										screenWidth, screenHeight,
										0,
										Graphics.TOP | Graphics.LEFT);
		
		loadingImages.drawClipped(graphics, 										
										0,
										originX, originY + (screenHeight >> 1) + (loadingImages.getImageHeight(2) >> 1),
										screenWidth, screenHeight,
										2,
										Graphics.TOP | Graphics.RIGHT);	
		
		loadingImages.drawClipped(graphics,
											2,
											originX, originY + (screenHeight >> 1) - (loadingImages.getImageHeight(2) >> 1),
											screenWidth,loadingImages.images[2].getHeight(),
											0,
											Graphics.TOP | Graphics.HCENTER);	
	}
	
	
	/**
	 * Loading thread: runs until paint clears loading, repainting about once per frameDelay.
	 */
	public final void run() {
            long lastMillis = System.currentTimeMillis();
            
            while(loading) {
            	// the shown progress eases toward the loader's target
            	loadProgress += Math.max(1, GameUtil.loadTarget - loadProgress >> 2);
            	
                // Example: with a target of 40 starting from 0, the shown value goes 10, 17, 22,
                // 26 and so on, each step a quarter of the gap and at least 1, and is capped at
                // the target.
                if(loadProgress > GameUtil.loadTarget) {
                    loadProgress = GameUtil.loadTarget;
                }

                this.repaint();
                this.serviceRepaints();

                try {
                    long elapsed = System.currentTimeMillis() - lastMillis;
                    // Sleeps at least 1 ms even when a repaint overran the frame delay.
                    Thread.sleep(Math.max(1L, frameDelay - elapsed));
                }
                catch(InterruptedException ex) {
                }
                lastMillis = System.currentTimeMillis();
            }
        }
		
	
    public final void paint(Graphics g) {
    	// Each paint starts with the clip reset to the drawing area.
    	g.setClip(0, 0, screenWidth, screenHeight);
    	g.setColor(0xff000000);
    	
    	int offsetY = screenHeight - screenHeight >> 1;
        if(screenHeight < screenHeight) {
            g.fillRect(0, 0, screenWidth, offsetY);
            g.fillRect(0, screenHeight + offsetY, screenWidth, screenHeight -
                    screenHeight - offsetY);
        }
        
        if(screenWidth < screenWidth) {
            int offsetX = screenWidth - screenWidth >> 1;
            g.fillRect(0, offsetY, offsetX, screenHeight);
            g.fillRect(offsetX + screenWidth, offsetY, screenWidth - screenWidth - offsetX, screenHeight);
        }
        
        setClipToScreen(g);
        // Loading ends here, on the paint that first shows 100 percent; run() then sees loading
        // false and exits.
        if(loading) {
	       	drawLoadingBar(g);
	       	if(loadProgress >= 100) {
	              loading = false; 
	        }
	       	return;
	     }

        if(currentScene != null){
        	currentScene.paint(g);
        }
         
        if(drawWidgets) {
        	drawWidgets(g);
        }
     
        if(transitionPhase == 0) {
        	return;
        }

        // Each style draws how far the phase has got: elapsed/total while covering (phase 2) and
        // the reverse while revealing.
        switch(transitionType) {
        case 0: {
        	// Example: total 8, covering, elapsed 4 gives an 8 px square centred in every 16 px
        	// cell; at elapsed 8 the squares fill their cells.
        	int size = 16 * (transitionPhase == 2 ? transitionElapsed : transitionTotal - transitionElapsed) / transitionTotal;
        	for(int row = screenHeight / 16; row >= 0; --row) {
        		for(int col = screenWidth / 16; col >= 0; --col) {
        			GameUtil.fillColorRect(g,
        					originX + col * 16 + (16 - size) / 2, originY + row * 16 + (16 - size) / 2, size, size,
        					transitionColor);
        		}
        	}
        	break;
        }
        case 1: {
        	// Two bars grow from the top and bottom edges. Example: height 320, total 10, elapsed
        	// 5 gives 321*5/20 = 80 px each; at elapsed 10 each is 160 and they meet.
        	int barH = (screenHeight + 1) * (transitionPhase == 2 ? transitionElapsed : transitionTotal - transitionElapsed) / (transitionTotal << 1);
        	GameUtil.fillColorRect(g,
        			originX, originY, screenWidth, barH,
        			transitionColor);
        	GameUtil.fillColorRect(g,
        			originX, originY + screenHeight - barH, screenWidth, barH,
        			transitionColor);
        	break;
        }
        case 2: {
        	int barW = (screenWidth + 1) * (transitionPhase == 2 ? transitionElapsed : transitionTotal - transitionElapsed) / (transitionTotal << 1);
        	GameUtil.fillColorRect(g,
        			originX, originY, barW, screenHeight,
        			transitionColor);
        	GameUtil.fillColorRect(g,
        			originX + screenWidth - barW, originY, barW, screenHeight,
        			transitionColor);
        	break;
        }
        case 3: {
        	// Example: total 8, covering, elapsed 4 gives alpha 127 over the fill colour.
        	int alpha = 255 * (transitionPhase == 2 ? transitionElapsed : transitionTotal - transitionElapsed) / transitionTotal;
        	GameUtil.fillColorRect(g, originX, originY, screenWidth, screenHeight, alpha << 24 | (transitionColor & 0xffffff));
        	break;
        }
        case 4: {
        	int arcW;
        	int arcH;
        	if(transitionPhase == 1){
        		// The circle grows to 1.5 times the screen size so the corners are covered too;
        		// revealing shrinks it back.
        		arcW = screenWidth * 3 * (transitionTotal - transitionElapsed) / (transitionTotal << 1);
        		arcH = screenHeight * 3 * (transitionTotal - transitionElapsed) / (transitionTotal << 1);
        	}
        	else{
        		arcW = screenWidth * 3 * transitionElapsed / (transitionTotal << 1);
        		arcH = screenHeight * 3 * transitionElapsed / (transitionTotal << 1);
        	}
        	g.setColor(transitionColor);
        	g.fillArc(originX + (screenWidth - arcW >> 1), originY + (screenHeight - arcH >> 1), arcW, arcH, 0, 360);
        	break;
        }
        case 5: {
        	// Strip i starts i steps later than strip 0, and the divisor total minus strips leaves
        	// time for the last strip to fill. Example: height 320 gives 10 strips of 32 px and a
        	// divisor of 6; at elapsed 8, strip 2 has 32*6/6 = 32 px, so it is full.
        	int strips = 10;
        	int stripH = screenHeight / 10;
        	if(stripH * 10 < screenHeight) {
        		++strips;
        	}
        	for(int i = 0; i <= strips; ++i) {
        		int fill = stripH * (transitionElapsed - i) / (transitionTotal - strips);
        		if(transitionPhase == 1){
        			GameUtil.fillColorRect(g, originX, originY + fill + i * stripH, screenWidth, stripH - fill, transitionColor);
        		}
        		else{
        			GameUtil.fillColorRect(g, originX, originY + i * stripH, screenWidth, fill, transitionColor);
        		}
        	}
        	break;
        }
        case 6: {
        	int strips = 10;
        	int stripW = screenWidth / 10;
        	if(stripW * 10 < screenWidth) {
        		++strips;
        	}
        	for(int i = 0; i <= strips; ++i) {
        		int fill = stripW * (transitionElapsed - i) / (transitionTotal - strips);
        		if(transitionPhase == 1) {
        			GameUtil.fillColorRect(g, originX + fill + i * stripW, originY, stripW - fill, screenHeight, transitionColor);
        		}
        		else {
        			GameUtil.fillColorRect(g, originX + i * stripW, originY, fill, screenHeight, transitionColor);
        		}
        	}
        	break;
        }
        default:
        	// An unknown style ends the transition; the code below then still runs once with the
        	// phase at 0.
        	transitionPhase = 0;
        	break;
        }

        if(transitionElapsed >= transitionTotal) {
        	// covering finished: start revealing the next screen
        	if(transitionPhase == 2) {
        		startTransition(1);
        		return;
        	}
        	transitionPhase = 0;
        	return;
        }
        // The transition advances once per paint, so its length is counted in frames rather than
        // milliseconds.
        transitionElapsed += transitionStep;
        if(transitionElapsed > transitionTotal) {
        	transitionElapsed = transitionTotal;
        }
      }
    
    
	/**
	 * Stops sound and marks the game paused when the canvas is hidden.
	 */
	public final void hideNotify() {
		SoundPlayer.pause();
		SoundPlayer.stopAndRewind();
		setPaused(true);
	}

	/**
	 * Clears input so keys pressed while hidden are not acted on, and restarts sound with player
	 * 3.
	 */
	public final void showNotify() {
		SoundPlayer.resume();
		clearInput();
		SoundPlayer.play(3);
	}
	/**
	 * Sets up the menu for one top-level group. When endProgress is greater than startProgress it
	 * also drives the loading bar: 5, 30 and 30 percent of the range are added along the way, then
	 * the target is set to exactly endProgress. For example, 0 to 100 gives 5, 35, 65 and then
	 * 100.
	 */
	public static void loadStage(int slotId,int startProgress, int endProgress) {
        int range = endProgress - startProgress;
        boolean newStage = range > 0;
        if(newStage) {
            if(startProgress == 0) {
            	startLoadingThread();
            }
            GameUtil.loadTarget += 5 * range / 100;
        }

        // The menu item is centred horizontally, 42 px above the bottom.
        menuX = screenWidth >> 1;
        menuY = screenHeight - 42;
        pendingScreen = STATE_MENU_MAIN;
        stageIndex = (byte)slotId;
        groupIndex = stageIndex;
        itemIndex = 0;
        savedGroup = stageIndex;
        savedItem = 0;
        if(newStage) {
        	GameUtil.loadTarget += 30 * range / 100;
        }

        GameUtil.loadImageBank("/menu.pak");
        menuImages = new ImageList();
        
        // Menu images 0 to 19: item codes index them directly, 16 and 17 are the confirm and back
        // buttons, 18 is the arrow and 19 is the frame.
        for(int i = 0; i < 20; i++) {
        	menuImages.add(GameUtil.getImage(i));
        }

        GameUtil.clearImageBank();
        if(newStage){
        	GameUtil.loadTarget += 30 * range / 100;
        }

        // One group per slotTargets entry. setupSlots fills only the current stage's group and the
        // volume group, so the others stay null.
        slotData = new byte[slotTargets.length][];
        setupSlots();
        if(newStage){
        	GameUtil.loadTarget = endProgress;
        }
    }
	
	/**
	 * Called on every scene switch and before leaving for a battle plan.
	 */
	public static void releaseMenu() {
		menuImages = null;
		slotData = null;
		clearWidgets();
	}
	/**
	 * Builds the item codes for the current stage. Group 0 gains code 4 at the front once save int
	 * 10 of slot 1 is non-negative; resetDefaults sets it to -1. The volume group always holds one
	 * code, 8 plus the level: level 0 shows 8, and confirming it sets level 1 so 9 shows, and so
	 * on, with code 11 wrapping back to 8.
	 */
	private static void setupSlots() {
		switch(stageIndex)
        {
	        case 0:
	           if(getSaveGameInt(10) < 0) {
	                slotData[0] = (new byte[] {
	                    3, 7, 15, 5, 6, 2
	                });
	            } 
	           else {
	             slotData[0] = (new byte[] {
	                  	4, 3, 7, 15, 5, 6, 2
	                 });
	           }
	            break;
	        case 2:
	           slotData[2] = (new byte[] {
	                    14, 1, 5
	                });
	            break;
	        default:
	        	break;
        }
		
		// the volume submenu shows the item for the current level
		slotData[1] = (new byte[] { (byte)(8 + getSaveByte(0)) });
	}
	
   /**
    * Runs the action for a confirmed item code. Codes that break out of the switch end with
    * transitionTo(target), here always scene 0, which ends the game; codes that return keep the
    * menu on screen.
    */
   private static void handleMenuAction(int action) {
	   int target;
       switch(action) {
       case 2:
    	   target = 0;
    	   break;
       case 3:
    	   return;
       case 5:
    	   startTransitionIn();
    	   // The new screen takes effect at the next updateState call, while the covering
    	   // transition is running.
    	   pendingScreen = STATE_INFO;
    	   return;
       case 6:
           startTransitionIn();
           pendingScreen = STATE_HELP;
           return;
       case 7:
           return;
       case 8:
           // Byte 0 ends as 1, matching the 33 percent volume. settingsChanged defers the save, and
           // setupSlots changes the shown volume item to the next level.
           setSaveByte(0, 2);
           setSaveByte(0, 1);
           SoundPlayer.setVolume(33);
           settingsChanged = true;
           setupSlots();
           SoundPlayer.play(3);
           return;
       case 9:
           setSaveByte(0, 2);
           SoundPlayer.setVolume(66);
           settingsChanged = true;
           setupSlots();
           return;
       case 10:
           setSaveByte(0, 3);
           SoundPlayer.setVolume(100);
           settingsChanged = true;
           setupSlots();
           return;
       case 11:
           setSaveByte(0, 0);
           SoundPlayer.setVolume(0);
           settingsChanged = true;
           setupSlots();
           return;
       case 12:
       case 13:
           // Action 12 stores 1 and action 13 stores 0 in save byte 1.
           setSaveByte(1, 13 - action);
           settingsChanged = true;
           setupSlots();
           return;
       case 14:
           startTransitionIn();
           pendingScreen = STATE_SMS_CONFIRM;
           return;
       case 15:
           try {
        	   // Opens the upgrade link; a missing connection is ignored, and the game then ends
        	   // through scene 0.
        	   GameUtil.midlet.platformRequest(upgradeUrl);
           } 
           catch(ConnectionNotFoundException ex) {
           }
           target = 0;
           break;
       default:
           return;
       }
       transitionTo(target);
   }

   /**
    * Draws frame image 19 twice, anchored at 36 (BOTTOM|LEFT) and 40 (BOTTOM|RIGHT), then centres
    * the item's own image on the given point.
    */
   private static void drawMenuSprite(Graphics g, int index, int x, int y) {
        for(int side = 0; side < 2; ++side) {
             menuImages.drawClipped(g,
                     19,
                     originX, originY, screenWidth, screenHeight,
                     0,
                     side == 0 ? 36 : 40);
        }
        menuImages.drawClipped(g,
                index,
                x, y,
                0, 0,
                0,
                Graphics.HCENTER | Graphics.VCENTER);
    }

   /**
    * Both buttons take image 16's size and sit 3 px above the inset bottom edge: confirm at
    * BOTTOM|LEFT (36), back at BOTTOM|RIGHT (40). They are added in that order, so when confirm is
    * omitted the back button is widgets[0].
    */
   private static final void addMenuButtons(boolean showConfirm, boolean showBack)
    {	 
		GameUtil.setFontSize(8);
        int w = menuImages.getImageWidth(16);
        int h = menuImages.getImageHeight(16);
        int areaX = originX + 1;
        int areaY = originY + 1;
        int areaW = screenWidth - 2;
        int areaH = screenHeight - 2;
        if(showConfirm) {
            Widget confirmButton = new Widget(Widget.TYPE_CONFIRM, menuImages.images[16]);
            addLayoutWidget(confirmButton, w, h, 
            		areaX, areaY, 
            		areaW, areaH - 3,
                    36);
        }
        if(showBack) {
            Widget backButton = new Widget(Widget.TYPE_BACK, menuImages.images[17]);
            addLayoutWidget(backButton, w, h, 
            		areaX, areaY, 
            		areaW, areaH - 3,
                    40);
        }
    }                   
		
		private static void addWidget(Widget widget) {
		      // Grows the list by one slot at the end and puts the widget there, so widgets keep
		      // their order of addition.
		      int count = widgets.length;
		      widgets = Widget.insertSlots(widgets, count, 1);
		      widgets[count] = widget;
		}
	    
	    /**
	     * Sizes the widget, lets it position itself inside the area by the anchor, then adds it to
	     * the list.
	     */
	    public static final void addLayoutWidget(Widget widget, int width, int height, int areaX, int areaY, int areaW, int areaH, int anchor) {
	    	widget.setSize(width, height);
	    	widget.layout(areaX, areaY, areaW, areaH, anchor);
	        addWidget(widget);
	    }
	    
	    public static final void clearWidgets() {
	        widgets = new Widget[0];
	    }
	    
	    private static boolean isWidgetPointedAt(int index) {
	        return isWidgetPointed(widgets[index]);
	    }
	    
	    private static boolean isWidgetPointed(Widget widget) {
	        return isPointerInRect(widget.screenX, widget.screenY, widget.width, widget.height);
	    }
	    
	    /**
	     * True only when a widget of that role was tapped this frame; the search runs from last to
	     * first.
	     */
	    public static final boolean hasWidgetOfType(int type){
	        for(int i = widgets.length - 1; i >= 0; --i) {
	            if(widgets[i].type == type && isWidgetPointedAt(i)) {
	                return true;
	            }
	        }
	        return false;
	    }
	    
	    private static final void drawWidgets(Graphics g) {
		        for(int i = widgets.length - 1; i >= 0; --i) {
		            widgets[i].draw(g);
		        }
	    }
	    
	    /**
	     * Applies a pending screen once (rebuilding widgets, text and images), then handles this
	     * frame's input for the active screen. Returns the item code run on the main menu, -2 when
	     * the top group is backed out of, and -1 otherwise.
	     */
	    public static int updateState() {
	    	if(pendingScreen >= 0) {
	    		screenState = pendingScreen;
	    		pendingScreen = -1;
	    		scrollText = null;
	    		clearWidgets();
	    		switch(screenState) {
	    			case STATE_MENU_MAIN:
	    				addMenuButtons(true, true);
	    				break;
	    			case STATE_INFO:
	    				addMenuButtons(false, true);
	    				// widgets[0] is the back button here, the only widget added above, so the
	    				// text area fills the screen above it.
	    				scrollText = new ScrollableText(0, screenWidth - 4,
	    						screenHeight - 1 - widgets[0].height, -1, -1, 0, 0);
	    				// Page text is entry 20 of the menu pack, decoded as UTF-8.
	    				scrollText.setText(GameUtil.decodeUtf8(GameUtil.loadResourceBytes("/menu.pak", 20)));
	    				break;
	    			case STATE_HELP:
	    				addMenuButtons(false, true);
	    				scrollText = new ScrollableText(2, screenWidth - 4,
	    						screenHeight - 1 - widgets[0].height, -1, -1, 0, 0);
	    				scrollText.setText(helpText);
	    				scrollText.lineSpacing = 3;
	    				break;
	    			case STATE_SMS_CONFIRM:
	    				// Images load once and stay until releaseSmsImages runs, on the back input
	    				// below.
	    				if(smsImages == null)
	    				{
	    					GameUtil.loadImageBank("/sms/s.pak");
	    					smsImages = new ImageList();
	    					for(int i = 0; i <= 5; ++i) {
	    						smsImages.add(GameUtil.getImage(i));
	    					}
	    					GameUtil.clearImageBank();
	    				}
	    				// The cursor resets to the first row, and the purchase values are read
	    				// once here, so rows do not update while this screen stays open.
	    				smsSelection = 0;
	    				smsPoints = getSaveGameInt(6);
	    				smsFlagA = getSaveInt(3);
	    				smsFlagB = getSaveInt(4);
	    				smsFlagC = getSaveInt(5);
	    				break;
	    			case STATE_PAYMENT_SELECT:
	    				addButtonPair(paymentImages, 1, 0);
	    				break;
	    			default:
	    				break;
	    		}
	    	}

	    	byte result = -1;
	    	switch(screenState) {
	    		case STATE_MENU_MAIN: {
	    			byte previousItem = itemIndex;
	    			arrowHalfWidth = 50 + (TrigTable.sin(GameUtil.tick << 10) >> 4);
	    			// going back, or confirming an empty item, leaves the current group
	    			if(justPressed(131072) || hasWidgetOfType(Widget.TYPE_BACK)
	    					|| slotData[groupIndex][itemIndex] == 0 && (justPressed(327712) || hasWidgetOfType(Widget.TYPE_CONFIRM)))
	    			{
	    				if(settingsChanged){
	    					settingsChanged = false;
	    					saveSlot(0);
	    				}
	    				if(groupIndex != stageIndex){
	    					// return to the item that opened this submenu
	    					boolean found = false;
	    					// Finds the item whose code opened this group. Example: group 0
	    					// {4,3,7,15,5,6,2} and slotTargets[1] is 7, so backing out of group 1
	    					// returns to group 0, item 2.
	    					for(int group = 0; group < slotData.length && !found; ++group)
	    					{
	    						if(slotData[group] != null) {
	    							for(int item = 0; item < slotData[group].length; ++item)
	    							{
	    								if(slotData[group][item] == slotTargets[groupIndex])
	    								{
	    									groupIndex = (byte)group;
	    									itemIndex = (byte)item;
	    									found = true;
	    									break;
	    								}
	    							}
	    						}
	    					}
	    				}
	    				else {
	    					// Backing out of the top group is reported to the caller rather than
	    					// handled here.
	    					result = -2;
	    				}
	    			}
	    			else if(justPressed(327712) || hasWidgetOfType(Widget.TYPE_CONFIRM)){
	    				// open the submenu for this item, or else run its action
	    				boolean opened = false;
	    				// A code that equals some group's slotTargets entry opens that group at
	    				// its first item. A group left null cannot be opened, and the code is then
	    				// run as an action.
	    				for(int group = 0; group < slotTargets.length; ++group){
	    					if(slotData[groupIndex][itemIndex] == slotTargets[group] && slotData[group] != null)
	    					{
	    						groupIndex = (byte)group;
	    						itemIndex = 0;
	    						opened = true;
	    						break;
	    					}
	    				}
	    				if(!opened) {
	    					result = slotData[groupIndex][itemIndex];
	    					handleMenuAction(result);
	    				}
	    			}
	    			else if(justPressed(32832) || isPointerInRect(menuX + arrowHalfWidth - 5, menuY - 5, 10, 10)){
	    				itemIndex = (byte)(itemIndex + 1);
	    			}
	    			else if(justPressed(16400) || isPointerInRect(menuX - arrowHalfWidth - 5, menuY - 5, 10, 10)){
	    				// Moving left adds length-1 so the modulo below wraps. Example: with 7
	    				// items, index 0 becomes 6; moving right from 6 gives 7 % 7 = 0.
	    				itemIndex = (byte)(itemIndex + slotData[groupIndex].length - 1);
	    			}
	    			
	    			if(previousItem != itemIndex){
	    				itemIndex = (byte)(itemIndex % slotData[groupIndex].length);
	    			}
	    			break;
	    		}
	    		case STATE_INFO:
	    		case STATE_HELP:	
	    			scrollText.updateScroll();
	    			if(justPressed(131072) || hasWidgetOfType(Widget.TYPE_BACK)){
	    				startTransitionIn();
	    				pendingScreen = STATE_MENU_MAIN;
	    			}
	    			break;
	    		case STATE_SMS_CONFIRM:
	    			// 20500 (codes -3, 2, -1, 1, 52, 50) moves up and 41280 moves down.
	    			// Post-decrement keeps 0 in place: from 0 the test sees 0 <= 0 and stores 0,
	    			// while from 2 the field is already 1 and the test fails, so 1 is kept.
	    			if(justPressed(20500)){
	    				smsSelection = (smsSelection-- <= 0) ? 0: smsSelection; 
	    			}
	    			else if(justPressed(41280)){
	    				smsSelection = (smsSelection++ >= 3) ? 3: smsSelection;
	    			}
	    			else if(justPressed(327712) || justPressed(134217728) && isPointerInRect(originX, originY, screenWidth >> 1, screenHeight)){
	    				switch(smsSelection)
	    				{
	    				case 0:
	    					// A row whose purchase is already recorded ignores confirm; here row 0
	    					// stops at 99 points.
	    					if(smsPoints >= 99)
	    					{
	    						break;
	    					}
	    					// The menu is released before the battle plan is chosen.
	    					releaseMenu();
	    					BattleScreen.selectPlan(3);
	    					break;
	    				case 1:
	    					if((smsFlagA & 15) == 1)
	    					{
	    						break;
	    					}
	    					releaseMenu();
	    					BattleScreen.selectPlan(4);
	    					break;
	    				case 2:
	    					if((smsFlagB & 15) == 1)
	    					{
	    						break;
	    					}
	    					releaseMenu();
	    					BattleScreen.selectPlan(5);
	    					break;
	    				case 3:
	    					if((smsFlagC & 15) == 1)
	    					{
	    						break;
	    					}
	    					releaseMenu();
	    					// Row 3 asks for plan 6 while neither row 1 nor row 2 has been bought,
	    					// and plan 8 otherwise.
	    					BattleScreen.selectPlan((smsFlagB & 15) != 1 && (smsFlagA & 15) != 1 ? 6 : 8);
	    					break;
	    				default:
	    					break;
	    				}
	    			}
	    			
	    			// Back also comes from a touch in the right half of the screen; the SMS images
	    			// are freed on the way out.
	    			if(justPressed(131072) || hasWidgetOfType(Widget.TYPE_BACK)
	    					|| justPressed(134217728) && isPointerInRect(originX + (screenWidth >> 1), originY, screenWidth >> 1, screenHeight))
	    			{
	    				startTransitionIn();
	    				pendingScreen = STATE_MENU_MAIN;
	    				releaseSmsImages();
	    			}
	    			break;
	    		case STATE_PAYMENT_SELECT:
	    			if(!paymentSecondStep){
	    				if(justPressed(131072) || hasWidgetOfType(Widget.TYPE_BACK)){
	    					paymentSecondStep = true;
	    					// Clearing input here stops the same press from also firing the
	    					// second-step checks below in this frame.
	    					clearInput();
	    					clearWidgets();		        					
	    					addButtonPair(paymentImages, 0, 1);
	    				}
	    				else if(justPressed(65536) || hasWidgetOfType(Widget.TYPE_CONFIRM))
	    				{
	    					// Confirm on the first step goes to scene 2.
	    					transitionTo(2);
	    				}
	    			}
	    			if(paymentSecondStep){
	    				if(justPressed(65536) || hasWidgetOfType(Widget.TYPE_CONFIRM)){
	    					try{
	    						GameUtil.midlet.platformRequest(upgradeUrl);
	    					}
	    					catch(ConnectionNotFoundException ex) {
	    					}
	    					// After opening the purchase link, or on back, the game ends through
	    					// scene 0.
	    					transitionTo(0);
	    				}
	    				else if(justPressed(131072) || hasWidgetOfType(Widget.TYPE_BACK))
	    				{
	    					transitionTo(0);
	    				}
	    			}
	    			break;
	    		default:
	    			break;
	    	}
	    	return result;
	    }
	    
	    public static final void releaseSmsImages() {
	        if(smsImages != null) {
	            smsImages.clear();
	            smsImages = null;
	        }
	    }

	    
	  /**
	   * Draws the active screen. The menu states share one layout, and the SMS and payment screens
	   * build theirs from their own image lists.
	   */
	  public static void drawScreen(Graphics g) 
	    {
		    switch(screenState){
		       case STATE_MENU_MAIN: 
		       case STATE_TASK_DETAIL:
		       case STATE_CATEGORY:                      
                   drawMenuSprite(g, slotData[groupIndex][itemIndex], menuX, menuY);
                   // The two arrows use image 18 with different flag values and sit at menuX ±
                   // arrowHalfWidth, the same points the touch boxes in updateState test.
                   menuImages.drawClipped(g,
                		   							18,
                		   							menuX - arrowHalfWidth - 5, menuY - 6,
                                                    arrowHalfWidth * 2, 12,
                                                    2,
                                                    Graphics.VCENTER | Graphics.LEFT);
                   menuImages.drawClipped(g,
                		   							18,
                		   							menuX - arrowHalfWidth + 5, menuY - 6,
                                                    arrowHalfWidth * 2, 12,
                                                    0,
                                                    Graphics.VCENTER | Graphics.RIGHT);          
                   return;

		       case STATE_INFO:                
		       case STATE_HELP:
		            GameUtil.fillColorRect(g, originX, originY, screenWidth, screenHeight, 0xff000000);
		            scrollText.paint(g, 2, 0);
		            return;

		        case STATE_SMS_CONFIRM:
		             // The images may already be freed while this screen is still being drawn, for
		             // example during the closing transition.
		             if(smsImages == null){
		            	 return;
		             }
		             smsImages.drawClipped(g,
		            			1,
		            			originX , originY,
		            			screenWidth , screenHeight ,
		            			0,
		            			Graphics.HCENTER | Graphics.VCENTER);
                     smsImages.drawImage(g, 0, originX + (screenWidth >> 1) - smsImages.getImageWidth(0), originY + (screenHeight >> 1) - (smsImages.getImageWidth(1) >> 1) - smsImages.getImageHeight(0) + 4);
                     smsImages.drawImageRegion(g, 0, originX + (screenWidth >> 1), originY + (screenHeight >> 1) - (smsImages.getImageWidth(1) >> 1) - smsImages.getImageHeight(0) + 4, 2);
                     smsImages.drawClipped(g, 2, originX + (screenWidth >> 1) - smsImages.getImageWidth(0), originY + (screenHeight >> 1) - (smsImages.getImageWidth(1) >> 1) - smsImages.getImageHeight(0) + 4, smsImages.getImageWidth(0) << 1, smsImages.getImageHeight(0), 0, Graphics.HCENTER | Graphics.VCENTER);
                     smsImages.drawClipped(g, 4, originX + (screenWidth >> 1) - (smsImages.getImageWidth(1) >> 1) + 8, originY + (screenHeight >> 1) - (smsImages.getImageHeight(1) >> 1), smsImages.getImageWidth(1), smsImages.getImageHeight(1) - 12, 0, Graphics.BOTTOM | Graphics.LEFT);
                     smsImages.drawClipped(g, 5, originX + (screenWidth >> 1) - (smsImages.getImageWidth(1) >> 1) - 8, originY + (screenHeight >> 1) - (smsImages.getImageHeight(1) >> 1), smsImages.getImageWidth(1), smsImages.getImageHeight(1) - 12, 0, Graphics.BOTTOM | Graphics.RIGHT);
                     
                     int rowW = smsImages.getImageWidth(3);
                     int rowX = (screenWidth >> 1) - (rowW >> 1);
                     int rowH = smsImages.getImageHeight(3);
                     // The first row starts two row heights below the top of image 1 centred on
                     // screen.
                     int rowY = (screenHeight >> 1) - (smsImages.getImageHeight(1) >> 1) + (rowH << 1);
                     int highlight = GameUtil.gradientColor(73, 189, 238, 34, 5, 252, 5);
                    
                     // Rows are spaced one row height plus 3 px apart.
                     for(int row = 0; row < 4; ++row) {
                    	 smsImages.drawImage(g, 3, rowX, rowY + row * rowH + row * 3);
                         String label = "";
                         switch(row) {
                         case 0:
                             label = (smsPoints >= 99 ? menuLabelsAlt : menuLabels)[row];
                             break;
                         case 1:
                             label = ((smsFlagA & 15) == 1 ? menuLabelsAlt : menuLabels)[row];
                             break;
                         case 2:
                             label = ((smsFlagB & 15) == 1 ? menuLabelsAlt : menuLabels)[row];
                             break;
                         case 3:
                             label = ((smsFlagC & 15) == 1 ? menuLabelsAlt : menuLabels)[row];
                             break;
                         default:
                        	 break;
                         }
                        
                         // Only the selected row shows the purchased label and the highlight
                         // colour; the other rows always show the standard label.
                         GameUtil.drawText(g, row == smsSelection ? label : menuLabels[row],
                        		 row == smsSelection ? highlight : -9750525,
                        		 -1,
                        		 rowX, rowY + row * rowH + row * 3, rowW, rowH,
                        		 170, 3);
                     }
                     return;
                case STATE_PAYMENT_SELECT:
                	fillScreen(g,0xff000000);
                	// Image 4 sits at the bottom centre on both steps; image 2 or 3 in the middle
                	// shows which step is active.
                	paymentImages.drawClipped(g, 4, originX, originY, screenWidth, screenHeight, 0, Graphics.BOTTOM | Graphics.HCENTER);
                	if(!paymentSecondStep){
	                	paymentImages.drawClipped(g,
	                			2,
	                				originX, originY,
	                				screenWidth, screenHeight,
	                				0,
	                				Graphics.HCENTER | Graphics.VCENTER);
                	}
                	else {
                		paymentImages.drawClipped(g,
                							3,
                							originX, originY,
                							screenWidth, screenHeight,
                							0,
                							Graphics.HCENTER | Graphics.VCENTER);                		
                	}
                	return;
                default:
                	return;
		    }   
		    }
		  
		/**
		 * Appends one effect; callers must supply at least seven values in the layout described at
		 * drawEffects.
		 */
		public static void addEffect(int[] effect) {
		        int count = effects.length;
		        effects = GameUtil.resizeIntArray2D(effects, count, 1);
		        effects[count] = effect;
		    }
		
		    // each effect: type, frames left, x1, y1, x2, y2, color
		    public static void drawEffects(Graphics g) {
		        // Walks backwards so removing entry i does not shift entries that are still
		        // unvisited.
		        for(int i = effects.length - 1; i >= 0; --i) {
		            int[] effect;
		            // An effect with 3 frames left is drawn on three paints and removed without
		            // drawing on the fourth.
		            if((effect = effects[i])[1] <= 0) {
		                effects = GameUtil.resizeIntArray2D(effects, i, -1);
		            }
		            else {
		                switch(effect[0]) {
		                    case 0:
		                        GameUtil.drawColoredLine(g, effectOffsetX + effect[2], effectOffsetY + effect[3], effectOffsetX + effect[4], effectOffsetY + effect[5], effect[6]);
		                        break;
		                    case 1:
		                        GameUtil.drawJaggedLine(g, effectOffsetX + effect[2], effectOffsetY + effect[3], effectOffsetX + effect[4], effectOffsetY + effect[5], 2, 4, 10, effect[6]);
		                        break;
		                    default:
		                    	break;
		                }
		
		                --effect[1];
		            }
		        }
		    }

		
	public final void paintScene(Graphics g) {
	}

	/**
	 * Adds a confirm button at BOTTOM|LEFT (36) and a back button at BOTTOM|RIGHT (40), each sized
	 * from its own image. The area is inset 1 px from the canvas edge rather than from originX and
	 * originY.
	 */
	private static void addButtonPair(ImageList images, int leftIndex, int rightIndex)
    {
                int leftW = images.getImageWidth(leftIndex);
                int leftH = images.getImageHeight(leftIndex);
                int rightW = images.getImageWidth(rightIndex);
                int rightH = images.getImageHeight(rightIndex);
                int areaW = screenWidth - 2;
                int areaH = screenHeight - 2;
                Widget leftButton = new Widget(Widget.TYPE_CONFIRM, images.images[leftIndex]);
                addLayoutWidget(leftButton, leftW, leftH, 1, 1, areaW, areaH, 36);
                Widget rightButton = new Widget(Widget.TYPE_BACK, images.images[rightIndex]);
                addLayoutWidget(rightButton, rightW, rightH, 1, 1, areaW, areaH, 40);
    }
}
