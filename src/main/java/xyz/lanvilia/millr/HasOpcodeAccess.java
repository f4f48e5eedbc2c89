package xyz.lanvilia.millr;

import org.objectweb.asm.Opcodes;

/**
 * Every check reads getOpcode as an access-flag bitmask.
 */
public interface HasOpcodeAccess extends Opcodes {


    /**
     * Wrap the access binary number to easily get information about access keywords (public, final, static etc)
     * 
     * @return the access from the constructor
     */
    public int getOpcode();

    /**
     * Check if the access for this relative object contains the "static" keyword
     * 
     * @return true if access contains "static" keyword, otherwise false
     */
    public default boolean isStatic() {
        return (getOpcode() & Opcodes.ACC_STATIC) != 0;
    }

    /**
     * Check if the access for this relative object contains the "final" keyword
     * 
     * @return true if access contains "final" keyword, otherwise false
     */
    public default boolean isFinal() {
        return (getOpcode() & Opcodes.ACC_FINAL) != 0;
    }

    /**
     * Check if the access for this relative object contains the "abstract" keyword
     * 
     * @return true if access contains "abstract" keyword, otherwise false
     */
    public default boolean isAbstract() {
        return (getOpcode() & Opcodes.ACC_ABSTRACT) != 0;
    }

    /**
     * Check if the access for this relative object contains the "public" keyword
     * 
     * @return true if access contains "public" keyword, otherwise false
     */
    public default boolean isPublic() {
        return (getOpcode() & Opcodes.ACC_PUBLIC) != 0;
    }

    /**
     * Check if the access for this relative object contains the "private" keyword
     * 
     * @return true if access contains "private" keyword, otherwise false
     */
    public default boolean isPrivate() {
        return (getOpcode() & Opcodes.ACC_PRIVATE) != 0;
    }

    /**
     * Check if the access for this relative object contains the "protected" keyword
     * 
     * @return true if access contains "protected" keyword, otherwise false
     */
    public default boolean isProtected() {
        return (getOpcode() & Opcodes.ACC_PROTECTED) != 0;
    }

    /**
     * Check if the access for this relative object contains none of "public", "private" and "protected"
     * 
     * @return true if access is package private, otherwise false
     */
    public default boolean isPackagePrivate() {
        // Example: an access value of ACC_STATIC alone has none of the three visibility bits, so
        // the result is true.
        return !isPrivate() & !isPublic() & !isProtected();
    }

    /**
     * Check if the access for this relative object contain native
     * 
     * @return true if access contain native, otherwise false
     */
    public default boolean isNative() {
        return (getOpcode() & Opcodes.ACC_NATIVE) != 0;
    }
}
