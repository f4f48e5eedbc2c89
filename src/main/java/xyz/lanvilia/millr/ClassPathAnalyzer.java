/*
 * Finds which class path entries hold the outside classes a ProjectClassesInput uses, and builds a
 * package dependency graph; both run a CollectDependenciesTransformation first. getNonMilledPath
 * fills classPath, which getClassPathFromClass searches, so it must run first. getDependenciesMap
 * gives each name one Node with input edges to the names it depends on. It then merges every pair
 * of nodes that each compare below the other.
 */
package xyz.lanvilia.millr;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.stream.Collectors;

import xyz.lanvilia.millr.messages.MessageUtil;

public class ClassPathAnalyzer{
	
	
	ProjectClassesInput pci;
	final String javaHome;

	String[] classPath;

	ClassPathAnalyzer(ProjectClassesInput pci){
		this.pci=pci;
		javaHome=System.getProperty("java.home");
	}

	/**
	 * Identity equality and a hash taken from a private object, so a Node holding this list keeps
	 * its hash as the list grows in merges.
	 */
	static class referenceEqualityList<T> extends ArrayList<T>{
		public referenceEqualityList(Collection<? extends T> c) {
			super(c);
		}
		
		public boolean equals(Object o){
			return this==o;
		}
		
		Object o=new Object();
		
		
		public int hashCode(){
			return o.hashCode();
		}
	}
	
	Map<Node<List<String>>,Set<String>> getDependenciesMap() {
		CollectDependenciesTransformation cdp = new CollectDependenciesTransformation(pci);
		cdp.carryTransformation();
		Map<String, Set<String>> mapDependencies=cdp.getListClassesDependencies();
		// Filled by a parallel stream, so both the map and its sets are concurrent.
		Map<Node<List<String>>,Set<String>> treeMapPackage = new ConcurrentHashMap<>();
		Map<String,Node<List<String>>> packageRegister = new ConcurrentHashMap<>();
		
		class MethodHolder{ // local class so its methods can use the local maps
		
		/**
		 * A second lookup under the register lock makes concurrent callers asking for one name get
		 * the same node.
		 */
		Node<List<String>> getPackageNodeForClass(String packageName){
			Node<List<String>> nodeClass;
			if(packageRegister.containsKey(packageName)) {
				 nodeClass = packageRegister.get(packageName);
			}
			else{
				nodeClass = new Node<>(new referenceEqualityList<>(Collections.singleton(packageName)));//we have equality issues with Collections.singleton, and it is just better this way
				synchronized(packageRegister){
					if(packageRegister.containsKey(packageName)) {
						 nodeClass = packageRegister.get(packageName);
					}
					else{
						packageRegister.put(packageName, nodeClass);
					}
				}	
			}
			return nodeClass;
			
		}
		
		 void mergeNode(Node<List<String>> nodeOne, Node<List<String>> nodeTwo,Map<Node<List<String>>,Set<String>> treeMap){
			// nodeOne stays a key of treeMap while its list grows, so a changed hash throws before
			// the map is touched.
			int hashCode=nodeOne.hashCode();
			nodeOne.node.addAll(nodeTwo.node);
			nodeTwo.setOutputVertex.remove(nodeOne);
			nodeTwo.setInputVertex.remove(nodeOne);
			nodeOne.setInputVertex.addAll(nodeTwo.setInputVertex);
			nodeOne.setOutputVertex.addAll(nodeTwo.setOutputVertex);
			if(hashCode!=nodeOne.hashCode()){
				throw new RuntimeException();
			}
			treeMap.get(nodeOne).addAll(treeMap.get(nodeTwo));
			// Every key, nodeOne included, gets nodeTwo replaced by nodeOne in its input set
			// (peek) and output set (forEach).
			treeMap.keySet().stream().peek(e->{
				if(e.setInputVertex.contains(nodeTwo)){
					e.setInputVertex.remove(nodeTwo);
					e.setInputVertex.add(nodeOne);
				}
			}).forEach(e->{
				if(e.setOutputVertex.contains(nodeTwo)){
					e.setOutputVertex.remove(nodeTwo);
					e.setOutputVertex.add(nodeOne);
				}
			});
		}
		
		}
		MethodHolder methodHolder = new MethodHolder();
		// Each key gets a node and a name set; the recheck under the lock keeps parallel threads
		// from replacing each other's set.
		mapDependencies.entrySet().parallelStream().forEach(e->{
			Node<List<String>> packageNode = methodHolder.getPackageNodeForClass(e.getKey());
			if(treeMapPackage.containsKey(packageNode)){
				treeMapPackage.get(packageNode).add(e.getKey());
			}else{
				Set<String> setPackageClasses = ConcurrentHashMap.newKeySet();
				setPackageClasses.add(e.getKey());
				synchronized(treeMapPackage){
					if(treeMapPackage.containsKey(packageNode)){
						treeMapPackage.get(packageNode).add(e.getKey());
					}else{
						treeMapPackage.put(packageNode,setPackageClasses);
					}
				}
			}
			e.getValue().stream().filter(d->{return !d.equals(e.getKey());}).forEach(dep ->packageNode.addInputNode(methodHolder.getPackageNodeForClass(dep)));
		});
		
		// Removing each outer node from treeCopy tries every pair once. Merged-away nodes are
		// skipped later and are only removed from the map after the loop, leaving the key iterator
		// undisturbed.
		Set<Node<List<String>>> treeCopy = new HashSet<>();
		treeCopy.addAll(treeMapPackage.keySet());
		Iterator<Node<List<String>>> nodeIterator = treeMapPackage.keySet().iterator();
		List<Node> listToRemove = new ArrayList<>();
		while(nodeIterator.hasNext()){
			Node<List<String>> nodeIterated = nodeIterator.next();
			if(!listToRemove.contains(nodeIterated)){
				treeCopy.remove(nodeIterated);
				for(Node<List<String>> node:treeCopy){
					if(!listToRemove.contains(node) &&
							nodeIterated.compareTo(node)<0 && node.compareTo(nodeIterated)<0){
						methodHolder.mergeNode(nodeIterated, node,treeMapPackage);
						listToRemove.add(node);
					}
				}
			}
		}
		treeMapPackage.keySet().removeAll(listToRemove);
		return treeMapPackage;
	}
	
	/**
	 * Dependency names that are not keys of pci.classReaders, each once, since they come from a
	 * set.
	 */
	String[] getClassesUsedByProject(){
		List<String> listNames = new ArrayList<>(pci.classReaders.size());
		CollectDependenciesTransformation cdp = new CollectDependenciesTransformation(pci);
		
		cdp.carryTransformation();
		// The project's own classes are milled.
		cdp.getClassDependencies().stream().filter(e->!pci.classReaders.containsKey(e)).forEach(listNames::add);
		return listNames.toArray(new String[0]);
	}
	
	/**
	 * Returns the class path entry that contains, or is contained in, the resource's file part.
	 * For file:/lib/a.jar!/p/C.class, the entry /lib/a.jar matches. Returns null for no resource,
	 * a jrt resource or no match; with several matches, any one may be returned.
	 */
	String getClassPathFromClass(String className){
		ClassLoader cl = Mill.getInstance().getClassLoader();
		URL url = cl.getResource(className+".class");
		if(url==null) {
			MessageUtil.message("NULL "+className+".class",true).emit();
			return null;
		}
		// The JDK's own classes come from its modules, not from the class path.
		if(url.getProtocol().equals("jrt")) {
			return null;
		}
		String jarFile=url.getFile();

		Optional<String> optString = Arrays.stream(classPath).filter(e->isSubString(e,jarFile) || isSubString(jarFile,e)).findAny();
		if(optString.isPresent()){
			return optString.get();
		}
		MessageUtil.message("Cannot find "+jarFile,Level.SEVERE).emit();
		return null;
	}
	
	/**
	 * Drops strTwo's first character until strOne is a prefix or strTwo is shorter.
	 * isSubString("ab","xab") fails once, then succeeds.
	 */
	boolean isSubString(String strOne, String strTwo){
		if(strOne==null || strTwo==null) {
			return false;
		}
		if(strTwo.length()<strOne.length()){
			return false;
		} else if(strTwo.startsWith(strOne)){
			return true;
		} else{
			return isSubString(strOne,strTwo.substring(1));
		}
	}
	
	String[] getNonMilledPath() throws IOException{
		// Collecting to a set removes an entry found for several classes.
		classPath=VisibilityTools.getCurrentClassPath().split(File.pathSeparator);
		String[] usedClassPaths= Arrays.stream(getClassesUsedByProject()).map(this::getClassPathFromClass).filter(e->e!=null).collect(Collectors.toSet())
				.toArray(new String[0]);
		return getClassPathRelevant(usedClassPaths);
	}
	
	private String[] getClassPathRelevant(String[] classPaths) {
		return Arrays.stream(classPaths)
				.filter(e->!isJVMClassPath(e) && !isMokapotOrMillrClassPath(e))
				.toArray(String[]::new);
	}
	
	private boolean isJVMClassPath(String classPath){
		return classPath.endsWith(File.separator+"rt.jar");
	}
	
	private boolean isMokapotOrMillrClassPath(String classPath){
		return classPath.contains("mokapot-combined/build-output") || classPath.contains("millr.jar") || classPath.contains("mokapot.jar") 
				|| classPath.contains("whitelist.jar");
	}
	
	
}
