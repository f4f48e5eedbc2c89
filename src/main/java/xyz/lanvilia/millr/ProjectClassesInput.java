/*
 * Reads the classes of each input, either a folder tree or a jar, into a map keyed by internal
 * name and kept sorted by a TreeMap. Each class is wrapped in a RuntimeClassUnit. Later passes
 * swap in new readers through put, so the map holds the current version of each class, and Mill
 * writes them all out at the end.
 */
package xyz.lanvilia.millr;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;

import xyz.lanvilia.millr.messages.DuplicateClassNameException;
import xyz.lanvilia.millr.messages.NoClassesToMillException;

/**
 * The classes of the project to mill, by internal name.
 */
public class ProjectClassesInput {

	final Map<String, RuntimeClassUnit> classReaders = new TreeMap<>();

	/**
	 * Reads every class of the inputs: folders of class files or jars.
	 */
	ProjectClassesInput(List<File> inputs) throws IOException, DuplicateClassNameException, NoClassesToMillException {
		for (File input : inputs) {
			// The count before this input is kept to detect an input that adds no classes.
			int classesBefore = classReaders.size();
			if (input.isDirectory()) {
				List<Path> classFiles;
				// The walk is collected into a list first, and the stream is closed before any
				// file is read.
				try (Stream<Path> files = Files.walk(input.toPath())) {
					classFiles = files.filter(path -> path.toString().endsWith(".class")).collect(Collectors.toList());
				}
				for (Path classFile : classFiles) {
					add(new ClassReader(Files.readAllBytes(classFile)), input);
				}
			} else {
				try (JarFile jar = new JarFile(input)) {
					for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
						JarEntry entry = entries.nextElement();
						if (entry.getName().endsWith(".class")) {
							try (InputStream in = jar.getInputStream(entry)) {
								add(new ClassReader(in), input);
							}
						}
					}
				}
			}
			// An input that adds no class, such as an empty folder, fails the whole run.
			if (classReaders.size() == classesBefore) {
				throw new NoClassesToMillException("No class to mill in " + input);
			}
		}
	}

	private void add(ClassReader cr, File input) throws DuplicateClassNameException {
		// The name comes from the class file itself, not its path. Any name already present, from
		// any input read so far, aborts the run.
		if (classReaders.containsKey(cr.getClassName())) {
			throw new DuplicateClassNameException("The class " + cr.getClassName() + " is in two inputs, "
					+ input + " and another");
		}
		classReaders.put(cr.getClassName(), new RuntimeClassUnit(new SoftClassReader(cr)));
	}

	/**
	 * Puts a transformed or generated class into the project.
	 */
	void put(SoftClassReader classReader) {
		RuntimeClassUnit unit = classReaders.get(classReader.getClassName());
		// A name not seen before, such as a generated class, gets a new unit. A known name keeps
		// its unit and only swaps the reader, so computeFrameOK keeps the value computed for the
		// first version.
		if (unit == null) {
			classReaders.put(classReader.getClassName(), new RuntimeClassUnit(classReader));
		} else {
			unit.classReader = classReader;
		}
	}
}
