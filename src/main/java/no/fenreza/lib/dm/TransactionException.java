/*
 * Unchecked exception that carries only a message string.
 */
package no.fenreza.lib.dm;

public class TransactionException extends RuntimeException
{
   public TransactionException(String message)
   {
      super(message);
   }
}
