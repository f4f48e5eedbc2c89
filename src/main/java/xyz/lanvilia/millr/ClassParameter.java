package xyz.lanvilia.millr;

import java.io.IOException;

import xyz.lanvilia.millr.messages.NoSuchClassException;

/**
 * A class, by its internal name.
 */
public class ClassParameter {

	final String className;

	ClassParameter(String className) {
		this.className = className;
	}

	/**
	 * @throws NoSuchClassException when the class file cannot be read
	 */
	public static ClassParameter getClassParameter(String className) throws NoSuchClassException {
		try {
			Mill.getClassReader(className);
		} catch (IOException e) {
			throw new NoSuchClassException(e, className);
		}
		return new ClassParameter(className);
	}

	public String getPackage() {
		return ClassDataBase.getPackageInternal(className);
	}
}
