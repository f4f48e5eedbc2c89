package xyz.lanvilia.millr;

public class VisibilityTools {

	/**
	 * @return the class path of the running JVM, which supplies the project's libraries
	 */
	public static String getCurrentClassPath() {
		return System.getProperty("java.class.path");
	}

	/**
	 * A static final field holds a value that does not change: its accesses stay direct.
	 */
	public static boolean isValueField(FieldParameter fp) {
		return fp.isStatic() && fp.isFinal();
	}
}
