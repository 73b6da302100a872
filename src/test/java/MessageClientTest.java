import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The session id check of MessageClient.connect and a connection whose polls fail, against a server that answers as told. */
public class MessageClientTest {

    /**
     * Session ids answered to the client in order. Once the queue is empty the answer is NAK.
     */
    final Deque<String> sessionIds = new ArrayDeque<>();
    /**
     * Written on the server's thread and read by the test's wait loop, hence volatile. Null until
     * the first poll arrives.
     */
    volatile String polledBody;
    volatile boolean pollsFail;
    HttpServer server;

    @BeforeClass
    public static void start() {
        ChessHarness.startMidlet();
    }

    /**
     * Serves on the harness port on loopback, choosing the answer by the end of the request path.
     * action_sessionid gets the next queued id. action_get records its body and answers either
     * NODATA or, when pollsFail is set, a bodyless 500. Any other path gets ACK. JUnit makes a new
     * instance for each test, so the queue and flags start empty, and stop shuts the server after
     * each test.
     */
    void serve(String... ids) throws IOException {
        sessionIds.addAll(Arrays.asList(ids));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", ChessHarness.PORT), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String answer = "NODATA";
            if (exchange.getRequestURI().getPath().endsWith("action_sessionid")) {
                answer = sessionIds.isEmpty() ? "NAK" : sessionIds.poll();
            } else if (exchange.getRequestURI().getPath().endsWith("action_get")) {
                polledBody = body;
                if (pollsFail) {
                    exchange.sendResponseHeaders(500, -1);
                    exchange.close();
                    return;
                }
            } else {
                answer = "ACK";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void aSessionIdThatIsNotANumberIsAskedForAgain() throws Exception {
        // The first answer, ab12, is not a number, so the client asks again and takes 42. The poll
        // body then carries 42.
        serve("ab12", "42");
        MessageClient client = MessageClient.open(null, "chess.vendor.example", 5129, ChessHarness.canvas);
        ChessHarness.waitFor("a poll", 10000, () -> polledBody != null);
        assertEquals("42", polledBody);
        client.close();
    }

    @Test
    public void twoSessionIdsThatAreNotNumbersFailTheConnection() throws Exception {
        // Two ids in a row that are not numbers fail open with an IOException whose message is
        // checked.
        serve("ab12", "cd34");
        try {
            MessageClient.open(null, "chess.vendor.example", 5129, ChessHarness.canvas).close();
            fail("connected with a session id that is not a number");
        } catch (IOException expected) {
            assertEquals("invalid session id", expected.getMessage());
        }
    }

    @Test
    public void pollsThatKeepFailingShowTheConnectionErrorAndEndTheMidlet() throws Exception {
        // Set before the server starts, so every poll of the login's connection fails. The MIDlet
        // shows the error and then ends.
        pollsFail = true;
        serve("42");
        ChessHarness.logIn("10001", "pw");
        ChessHarness.waitFor("the connection error", 90000, () -> ChessHarness.text().contains("连接中止,请再试!"));
        ChessHarness.waitFor("the MIDlet to end", 20000, () -> MIDletBridge.getCurrentMIDlet() != MainChess.instance);
    }

    @Test
    public void noSessionIdFailsTheConnection() throws Exception {
        // A NAK on both requests fails open with the same message as non-numeric ids.
        serve("NAK", "NAK");
        try {
            MessageClient.open(null, "chess.vendor.example", 5129, ChessHarness.canvas);
            fail("connected without a session id");
        } catch (IOException expected) {
            assertEquals("invalid session id", expected.getMessage());
        }
    }
}
