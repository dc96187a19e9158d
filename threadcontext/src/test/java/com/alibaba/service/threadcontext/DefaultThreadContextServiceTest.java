/*
 * Each test starts DefaultThreadContextService through a container, as a caller would. Object
 * factories are configured as comma-separated class lists under "factory.<class name>", with
 * "factory.default" as the fallback. Static fields on the factories record calls and are reset
 * before each test. inOtherThread runs code on a second thread and waits for it, so tests can
 * check that attributes and objects belong to the calling thread.
 */
package com.alibaba.service.threadcontext;

import com.alibaba.service.ServiceConfig;
import com.alibaba.service.ServiceInitializationException;
import com.alibaba.service.Stateful;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;

import junit.framework.TestCase;

import org.apache.commons.configuration.BaseConfiguration;

/**
 * Each job of the service, started through the container as a caller would.
 */
public class DefaultThreadContextServiceTest extends TestCase {
	/**
	 * Nested classes load by their binary name with "$", so PREFIX + "ThingFactory" names a
	 * loadable class.
	 */
	private static final String PREFIX = DefaultThreadContextServiceTest.class.getName() + "$";

	/**
	 * Implements two interfaces so the tests can check which type names an object is stored under.
	 * madeBy shows whether a factory or the constructor built it.
	 */
	public static class Thing implements Runnable, Serializable {
		public String madeBy = "constructor";

		public void run() {
		}
	}

	/**
	 * Has no factory of its own, which tests that a subclass is not served by its superclass's
	 * factory.
	 */
	public static class Other extends Thing implements Cloneable {
	}

	/**
	 * Package-private, and the tests expect it to be stored only under Serializable, not under its
	 * own name.
	 */
	static class Hidden implements Serializable {
	}

	public static class ThingFactory implements ThreadContextObjectFactory {
		/**
		 * Counts creations across all threads, so caching per thread can be checked.
		 */
		static int created;

		public Object getObject(ThreadContextService service, String className) {
			Thing thing = new Thing();
			thing.madeBy = "ThingFactory";
			created++;
			return thing;
		}
	}

	/** Creates any class with a public no-argument constructor. */
	public static class DefaultFactory implements ThreadContextObjectFactory {
		public Object getObject(ThreadContextService service, String className) {
			try {
				return Class.forName(className).newInstance();
			} catch (Exception e) {
				// Returning null on failure lets an unknown class name yield null instead of
				// throwing.
				return null;
			}
		}
	}

	public static class WrongTypeFactory implements ThreadContextObjectFactory {
		public Object getObject(ThreadContextService service, String className) {
			// Returns a String where a Thing is wanted, and the tests expect such a result to be
			// skipped.
			return "wrong type";
		}
	}

	/** Asks the service for the name it is creating, and creates nothing. */
	public static class RecursiveFactory implements ThreadContextObjectFactory {
		static boolean called;
		/**
		 * What the service returns when asked for the same name while that name is being created.
		 */
		static Object seen;

		public Object getObject(ThreadContextService service, String className) {
			called = true;
			seen = service.getObject(className);
			return null;
		}
	}

	/**
	 * The factories' static fields outlive a single test, so they are cleared before each one.
	 */
	protected void setUp() {
		ThingFactory.created = 0;
		RecursiveFactory.called = false;
	}

	/**
	 * With a parent container, the service started here gets the parent's ThreadContextService as
	 * its parent.
	 */
	private ServiceConfig container(final String[] keysAndValues, final ServiceConfig parent) {
		BaseConfiguration configuration = new BaseConfiguration();
		configuration.addProperty("ThreadContextService.class", DefaultThreadContextService.class.getName());

		for (int i = 0; i < keysAndValues.length; i += 2) {
			configuration.addProperty("ThreadContextService." + keysAndValues[i], keysAndValues[i + 1]);
		}

		return new ServiceConfig(configuration, parent);
	}

	private ThreadContextService start(final ServiceConfig container) throws ServiceInitializationException {
		return (ThreadContextService) container.getService(ThreadContextService.SERVICE_NAME);
	}

	private ThreadContextService start(final String[] keysAndValues) throws ServiceInitializationException {
		return start(container(keysAndValues, null));
	}

	private void inOtherThread(final Runnable runnable) throws InterruptedException {
		Thread thread = new Thread(runnable);
		thread.start();
		// join waits for the thread, and makes its writes visible to the assertions that follow.
		thread.join();
	}

	public void testStartReadsFactoryListsByClassNameAndDefault() throws Exception {
		ThreadContextService service = start(new String[] {
			"factory." + Thing.class.getName(), PREFIX + "ThingFactory",
			"factory.default", PREFIX + "DefaultFactory"
		});

		assertEquals("ThingFactory", ((Thing) service.getObject(Thing.class)).madeBy);
		// Other has no factory list, so the default factory builds it with its constructor.
		assertEquals("constructor", ((Other) service.getObject(Other.class)).madeBy);
		assertNull(service.getObject("no.such.Name"));
	}

	public void testAttributesBelongToCallingThread() throws Exception {
		final ThreadContextService service = start(new String[0]);

		service.setAttribute("a", "1");
		// A null value and a null name are both expected to be ignored, leaving "a" as "1" and no
		// null among the names.
		service.setAttribute("a", null);
		service.setAttribute(null, "2");
		service.setAttribute("b", "3");
		assertEquals("1", service.getAttribute("a"));
		assertEquals(new HashSet(Arrays.asList(new String[] { "a", "b" })), service.getAttributeNames());

		service.removeAttribute("a");
		assertNull(service.getAttribute("a"));

		// The other thread stores what it saw here, for the assertions made after join.
		final Object[] seen = new Object[2];
		inOtherThread(new Runnable() {
			public void run() {
				seen[0] = service.getAttribute("b");
				seen[1] = new HashSet(service.getAttributeNames());
			}
		});
		assertNull(seen[0]);
		assertEquals(new HashSet(), seen[1]);
	}

	public void testSetObjectUnderAcceptedClassNames() throws Exception {
		ThreadContextService service = start(new String[0]);
		Other other = new Other();

		service.setObject(other);
		assertSame(other, service.getObject(Other.class));
		assertSame(other, service.getObject(Thing.class.getName()));
		assertSame(other, service.getObject(Serializable.class));
		// Exactly these three names are expected: Runnable and Cloneable are not among them.
		assertEquals(new HashSet(Arrays.asList(new String[] {
			Other.class.getName(), Thing.class.getName(), Serializable.class.getName()
		})), service.getObjectClasses());

		service.removeObject(Other.class);
		service.removeObject(Thing.class.getName());
		assertNull(service.getObject(Other.class));
		assertNull(service.getObject(Thing.class));
		// Removing by class or by name drops only that key, so the Serializable entry still holds
		// the object.
		assertSame(other, service.getObject(Serializable.class));

		Hidden hidden = new Hidden();
		service.setObject(hidden);
		assertSame(hidden, service.getObject(Serializable.class));
		assertNull(service.getObject(Hidden.class));
	}

	public void testFactoryOrderCachingAndSkippedFactories() throws Exception {
		final ThreadContextService service = start(new String[] {
			"factory." + Thing.class.getName(),
			PREFIX + "WrongTypeFactory, no.such.Factory, " + PREFIX + "RecursiveFactory, " + PREFIX + "ThingFactory",
			"factory.default", PREFIX + "DefaultFactory"
		});

		// Factories are expected to be tried in order: the wrong-type result, the unloadable class
		// and the null result are passed over until ThingFactory succeeds.
		Thing thing = (Thing) service.getObject(Thing.class);
		assertEquals("ThingFactory", thing.madeBy);
		assertTrue(RecursiveFactory.called);
		// The re-entrant request inside the factory is expected to get null rather than recurse.
		assertNull(RecursiveFactory.seen);

		assertSame(thing, service.getObject(Thing.class));
		// The second request hits the per-thread cache, so ThingFactory has run once.
		assertEquals(1, ThingFactory.created);

		final Object[] seen = new Object[1];
		inOtherThread(new Runnable() {
			public void run() {
				seen[0] = service.getObject(Thing.class);
			}
		});
		assertNotSame(thing, seen[0]);
		// A new thread has an empty cache, so the factory runs again.
		assertEquals(2, ThingFactory.created);
	}

	public void testParentSuppliesWhatChildLacks() throws Exception {
		ServiceConfig parentContainer = container(new String[] {
			"factory.default", PREFIX + "DefaultFactory"
		}, null);
		ThreadContextService parent = start(parentContainer);
		ThreadContextService child = start(container(new String[0], parentContainer));
		Thing thing = new Thing();

		parent.setAttribute("a", "parent");
		parent.setAttribute("b", "parent");
		child.setAttribute("b", "child");
		parent.setObject(thing);

		assertEquals("parent", child.getAttribute("a"));
		assertEquals("child", child.getAttribute("b"));
		// Names merge the child's and the parent's, with the child's own "b" winning over the
		// parent's.
		assertEquals(new HashSet(Arrays.asList(new String[] { "a", "b" })), child.getAttributeNames());
		assertSame(thing, child.getObject(Thing.class));
		assertTrue(child.getObjectClasses().contains(Thing.class.getName()));
		// The child has no factories of its own, so the parent's default factory builds Other.
		assertEquals("constructor", ((Other) child.getObject(Other.class)).madeBy);
	}

	public void testResetClearsOnlyCallingThread() throws Exception {
		final ThreadContextService service = start(new String[0]);
		service.setAttribute("a", "1");
		service.setObject(new Thing());

		final Object[] seen = new Object[1];
		inOtherThread(new Runnable() {
			public void run() {
				service.setAttribute("a", "other");
				((Stateful) service).reset();
				seen[0] = service.getAttribute("a");
			}
		});
		// reset on the other thread clears only that thread's attribute, and this thread keeps
		// "1".
		assertNull(seen[0]);
		assertEquals("1", service.getAttribute("a"));

		((Stateful) service).reset();
		// reset on this thread clears both its attributes and its objects.
		assertTrue(service.getAttributeNames().isEmpty());
		assertTrue(service.getObjectClasses().isEmpty());
	}
}
