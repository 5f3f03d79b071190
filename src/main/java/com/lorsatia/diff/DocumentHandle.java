package com.lorsatia.diff;

/**
 * Access to a document, its root node and its settings.
 */
public interface DocumentHandle {
  String getName();
  ElementNode getRoot();
  void addProperty( String key, String value );
  void setSettings( NamedNode settings );
  void clear(  );
  void setName( String name );
  void setRoot( ElementNode node );
}
