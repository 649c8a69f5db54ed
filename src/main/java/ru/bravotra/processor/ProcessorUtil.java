/*
 * Static helpers for the UI and network code. wrapText breaks a string into lines that fit a font
 * width, and the icon getters map codes to images from Images. hashMd5 returns an MD5 hex digest,
 * currentTime formats the hour and minute, and getErrorMessage turns a negative error code into
 * user text. encode and decode pack bytes into printable characters and back. The digest, time
 * buffer, Date and Calendar are static and reused across calls rather than created per call.
 */
package ru.bravotra.processor;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import fi.iki.santtu.md5.MD5;
import ru.bravotra.browser.FileEntry;
import ru.bravotra.processor.property.Images;

public final class ProcessorUtil {

    /**
     * Created on the first hashMd5 call and reinitialised before each hash.
     */
    private static MD5 digest;
    private static StringBuffer timeBuffer = new StringBuffer(5);
    private static Date now = new Date();
    /**
     * Fixed to GMT+6 rather than the device zone, so currentTime reports that zone's clock.
     */
    private static Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+6:00"));

    /**
     * Appends lines to result without clearing it; null or empty input adds nothing. Each pass
     * either emits the text up to the next CRLF and continues after it, or, when no CRLF follows a
     * non-empty prefix, emits the rest and stops. In both cases the text is split wherever the
     * measured width passes width.
     */
    public static void wrapText(String original, Font font, int width, Vector result) {

        if(original != null && original.length() > 0) {

            String text = original;

            int position = 0; // position of start in source string
            int index = 0;

            while(text.length() > 0) {

                index = text.indexOf("\r\n");

                // index <= 0 covers both no CRLF and a CRLF at the very start; text that fits is
                // then added whole.
                if(font.stringWidth(text) <= width && index <= 0)  {
                    result.addElement(text);
                    break;
                } else if(index > 0) {

                    position = 0;

                    for(int i = position; i < index; i++) {
                        // When the run from position grows past width, the line is cut one
                        // character before the overflowing one and the next line starts there.
                        // Example: 10 characters fit and position is 0; at i=11 the 11-character
                        // run overflows, text[0,10) is emitted and position becomes 10.
                        if(font.substringWidth(text, position, i - position) > width) {

                            result.addElement(text.substring(position, i - 1));

                            position = i - 1;
                        }
                    }

                    // Emits whatever part of the segment before the CRLF was not yet emitted.
                    if(position < index) {
                        result.addElement(text.substring(position, index));
                    }

                    // Drops the segment and its two-character CRLF, then loops on the remainder.
                    text = text.substring(index + "\r\n".length());

                } else if(font.stringWidth(text) > width) {

                    position = 0;

                    // Same cut rule as above, applied over the whole remaining text.
                    for(int i = 1; i < text.length(); i++) {
                        if(font.substringWidth(text, position, i - position) > width) {

                            result.addElement(text.substring(position, i - 1));

                            position = i - 1;
                        }
                    }

                    if(position < text.length()) {
                        result.addElement(text.substring(position, text.length()));
                    }

                    // No CRLF remains to split on, so this remainder was the last line.
                    break;
                }
            }
        }
    }


     /**
      * Status -2 and 0 share icon 4 and status 1 uses icon 5; any other value throws
      * IllegalArgumentException.
      */
     public static Image getStatusImage(int status) {
        switch (status) {
            case -2: return Images.getIcon(4);
            case 0: return Images.getIcon(4);
            case 1: return Images.getIcon(5);
            default: throw new IllegalArgumentException("Illegal value of status parameter in method getStatusImage");
        }
    }

    /**
     * Returns the hexadecimal form of the MD5 of value, computed with the shared digest.
     */
    public static String hashMd5(String value) {

        if(digest == null) {
            digest = new MD5();
        }

        digest.Init();
        digest.Update(value);

        return MD5.asHex(digest.Final());
    }

    public static Image getBrowserImage(FileEntry entry) {

        if(entry.getType() == 0)
            return Images.getIcon(21);

        return Images.getIcon(23);
    }

    /**
     * Returns the time as HH:MM with leading zeros, built digit by digit in the reused buffer. For
     * 9:05, h/10=0, h%10=9, m/10=0 and m%10=5, giving "09:05".
     */
    public static String currentTime() {

        int h = 0;
        int m = 0;

        timeBuffer.delete(0, timeBuffer.length());

        now.setTime(System.currentTimeMillis());

        calendar.setTime(now);

        m = calendar.get(Calendar.MINUTE);
        h = calendar.get(Calendar.HOUR_OF_DAY);

        timeBuffer.append(h / 10);
        timeBuffer.append(h % 10);
        timeBuffer.append(':');
        timeBuffer.append(m / 10);
        timeBuffer.append(m % 10);

        return timeBuffer.toString();
    }

    /**
     * Codes -2 to -5 are the same values HttpSender passes to onFailure; any code without a case
     * gets the generic text.
     */
    public static String getErrorMessage(final byte error) {
        switch (error) {
            case -1: return "Запрос не понят системой (-1)";
            case -2: return "Ошибка передачи данных в сети (-2)";
            case -3: return "Ошибка (-3)";
            case -4: return "Ошибка (-4)";
            case -5: return "Неуспешное закрытие соединения (-5)";
            case -6: return "Ошибка (-6)";
            case -7: return "Ошибка (-7)";
            case -8: return "К сожалению, версия Вашей программы устарела. Загрузите новую версию по адресу http://vendor.example/wap. Подробности на сайте http://vendor.example";
            case -9: return "Неверный код продления лицензии";
            case -10: return "Истек срок действия Вашей лицензии. Запрос может быть не выполнен. Вся информация в разделе \"Лицензия\" главного меню или на сайте http://vendor.example/wap";
            default: return "Неизвестная ошибка";
        }
    }

     /**
      * Packs each 3 bytes into 4 characters. The first three carry the low 7 bits of each byte
      * ORed with 0x40, and the fourth carries bits 7-6 of all three. Example: 0xC1, 0x02, 0x03
      * gives 0x41, 0x42, 0x43 and 0x40|0x30 = 0x70. A short final group is padded with zero bytes,
      * so the output length is a multiple of 4.
      */
     public static String encode(byte[] b) {
       int c,a,d;
       StringBuffer str = new StringBuffer((b.length + b.length / 2));
       int length = b.length;
       try {
        for (int i = 0; i < length; i += 3) {
            a = b[i+0];
            if (i+1 >= length) { c=0; } else {c = b[i+1]; }
            if (i+2 >= length) { d=0; } else {d = b[i+2]; }

            str.append((char) (0x40 | (a & 0x7f)));
            str.append((char) (0x40 | (c & 0x7f)));
            str.append((char) (0x40 | (d & 0x7f)));
            str.append((char) (0x40 | ((a & 0xc0) >> 2) | ((c & 0xc0) >> 4) | ((d & 0xc0) >> 6) ));
        }

        } catch (Exception e) {}

     return str.toString();
    }

    /**
     * Reverses encode: each byte is the low 6 bits of its character plus two high bits taken from
     * the group's fourth character. For example, 0x41 with a fourth character of 0x70 gives
     * 0x01|(0x30<<2) = 0xC1. Padding bytes from encode come back as zeros. A trailing group
     * shorter than 4 characters is dropped, because charAt throws and the catch ends the loop.
     */
    public static byte[] decode(String str) {
       ByteArrayOutputStream baos = new ByteArrayOutputStream();
       int i;
       int length = str.length();

       try {
        for (i = 0; i < length; i += 4) {
            baos.write  (((str.charAt(i+0)&0x3f)|((str.charAt(i+3)&0x30)<<2)) );
            baos.write  (((str.charAt(i+1)&0x3f)|((str.charAt(i+3)&0x0c)<<4)) );
            baos.write  (((str.charAt(i+2)&0x3f)|((str.charAt(i+3)&0x03)<<6)) );
            System.out.println(";");
        }
        } catch (Exception e) {}
   return baos.toByteArray();
 }

}
