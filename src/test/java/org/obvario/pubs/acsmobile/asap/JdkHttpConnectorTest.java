/*
 * Starts a JDK HttpServer on a free loopback port before each test, and stops it after. Its
 * handler answers with the status named by the path, and the test checks how JdkHttpConnector maps
 * those statuses to exceptions and follows a redirect.
 */
package org.obvario.pubs.acsmobile.asap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How the connector maps a server's answers, against a plain HTTP server that gives each status.
 */
@RunWith(RobolectricTestRunner.class)
public class JdkHttpConnectorTest {

    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; url reads the port back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The status is the three digits after the slash, so "/404" gives 404 and "/400/asm"
            // gives 400; "/moved" is the only path handled separately, as 302.
            int status = path.equals("/moved") ? 302 : Integer.parseInt(path.substring(1, 4));
            // Only "/400/asm" carries the X-Security header, which the connector reports as an
            // ASMException with that id; plain "/400" lacks it.
            if (path.equals("/400/asm")) {
                exchange.getResponseHeaders().set("X-Security", "12345");
            }
            if (status == 302) {
                // The redirect's Location header points at "/200" on the same server.
                exchange.getResponseHeaders().set("Location", url("/200").toString());
            }
            // Echoing the path in the body shows which response the connector ended up reading.
            byte[] body = ("body of " + path).getBytes();
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private URL url(String path) throws IOException {
        return new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    @Test
    public void statusesBecomeTheirExceptionsAndOneRedirectIsFollowed() throws Exception {
        JdkHttpConnector connector = new JdkHttpConnector();
        assertThrows(FileNotFoundException.class, () -> connector.getContent(url("/404")));
        assertThrows(ResourceForbiddenException.class, () -> connector.getContentAsString(url("/403")));
        ASMException asm = assertThrows(ASMException.class, () -> connector.getConnection(url("/400/asm")));
        assertEquals("12345", asm.getAsmSupportId());
        IOException plain = assertThrows(IOException.class, () -> connector.getContent(url("/400")));
        // Compares classes exactly, so the plain 400 is an IOException and not one of its
        // subclasses.
        assertEquals(IOException.class, plain.getClass());
        // The connector followed the redirect once and returned the body served at "/200".
        assertEquals("body of /200", connector.getContentAsString(url("/moved")));
    }
}
