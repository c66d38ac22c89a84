/*
 * Maps face tags such as "[Face:ID=7|Text=...]" to drawable names, and pulls the id and display
 * text back out of a tag.
 */
package com.evletix.fwatch.util;

import android.content.Context;

import java.util.Map;

public final class FaceUtils {
    
    // 表情表
    private static final String[] expressionTable = {
        "[Face:ID=1|Text=微笑],express_1",
        "[Face:ID=2|Text=抱歉],express_2",
        "[Face:ID=3|Text=色眯眯],express_3",
        "[Face:ID=4|Text=惊讶],express_4",
        "[Face:ID=5|Text=大哭],express_5",
        "[Face:ID=6|Text=委屈],express_6",
        "[Face:ID=7|Text=大笑],express_7",
        "[Face:ID=8|Text=抓狂],express_8",
        "[Face:ID=9|Text=困],express_9",
        "[Face:ID=10|Text=冷汗],express_10",
        "[Face:ID=11|Text=疑惑],express_11",
        "[Face:ID=12|Text=受伤],express_12",
        "[Face:ID=13|Text=敲头],express_13",
        "[Face:ID=14|Text=生气],express_14",
        "[Face:ID=15|Text=白眼],express_15",
        "[Face:ID=16|Text=可爱],express_16"
    };
    
    /**
     * Splits each entry at its comma into tag and resource name, e.g. key "[Face:ID=1|Text=微笑]"
     * maps to "express_1".
     */
    public static void fillExpressionMap(Map<String, String> expressions) {
        int size = expressionTable.length;
        for (int i = 0; i < size; ++i) {
            String[] e = expressionTable[i].split(",");
            if (e[1] != null && e[0] != null) {
                expressions.put(e[0], e[1]);
            }
        }
    }
    
    public static int getFaceResId(String faceText, String fontTxt, Context context){
        if (fontTxt != null) {
            // Looks up a drawable named faceText plus "_g" in the app package; Android returns 0
            // when no such drawable exists, as this method does when fontTxt is null.
            return context.getResources().getIdentifier(faceText+"_g", "drawable", context.getPackageName());
        }
        return 0;
    }
    
    public static String extractFaceText(String faceRawText) {
        String faceText = null;
        // 获取表情显示文字开始下标
        int beginIndex = faceRawText.lastIndexOf("Text=");
        if (beginIndex > 0) {
            int startIndex = beginIndex + "Text=".length();
            String tmp = faceRawText.substring(startIndex);
            // Drops the last character, the closing bracket; "Text=" absent or at index 0 yields
            // null.
            faceText = tmp.substring(0, tmp.length() - 1);
        }
        return faceText;
    }

    public static int parseFaceId(String tag) {
        int sepIndex = tag.indexOf('|');
        // Takes the digits between the 9-character "[Face:ID=" prefix and '|', e.g.
        // "[Face:ID=12|Text=..." gives 12.
        String id = tag.substring("[Face:ID=".length(), sepIndex);
        return Integer.parseInt(id);
    }
}
