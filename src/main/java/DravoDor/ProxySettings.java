package DravoDor;

/**
 * The proxy a ConnectionController's stream is given; the listener opens no outgoing connection,
 * so none of it is read here.
 */
class ProxySettings {
}
