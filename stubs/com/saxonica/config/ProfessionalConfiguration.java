/*
 * Stand-in for Saxon-PE's com.saxonica.config.ProfessionalConfiguration, a commercial class that
 * can't be had here. It is the Saxon-HE Configuration with the one member the project calls;
 * like a licence server that can't be reached, it refuses every licence key.
 */
package com.saxonica.config;

import java.io.BufferedReader;

import net.sf.saxon.Configuration;
import net.sf.saxon.trans.LicenseException;

public class ProfessionalConfiguration extends Configuration {

  /**
   * Refuses the key: the stand-in has no licence check of its own.
   */
  public void supplyLicenseKey(BufferedReader reader) {
    // The reader is never read; the real Saxon-PE class accepts a valid key instead of always
    // throwing.
    throw new LicenseException("No licence key is accepted by this stand-in", LicenseException.INVALID);
  }
}
