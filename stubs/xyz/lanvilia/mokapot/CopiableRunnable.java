// Stand-in for mokapot (another product): the interface that milled code implements.
package xyz.lanvilia.mokapot;

/**
 * A runnable that mokapot may copy to the machine where it runs.
 */
public interface CopiableRunnable {
	void run();
}
