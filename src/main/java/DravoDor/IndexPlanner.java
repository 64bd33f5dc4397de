package DravoDor;

import java.sql.Types;
import java.util.List;

/**
 * Splits the condition on a table into conditions that read it in parts, by the kind of the
 * condition's variable.
 */
public interface IndexPlanner {
   /** The conditions to read the table with instead of the filter, or null to read it with the filter. */
   List<Disjunction> findCandidates(Disjunction filter, TableInfo table, Context context) throws Exception;

   /** Date, time and timestamp ranges split by time (TimeRangeSplitter); other kinds are not split. */
   static IndexPlanner forKind(int kind) {
      if (kind == Types.DATE || kind == Types.TIME || kind == Types.TIMESTAMP) {
         return new TimeRangeSplitter();
      }
      return (filter, table, context) -> null;
   }
}
