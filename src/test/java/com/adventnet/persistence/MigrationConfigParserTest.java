/*
 * Checks that MigrationConfigParser turns a migration-configurations document into name-keyed and
 * file-keyed lookup maps. It also checks that the parser rejects a configuration name used twice
 * and a configuration missing a required attribute. Every test builds its parser through parse,
 * which wraps the given elements in a full document.
 */
package com.adventnet.persistence;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.Test;

public class MigrationConfigParserTest
{
    private static MigrationConfigParser parse(String configurations) throws Exception
    {
        // The DOCTYPE names mappings.dtd, the grammar the missing-attribute test expects the parse
        // to be checked against.
        String xml = "<?xml version=\"1.0\"?><!DOCTYPE migration-configurations SYSTEM \"mappings.dtd\"><migration-configurations>" + configurations + "</migration-configurations>";
        return new MigrationConfigParser(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    @Test
    public void readsEveryConfigurationAndFile() throws Exception
    {
        MigrationConfigParser parser = parse("<dd name=\"d\" class=\"D\" changelistener=\"L\"><file name=\"a.xml\" modulename=\"M\" action=\"added\"/></dd>"
                + "<do-xml name=\"x\" class=\"X\" changelistener=\"L2\"><file name=\"b.xml\" preference=\"overwrite\" populator=\"P\"/><file name=\"c.xml\" action=\"removed\" populator=\"\"/></do-xml>"
                + "<move name=\"m\"><move-file name=\"e.xml\"/></move><pers-xml name=\"p\" class=\"U\" changelistener=\"L3\"/>");
        // Names come back in document order across all four element types: d, x, m, p.
        assertEquals(Arrays.asList("d", "x", "m", "p"), parser.getConfigurationNames());
        assertEquals("dd", parser.getConfNameVsType().get("d"));
        assertEquals("move", parser.getConfNameVsType().get("m"));
        assertEquals("pers-xml", parser.getConfNameVsType().get("p"));
        assertEquals("L2", parser.getConfNameVsListener().get("x"));
        assertEquals(Arrays.asList("b.xml", "c.xml"), parser.getConfNameVsList().get("x"));
        // A move element carries no class attribute, so m gets no class entry.
        assertFalse(parser.getConfNameVsClass().containsKey("m"));
        // The action codes trace as follows: a.xml with added gives 3, b.xml with no action
        // attribute gives 4, and c.xml with removed gives 5.
        assertEquals(Arrays.asList(3, 4, 5), Arrays.asList(parser.getFileVsAction().get("a.xml"), parser.getFileVsAction().get("b.xml"), parser.getFileVsAction().get("c.xml")));
        // a.xml has no preference attribute and gets 2, while b.xml with overwrite gets 1.
        assertEquals(Arrays.asList(2, 1), Arrays.asList(parser.getFileVsPreference().get("a.xml"), parser.getFileVsPreference().get("b.xml")));
        assertEquals("M", parser.getDDFileVsModuleName().get("a.xml"));
        assertEquals("P", parser.getFileVsPopulator().get("b.xml"));
        // An empty populator attribute leaves no populator entry at all.
        assertFalse(parser.getFileVsPopulator().containsKey("c.xml"));
        // Files under a move element are not given an action.
        assertFalse(parser.getFileVsAction().containsKey("e.xml"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesADuplicateName() throws Exception
    {
        // The repeated name d is refused even though the two elements are of different types.
        parse("<dd name=\"d\" class=\"D\" changelistener=\"L\"/><do-xml name=\"d\" class=\"X\" changelistener=\"L\"/>");
    }

    @Test(expected = org.xml.sax.SAXException.class)
    public void refusesAMissingRequiredAttribute() throws Exception
    {
        // This do-xml element lacks its class attribute.
        parse("<do-xml name=\"x\" changelistener=\"L\"/>");
    }
}
