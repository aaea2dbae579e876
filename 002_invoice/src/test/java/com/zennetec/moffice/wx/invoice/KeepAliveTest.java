package com.zennetec.moffice.wx.invoice;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.zennetec.moffice.wx.invoice.service.UserApiService;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** 微开票's keep-alive, CheckTask, once logged in. */
class KeepAliveTest extends Wx {

    @Test
    void aLoginThatTheServerNoLongerKnowsIsSeenByTheKeepAlive() throws Exception {
        serve(Map.of("uid", "32900001", "pwd", "123456", "autoLogin", "true"));
        App.main(new String[0]);
        frameWith("[ 在线 ]");
        until(() -> UserApiService.getUserLoginState() == 1, "the keep-alive");

        // the account logs in elsewhere, and the server drops this desk's token
        UserApiService.userLoin("32900001", "123456");
        until(() -> UserApiService.getUserLoginState() == 2, "the keep-alive to fail");
        assertFalse(UserApiService.getUserLoginState() == 1);
    }
}
