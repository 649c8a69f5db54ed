/*
 * Returns fixed packed 0xRRGGBB colors by color id, 0 through 36. Several ids share a value; for
 * example, ids 0, 1 and 5 all give white 0xffffff.
 */
package ru.bravotra.processor.property;

public final class Palette {
  
  /**
   * The accessors store and return this value, but getColor never reads it, so changing it does
   * not change any returned color.
   */
  private static int index=0;
  
  public static void setIndex(int newIndex){
    index=newIndex;
  }
  
  public static int getIndex(){
    return index;
  }
  
  /**
   * Each id maps to one constant. An id below 0 or above 36 throws IllegalArgumentException with
   * the id in the message, so callers never get a default color.
   */
  public static int getColor(int colorId){
    int color=0;
    switch(colorId){
      case 0:  color=0xffffff; break;
      case 1:  color=0xffffff; break;
      case 2:  color=0xc63b00; break;
      case 3:  color=0xf28100; break;
      case 4:  color=0xf28100; break;
      case 5:  color=0xffffff; break;
      case 6:  color=0xf28100; break;
      case 7:  color=0x000000; break;
      case 8:  color=0xffffff; break;
      case 9:  color=0x000000; break;
      case 10: color=0xffffff; break;
      case 11: color=0xcfcfcf; break;
      case 12: color=0xff1010; break;
      case 13: color=0x45617b; break;
      case 14: color=0xffffff; break;
      case 15: color=0xcfcfcf; break;
      case 16: color=0x000000; break;
      case 17: color=0x000000; break;
      case 18: color=0xffffff; break;
      case 19: color=0xffffff; break;
      case 20: color=0x000000; break;
      case 21: color=0xc63b00; break;
      case 22: color=0x000000; break;
      case 23: color=0xffffff; break;
      case 24: color=0xf28100; break;
      case 25: color=0x45617b; break;
      case 26: color=0x000000; break;
      case 27: color=0xffffff; break;
      case 28: color=0xcfcfcf; break;
      case 29: color=0xc0c0c0; break;
      case 30: color=0x808080; break;
      case 31: color=0x000000; break;
      case 32: color=0xffffff; break;
      case 33: color=0x000000; break;
      case 34: color=0x45617b; break;
      case 35: color=0xf0f0f0; break;
      case 36: color=0xc63b00; break;
      default:
        throw new IllegalArgumentException("unknown color = " + colorId);
    }
    return color;
  }
  
}
