package ru.bravotra.processor.property;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Кодирование значений для хранилища настроек, заголовка x-action и
 * атрибутов XML: байты UTF-8 в виде %XX, кроме букв, цифр и "-_.~".
 * Так в значениях не остается разделителей '&amp;', '=', ';' и ','.
 */
public final class Codec {

    private static final String HEX = "0123456789ABCDEF";

    public static String encode(String value) {
        if (value == null) {
            return null;
        }
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = value.getBytes();
        }
        StringBuffer result = new StringBuffer(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z')
                    || (b >= '0' && b <= '9') || "-_.~".indexOf(b) != -1) {
                result.append((char) b);
            } else {
                result.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 0x0f));
            }
        }
        return result.toString();
    }

    /**
     * Обратное преобразование; null и значения без '%' возвращаются как есть.
     */
    public static String decode(String value) {
        if (value == null || value.indexOf('%') == -1) {
            return value;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(value.length());
        try {
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                int high = (c == '%' && i + 2 < value.length()) ? Character.digit(value.charAt(i + 1), 16) : -1;
                int low = (high != -1) ? Character.digit(value.charAt(i + 2), 16) : -1;
                if (low != -1) {
                    bytes.write((high << 4) | low);
                    i += 2;
                } else {
                    byte[] raw = String.valueOf(c).getBytes("UTF-8");
                    bytes.write(raw, 0, raw.length);
                }
            }
            return new String(bytes.toByteArray(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
