package xyz.lanvilia.millr;

import java.io.File;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

import xyz.lanvilia.millr.messages.MessageUtil;
import xyz.lanvilia.mokapot.util.Holder;

public class CacheableWritableResource<U, T extends WriterReader<U>>
		extends
			SoftReadableResource<U, T>{
	
	//Pretty much the only time this is used is when the SoftReference is enqueued
	//So MOSTLY GC issues.
	static class ThreadCleaner extends Thread {
		Reference holder;
		/**
		 * Drains the shared queue and calls clear() on each reference, so a WriteWhenDelete saves
		 * its resource to its file. An interrupt ends the loop.
		 */
		public void run(){
			while(true){
				if((holder=referenceQueue.poll())!=null){
					try{
						holder.clear();
					} catch(Throwable e){
						//nothing can really be done by us at this point
					}
					continue;
				}
				synchronized(this){
					try {
						// When the queue is empty, waits up to 500 ms before polling again.
						this.wait(500);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}
	}

		private static final ReferenceQueue referenceQueue = new ReferenceQueue();

		static {
			// Writes each value that the JVM clears to its file, for as long as the JVM runs.
			ThreadCleaner cleaner = new ThreadCleaner();
			cleaner.setDaemon(true);
			cleaner.start();
		}
		
		private final Object lock = new Object();

		/**
		 * The old reference is discarded first, so its later clear() cannot write the stale value
		 * back over the deleted file.
		 */
		void setValue(U newValue){
			((WriteWhenDelete) softReference).discard();
			synchronized (lock){
				softReference = null;
				if(getFile().exists()){
					getFile().delete();
				}
				softReference = new WriteWhenDelete(newValue);
			}		
		}

		/**
		 * Discard the underlying connected file (if any), and the resource (if any)
		 */
		public void discard(){
			Holder<U> value =softReference.get();
			synchronized(lock){
				// Marked even when the JVM has already cleared the Holder, so the cleaner's later
				// clear() writes nothing over the deleted file.
				((WriteWhenDelete) softReference).discard();
				if(getFile().exists()){
					getFile().delete();
				}
			}
			if(value!=null){
				softReference.clear();
				softReference.enqueue();//We could delete the reader entirely... but it's basically only a reader provider. We will need it for writing that down... nothing more that that
				//so we just discard the content.
			}
		}
		
		public CacheableWritableResource(T writerReader, File writeablePath) {
			super(writeablePath, writerReader);
		}
		
		public CacheableWritableResource(U resource, T writerReader, File writeablePath) {

			super(writeablePath,writerReader);
			softReference=new WriteWhenDelete(resource);
		}
		
		@Override
		protected Holder<U> getNewHolder(U resource){
			return new Holder<U>(resource);
		}
		
		@Override
		public synchronized U get() throws IOException {
			synchronized(lock){
				Holder<U> holder= softReference.get();
				if(holder!=null){
					return holder.getValue();
				}
				// A discarded value, or one whose write failed, gets no file, so the read below
				// fails instead of waiting for ever.
				while(!getFile().exists() && !((WriteWhenDelete) softReference).hasBeenDiscarded){
					if(softReference.isEnqueued()){
						try {
							// wait releases lock, so clear() can take it and write the file this
							// loop is waiting for.
							lock.wait(100);
						} catch (InterruptedException e) {
							// keep waiting for the file to be written
						}
					} else{
						// The soft Holder was cleared but the strong copy remains. Enqueueing
						// hands it to the cleaner to be written, and the value is still returned
						// from memory.
						U resource = ((WriteWhenDelete) softReference).resource;
						if(resource!=null){
							softReference.enqueue();
							return resource;//we use the data in memory
						} else {
							softReference.enqueue();//This is NOT the whole picture, but we want to avoid a busy wait
						}
					}
				}
				U resource = fileHandler.read(getFile());
				// The value read from disk is wrapped again, so later calls return it from memory.
				softReference=new WriteWhenDelete(resource);
				return resource;
			}
		}
		
		protected void finalize() throws Throwable {
		    discard();
		    super.finalize();
		}
		


		@SuppressWarnings("rawtypes")
		class WriteWhenDelete extends SoftReference<Holder<U>>{

			boolean hasBeenDiscarded=false;
			
			/**
			 * A strong copy is kept beside the soft Holder, so the value still exists when clear()
			 * has to write it.
			 */
			private U resource;
			
			void discard() {
				hasBeenDiscarded=true;
				resource=null;
			}

			WriteWhenDelete(U value) {
				super(new Holder(value), referenceQueue);
				this.resource=value;
			}

			public void clear() {
				super.clear();
				synchronized(lock){
					// Set after a write or a discard, so each reference writes its file at most
					// once.
					if(hasBeenDiscarded){
						return;
					}
					try {
						fileHandler.write(resource, getFile());
					} catch (IOException e) {
						MessageUtil.warning(e).emit();
						//we do not throw an exception, we would likely be uncatched
					} 
					resource=null;
					hasBeenDiscarded=true;
				}
			}
		}

	}
