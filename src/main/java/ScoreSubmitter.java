/*
 * Submits a score over HTTP and reads back four integers. buildQueryString packs the fields into a
 * binary record with a hash and base64-encodes it. urlEncode percent-encodes that text, and
 * fetchCounts sends it as a GET and parses one '|'-separated reply line.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ScoreSubmitter {

    private static int version = 1;
    private static char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * The record holds version, numeric id, name, date and score, then a hash of name, id, date
     * and score joined as text. Any failure, such as a non-numeric id, returns null.
     */
    public static String buildQueryString(String id, String name, String date, int score) {
        String encoded = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeInt(version);
            dos.writeInt(Integer.parseInt(id));
            dos.writeUTF(name);
            dos.writeUTF(date);
            dos.writeInt(score);
            String hash = Hasher.hash(name + id + date + score);
            dos.writeUTF(hash);
            dos.close();
            byte[] data = bos.toByteArray();
            encoded = new String(MM.base64Encode(data));
        } catch (Exception e) {
            // swallow
        }
        return encoded;
    }

    public static int[] fetchCounts(GameCanvas canvas, String userId, String url, String name, String date, int score) {
        int[] result = null;
        try {
            String endpoint = url + urlEncode(buildQueryString(userId, name, date, score));
            if (canvas.toggleOn) {
                endpoint += "&uid=" + canvas.dayStamp;
            }
            // Mode 1 is Connector.READ, and the last argument asks for timeout exceptions.
            HttpConnection conn = (HttpConnection) Connector.open(endpoint, 1, true);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Connection", "close");
            InputStream in = conn.openInputStream();
            if (conn.getResponseCode() == 200) {
                StringBuffer sb = new StringBuffer();
                // Reads one line, decoding one-, two- and three-byte UTF-8 sequences by hand. A
                // newline or the end of the stream ends the line.
                while (true) {
                    int ch = in.read();
                    if (ch != -1) {
                        // decode one UTF-8 encoded character
                        ch &= 0xff;
                        if (ch >= 128) {
                            if (ch < 224) {
                                ch = (ch & 0x1f) << 6 | in.read() & 0x3f;
                            } else {
                                ch = ((ch & 0xf) << 12 | (in.read() & 0x3f) << 6) | in.read() & 0x3f;
                            }
                        }
                    }
                    if (ch == 10 || ch == -1) {
                        break;
                    }
                    sb.append((char) ch);
                }
                // The reply needs at least four numeric fields, or parsing throws and null is
                // returned. A non-200 status also gives null.
                result = new int[4];
                String[] parts = GameCanvas.splitString(sb.toString(), '|');
                for (int i = 0; i < 4; i++) {
                    result[i] = Integer.parseInt(parts[i]);
                }
            }
            in.close();
            conn.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * writeUTF puts a two-byte length first, which the loop skips by starting at index 2. Every
     * remaining byte is written as %XX, so "A" becomes "%41".
     */
    private static String urlEncode(String input) {
        StringBuffer sb = new StringBuffer();
        byte[] bytes = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeUTF(input);
            bytes = bos.toByteArray();
            dos.close();
        } catch (Exception e) {
            // swallow
        }
        for (int i = 2; i < bytes.length; i++) {
            sb.append("%");
            sb.append(hexDigits[(bytes[i] & 240) >> 4]);
            sb.append(hexDigits[bytes[i] & 15]);
        }
        return sb.toString();
    }
}
