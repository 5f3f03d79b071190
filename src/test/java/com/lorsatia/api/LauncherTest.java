/*
 * Runs Launcher in a child JVM on the test's own class path and checks the exit code: 0 with no
 * arguments, 1 when the licence property names an empty temporary file.
 */
package com.lorsatia.api;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class LauncherTest {

  private int launch(String... extra) throws Exception {
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    // Four slots besides extra: the binary, -cp, the class path and the main class; the options
    // sit before the class name.
    String[] command = new String[extra.length + 4];
    command[0] = java;
    System.arraycopy(extra, 0, command, 1, extra.length);
    command[extra.length + 1] = "-cp";
    command[extra.length + 2] = System.getProperty("java.class.path");
    command[extra.length + 3] = Launcher.class.getName();
    Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
    // Draining the merged output keeps the child from blocking on a full pipe.
    while (p.getInputStream().read() != -1) {
      // drain the output
    }
    return p.waitFor();
  }

  @Test
  public void noLicenceEndsInTheEmptyResultBranch() throws Exception {
    assertEquals(0, launch());
  }

  @Test
  public void unverifiableLicenceEndsInTheProcessingBranch() throws Exception {
    File licence = File.createTempFile("licence", ".properties");
    licence.deleteOnExit();
    assertEquals(1, launch("-D" + com.lorsatia.support.ConfigListener.LICENSE_PROPERTY + "=" + licence));
  }
}
