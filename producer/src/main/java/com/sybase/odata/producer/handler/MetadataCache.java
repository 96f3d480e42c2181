/*
 * Keeps one BuildFlag per connection key in a concurrent map; each flag holds the built CacheEntry
 * or null. Callers check doSynchronize without locking, then synchronize on getLock and recheck
 * doBuild, so that one thread builds while the others wait and then read getMetadata. A null
 * stored after a failure leaves the key unbuilt.
 */
package com.sybase.odata.producer.handler;

import com.sybase.odata.producer.metadata.DBMetadata;
import com.sybase.odata.producer.metadata.Mapper;
import com.sybase.odata.producer.metadata.ODataMetadata;

import java.util.concurrent.ConcurrentHashMap;

import org.pellara.edm.EdmDataServices;

/**
 * The metadata built for each connection key. One thread builds an entry while the others wait on
 * the key's lock; a failed build is tried again by the next thread.
 */
public class MetadataCache {
	private final ConcurrentHashMap<String, BuildFlag> flags = new ConcurrentHashMap<String, BuildFlag>();

	/**
	 * The build state of the key: built, or to be built under its lock.
	 */
	public BuildFlag getBuildFlag(String key) {
		// computeIfAbsent is atomic, so concurrent callers for one key share one flag and one
		// lock.
		return flags.computeIfAbsent(key, k -> new BuildFlag());
	}

	/**
	 * Stores the built entry; null after a failed build, so that the next thread builds again.
	 */
	public void cacheMetadata(String key, CacheEntry entry) {
		getBuildFlag(key).entry = entry;
	}

	/** The number of built entries. */
	public int size() {
		// Flags still waiting for a build are not counted.
		return (int) flags.values().stream().filter(f -> f.entry != null).count();
	}

	public void clearCache() {
		// Removes every flag, built or not; later calls create new flags and build again.
		flags.clear();
	}

	/**
	 * The build state of one key. The thread that gets doBuild() true under getLock() builds the
	 * entry and stores it with cacheMetadata before it leaves the lock.
	 */
	public static class BuildFlag {
		/**
		 * Volatile, so a thread that checks doSynchronize outside the lock sees an entry stored by
		 * the building thread.
		 */
		private volatile CacheEntry entry;

		/** True until the entry is built. */
		public boolean doSynchronize() {
			return entry == null;
		}

		public Object getLock() {
			// The flag itself serves as the monitor.
			return this;
		}

		/** Called under getLock(): true if the caller is to build the entry. */
		public boolean doBuild() {
			return entry == null;
		}

		public CacheEntry getMetadata() {
			return entry;
		}
	}

	/**
	 * The metadata of one connection key.
	 */
	public static class CacheEntry {
		private final DBMetadata dbMetadata;
		private final ODataMetadata odataMetadata;
		private final EdmDataServices edm;
		private final Mapper mapper;

		public CacheEntry(DBMetadata dbMetadata, ODataMetadata odataMetadata, EdmDataServices edm, Mapper mapper) {
			this.dbMetadata = dbMetadata;
			this.odataMetadata = odataMetadata;
			this.edm = edm;
			this.mapper = mapper;
		}

		public DBMetadata getDBMetadata() {
			return dbMetadata;
		}

		public ODataMetadata getODataMetadata() {
			return odataMetadata;
		}

		public EdmDataServices getEdm() {
			return edm;
		}

		public Mapper getMapper() {
			return mapper;
		}
	}
}
