package xyz.lanvilia.millr.util;

/**
 * Marks the classes that are built on the ASM visitor API.
 */
public interface AsmApi {
}
