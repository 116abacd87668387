/*
 * Stand-in for the server's runtime configuration: one set of values, seen through settings
 * interfaces whose getX/isX read and setX write the value X.
 */
package org.idoox.config;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

public class Configurable {

    private final Map values = new HashMap();

    /**
     * @return a view of the given settings interface over the values of this configuration
     */
    public Object narrow(Class type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                String name = method.getName();
                synchronized (values) {
                    if (name.startsWith("set")) {
                        values.put(name.substring(3), args[0]);
                        return null;
                    }
                    return values.get(name.substring(name.startsWith("is") ? 2 : 3));
                }
            }
        });
    }
}
