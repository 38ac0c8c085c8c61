package unnamed;

/**
 * Holds an alpha value and an RGB color packed as 0xRRGGBB.
 * 
 */
public final class Argb {
	

   /**
    * Packed RGB color
    */  
   public int rgb;
   public int alpha;

   
   /**
    * Constructor.
    * 
    */  
   public Argb(int a, int r, int g, int b) {
       this.alpha = a;
      
       this.setRgb(r, g, b);
     }
 

/**
 * Packs the color components into rgb.
 * 
 * @param r - red component
 * @param g - green component
 * @param b - blue component
 */
public final void setRgb(int r, int g, int b) {
	// Components are expected in 0 to 255, since larger values spill into the next byte. r=1, g=2,
	// b=3 gives 0x010203.
	this.rgb = r << 16 | g << 8 | b;
}
}
