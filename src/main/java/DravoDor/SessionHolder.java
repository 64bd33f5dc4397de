package DravoDor;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

/**
 * The script runtime: runs one script for a method, on its inputs. Statements set attributes of
 * the current item, push it as a row, and call operations, scripts and saved feeds by name;
 * [name] in attribute text is replaced by a value in scope, and [name | formatter(args)] and
 * [formatter(args)] apply formatters. Inside a call, the row being handled is the current item.
 * _connection.name reads and writes connection properties, _profile.name the profile.
 */
public class SessionHolder {
    public final Stack<String> pathStack = new Stack<String>();
    public final Stack<String> scriptPaths = new Stack<String>();
    public final Map<String, Vector> feedCache;
    public final RuntimeOptions options = new RuntimeOptions();
    public OutputStream out;

    private final DriverConnection connection;
    private final String method;
    private Session2 inputs;
    private final Session2 item = new Session2();
    private final Session2 output = new Session2();
    private final PushCallback callback;
    private final Deque<Session2> rows = new ArrayDeque<Session2>();
    private final Map<String, Object> objects;
    private final RequestHandler requestHandler = new RequestListener();
    private final ConnectionProperties connectionProperties;
    private final ProfileStore profile;
    private ResultFormatter formatter;
    private int loopDepth;
    private boolean breaking;
    private String location;

    /** A runtime for a method, its inputs, where its rows go, and the objects of the run. */
    public SessionHolder(DriverConnection connection, String method, Session2 inputs, PushCallback callback,
            Map<String, Object> objects) {
        this.connection = connection;
        this.method = method;
        this.inputs = inputs == null ? new Session2() : inputs;
        this.callback = callback;
        this.objects = objects == null ? new HashMap<String, Object>() : objects;
        this.objects.putIfAbsent("connection", connection);
        this.feedCache = connection.getFeedCache();
        this.connectionProperties = new ConnectionProperties(connection);
        this.profile = new ProfileStore(this);
        this.options.copyPushedItems = StringUtils.toBoolean(connection.getProperty("CopyPushedItems"), true);
        this.options.tableLayout = StringUtils.toBoolean(connection.getProperty("TableLayout"), false);
        this.options.columnWidth = connection.getProperty("ColumnWidth");
        if (StringUtils.toBoolean(connection.getProperty("ConsoleOutput"), false)) {
            this.out = System.out;
            this.formatter = new ConsoleResultFormatter();
            this.formatter.configure(this);
        }
    }

    public DriverConnection getDriverConnection() {
        return this.connection;
    }

    /** Runs the script found at the path. */
    public void run(ScriptConfig config, String path) throws AuthException {
        this.pathStack.push(path);
        this.scriptPaths.push(new File(path).getParent() == null ? "." : new File(path).getParent());
        try {
            config.body.visitable.accept(this);
        } finally {
            this.pathStack.pop();
            this.scriptPaths.pop();
        }
    }

    public String getMethod() {
        return this.method;
    }

    /** Runs the node's statements in order, up to a break; the info statement does not run. */
    public void visitChildren(ScriptNode node) throws AdoException {
        for (int i = 0; i < node.getChildCount() && !this.breaking; i++) {
            if (node.getChild(i).visitable != null) {
                node.getChild(i).visitable.accept(this);
            }
        }
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void beginVisit(Visitable statement) {
        this.connection.getLogger().log(5, LogCategory.DEFAULT, "Running " + StringUtils.getClassName(statement) + " at " + this.location);
    }

    public void visitFailed(Visitable statement, AdoException e) {
        this.connection.getLogger().log(1, LogCategory.ERROR, StringUtils.getClassName(statement) + " at " + this.location + " failed: " + e.getMessage());
    }

    public void endVisit(Visitable statement) {
        this.connection.getLogger().log(5, LogCategory.DEFAULT, "Done " + StringUtils.getClassName(statement) + " at " + this.location);
    }

    public boolean inLoop() {
        return this.loopDepth > 0;
    }

    public void requestBreak() {
        this.breaking = true;
    }

    /** The item statements work on: the row of the innermost call, else the script's item. */
    public Session2 getCurrentItem() {
        return this.rows.isEmpty() ? this.item : this.rows.peek();
    }

    public Session2 getSession() {
        return getCurrentItem();
    }

    public Session2 getInputNode() {
        return getCurrentItem();
    }

    public Session2 getContextNode() {
        return this.inputs;
    }

    public Session2 getOutputNode() {
        return this.output;
    }

    public Session2 getOutputItem() {
        return this.output;
    }

    /** Where pushed rows go: to the console formatter when there is one, then to the run's result. */
    public PushCallback getCallback() {
        return (h, row) -> {
            if (this.formatter != null) {
                this.formatter.render(h, row);
            }
            this.callback.onPush(h, row);
        };
    }

    public Session2 newSession() {
        return new Session2();
    }

    public Object getObject(String name) {
        return this.objects.get(name);
    }

    public void setObject(String name, Object value) {
        this.objects.put(name, value);
    }

    /** An input of the script. */
    public Object getParameter(String name) {
        return this.inputs.get(name);
    }

    /** Gives a copy of the item out as a row. */
    public void emit(AbstractSession row) throws AuthException {
        Session2 copy = new Session2();
        copy.copyFrom(row, true);
        getCallback().onPush(this, copy);
    }

    /** Sets an attribute of the current item, a connection property or a profile value. */
    public void setValue(String attr, String value) throws AuthException {
        if (attr.startsWith("_connection.")) {
            this.connectionProperties.setValue(attr.substring(12), value);
        } else if (attr.startsWith("_profile.")) {
            this.profile.put(attr.substring(9), value.isEmpty() ? null : value);
        } else {
            getCurrentItem().setValue(attr, value);
        }
    }

    /** The values of a name in scope: rows of the calls, the script's item, then its inputs. */
    public Vector getValues(String name) throws AuthException {
        if (name.startsWith("_connection.")) {
            return this.connectionProperties.getValues(name.substring(12));
        }
        if (name.startsWith("_profile.")) {
            String key = name.substring(9);
            if (key.indexOf('*') >= 0) {
                return this.profile.listKeys(key, false);
            }
            String value = this.profile.getValue(key, false);
            return value == null ? null : new Vector<String>(java.util.Collections.singletonList(value));
        }
        for (Session2 row : this.rows) {
            if (row.getValues(name, false) != null) {
                return row.getValues(name, false);
            }
        }
        Vector v = this.item.getValues(name, false);
        return v != null ? v : this.inputs.getValues(name, false);
    }

    /** The text with each [expression] replaced by its value. */
    public String expand(String text, ScriptNode node) throws AuthException {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            int open = text.indexOf('[', i);
            if (open < 0) {
                sb.append(text, i, text.length());
                break;
            }
            int close = closing(text, open);
            if (close < 0) {
                throw new ScriptError("rsb:script", "The expression at " + open + " in '" + text + "' has no ].", node);
            }
            sb.append(text, i, open);
            sb.append(String.join(",", evaluate(text.substring(open + 1, close).trim(), node)));
            i = close + 1;
        }
        return sb.toString();
    }

    private static int closing(String text, int open) {
        boolean quoted = false;
        for (int i = open + 1; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (c == ']' && !quoted) {
                return i;
            }
        }
        return -1;
    }

    private Vector<String> evaluate(String expression, ScriptNode node) throws AuthException {
        Vector<String> values = null;
        for (String part : split(expression, '|')) {
            int paren = part.indexOf('(');
            if (paren < 0 && values == null) {
                values = new Vector<String>();
                Vector found = getValues(part);
                if (found != null) {
                    for (Object o : found) {
                        values.add(o == null ? "" : o.toString());
                    }
                }
                continue;
            }
            String name = (paren < 0 ? part : part.substring(0, paren)).trim();
            Function formatter = this.connection.getRegistry().getFormatter(name);
            if (formatter == null) {
                throw new ScriptError("rsb:script", "Unknown formatter " + name + ".", node);
            }
            String[] args = paren < 0 ? new String[0] : arguments(part.substring(paren + 1, part.lastIndexOf(')')));
            String result = values == null ? formatter.evaluate(args)
                    : formatter.evaluate(values.toArray(new String[0]), args);
            values = new Vector<String>();
            values.add(result);
        }
        return values;
    }

    /** The formatter's arguments: 'quoted text', or a name whose value in scope is taken. */
    private String[] arguments(String text) throws AuthException {
        if (text.trim().isEmpty()) {
            return new String[0];
        }
        java.util.List<String> parts = split(text, ',');
        String[] args = new String[parts.size()];
        for (int i = 0; i < args.length; i++) {
            String a = parts.get(i).trim();
            if (a.startsWith("'") && a.endsWith("'") && a.length() > 1) {
                args[i] = a.substring(1, a.length() - 1);
            } else {
                Vector v = getValues(a);
                args[i] = v == null || v.isEmpty() ? a : String.valueOf(v.get(0));
            }
        }
        return args;
    }

    private static java.util.List<String> split(String text, char separator) {
        java.util.List<String> parts = new java.util.ArrayList<String>();
        boolean quoted = false;
        int depth = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == separator) {
                parts.add(text.substring(start, i).trim());
                start = i + 1;
            }
        }
        parts.add(text.substring(start).trim());
        return parts;
    }

    /**
     * Calls the operation through an RsbCallContext and runs the call's statements for each row it
     * gives, up to a break, or its default statements when it gives none.
     */
    public void callWithBody(String op, Session2 input, final ScriptNode node) throws AuthException {
        final int[] count = {0};
        this.loopDepth++;
        try {
            new RsbCallContext(this).call(op, null, new QueryRunner(input), row -> {
                count[0]++;
                if (this.breaking) {
                    return;
                }
                this.rows.push(((QueryRunner) row).getNode());
                try {
                    for (int i = 0; i < node.getChildCount() && !this.breaking; i++) {
                        if (!(node.getChild(i).visitable instanceof VisitableNode)) {
                            node.getChild(i).visitable.accept(this);
                        }
                    }
                } finally {
                    this.rows.pop();
                }
            });
            for (int i = 0; count[0] == 0 && i < node.getChildCount() && !this.breaking; i++) {
                if (node.getChild(i).visitable instanceof VisitableNode) {
                    node.getChild(i).visitable.accept(this);
                }
            }
        } finally {
            this.breaking = false;
            this.loopDepth--;
        }
    }

    /**
     * The rows of the named operation: a saved feed (rsbcache://...), a registered operation, or a
     * script of that name in the library.
     */
    public Vector runOperation(String name, Session2 input) throws AuthException {
        if (name.toLowerCase().startsWith("rsbcache://")) {
            final Vector<Session2> result = new Vector<Session2>();
            SessionHolder child = new SessionHolder(this.connection, this.method, input, (h, row) -> result.add(row), this.objects);
            child.scriptPaths.push(this.scriptPaths.isEmpty() ? this.connection.getRoot() : this.scriptPaths.peek());
            new SavedFeedLoader(name).load(child, false);
            Session2 first = Session2.copy(child.item, false);
            if (!first.getKeys().isEmpty()) {
                result.add(0, first);
            }
            return result;
        }
        Authenticator op = this.connection.getRegistry().getOperation(name);
        if (op != null) {
            return runOperation(op, input);
        }
        ScriptEntry entry = this.connection.getLibrary().find(name + ".rsb", 3);
        if (entry == null) {
            throw new AuthException("rsb:call", "The operation [" + name + "] was not found.");
        }
        final Vector<Session2> result = new Vector<Session2>();
        SessionHolder child = new SessionHolder(this.connection, this.method, input, (h, row) -> result.add(row), this.objects);
        child.run(this.connection.getLibrary().loadConfig(entry), entry.name);
        return result;
    }

    /** The rows the operation pushes when run on the input. */
    public Vector runOperation(Authenticator op, Session2 input) throws AuthException {
        final Vector<Session2> result = new Vector<Session2>();
        Session2 in = input == null ? new Session2() : input;
        RsbCallContext request = new RsbCallContext(this, new QueryRunner(in), new QueryRunner(new Session2()),
                new QueryRunner(this.output), (h, row) -> result.add(row));
        this.requestHandler.onRequest(this, in);
        op.execute(request);
        this.requestHandler.onComplete(this);
        return result;
    }

    /** Runs an operation for RsbCallContext: its rows go to the handler, or out as this run's rows. */
    public void call(String operation, Session2 input, StreamHandlerAdapter handler, Session2 outputNode, Session2 extra)
            throws AuthException {
        forward(runOperation(operation, input), handler, outputNode);
    }

    public void call(Authenticator operation, Session2 input, StreamHandlerAdapter handler, Session2 outputNode,
            Session2 extra) throws AuthException {
        forward(runOperation(operation, input), handler, outputNode);
    }

    private void forward(Vector result, StreamHandlerAdapter handler, Session2 outputNode) throws AuthException {
        for (Object r : result) {
            if (handler != null && !handler.isEmpty()) {
                handler.onPush(this, (Session2) r);
            } else if (outputNode != null) {
                outputNode.copyFrom((Session2) r, true);
            } else {
                emit((Session2) r);
            }
        }
    }

    public Vector execute(OperationRef op, Session2 input, Session2 outputNode, Session2 extra) throws AuthException {
        return op.run(input);
    }

    /** Runs an operation and hands each of its rows to the handler. */
    public void invoke(String operation, Session2 args, ProfileSource handler, Session2 header, Session2 results)
            throws AuthException {
        for (Object r : runOperation(operation, args)) {
            handler.handleResult(this, (Session2) r);
        }
    }

    /** The connection the runtime belongs to. */
    public DriverConnection getOwner() {
        return this.connection;
    }

    /** A runtime for work inside this one: it shares the objects of the run; rows go where given, else where this one's go. */
    public SessionHolder createChild(DriverConnection owner, String method, Session2 inputs, PushCallback callback) {
        SessionHolder child = new SessionHolder(owner, method == null ? this.method : method, inputs, callback == null ? this.callback : callback,
                new HashMap<String, Object>(this.objects));
        child.pathStack.addAll(this.pathStack);
        return child;
    }

    /** Replaces the inputs of the runtime. */
    public void setParameters(Session2 inputs) {
        this.inputs = inputs == null ? new Session2() : inputs;
    }
}
