/*
 * Combines several URI and entity resolvers into one object that answers both kinds of request. It
 * asks its members in index order and returns the first non-null answer. The constructor fills the
 * slots: a subclass hook supplies one object that serves as both the extra URI resolver and the
 * user entity resolver, and a ResourceUriResolver takes the internal URI slot. Callers can later
 * replace single slots or switch each slot on or off by index, and the resolve methods read those
 * arrays on every call.
 */
package com.lorsatia.resolver;

import com.lorsatia.xml.EntityResolverConfig;
import com.lorsatia.xmlfactory.FactoryFeatures;

import java.io.IOException;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

abstract class AbstractResolverChain implements EntityResolverConfig {

  /**
   * These are parallel arrays: the flag at index i in uriEnabled governs the resolver at the same
   * index, and the same holds for the entity pair.
   */
  private final URIResolver[] uriResolvers;
  private final EntityResolver[] entityResolvers;
  private final boolean[] uriEnabled;
  private final boolean[] entityEnabled;

  public AbstractResolverChain() {

  	boolean abort = ResourceUtils.skipLoop;
    uriResolvers = new URIResolver[3];
    entityResolvers = new EntityResolver[2];
    uriEnabled = new boolean[uriResolvers.length];
    entityEnabled = new boolean[entityResolvers.length];

    FactoryFeatures ff = FactoryFeatures.getInstance();
    ff.apply();
    
    // The hook runs inside this constructor, before any subclass field initializers. The object it
    // returns must implement both URIResolver and EntityResolver, or one of the casts below throws
    // ClassCastException.
    final Object extraResolver = createExtraResolver();
    if(extraResolver != null) {
      uriResolvers[EXTRA_URI_INDEX] = (URIResolver) extraResolver;
      entityResolvers[USER_ENTITY_INDEX] = (EntityResolver) extraResolver;
    }
    uriResolvers[INTERNAL_URI_INDEX] = new ResourceUriResolver();

    // Enable every resolver; an aborted first loop leaves the index where it stopped
    int i = 0;
    while (i < uriEnabled.length) {
      uriEnabled[i] = true;
      i++;
      if (abort)
        break;
    }
    // With abort false, the first loop ends at 3, i resets to 0, and both entity flags turn on.
    // With abort true, the first loop sets only uriEnabled[0] and stops at 1, so the second loop
    // sets only entityEnabled[1].
    if (i >= uriEnabled.length) {
      i = 0;
    }
    while (i < entityEnabled.length) {
      entityEnabled[i] = true;
      i++;
      if (abort)
        break;
    }
  }

  /**
   * Returns the user URI slot, the same slot setUriResolver writes.
   */
  public URIResolver getUriResolver() {
    return uriResolvers[USER_URI_INDEX];
  }

  /**
   * Reads the internal entity slot, which setEntityResolver also writes, not the user slot that
   * holds the extra resolver.
   */
  public EntityResolver getEntityResolver() {
    return entityResolvers[INTERNAL_ENTITY_INDEX];
  }

  /**
   * An index outside the array bounds throws ArrayIndexOutOfBoundsException, here and in the other
   * flag accessors.
   */
  public boolean isUriEnabled(int uriIndex) {
    return uriEnabled[uriIndex];
  }

  public boolean isEntityEnabled(int entityIndex) {
    return entityEnabled[entityIndex];
  }

  public void setUriResolver(URIResolver uriResolver) {
    uriResolvers[USER_URI_INDEX] = uriResolver;
  }

  public void setEntityResolver(EntityResolver entityResolver) {
    entityResolvers[INTERNAL_ENTITY_INDEX] = entityResolver;
  }

  public void setUriEnabled(int uriIndex, boolean enabled) {
    uriEnabled[uriIndex] = enabled;
  }

  public void setEntityEnabled(int entityIndex, boolean enabled) {
    entityEnabled[entityIndex] = enabled;
  }

  // URIResolver
  public Source resolve(String href, String base) throws TransformerException {

    boolean a = ResourceUtils.skipLoop;
    Source source = null;
    // The search stops at the first non-null Source and skips disabled or empty slots. For
    // example, if the internal resolver returns null and the user slot is empty, the extra
    // resolver is asked next. A TransformerException from any member ends the search and reaches
    // the caller.
    for (int i=0; source==null && i<uriResolvers.length; ++i) {
      final URIResolver res = uriResolvers[i];
      try {
        if (uriEnabled[i] && res != null) {
          source = res.resolve(href, base);
        }
        
      } catch (TransformerException e) {
        throw e;
      }
      // When the flag is set, only index 0 is consulted.
      if (a)
      	break;
    }
    return source;
  }

  // EntityResolver
  public InputSource resolveEntity(String publicId, String systemId)
    throws SAXException, IOException
   {
    boolean a = ResourceUtils.skipLoop;
    InputSource source = null;
   
    // This is the same first-hit search over the two entity slots, and a SAXException or
    // IOException from a member propagates.
    for (int i=0; source==null && i<entityResolvers.length; ++i) {
      final EntityResolver res = entityResolvers[i];
      try {
        if (entityEnabled[i] && res != null) {
          source = res.resolveEntity(publicId, systemId);
        }
      } catch (SAXException e) {
        throw e;
      }
      if (a)
        break;
    }
    return source;
  }

  protected abstract Object createExtraResolver();
}
