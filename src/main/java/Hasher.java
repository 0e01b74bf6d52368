/*
 * Digest of a score record's text, written into the record by ScoreSubmitter and checked by the
 * score server: 32-bit FNV-1a over the characters, as eight hex digits.
 */
public final class Hasher {

    public static String hash(String text) {
        int h = 0x811c9dc5;
        for (int i = 0; i < text.length(); i++) {
            h ^= text.charAt(i);
            h *= 16777619;
        }
        String hex = "0000000" + Integer.toHexString(h);
        return hex.substring(hex.length() - 8);
    }
}
