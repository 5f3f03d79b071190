package com.lorsatia.xml;

import com.lorsatia.resolver.ResolverConfig;

/**
 * The resolver chain that resolves the entities and URIs of configuration files.
 */
public interface EntityResolverConfig extends ResolverConfig {
}
