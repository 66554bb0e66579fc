/*
 * Stand-in for the @Subscribe annotation of the t2bus event bus library (nl.javadude.t2bus), which no registry
 * serves. com.torrotro.deployit.event.EventBusHolder honours it: an event is handed to every registered object's
 * methods that carry this annotation and take one parameter of the event's type or a supertype of it.
 */
package nl.javadude.t2bus;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {
}
