/*
 * Static helper that throws NullPointerException on a null reference and otherwise returns it
 * unchanged.
 */
package ru.zalsano.ttchats.utils;

public class GlobalUtils {
    public static Object checkNotNull(Object ref){
        if(ref == null){
            throw new NullPointerException();
        }
        return ref;
    }
}
