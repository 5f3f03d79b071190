package com.lorsatia.xml;

import java.io.File;

import org.xml.sax.InputSource;

/**
 * Creates SAX input sources.
 */
public class InputSources {

  public static InputSource fromFile(File file) {
    // Only the file URI is set; the parser opens the file and resolves relative references against
    // it.
    return new InputSource(file.toURI().toString());
  }
}
