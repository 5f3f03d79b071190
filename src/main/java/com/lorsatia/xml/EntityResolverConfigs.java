package com.lorsatia.xml;

import com.lorsatia.resolver.CatalogResolverChain;

/**
 * Creates resolver configurations.
 */
public class EntityResolverConfigs {

  /**
   * @return the chain over the bundled XML catalog resolver
   */
  public static EntityResolverConfig createDefault() {
    // A new chain on each call; callers share no resolver state.
    return new CatalogResolverChain();
  }
}
