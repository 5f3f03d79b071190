package com.lorsatia.support;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Configuration loader.
 */

class ConfigLoader {
  
  
  private ConfigLoader(ConfigListener owner) {
    this.owner = owner;
    config = null;
    error = null;
  }


  ConfigLoader(ConfigListener owner, ConstructorToken token) {
    this(owner);
  }
  
  
  void load(InputStream source) {
    // check to see if it exists
    if (source == null) {
      // if it exists load, else leave config null
    } else {
      // load it into memory
      try {
        ConfigMap temporary = parse(source);
        owner.configLoaded(temporary);
        config = temporary;
      } catch (ProcessingException e) {
        error = e;
      }
    }
  }
  
  
  boolean isLoaded() {
    return config != null;
  }
  
  
  ConfigMap getConfig() throws EmptyResultException, ProcessingException {
    if (config != null) {
      return config;
    } else {
      if (error != null) {
        throw error;
      } else {
        // no error, no configuration found
        throw new EmptyResultException();
      }
    }
  } 
  
  
  private ConfigMap parse(InputStream source) throws ProcessingException {
    // load the configuration entries from the source into memory
    Properties raw = new Properties();
    try {
      raw.load(source);
    } catch (IOException ioe) {
      throw new ProcessingException(messages[1]);
    } finally {
      try {
        source.close();
      } catch (IOException ioe) {
        throw new ProcessingException(messages[0]);
      }
    }
    ConfigMap temporarily = new ConfigMap();
    temporarily.load(raw);
    return temporarily;
  }
  

  /**
   * The listener which will be informed when a config file is loaded.
   */
  final ConfigListener owner;


  private ConfigMap config;


  private ProcessingException error;

  // error messages
  private static final String[] messages = {decodeString(decodeChars("")),
                                            decodeString(decodeChars(""))};


  private static char[] decodeChars(String str) {
    char[] chars = str.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x46;
    }

    return chars;
  }


  // xor each character with a five-character repeating key
  private static String decodeString(char[] chars) {
    for (int i = 0, charslen = chars.length; i < charslen; ++i) {
      chars[i] ^= ";n1oF".charAt(i%5);
    }

    return new String(chars).intern();
  }

}
