/*
 * Renders a one-record album through whole runs with hand-written skin templates and compares the
 * resulting index.html. One test builds a page from the template tags and scriptlets that work.
 * The other feeds malformed templates and checks that the run ends with the parser's message and
 * writes no page.
 */
package com.norridex.cumulus.ejp.webalbum.worker;

import static com.norridex.cumulus.ejp.webalbum.worker.AlbumRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The template rules of the skins, each case a whole album run on one record. */
public class TemplateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void ifElseIgnoreEvalAndScriptletsGiveThePage() throws Exception {
        AlbumRun run = new AlbumRun(tmp.getRoot(), 1);
        // Traced against the expected text: title exists, giving T; nothing does not, giving F,
        // and the whitespace before the else is dropped. totalImages is 1, giving one. ignore
        // keeps the tags and scriptlet text verbatim but still turns $title into Album. n, set in
        // one scriptlet, gives 42 in the next.
        run.skin("<wa:if exists=\"title\">T</wa:if><wa:else>F</wa:else>|"
                + "<wa:if exists=\"nothing\">T</wa:if>\n <wa:else>F</wa:else>|"
                + "<wa:if test=\"<%= totalImages == 1 %>\">one</wa:if><wa:else>many</wa:else>|"
                + "<wa:if test=\"false\">x</wa:if>|"
                + "<wa:ignore><wa:ifx> <% raw %> $title</wa:ignore>|"
                + "<wa:eval>rows * 10 + cols</wa:eval>|"
                + "<% out.print(title); n = 2; %><%= n * 21 %>|"
                + "<wa:rowiterator><wa:coliterator><wa:if exists=\"thumbPath\">$label</wa:if></wa:coliterator></wa:rowiterator>",
                "");
        run.run();
        assertEquals("T|F|one||<wa:ifx> <% raw %> Album|14|Album42|img1.jpg",
                AlbumRun.read(new File(run.out, "index.html")));
    }

    @Test
    public void templateErrorsEndTheRunWithTheirMessageAndNoPage() throws Exception {
        // Each case pairs a template with the parser message it must produce. The else case fails
        // because b stands between the if and the else.
        String[][] cases = {
            {"<wa:ifx>a</wa:ifx>", text("dowork.parser.unknownElement", "wa:ifx")},
            {"<wa:if exists=\"title\">a", text("dowork.parser.missingEndTag", "wa:if")},
            {"<wa:if exists=\"title\">a</wa:if>b<wa:else>c</wa:else>", text("dowork.parser.elseWithoutIf")},
            {"a<% int n = 1;", text("dowork.parser.scriptletWithoutEnd")},
        };
        AlbumRun run = new AlbumRun(tmp.getRoot(), 1);
        for (int i = 0; i < cases.length; i++) {
            run.skin(cases[i][0], "");
            // The run object is reused, but each case gets a new output folder, so the absent
            // index.html belongs to this case alone.
            run.out = tmp.newFolder();
            List messages = run.run();
            assertEquals(cases[i][0], text("message.work.error", cases[i][1]), messages.get(messages.size() - 1));
            assertFalse(cases[i][0], new File(run.out, "index.html").exists());
        }
    }
}
