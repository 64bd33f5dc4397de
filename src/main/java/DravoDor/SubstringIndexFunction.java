/*
 * SQL SUBSTRING_INDEX taking exactly three arguments and returning VARCHAR. A positive count n
 * returns the text before the n-th occurrence of a one-character delimiter, counted from the left.
 * A negative count returns the text after the n-th occurrence counted from the right.
 */
package DravoDor;

class SubstringIndexFunction extends SqlFunction {
   public SubstringIndexFunction(FunctionCatalog catalog) {
      super(catalog, "SUBSTRING_INDEX", java.sql.Types.VARCHAR, 3, 3);
   }
   
   @Override
   public Object evaluate(EvalContext context, Object[] args) throws Exception {
      String str = (String) args[0];
      String delim = (String) args[1];
      int n = ((Integer) args[2]).intValue();
      // A zero count or an empty delimiter yields an empty string; a delimiter longer than one
      // character is rejected.
      if (n == 0 || delim.length() == 0) {
         return "";
      } else if (delim.length() != 1) {
         throw new SqlFunctionException("SUBSTRING_INDEX function doesn't support the length of delimiter greater than 1.");
      } else {
         char delChar = delim.charAt(0);
         int start = 0;
         int end = str.length() - 1;
         int pos = n > 0 ? start : end;
         boolean forward = n > 0;
         if (!forward) {
            n = -n;
         }

         // walk from the left for a positive count, from the right otherwise, until the n-th delimiter
         int count = 0;
         while (pos >= start && pos <= end) {
            if (str.charAt(pos) == delChar) {
               count++;
            }
            if (count == n) {
               break;
            }
            pos = forward ? pos + 1 : pos - 1;
         }

         // With fewer than n delimiters the input is returned unchanged. For "a.b.c" with "." and
         // 2, pos stops at 3, giving "a.b". With -1, pos stops at 3 from the right, giving "c".
         return count != n ? args[0] : (forward ? str.substring(start, pos) : str.substring(pos + 1));
      }
   }
}
