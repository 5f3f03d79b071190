/*
 * Checks that ConfigListener.applyTokens refuses its input with ProcessingException, and that a
 * ConfigLoader fed a failing stream keeps the error and throws it from getConfig.
 */
package com.lorsatia.support;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class ConfigListenerTest {

  @Test(expected = ProcessingException.class)
  public void placeholderKeyIsRefused() throws Exception {
    new ConfigListener(new ProductInfo()).applyTokens(new long[] {0L});
  }

  @Test
  public void unreadableStreamIsStoredAndRethrown() throws Exception {
    // The override fails the test if the loader ever hands it a map.
    ConfigLoader loader = new ConfigLoader(new ConfigListener(new ProductInfo()) {
      void configLoaded(ConfigMap map) {
        fail("nothing was read");
      }
    }, new ConstructorToken());
    loader.load(new InputStream() {
      public int read() throws IOException {
        throw new IOException("broken");
      }
    });
    try {
      loader.getConfig();
      fail("a broken stream gives no licence");
    } catch (ProcessingException e) {
      // assertSame on the class rejects subclasses of ProcessingException.
      assertSame(ProcessingException.class, e.getClass());
    }
  }
}
