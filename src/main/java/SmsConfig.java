/*
 * Loads SMS billing settings from the /dcn.bin resource: the constructor reads it as UTF-8 text,
 * splits it into lines and keeps each line's value, then parseConfig decodes the entries and picks
 * a mode. Mode 0 means no pair was configured, 1 the first pair and 2 the second. The public
 * getters return code and destination arrays chosen by that mode, with the free code and
 * destination appended where asked.
 */
import java.io.IOException;
import java.io.InputStreamReader;

public final class SmsConfig {
    public boolean xEnabled;
    public int mode;
    private String salt = "YOUR_CHANNEL_ID";
    public String[] lines;
    public InputStreamReader reader = null;
    private String code1;
    private String dest1;
    private String code2;
    private String dest2;
    private String freeCode;
    private String freeDest;
    private String[] codeTable = new String[] {
        "000", "104", "105", "103", "102", "110", "106", "108", "107", "109",
        "205", "209", "207", "203", "202", "206", "208", "211", "204", "201",
        "212", "210", "306", "302", "301", "303", "307", "407", "403", "405",
        "406", "000", "507", "506", "511", "000", "000"
    };

    public SmsConfig() {
        mode = 0;

        try {
            // Any exception is only printed; a missing resource or a file of fewer than eight
            // lines fails before mode is set, so mode stays 0.
            reader = new InputStreamReader(getClass().getResourceAsStream("/dcn.bin"), "utf-8");
            StringBuffer buffer = new StringBuffer();

            while(true) {
                int i;
                if((i = reader.read()) == -1) {
                    lines = GameUtil.split(buffer.toString(), '\n');
                    reader.close();
                    int j = 0;

                    while(true) {
                        if(j >= lines.length) {
                            this.parseConfig();
                            break;
                        }

                        // Keep the text after the first ':' and drop the last character
                        String line;
                        if((line = lines[j]).length() > 0) {
                            // Without a ':', indexOf gives -1, so the whole line is kept; empty
                            // lines are left as they are.
                            String content = line.substring(line.indexOf(":") + 1);
                            lines[j] = content.substring(0, content.length() - 1);
                        }

                        ++j;
                    }
                    break;
                }

                buffer.append((char)i);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if(reader != null) {
                    reader.close();
                }
            } catch (IOException ex) {
            }

        }

    }

    // Lines 3/4 take precedence over lines 0/1; lines 6/7 hold the free code and destination
    private void parseConfig() {
        String rawCode1 = lines[0].length() <= 2? null : (decodeText(lines[0]));
        String rawDest1 = lines[1].length() <= 2? null:(decodeText(lines[1]));
        String rawCode2 = lines[3].length() <= 2? null:(decodeText(lines[3]));
        String rawDest2 = lines[4].length() <= 2? null:(decodeText(lines[4]));
        String rawFreeCode = decodeText(lines[6]);
        String rawFreeDest = decodeText(lines[7]);

        if(rawDest2 != null) {
            // A destination starting with X marks an exact code: the code is the text before the
            // first '|', and the X is removed from the destination.
            if(rawDest2.startsWith("X")) {
                xEnabled = true;
                code2 = rawCode2.substring(0, rawCode2.indexOf("|"));
                dest2 = rawDest2.substring(1);
                System.out.println("精确smSCode2: " + code2);
                System.out.println("精确smSDest2: " + dest2);
            } else {
                xEnabled = false;
                // Otherwise the code is spliced: a raw code A|B|C gives A, then salt, then
                // codeTable[7], then C. A code without '|' makes substring throw.
                code2 = rawCode2.substring(0, rawCode2.indexOf("|")) + salt + codeTable[7] + rawCode2.substring(rawCode2.lastIndexOf('|') + 1);
                dest2 = rawDest2;
                System.out.println("模糊smSCode2: " + code2);
                System.out.println("模糊smSDest2: " + dest2);
            }

            mode = 2;
        }

        // The first pair is parsed only when no second pair set mode 2, so xEnabled and mode
        // always describe a single pair.
        if(mode != 2 && rawDest1 != null) {
            if(rawDest1.startsWith("X")) {
                xEnabled = true;
                code1 = rawCode1.substring(0, rawCode1.indexOf("|"));
                dest1 = rawDest1.substring(1);
                System.out.println("精确smSCode1: " + code1);
                System.out.println("精确smSDest1: " + dest1);
            } else {
                xEnabled = false;
                code1 = rawCode1.substring(0, rawCode1.indexOf("|")) + salt + codeTable[7] + rawCode1.substring(rawCode1.lastIndexOf('|') + 1);
                dest1 = rawDest1;
                System.out.println("模糊smSCode1: " + code1);
                System.out.println("模糊smSDest1: " + dest1);
            }

            mode = 1;
        }

        // Only the first ';'-separated free entry is used; the free code is spliced like an
        // inexact code and ends with '-'.
        String[] freeCodes = GameUtil.split(rawFreeCode, ';');
        String[] freeDests = GameUtil.split(rawFreeDest, ';');
        freeCode = freeCodes[0].substring(0, freeCodes[0].indexOf("|")) + salt + codeTable[7] + freeCodes[0].substring(freeCodes[0].lastIndexOf('|') + 1) + "-";
        freeDest = freeDests[0];
        System.out.println("精确freeCode: " + freeCode);
        System.out.println("精确freeDest: " + freeDest);
    }

    private String[] getFirstPair() {
        return new String[] {
            code1, dest1
        };
    }

    private String[] getFirstWithFree() {
        return new String[] {
            code1, dest1, freeCode, freeDest
        };
    }

    private String[] getSecondPair() {
        return new String[] {
            code2, dest2
        };
    }

    public final String[] getAllCodes() {
        return new String[] {
            code2, dest2, freeCode, freeDest
        };
    }

    public final String[] getPrimaryCodes() {
        // In mode 0 this returns the first pair, whose fields are still null.
        return mode == 2? this.getSecondPair(): this.getFirstPair();
    }

    public final String[] getAllCodesForMode() {
        return mode == 2? this.getAllCodes(): this.getFirstWithFree();
    }

    public final String getDestination() {
        // Destination lines are returned as the constructor trimmed them, without decodeText.
        return mode == 2? lines[5]: lines[2];
    }

    public static String buildSentMessage(int sent, int remaining) {
        // The count shown as still needed is remaining plus one: sent 1 with remaining 2 reports 3
        // more messages.
        return "您已经发送" + sent + "条短信，" + "还需发送" + (remaining + 1) + "条短信，" + "第一条免费短信是用来接收免费游戏信息。";
    }

    // Drops the last character and shifts digits and upper-case letters back to their plain form
    private static String decodeText(String encoded) {
        byte[] origBytes;
        byte[] resultBytes = new byte[(origBytes = (encoded.substring(0, encoded.length() - 1)).getBytes()).length];

        for(int k = 0; k < origBytes.length; ++k) {
            byte c;
            // Bytes 48..50 move up 7 and 51..57 move down 3, staying within the digit range: 50
            // becomes 57 and 51 becomes 48. Bytes 65..67 move up 23 and 68..90 move down 3: 65
            // becomes 88 and 68 becomes 65. Other bytes pass through unchanged.
            if((c = origBytes[k]) >= 48 && c <= 57) {
                c = (byte)(c + (c <= 50? 7: -3));
            } else if(c >= 65 && c <= 90) {
                c = (byte)(c + (c <= 67? 23: -3));
            }

            resultBytes[k] = c;
        }

        return new String(resultBytes);
    }
}
