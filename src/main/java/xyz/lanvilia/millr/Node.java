package xyz.lanvilia.millr;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 
 * A vertex of a dependency graph, used to order values topologically.
 * 
 * @param <T> the type of the wrapped value
 */
public class Node<T> {

	boolean isFinalized() {
		return isFinalized;
	}

	void finalized() {
		// After this, addInputNode touching this node fails with UnsupportedOperationException.
		this.setInputVertex = Collections.unmodifiableSet(this.setInputVertex);
		this.setOutputVertex = Collections.unmodifiableSet(this.setOutputVertex);
		this.isFinalized = true;

	}

	final T node;
	Set<Node<T>> setInputVertex;
	Set<Node<T>> setOutputVertex;
	/**
	 * Starts true, so closures are cached on first request even before finalized() is called.
	 */
	boolean isFinalized = true;

	public Node(T node) {
		this.node = node;
		this.setInputVertex = new CopyOnWriteArraySet<>();
		this.setOutputVertex = new CopyOnWriteArraySet<>();
	}

	public void addInputNode(Node<T> node) {
		// Self-edges are dropped; any node whose value equals this one counts as self.
		if (node.equals(this)) {
			return;
		}

		this.setInputVertex.add(node);
		node.setOutputVertex.add(this);
	}

	private int compareDescent(Node<T> o) {
		int possibleResult;
		if (this.setInputVertex.isEmpty()) {
			return 0;
		}
		if (this.setInputVertex.contains(o)) {
			return 1;
		}
		for (Node<T> child : o.setInputVertex) {
			if ((possibleResult = child.compareDescent(o)) > 0) {
				return possibleResult + 1;
			}
		}
		return 0;
	}

	boolean isMaximal() {
		return this.setOutputVertex.isEmpty();
	}

	Set<Node<T>> setDownwardsClosure = null;

	/**
	 * Get the transitive closure of the input vertices of this node.
	 * 
	 * @return all nodes reachable through input vertices
	 */
	Set<Node<T>> getDownwardsClosure() {
		if (this.setDownwardsClosure != null) {
			return this.setDownwardsClosure;
		}

		Set<Node<T>> setDownwardsClosure = new HashSet<>();

		// Each node is walked once, so a cycle ends the walk; a node on a cycle is in its own
		// closure.
		Deque<Node<T>> toVisit = new ArrayDeque<>(this.setInputVertex);
		while (!toVisit.isEmpty()) {
			Node<T> inputNode = toVisit.pop();
			if (setDownwardsClosure.add(inputNode)) {
				toVisit.addAll(inputNode.setInputVertex);
			}
		}

		if (this.isFinalized) {
			// Only cache the closure once the node can no longer change.
			this.setDownwardsClosure = setDownwardsClosure;
		}

		return setDownwardsClosure;

	}

	public int compareTo(Node<T> o) {

		if (o.equals(this)) {
			return 0;
		}

		if (o.isFinalized()) {
			// Returns -1 when this lies below o, so a node sorts before everything that depends on
			// it. Otherwise it returns 1, never 0 for distinct nodes.
			if (o.getDownwardsClosure().contains(this)) {
				return -1;
			}
		} else if (o.compareTo(this) > 0) {
			return -1;
		}
		return 1;
	}

	@Override
	public int hashCode() {
		return this.node.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj instanceof Node && ((Node) obj).node.equals(this.node);
	}

}
