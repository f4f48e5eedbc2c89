/*
 * Deprecated holder of a static, initially empty string set shared with subclasses.
 */
package xyz.lanvilia.millr.DeprecatedClasses;

import java.util.HashSet;
import java.util.Set;

@Deprecated
public class ArrayTypes {


    protected static Set<String> classParameter = new HashSet<>();
    
    public static void setSetClass(Set<String> setClass) {
    }
}
