package no.fenreza.lib.dm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import no.fenreza.lib.log.LogEvent;

/**
 * For serializing data model branches to streams and reading them back.
 */
public interface DataSerializer
{
   
   /**
    * The parsed data and any errors
    */
   public class ParseResult
   {
      /**
       * data stays null until a parser sets it.
       */
      public DataGroupNode data = null;
      /**
       * errors starts as an empty list, so callers can iterate it without a null check unless it
       * is reassigned.
       */
      public List<LogEvent> errors = new ArrayList<LogEvent>(5);
   }

   /**
    * Deserializes data from the given stream.
    * @param inputStream the stream to read
    * @param root the meta-data root
    * @return the parsed data and errors
    */
   public ParseResult deSerialize(InputStream inputStream, MetaGroupNode root)
         throws IOException;
   

   /**
    * Serializes the given group node.
    * @param root the node to serialize
    * @param outputStream the stream to write
    */
   public void serialize(DataGroupNode root, OutputStream outputStream)
   throws IOException;
   
   
   /*===============================
    * Implemented support
    *===============================*/

   /**
    * Sets whether meta-data is included in the output.
    * @param incl true if meta-data should be included
    */
   public void setIncludeMeta(boolean incl);
   
   
   /**
    * Sets the meta-data options.
    * @param options the options
    */
   public void setMetaOptions(int options);

}
