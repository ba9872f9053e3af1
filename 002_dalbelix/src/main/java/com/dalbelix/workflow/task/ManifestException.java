/*
 * Checked exception that Manifest throws when its file cannot be read or a data line does not hold
 * exactly two fields.
 */
package com.dalbelix.workflow.task;

public class ManifestException extends Exception
{
  private static final long serialVersionUID = 5033487269870937828L;

  public ManifestException()
  {
    super();
  }

  public ManifestException(String message)
  {
    super(message);
  }

  public ManifestException(Throwable cause)
  {
    super(cause);
  }


  public ManifestException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
