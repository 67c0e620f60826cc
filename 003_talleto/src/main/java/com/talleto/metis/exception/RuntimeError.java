/*
 * Wraps a RuntimeException and remembers its cause's simple class name. Its message methods prefix
 * the text with an HTML "Run-time error" header and the cause name, so Swing labels render them.
 * getOneLineMessage leaves out the header and the line break.
 */
package com.talleto.metis.exception;

public class RuntimeError extends RuntimeException
{
	private static final long serialVersionUID = -9063218961239844897L;
	private static String errMsg = "<html>Run-time error:&nbsp;&nbsp;&nbsp;";
	
	/**
	 * Null for the message-only constructor or a null cause, and then printed as an empty string.
	 */
	private String causeClassName = null; 
	
	public RuntimeError(Throwable cause)
	{
		super(cause);
		causeClassName = null != cause ? cause.getClass().getSimpleName() : null;
	}

	public RuntimeError(String message, Throwable cause)
	{
		super(message, cause);
		causeClassName = null != cause ? cause.getClass().getSimpleName() : null;
	}

	public RuntimeError(String message)
	{
		super(message);
	}

	@Override
	public String getLocalizedMessage()
	{
		return errMsg + (null != causeClassName ? causeClassName : "") + "<br>" + super.getLocalizedMessage();
	}

	@Override
	public String getMessage()
	{
		return errMsg + (null != causeClassName ? causeClassName : "") + "<br>" + super.getMessage();
	}

	/**
	 * RuntimeError("x", new IOException()) gives "IOException:&nbsp;&nbsp;&nbsp;x".
	 */
	public String getOneLineMessage()
	{
		// With no cause, RuntimeError("x") gives ":&nbsp;&nbsp;&nbsp;x".
		return (null != causeClassName ? causeClassName : "") + ":&nbsp;&nbsp;&nbsp;" + super.getMessage();
	}
	
	@Override
	public String toString()
	{
		return errMsg + (null != causeClassName ? causeClassName : "") + "<br>" + super.toString();
	}
	
}
