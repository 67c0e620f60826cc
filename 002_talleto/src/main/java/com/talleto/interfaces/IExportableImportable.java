package com.talleto.interfaces;

import java.util.Collection;
import java.util.Map;

/**
 * Entities that can be written to and rebuilt from a single packed string.
 */
public interface IExportableImportable extends IEntity {
	/**
	 * Result of expand(): the id of the expanded entity and, for each referenced entity type, the
	 * ids of that type still to be resolved.
	 */
	public static class UnresolvedReferences {
		public Long id;
		public Map<Class<? extends IExportableImportable>, Collection<Long>> references;
	}

	/**
	 * Package the entity into a single string for use in import/export.
	 * 
	 * @return the packaged entity
	 */
	public String pack();

	/**
	 * Unpack an entity packaged using pack().
	 * 
	 * @param packedEntity
	 *            a packaged entity, as returned by pack()
	 * @return references to id objects that still need to be resolved
	 */
	public UnresolvedReferences expand(String packedEntity);
}
