package com.lorsatia.support;

/**
 * Exception reporting a core count together with the number of available processors.
 */

public class CoreLimitException
  extends ProcessingException {

  public CoreLimitException(int cores) {
    super(defaultMessage);
    this.cores = cores;
  }


  public int getCores() {
    return cores;
  }


  public int getAvailableCores() {
    return availableCores;
  }


  private static final long serialVersionUID = 1L;


  private static final String defaultMessage = new StringDecoder(new long[]{}).toString();


  private int cores;


  private int availableCores = Runtime.getRuntime().availableProcessors();

}
