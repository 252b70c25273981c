/*
 * Drives the loan menu's chat prompt. Clicking slot 11 asks for input, and the next chat line is
 * taken as the answer instead of being broadcast, whether it is empty, a cancel or a real request.
 */
package com.example.emeraldstandard.chat;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Console;

class ChatPromptTest {
    @Test
    void promptTakesChatLine(@TempDir Path dir) throws Exception {
        Console c = new Console(dir);
        c.line("join Alice");
        c.line("Alice /loan");
        List<String> out = c.line("Alice click 11");
        assertTrue(out.contains("[Alice] [ES] Enter: <principal> <termDays> Type 'cancel' to cancel."), out.toString());
        out = c.line("Alice say ");
        assertTrue(out.contains("[Alice] [ES] Input required."), out.toString());
        assertTrue(out.stream().noneMatch(l -> l.contains("<Alice>")), out.toString());

        // The cancel word matches in any case, reopens the Loans menu and ends the prompt, so the
        // following line chats normally.
        c.line("Alice click 11");
        out = c.line("Alice say CANCEL");
        assertTrue(out.contains("[Alice] [ES] Cancelled."), out.toString());
        assertTrue(c.line("Alice inv").stream().anyMatch(l -> l.startsWith("menu \"Loans\"")));
        assertTrue(c.line("Alice say hi").contains("[Alice] <Alice> hi"));

        // At the default score of 500 an unsecured request is refused, yet the line is still
        // consumed by the prompt and not shown as chat.
        c.line("Alice click 11");
        out = c.line("Alice say 250 14");
        assertEquals(List.of("[Alice] [ES] Unsecured loans require a higher credit score."), out.subList(0, 1));
        assertTrue(out.stream().noneMatch(l -> l.contains("<Alice>")), out.toString());
        assertTrue(c.line("Alice say hello").contains("[Alice] <Alice> hello"));

        // Quitting with a prompt open drops it, so after rejoining, chat is broadcast again.
        c.line("Alice click 11");
        c.line("quit Alice");
        c.line("join Alice");
        assertTrue(c.line("Alice say again").contains("[Alice] <Alice> again"));
    }
}
