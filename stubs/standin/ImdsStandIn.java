// Stand-in for the EC2 instance metadata endpoint (IMDSv2; tests and README runs only): an HTTP
// server on 127.0.0.1 that hands out session tokens and the instance role's credentials, issued
// by an AwsStandIn so that requests signed with them are accepted there.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The instance metadata stand-in: PUT /latest/api/token (with X-aws-ec2-metadata-token-ttl-seconds)
 * gives a token; with that token as X-aws-ec2-metadata-token, GET
 * /latest/meta-data/iam/security-credentials/ names the instance role and GET
 * /latest/meta-data/iam/security-credentials/&lt;role&gt; gives new credentials of the role as JSON.
 * A request without a valid token is a 401.
 */
public class ImdsStandIn {
    private static final String CREDENTIALS = "/latest/meta-data/iam/security-credentials/";
    private final HttpServer server;
    private final AwsStandIn aws;
    private final String role;
    private final int seconds;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public ImdsStandIn(int port, AwsStandIn aws, String role, int seconds) throws IOException {
        this.aws = aws;
        this.role = role;
        this.seconds = seconds;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        this.server.createContext("/", this::handle);
    }

    public ImdsStandIn start() {
        this.server.start();
        return this;
    }

    public void stop() {
        this.server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + this.server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if ("PUT".equals(ex.getRequestMethod()) && "/latest/api/token".equals(path)) {
            if (ex.getRequestHeaders().getFirst("X-aws-ec2-metadata-token-ttl-seconds") == null) {
                AwsStandIn.send(ex, 400, "text/plain", "Missing X-aws-ec2-metadata-token-ttl-seconds");
                return;
            }
            String token = UUID.randomUUID().toString();
            this.tokens.add(token);
            AwsStandIn.send(ex, 200, "text/plain", token);
            return;
        }
        if (!this.tokens.contains(String.valueOf(ex.getRequestHeaders().getFirst("X-aws-ec2-metadata-token")))) {
            AwsStandIn.send(ex, 401, "text/plain", "Unauthorized");
        } else if (CREDENTIALS.equals(path)) {
            AwsStandIn.send(ex, 200, "text/plain", this.role);
        } else if ((CREDENTIALS + this.role).equals(path)) {
            AwsStandIn.Key k = this.aws.issue("arn:aws:sts::000000000000:assumed-role/" + this.role + "/i-0123456789", this.seconds);
            AwsStandIn.send(ex, 200, "application/json", "{\"Code\":\"Success\",\"Type\":\"AWS-HMAC\",\"AccessKeyId\":\"" + k.accessKey
                    + "\",\"SecretAccessKey\":\"" + k.secret + "\",\"Token\":\"" + k.token + "\",\"Expiration\":\"" + k.expires + "\"}");
        } else {
            AwsStandIn.send(ex, 404, "text/plain", "Not Found");
        }
    }

    /** Starts the stand-in: port, the AWS stand-in's port, and the role name. */
    public static void main(String[] args) throws Exception {
        AwsStandIn aws = new AwsStandIn(Integer.parseInt(args[1])).start();
        ImdsStandIn s = new ImdsStandIn(Integer.parseInt(args[0]), aws, args.length > 2 ? args[2] : "instance-role", 3600).start();
        System.out.println("Instance metadata stand-in on " + s.getUrl() + ", AWS stand-in on " + aws.getUrl());
    }
}
