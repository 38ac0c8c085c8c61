/*
 * Holds device settings read once from /phone.stp by the constructor, and a bitmask of held keys
 * built from them. The constructor reads the screen size, touch flags and nineteen key codes. When
 * the touch image is enabled, it loads /touch.png, sizes a touch strip from it and subtracts the
 * strip's height from screenHeight. setKeyDown and setKeyUp map a key code to one bit of keyState,
 * isKeyDown tests bits and clearKeys drops them all. Until the constructor runs, every binding is
 * 0.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import LorveDor.Ast2Game.GameCanvas;

public final class PhoneConfig {
  public static short screenWidth;
  public static short screenHeight;
  public static byte touchFlagA;
  public static byte touchFlagB;
  public static byte touchImageEnabled;
  private static byte keyBindA;
  private static byte keyBindB;
  private static byte keyBindC;
  private static byte keyBindD;
  private static byte keyBindE;
  private static byte keyBindF;
  private static byte keyBindG;
  private static byte keyBindH;
  private static byte keyBindI;
  private static byte keyBindJ;
  private static byte keyBindK;
  private static byte keyBindL;
  private static byte keyBindM;
  private static byte keyBindN;
  private static byte keyBindO;
  private static byte keyBindP;
  private static byte keyBindQ;
  private static byte keyBindR;
  private static byte keyBindS;
  /**
   * One bit per binding, nineteen bits from 1 through 262144; for example, keyBindD is bit 1 and
   * keyBindQ is 131072.
   */
  public static int keyState = 0;

  public static Font font;
  public static int fontHeight;

  static {
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    // Text uses the small plain system font, and fontHeight is taken from it.
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    fontHeight = font.getHeight();

    font.charWidth('\u56fd');
  }

  public static int touchImageHeight = 16;
  
  public static int touchPadLeft = 20;
  public static int touchPadRight = 20;
  public static int touchCellWidth = 0;

  public PhoneConfig() {
    DataInputStream r = StreamUtil.open("/phone.stp");
    try {
      // The four leading bytes are read and discarded before StreamUtil.skipHeader.
      r.readByte();
      r.readByte();
      r.readByte();
      r.readByte();
      StreamUtil.skipHeader(r);

      screenWidth = r.readShort();
      screenHeight = r.readShort();
      // The byte between the screen size and the touch flags is read but not kept.
      r.readByte();
      touchFlagA = r.readByte();
      touchFlagB = r.readByte();
      touchImageEnabled = r.readByte();
      
      keyBindA = r.readByte();
      keyBindB = r.readByte();
      keyBindC = r.readByte();
      keyBindD = r.readByte();
      keyBindE = r.readByte();
      keyBindF = r.readByte();
      keyBindG = r.readByte();
      keyBindH = r.readByte();
      keyBindI = r.readByte();
      keyBindJ = r.readByte();
      keyBindK = r.readByte();
      keyBindL = r.readByte();
      keyBindM = r.readByte();
      keyBindN = r.readByte();
      keyBindO = r.readByte();
      keyBindP = r.readByte();
      keyBindQ = r.readByte();
      keyBindR = r.readByte();
      keyBindS = r.readByte();
    } catch (Exception e) {
    } 
    // Reached even when reading fails part way; fields not yet read keep their earlier values.
    StreamUtil.close(r);
    if (touchImageEnabled != 0) {
      try {
        GameCanvas.current.touchImage = Image.createImage("/touch.png");
      } catch (Exception e) {
        e.printStackTrace();
      } 

      // The touch strip is split into 9 cells; 7 of them are centered with the rest as padding.
      if (GameCanvas.current.touchImage != null) {
        touchImageHeight = GameCanvas.current.touchImage.getHeight();
        // With an image 180 wide, a cell is 20 and seven cells take 140, so each pad is 20. With a
        // width of 181, the left pad is 41 >> 1 = 20 and the right pad is 21, so an odd remainder
        // goes to the right.
        touchCellWidth = GameCanvas.current.touchImage.getWidth() / 9;
        touchPadLeft = GameCanvas.current.touchImage.getWidth() - touchCellWidth * 7 >> 1;
        touchPadRight = GameCanvas.current.touchImage.getWidth() - touchCellWidth * 7 - touchPadLeft;
      } 

      // Subtracted even when the image fails to load, in which case the default touchImageHeight
      // of 16 is used.
      screenHeight = (short)(screenHeight - touchImageHeight);
    } 
  }

  /**
   * Returns 0 when keyCode matches a binding and 1 otherwise. The checks run in a fixed order, so
   * when two bindings share a code, only the first matching branch sets its bit.
   */
  public static int setKeyDown(int keyCode) {
    if (keyCode == keyBindR) {
      keyState |= 128;
    } else if (keyCode == keyBindH) {
      keyState |= 256;
    } else if (keyCode == keyBindI) {
      keyState |= 512;
    } else if (keyCode == keyBindD) {
      keyState |= 1;
    } else if (keyCode == keyBindO) {
      keyState |= 32768;
    } else if (keyCode == keyBindE) {
      keyState |= 2;
    } else if (keyCode == keyBindK) {
      keyState |= 2048;
    } else if (keyCode == keyBindF) {
      keyState |= 4;
    } else if (keyCode == keyBindM) {
      keyState |= 8192;
    } else if (keyCode == keyBindG) {
      keyState |= 8;
    } else if (keyCode == keyBindA) {
      keyState |= 32;
    } else if (keyCode == keyBindL) {
      keyState |= 4096;
    } else if (keyCode == keyBindC) {
      keyState |= 16;
    } else if (keyCode == keyBindJ) {
      keyState |= 1024;
    } else if (keyCode == keyBindB) {
      keyState |= 64;
    } else if (keyCode == keyBindQ) {
      keyState |= 131072;
    } else if (keyCode == keyBindS) {
      keyState |= 262144;
    } else if (keyCode == keyBindN) {
      keyState |= 16384;
    } else {
      if (keyCode != keyBindP)
        return 1; 
      keyState |= 65536;
    } 
    return 0;
  }

  /**
   * Each mask is the complement of the bit setKeyDown sets for the same binding; for example,
   * 0xFFFFFF7F clears 128.
   */
  public static int setKeyUp(int keyCode) {
    if (keyCode == keyBindR) {
      keyState &= 0xFFFFFF7F;
    } else if (keyCode == keyBindH) {
      keyState &= 0xFFFFFEFF;
    } else if (keyCode == keyBindI) {
      keyState &= 0xFFFFFDFF;
    } else if (keyCode == keyBindD) {
      keyState &= 0xFFFFFFFE;
    } else if (keyCode == keyBindO) {
      keyState &= 0xFFFF7FFF;
    } else if (keyCode == keyBindE) {
      keyState &= 0xFFFFFFFD;
    } else if (keyCode == keyBindK) {
      keyState &= 0xFFFFF7FF;
    } else if (keyCode == keyBindF) {
      keyState &= 0xFFFFFFFB;
    } else if (keyCode == keyBindM) {
      keyState &= 0xFFFFDFFF;
    } else if (keyCode == keyBindG) {
      keyState &= 0xFFFFFFF7;
    } else if (keyCode == keyBindL) {
      keyState &= 0xFFFFEFFF;
    } else if (keyCode == keyBindC) {
      keyState &= 0xFFFFFFEF;
    } else if (keyCode == keyBindA) {
      keyState &= 0xFFFFFFDF;
    } else if (keyCode == keyBindJ) {
      keyState &= 0xFFFFFBFF;
    } else if (keyCode == keyBindB) {
      keyState &= 0xFFFFFFBF;
    } else if (keyCode == keyBindQ) {
      keyState &= 0xFFFDFFFF;
    } else if (keyCode == keyBindS) {
      keyState &= 0xFFFBFFFF;
    } else if (keyCode == keyBindN) {
      keyState &= 0xFFFFBFFF;
    } else {
      if (keyCode != keyBindP)
        return 1; 
      keyState &= 0xFFFEFFFF;
    } 
    return 0;
  }

  public static boolean isKeyDown(int keyMask) {
    // True only if every bit in keyMask is held, so a mask of 0 always gives true.
    if ((keyState & keyMask) == keyMask)
      return true;
    return false;
  }

  public static void clearKeys() {
    keyState = 0;
  }
}
