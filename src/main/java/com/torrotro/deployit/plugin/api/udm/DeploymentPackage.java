package com.torrotro.deployit.plugin.api.udm;

/** A version that ships its deployables in a package. */
public class DeploymentPackage extends Version {
}
