package com.torrotro.deployit.jetty;

import javax.servlet.ServletContextEvent;

import org.jboss.resteasy.plugins.spring.SpringContextLoaderListener;
import org.mortbay.util.MultiException;

/**
 * Extends {@link org.jboss.resteasy.plugins.spring.SpringContextLoaderListener}.  If there is a problem with loading Spring's context, we store
 * that in the static variable failures before rethrowing it.  It can later be checked by calling
 * {@link DeployitSpringContextLoaderListener#checkCorrectlyInitialized()}
 */
public class DeployitSpringContextLoaderListener extends SpringContextLoaderListener {

	/**
	 * Shared by every instance in the class loader; failures are only ever added, so once one is
	 * recorded the check keeps failing.
	 */
	private static MultiException failures = new MultiException();

	@Override
	public void contextInitialized(ServletContextEvent event) {
		try {
			super.contextInitialized(event);
		} catch(RuntimeException runtimeException) {
			// Record before rethrowing so the container still sees the failure and later callers
			// can detect it.
			failures.add(runtimeException);
			throw runtimeException;
		} catch(Error e) {
			failures.add(e);
			throw e;
		}
	}

	public static void checkCorrectlyInitialized() {
		// Does nothing if context loading never failed; otherwise throws a runtime exception
		// carrying the recorded failures.
		failures.ifExceptionThrowRuntime();
	}
}
