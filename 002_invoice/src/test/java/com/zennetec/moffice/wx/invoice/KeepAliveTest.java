/*
 * Checks the app's keep-alive after an automatic login. Test 1 lets the server drop the desk's
 * token and expects the login state to reach 2. Test 2 routes the keep-alive through a local HTTP
 * server that answers every request with a bare 502. It then expects no second keep-alive call
 * within three seconds and the state to stay 0. @Order fixes the run order.
 */
package com.zennetec.moffice.wx.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.sun.net.httpserver.HttpServer;
import com.zennetec.moffice.wx.invoice.service.UserApiService;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** 微开票's keep-alive, CheckTask, once logged in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class KeepAliveTest extends Wx {

    @Test
    @Order(1)
    void aLoginThatTheServerNoLongerKnowsIsSeenByTheKeepAlive() throws Exception {
        serve(Map.of("uid", "32900001", "pwd", "123456", "autoLogin", "true"));
        App.main(new String[0]);
        frameWith("[ 在线 ]");
        until(() -> UserApiService.getUserLoginState() == 1, "the keep-alive");

        // the account logs in elsewhere, and the server drops this desk's token
        UserApiService.userLogin("32900001", "123456");
        // The server keeps one token per account and removes the old one on each login, so the
        // app's next keep-alive gets errorCode 100.
        until(() -> UserApiService.getUserLoginState() == 2, "the keep-alive to fail");
        assertFalse(UserApiService.getUserLoginState() == 1);
    }

    @Test
    @Order(2)
    void aKeepAliveAnswerThatIsNoJsonWaitsForTheNextRound() throws Exception {
        // a gateway in front of the server answers with an empty error page
        AtomicInteger keepAlives = new AtomicInteger();
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/", ex -> {
            if (ex.getRequestURI().getPath().endsWith("userKeepAlive")) {
                keepAlives.incrementAndGet();
            }
            // A length of -1 sends the 502 with no body at all.
            ex.sendResponseHeaders(502, -1);
            ex.close();
        });
        gateway.start();
        serve(Map.of("uid", "32900001", "pwd", "123456", "autoLogin", "true",
                "0.api.host", "http://127.0.0.1:" + gateway.getAddress().getPort() + "/wx/"));
        App.main(new String[0]);
        until(() -> keepAlives.get() > 0, "a keep-alive");
        Thread.sleep(3000);
        // Exactly one call within three seconds: the failed answer does not bring an immediate
        // retry.
        assertEquals(1, keepAlives.get());
        assertEquals(0, UserApiService.getUserLoginState());
    }
}
