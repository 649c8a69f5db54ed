/*
 * Holds four key-to-character tables, Latin and Cyrillic in upper and lower case, each with eleven
 * strings indexed by keypad key. Index 0 holds space, 0 and +, index 1 holds punctuation and 1,
 * and indexes 2 to 9 hold letters followed by their digit. Index 10 is empty.
 */
package ru.bravotra.processor.property;

public final class T9Table {
  
  public static final String[] latinUpper = {
    " 0+",
    ".,!?1-:;()*%$#@_=\\/"+'\u007C'+"<>[]\"'",
    "ABC2",
    "DEF3",
    "GHI4",
    "JKL5",
    "MNO6",
    "PQRS7",
    "TUV8",
    "WXYZ9",
    ""
  };

  public static final String[] latinLower = {
    " 0+",
    ".,!?1-:;()*%$#@_=\\/"+'\u007C'+"<>[]\"'",
    "abc2",
    "def3",
    "ghi4",
    "jkl5",
    "mno6",
    "pqrs7",
    "tuv8",
    "wxyz9",
    ""
  };

  public static final String[] cyrillicUpper = {
    " 0+",
    ".,!?1-:;()*%$#@_=\\/"+'\u007C'+"<>[]\"'",
    "АБВГ2",
    "ДЕЖЗ3",
    "ИЙКЛ4",
    "МНОП5",
    "РСТУ6",
    "ФХЦЧ7",
    "ШЩЪЫ8",
    "ЬЭЮЯ9",
    ""
  };

  public static final String[] cyrillicLower = {
    " 0+",
    ".,!?1-:;()*%$#@_=\\/"+'\u007C'+"<>[]\"'",
    "абвг2",
    "дежз3",
    "ийкл4",
    "мноп5",
    "рсту6",
    "фхцч7",
    "шщъы8",
    "ьэюя9",
    ""
  };
}
