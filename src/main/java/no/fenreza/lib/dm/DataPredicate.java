package no.fenreza.lib.dm;

/**
 * A path predicate, either an expression with a boolean operator
 * ("path=value") or an index.
 */
public class DataPredicate
{

   
   /*======================
    * Instance data
    *======================*/
   
   /**
    * The path left of the operator, if any.
    */
   private DataPath path = null;
   
   /**
    * The value right of the operator, if any
    */
   private String val = null;
   
   /**
    * The expression operator
    */
   private BooleanOp operator = null;
   
   /**
    * Index for index predicates, -1 if not a valid number
    */
   private int index = -1;
   
   /*==============
    * Constructor
    *==============*/
   
   public DataPredicate()
   {
   }
   
   /**
    * Parses the given predicate string.
    */
   public DataPredicate(String predicate)
   {
      int i = 0;

      // try extract expression operator if any
      for(BooleanOp op : BooleanOp.values())
      {
         // Operators are tried in declaration order, and the first symbol found anywhere wins. An
         // operator whose symbol contains another's must therefore be declared before it.
         i = predicate.indexOf(op.symbol);
         if(i > -1)
         {
            operator = op;
            break;
         }
      }

      // found operator
      if(operator != null)
      {
         path = new DataPath(predicate.substring(0, i));

         i += operator.symbol.length();
         // An operator at the very end gives an empty value, never null.
         if(i == predicate.length())
            val = "";
         else
            val = predicate.substring(i);
      }


      // else try interpret as index
      else
      {
         try
         {
            // A string with no operator that is not an integer leaves both index -1 and no
            // expression. A literal "-1" cannot be told apart from that case.
            index = Integer.parseInt(predicate);
         }
         catch(NumberFormatException e)
         {
            index = -1;
         }
      }
   }
   
   /*======================
    * Predicate methods
    *======================*/

   /**
    * Accessor for the index
    * @return the index, -1 if not an integer
    */
   public int getIndex()
   {
      return index;
   }
   
   /**
    * Returns the next front name of the expression path.
    * @return the front name, or null if there is no path
    */
   public String getFrontPathName()
   {
      // Each call consumes one element of the expression path, so repeated calls walk down it.
      return path != null ? path.getFrontName() : null;
   }
   
   /**
    * Checks whether the instance has an actual expression to evaluate.
    */
   public boolean hasExpression()
   {
      return operator != null;
   }
   
   /**
    * Evaluates the expression on the given item.
    * @param item the value node to evaluate
    * @return true if the value matches; false if there is no expression.
    */
   public boolean evaluate(DataValueNode item)
   {
      return operator == null ? false : item.evaluate(operator, val);
   }

   /**
    * Returns a copy of this predicate.
    * @return a new predicate instance
    */
   public DataPredicate clonePredicate()
   {
      DataPredicate cl = new DataPredicate();
      
      // The path is cloned so that parsing the copy does not advance this predicate's path.
      if(path != null)
         cl.path = path.clonePath();
      
      cl.val = val;
      cl.operator = operator;
      cl.index = index;
      
      return cl;
   }
   
}
