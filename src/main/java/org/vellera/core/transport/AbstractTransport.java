package org.vellera.core.transport;

import org.vellera.core.SOAPTransport;

/**
 * Base transport class. It holds the retry count, retryOnTimeout and timeout
 * properties shared by the derived transport classes.
 */
public abstract class AbstractTransport implements SOAPTransport
{
	private boolean _retryOnTimeout = false;
	/**
	 * Defaults to 1 until setRetryCount is called, and retry on timeout stays off until enabled.
	 */
	private int _retryCount = 1;
	/**
	 * Stays 0 unless setTimeout is called.
	 */
	private long _timeout;
	
	@Override
	public int getRetryCount()
	{
		return _retryCount;
	}

	@Override
	public long getTimeout()
	{
		return _timeout;
	}

	@Override
	public boolean getRetryOnTimeout()
	{
		return _retryOnTimeout;
	}

	@Override
	public void setRetryOnTimeout(boolean retryOnTimeout)
	{
		_retryOnTimeout = retryOnTimeout;
	}

	@Override
	public void setRetryCount(int retryCount)
	{
		// Stored as given with no range check, so zero or negative counts reach callers unchanged.
		_retryCount = retryCount;
	}

	@Override
	public void setTimeout(long timeout)
	{
		_timeout = timeout;
	}
}
