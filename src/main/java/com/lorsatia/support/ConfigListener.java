package com.lorsatia.support;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Licence manager: finds the product's licence, has it read by a
 * {@link ConfigLoader} and accepts it only once it is verified.
 *
 * The licence is the Properties file that the system property
 * {@value #LICENSE_PROPERTY} names. The material that verifies a licence is
 * not part of this copy, so no licence and no key is ever accepted.
 */
public class ConfigListener {

  public static final String LICENSE_PROPERTY = "com.lorsatia.license";


  public ConfigListener(ProductInfo info) {
    this.info = info;
  }


  public ProductInfo getProductInfo() {
    return info;
  }


  /**
   * Runs the licence check of the command line.
   */
  public void execute() throws EmptyResultException, ProcessingException {
    // Only success or the exception matters; the entries are dropped.
    loadConfig();
  }


  /**
   * Reads and verifies the licence.
   *
   * @throws EmptyResultException when there is no licence
   * @throws ProcessingException when the licence can't be read or is not valid
   */
  public ConfigMap loadConfig() throws EmptyResultException, ProcessingException {
    ConfigLoader loader = new ConfigLoader(this, new ConstructorToken());
    // Null is passed on when the property is unset or names no regular file.
    loader.load(openLicense());
    return loader.getConfig();
  }


  /**
   * Takes a licence key handed in by the caller in place of a licence file.
   */
  public void applyTokens(long[] tokens) throws ProcessingException {
    ConfigLoader loader = new ConfigLoader(this, new ConstructorToken());
    try {
      // ISO-8859-1 is always supported by the JVM, so the encoding exception cannot occur.
      loader.load(new ByteArrayInputStream(new StringDecoder(tokens).toString().getBytes("ISO-8859-1")));
      // Called only for its exceptions; the entries are not kept.
      loader.getConfig();
    } catch (UnsupportedEncodingException e) {
      throw new AssertionError(e);
    } catch (EmptyResultException e) {
      // Reported as ProcessingException, the only checked exception this method declares.
      throw new ProcessingException(e.getMessage(), e);
    }
  }


  /**
   * Called by the loader with the entries it read; a licence that isn't verified is refused.
   */
  void configLoaded(ConfigMap map) throws ProcessingException {
    if (verificationKey.length == 0) {
      throw new ProcessingException("The licence for " + info.getTitle() + " " + info.getMajorVersion()
          + "." + info.getMinorVersion() + " cannot be verified");
    }
  }


  private InputStream openLicense() {
    String name = System.getProperty(LICENSE_PROPERTY);
    // isFile also rules out directories. The catch covers a file that goes away or can't be opened
    // after the check.
    if (name == null || !new File(name).isFile()) {
      return null;
    }
    try {
      return new FileInputStream(name);
    } catch (FileNotFoundException e) {
      return null;
    }
  }


  private final ProductInfo info;


  // the public key that licences are signed with is not part of this copy
  private static final byte[] verificationKey = {};

}
