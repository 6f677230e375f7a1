/*
 * Bundles an address and an integer id with an optional DataNode payload, all fixed at
 * construction.
 */
package no.fenreza.lib.dm;

public class DataMessage
{
   public final String address;
   public final int id;
   private DataNode data = null;

   /**
    * Leaves the payload null, so getData returns null.
    */
   public DataMessage(String address, int id)
   {
      this.address = address;
      this.id = id;
   }

   public DataMessage(String address, int id, DataNode data)
   {
      this.address = address;
      this.id = id;
      this.data = data;
   }

   public int getId()
   {
      return id;
   }

   public DataNode getData()
   {
      return data;
   }
}
