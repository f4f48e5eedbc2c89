/*
 * Kinds of findings about classes that may not work across the network. Mill prints each one
 * through toString under its class name.
 */
package xyz.lanvilia.millr;

/**
 * Why a class may not work across the network.
 */
public abstract class Reason {

	/**
	 * A method that accesses a field of a class that is not milled, with the line of the access.
	 */
	static class methodAccessApiField extends Reason {
		final MethodParameter method;
		final FieldParameter field;
		final int line;

		methodAccessApiField(MethodParameter method, FieldParameter field, int line) {
			this.method = method;
			this.field = field;
			this.line = line;
		}

		@Override
		public String toString() {
			return method + " at line " + line + " accesses " + field + ", a field of a class that is not milled";
		}
	}

	/**
	 * A project class that inherits a package-private method declared outside the project,
	 * identified by its owner, name and descriptor.
	 */
	static class methodPackagePrivateOutsideProject extends Reason {
		final String className;
		final String methodName;
		final String methodDesc;
		final String ownerClass;

		methodPackagePrivateOutsideProject(String className, String methodName, String methodDesc,
				String ownerClass) {
			this.className = className;
			this.methodName = methodName;
			this.methodDesc = methodDesc;
			this.ownerClass = ownerClass;
		}

		@Override
		public String toString() {
			return className + " inherits the package-private method " + ownerClass + ":" + methodName + ":"
					+ methodDesc + " of a class outside the project";
		}
	}
}
