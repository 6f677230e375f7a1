package no.fenreza.lib.dm;

/**
 * Parses a data path step by step, yielding the name and predicate of each
 * path element.
 */
public class DataPath
{
   private String frontPredicate = null;
   private int index = 0;
   private final String path;
   
   public DataPath(String path)
   {
      this.path = path;
      
      // Only one leading '/' or ':' is skipped. For ":/a/b" the first getFrontName returns "" and
      // the next returns "a".
      if(path.length() > 0 && (path.charAt(0) == '/' || path.charAt(0) == ':'))
         index = 1;
      else
         index = 0;
   }


   /**
    * Returns true if there is unparsed path left.
    * @return true if more path elements remain
    */
   public boolean moreLeft()
   {
      return path.length() > index;
   }
   
   /**
    * Advances to the next path element, extracting the name between the
    * current index and the next '/'. A predicate in square brackets is stored
    * and available from {@link #getFrontPredicate()}.
    * @return the parsed front name, or "" if empty
    */
   public String getFrontName()
   {
      // Any predicate from the previous element is dropped before parsing the next one.
      frontPredicate = null;
      // starts and continues at index, 
      int startIndex = index, endIndex = index;
      boolean more = true;
      
      while(index < path.length() && more)
      {
         if(path.charAt(index) == '/')
            more = false;
         else if(path.charAt(index) == '[')
         {
            // Without a closing ']', the predicate runs to the end of the path.
            int i = path.indexOf("]", index);
            if(i < 0)
               i = path.length();
            
            frontPredicate = path.substring(index + 1, i);
            index = i;
         }
         else
            ++endIndex;
         
         // This also steps past the '/' or ']' just handled, so the next call starts on the
         // following element. For "a[2]/b" the first call gives "a" with predicate "2", and the
         // next gives "b".
         ++index;
      }
      
      // Consecutive or trailing slashes produce "", not null.
      return endIndex > startIndex ?
            path.substring(startIndex, endIndex) : ""; 
   }
   

   /**
    * Returns the current predicate set by {@link #getFrontName()}, and
    * clears the value.
    * @return the current predicate string, or null
    */
   public String getFrontPredicate()
   {
      String temp = frontPredicate;
      frontPredicate = null;
      return temp;
   }
   
   /**
    * Returns the path string
    */
   @Override
   public String toString()
   {
      return path;
   }
   
   /**
    * Returns a copy of this path including its parsing state.
    * @return another DataPath based on the same source
    */
   public DataPath clonePath()
   {
      DataPath cl = new DataPath(path);
      cl.frontPredicate = frontPredicate;
      // The copy resumes parsing at the same position, so it can be consumed independently of this
      // path.
      cl.index = index;
      return cl;
   }

   /**
    * Returns the parent path, ignoring a trailing '/'.
    * @return the parent path, or null if there is none
    */
   public DataPath getParentPath()
   {
      int end = path.lastIndexOf('/'); // "/abc/"
      // A trailing '/' is ignored. "/abc/def/" gives "/abc", "/abc" gives an empty path, and "abc"
      // gives null.
      if(end == path.length()-1)
         end = path.lastIndexOf('/', end - 1);
      
      return end > -1 ? new DataPath(path.substring(0, end)) : null;
   }
   
   /**
    * path based hash code
    * @return a hash code that reflects the path
    */
   @Override
   public int hashCode()
   {
      final int prime = 31;
      int result = 1;
      // Only the path string counts, not the parse position, which keeps this consistent with
      // equals.
      result = prime * result + ((path == null) ? 0 : path.hashCode());
      return result;
   }

   /**
    * path string comparison
    * @param obj the object to compare with
    * @return true if this equals the other
    */
   @Override
   public boolean equals(Object obj)
   {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      if (getClass() != obj.getClass())
         return false;
      // Two paths at different parse positions still compare equal.
      DataPath other = (DataPath)obj;
      if (path == null)
      {
         if (other.path != null)
            return false;
      }
      else if (!path.equals(other.path))
         return false;
      return true;
   }
}
