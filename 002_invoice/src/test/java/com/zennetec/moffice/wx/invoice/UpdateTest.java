/*
 * Rewrites the seed's app version, serves it, runs App.main, then expects a downloaded jar and
 * exit code 0, or the login window and no exit.
 */
package com.zennetec.moffice.wx.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** 微开票's start when the server names another version. */
class UpdateTest extends Wx {

    static void serveVersion(String v) throws Exception {
        String seed;
        try (InputStream in = UpdateTest.class.getResourceAsStream("/stubs/seed.json")) {
            // Needs the seed's exact text "v": "2.0"; any other spacing leaves the version
            // unchanged, silently.
            seed = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("\"v\": \"2.0\"", "\"v\": \"" + v + "\"");
        }
        serve(new ByteArrayInputStream(seed.getBytes(StandardCharsets.UTF_8)), Map.of());
    }

    @Test
    void aNewerVersionIsDownloadedAndHandedToTheUpdater() throws Exception {
        serveVersion("2.1");
        File download = new File("moffice.WX-invoice.jar");
        // Deleting first means the length checked comes from this run's download.
        download.delete();
        EXITS.clear();
        App.main(new String[0]);
        until(() -> EXITS.contains(0), "the hand-over to the updater");
        assertEquals(3000000, download.length());
    }

    @Test
    void anOlderVersionWithMorePartsIsNotInstalled() throws Exception {
        serveVersion("1.9.9");
        EXITS.clear();
        App.main(new String[0]);
        frameWith("登  录");
        assertTrue(EXITS.isEmpty());
    }
}
