/*
 * Checked exception with the same two constructors as NonexistentEntityException, but a separate
 * type for catch clauses.
 */
package com.talleto.metis.exception.db;

public class PreexistingEntityException extends Exception
{
	private static final long serialVersionUID = 7565277661665961652L;

	public PreexistingEntityException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public PreexistingEntityException(String message)
	{
		super(message);
	}
}
