package com.torrotro.deployit.plugin.api.udm;

/** A CI made from a deployable that can hold embedded deployeds: a deployed or an embedded deployed. */
public interface EmbeddedDeployedContainer<D extends ConfigurationItem, C extends ConfigurationItem> extends ConfigurationItem {
    D getDeployable();

    C getContainer();
}
