/*
 * Contract for entities that expose a Long identifier through getId.
 */
package com.talleto.interfaces;

public interface IEntity {

	Long getId();
	
}
