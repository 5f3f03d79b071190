/*
 * Base of the package's XML-related exceptions, built on ChainedException; its constructors pass a
 * message, a cause or both straight through.
 */
package com.lorsatia.core;

import com.lorsatia.api.ChainedException;

public class XmlBaseException extends ChainedException {
	
	private static final long serialVersionUID = 1L;
  /**
   * Class-wide counter shared by every instance, starting at zero.
   */
  public static int errorCount;

	public XmlBaseException(String msg)
		{ super(msg);  }
	
  public XmlBaseException(Throwable t)
    { super(t);  }
  
  public XmlBaseException(String msg, Throwable t){ 
    super(msg, t); 
  }

}
