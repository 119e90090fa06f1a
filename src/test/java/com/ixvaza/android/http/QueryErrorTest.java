/*
 * Checks which WebQueryResponse DalWebQuery returns when a call fails. Each test points the system
 * property ixvaza.webapi.url at a loopback address. That address either has nothing listening or
 * has a JDK HttpServer that gives every request the same status and body. tearDown stops any
 * server and clears the property, so no test inherits another test's URL.
 */
package com.ixvaza.android.http;

import static org.junit.Assert.assertEquals;

import com.ixvaza.android.http.DalWebQuery.QueryResult;
import com.ixvaza.android.http.DalWebQuery.WebQueryResponse;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

/** What the callers see when the server cannot be reached or does not answer in XML. */
@RunWith(RobolectricTestRunner.class)
public class QueryErrorTest {
    /**
     * Set only by serve, so it stays null in the refused-connection test; tearDown checks for
     * that.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        // Without this, later tests in the same JVM would still send their queries to this test's
        // address.
        System.clearProperty("ixvaza.webapi.url");
    }

    private void serve(int status, String body) throws Exception {
        // Port 0 makes the OS choose a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The "/" context matches every request path, so any query path DalWebQuery appends gets
        // the same answer.
        server.createContext("/", ex -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count, so the declared length
            // matches what is written.
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        // The URL uses the port the server actually bound, read back after start.
        System.setProperty("ixvaza.webapi.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/mobilequery/");
    }

    @Test
    public void refusedConnectionIsANetworkError() throws Exception {
        int port;
        // A socket is bound to a free port and closed again at once. Once it is closed nothing
        // listens there, so the client's connection is refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        System.setProperty("ixvaza.webapi.url", "http://127.0.0.1:" + port + "/mobilequery/");
        assertEquals(WebQueryResponse.NETWORK_ERROR, DalWebQuery.getCountryList().response);
    }

    @Test
    public void unreadableAnswerIsAnUnexpectedError() throws Exception {
        // The body is not well-formed XML (the closing tag is cut short), so the failure happens
        // in parsing, not in the transport.
        serve(200, "<html>not the API</html");
        QueryResult result = DalWebQuery.getCustomerInfo("u", "p");
        assertEquals(WebQueryResponse.UNEXPECTED_ERROR, result.response);
    }

    @Test
    public void httpErrorKeepsItsStatus() throws Exception {
        serve(503, "busy");
        QueryResult result = DalWebQuery.getCountryList();
        assertEquals(WebQueryResponse.UNEXPECTED_RESPONSE, result.response);
        // data is compared as an Object, so the status must come back as an Integer equal to the
        // boxed 503.
        assertEquals(503, result.data);
    }

    @Test
    public void unknownServerErrorIsSeUnknown() throws Exception {
        // The error element has a code the client does not know, which gives SE_UNKNOWN instead of
        // a specific SE_ value.
        serve(200, "<response><error code=\"eSomethingNew\" description=\"new\"/></response>");
        assertEquals(WebQueryResponse.SE_UNKNOWN, DalWebQuery.getCountryList().response);
    }
}
