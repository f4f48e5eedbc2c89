package xyz.lanvilia.millr;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;

import xyz.lanvilia.mokapot.util.Holder;

/**
 * A value held through a soft reference, read back from its file once the JVM has cleared it.
 */
public abstract class SoftReadableResource<U, T extends Reader<U>> {

	SoftReference<Holder<U>> softReference;
	final T fileHandler;
	private final File file;

	public SoftReadableResource(File file, T fileHandler) {
		this.file = file;
		this.fileHandler = fileHandler;
	}

	public File getFile() {
		return file;
	}

	protected abstract Holder<U> getNewHolder(U value);

	public U get() throws IOException {
		Holder<U> holder = softReference == null ? null : softReference.get();
		if (holder != null) {
			return holder.getValue();
		}
		U value = fileHandler.read(file);
		softReference = new SoftReference<>(getNewHolder(value));
		return value;
	}
}
