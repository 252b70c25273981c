/*
 * Boots the plugin against a temporary folder and checks its life cycle: the enable log line, an
 * operator's /esdiag status reply, and the disable log line after stop.
 */
package com.example.emeraldstandard;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;

class StartTest {
    @TempDir Path dir;

    @Test void startsServesCommandsAndStops() throws Exception {
        Console c = new Console(dir);
        assertTrue(c.log().contains("EmeraldStandard 1.1.1 enabled."), () -> c.log().toString());
        c.line("join Alice op");
        List<String> out = c.line("Alice /esdiag status");
        assertTrue(out.contains("[Alice] [ES] Version=1.1.1 | Online=1 | TPS-like tick check=manual"), out::toString);
        // Every command declared in the plugin description must have an executor bound, so a
        // command that is listed but never registered fails here by name.
        for (String cmd : c.plugin().getDescription().getCommands().keySet()) assertNotNull(c.plugin().getCommand(cmd).getExecutor(), cmd);
        assertTrue(c.line("stop").contains("EmeraldStandard disabled."));
    }
}
