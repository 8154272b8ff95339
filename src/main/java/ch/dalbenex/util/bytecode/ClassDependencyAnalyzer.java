/*
 * Uses ASM to read a class's bytecode and collect the names of the classes it refers to, either
 * directly or transitively. getRequiredClasses recurses through getDirectlyRequiredClasses, and
 * one shared set both gathers the results and prevents revisits.
 */
package ch.dalbenex.util.bytecode;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.objectweb.asm.ClassReader;

public class ClassDependencyAnalyzer {
	public static Set<String> getDirectlyRequiredClasses(String className) throws IOException {
		HashSet<String> classes = new HashSet<>();
		ClassReader classReader = new ClassReader(className);
		classReader.accept(new DependencyCollector(classes), 0);
		return classes;
	}
	
	public static Set<String> getRequiredClasses(String className) throws IOException {
		Set<String> requiredClasses = new HashSet<>();
		collectRequiredClasses(className, requiredClasses);
		return requiredClasses;
	}
	
	
	private static void collectRequiredClasses(String className, Set<String> requiredClasses) throws IOException {
		for (String clazz : getDirectlyRequiredClasses(className)) {
			// add returns false for a name already seen, which ends the recursion when classes
			// refer to each other in a cycle.
			if (requiredClasses.add(clazz)) {
				collectRequiredClasses(clazz, requiredClasses);
			}
		}
	}


}
