// Stand-in for mokapot (another product). mokapot runs the supplier or runnable on the
// chosen machine; this stand-in has only this JVM, so it runs it here.
package xyz.lanvilia.mokapot.MillrInteraction;

import xyz.lanvilia.mokapot.CopiableRunnable;
import xyz.lanvilia.mokapot.CopiableSupplier;

/**
 * Entry points that milled code calls to run code at a location.
 */
public final class RemoteMillrMethods {

	private RemoteMillrMethods() {
	}

	public static Object supplyLocal(Object supplier) {
		return ((CopiableSupplier<?>) supplier).get();
	}

	public static Object supplyRemote(Object supplier) {
		return ((CopiableSupplier<?>) supplier).get();
	}

	public static void runLocal(Object runnable) {
		((CopiableRunnable) runnable).run();
	}

	public static void runRemote(Object runnable) {
		((CopiableRunnable) runnable).run();
	}
}
