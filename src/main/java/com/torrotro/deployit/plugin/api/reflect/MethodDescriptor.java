/*
 * Wraps one reflective method of a CI class so it can be run on a CI as a control task.
 */
package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Parameters;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** A control task: a method of a CI's class. */
public class MethodDescriptor {
    private final Method method;

    MethodDescriptor(Method method) {
        this.method = method;
    }

    public Object invoke(ConfigurationItem ci, Parameters parameters) {
        try {
            // The parameter count decides the call: a method without parameters ignores the given
            // Parameters, any other gets them as its only argument.
            return method.getParameterTypes().length == 0 ? method.invoke(ci) : method.invoke(ci, parameters);
        } catch (InvocationTargetException e) {
            // A runtime exception thrown by the task reaches the caller unwrapped; a checked one
            // is wrapped in IllegalStateException.
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
