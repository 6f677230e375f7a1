/*
 * Turns a string map into "{key|value}" segments and back. Both directions strip brace and bar
 * characters from keys and values, so those characters are lost on a round trip. Null keys are
 * skipped when writing, and null values become empty. An optional cap on total length drops
 * entries that would not fit, while later, shorter entries may still be written.
 */
package no.fenreza.lib.util;

import java.util.HashMap;
import java.util.Map;

public class MapToStringUtil {
	
    /**
     * Same stripping as encodeString; null becomes an empty string.
     */
    private static String decodeString(String s) {
    	if (s == null) { return ""; }
        return s
                .replace("}", "")
                .replace("{", "")
                .replace("|", "");
    }

    private static String encodeString(String s) {
    	if (s == null) { return ""; }
        return s
                .replace("}", "")
                .replace("{", "")
                .replace("|", "");
    }

    public static Map<String, String> deserializeMapFromString(String mapString) {
        Map<String, String> map = new HashMap<String, String>();
        // Input lacking any of the three marker characters yields an empty map.
        if (mapString == null || mapString.contains("{") == false || mapString.contains("}") == false || mapString.contains("|") == false) {
            return map;
        }
        // Each piece after a "{" looks like "key|value}". For "{a|1}{b|}" the pieces are "",
        // "a|1}" and "b|}", giving a=1 and b="".
        for (String s : mapString.split("\\{")) {
	    	try
	    	{
		        if (s.contains("|")) {
		            String[] kv = s.split("\\|");
		            String key = decodeString(kv[0]);
		            String val = decodeString(kv[1]);
		            // Entries with an empty key are dropped.
		            if (key != null && key.length() > 0) {
		                map.put(key, val);
		            }
		        }
	    	} catch (Exception e) {}
        }
        return map;
    }

    public static String serializeMapToString(Map<String, String> map) {
        return serializeMapToString(map, Integer.MAX_VALUE);
    }

    public static String serializeMapToString(Map<String, String> map, Integer maxStringLength) {
        StringBuilder mapAsString = new StringBuilder();
        int lengthSoFar = 0;
        if (map != null) {
            for (Map.Entry<String, String> kv : map.entrySet()) {
            	if (kv.getKey() == null) { continue; }
                String k = encodeString(kv.getKey());
                String v = "";
                if (kv.getValue() != null) {
                    v = encodeString(kv.getValue());
                }
                // The 3 counts "{", "|" and "}", so key "ab" with value "c" needs 6 characters.
                int serializedLength = k.length() + v.length() + 3;
                // The limit is strict. With a cap of 10 and 6 used, an entry of 4 is refused
                // because 10 is not below 10. Iteration order decides which entries fit.
                if (lengthSoFar + serializedLength < maxStringLength) {
                	lengthSoFar += serializedLength;
                    mapAsString.append('{');
                    mapAsString.append(k);
                    mapAsString.append('|');
                    if (kv.getValue() != null) {
                        mapAsString.append(v);
                	}
                	mapAsString.append('}');
                }
            }
        }
        return mapAsString.toString();
    }
}
