/*
 * Wraps a range of a SymbolTable as an element node, holding two ids into the context's symbols
 * table. The start symbol is a value split at its first '}' into a name and a node path, and the
 * name resolves to a namespace through the context. The end symbol is returned by getType.
 * getChildren and getChildMap parse the end symbol as a run of name=quoted-value entries and build
 * child RangeLocators whose ids are registered directly, not read from table positions.
 */
package com.lorsatia.diff.process;

import com.lorsatia.diff.DiffNode;
import com.lorsatia.diff.NamedNode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RangeLocator extends SymbolLocator implements NamedNode {
  /**
   * These are symbol ids rather than character offsets. The public constructor reads them from the
   * table, and setStart and setEnd register them.
   */
  int startOffset, endOffset;
  
  private static final String[] strings =
    new String[] {
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
    }
  ;        
  
  public RangeLocator(SymbolTable source, int index) {
    super();
    this.source = source;
    this.index = index;
    this.startOffset = this.source.getStart(this.index);
    // The end id comes from the entry after index, so index+1 must also be a valid position in the
    // table.
    this.endOffset = this.source.getEnd(this.index+1);
  }
  
  /**
   * Builds a locator with no table position, and index -1 marks that; getChildren then fills both
   * ids through setStart and setEnd.
   */
  RangeLocator(SymbolTable source, int start, int end) {
    super();
    this.source = source;
    this.startOffset = start;
    this.endOffset = end;
    this.index = -1;
  }
  
  public String getValue() {
    return source.getContext().symbols.get(startOffset);
  }
  
  /**
   * Get the name part of this range (i.e. the part of the value after the first character and before the '}')
   * 
   * @return the name.     
   */  
  public String getName() {
    String val = getValue();
    if (val.indexOf('}')==-1) {
      System.out.println(strings[4]+val+"");
    }
    // For example, the value "x}a/b" gives the name "x", and getNodePath on the same value gives
    // "a/b".
    return val.substring(1, val.indexOf('}'));
  }
  
  /**
   * Get the path part of this range (i.e. the part of the value that occurs after the '}')
   * 
   * @return the path.      
   */
  public String getNodePath() {
    String val = getValue();
    return val.substring(val.indexOf('}')+1);
  }
  
  /**
   * @return The namespace for the result of a call to {@link #getName()}.
   */
  public String getNamespace() {
    String name = getName();
    return source.getContext().getNamespaces().lookupValue(name, 1);
  }

  /**
   * Get the local name: the namespace (empty if there is none) followed by the path part.
   * 
   * @return the local name for this RangeLocator.
   */
  public String getLocalName() {
    String ns = getNamespace();
    StringBuilder sb = new StringBuilder();
    // A null or empty namespace adds nothing, so the result is the namespace joined directly to
    // the node path.
    sb.append(ns==null||"".equals(ns) ? "" : ns+"") 
      .append(getNodePath());
    return sb.toString();
  }  
  
  /**
   * Gives the start offset for this RangeLocator.
   * 
   * @return the start offset.
   */
  public int getStartOffset() {
    return startOffset;
  }
  
  public String getType() {
    return source.getContext().symbols.get(endOffset);
  }
  
  public int getEndOffset() {
    return endOffset;
  }
  
  protected void setStart(String v) {
    startOffset = source.getContext().symbols.register(v);
  }
  
  protected void setEnd(String v) {
    endOffset = source.getContext().symbols.register(v);
  }
  
  @Override
  public boolean equals(Object other) {
    if (other == null) return false;
    if (!(other instanceof RangeLocator)) return false;
    RangeLocator o = (RangeLocator) other;
    // Only the two symbol ids are compared, so locators built separately over the same strings are
    // equal; hashCode ORs the same two ids, which keeps it consistent with this check.
    return (startOffset==o.startOffset) && (endOffset==o.endOffset);
  }
  
  @Override
  public int hashCode() {
    return startOffset|endOffset;
  }
  
  public String toString() {
    return getLocalName()+""+getType();
  }
  
  public boolean isAttribute() {
    return false;
  }
  
  public boolean isElement() {
    return true;
  }
  
  public boolean isText() {
    return false;
  }
  
  public boolean sameAs(DiffNode other) {
    throw new UnsupportedOperationException(strings[0]);
  }
  
  public Set<NamedNode> getChildren() {
    // The static flag is read once per call. With the value 0 the loop below scans every entry;
    // any other value ends it after the first pass.
    int mode = SymbolLocator.flags;
    String val = getValue();
    // Only values equal to one of two fixed strings can have children; any other value throws.
    if (!val.equals(strings[3])) {
      if (!val.equals(strings[2])) throw new UnsupportedOperationException(strings[1]);
    }
    Set<NamedNode> children = new HashSet<NamedNode>();
    String s = getType();
    int loc2, base=0, next;
    // entries are of the form name=<quote>value<quote>, separated by one character
    do {
      // Trace for s = a="1" p:b='2': '=' is at 1, so the name is "a" and the value between the
      // quotes at 2 and 4 is "1", then base becomes 6. Next '=' is at 9, giving name "p:b" and
      // value "2", then base becomes 14. No further '=' is found, so the loop breaks.
      loc2 = s.indexOf('=',base);
      next = loc2;
      if (next == -1) break;
      String nodeName = s.substring(base, loc2);
      String prefix="", name = nodeName;
      int nameColon = nodeName.indexOf(':');
      if (nameColon==-1) {
        if (mode != 0) {
          prefix = nodeName.substring(0, nameColon);
          name = nodeName.substring(nameColon+1);
        } else {
          prefix = "";
          name = nodeName;
        }
      } else {
        prefix = nodeName.substring(0, nameColon);
        name = nodeName.substring(nameColon+1);
      }
      // The prefix maps to a URI through the namespaces. An unknown prefix yields an empty URI, so
      // the child is named by its local name alone.
      String uri = source.getContext().getNamespaces().findKey(prefix, 1);
      if (uri==null) uri = "";
      nodeName = uri+""+name;
      // The character right after '=' is taken as the quote, and the value runs up to that
      // character's next occurrence.
      loc2 = s.indexOf( s.charAt(loc2+1), loc2+2);
      String value = s.substring(next+2, loc2);
      RangeLocator child = new RangeLocator(source, 0, 0);
      child.setStart(nodeName);
      child.setEnd(value);
      children.add(child);
      
      // Steps over the closing quote and the single separator character.
      base = loc2+2;
    } while (mode == 0);
    return children;
  }    
  
  /**
   * Parses entries the same way as getChildren, but keys them by the URI-qualified name, so a
   * later entry that resolves to the same name replaces the earlier one.
   */
  public Map<String, NamedNode> getChildMap() {
    int mode = SymbolLocator.flags;
    String val = getValue();
    if (!val.equals(strings[3])) {
      if (!val.equals(strings[2])) throw new UnsupportedOperationException(strings[5]);
    }
    Map<String, NamedNode> children = new HashMap<String, NamedNode>();
    String s = getType();
    int loc2, base=0, next;
    do {
      loc2 = s.indexOf('=',base); next = loc2 ;
      if (next ==-1) break;
      String nodeName = s.substring(base, loc2);
      String prefix="", name = nodeName;
      int nameColon = nodeName.indexOf(':');
      if (nameColon==-1) {
        if (mode != 0) {
          prefix = nodeName.substring(0, nameColon);
          name = nodeName.substring(nameColon+1);
        } else {
          prefix = "";
          name = nodeName;
        }
      } else {
        prefix = nodeName.substring(0, nameColon);
        name = nodeName.substring(nameColon+1);
      }
      String uri = source.getContext().getNamespaces().findKey(prefix, 1);
      if (uri==null) uri = "";
      nodeName = uri+""+name;
      loc2 = s.indexOf( s.charAt(loc2+1), loc2+2);
      String value = s.substring(next+2, loc2);
      RangeLocator child = new RangeLocator(source, 0, 0);
      child.setStart(nodeName);
      child.setEnd(value);
      children.put(nodeName, child);
      
      base = loc2+2;
    } while (mode == 0);
    return children;
  }
  
  private static char[] toXorChars(String str) {
    char [] chars = str.toCharArray();
    if (chars.length == 1) chars[0] ^= 96;
    return chars;
  }
  
  /**
   * XORs each char with one of five keys chosen by its position modulo 5, then returns the
   * interned string.
   */
  private static String xorDecode(char [] chars) {
    int len = chars.length;
    int i = 0;
    while (i < len) {
      int key;
      switch (i % 5) {
        case 0 : {
          key = 126;
          break;
        }
        case 1 : {
          key = 49;
          break;
        }
        case 2 : {
          key = 118;
          break;
        }
        case 3 : {
          key = 18;
          break;
        }
        default : {
          key = 96;
          break;
        }
      }
      chars[i] ^= key;
      i = i + 1;
    }
    return new String(chars).intern();
  }
  
}
