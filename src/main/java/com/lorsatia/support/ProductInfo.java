/*
 * Reports product identity: a title and a vendor decoded by StringDecoder once per instance, plus
 * a fixed version 6.3 and build number 7.
 */
package com.lorsatia.support;

public class ProductInfo {

  /**
   * Protected, so a subclass can replace the title that getTitle returns.
   */
  protected String title = new StringDecoder(new long[]{-6919805417246261030L,
      -4536937263618890975L, -924324776275687020L}).toString();

  public String getTitle() {
    return title;
  }

  public int getMajorVersion() {
    return 6;
  }

  public int getMinorVersion() {
    return 3;
  }


  public String getBuildNumber() {
    return "7";
  }


  public String getVendor() {
    return vendor;
  }
  

  /**
   * Returns the same field as getVendor, so company and vendor always agree.
   */
  public String getCompany() {
    return vendor;
  }
    

  private String vendor = new StringDecoder(new long[]{-1268786915573456503L,
      7684113604637903286L, 1501711103111696561L}).toString();;
}
