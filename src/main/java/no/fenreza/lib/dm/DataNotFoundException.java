/*
 * Checked exception carrying either a message, or an item name with a numeric reason.
 */
package no.fenreza.lib.dm;

/**
 * Thrown when data can't be located.
 */
public class DataNotFoundException extends Exception
{
   private final String itemName;
   private final int reason;
   
   public DataNotFoundException(String errMsg)
   {
      super(errMsg);

      this.itemName = null;
      this.reason = -1;
   }
   
   /**
    * Sets no message, so getMessage returns null.
    */
   public DataNotFoundException(String name, int why)
   {
      this.itemName = name;
      this.reason = why;
   }
}
