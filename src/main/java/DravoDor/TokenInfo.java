/*
 * Reads a text under the given type and, only if more data follows, an index inside a nested
 * element entered with 160; otherwise index stays -1.
 */
package DravoDor;

class TokenInfo {
   public String text = "";
   public int index = -1;

   public void readFrom(DataReader r, int dataType) {
      r.enter(dataType);
      text = r.readString();
      if (r.hasNext()) {
         r.enter(160);
         index = r.readInt();
         r.leave();
      }

      r.leave();
   }
}
