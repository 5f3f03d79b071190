/*
 * Unchecked exception for API failures that adds no state to DeltaRuntimeException; its three
 * constructors pass a message, a cause or both straight to it.
 */
package com.lorsatia.core;

import com.lorsatia.api.DeltaRuntimeException;

public class ApiException extends DeltaRuntimeException {

  private static final long serialVersionUID = 1L;

  public ApiException( String msg )
    {super( msg );}
  
  public ApiException( Throwable t )
    {super( t );}
  
  public ApiException( String msg, Throwable t )
    {super( msg, t );}

}
