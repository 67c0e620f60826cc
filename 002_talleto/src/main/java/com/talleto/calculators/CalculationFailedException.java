package com.talleto.calculators;

/**
 * Checked exception the property calculators throw when a value cannot be computed. The
 * no-argument and cause-only constructors use the fixed message "Property calculation failed".
 */
public class CalculationFailedException extends Exception {

	private static final long serialVersionUID = 3544695486851206017L;

	public CalculationFailedException() {
    this("Property calculation failed", null);
  }

  /**
   * Initializes the exception with a message for the user.
   * @param message the message for the user
   */
  public CalculationFailedException(String message) {
    this(message, null);
  }


  /**
   * Initializes the exception with a <code>Throwable</code>.
   * @param cause the <code>Throwable</code> leading to this exception.
   */
  public CalculationFailedException(Throwable cause) {
    this ("Property calculation failed", cause);
  }

  /**
   * Initializes the exception with a <code>Throwable</code> and
   * a message for the user.
   *
   * @param message the message for the user
   * @param cause the <code>Throwable</code> leading to this exception.
   */
  public CalculationFailedException(String message, Throwable cause) {
    super(message, cause);
  }


}
