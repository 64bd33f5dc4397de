package DravoDor;

/**
 * Connection options that change how functions evaluate; each is read as the connection
 * property of its name.
 */
public enum EvalOption {
    UseRSBTime
}
