package com.alibaba.service.threadcontext;

import com.alibaba.common.lang.ClassUtil;
import com.alibaba.service.Service;

import java.util.Set;

/**
 * A service that stores and retrieves attributes and objects in the current
 * thread context.
 * <P>
 * Objects not set directly by {@link ThreadContextService#setObject(Object)} can be
 * supplied by {@link ThreadContextObjectFactory} implementations, configured under
 * the <code>factory</code> section, either for a specific class name or as
 * <code>default</code> factories.
 */
public interface ThreadContextService extends Service {

	String SERVICE_NAME = ClassUtil.getShortClassName(ThreadContextService.class);
	
	/**
	 * Configuration prefix. Each key beneath it is a fully qualified class name or
	 * DEFAULT_FACTORY, and its value lists factory class names that are tried in order.
	 */
	String OBJECT_FACTORY = "factory";
	
	/**
	 * Factories under this key are tried for any name only after that name's own factories return
	 * nothing, and before the parent service is searched.
	 */
	String DEFAULT_FACTORY = "default";
	
	/**
	 * Returns the attribute with the given name.
	 * 
	 * @param name
	 * @return the attribute, or <code>null</code> if not set
	 */
	Object getAttribute(String name);

	/**
	 * Returns set of unremoved attribute names.
	 * 
	 * @return the attribute names
	 */
	Set getAttributeNames();

	/**
	 * Sets an attribute with the given name.
	 * If specified a non null object, then the previous stored
	 * value will be replaced by this if any.
	 * A <code>null</code> name or object is ignored.
	 * 
	 * @see DefaultThreadContextService#setAttribute(String, Object)
	 * @param name
	 * @param object
	 */
	void setAttribute(String name, Object object);

	/**
	 * Removes the given attribute.
	 * 
	 * @param name
	 */
	void removeAttribute(String name);

	/**
	 * Returns the object that was cached under the class's fully qualified
	 * name. Equivalent to <code>getObject(cls.getName())</code>.
	 * 
	 * @param cls
	 * @return the object, or <code>null</code> if none
	 */
	Object getObject(Class cls);

	/**
	 * Returns the object that was cached under the given name.
	 * 
	 * @param name
	 * @return the object, or <code>null</code> if none
	 */
	Object getObject(String name);

	/**
	 * Returns set of unremoved object names.
	 * 
	 * @return the object names
	 */
	Set getObjectClasses();

	/**
	 *  The given <code>object</code> will be added to the mapping using
	 *  (in the following order):
	 *  1. this object's class name as key
	 *  2. class names of its accepted superclasses as keys
	 *  3. class names of its accepted implemented interfaces as keys
	 *  
	 *  @see DefaultThreadContextService#setObject(Object)
	 * @param object
	 */
	void setObject(Object object);

	/**
	 * Removes the object for the given class.
	 * 
	 * @param cls
	 */
	void removeObject(Class cls);

	/**
	 * Removes the object for the given name.
	 * 
	 * @param name
	 */
	void removeObject(String name);
}
