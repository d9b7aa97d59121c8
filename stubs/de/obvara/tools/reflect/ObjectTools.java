// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.reflect;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;

public class ObjectTools {
	/** The value of the bean property of bean; fails when it has no readable such property. */
	public static Object get(Object bean, String property)
			throws IntrospectionException, ReflectiveOperationException {
		for (PropertyDescriptor descriptor : Introspector.getBeanInfo(bean.getClass())
				.getPropertyDescriptors()) {
			if (descriptor.getName().equals(property) && descriptor.getReadMethod() != null) {
				return descriptor.getReadMethod().invoke(bean);
			}
		}
		throw new NoSuchMethodException("no readable property " + property + " in " + bean.getClass());
	}
}
