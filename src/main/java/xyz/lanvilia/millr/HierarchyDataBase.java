package xyz.lanvilia.millr;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.stream.Collectors;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;

public class HierarchyDataBase {

	/**
	 * The first lookup is lock-free. The recheck under the lock ensures each class name gets one
	 * node and is registered with its parent only once. Building a node recursively resolves its
	 * supertypes within the same lock.
	 */
	static NodeClass getNodeClass(ClassReader cr) {
		NodeClass nodeClass;
		if ((nodeClass = getDataBaseInstance().mapToNodeClass
				.get(cr.getClassName())) != null) {
			return nodeClass;
		}
		synchronized (NodeClass.class) {
			if ((nodeClass = getDataBaseInstance().mapToNodeClass
					.get(cr.getClassName())) == null) {
				nodeClass = new NodeClass(cr);
				// Only non-interface classes are registered as children, because interfaces have
				// no subClasses set.
				if (!nodeClass.isInterface && nodeClass.parentClass.isPresent())
					nodeClass.parentClass.get().registerChild(nodeClass);
				getDataBaseInstance().mapToNodeClass.put(cr.getClassName(),
						nodeClass);
			}
		}
		return nodeClass;
	}

	static Optional<NodeClass> getNodeClass(String name) {
		return Mill.tryMethodCall(() -> getNodeClass(Mill.getClassReader(name)));
	}

	public static class HierarchyDataBaseInstance {
		HierarchyDataBaseInstance() {
		}

		/* default */ Map<String, NodeClass> mapToNodeClass = new ConcurrentHashMap<>();
	}

	public static HierarchyDataBaseInstance getDataBaseInstance() {
		return Mill.getInstance().getHierarchyDataBaseInstance();
	}

	/**
	 * 
	 * NodeClass is the class that store the hierarchical structure: Interface, parentClass, Interface Extend, child.
	 * It also register the child but not the parent.
	 */

	static class NodeClass {

		String nameClass;
		boolean isInterface;
		Optional<NodeClass> parentClass; // link to parent class
		Set<NodeClass> subClasses; // link to all direct sub class
		NodeClass[] directInterfaces; // interface implemented

		private NodeClass(ClassReader cr) {
			this.nameClass = cr.getClassName();
			this.isInterface = (cr.getAccess() & Opcodes.ACC_INTERFACE) != 0;
			this.parentClass = HierarchyDataBase.getNodeClass(cr.getSuperName());
			if (!isInterface) {
				this.subClasses = new CopyOnWriteArraySet<>();
			}
			// Interfaces that cannot be resolved are dropped from the array.
			this.directInterfaces = Arrays.stream(cr.getInterfaces())
					.map(e -> HierarchyDataBase.getNodeClass(e)).filter(e -> e.isPresent()).map(e -> e.get())

					.collect(Collectors.toList()).toArray(new NodeClass[0]);

		}

		/**
		 * Registers a direct subclass of this class.
		 * 
		 * @return true if the subclass was not already registered
		 */
		boolean registerChild(NodeClass nodeClass) {
			return subClasses.add(nodeClass);
		}

	}
}
