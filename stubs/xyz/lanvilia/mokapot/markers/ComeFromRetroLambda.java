// Stand-in for mokapot (another product): the marker that milled code carries.
package xyz.lanvilia.mokapot.markers;

/**
 * Marks a class that millr generated in place of a lambda or a call.
 */
public interface ComeFromRetroLambda {
}
