/*
 * Maps a global profile number to two fixed code strings: profile 0 gives "4" and "4000", and
 * profile 1 gives "5" and "5000".
 */
package ru.bravotra.processor.property;

public final class DeviceProfile {
  
  private static int profile=0;
  
  public static void setProfile(int newProfile){
    profile=newProfile;
  }
  
  public static int getProfile(){
    return profile;
  }
  
  public static String getShortCode(){
    String result=null;
    switch(profile){
      case 0:
        result="4";
        break;
      case 1:
        result="5";
        break;
      // setProfile accepts any int, so a value other than 0 or 1 only fails here and in
      // getLongCode, when a code is read.
      default:
        throw new IllegalArgumentException("");
    }
    return result;
  }
  
  public static String getLongCode(){
    String result=null;
    switch(profile){
      case 0:
        result="4000";
        break;
      case 1:
        result="5000";
        break;
      default:
        throw new IllegalArgumentException("");
    }
    return result;
  }
}
