/*
 * Creates class writers bound to the class loader of the shared Mill instance. Each writer keeps
 * the flags it was built with, so isStateLess can report whether they were 0 or 1.
 */
package xyz.lanvilia.millr;

import org.objectweb.asm.ClassReader;

import xyz.lanvilia.millr.generation.ClassWriterWithClassLoader;

public class MillrClassWriter extends ClassWriterWithClassLoader{
	public boolean isStateLess(){
		return flags == 0 || flags == 1;
	}
	int flags;
	public MillrClassWriter(int flags){
		super(flags,Mill.getInstance().getClassLoader());
		this.flags = flags;
	}
	public MillrClassWriter(ClassReader classReader, int flags){
		super(classReader, flags,Mill.getInstance().getClassLoader());
		this.flags = flags;
	}
}
