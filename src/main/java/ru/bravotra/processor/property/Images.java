/*
 * Loads PNG images from the root of the application resources on first request and caches each one
 * in its own static field. getIcon maps an icon id to one file, while getSplashImage and
 * getHeaderImage choose a file by screen width in pixels. All three call loadImage, which returns
 * null when a file can't be read. A failed load therefore leaves the field null, and the next
 * request tries again.
 */
package ru.bravotra.processor.property;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Images {
  
  private static Image errorIcon;
  private static Image status0Icon;
  private static Image status1Icon;
  private static Image unknownIcon;
  private static Image buttonOkIcon;
  private static Image menu1Icon;
  private static Image menu2Icon;
  private static Image menu3Icon;
  private static Image menu4Icon;
  private static Image menu5Icon;
  private static Image menu6Icon;
  private static Image menu7Icon;
  private static Image headerIcon;
  private static Image newMessageIcon;
  private static Image lastRequestOkIcon;
  private static Image lastRequestFailedIcon;
  private static Image messageIcon;
  private static Image splash1Image;
  private static Image splash2Image;
  private static Image splash3Image;
  private static Image header1Image;
  private static Image header2Image;
  private static Image header3Image;
  private static Image header4Image;
  private static Image dirIcon;
  private static Image infoIcon;
  private static Image fileIcon;
  private static Image ssRc1Icon;
  
  /**
   * The first call for an id loads the file and later calls return the cached object. Ids 3, 6, 7,
   * 8 and any id outside 0 to 24 reach the empty default and return null, so callers must handle a
   * null image.
   */
  public static Image getIcon(int icon){
    Image result=null;
    switch(icon){
      case 2:
        if(buttonOkIcon==null)
          buttonOkIcon=loadImage("button_ok.png");
        result=buttonOkIcon;
        break;
      case 1:
        if(errorIcon==null)
          errorIcon=loadImage("error.png");
        result=errorIcon;
        break;
      case 22:
        if(infoIcon==null)
          infoIcon=loadImage("info.png");
        result=infoIcon;
        break;
      case 4:
        if(status0Icon==null)
          status0Icon=loadImage("st0.png");
        result=status0Icon;
        break;
      case 5:
        if(status1Icon==null)
          status1Icon=loadImage("st1.png");
        result=status1Icon;
        break;
      case 9:
        if(unknownIcon==null)
          unknownIcon=loadImage("unknown.png");
        result=unknownIcon;
        break;
      case 10:
        if(menu1Icon==null)
          menu1Icon=loadImage("mm001.png");
        result=menu1Icon;
        break;
      case 11:
        if(menu2Icon==null)
          menu2Icon=loadImage("mm002.png");
        result=menu2Icon;
        break;
      case 12:
        if(menu3Icon==null)
          menu3Icon=loadImage("mm003.png");
        result=menu3Icon;
        break;
      case 13:
        if(menu4Icon==null)
          menu4Icon=loadImage("mm004.png");
        result=menu4Icon;
        break;
      case 14:
        if(menu5Icon==null)
          menu5Icon=loadImage("mm005.png");
        result=menu5Icon;
        break;
      case 15:
        if(menu6Icon==null)
          menu6Icon=loadImage("mm006.png");
        result=menu6Icon;
        break;
      case 16:
        if(menu7Icon==null)
          menu7Icon=loadImage("mm007.png");
        result=menu7Icon;
        break;
      case 17:
        if(headerIcon==null)
          headerIcon=loadImage("header.png");
        result=headerIcon;
        break;
      case 0:
        if(newMessageIcon==null)
          newMessageIcon=loadImage("hasnewmessage.png");
        result=newMessageIcon;
        break;
      case 18:
        if(lastRequestOkIcon==null)
          lastRequestOkIcon=loadImage("lastrequestok.png");
        result=lastRequestOkIcon;
        break;
      case 19:
        if(lastRequestFailedIcon==null)
          lastRequestFailedIcon=loadImage("lastrequestfailed.png");
        result=lastRequestFailedIcon;
        break;
      case 20:
        if(messageIcon==null)
          messageIcon=loadImage("message.png");
        result=messageIcon;
        break;
      case 21:
        if(dirIcon==null)
          dirIcon=loadImage("dir.png");
        result=dirIcon;
        break;
      case 23:
        if(fileIcon==null)
          fileIcon=loadImage("file.png");
        result=fileIcon;
        break;
      case 24:
        if(ssRc1Icon==null)
          ssRc1Icon=loadImage("ss_rc1.png");
        result=ssRc1Icon;
        break;
      default:
    }
    return result;
  }
  
  /**
   * Widths 1 to 132 give splash-1, 133 to 176 give splash-2, and anything above 176 gives
   * splash-3. For example, 176 gives splash-2 and 177 gives splash-3. A width of zero or below
   * matches no band and returns null.
   */
  public static Image getSplashImage(int width){
    Image result=null;
    if(width>0 && width<=132){
      if(splash1Image==null)
        splash1Image=loadImage("splash-1.png");
      result=splash1Image;
    }else if(width>132 && width<=176){
      if(splash2Image==null)
        splash2Image=loadImage("splash-2.png");
      result=splash2Image;
    }else if(width>176){
      if(splash3Image==null)
        splash3Image=loadImage("splash-3.png");
      result=splash3Image;
    }
    return result;
  }
  
  /**
   * Uses four bands: up to 132, 133 to 176, 177 to 240 and above 240. For example, width 240 gives
   * header-3 and 241 gives header-4.
   */
  public static Image getHeaderImage(int width){
    Image result=null;
    if(width>0 && width<=132){
      if(header1Image==null)
        header1Image=loadImage("header-1.png");
      result=header1Image;
    }else if(width>132 && width<=176){
      if(header2Image==null)
        header2Image=loadImage("header-2.png");
      result=header2Image;
    }else if(width>176 && width<=240){
      if(header3Image==null)
        header3Image=loadImage("header-3.png");
      result=header3Image;
    }else if(width>240){
      if(header4Image==null)
        header4Image=loadImage("header-4.png");
      result=header4Image;
    }
    
    
    // Reached for a width of zero or below, or when the chosen file failed to load. This image is
    // not stored in a field, so it is loaded again on each such call and may itself be null.
    if(result==null){// fall back to the smallest header
      result=loadImage("header-1.png");
    }
    
    return result;
  }
  
  /**
   * Prepending the '/' char to the name builds an absolute resource path. An IOException is
   * swallowed and shows up only as a null result.
   */
  private static Image loadImage(String name){
    Image result=null;
    try{
      result=Image.createImage('/'+name);
    }catch(IOException exc){
    }
    return result;
  }
}
