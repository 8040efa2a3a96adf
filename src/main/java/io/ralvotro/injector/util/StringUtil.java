/*
 * Upper-cases only the first character, e.g. "debug" becomes "Debug"; an empty input returns
 * empty.
 */
package io.ralvotro.injector.util;

public class StringUtil {
    public static String toCapitalize(String input){
        if(input.equals("")){
            return "";
        }
        else {
            return Character.toUpperCase(input.charAt(0))+input.substring(1);
        }
    }
}
