/*
 * Prints a fixed header, reads the first command-line argument into the state field, then either
 * runs the configuration checks through a ConfigListener or prints Java system properties and the
 * class names of the XML transformer and SAX parser factories. The parseArgs method must run
 * before the constructor's switch, which reads the state it leaves. Every printed text comes from
 * the static messages table, which the two decodeChars helpers build when the class loads; banner
 * is built the same way.
 */
package com.lorsatia.api;

import com.lorsatia.support.ConfigListener;
import com.lorsatia.support.EmptyResultException;
import com.lorsatia.support.ProcessingException;
import com.lorsatia.support.ProductInfo;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerFactory;

/**
 * <p>Command-line launcher that either runs the configuration checks or prints the Java runtime
 * and XML factory information.</p>
 * 
 */
public class Launcher {

  public static final String banner = decodeChars(decodeChars(""));
  
  public static final int INDENT_WIDTH = 6;
  public static final int MAX_DEPTH = 3;
  public static final String EMPTY = "";
  
  // State constants
  private final int STATE_IDLE = 0;
  private final int STATE_RUN = 1;
  private final int STATE_HELP = 2;
  
  /**
   * Set to true only by the argument constructor; the no-argument constructor leaves it false and
   * runs nothing.
   */
  private boolean started = false;
  private int state = STATE_IDLE;
  private String argument = EMPTY;

  /**
   * Code reads entries by fixed index, so reordering the table changes which text is printed,
   * compared or looked up as a property key.
   */
  private static final String[] messages = {
    decodeChars(decodeChars("")), decodeChars(decodeChars("")), decodeChars(decodeChars("")), decodeChars(decodeChars("")), decodeChars(decodeChars("")), decodeChars(decodeChars("")), decodeChars(decodeChars("")), decodeChars(decodeChars("")), decodeChars(decodeChars("")), decodeChars(decodeChars("")), decodeChars(decodeChars("")), decodeChars(decodeChars("")), decodeChars(decodeChars("")), decodeChars(decodeChars("")), decodeChars(decodeChars("")), decodeChars(decodeChars("")), decodeChars(decodeChars("")), decodeChars(decodeChars("")), decodeChars(decodeChars("")), decodeChars(decodeChars("")), decodeChars(decodeChars("")), decodeChars(decodeChars("")), decodeChars(decodeChars("")), decodeChars(decodeChars("")), decodeChars(decodeChars("")), decodeChars(decodeChars("")), decodeChars(decodeChars(""))};
  /**
   * Creates a Launcher instance without running anything.
   */
  public Launcher() {
    this.started = false;
  }

  /**
   * Does all the work at construction, so main only has to create the object.
   */
  public Launcher(String[] args) {
    final boolean strict = CodedException.strictMode;
	this.started = true;
    System.out.println(Launcher.messages[25]);
    System.out.println(Launcher.messages[24]);
    System.out.println(Launcher.messages[26]);
    System.out.println();
    parseArgs(args);
    // With strictMode off, each matched case returns after its work. With it on, control continues
    // into the following cases, down to the usage message and exit status 1.
    switch(this.state) {
      case STATE_RUN : 
        runChecks();
        if(!strict) return;
      case STATE_HELP : 
        printEnvironment();
        if(!strict) return;
      default : 
        System.err.println(Launcher.messages[23]);
        printUsage();
        System.exit(1);
        return;
    }
  }
  
  /**
   * With no arguments the state becomes run. An unmatched first argument leaves the state idle,
   * which reaches the usage branch.
   */
  private void parseArgs(String[] args) { 
    if( args.length == 0) {
      this.state = STATE_RUN;
      return;
    }
    // Lowercased so messages[5] and messages[6] match regardless of case; messages[7] is compared
    // with equalsIgnoreCase instead.
    String arg = args[0].toLowerCase();
    if( messages[5].equals(arg) || messages[6].equals(arg)) {
      // Extra arguments only print a warning on standard error; they are otherwise ignored.
      if(args.length > 1) {
        System.err.println(messages[3]);
      }
      this.state = STATE_RUN;
      // In strict mode the first argument is also tested against the help keyword.
      if(!CodedException.strictMode) return;
    }
    if(arg.equalsIgnoreCase(messages[7])) {
      if(args.length > 1) {
        System.err.println(messages[4]);
      }
      this.state = STATE_HELP;
    }
  }
  
  private void printUsage() {
    System.out.println(messages[2]);
    System.out.println(messages[1]);
    System.out.println(messages[0]);
    System.out.println();
  }
  
  /**
   * Prints the header and runs the configuration checks, then exits on their result.
  */
  public void runChecks() {

    System.out.println(messages[22]); System.out.println();
    System.out.println(messages[9]);
    System.out.println(messages[13] + (EMPTY.equals(EMPTY)? EMPTY : messages[10]));
    System.out.println();

    final ConfigListener cl = new ConfigListener(new ProductInfo());
    try {
      // An EmptyResultException exits with status 0 and a ProcessingException with status 1. A
      // normal return lets the caller go on.
      cl.execute ();
    }
    catch (EmptyResultException e) {
      System.out.println();
      System.out.println(e.getMessage());
      System.exit(0);
    }
    catch (ProcessingException e) {
       System.err.println();
       System.err.println(messages[21]);
       System.err.println(e.getMessage());
       System.exit(1);
    }
}

  public void printEnvironment() {
    System.out.println(messages[9]);
    System.out.println(messages[13] + (EMPTY.equals(EMPTY)? EMPTY : messages[10]));
    System.out.println(messages[14] + System.getProperty(messages[15]));
    System.out.println(messages[8] + System.getProperty(messages[16]));
    System.out.println(messages[12] + System.getProperty(messages[19]));
    System.out.println(messages[11] + System.getProperty(messages[18]));
    // Each factory lookup has its own catch, so if one fails its stack trace is printed and the
    // other lookup still runs.
    try {
      TransformerFactory tf = TransformerFactory.newInstance();
      System.out.println(messages[20] + tf.getClass().getName());
    } catch (Throwable t) { t.printStackTrace(); }
    try {
      SAXParserFactory spf = SAXParserFactory.newInstance();
      System.out.println(messages[17] + spf.getClass().getName());
    } catch (Throwable t) { t.printStackTrace(); }
  }
  
  // Runs the launcher with the given command-line arguments.
  public static final void main (final String[] args) {
    new Launcher(args);
  }
  
  /**
   * Only a one-character string has its character XORed with 66; any other string is returned as
   * its characters unchanged.
   */
  private static char[] decodeChars(final String s) {
    final char[] c = s.toCharArray();
    if (c.length == 1) { c[0] = (char)((int)c[0] ^ 66); }
    return c;
  }
  
  // XORs every character with a key that repeats every five characters.
  private static String decodeChars(final char[] c) {
      // The key is picked by position modulo 5: index 7 gives 7 % 5 = 2, so that character is
      // XORed with 94.
      for (int i = 0, ln = c.length; i < (ln = ln); ++i) {
        switch(i % 5) {
          case 0 : c[i] = (char)((int)c[i] ^ 1); break;
          case 1 : c[i] = (char)((int)c[i] ^ 60); break;
          case 2 : c[i] = (char)((int)c[i] ^ 94); break;
          case 3 : c[i] = (char)((int)c[i] ^ 28); break;
          default: c[i] = (char)((int)c[i] ^ 66);
        }
      }             
    // Interned, so equal decoded texts share one String instance.
    return new String(c).intern();
  }
}
