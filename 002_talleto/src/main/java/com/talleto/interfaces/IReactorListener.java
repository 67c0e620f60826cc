package com.talleto.interfaces;

public interface IReactorListener {

	/**
	 * Receives an informational message from the reactor.
	 * 
	 * @param entry the message
	 */
	public void info(String entry);

	/**
	 * Receives a verbose message from the reactor.
	 * 
	 * @param entry the message
	 */
	public void verbose(String entry);

	/**
	 * Signals that the reactor has finished.
	 */
	public void completed();

}
