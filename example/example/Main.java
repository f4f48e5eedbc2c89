/*
 * Runs a series of Java language features from main, each step printing its result: lambdas with
 * and without captured values, method references, boxing and unboxing adaptations, a lambda that
 * needs a bridge method, field updates on accounts including a static counter, a reflective call,
 * and a serialization round trip. The instance fields name, calls and next are shared state.
 * Lambdas read and update them, and the inner class reads calls only after lambdas() has run.
 */
package example;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.IntBinaryOperator;
import java.util.function.Supplier;

import example.model.Account;
import example.model.SavingsAccount;

/**
 * A small program to mill: each part prints what it does.
 */
public class Main {

	/**
	 * Text inherits text() from this interface, which returns Object, and from Texts, which
	 * returns String. A Text lambda implements the String version, so a call through Source needs
	 * a bridge method.
	 */
	interface Source {
		Object text();
	}

	interface Texts {
		String text();
	}

	/** A lambda of this interface needs a bridge method for Source.text(). */
	interface Text extends Source, Texts {
	}

	private final String name = "main";
	/**
	 * Raised by the withThis lambda in lambdas(). Inner reads it and doubles it.
	 */
	private int calls;
	/**
	 * nextLong returns this value and then advances it, so the two boxed.get() calls print 20 and
	 * 21.
	 */
	private long next = 20;

	class Inner {
		int twiceTheCalls() {
			return calls * 2;
		}
	}

	public static void main(String[] args) throws Exception {
		Main main = new Main();
		main.lambdas();
		main.fields();
		main.reflection();
		main.serialization();
		// lambdas() has already raised calls to 2 by this point, so this prints 4.
		System.out.println("inner class reads " + main.new Inner().twiceTheCalls());
	}

	static String shout(String text) {
		return text.toUpperCase();
	}

	static Integer sum(Integer a, Integer b) {
		return a + b;
	}

	private String tag(String text) {
		return name + ":" + text;
	}

	private long nextLong() {
		return next++;
	}

	static Supplier<String> constant() {
		return () -> "constant";
	}

	void lambdas() {
		// Compares the identity of two results of constant(). The outcome depends on whether the
		// runtime reuses one instance for a lambda that captures nothing.
		System.out.println("stateless lambda " + constant().get() + ", reused " + (constant() == constant()));
		int i = 3;
		long l = 4000000000L;
		double d = 2.5;
		String s = "ref";
		// Captures four effectively final locals of different types and prints "3 4000000000 2.5
		// ref".
		Supplier<String> captures = () -> i + " " + l + " " + d + " " + s;
		System.out.println("captured " + captures.get());
		// Captures this so it can read name and increment calls. The two get() calls run left to
		// right and print "main called 1, main called 2".
		Supplier<String> withThis = () -> name + " called " + (++calls);
		System.out.println("capturing this: " + withThis.get() + ", " + withThis.get());
		Function<String, String> staticRef = Main::shout;
		Function<String, String> privateRef = this::tag;
		Function<String, Integer> length = String::length;
		// Given a String argument, this reference picks the StringBuilder(String) constructor. The
		// reverse() call below then prints "constructor ref".
		Function<String, StringBuilder> constructorRef = StringBuilder::new;
		Supplier<List<String>> listRef = ArrayList::new;
		System.out.println(staticRef.apply("static ref") + ", " + privateRef.apply("private ref") + ", length "
				+ length.apply("four") + ", " + constructorRef.apply("fer rotcurtsnoc").reverse() + ", list "
				+ listRef.get().size());
		Supplier<Long> boxed = this::nextLong;
		// sum takes and returns Integer. The adaptation boxes 2 and 3, then unboxes the result 5.
		IntBinaryOperator unboxed = Main::sum;
		// Resolves to the int overload of max, so applyAsInt(7, 5) gives 7.
		IntBinaryOperator max = Math::max;
		System.out.println("boxed " + boxed.get() + " " + boxed.get() + ", unboxed " + unboxed.applyAsInt(2, 3)
				+ ", max " + max.applyAsInt(7, 5));
		Text text = () -> "<" + s + ">";
		Source source = text;
		System.out.println("bridge " + source.text() + " " + text.text());
	}

	void fields() {
		// The constructor raises Account.opened. After the next updates, count is 5, total is 300
		// (printed "3.00") and rate is 1.75.
		Account account = new Account("alice", 3, 100L, 1.5);
		account.count += 2;
		account.total = account.total * 3;
		account.rate += 0.25;
		SavingsAccount savings = new SavingsAccount("bob", 0.5);
		savings.count = 7;
		// interest starts at 0.5, so it becomes 2.0.
		savings.interest *= 4;
		// Two constructors have run so far in this method, so opened becomes 2 + 10 = 12.
		Account.opened += 10;
		StringBuilder notNamed = new StringBuilder("kept new");
		System.out.println(account.describe() + "; " + savings.describe() + "; opened " + Account.opened + "; "
				+ notNamed);
	}

	void reflection() throws Exception {
		Method describe = Account.class.getMethod("describe");
		// total 2 prints as "0.02", because Format.money pads cents below 10.
		System.out.println("reflective call: " + describe.invoke(new Account("carol", 1, 2L, 0.5)));
	}

	void serialization() throws Exception {
		String who = "copied";
		// The intersection cast makes the lambda serializable. The captured value of who is
		// written along with it.
		Supplier<String> lambda = (Supplier<String> & Serializable) () -> "serializable lambda " + who;
		Account account = new Account("dave", 4, 8L, 16.0);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the stream at the end of this block flushes it before the bytes are read back
		// below.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(lambda);
			out.writeObject(account);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			// Objects are read back in the order they were written: the lambda first, then the
			// account.
			System.out.println(((Supplier<?>) in.readObject()).get() + ", " + ((Account) in.readObject()).describe());
		}
	}
}
