package com.torrotro.deployit.plugin.api.udm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Type information of a built-in CI class. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Metadata {
    /** A virtual type is a base for other types only. */
    boolean virtual() default false;

    /** The repository roots; NESTED CIs live below another CI. */
    enum ConfigurationItemRoot {
        APPLICATIONS("Applications"), ENVIRONMENTS("Environments"), INFRASTRUCTURE("Infrastructure"), CONFIGURATION("Configuration"), NESTED(null);

        private final String rootNodeName;

        ConfigurationItemRoot(String rootNodeName) {
            this.rootNodeName = rootNodeName;
        }

        public String getRootNodeName() {
            return rootNodeName;
        }
    }
}
