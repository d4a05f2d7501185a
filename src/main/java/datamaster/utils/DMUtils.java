/*
 * Small static helpers: null-or-empty checks, lenient int parsing, UTF-8 decoding, turning null
 * into an empty string, and logging through one SLF4J logger.
 */
package datamaster.utils;

import java.nio.charset.StandardCharsets;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DMUtils {

    private static final Logger logger= LoggerFactory.getLogger(DMUtils.class);

    public static boolean isEmpty(String str){
        return str==null || str.isEmpty();
    }

    public static boolean isEmpty(Collection<?> collection){
        return collection==null || collection.isEmpty();
    }

    public static boolean isEmpty(Object[] array){
        return array==null || array.length==0;
    }

    public static boolean isNotEmpty(String str){
        return !isEmpty(str);
    }

    // 0 - если не число
    public static int parseInt(String str){
        // Every failure gives 0, including null (trim throws), text that is not a number and
        // values outside the int range; " 42 " gives 42 and "4.2" gives 0, so 0 cannot be told
        // apart from a real zero.
        try {
            return Integer.parseInt(str.trim());
        } catch (Exception ex) {
            return 0;
        }
    }

    public static String toStr(byte[] bytes){
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Null becomes "", and anything else its toString.
     */
    public static String assertNull(Object obj){
        return obj==null? "": obj.toString();
    }

    public static void toLog(String where, Object what){
        // Throwables go to the error level with their stack trace; anything else goes to info as
        // "where: what".
        if( what instanceof Throwable )
            logger.error(where, (Throwable) what);
        else
            logger.info(where + ": " + what);
    }
}
