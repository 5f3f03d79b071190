package com.lorsatia.resolver;

import javax.xml.transform.URIResolver;

import org.xml.sax.EntityResolver;

/**
 * A URI and entity resolver built from a chain of resolvers, each of which
 * can be enabled or disabled by its index.
 */
public interface ResolverConfig extends URIResolver, EntityResolver {

  // Indices into the URI resolver chain
  public final static int INTERNAL_URI_INDEX = 0;
  public final static int USER_URI_INDEX = 1;
  public final static int EXTRA_URI_INDEX = 2;

  // Indices into the entity resolver chain
  public final static int INTERNAL_ENTITY_INDEX = 0;
  public final static int USER_ENTITY_INDEX = 1;

  URIResolver getUriResolver();

  EntityResolver getEntityResolver();

  boolean isUriEnabled(int uriIndex);

  boolean isEntityEnabled(int entityIndex);

  void setUriResolver(URIResolver uriResolver);

  void setEntityResolver(EntityResolver entityResolver);

  void setUriEnabled(int uriIndex, boolean enabled);

  void setEntityEnabled(int entityIndex, boolean enabled);
}
