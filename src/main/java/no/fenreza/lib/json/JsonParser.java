package no.fenreza.lib.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Pull parser for JSON. next() gives 1 object start, 2 object end, 3 array start, 4 array end,
 * 5 end of input and 6 a scalar member or element. Scalars are kept as raw tokens, so strings keep
 * their quotes and escapes until stripQuotes. Bad or truncated input throws JsonEscape.
 */
public class JsonParser
{
   private Reader reader;
   private int ch;
   private int eventLine;
   private final InputLocation location = new InputLocation();
   /** Open containers, '{' or '[' */
   private final StringBuilder stack = new StringBuilder();
   /** True when a value was read in the current container, so a comma must come next */
   private boolean more;
   private String name;
   private String value;

   /**
    * The option bits are accepted for callers' sake and change nothing.
    */
   public JsonParser(int options)
   {
   }

   /**
    * Resets the parser for a new input. The label and the flag are not used.
    */
   public void setInput(String label, InputStream is, String encoding, boolean flag)
      throws IOException
   {
      reader = new InputStreamReader(is, encoding);
      stack.setLength(0);
      more = false;
      name = null;
      value = null;
      location.line = 1;
      eventLine = 1;
      // A space as lookahead makes the first next() read the first character.
      ch = ' ';
   }

   public int next()
   {
      skipSpace();
      eventLine = location.line;
      int depth = stack.length();
      if (depth == 0 && ch < 0)
         return 5;
      if (ch < 0)
         throw new JsonEscape("Unexpected end of input");
      boolean obj = depth > 0 && stack.charAt(depth - 1) == '{';
      if (depth > 0 && (ch == '}' || ch == ']'))
      {
         if (ch != (obj ? '}' : ']'))
            throw new JsonEscape("Unexpected " + (char)ch);
         stack.setLength(depth - 1);
         more = true;
         int event = ch == '}' ? 2 : 4;
         ch = read();
         return event;
      }
      if (more)
      {
         if (ch != ',')
            throw new JsonEscape("Expected , but found " + (char)ch);
         ch = read();
         skipSpace();
      }
      name = null;
      if (obj)
      {
         if (ch != '"')
            throw new JsonEscape("Expected member name");
         name = stripQuotes(readString());
         skipSpace();
         if (ch != ':')
            throw new JsonEscape("Expected : after " + name);
         ch = read();
         skipSpace();
      }
      more = true;
      if (ch == '{' || ch == '[')
      {
         stack.append((char)ch);
         more = false;
         int event = ch == '{' ? 1 : 3;
         ch = read();
         return event;
      }
      if (ch == '"')
         value = readString();
      else
      {
         StringBuilder sb = new StringBuilder();
         while (ch >= 0 && ",:{}[]\" \t\r\n".indexOf(ch) < 0)
         {
            sb.append((char)ch);
            ch = read();
         }
         if (sb.length() == 0)
            throw new JsonEscape(ch < 0 ? "Unexpected end of input" : "Unexpected " + (char)ch);
         value = sb.toString();
      }
      return 6;
   }

   /**
    * Name of the member whose event was last returned, null for array elements.
    */
   public String getMemberName()
   {
      return name;
   }

   public String getMemberValue()
   {
      return value;
   }

   /**
    * Skips the rest of the object whose start event was just returned.
    */
   public void skipObject()
   {
      for (int depth = stack.length(); stack.length() >= depth; )
         next();
   }

   public void skipArray()
   {
      skipObject();
   }

   public int getEventLine()
   {
      return eventLine;
   }

   public InputLocation getInputLocation()
   {
      return location;
   }

   public void close()
      throws IOException
   {
      if (reader != null)
         reader.close();
      reader = null;
   }

   public static boolean isQuoted(String token)
   {
      return token.length() > 1 && token.charAt(0) == '"' && token.charAt(token.length() - 1) == '"';
   }

   /**
    * Removes the quotes of a string token and resolves its escapes.
    */
   public static String stripQuotes(String token)
   {
      StringBuilder sb = new StringBuilder(token.length());
      for (int i = 1; i < token.length() - 1; i++)
      {
         char c = token.charAt(i);
         if (c == '\\')
         {
            c = token.charAt(++i);
            if (c == 'b')
               c = '\b';
            else if (c == 'f')
               c = '\f';
            else if (c == 'n')
               c = '\n';
            else if (c == 'r')
               c = '\r';
            else if (c == 't')
               c = '\t';
            else if (c == 'u')
            {
               c = (char)Integer.parseInt(token.substring(i + 1, i + 5), 16);
               i += 4;
            }
         }
         sb.append(c);
      }
      return sb.toString();
   }

   /**
    * Reads a string token with its quotes, checking its escapes.
    */
   private String readString()
   {
      StringBuilder sb = new StringBuilder();
      sb.append('"');
      ch = read();
      while (ch != '"')
      {
         if (ch < 0)
            throw new JsonEscape("Unterminated string");
         sb.append((char)ch);
         if (ch == '\\')
         {
            ch = read();
            if (ch < 0 || "\"\\/bfnrtu".indexOf(ch) < 0)
               throw new JsonEscape("Invalid escape in string");
            sb.append((char)ch);
            if (ch == 'u')
               for (int i = 0; i < 4; i++)
               {
                  ch = read();
                  if (ch < 0 || Character.digit(ch, 16) < 0)
                     throw new JsonEscape("Invalid \\u escape in string");
                  sb.append((char)ch);
               }
         }
         ch = read();
      }
      ch = read();
      return sb.append('"').toString();
   }

   private void skipSpace()
   {
      while (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n')
         ch = read();
   }

   private int read()
   {
      try
      {
         int c = reader.read();
         if (c == '\n')
            location.line++;
         return c;
      }
      catch (IOException e)
      {
         throw new JsonEscape("Read error: " + e.getMessage());
      }
   }

   public static class InputLocation
   {
      int line;

      public int getInputLine()
      {
         return line;
      }
   }

   /**
    * Unchecked, so it unwinds a recursive parse to the caller's catch.
    */
   public static class JsonEscape extends RuntimeException
   {
      public JsonEscape(String message)
      {
         super(message);
      }
   }
}
