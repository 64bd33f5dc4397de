/*
 * Walks a flat token array as records of 19 tokens. advance moves pos one record ahead, tokenAt
 * reads a token from the current record, and readFlag reads token 8 as a boolean.
 */
package DravoDor;

public class TokenReader {
   private String[] tokens;
   private int pos;


   public TokenReader(TokenSource source) {
      tokens = source.getTokens();
      // Starting at -19 makes the first advance land on record 0.
      pos = -19;
   }


   public boolean advance() {
      if (tokens == null) {
         return false;
      } else {
         int newPos = pos + 19;
         if (newPos >= tokens.length) {
            return false;
         } else {
            pos = newPos;
            return true;
         }
      }
   }

   public boolean readFlag() {
      try {
         // Any exception, such as calling before advance or with no tokens, yields true.
         return StringUtils.toBoolean(tokenAt(8), true);
      } catch (Exception ex) {
         return true;
      }
   }


   public String tokenAt(int index) {
      // Indexes outside 0 to 18 return null instead of reaching into another record.
      return -1 < index && index < 19 ? tokens[pos + index] : null;
   }

}
