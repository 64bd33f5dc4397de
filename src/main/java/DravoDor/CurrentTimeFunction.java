/*
 * Returns the time of day for CURRENT_TIME, reading the clock once so that all its fields agree.
 */
package DravoDor;

public class CurrentTimeFunction extends FunctionBase {
    public CurrentTimeFunction() {
        super("CURRENT_TIME", java.sql.Types.TIME, 0, 0);
    }

    @Override
    public Object evaluate(EvalContext ec, Object[] args) throws Exception {
        checkArgs(args);
        Clock now = Clock.now();
        if (getOption(ec.getSettings(), EvalOption.UseRSBTime, false)) {
            return TimeValues.createTime(now.getHour(), now.getMinute(), now.getSecond(), now.getFraction());
        }
        // Without the UseRSBTime option, which defaults to off here, the fields go into a Clock
        // whose leading values are fixed at 1, with kind 2.
        Clock time = new Clock(1, 1, 1, now.getHour(), now.getMinute(), now.getSecond(), now.getFraction());
        time.setKind(2);
        return time;
    }
}
