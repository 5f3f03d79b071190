package com.lorsatia.diff.process;

import com.lorsatia.diff.Cache;
import com.lorsatia.diff.ComparisonOptions;
import com.lorsatia.diff.DiffContext;
import com.lorsatia.diff.PrefixMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.XMLConstants;

/**
 * The content of one document as the loader reports it: a run of tokens (element names,
 * attribute names and values, texts), each the index of its string in the shared symbols,
 * and the tree of nodes over them. Text is stored with the comparison options applied.
 */
public class SymbolTable {

  /**
   * The strings the tokens refer to and the namespaces in scope, shared by both documents
   * so that equal strings have equal indexes.
   */
  public static class Context {
    public final Cache words;
    public final Cache symbols;
    private final PrefixMap namespaces;

    Context(Cache words, Cache symbols, PrefixMap namespaces) {
      this.words = words;
      this.symbols = symbols;
      this.namespaces = namespaces;
    }

    public PrefixMap getNamespaces() {
      return namespaces;
    }
  }

  final DiffContext session;
  private final Context context;
  /**
   * Starts with room for 64 tokens and doubles when full: 64, 128, 256. texts keeps one entry per
   * token, so the two share indexes.
   */
  private int[] tokens = new int[64];
  private int size;
  private final List<String> texts = new ArrayList<String>();
  private final List<NodeLocator> open = new ArrayList<NodeLocator>();
  NodeLocator top;
  String label = "";

  public SymbolTable(DiffContext session) {
    this.session = session;
    this.context = new Context(session.getCommonCache(), session.getCommonCache(), session.getHandler());
  }

  public Context getContext() {
    return context;
  }

  public String getLabel() {
    return label;
  }

  /**
   * Returns the new token's index. The null added to texts holds that index's slot, and only text
   * tokens later fill it.
   */
  private int addToken(int symbol) {
    if (size == tokens.length) {
      tokens = Arrays.copyOf(tokens, size * 2);
    }
    tokens[size] = symbol;
    texts.add(null);
    return size++;
  }

  /** The number of tokens read. */
  int size() {
    return size;
  }

  public int getStart(int index) {
    return tokens[index];
  }

  public int getEnd(int index) {
    return tokens[index];
  }

  public int getWordIndex(int index) {
    return tokens[index];
  }

  /** The text of a text token as the document has it. */
  String getText(int index) {
    return texts.get(index);
  }

  public void startElement(String name) {
    // The parent is read before the new node is pushed. Any element started while nothing is open
    // becomes top, so a later one replaces an earlier one.
    NodeLocator parent = open.isEmpty() ? null : open.get(open.size() - 1);
    NodeLocator node = new NodeLocator(this, addToken(context.symbols.register(name)), parent);
    if (parent == null) {
      top = node;
    }
    open.add(node);
  }

  /**
   * The name and the value take two consecutive tokens. The attribute keeps the name's index, and
   * the value sits at the next one. An element must be open, or the lookup of the innermost one
   * throws IndexOutOfBoundsException.
   */
  public void addAttribute(String name, String value) {
    int index = addToken(context.symbols.register(name));
    addToken(context.symbols.register(value));
    open.get(open.size() - 1).addAttribute(new RangeLocator(this, index));
  }

  public void endElement() {
    open.remove(open.size() - 1);
  }

  /**
   * Adds a text; what the options make of it is what is compared. Whitespace-only text that
   * they leave out is kept to be written.
   */
  public void addText(String text) {
    ComparisonOptions options = session.getStats();
    String key = text;
    // Ignoring whitespace wins over normalizing it. The rules apply in this order: whitespace,
    // then trim, then case. For example, "  A  b " with normalize, trim and ignore case gives "a
    // b".
    if (options.isIgnoreWhitespace()) {
      key = key.replaceAll("\\s+", "");
    } else if (options.isNormalizeWhitespace()) {
      key = key.replaceAll("\\s+", " ");
    }
    if (options.isTrimText()) {
      key = key.trim();
    }
    if (options.isIgnoreCase()) {
      key = key.toLowerCase();
    }
    // A key that is empty or only whitespace takes no token when empty text is skipped or
    // whitespace is ignored. The text as written goes to the open element to be kept for writing.
    if (key.trim().length() == 0 && (options.isSkipEmpty() || options.isIgnoreWhitespace())) {
      open.get(open.size() - 1).addSpace(text);
      return;
    }
    int index = addToken(context.words.register(key));
    // The word cache holds the compared key, while texts keeps the text as written under the same
    // index.
    texts.set(index, text);
    open.get(open.size() - 1).addItem(new NameLocator(this, index));
  }

  void clear() {
    // The token array keeps its grown capacity and its old values; only size is reset.
    size = 0;
    texts.clear();
    open.clear();
    top = null;
  }

  /**
   * Splits a name as the loader gives it, the namespace URI and the local name written
   * together, at the longest namespace in scope that it starts with; the XML namespace is
   * in scope in every document.
   * @return the namespace URI and the local name
   */
  String[] splitName(String name) {
    PrefixMap namespaces = context.getNamespaces();
    String uri = "";
    // The map's lock is held while its keys are copied, and the copy is then searched.
    synchronized (namespaces) {
      List<String> uris = new ArrayList<String>(namespaces.keySet());
      uris.add(XMLConstants.XML_NS_URI);
      if (namespaces.getDefaultKey() != null) {
        uris.add(namespaces.getDefaultKey());
      }
      for (String candidate : uris) {
        // A candidate must be strictly shorter than the name, so the local name is never empty,
        // and the longest match wins. With "urn:a:" and "urn:a:b:" in scope, "urn:a:b:x" splits
        // into "urn:a:b:" and "x". With no match, the URI is empty and the whole name is the local
        // name.
        if (candidate != null && candidate.length() > uri.length() && candidate.length() < name.length()
            && name.startsWith(candidate)) {
          uri = candidate;
        }
      }
    }
    return new String[] {uri, name.substring(uri.length())};
  }
}
