/*
 * Picks one of four shared proportional fonts from a global size setting and an attribute id.
 * getFont sends size 1 to the medium table and size 0 to the small table, and each table maps the
 * id to a bold or plain font. For example, id 4 gives the medium bold font at size 1 and the small
 * bold font at size 0.
 */
package ru.bravotra.processor.property;

import javax.microedition.lcdui.Font;

public final class Fonts {
  /**
   * These fonts are created once at class load and returned by reference, so all callers share the
   * same Font objects.
   */
  private static final Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  private static final Font smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
  private static final Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  private static final Font smallPlainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  private static int fontSize = 0;

  public static void setFontSize(int newSize) {
    fontSize = newSize;
  }

  public static int getFontSize() {
    return fontSize;
  }

  /**
   * Throws IllegalStateException for any size other than 0 or 1, because setFontSize stores values
   * unchecked.
   */
  public static Font getFont(int currentAttribute) {
    Font newFont;
    switch (fontSize) {
      case 1:
        newFont = pickMediumFont(currentAttribute);
        break;
      case 0:
        newFont = pickSmallFont(currentAttribute);
        break;
      default:
        throw new IllegalStateException("Class Fonts has unsupported size="+fontSize);
    }
    return newFont;
  }

  /**
   * Ids 0, 4, 6, 9, 10 and 12 give bold and the other listed ids give plain. Id 11 gives the small
   * plain font even in this medium table. There is no case 14, so it throws like any unlisted id.
   */
  private static Font pickMediumFont(int currentAttribute) {
    Font newFont;
    switch (currentAttribute) {
      case 0:
        newFont = boldFont;
        break;
      case 1:
        newFont = plainFont;
        break;
      case 2:
        newFont = plainFont;
        break;
      case 3:
        newFont = plainFont;
        break;
      case 4:
        newFont = boldFont;
        break;
      case 5:
        newFont = plainFont;
        break;
      case 6:
        newFont = boldFont;
        break;
      case 7:
        newFont = plainFont;
        break;
      case 8:
        newFont = plainFont;
        break;
      case 9:
        newFont = boldFont;
        break;
      case 10:
        newFont = boldFont;
        break;
      case 11:
        newFont = smallPlainFont;
        break;
      case 12:
        newFont = boldFont;
        break;
      case 13:
        newFont = plainFont;
        break;
      case 15:
        newFont = plainFont;
        break;
      default:
        throw new IllegalArgumentException("Can't find font in Fonts class with this vlaue="+currentAttribute);
    }

    return newFont;
  }

  /**
   * Uses the same bold and plain split as the medium table, but every result is a small font.
   */
  private static Font pickSmallFont(int currentAttribute) {
    Font newFont;
    switch (currentAttribute) {
      case 0:
        newFont = smallBoldFont;
        break;
      case 1:
        newFont = smallPlainFont;
        break;
      case 2:
        newFont = smallPlainFont;
        break;
      case 3:
        newFont = smallPlainFont;
        break;
      case 4:
        newFont = smallBoldFont;
        break;
      case 5:
        newFont = smallPlainFont;
        break;
      case 6:
        newFont = smallBoldFont;
        break;
      case 7:
        newFont = smallPlainFont;
        break;
      case 8:
        newFont = smallPlainFont;
        break;
      case 9:
        newFont = smallBoldFont;
        break;
      case 10:
        newFont = smallBoldFont;
        break;
      case 11:
        newFont = smallPlainFont;
        break;
      case 12:
        newFont = smallBoldFont;
        break;
      case 13:
        newFont = smallPlainFont;
        break;
      case 15:
        newFont = smallPlainFont;
        break;
      default:
        throw new IllegalArgumentException("Can't find font in Fonts class with this vlaue="+currentAttribute);
    }

    return newFont;
  }
}
