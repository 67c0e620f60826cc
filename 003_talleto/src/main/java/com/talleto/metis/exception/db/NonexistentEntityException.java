/*
 * Checked exception that only carries a message and an optional cause, so callers must catch or
 * declare it.
 */
package com.talleto.metis.exception.db;

public class NonexistentEntityException extends Exception
{
	private static final long serialVersionUID = 4365131340824709752L;

	public NonexistentEntityException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public NonexistentEntityException(String message)
    {
        super(message);
    }
}
