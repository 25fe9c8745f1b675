package com.mivirel.reporting.job.exceptions;

/**
 * Checked exception that carries only a message.
 */
public class OrbitProcessException extends Exception
{
	/**
	* Serial version UID for serializable classes.
	*/
	private static final long serialVersionUID = 1L;

	public OrbitProcessException(String str)
	{
		super(str);
	}

}
