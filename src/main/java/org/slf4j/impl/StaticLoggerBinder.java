/*
 * SLF4J's static binding hook. LoggerFactory finds this class by its fixed name, calls
 * getSingleton and asks it for the factory. That factory builds a new LoggerAdapter on every
 * getLogger call and caches none.
 */
package org.slf4j.impl;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.spi.LoggerFactoryBinder;

/**
 * The binding that SLF4J 1.7 looks up: every LoggerFactory.getLogger(...) gets a LoggerAdapter.
 */
public class StaticLoggerBinder implements LoggerFactoryBinder
{
	/**
	 * SLF4J reads this to compare the binding's API version with its own.
	 */
	public static String REQUESTED_API_VERSION = "1.7.36";

	private static final StaticLoggerBinder SINGLETON = new StaticLoggerBinder();

	private final ILoggerFactory m_oLoggerFactory = new ILoggerFactory()
	{
		public Logger getLogger(String name)
		{
			// Each call makes a fresh adapter, so two calls with the same name return different
			// objects.
			return new LoggerAdapter(name);
		}
	};

	public static final StaticLoggerBinder getSingleton()
	{
		return SINGLETON;
	}

	public ILoggerFactory getLoggerFactory()
	{
		return m_oLoggerFactory;
	}

	public String getLoggerFactoryClassStr()
	{
		return LoggerAdapter.class.getName();
	}
}
