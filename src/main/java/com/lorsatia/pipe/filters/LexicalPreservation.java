package com.lorsatia.pipe.filters;

/**
 * This class controls the lexical preservation features of the LorsaTia engine.
 */
public class LexicalPreservation extends LexicalPreservationBase {

  /**
   * Whether the doctype declaration is preserved.
   * 
   * @param preserveDoctype 'true' if the doctype is to be preserved
   */
  public void setPreserveDoctype(boolean preserveDoctype) { 
    // Each setter/getter pair reads and writes one PreserveItem flag kept in the base class; the
    // pairs share no state.
    setPreserved(PreserveItem.DOCTYPE, preserveDoctype);
  }
  
  public boolean getPreserveDoctype() { 
    return isPreserved(PreserveItem.DOCTYPE);
  }

  
  /**
   * If true the XML declaration is preserved.
   * @param preserveXMLDeclaration 'true' if the XML declaration is to be preserved
   */
  public void setPreserveXMLDeclaration(boolean preserveXMLDeclaration) { 
    setPreserved(PreserveItem.XML_DECL, preserveXMLDeclaration);
  }
  
  public boolean getPreserveXMLDeclaration() { 
    return isPreserved(PreserveItem.XML_DECL);
  }

  
  /**
   * If true then any information regarding
   * the specified status of attributes is preserved. 
   * @param isPreserved 'true' if default attribute status is to be preserved
   */
  public void setPreserveDefaultAttributeInfo(boolean isPreserved) { 
    setPreserved(PreserveItem.ATTRIBUTES, isPreserved);
  }
  
  public boolean getPreserveDefaultAttributeInfo(){ 
    return isPreserved(PreserveItem.ATTRIBUTES);
  }

  
  /**
   * Whether entity references are preserved in the output.
   * 
   * @param preserveEntityReferences 'true' if entity references should be preserved
   */
  public void setPreserveEntityReferences(boolean preserveEntityReferences) { 
    setPreserved(PreserveItem.ENTITY_REF, preserveEntityReferences);
  }
  
  /**
   * The getter name is "getPreservedEntityReferences", not matching the setter, so bean-style
   * property lookup will not pair them.
   */
  public boolean getPreservedEntityReferences() { 
    return isPreserved(PreserveItem.ENTITY_REF);
  }

  
  /**
   * Whether references nested inside an entity are preserved.
   * 
   * @param preserveNestedEntityReferences 'true' to preserve nested references
   */
  public void setPreserveNestedEntityReferences(boolean preserveNestedEntityReferences) { 
    setPreserved(PreserveItem.INNER_ENTITY_REF, preserveNestedEntityReferences);
  }
  
  public boolean getPreserveNestedEntityReferences() { 
    return isPreserved(PreserveItem.INNER_ENTITY_REF);
  }

  
  /**
   * Whether the replacement text of entities is preserved.
   *
   * @param preserveEntityReplacementText 'true' to preserve entity replacement text 
   */
  public void setPreserveEntityReplacementText(boolean preserveEntityReplacementText) { 
    setPreserved(PreserveItem.ENTITY_REPLACEMENT_TEXT, preserveEntityReplacementText);
  }
  
  public boolean getPreserveEntityReplacementText() { 
    return isPreserved(PreserveItem.ENTITY_REPLACEMENT_TEXT);
  }

  
  /**
   * Whether to output the input XML's CDATA markup
   * 
   * @param preserveCDATA 'true' if CDATA blocks are preserved
   */
  public void setPreserveCDATA(boolean preserveCDATA) { 
    setPreserved(PreserveItem.CDATA, preserveCDATA);
  }
  
  public boolean getPreserveCDATA() { 
    return isPreserved(PreserveItem.CDATA);
  }

  
  /**
   * Whether to pass any comments in the input source to the output
   * @param preserveComments 'true' if all comments are preserved
   */
  public void setPreserveComments(boolean preserveComments) { 
    setPreserved(PreserveItem.COMMENT, preserveComments);
  }
  
  public boolean getPreserveComments() { 
    return isPreserved(PreserveItem.COMMENT);
  }

  
  /**
   * Whether to pass on the processing instructions that were in the input
   * source
   * @param preserveProcessingInstructions 'true' to pass on processing instructions
   */
  public void setPreserveProcessingInstructions(boolean preserveProcessingInstructions) {
    setPreserved(PreserveItem.PROCESS_INST, preserveProcessingInstructions);
  }
  
  public boolean getPreserveProcessingInstructions() {    
    return isPreserved(PreserveItem.PROCESS_INST);
  }

  
  /**
   * Whether to output ignorable white space in order to preserve the XML's
   * lexical form.
   * @param preserveIgnorableWhitespace 'true' indicates that ignorable white space is to be preserved
   */
  public void setPreserveIgnorableWhitespace(boolean preserveIgnorableWhitespace) {
    setPreserved(PreserveItem.IGNORABLE_WHITESPACE, preserveIgnorableWhitespace);
  }
  
  public boolean getPreserveIgnorableWhitespace() { 
    return isPreserved(PreserveItem.IGNORABLE_WHITESPACE);
  }


  /**
   * Set a preserve setting for all items.
   *
   */
  public void setAllPreservationItems(boolean all) {
    // Sets every item in allItems at once; later single setters override individual items.
    setPreserved(allItems, all);
  }

}
