/*
 * Converts a DataGroupNode tree to indented JSON text and parses JSON back into such a tree,
 * optionally checked against a MetaGroupNode description. Writing walks the tree recursively
 * through writeGroup, writeArray and writeValue, with the shared trav callback telling groups from
 * values and level tracking indentation. Reading pulls events from a JsonParser: createObject
 * loops over an object's members, hands them to parseObject or parseMember, recurses into nested
 * objects and then checks the children against the meta description. The bit flags in metaOpt
 * decide whether nodes are bound to meta, and whether unknown, missing, repeated or invalid
 * content is dropped, reported, filled in or made fatal.
 */
package no.fenreza.lib.dm.serialize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import no.fenreza.lib.dm.DataGroupNode;
import no.fenreza.lib.dm.DataNode;
import no.fenreza.lib.dm.DataSerializer;
import no.fenreza.lib.dm.DataValueNode;
import no.fenreza.lib.dm.MetaGroupNode;
import no.fenreza.lib.dm.MetaItemNode;
import no.fenreza.lib.dm.MetaNode;
import no.fenreza.lib.json.JsonParser;
import no.fenreza.lib.log.LogEvent;

public class JsonSerializer implements DataSerializer
{
   /**
    * Current nesting depth, used as the number of indent strings written before each line.
    */
   int level;
   OutputStreamWriter output;
   CharSequence newLine = "\n";
   CharSequence indent = "   ";
   /**
    * Set by trav to the node just processed; after a process call exactly one of groupNode and
    * valueNode is non-null, and callers must read them at once because nested writes overwrite
    * them.
    */
   DataGroupNode groupNode = null;
   DataValueNode valueNode = null;
   int parserOpt = 0;
   /**
    * Flags: 1 binds created nodes to their meta, 2 creates data for missing required members, 4
    * reports missing members, 8 drops unknown content, 0x10 reports unknown content, 0x20 makes
    * missing, repeated or invalid content throw. The default binds meta only.
    */
   int metaOpt = 1;
   /**
    * Name given to the root node when it is not bound to meta.
    */
   String rootName = "";
   /**
    * Created on the first deSerialize and reused by later calls.
    */
   JsonParser parser = null;
   ParseResult parseResult = null;
   DataNode.Traverser trav = new DataNode.Traverser()
   {
      @Override
      public boolean processGroup(final DataGroupNode node)
      {
         valueNode = null;
         groupNode = node;
         return false;
      }

      @Override
      public boolean processItem(final DataValueNode item)
      {
         groupNode = null;
         valueNode = item;
         return false;
      }
   };

   @Override
   public void setMetaOptions(final int metaFlags)
   {
      metaOpt = metaFlags;
   }

   @Override
   public void setIncludeMeta(boolean include)
   {
      // Only bit 1 changes; the other flags keep their values.
      if (include)
         metaOpt |= 1;
      else
         metaOpt &= ~1;
   }

   /**
    * Read only when the parser is first created, so it takes effect only before the first
    * deSerialize.
    */
   public void setParsingOptions(final int options)
   {
      parserOpt = options;
   }

   @Override
   public void serialize(DataGroupNode node, OutputStream os)
      throws IOException
   {
      // The stream is flushed but not closed, so it stays with the caller. This writer uses
      // UTF-8, matching deSerialize.
      output = new OutputStreamWriter(os, "UTF-8");
      // Depth restarts at zero so indentation does not depend on an earlier call.
      level = 0;
      writeGroup(node);
      output.flush();
   }

   @Override
   public ParseResult deSerialize(InputStream is, MetaGroupNode meta)
      throws IOException
   {
      // A fresh result per call, so errors from earlier calls are not carried over.
      parseResult = new ParseResult();
      if (parser == null)
         parser = new JsonParser(parserOpt);
      parser.setInput("input", is, "UTF-8", false);
      DataGroupNode root;
      try
      {
         // The first event must open the root object; anything else is reported as one error and
         // no data is set.
         if (parser.next() == 1)
         {
            if (meta != null && (metaOpt & 1) != 0)
               root = new DataGroupNode(meta);
            else
               root = new DataGroupNode(rootName);
            // createObject consumes the rest of the document; data is assigned only if it returns,
            // so an aborted parse leaves parseResult.data unset.
            createObject(root, meta);
            parseResult.data = root;
         }
         else
            parseError("Invalid JSON - did not start with object",
               parser.getEventLine(), null);
      }
      catch (JsonParser.JsonEscape je)
      {  // Parsing of input document failed
         // Errors in the JSON text itself take their line from the input position, while
         // rejections by this class use the line of the current event.
         parseError(je.getMessage(), parser.getInputLocation().getInputLine(), je);
      }
      catch (ParserEscape pe)
      {  // Content rejected during parsing
         parseError(pe.getMessage(), parser.getEventLine(), null);
      }
      // Closed after success and after either caught error.
      parser.close();
      return parseResult;
   }

   private void parseError(String mes, int line, Exception e)
   {
      // Keeps at most 32 errors; later ones are dropped, so a long run of bad members cannot grow
      // the list without bound.
      if (parseResult.errors.size() < 32)
         parseResult.errors.add(new LogEvent("JsonParser",
            5, mes, line, e));
   }

   /**
    * Reads members until event 5 or 2 ends the loop, then checks the collected children against
    * meta when one is given.
    */
   private void createObject(DataGroupNode node, MetaGroupNode meta)
   {
      while (true)
      {
         int event = parser.next();
         if (event == 5 || event == 2)
            break;
         String name = parser.getMemberName();
         MetaNode metaNode;
         // Without meta every member counts as unknown, so flags 8 and 0x10 then apply to all of
         // them.
         if (meta == null)
            metaNode = null;
         else
            metaNode = meta.getNode(name);
         if (event == 6)
         {  // Unknown member: report if requested, parse unless unknowns are ignored
            if (metaNode == null)
            {
               if ((metaOpt & 0x10) != 0)
                  parseError("Unknown member " + name, parser.getEventLine(), null);
               if ((metaOpt & 8) == 0)
                  parseMember(node, name, metaNode);
            }
            else
               parseMember(node, name, metaNode);
         }
         else if (event == 1)
         {  // Unknown object: report if requested, skip if unknowns are ignored
            if (metaNode == null)
            {
               if ((metaOpt & 0x10) != 0)
                  parseError("Unknown object " + name, parser.getEventLine(), null);
               if ((metaOpt & 8) != 0)
                  parser.skipObject();
               else
                  parseObject(node, name, metaNode);
            }
            else
               parseObject(node, name, metaNode);
         }
         else if (event == 3)
         {  // Unknown array: report if requested, skip if unknowns are ignored.
            // Otherwise the array elements are added as children of node.
            boolean parseArray = false;
            // A known name may be an array only if its meta allows several values; this throws
            // even without flag 0x20.
            if (metaNode == null)
            {
               if ((metaOpt & 0x10) != 0)
                  parseError("Unknown array " + name, parser.getEventLine(), null);
               if ((metaOpt & 8) != 0)
                  parser.skipArray();
               else
                  parseArray = true;
            }
            else if (!metaNode.isMultiple())
               throw new ParserEscape(name + " should be single, not array");
            else
               parseArray = true;
            if (parseArray)
            {
               // Each element becomes a sibling child under the array's name, so "a":[1,2] adds
               // two value nodes named a; nested arrays are skipped and add nothing.
               while ((event = parser.next()) != 4)
               {
                  if (event == 6)
                     parseMember(node, name, metaNode);
                  else if (event == 1)
                     parseObject(node, name, metaNode);
                  else if (event == 3)
                     parser.skipArray();
               }
            }
         }
      }
      // At end of group, check all meta nodes.
      if (meta != null)
      {
         // Checks run after all members are read, so counts include array elements. With flags 4
         // and 2 both set, missing required data is reported and also created; flag 0x20 throws
         // before either.
         for (MetaNode met : meta)
         {
            int count = node.childNodes(met.name);
            if (met.isRequired() && count == 0)
            {
               if ((metaOpt & 0x20) != 0)
                  throw new ParserEscape(node.name + " is missing member " + met.name);
               if ((metaOpt & 4) != 0)
                  parseError(node.name + " is missing member " + met.name,
                     parser.getEventLine(), null);
               if ((metaOpt & 2) != 0)
                  met.createData(node, false);
            }
            else if (!met.isMultiple() && count > 1)
            {
               // A repeated single member is reported even when flag 4 is off.
               if ((metaOpt & 0x20) != 0)
                  throw new ParserEscape(met.name + " should be single, not multiple");
               else
                  parseError(met.name + " should be single, not multiple",
                     parser.getEventLine(), null);
            }
         }
      }
   }

   /**
    * A meta-less object is parsed with null meta all the way down, so its descendants are never
    * bound or checked.
    */
   private void parseObject(DataGroupNode parent, String name, MetaNode metaNode)
   {
      if (metaNode == null)
      {
         DataGroupNode child = new DataGroupNode(name);
         createObject(child, null);
         parent.addNodeRaw(child);
      }
      else if (metaNode instanceof MetaItemNode)
         throw new ParserEscape("Expected object instead of member for " + name);
      else
      {
         DataGroupNode child;
         if ((metaOpt & 1) != 0)
            child = new DataGroupNode((MetaGroupNode)metaNode);
         else
            child = new DataGroupNode((name));
         createObject(child, (MetaGroupNode)metaNode);
         // Under flag 0x20 the finished child must be valid as a whole before it is attached.
         if ((metaOpt & 0x20) != 0 && !child.isValid())
            throw new ParserEscape("Invalid content of object " + name);
         parent.addNodeRaw(child);
      }
   }

   /**
    * Value members are matched against meta the same way objects are: an object meta here is an
    * error, and flag 0x20 demands a valid value.
    */
   private void parseMember(DataGroupNode parent, String name, MetaNode metaNode)
   {
      if (metaNode == null)
         parent.addNodeRaw(createValueNode(name, parser.getMemberValue(), null));
      else if (metaNode instanceof MetaGroupNode)
         throw new ParserEscape("Expected member instead of object for " + name);
      else
      {
         DataValueNode created =
            createValueNode(name, parser.getMemberValue(), (MetaItemNode)metaNode);
         if ((metaOpt & 0x20) != 0 && !created.isValid())
            throw new ParserEscape("Invalid value of " + name);
         parent.addNodeRaw(created);
      }
   }

   /**
    * value is the raw JSON text of the member, still quoted for strings.
    */
   private DataValueNode createValueNode(String name, String value, MetaItemNode meta)
   {
      Object parsed;
      MetaItemNode.DataType type;
      if (meta == null)
         type = null;
      else
         type = meta.getDataType();
      // An unquoted null, in any letter case, gives a null value without any type check.
      if (value == null || value.equalsIgnoreCase("null"))
         parsed = null;
      else if (JsonParser.isQuoted(value))
      {
         if (type != null)
            parsed = type.parseString(JsonParser.stripQuotes(value));
         else
            parsed = JsonParser.stripQuotes(value);
      }
      else if (value.equalsIgnoreCase("true"))
         parsed = Boolean.TRUE;
      else if (value.equalsIgnoreCase("false"))
         parsed = Boolean.FALSE;
      else
      {  // Numeric value: parsed by the meta type if known,
         //   otherwise as Double or Long
         if (type != null)
            parsed = type.parseString(value);
         else
         {
            parsed = null;
            try
            {
               // For example, 12 → Long 12 and 1.5 → Double 1.5. 1e3 and integers beyond long
               // range are read as Double.
               if (value.contains(".") || value.contains("e") || value.contains("E"))
                  parsed = Double.parseDouble(value);
               else
               {
                  try
                  {
                     parsed = Long.parseLong(value);
                  }
                  catch (NumberFormatException e)
                  {
                     // Integers too large for long still count as numbers, so 99999999999999999999
                     // becomes a Double; other text such as abc leaves parsed null.
                     if (value.matches("-?\\d+"))
                        parsed = Double.parseDouble(value);
                  }
               }
            } catch (NumberFormatException e) {}
         }
         // Also reached when Double parsing fails in the outer catch, as for 1.2.3.
         if (parsed == null)
            throw new ParserEscape("Invalid value " + value);
      }
      // The check compares exact classes: an unquoted true gives Boolean, which fails for any type
      // whose class is not Boolean.
      if (type != null && parsed != null &&
         type.DataClass != parsed.getClass())
      {
         throw new ParserEscape("Value " + parsed + " incompatible with meta type " + type);
      }
      // The node is bound to meta only when meta exists and flag 1 is set.
      return (meta == null || (metaOpt & 1) == 0 ?
         new DataValueNode(name, parsed) : new DataValueNode(meta, parsed));
   }

   /**
    * Children are written in order, but siblings sharing a name are gathered into one array at the
    * first of them and the name is then skipped. Example: children a, b, a give "a" with a
    * two-element array, then "b", and no second a.
    */
   private void writeGroup(DataGroupNode node)
      throws IOException
   {
      output.append('{').append(newLine);
      level++;
      boolean first = true;
      Set<String> arrayNames = new HashSet<String>();
      for (int i = 0; i < node.childNodes(); i++)
      {
         DataNode n = node.getChildNode(i);
         if (arrayNames.contains(n.getName()))
            continue;
         if (!first)
            output.append(',').append(newLine);
         writeName(n);
         if (n.getMetaNode() == null)
         {  // No meta - check sibling names and add array if applicable
            List<DataNode> nodes = node.getChildNodes(n.getName(), null);
            if (nodes.size() > 1)
            {
               writeArray(nodes);
               arrayNames.add(n.getName());
            }
            else
            {
               // Without meta, a name used only once is written as a plain value or object.
               n.process(trav);
               if (valueNode != null)
                  writeValue(valueNode);
               else
                  writeGroup(groupNode);
            }
         }
         else if (n.getMetaNode().isMultiple())
         {  // Meta allows multiple - add array
            // A name whose meta allows several values is always written as an array, even with a
            // single child.
            List<DataNode> nodes = node.getChildNodes(n.getName(), null);
            writeArray(nodes);
            arrayNames.add(n.getName());
         }
         else
         {  // Single content
            n.process(trav);
            if (valueNode != null)
               writeValue(valueNode);
            else
               writeGroup(groupNode);
         }
         first = false;
      }
      // The closing brace goes on its own line, indented one level less than the members.
      output.append(newLine);
      level--;
      if (indent != null)
         for (int i = 0; i < level; i++)
            output.append(indent);
      output.append('}');
   }

   /**
    * Names are written quoted and escaped like string values, followed by a colon with no space.
    */
   private void writeName(DataNode node)
      throws IOException
   {
      if (indent != null)
         for (int i = 0; i < level; i++)
            output.append(indent);
      outputString(node.getName());
      output.append(':');
   }

   /**
    * Elements are indented one level deeper than the bracket and separated by commas; an empty
    * list puts the two brackets on separate lines with a blank line between.
    */
   private void writeArray(List<DataNode> nodes)
      throws IOException
   {
      output.append('[').append(newLine);
      level++;
      boolean first = true;
      for (DataNode n : nodes)
      {
         if (!first)
            output.append(',').append(newLine);
         if (indent != null)
            for (int i = 0; i < level; i++)
               output.append(indent);
         n.process(trav);
         if (valueNode != null)
            writeValue(valueNode);
         else
            writeGroup(groupNode);
         first = false;
      }
      output.append(newLine);
      level--;
      if (indent != null)
         for (int i = 0; i < level; i++)
            output.append(indent);
      output.append(']');
   }

   private void writeValue(DataValueNode item)
      throws IOException
   {
      // A declared meta type decides the JSON form, and without one the runtime class does;
      // booleans and numbers are written bare with toString, everything else as a quoted string.
      MetaItemNode meta = item.getMetaItem();
      Object val = item.getValue();
      if (val == null)
         output.append("null");
      else if (meta != null && meta.getDataType() != null)
      {
         if (meta.getDataType() == MetaItemNode.DataType.BOOLEAN)
            output.append(val.toString());
         else if (meta.getDataType().isNumber)
            output.append(val.toString());
         else
            outputString(item.getValue().toString());
      }
      else
      {
         if (val instanceof Boolean)
            output.append(val.toString());
         else if (val instanceof Number)
            output.append(val.toString());
         else
            outputString(item.getValue().toString());
      }
   }

   private void outputString(String str)
      throws IOException
   {
      output.append('"');
      for (int i = 0; i < str.length(); i++)
      {
         char ch = str.charAt(i);
         // Quote, backslash and these five control characters get short escapes, other control
         // characters get \\u escapes, and every other character is written as it is.
         if (ch == '"' || ch == '\\')
            output.append('\\').append(ch);
         else if (ch == '\b')
            output.append('\\').append('b');
         else if (ch == '\f')
            output.append('\\').append('f');
         else if (ch == '\n')
            output.append('\\').append('n');
         else if (ch == '\r')
            output.append('\\').append('r');
         else if (ch == '\t')
            output.append('\\').append('t');
         else if (ch < 0x20)
            output.append(String.format("\\u%04x", (int)ch));
         else
            output.append(ch);
      }
      output.append('"');
   }

   /**
    * Unchecked exception that unwinds the recursive parse at the first fatal problem; deSerialize
    * turns it into one error entry.
    */
   static class ParserEscape extends RuntimeException
   {
      public ParserEscape(String message)
      {
         super(message);
      }
   }
}
