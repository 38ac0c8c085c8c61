package LorveDor.Ast2Game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Entry point of the game. Creates the game canvas
 * and makes it the current displayable.
 * 
 */
public class GameLet extends MIDlet {
	
	public static GameLet instance;		// Single instance of the GameLet
    
    /**
     * To run the game
     * 
     */
    private GameCanvas canvas;
    
    /**
     * Called by the runtime when the MIDlet is started
     * or resumed. Creates the canvas on first start,
     * otherwise notifies the existing one, and shows it.
     * 
     */
    public void startApp(){
    	// Keeps the first MIDlet object. GameCanvas reads GameLet.instance in its constructor, so
    	// this must be set before the canvas is created.
    	if (instance == null)
    		instance = this;
    		
    	if (canvas == null)
    		canvas = new GameCanvas();
    	else
    		canvas.showNotify();
    	
    	Display.getDisplay(this).setCurrent(canvas);
    }
    
    /**
     * Called by the runtime when the MIDlet is paused.
     * Informs the canvas that it is being hidden.
     * 
     */
    public void pauseApp(){
    	if (canvas != null)
    		canvas.hideNotify();
    }
    
    /**
     * Called when the MIDlet is destroyed. Saves the
     * script registers if the game screen exists.
     */
    public void destroyApp(boolean unconditional){
    	// Registers are saved only once the game script interpreter exists, because the GameCanvas
    	// constructor loads them just before creating it.
    	if (canvas != null && canvas.gameScreen != null) {
    		ScriptInterpreter.saveRegisters();
    	}
    }
    
}
