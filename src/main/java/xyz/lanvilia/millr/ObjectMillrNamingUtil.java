package xyz.lanvilia.millr;

/**
 * Names of the methods that millr generates. Accessors name the declaring class, so that a field
 * hidden in a subclass gets accessors of its own.
 */
public class ObjectMillrNamingUtil {

	private static final String PREFIX = "_millr_";

	public static String getNameGetterField(FieldParameter fp) {
		return getNameAccessor(fp) + "get";
	}

	public static String getNameSetterField(FieldParameter fp) {
		return getNameAccessor(fp) + "set";
	}

	private static String getNameAccessor(FieldParameter fp) {
		return PREFIX + fp.cd.nameClass.replace('/', '_') + "_" + fp.name;
	}

	/**
	 * @return true for accessors and for the millrRemoteWrapper methods
	 */
	public static boolean isComingFromMillr(MethodParameter mp) {
		return mp.methodName.startsWith(PREFIX) || mp.methodName.startsWith("millr");
	}
}
