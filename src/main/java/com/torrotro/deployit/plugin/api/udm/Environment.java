/*
 * Groups the containers an environment holds with the CIs used as its dictionaries. members
 * becomes SET_OF_CI over Container; dictionaries is LIST_OF_CI, so order counts when environments
 * are compared.
 */
package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Environment extends BaseConfigurationItem {
    @Property
    private Set<Container> members = new LinkedHashSet<Container>();

    @Property
    private List<ConfigurationItem> dictionaries = new ArrayList<ConfigurationItem>();

    public Set<Container> getMembers() {
        return members;
    }

    public List<ConfigurationItem> getDictionaries() {
        return dictionaries;
    }
}
