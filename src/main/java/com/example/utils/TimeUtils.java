/*
 * Keeps the part of a date-time string before its first "T", e.g. "ab-cdTxy" gives "ab-cd".
 */
package com.example.utils;

import cn.hutool.core.util.StrUtil;

public class TimeUtils {

    public static String  convertDate(String DateTime) {
        if(StrUtil.isEmpty(DateTime)){
            return "";
        }
        // Input with no "T" makes indexOf return -1 and substring throw.
        return DateTime.substring(0,DateTime.indexOf("T"));
    }
}
