package xyz.lanvilia.millr;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;

/**
 * Small projects for the tests: compiled from source, milled, and run.
 */
final class TestProjects {

	private static final Pattern NAME = Pattern.compile("(?:package ([\\w.]+);)?.*?(?:class|interface) (\\w+)",
			Pattern.DOTALL);

	private TestProjects() {
	}

	/**
	 * Compiles the sources for Java 8 into the folder, with the folder on the class path.
	 */
	static Path compile(Path folder, String... sources) throws IOException {
		List<JavaFileObject> files = new ArrayList<>();
		for (String source : sources) {
			Matcher m = NAME.matcher(source);
			m.find();
			String name = (m.group(1) == null ? "" : m.group(1).replace('.', '/') + "/") + m.group(2);
			files.add(new SimpleJavaFileObject(URI.create("string:///" + name + ".java"), JavaFileObject.Kind.SOURCE) {
				@Override
				public CharSequence getCharContent(boolean ignoreEncodingErrors) {
					return source;
				}
			});
		}
		Files.createDirectories(folder);
		List<String> options = Arrays.asList("--release", "8", "-g", "-nowarn", "-d", folder.toString(), "-cp",
				folder.toString());
		if (!ToolProvider.getSystemJavaCompiler().getTask(null, null, null, options, null, files).call()) {
			throw new AssertionError("the test project does not compile");
		}
		return folder;
	}

	/**
	 * A Mill over the inputs, with its project read.
	 */
	static Mill mill(Path... inputs) throws Exception {
		List<File> files = new ArrayList<>();
		for (Path input : inputs) {
			files.add(input.toFile());
		}
		return new Mill(files);
	}

	static ClassNode classNode(ClassReader cr) {
		ClassNode cn = new ClassNode();
		cr.accept(cn, 0);
		return cn;
	}

	static ClassNode classNode(Path folder, String internalName) throws IOException {
		return classNode(new ClassReader(Files.readAllBytes(folder.resolve(internalName + ".class"))));
	}

	static final String MILLED_EXAMPLE = Path.of("target", "milled-example").toString();
	private static String[] milledExample;

	/**
	 * The start run once over the example, as the README runs it, into MILLED_EXAMPLE.
	 */
	static synchronized String[] milledExample() throws IOException {
		if (milledExample == null) {
			if (Files.exists(Path.of(MILLED_EXAMPLE))) {
				try (Stream<Path> files = Files.walk(Path.of(MILLED_EXAMPLE))) {
					files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
				}
			}
			milledExample = start("--remote", "example.model.Account", "--local", "example.model.SavingsAccount",
					MILLED_EXAMPLE, Path.of("target", "example").toString());
		}
		return milledExample;
	}

	/**
	 * Loads the project's current classes, as the JVM would load the milled ones.
	 */
	static ClassLoader loader(ProjectClassesInput pci) {
		return new ClassLoader(TestProjects.class.getClassLoader()) {
			@Override
			protected Class<?> findClass(String name) throws ClassNotFoundException {
				RuntimeClassUnit unit = pci.classReaders.get(name.replace('.', '/'));
				if (unit == null) {
					throw new ClassNotFoundException(name);
				}
				ClassWriter cw = new ClassWriter(0);
				unit.getClassReader().accept(cw, 0);
				byte[] bytes = cw.toByteArray();
				return defineClass(name, bytes, 0, bytes.length);
			}
		};
	}

	/**
	 * A run of the start in this JVM: its exit code, standard output and standard error.
	 */
	static String[] start(String... args) {
		int[] exit = new int[1];
		String[] outAndErr = capture(() -> exit[0] = Mill.start(args));
		return new String[] { String.valueOf(exit[0]), outAndErr[0], outAndErr[1] };
	}

	/**
	 * @return what the call printed on the standard output and the standard error
	 */
	static String[] capture(Runnable call) {
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
		ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(outBytes, true));
		System.setErr(new PrintStream(errBytes, true));
		try {
			call.run();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return new String[] { outBytes.toString(), errBytes.toString() };
	}

	/**
	 * Runs a main class in a new JVM and returns what it prints.
	 */
	static String runJava(String classPath, String... mainAndArgs) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(
				Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classPath));
		command.addAll(Arrays.asList(mainAndArgs));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		process.waitFor();
		return output;
	}
}
