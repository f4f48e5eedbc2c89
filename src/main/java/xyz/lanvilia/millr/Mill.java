/*
 * Drives a whole run. start parses the arguments; the constructor builds a class loader over the
 * inputs and reads the project's classes. mill then runs the transformation passes in a fixed
 * order, writes every project class to the output folder and prints a report. The single instance
 * sits in a static field reached through getInstance, so it must exist before ClassDataBase or
 * getClassReader is used. Classes held by the project take precedence over the class loader's
 * copies, so later passes see what earlier passes wrote.
 */
package xyz.lanvilia.millr;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

import xyz.lanvilia.millr.ImplementRemoteTransformation.Location;
import xyz.lanvilia.millr.messages.DuplicateClassNameException;
import xyz.lanvilia.millr.messages.MessageUtil;
import xyz.lanvilia.millr.messages.NoClassesToMillException;
import xyz.lanvilia.mokapot.util.UnorderedPair;

/**
 * Mills a project: reads its classes, runs the transformations over them, writes the milled
 * classes and prints the report.
 */
public class Mill {

	static final String USAGE = "usage: java -jar millr.jar [--remote CLASS]... [--local CLASS]... OUTPUT INPUT...";

	/**
	 * Set by the constructor. If Mill is constructed more than once, the last one wins.
	 */
	private static Mill instance;

	/**
	 * Loads the project's classes, as they were before milling; the JVM's class path supplies its
	 * libraries.
	 */
	private final URLClassLoader classLoader;
	private final HierarchyDataBase.HierarchyDataBaseInstance hierarchyDataBaseInstance =
			new HierarchyDataBase.HierarchyDataBaseInstance();
	/**
	 * Filled by ClassDataBase.getClassData, one entry per class name.
	 */
	final Map<String, ClassDataBase.ClassData> classDatas = new ConcurrentHashMap<>();
	/**
	 * A TreeMap, so the report lists classes in name order. Writes go through the synchronized
	 * addReasonForUnsafe.
	 */
	private final Map<String, List<Reason>> reasonsForUnsafe = new TreeMap<>();
	ProjectClassesInput pci;

	Mill(List<File> inputs) throws IOException, DuplicateClassNameException, NoClassesToMillException {
		URL[] urls = new URL[inputs.size()];
		for (int i = 0; i < urls.length; i++) {
			urls[i] = inputs.get(i).toURI().toURL();
		}
		classLoader = new URLClassLoader(urls, ClassLoader.getSystemClassLoader());
		// Set before the project classes are read. While pci is still null, getClassReader falls
		// back to the class loader, and building each RuntimeClassUnit already uses Mill's class
		// loader.
		instance = this;
		pci = new ProjectClassesInput(inputs);
	}

	public static Mill getInstance() {
		return instance;
	}

	public ClassLoader getClassLoader() {
		return classLoader;
	}

	public HierarchyDataBase.HierarchyDataBaseInstance getHierarchyDataBaseInstance() {
		return hierarchyDataBaseInstance;
	}

	public synchronized void addReasonForUnsafe(String className, Reason reason) {
		// Keeps one list per class name, in the order reasons were added.
		reasonsForUnsafe.computeIfAbsent(className, name -> new ArrayList<>()).add(reason);
	}

	/**
	 * @return the result of the call, or empty when it throws
	 */
	public static <T> Optional<T> tryMethodCall(IOSupplier<T> call) {
		try {
			// A null result also comes back as empty.
			return Optional.ofNullable(call.get());
		} catch (Exception | LinkageError e) {
			return Optional.empty();
		}
	}

	/**
	 * @return the project's current class when it holds one, else the class file from the class
	 *         loader
	 */
	public static ClassReader getClassReader(String internalName) throws IOException {
		Mill mill = getInstance();
		// pci is null while the constructor is still reading inputs.
		RuntimeClassUnit unit = mill.pci == null ? null : mill.pci.classReaders.get(internalName);
		if (unit != null) {
			return unit.getClassReader();
		}
		// Closing the stream here releases it after the reader has copied the bytes. A missing
		// resource becomes an IOException.
		try (InputStream in = mill.classLoader.getResourceAsStream(internalName + ".class")) {
			if (in == null) {
				throw new IOException("Cannot find class " + internalName);
			}
			return new ClassReader(in);
		}
	}

	public static void main(String[] args) {
		System.exit(start(args));
	}

	/**
	 * @return the exit code: 0 when the project is milled, 2 for a usage mistake, 1 otherwise
	 */
	static int start(String[] args) {
		Map<String, Location> locations = new HashMap<>();
		List<File> paths = new ArrayList<>();
		for (int i = 0; i < args.length; i++) {
			// A flag given as the last argument, with no class name after it, is treated as a
			// path.
			if ((args[i].equals("--remote") || args[i].equals("--local")) && i + 1 < args.length) {
				// Dotted names become internal names, so "a.b.C" becomes "a/b/C". If a class is
				// named twice, the later flag wins.
				locations.put(args[i + 1].replace('.', '/'), args[i].equals("--remote") ? Location.Remote : Location.Local);
				i++;
			} else {
				paths.add(new File(args[i]));
			}
		}
		// At least an output and one input are needed, for example "out in.jar". Otherwise the
		// usage line is printed and the exit code is 2.
		if (paths.size() < 2) {
			System.err.println(USAGE);
			return 2;
		}
		try {
			// The first path is the output folder. All the others are inputs.
			new Mill(paths.subList(1, paths.size())).mill(locations, paths.get(0));
			return 0;
		} catch (NoClassesToMillException | DuplicateClassNameException e) {
			System.err.println(e.getMessage());
		} catch (Exception e) {
			MessageUtil.error(e).report();
		}
		return 1;
	}

	/**
	 * Runs the passes in the order in which each reads what the one before wrote, writes every
	 * class into the output folder, then prints the report.
	 */
	void mill(Map<String, Location> locations, File output) throws Exception {
		// The analysis runs on the classes before any pass has changed them.
		ClassPathAnalyzer analyzer = new ClassPathAnalyzer(pci);
		Map<Node<List<String>>, Set<String>> packageGroups = analyzer.getDependenciesMap();
		String[] nonMilledPath = analyzer.getNonMilledPath();
		new CertificationTransformation(pci).carryTransformation();
		new LambdaRemovalTransformation(pci).carryTransformation();
		// Takes the set of methods recorded by the lambda-removal pass, so it must run after that
		// pass.
		new CreateVisibleWrapper(pci, LambdaRemovalTransformation.getSetMethodsToWrapandFlush()).carryTransformation();
		// The location and remote-wrapper passes run only when at least one --remote or --local
		// flag was given.
		if (!locations.isEmpty()) {
			new CreateObjectToLocationsTransformation(pci, locations).carryTransformation();
			new CreateVisibleWrapper(pci, ImplementRemoteTransformation.getSetMethodsToWrapandFlush())
					.carryTransformation();
		}
		new ImplementMilledClassTransformation(pci).carryTransformation();
		new GetSetTransformation(pci).carryTransformation();
		new GetSetTransformationTwo(pci).carryTransformation();
		new ImplementUIDTransformation(pci).carryTransformation();
		VisibilityTransformationTwo visibility = new VisibilityTransformationTwo(pci, getPackagePrivateMethods());
		visibility.carryTransformation();
		// The counters are static, so they are reset to keep an earlier run in the same JVM from
		// adding to this report.
		CounterTransformation.counterMilled = CounterTransformation.counterAPI = 0;
		new CounterTransformation(pci).carryTransformation();

		for (Map.Entry<String, RuntimeClassUnit> entry : pci.classReaders.entrySet()) {
			// With flags 0, no frames or maximums are recomputed; the bytes are copied as the
			// current reader holds them.
			ClassWriter cw = new ClassWriter(0);
			entry.getValue().getClassReader().accept(cw, 0);
			// The internal name becomes a relative path, so "a/b/C" is written to
			// output/a/b/C.class.
			InputOutput.writeClassWriter(cw, new File(output, entry.getKey() + ".class"));
		}

		System.out.println("== Package groups, each with the groups it depends on");
		for (Node<List<String>> group : packageGroups.keySet()) {
			// A group is left out of its own dependency list. The other groups' names are sorted.
			System.out.println("  " + group.node + " depends on " + group.setInputVertex.stream()
					.filter(node -> node != group).map(node -> node.node.toString()).sorted()
					.collect(Collectors.joining(" ")));
		}
		System.out.println("== Class-path entries that the project uses and millr does not mill");
		for (String entry : nonMilledPath) {
			System.out.println("  " + entry);
		}
		System.out.println("== Reasons why classes are unsafe");
		reasonsForUnsafe.forEach((className, reasons) -> {
			System.out.println("  " + className);
			reasons.forEach(reason -> System.out.println("    " + reason));
		});
		System.out.println("== Visibility conflicts");
		for (UnorderedPair<MethodParameter> pair : visibility.getConflictRelation()) {
			System.out.println("  " + pair.getFirst() + " <-> " + pair.getSecond());
		}
		System.out.println("== Call counts");
		System.out.println("  calls to milled methods: " + CounterTransformation.counterMilled);
		System.out.println("  calls to API methods: " + CounterTransformation.counterAPI);
	}

	/**
	 * @return for each class of the project and each of its superclasses, its package-private
	 *         methods, constructors and static initialisers aside
	 */
	private Map<String, List<MethodParameter>> getPackagePrivateMethods() {
		Map<String, List<MethodParameter>> methods = new HashMap<>();
		for (String className : pci.classReaders.keySet()) {
			// Walks from each project class up through its known superclasses. A superclass shared
			// by several classes is computed again and stored again with the same list.
			for (Optional<ClassDataBase.ClassData> cd = Optional.of(ClassDataBase.getClassData(className)); cd
					.isPresent(); cd = cd.get().getSuperClass().map(Supplier::get)) {
				methods.put(cd.get().nameClass, cd.get().getDirectMethods().values().stream()
						.filter(mp -> mp.isPackagePrivate() && !mp.methodName.startsWith("<"))
						.collect(Collectors.toList()));
			}
		}
		return methods;
	}
}
