/*
 * Reads a metadata description in XML with a SAX parser and builds a tree of MetaGroupNode,
 * MetaItemNode and MetaNumberNode objects from it. parse configures the parser and hands the
 * stream to an inner handler. startElement creates a node for each group, item or number element
 * and attaches it to the currently open group, while endElement closes groups by restoring the
 * enclosing one from a stack. Attribute values are checked as they are read, and an invalid value
 * stops parsing with a SAXParseException that carries the document position. The outermost group
 * becomes the result.
 */
package no.fenreza.lib.dm;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Creates MetaGroupNode structure from an XML structure.
*/
public class MetaXmlParser
{
   /**
    * Returns the outermost group of the document, or null when no group element appears. Parser
    * configuration failures are reported as IOException, while malformed XML and rejected
    * attribute values surface as SAXException.
    */
   public MetaGroupNode parse(InputStream is)
      throws IOException, SAXException
   {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      try
      {
         // Don't resolve external entities from the input document
         factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         SAXParser parser = factory.newSAXParser();
         ParserHandler handler = new ParserHandler();
         parser.parse(is, handler);
         // The handler fills result during parsing, so it is complete only once parse has returned
         // normally.
         return handler.result;
      }
      catch (ParserConfigurationException e)
      {
         throw new IOException("Error creating XML parser", e);
      }
   }

   /**
    * SAX callback object holding the state of one parse; parse makes a new instance per call, so
    * nothing carries over between documents.
    */
   class ParserHandler extends DefaultHandler
   {
      /**
       * Set when the outermost group closes; parse reads it after the document ends.
       */
      public MetaGroupNode result;
      /**
       * Most recently started group element.
       */
      private MetaGroupNode group;
      private MetaItemNode item;
      private MetaNumberNode number;
      /**
       * Enclosing groups of the open group: pushed when a nested group starts and popped when it
       * ends, so while inside any group the nesting depth is the stack size plus one.
       */
      private Stack<MetaGroupNode> stack =
         new Stack<MetaGroupNode>();
      /**
       * Group that new children are added to; null outside the outermost group, which is how items
       * found there are rejected.
       */
      private MetaGroupNode parent = null;
      /**
       * Kept so each SAXParseException reports where in the document the bad value was.
       */
      private Locator locator;

      /**
       * Scratch values reused for each attribute read; they hold no meaning between elements.
       */
      private String name;
      private String text;
      private double num;

      public ParserHandler()
      {
      }

      @Override
      public void setDocumentLocator(final Locator locator)
      {
         this.locator = locator;
      }

      @Override
      public void startElement(String uri, String localName, String qName,
         Attributes attributes)
         throws SAXParseException
      {
         // A group is attached to the open group before it becomes the open group itself. Example:
         // for a group a containing a group b, starting b adds b to a, pushes a and makes b the
         // parent.
         if (qName.equals("group"))
         {
            name = attributes.getValue("name");
            text = attributes.getValue("cardinality");
            // -1 marks a missing cardinality so the constructor without one is used; the four
            // accepted strings map to the codes 0 to 3.
            int cardinality = -1;
            if (text != null)
            {
               if (text.equals("0-1"))
                  cardinality = 0;
               else if (text.equals("1"))
                  cardinality = 1;
               else if (text.equals("0-n"))
                  cardinality = 2;
               else if (text.equals("1-n"))
                  cardinality = 3;
               else
                  throw new SAXParseException("Illegal value for cardinality: " + text, locator);
            }
            if (cardinality > -1)
               group = new MetaGroupNode(name, cardinality);
            else
               group = new MetaGroupNode(name);
            text = attributes.getValue("readOnly");
            if (text != null)
               group.setReadOnly(Boolean.parseBoolean(text));
            // The outermost group has no parent and is not pushed, so the stack is empty again
            // exactly when that group closes.
            if (parent != null)
            {
               parent.putNode(group);
               stack.push(parent);
            }
            parent = group;
         }
         else if (qName.equals("item") || qName.equals("number"))
         {
            // Item and number elements must sit inside a group, because they are stored through
            // parent.
            if (parent == null)
               throw new SAXParseException("item must be contained in group", locator);
            name = attributes.getValue("name");
            text = attributes.getValue("type");
            // Type stays null when the attribute is absent; its spelling is matched ignoring case,
            // unlike cardinality.
            MetaItemNode.DataType type = null;
            if (text != null)
            {
               if (text.equalsIgnoreCase("boolean"))
                  type = MetaItemNode.DataType.BOOLEAN;
               else if (text.equalsIgnoreCase("integer"))
                  type = MetaItemNode.DataType.INTEGER;
               else if (text.equalsIgnoreCase("long"))
                  type = MetaItemNode.DataType.LONG;
               else if (text.equalsIgnoreCase("float"))
                  type = MetaItemNode.DataType.FLOAT;
               else if (text.equalsIgnoreCase("double"))
                  type = MetaItemNode.DataType.DOUBLE;
               else if (text.equalsIgnoreCase("string"))
                  type = MetaItemNode.DataType.STRING;
               else
                  throw new SAXParseException("Illegal value for type: " + text,
                     locator);
            }
            text = attributes.getValue("defaultValue");
            // The default is converted with the declared type, so type must be given whenever a
            // default is.
            Object defaultValue = null;
            if (text != null)
            {
               if (type == null)
                  throw new SAXParseException("type must be defined for defaultValue", locator);
               defaultValue = type.parseString(text);
            }
            text = attributes.getValue("cardinality");
            // Unlike groups, items without the attribute get 0, the same code as "0-1".
            int cardinality = 0;
            if (text != null)
            {
               if (text.equals("0-1"))
                  cardinality = 0;
               else if (text.equals("1"))
                  cardinality = 1;
               else if (text.equals("0-n"))
                  cardinality = 2;
               else if (text.equals("1-n"))
                  cardinality = 3;
               else
                  throw new SAXParseException("Illegal value for cardinality: " + text, locator);
            }
            text = attributes.getValue("unit");
            // Unit defaults to 0 and must be a decimal integer.
            int unit = 0;
            if (text != null)
            {
               try
               {
                  unit = Integer.parseInt(text);
               }
               catch (NumberFormatException e)
               {
                  throw new SAXParseException("unit must be integer number", locator, e);
               }
            }
            if (qName.equals("item"))
               item = new MetaItemNode(name, type, defaultValue, cardinality, unit);
            else
            {
               // A number may omit type, but a type that is given must be numeric.
               if (type != null && !type.isNumber)
                  throw new SAXParseException("number element can't have non-numeric type", locator);
               number = new MetaNumberNode(name, type, defaultValue, cardinality, unit);
               // Bounds are parsed as double whatever the declared type, so minValue "5" gives
               // 5.0.
               text = attributes.getValue("minValue");
               if (text != null)
               {
                  try
                  {
                     num = Double.parseDouble(text);
                     number.setMinValue(num);
                  }
                  catch (NumberFormatException e)
                  {
                     throw new SAXParseException("minValue must be a number", locator, e);
                  }
               }
               text = attributes.getValue("maxValue");
               if (text != null)
               {
                  try
                  {
                     num = Double.parseDouble(text);
                     number.setMaxValue(num);
                  }
                  catch (NumberFormatException e)
                  {
                     throw new SAXParseException("maxValue must be a number", locator, e);
                  }
               }
               // Storing the number in item lets the readOnly, validator and attach steps below
               // serve both element kinds.
               item = number;
            }
            text = attributes.getValue("readOnly");
            if (text != null)
               item.setReadOnly(Boolean.parseBoolean(text));
            text = attributes.getValue("validator");
            if (text != null)
            {
               try
               {
                  // The validator is loaded by class name and built with its no-argument
                  // constructor; a failure in loading, construction or the type check ends in the
                  // one SAXParseException about constructing the validator.
                  Class<?> validatorClass = Class.forName(text);
                  Object validatorObj = validatorClass.newInstance();
                  if (!(validatorObj instanceof MetaItemNode.DataValidator))
                     throw new SAXParseException("validator class isn't DataValidator", locator);
                  item.setValidator((MetaItemNode.DataValidator)validatorObj);
               }
               catch (Exception e)
               {
                  throw new SAXParseException("Error constructing DataValidator object",
                     locator);
               }
            }
            // The item is attached as soon as its start tag is read; items do not change parent,
            // so their end tags need no handling of their own.
            parent.putNode(item);
         }
      }

      @Override
      public void endElement(final String uri, final String localName, final String qName)
      {
         // Fills result with the latest group on the first end tag; the outermost group's end tag
         // replaces it below.
         if (result == null)
            result = group;
         if (qName.equals("group"))
         {
            // An empty stack means the outermost group is closing: it becomes result and parent is
            // cleared, so later items are rejected. Otherwise the enclosing group is restored, as
            // when b closes back to a.
            if (stack.isEmpty())
            {
               result = parent;
               parent = null;
            }
            else
               parent = stack.pop();
         }
      }
   }
}
