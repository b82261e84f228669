/* The admin commands /pf-eco (/pf, /eco), /pfadmin and /pfvault. */
package com.belrezo.bridge;

import static com.belrezo.bridge.NetworkFixture.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Drives the admin commands as the console or as a player and checks the replies, the log and tab
 * completion.
 */
class EcoCommandTest {

    @Test
    void changesAndReadsBalancesOverRpc() throws Exception {
        try (NetworkFixture f = NetworkFixture.start(null, true)) {
            // join() returns only after the player's balance is in the bridge cache.
            f.join("Steve", "zh_cn");
            // /pf and /eco are aliases of /pf-eco. Trace: give 100 makes 100, take 30 makes 70,
            // take 500 is refused and leaves 70, set 12.5 makes 12.50, and balance reads 12.50.
            f.run("console", "/pf-eco give Steve 100");
            f.run("console", "/pf take Steve 30");
            f.run("console", "/eco take Steve 500");
            f.run("console", "/eco set Steve 12.5");
            f.run("console", "/eco balance Steve");
            // The last expected line is the log entry for the set command, with the amount as
            // typed (12.5) and the resulting balance.
            f.awaitOut("[console] [Pifu] 已给予 Steve 100.00 金币,当前余额 100.00 金币。",
                    "[console] [Pifu] 已扣除 Steve 30.00 金币,当前余额 70.00 金币。",
                    "[console] [Pifu] Steve 余额不足,当前余额 70.00 金币。",
                    "[console] [Pifu] 已设置 Steve 12.50 金币,当前余额 12.50 金币。",
                    "[console] [Pifu] Steve 的余额:12.50 金币",
                    "[PifuBridge] INFO: console 执行 set Steve 12.5 result=ok balance=12.5");
        }
    }

    @Test
    void checksPermissionsArgumentsAndAmounts() throws Exception {
        try (NetworkFixture f = NetworkFixture.start(null, true)) {
            f.join("Steve", "en_us");
            // Steve is not op yet, so he is refused.
            f.run("Steve", "/pf-eco give Steve 1");
            f.awaitOut("[Steve] [Pifu] You don't have permission to do that.");
            // Op is granted on both the proxy and the server.
            f.op("Steve");
            // Each line expects its own reply below: a missing amount or player gives usage, "abc"
            // is invalid, give 0 must be above 0, set -1 must not be negative, Nobody is not
            // found, vault shows the provider, and a bare /eco prints the help.
            for (String line : List.of("/eco give Steve", "/eco balance", "/eco give Steve abc", "/eco give Steve 0",
                    "/eco set Steve -1", "/eco give Nobody 1", "/eco vault", "/eco")) {
                f.run("Steve", line);
            }
            f.awaitOut("[Steve] [Pifu] Usage: /eco give <player> <amount>", "[Steve] [Pifu] Usage: /eco balance <player>",
                    "[Steve] [Pifu] Invalid amount: abc", "[Steve] [Pifu] The amount must be greater than 0.",
                    "[Steve] [Pifu] The amount can't be negative.", "[Steve] [Pifu] Player not found: Nobody",
                    "[Steve] [Pifu] Vault economy: Pifu, enabled: true, digits: 2, banks: false",
                    "[Steve] [Pifu] Economy admin commands:", "[Steve] /eco give <player> <amount> - add to a balance");
            // Sub-commands are completed in this fixed order.
            assertEquals(List.of("give", "take", "set", "balance", "vault", "help"), f.server.tabComplete(f.server.console(), "/pf-eco "));
            // Completion matches prefixes at each argument position: "vault d" offers deposit.
            assertEquals(List.of("deposit"), f.server.tabComplete(f.server.console(), "/pf-eco vault d"));
            // The player-name prefix matches regardless of case: "s" offers Steve.
            assertEquals(List.of("Steve"), f.server.tabComplete(f.server.console(), "/pf-eco give s"));
        }
    }

    @Test
    void reloadRereadsConfigAndLanguageAndClearsTheCache() throws Exception {
        try (NetworkFixture f = NetworkFixture.start(null, true)) {
            f.join("Steve", "zh_cn");
            // Without pifu.admin the reply is the no-permission message, in Steve's zh_cn.
            f.run("Steve", "/pfadmin reload");
            f.awaitOut("[Steve] [Pifu] 你没有权限执行此命令。");
            f.run("console", "/pfadmin");
            f.awaitOut("[console] [Pifu] 用法:/pfadmin reload");
            // A config holding only language: en_US switches the replies to English after reload.
            Files.writeString(NetworkFixture.DATA.resolve("config.yml"), "language: en_US\n");
            f.run("console", "/pfadmin reload");
            f.awaitOut("[console] [Pifu] Configuration and messages reloaded.");
            // The reload empties the cache, so the next balance request goes to the proxy again.
            assertFalse(f.bridge.cache().contains(uuid("Steve")), "cache cleared");
            f.run("console", "/eco balance Steve");
            f.awaitOut("[console] [Pifu] Steve's balance: 0.00 Coins");
            // RPC is pointed at port 1; the balance request then gets no answer and the command
            // reports that.
            Files.writeString(NetworkFixture.DATA.resolve("config.yml"), "language: en_US\nvault:\n  rpc-port: 1\n");
            f.run("console", "/pfadmin reload");
            f.run("console", "/eco balance Steve");
            f.awaitOut("[console] [Pifu] The proxy did not answer; check the RPC settings.");
        }
    }

    @Test
    void pfvaultDrivesTheVaultProvider() throws Exception {
        try (NetworkFixture f = NetworkFixture.start(null, true)) {
            f.join("Steve", "en_us");
            // deposit 10 brings the balance to 10; withdraw 50 then fails and the balance stays
            // 10.00.
            f.run("Steve", "/pfvault deposit 10");
            f.run("Steve", "/pfvault withdraw 50");
            // A missing amount gives usage, an unknown sub-command is named, and the console is
            // turned away as not a player.
            f.run("Steve", "/pfvault withdraw");
            f.run("Steve", "/pfvault steal 1");
            f.run("console", "/pfvault");
            f.awaitOut("[Steve] [Pifu] deposit 10.0: success=true, balance 10.00 金币",
                    "[Steve] [Pifu] withdraw 50.0: success=false, balance 10.00 金币, error: Insufficient funds",
                    "[Steve] [Pifu] Usage: /pfvault withdraw <amount>", "[Steve] [Pifu] Unknown sub-command: steal",
                    "[console] [Pifu] 只有玩家可以使用此命令。");
        }
    }
}
