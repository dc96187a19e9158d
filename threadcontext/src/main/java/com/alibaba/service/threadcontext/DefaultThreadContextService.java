package com.alibaba.service.threadcontext;

import com.alibaba.common.lang.ClassInstantiationException;
import com.alibaba.common.lang.ClassLoaderUtil;
import com.alibaba.common.lang.ClassUtil;
import com.alibaba.service.GenericService;
import com.alibaba.service.ServiceInitializationException;
import com.alibaba.service.Stateful;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration.Configuration;

/**
 * Default implementation of {@link ThreadContextService}.
 * <P>
 * This implementation supports the following options:
 * <ul>
 *   <li><code>factory</code> - maps a class name, or <code>default</code>, to the class names of
 *   {@link ThreadContextObjectFactory} implementations used to create missing objects</li>
 * </ul>
 * Attributes and objects not found in this service are looked up in the parent service.
 */
public class DefaultThreadContextService extends GenericService implements ThreadContextService, Stateful {
	private HashMap factories;
	private ThreadLocal threadContext;

	// Placeholder stored while factories are being consulted, so recursive lookups return null
	private static final Object NULL_OBJECT = new Object();

	public void init() throws ServiceInitializationException {
		// Keys under the factory prefix are class names or DEFAULT_FACTORY. A key with no class
		// names is dropped, as if no factory were configured.
		Configuration factoryConfig = getConfiguration().subset(OBJECT_FACTORY);

		factories = new HashMap();
		if (factoryConfig != null) {

			Iterator i = factoryConfig.getKeys();
			while (i.hasNext()) {
				String key = (String) i.next();
				String[] classes = factoryConfig.getStringArray(key);
				if (classes != null && classes.length > 0) {
					factories.put(key, classes);
				}
			}
		}

		// Each thread gets its own empty ContextMap on first use, so entries set in one thread are
		// not seen by another.
		threadContext = new ThreadLocal() {
			protected Object initialValue() {
				return new ContextMap();
			}
		};

		super.init();
	}

	/**
	 * Clears only the calling thread's map; other threads keep their entries.
	 */
	public void reset() {
		ContextMap contextMap = getContextMap();
		contextMap.attributes.clear();
		contextMap.objects.clear();
	}

	public void destroy() {
		factories = null;
		threadContext = null;

		super.destroy();
	}

	public Object getAttribute(String name) {
		Object value = getContextMap().attributes.get(name);

		if (value == null) {
			// Search ancestors
			ThreadContextService parentService = (ThreadContextService) getParentService();
			if (parentService != null) {
				value = parentService.getAttribute(name);
			}
		}
		return value;
	}

	/**
	 * Without a parent this is the live key set of this thread's map; with a parent it is a merged
	 * copy.
	 */
	public Set getAttributeNames() {
		ThreadContextService parentService = (ThreadContextService) getParentService();
		if (parentService == null) {
			return getContextMap().attributes.keySet();
		} else {
			Set names = new HashSet(parentService.getAttributeNames());
			names.addAll(getContextMap().attributes.keySet());
			return names;
		}
	}

	/**
	 * Null names and values are ignored, so a null from the local map means no entry. Use
	 * removeAttribute to clear one.
	 */
	public void setAttribute(String name, Object value) {
		if (name != null && value != null)
			getContextMap().attributes.put(name, value);
	}

	public void removeAttribute(String name) {
		getContextMap().attributes.remove(name);
	}

	public Object getObject(Class cls) {
		return getObject(cls.getName());
	}

	public Object getObject(String name) {
		ContextMap contextMap = getContextMap();

		Object o = contextMap.objects.get(name);

		if(o != null) {
			// The marker means this thread is already resolving this name through the factories,
			// so null ends the cycle and the parent is not asked.
			return o == NULL_OBJECT ? null : o;
		}

		// This marker goes in before any factory runs, so a factory that calls back
		// getObject(name) on this service gets null instead of recursing.
		contextMap.objects.put(name, NULL_OBJECT);

		// Prevent recursive call
		
		//First look in factories registered for this specific name
		o = getObjectByFactories(name, name);
		// A created object replaces the marker and is cached for this thread. If neither factory
		// set yields one, the marker is removed so the next call tries the factories again.
		if (o != null)
			contextMap.objects.put(name, o);
		else {
			//then, in default factories
			o = getObjectByFactories(DEFAULT_FACTORY, name);
			if (o != null)
				contextMap.objects.put(name, o);
			else
				contextMap.objects.remove(name);
		}
		if (o != null) {
			// Found
			return o;
		}

		// Search ancestors
		ThreadContextService parentService = (ThreadContextService) getParentService();
		// Objects found in the parent are not cached in this thread's map.
		return parentService == null ? null : parentService.getObject(name);
	}

	/**
	 * During a factory lookup, the name being resolved is listed even though getObject returns
	 * null for it.
	 */
	public Set getObjectClasses() {
		ThreadContextService parentService = (ThreadContextService) getParentService();
		if (parentService == null) {
			return getContextMap().objects.keySet();
		} else {
			Set names = new HashSet(parentService.getObjectClasses());
			names.addAll(getContextMap().objects.keySet());
			return names;
		}
	}

	/**
	 * Keys shared with an earlier object, such as a common interface, now map to this object. A
	 * non-public class is stored only under its accepted supertypes.
	 */
	public void setObject(Object object) {
		if (object != null) {
			Class cls = object.getClass();
			ContextMap contextMap = getContextMap();

			// Attach to its own class name
			if (accept(cls)) {
				contextMap.objects.put(cls.getName(), object);
			}

			// Attach to all its superclasses names
			List superclasses = ClassUtil.getSuperclasses(cls);
			for (Iterator i = superclasses.iterator(); i.hasNext();) {
				Class superclass = (Class) i.next();
				if (accept(superclass)) {
					contextMap.objects.put(superclass.getName(), object);
				}
			}

			// Attach to all its interface names
			List interfaces = ClassUtil.getInterfaces(cls);
			for (Iterator i = interfaces.iterator(); i.hasNext();) {
				Class interfaceClass = (Class) i.next();
				if (accept(interfaceClass)) {
					contextMap.objects.put(interfaceClass.getName(), object);
				}
			}
		}
	}

	public void removeObject(Class cls) {
		removeObject(cls.getName());
	}

	public void removeObject(String name) {
		getContextMap().objects.remove(name);
	}

	/**
	 * Fetches the first object created by the series of {@link ThreadContextObjectFactory thread context
	 * factories} registered under <code>key</code> that is an instance of the given class.
	 * @param key an identifier for the series of factories to be consulted.
	 * @param className the fully qualified name of the class the created object must be an instance of.
	 * @return the first non-null value created by a factory.
	 */
	protected Object getObjectByFactories(String key, String className) {
		ThreadContextObjectFactory[] contextFactories = null;

		Object[] contextFactoryNames = (Object[]) factories.get(key);

		//// Convert String[] to Factory[] if necessary
		if (contextFactoryNames != null) {
			// init stores String arrays. After the first lookup for a key, the array holds
			// instantiated factories and later lookups reuse them.
			if (ThreadContextObjectFactory.class
					.isAssignableFrom(contextFactoryNames.getClass().getComponentType())) {
				// Instance type
				contextFactories = (ThreadContextObjectFactory[]) contextFactoryNames;
			} else {
				// Class name type
				contextFactories = new ThreadContextObjectFactory[contextFactoryNames.length];
				for (int i = 0; i < contextFactoryNames.length; i++) {
					String factoryClass = (String) contextFactoryNames[i];
					try {
						contextFactories[i] = (ThreadContextObjectFactory) ClassLoaderUtil.newInstance(factoryClass);
					} catch (ClassInstantiationException e) {
						getLogger().error("Failed to instantiate " + factoryClass, e);
					} catch (ClassNotFoundException e) {
						getLogger().error("Could not find " + factoryClass, e);
					}
				}

				// The map is replaced by a copy holding the instances, so the map other threads
				// may be reading is not changed.
				HashMap tmp = (HashMap) factories.clone();
				tmp.put(key, contextFactories);
				factories = tmp;
			}
		}
		if (contextFactories == null || contextFactories.length == 0) {
			return null;
		}

		//// Try factories
		for (int i = 0; i < contextFactories.length; i++) {
			ThreadContextObjectFactory factory = contextFactories[i];
			Object object = null;
			try {
				object = factory.getObject(this, className);
				// If the factory returned an object, ensure it is cast-able to
				// the expected class
				if (object != null) {
					ClassLoader cl = object.getClass().getClassLoader();
					// Load the expected class through the object's own class loader;
					// cl is null for bootstrap classes, then fall back to ClassLoaderUtil.
					Class clazz = cl != null ? cl.loadClass(className) : ClassLoaderUtil.loadClass(className);
					if (!clazz.isInstance(object)) {
						throw new ClassCastException("Expected " 
										+ clazz.getName() + ", but was "
										+ object.getClass().getName());
					}
				}
			} catch (Exception e) {
				getLogger().error("Failed to getObject from ThreadContextObjectFactory",	e);
				object = null;
			}
			if (object != null) {
				return object;
			}
		}
		return null;
	}
	
	protected ContextMap getContextMap() {
		return (ContextMap)threadContext.get();
	}
	
	/**
	 * java.lang types such as Object, Comparable or Runnable never become keys, and neither do
	 * non-public types. For example, a public class Foo implementing java.io.Serializable and
	 * Comparable is stored under Foo and java.io.Serializable.
	 */
	protected boolean accept(Class cls) {
		if (!cls.getName().startsWith("java.lang.")) {
			int modifier = cls.getModifiers();
			if (Modifier.isPublic(modifier)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This is an inner class rather than static so the put overrides can use the service's logger.
	 */
	public class ContextMap {
		public final Map attributes = new HashMap() {
			private static final long serialVersionUID = 3616444588211057975L;
			
			public Object put(Object attribute, Object value) {
				if (getLogger().isDebugEnabled()) {
					if (containsKey(attribute)) {
						getLogger().debug("Overwritten attribute to thread context: "+attribute+" = "+value);
					} else {
						getLogger().debug("Added attribute to thread context: "+attribute+" = "+value);
					}
				}
				return super.put(attribute, value);
			}
		};
		public final Map objects = new HashMap() {
			private static final long serialVersionUID = 3834306220235698741L;
			
			// containsKey runs before super.put so the log can tell a replacement from a new
			// entry; it is skipped when debug is off.
			public Object put(Object key, Object value) {
				if (getLogger().isDebugEnabled()) {
					if (containsKey(key)) {
						getLogger().debug("Overwritten object to thread context: "+key+" = "+value);
					} else {
						getLogger().debug("Added object to thread context: "+key+" = "+value);
					}
				}
				return super.put(key, value);
			}
		};
	}
}
