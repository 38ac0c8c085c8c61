package LorveDor.Ast2Game;

public final class KeyState {
	
	private static byte[] keys = new byte[3];
	
	/**
	 * A three-deep stack with the newest key at keys[0]. Pushing drops the oldest key.
	 */
	public static void pushKey(byte keyCode){
    	// State 2 is never pushed twice in a row. Pushing it stops the player once the context and
    	// music player exist.
    	if(keyCode == 2){
    		if(keys[0] == 2)
    			return;

			keys[2] = keys[1];
			keys[1] = keys[0];

			keys[0] = keyCode;
			if (GameCanvas.current.context != null && GameCanvas.current.context.music != null)
				GameCanvas.current.context.music.stopPlayer();
    	}else{
			keys[2] = keys[1];
			keys[1] = keys[0];
    		keys[0] = keyCode;
    	}    	
    }

    public static byte peekKey(boolean toggle){
    	return keys[0];
    }
    
    /**
     * The bottom slot is refilled with 0.
     */
    public static void popKey(){
    	keys[0] = keys[1];
    	keys[1] = keys[2];
    	keys[2] = 0;
    }
}
