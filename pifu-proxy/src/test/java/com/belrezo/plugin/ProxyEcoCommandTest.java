/* The proxy admin command /pifu:eco: top, help, reload, permissions and suggestions. */
package com.belrezo.plugin;

import static com.belrezo.plugin.ProxyFixture.DIR;
import static com.belrezo.plugin.ProxyFixture.STEVE;
import static com.belrezo.plugin.ProxyFixture.req;
import static com.belrezo.plugin.ProxyFixture.rpc;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class ProxyEcoCommandTest {

    @Test
    void showsTopAndHelpAndReloads() throws Exception {
        try (ProxyFixture f = ProxyFixture.start(null)) {
            // Steve is given a name first, because the top listing prints names.
            rpc(req("1", "ensure", STEVE, "Steve", 0));
            rpc(req("2", "deposit", STEVE, null, 12.5));
            // top 1 caps the list at one entry. The 12.5 deposited is printed with two decimals as
            // 12.50.
            f.proxy.dispatch(f.proxy.console(), "/pifu:eco top 1");
            // Console lines carry the sender "[proxy]" and use the Chinese messages of the bundled
            // config.
            f.awaitOut("[proxy] [Pifu] 财富排行(前 1 名)");
            f.awaitOut("[proxy] [Pifu] #1 Steve - 12.50");
            // With no subcommand, the long alias prints the usage line.
            f.proxy.dispatch(f.proxy.console(), "/pifu:economy");
            f.awaitOut("[proxy] [Pifu] 用法:/pifu:eco reload | top [数量]");

            // The whole file is replaced, so after reload the language is en_US and an RPC secret
            // is set.
            Files.writeString(DIR.resolve("config.yml"), "language: en_US\nrpc:\n  secret: fresh\n");
            f.proxy.dispatch(f.proxy.console(), "/pifu:eco reload");
            f.awaitOut("[proxy] [Pifu] Configuration and messages reloaded.");
            // req sends no secret. The same kind of request was answered above, but now it is
            // refused, which shows reload applied the secret without a restart.
            assertTrue(rpc(req("3", "balance", STEVE, null, 0)).contains("UNAUTHORIZED"), "new secret in force");
        }
    }

    @Test
    void checksPermissionsAndSuggests() throws Exception {
        try (ProxyFixture f = ProxyFixture.start(null)) {
            // Alex is a player without the needed permission. The refusal is in English, his
            // client language.
            f.proxy.dispatch(f.proxy.getPlayer("Alex").orElseThrow(), "/pifu:eco top");
            f.awaitOut("[Alex] [Pifu] You don't have permission to do that.");
            // Suggestions are filtered by the typed prefix.
            assertEquals(List.of("reload"), f.proxy.suggest(f.proxy.console(), "/pifu:eco re"));
            // With nothing typed after the command, all three subcommands are offered in this
            // order.
            assertEquals(List.of("reload", "top", "help"), f.proxy.suggest(f.proxy.console(), "/pifu:eco "));
            // After top, no values are suggested for the count.
            assertEquals(List.of(), f.proxy.suggest(f.proxy.console(), "/pifu:eco top "));
        }
    }
}
