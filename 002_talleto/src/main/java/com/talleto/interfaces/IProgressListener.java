/*
 * Callbacks a long-running task uses to report messages, step counts, per-step and total progress
 * with their maxima, and to poll whether it should stop.
 */
package com.talleto.interfaces;

/**
 * Interface to observe progress of long-running operations.
 */
public interface IProgressListener {

	public void logMessage(String message);

	public void stepsToComplete(int n);

	public void currentStep(int n);

	public void currentStepDescription(String s);

	public void currentStepMaxValue(int n);

	public void currentStepProgress(int n);

	public void totalProgress(int n);

	public void totalProgressMaxValue(int n);

	public boolean shouldTerminate();

}
