/*
 * Reads configuration items from XStream XML and resolves the references between them once a whole
 * document has been read. Each unmarshal call stores the item by id in a per-thread map, adds that
 * item's unresolved references to a per-thread list, and records the repository adapter factory
 * for the thread. After all items are read, postProcess must be called once. It resolves the
 * collected references against the map and a repository adapter, then always clears the
 * thread-local state.
 */
package com.torrotro.deployit.core.rest.xml;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.torrotro.deployit.core.xml.PasswordEncryptingXStreamCiConverter;
import com.torrotro.deployit.engine.api.dto.ValidatedConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.repository.RepositoryAdapterFactory;
import com.torrotro.xltype.serialization.CiReference;
import com.torrotro.xltype.serialization.ConfigurationItemConverter;
import com.torrotro.xltype.serialization.util.ReferenceUtils;
import com.torrotro.xltype.serialization.xstream.CiXstreamReader;
import com.torrotro.xltype.serialization.xstream.XStreamProvider;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@XStreamProvider(tagName = "configuration-item", readable = ConfigurationItem.class)
public class XStreamCiConverterWithRepository extends PasswordEncryptingXStreamCiConverter {
    /**
     * Keyed by CI id, so two items with the same id in one document leave only the last one read.
     */
    static final ThreadLocal<Map<String, ConfigurationItem>> DESERIALIZATION_CONTEXT = ThreadLocal.withInitial(Maps::newHashMap);
    static final ThreadLocal<List<CiReference>> DESERIALIZATION_REFERENCES = ThreadLocal.withInitial(Lists::newArrayList);
    static final ThreadLocal<RepositoryAdapterFactory> REPOSITORY_ADAPTER_FACTORY = new ThreadLocal<>();

    private final RepositoryAdapterFactory factory;

    @Autowired
    public XStreamCiConverterWithRepository(RepositoryAdapterFactory factory) {
        this.factory = factory;
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        ConfigurationItemConverter converter = createConverter(context);

        ConfigurationItem ci = converter.readCi(new CiXstreamReader(reader));
        DESERIALIZATION_REFERENCES.get().addAll(converter.getReferences());
        // Recording the factory marks that this thread read at least one item; postProcess passes
        // no repository adapter when it is unset.
        REPOSITORY_ADAPTER_FACTORY.set(factory);

        if (ci instanceof ValidatedConfigurationItem) {
            // Stores the wrapped item rather than the validation wrapper, so references resolve to
            // the underlying configuration item.
            DESERIALIZATION_CONTEXT.get().put(ci.getId(), ((ValidatedConfigurationItem) ci).getWrapped());
        } else {
            DESERIALIZATION_CONTEXT.get().put(ci.getId(), ci);
        }
        return ci;
    }

    static void postProcess() {
        try {
            RepositoryAdapterFactory factory = REPOSITORY_ADAPTER_FACTORY.get();
            ReferenceUtils.resolveReferences(DESERIALIZATION_REFERENCES.get(), DESERIALIZATION_CONTEXT.get(), factory != null ? factory.create() : null);
        } finally {
            // Clearing in finally means a failed resolution does not leak items into the next
            // document read on a pooled thread.
            clear();
        }
    }

    public static void clear() {
        DESERIALIZATION_REFERENCES.remove();
        DESERIALIZATION_CONTEXT.remove();
        REPOSITORY_ADAPTER_FACTORY.remove();
    }
}
