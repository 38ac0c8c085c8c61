package LorveDor.Ast2Game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Camera;
import unnamed.MessageTracker;
import unnamed.PhoneConfig;

public final class GameCanvas extends Canvas implements Runnable{
    
	public static GameCanvas current;
	
	public GameContext context;		
        
    /**
     * Screen that executes game script
     */
    public ScriptInterpreter gameScreen;
    
    /**
     * Screen that executes load-script
     */ 
    public ScriptInterpreter loadScreen;
    
    /**
     * Time when the load screen was last drawn.
     */
    public long lastFrameTime;
    
    /**
     * Sends messages built from values of the game script.
     */
    public MessageTracker audio;
    
    /**
     * Set when the canvas is hidden; the pass script is
     * opened on the next frame.
     */
    private boolean pendingPass = false;
    
    /**
     * Image drawn below the screen area when the touch
     * panel is enabled.
     */
    public Image touchImage = null;
    
    /**
     * Zone of the touch panel that was pressed. It is
     * needed to clear the matching key in pointerReleased().
     */
    private int pointerZone = -1;

    
    /**
     * Script that is painted at the current moment
     * (game script or load script).
     */
    public ScriptInterpreter activeScreen = null;
    
    private long frameStart = 0;
    private long frameElapsed = 0;
    
    /**
     * Creates new GameCanvas object and initializes
     * variables needed to start game.
     * 
     */
    public GameCanvas() {
    	// Set first, because KeyState.pushKey() reaches the context through GameCanvas.current.
    	current = this;

		context = new GameContext(GameLet.instance, current);
		audio = new MessageTracker(GameLet.instance);
		
		/*
		 * Set full screen mode (if needed)
		 * =========================================================================
		 */

		if (PhoneConfig.touchFlagB > 0 && PhoneConfig.touchFlagA == 0)
			setFullScreenMode(true);

		ScriptInterpreter.loadRegisters();

		gameScreen = new ScriptInterpreter(GameLet.instance, this, context, "game.scr");
		loadScreen = new ScriptInterpreter(GameLet.instance, this, context, "load.scr");
		
		// The loop thread starts only after both interpreters exist, since run() uses gameScreen
		// and loadScreen right away.
		Thread t = new Thread(this);
		t.start();

    }
    
    /**
     * Called when the canvas becomes visible.
     */
    public final void showNotify() {
    }
    
    /**
     * Called when the canvas is hidden. Unless state 4 is
     * active, marks that the pass script must be opened and
     * stops the player.
     * 
     */
    public final void hideNotify() {
    	byte code = KeyState.peekKey(false);
    	// Key state 4 is left alone. In that state run() sends a message and pops the key instead
    	// of painting.
    	switch(code) {
    	case 4:
			break;
		default:
			// The pass script is already pending and the player was stopped on the earlier hide,
			// so nothing is repeated.
			if(pendingPass){
				return;
			}
			pendingPass = true;
			context.music.stopPlayer();
    	}
    }
    
    /**
     * Runs the active script on the Graphics context
     * and draws the touch panel image if enabled.
     * 
     */
    public final void paint(Graphics g) {
		// Nothing is painted while state 4 waits for run() to send its message.
		if (KeyState.peekKey(false) == 4)
			return;
		if(activeScreen == null)
			return;

		context.camera.update();
		// Translated before the script runs, so everything the script draws is offset by the
		// camera.
		g.translate(Camera.offsetX, Camera.offsetY);
		context.camera.graphics = g;
	
		activeScreen.run();
		
		if (PhoneConfig.touchImageEnabled != 0) {
			// The camera's translation is undone first, so the panel stays in place. The clip is
			// widened by touchImageHeight so the panel image can be drawn below the screen area.
			g.translate(-g.getTranslateX(), -g.getTranslateY());
			g.setClip(0, 0, PhoneConfig.screenWidth, PhoneConfig.screenHeight + PhoneConfig.touchImageHeight);
			g.drawImage(touchImage, 0, PhoneConfig.screenHeight, 0);
		}
	}
    
    /** 
     * Remembers code of key pressed.
     * 
     * @param keyCode - code of key being pressed
     */
    public final void keyPressed(int keyCode) {
    	PhoneConfig.setKeyDown(keyCode);
    }
    
    /**
     * Cleans key info after key is unpressed. 
     * 
     * @param keyCode - code of key on phone keyboard
     */
    public final void keyReleased(int keyCode) {
        PhoneConfig.setKeyUp(keyCode);
    }
    
    /**
     * Handles a touch screen press. It selects the zone
     * that was pressed and sets the matching key bit.
     * 
     * @param x - X coordinate of click
     * @param y - Y coordinate of click
     */
    public final void pointerPressed(int x, int y) {
    	if (PhoneConfig.touchImageEnabled != 0) {
			if (y >= PhoneConfig.screenHeight) {
				if (x <= PhoneConfig.touchPadLeft) {
					pointerZone = 0;
				} else if (x >= PhoneConfig.screenWidth - PhoneConfig.touchPadRight) {
					pointerZone = 8;
				} else {
					// Cell zones start at 1. With touchPadLeft 20 and touchCellWidth 30, x = 85
					// gives 1 + 65 / 30 = 3. Zones above 7 fall to the default bit 0x40.
					pointerZone = 1 + (x - PhoneConfig.touchPadLeft) / PhoneConfig.touchCellWidth;
				}

				// Each zone sets one keyState bit. pointerReleased() clears the same bit by zone,
				// so the two switches must be changed together.
				switch (pointerZone) {
				case 0:
					PhoneConfig.keyState |= 0x20;
					break;
				case 1:
					PhoneConfig.keyState |= 0x200;
					break;
				case 2:
					PhoneConfig.keyState |= 0x8000;
					break;
				case 3:
					PhoneConfig.keyState |= 0x800;
					break;
				case 4:
					PhoneConfig.keyState |= 0x2000;
					break;
				case 5:
					PhoneConfig.keyState |= 0x1000;
					break;
				case 6:
					PhoneConfig.keyState |= 0x4000;
					break;
				case 7:
					PhoneConfig.keyState |= 0x10000;
					break;
				default:
					PhoneConfig.keyState |= 0x40;
					break;
				}

			} else {
				// A press above the panel counts as zone 5, bit 0x1000.
				pointerZone = 5;
				PhoneConfig.keyState |= 0x1000;
			}
		}
	}
    
    /**
     * Handles the event of touch screen being clicked
     * and finger being dragged.
     * 
     * 
     * @param x - current X coordinate of finger
     * @param y - current Y coordinate of finger
     */
    public final void pointerDragged(int x, int y) {
    }

    /**
     * Handles the event of finger being released
     * from screen. It cleans the key set by the
     * pressed zone.
     * 
     * @param x - last X coordinate on the touch-screen
     * @param y - last Y coordinate on the touch-screen
     */
    public final void pointerReleased(int x, int y) {
		if (PhoneConfig.touchImageEnabled != 0) {
			// 64 is 0x40, the bit of the default case in pointerPressed().
			int keyCode = 64;
			switch (pointerZone) {
			case 0:
				keyCode = 32;
				break;
			case 1:
				keyCode = 512;
				break;
			case 2:
				keyCode = 32768;
				break;
			case 3:
				keyCode = 2048;
				break;
			case 4:
				keyCode = 8192;
				break;
			case 5:
				keyCode = 4096;
				break;
			case 6:
				keyCode = 16384;
				break;
			case 7:
				keyCode = 65536;
				break;
			default:
				break;
			}
			// pointerZone keeps its value after release.
			PhoneConfig.keyState &= ~keyCode;
			PhoneConfig.clearKeys();
		}
    }
    
    /**
     * Main loop: runs and paints the game script every
     * frame and the load script at most once per frame
     * delay, until state 3 is reached.
     */
    public final void run(){
        
        frameStart = System.currentTimeMillis();
        
        // State 3 ends the loop and destroys the MIDlet.
        while (KeyState.peekKey(false) != 3) {
			// State 4 sends one message built from registers 1 to 5. It then writes 1 or 0 to
			// register 0, pops the key and advances the script.
			if (KeyState.peekKey(false) == 4) {
				int result = audio.sendMessage(gameScreen.getValue(1), gameScreen.getValue(2), gameScreen.getValue(3), gameScreen.getValue(4), gameScreen.getValue(5)) ? 1
						: 0;
				KeyState.popKey();
				gameScreen.setValue(0, result);
				gameScreen.advance();
			} else {
				if(pendingPass){
					// Pushed only when pass.scr is not already current, so repeated hides do not
					// stack it.
					if (!gameScreen.currentProgram.path.equals("pass.scr")) {
						RefCounter scriptId = gameScreen.openPage("pass.scr");
						gameScreen.pushPage(scriptId);
					}
					pendingPass = false;
				}

				activeScreen = gameScreen;
				repaint();
				serviceRepaints();

				// The load script runs until its state reaches 3, at most once per frameDelay ms,
				// timed by lastFrameTime.
				if(loadScreen.state != 3){
					if ((System.currentTimeMillis() - lastFrameTime)>=context.frameDelay) {
						activeScreen = loadScreen;
						repaint();
						serviceRepaints();
						lastFrameTime = System.currentTimeMillis();
					}
				}

				waitFrame();
			}
		}
        GameLet.instance.destroyApp(true);
        GameLet.instance.notifyDestroyed();
    }
	
    /**
     * Sleeps the rest of frameDelay counted from frameStart. With frameDelay 80 and 30 ms spent,
     * it sleeps 50 ms. A slower frame gets no sleep. frameStart is reset afterwards, so the next
     * frame is timed from here.
     */
    public final synchronized void waitFrame(){
    	frameElapsed = System.currentTimeMillis() - frameStart;
		if(frameElapsed < context.frameDelay){
			try { 
				Thread.sleep(context.frameDelay - frameElapsed);
			} catch (Exception ex) {}
		}
		frameStart = System.currentTimeMillis();
    }

}
