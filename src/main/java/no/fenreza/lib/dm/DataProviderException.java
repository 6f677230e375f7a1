/*
 * Checked exception raised by data providers, with a message and optionally the underlying cause.
 */
package no.fenreza.lib.dm;

/**
 * Thrown by data providers.
 */
public class DataProviderException extends Exception
{
   
   public DataProviderException(String errMsg)
   {
      super(errMsg);
   }

   public DataProviderException(String errMsg, Throwable cause)
   {
      super(errMsg, cause);
   }
}
