/*
 * Builds the SMS charge settings for a purchase from a resource file of key: value lines.
 * createCharge checks the ids and amount, then resolveChargeCode reads the file through
 * readConfig, looks up keys with findConfigValue, transforms codes with decodeCode and picks one
 * entry by the clock. When the chosen destination starts with an X, resolveFreeCode supplies the
 * destination and message instead. Ids are spliced into the code template at its '|' marker,
 * either as plain digits or as a five-character base-62 string from encodeBase62. Nothing is
 * cached, so each call rereads the resource.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class SmsConfigLoader {

    /**
     * Splits on every occurrence of token and keeps empty pieces: "a;;b" gives "a", "", "b", and a
     * trailing token adds a final empty piece, so "a;" gives "a", "". With no token present the
     * whole string is the only element.
     */
    static String[] splitString(String source, String token) {
        Vector result = new Vector();
        int tokenLen = token.length();
        int cursor = 0;

        // indexOf returns -1 when no further token exists, and since cursor is never negative that
        // ends the loop.
        while (source.indexOf(token, cursor) >= cursor) {
            int pos = source.indexOf(token, cursor);
            if (pos == cursor) {
                result.addElement("");
            } else {
                result.addElement(source.substring(cursor, pos));
            }
            cursor = pos + tokenLen;
        }

        if (cursor < source.length()) {
            result.addElement(source.substring(cursor));
        } else {
            result.addElement("");
        }

        String[] out = new String[result.size()];
        result.copyInto(out);
        return out;
    }

    /**
     * Returns {destination, message} for the free code, both taken from decoded config entries.
     * Any failure, including a missing key or a code without '|', is rethrown as
     * IllegalArgumentException.
     */
    private static String[] resolveFreeCode(String cpId, String gameId, String actionId, String modelId, String amount) {
        try {
            String config = readConfig();
            String code = findConfigValue(config, "DJFreeCode");
            String code2 = decodeCode(code);
            code = findConfigValue(config, "DJFreeDest");
            String dest = decodeCode(code);
            // A ';' list holds several alternatives, and one clock-based index picks both the code
            // and its destination, so DJFreeDest must list at least as many entries as DJFreeCode.
            if (code2.indexOf(';') > 0) {
                String[] codes = splitString(code2, ";");
                String[] dests = splitString(dest, ";");
                int idx = (int) (System.currentTimeMillis() % codes.length);
                code2 = codes[idx];
                dest = dests[idx];
            }
            int pos = code2.indexOf('|');
            // The ids replace the '|' marker and the amount follows a dash: with ids 123, 456, 00
            // and 000 and amount 4, template "AB|CD" becomes "AB12345600000CD-4".
            code2 = code2.substring(0, pos) + cpId + gameId + actionId + modelId + code2.substring(pos + 1) + "-" + amount;
            return new String[]{dest, code2};
        } catch (Exception e) {
            throw new IllegalArgumentException("\u672a\u627e\u5230\u514d\u8d39\u4ee3\u7801\uff01");
        }
    }

    /**
     * Returns five strings: destination, message, slot number ("1" or "2"), description, and
     * "true" or "false" for whether the destination carried the X marker. Only IOException is
     * converted here, so other runtime failures reach the caller unchanged.
     */
    private static String[] resolveChargeCode(String cpId, String gameId, String actionId, String modelId) {
        try {
            String config = readConfig();
            String field1 = findConfigValue(config, "DJSMSCode1");
            String field2 = findConfigValue(config, "DJSMSCode2");
            if ((field1 == null || field1.length() == 0) && (field2 == null || field2.length() == 0)) {
                throw new IllegalArgumentException("\u5fc5\u987b\u63d0\u4f9b\u81f3\u5c11\u4e00\u4e2a\u6536\u8d39\u4ee3\u7801\uff01");
            }
            // choice runs from 0 to 9. When both codes exist, slot 2 is taken for 0 to 6, so about
            // seven calls in ten. Slot 2 is always taken when DJSMSCode1 is empty.
            int choice = (int) (System.currentTimeMillis() % (long) 10);
            boolean shortPref = false;
            String code;
            String dest;
            String tag;
            String slot;
            if ((field2 != null && field2.length() > 0 && choice < 7) || (field1 == null || field1.length() == 0)) {
                code = decodeCode(field2);
                dest = decodeCode(findConfigValue(config, "DJSMSDest2"));
                tag = findConfigValue(config, "DJSMSDesc2");
                // From here on, field2 is reused to hold the short-code flag text of the chosen
                // slot.
                field2 = findConfigValue(config, "DJSMSShortCode2");
                shortPref = "1".equals(field2);
                slot = "2";
            } else {
                code = decodeCode(field1);
                dest = decodeCode(findConfigValue(config, "DJSMSDest1"));
                tag = findConfigValue(config, "DJSMSDesc1");
                field2 = findConfigValue(config, "DJSMSShortCode1");
                shortPref = "1".equals(field2);
                slot = "1";
            }
            if (code.indexOf(';') > 0) {
                String[] codes = splitString(code, ";");
                String[] dests = splitString(dest, ";");
                String[] tags = splitString(tag, ";");
                int pick = (int) (System.currentTimeMillis() % codes.length);
                code = codes[pick];
                dest = dests[pick];
                tag = tags[pick];
                // The flag list is split and read with the same index, so a ';' list of flags must
                // line up with the code list.
                if (field2 != null && field2.length() > 0) {
                    String[] flags = splitString(field2, ";");
                    shortPref = "1".equals(flags[pick]);
                }
            }
            // A destination starting with X or x sends only the text before '|', and the X is
            // stripped from the returned destination.
            boolean isLine = dest.toUpperCase().startsWith("X");
            int pos = code.indexOf('|');
            // There are three payload shapes. An X-marked destination gives the prefix alone.
            // Short mode gives the prefix plus the base-62 form of cpId, gameId and the suffix.
            // Otherwise the prefix is followed by all four ids and then the suffix.
            String payload = isLine ? code.substring(0, pos)
                    : (shortPref
                        ? code.substring(0, pos) + encodeBase62(cpId, gameId, code.substring(pos + 1))
                        : code.substring(0, pos) + cpId + gameId + actionId + modelId + code.substring(pos + 1));
            return new String[]{isLine ? dest.substring(1) : dest, payload, slot, tag, isLine ? "true" : "false"};
        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalArgumentException("\u672a\u627e\u5230\u6536\u8d39\u4ee3\u7801\uff01");
        }
    }

    /**
     * Checks that cpId and gameId are three-digit numbers and that amount is a one- or two-digit
     * even number, then builds an SmsConfig. The slot number doubles as the unit price: with
     * amount "4" and slot 2, unitPrice is 2 and count is 2.
     */
    public static SmsConfig createCharge(String cpId, String gameId, String actionId, String modelId, String amount) {
        String actionCode = null;
        String modelCode = null;
        if (cpId != null && gameId != null && cpId.length() == 3 && gameId.length() == 3 && isNumeric(cpId) && isNumeric(gameId)) {
            if (actionCode != null && (actionCode.length() != 2 || !isNumeric(actionCode))) {
                throw new IllegalArgumentException("\u65e0\u6548\u52a8\u4f5cID\uff01");
            } else if (modelCode != null && (modelCode.length() != 3 || !isNumeric(modelCode))) {
                throw new IllegalArgumentException("\u65e0\u6548\u673a\u578bID\uff01");
            } else {
                // An amount passes only if Integer.parseInt accepts it, it is at most two
                // characters long, and it is even.
                if (amount == null || amount.length() > 2 || !isNumeric(amount)) {
                    throw new IllegalArgumentException("\u65e0\u6548\u8ba1\u8d39\u91d1\u989d\uff01");
                }
                int value = Integer.parseInt(amount);
                if (value % 2 != 0) {
                    throw new IllegalArgumentException("\u65e0\u6548\u8ba1\u8d39\u91d1\u989d\uff01");
                }

                SmsConfig cfg = new SmsConfig();
                // The fixed values "00" and "000" go in as the action and model ids.
                String[] entry = resolveChargeCode(cpId, gameId, "00", "000");
                // entry[2] is the slot, 1 or 2, used both as the unit price and as the divisor for
                // count.
                int count = Integer.parseInt(entry[2]);
                cfg.setUnitPrice(count);
                cfg.setDescription(entry[3]);
                cfg.setCount(Integer.parseInt(amount) / count);

                // For X-marked destinations the free-code destination and message are used, with
                // the full amount appended.
                if (entry[4].equals("true")) {
                    String[] freeEntry = resolveFreeCode(cpId, gameId, "00", "000", amount);
                    cfg.setDestination(freeEntry[0]);
                    cfg.setPayload(freeEntry[1]);
                }
                return cfg;
            }
        } else {
            throw new IllegalArgumentException("\u65e0\u6548\u5382\u5546\u3001\u6e38\u620fID\uff01");
        }
    }

    /**
     * True when Integer.parseInt accepts the whole string.
     */
    private static boolean isNumeric(String str) {
        try {
            Integer.parseInt(str);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the whole /dcn.bin resource from the classpath root as UTF-8 text, in 512-byte chunks.
     */
    private static String readConfig() throws IOException {
        StringBuffer sb = new StringBuffer();
        InputStream input = null;
        try {
            input = SmsConfigLoader.class.getResourceAsStream("/dcn.bin");
            byte[] buffer = new byte[512];
            int length;
            while ((length = input.read(buffer)) > 0) {
                sb.append(new String(buffer, 0, length, "UTF-8"));
            }
        } finally {
            if (input != null) {
                input.close();
            }
        }
        // Carriage returns become spaces, so a line ending in CRLF trims to the same value as one
        // ending in LF.
        return sb.toString().replace('\r', ' ');
    }

    /**
     * Returns the text after the first ':' on the first line that begins with key, or null if no
     * line does. Matching is by prefix, so a key also matches longer keys that start with it. Only
     * lines ended by "\n" are scanned, so a last line without a newline is never checked. A line
     * with no colon comes back whole, because indexOf gives -1.
     */
    private static String findConfigValue(String text, String key) {
        int start = 0;
        int pos = text.indexOf("\n");

        while (pos > 0) {
            String line = text.substring(start, pos).trim();
            if (line.startsWith(key)) {
                int colon = line.indexOf(':');
                return line.substring(colon + 1);
            }
            start = pos + 1;
            pos = text.indexOf("\n", start);
        }
        return null;
    }

    /**
     * Drops the last character, then shifts characters. '0' to '2' move up 7 to become '7' to '9',
     * and '3' to '9' move down 3. 'A' to 'C' move up 23 to become 'X' to 'Z', and 'D' to 'Z' move
     * down 3. Other bytes stay as they are. Example: "5D|Q" becomes "5D|", then "2A|".
     */
    private static String decodeCode(String code) {
        code = code.substring(0, code.length() - 1);
        byte[] bytes = code.getBytes();
        byte[] out = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            if (b >= 48 && b <= 57) {
                b += b <= 50 ? 7 : -3;
            } else if (b >= 65 && b <= 90) {
                b += b <= 67 ? 23 : -3;
            }
            out[i] = b;
        }
        return new String(out);
    }

    /**
     * Packs the concatenated ids into five base-62 characters drawn from 0-9, A-Z and a-z. The
     * limit 916132831 is 62^5 - 1, the largest value five digits can hold. A concatenation beyond
     * int range makes parseInt throw instead.
     */
    private static String encodeBase62(String cpId, String gameId, String channelId) {
        int value = Integer.parseInt(cpId + gameId + channelId);
        if (value > 916132831) {
            throw new IllegalArgumentException("cpId:" + cpId + "gameId:" + gameId + "channelId:" + channelId + ", too large! unsupports!@_@");
        }
        byte[] buf = new byte[200];
        int idx = 0;
        // Digits come out least significant first and are flipped by compactBytes. For 62,
        // remainder 0 gives '0' and value becomes 1, which gives '1'. buf then holds "01", which
        // is reversed to "10" and padded to "00010".
        while (true) {
            byte digit;
            int remainder = value % 62;
            if (remainder >= 10 && remainder < 36) {
                digit = (byte) (remainder - 10 + 65);
            } else if (remainder >= 36 && remainder < 62) {
                digit = (byte) (remainder - 36 + 97);
            } else {
                digit = (byte) (remainder + 48);
            }
            buf[idx++] = digit;
            if (value < 62) {
                break;
            }
            value = (value - remainder) / 62;
        }
        String encoded = new String(compactBytes(buf));
        // pad is never negative, because the limit keeps the result at five digits or fewer.
        int pad = 5 - encoded.length();
        if (pad == 0) {
            return encoded;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < pad; i++) {
            sb.append('0');
        }
        sb.append(encoded);
        return sb.toString();
    }

    /**
     * Reverses the whole buffer and keeps the last count bytes. Written digits are always positive
     * and unused slots are zero, so after reversal the digits sit at the end, most significant
     * first.
     */
    private static byte[] compactBytes(byte[] bytes) {
        byte[] reversed = new byte[bytes.length];
        int count = 0;
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] > 0) {
                count++;
            }
            reversed[bytes.length - i - 1] = bytes[i];
        }
        byte[] result = new byte[count];
        System.arraycopy(reversed, reversed.length - count, result, 0, count);
        return result;
    }
}
