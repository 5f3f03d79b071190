/*
 * Builds the resolver chain with a catalog resolver over a new CatalogManager, which fills the
 * chain's extra slots.
 */
package com.lorsatia.resolver;

import org.apache.xml.resolver.CatalogManager;
import org.apache.xml.resolver.tools.CatalogResolver;

public class CatalogResolverChain extends AbstractResolverChain {

  public CatalogResolverChain() {
    super();
  }


  @Override
  protected Object createExtraResolver() {
    CatalogManager catalogManager = new CatalogManager();
    return new CatalogResolver(catalogManager);
  }
}
