/*
 * A daemon thread that, once started, parks for the given number of milliseconds and then ends the
 * JVM with status 0. parkNanos may return early.
 */
package com.zennetec.moffice.qr.invoice;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.slf4j.LoggerFactory;

public class ForcedExit extends Thread
{
	private final int delay;

	public ForcedExit(int delay)
	{
		super("ForcedExit");

		setDaemon(true);

		this.delay = delay;
	}

	@Override
	public void run()
	{
		LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(delay));

		LoggerFactory.getLogger(getClass()).info("exit");

		System.exit(0);
	}
}
