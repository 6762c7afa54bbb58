/*
 * Writes a sample config.xml to a temporary folder, parses it with ConfigXml, and checks the login
 * fields, the new admin password and the userPref JSON.
 */
package com.norrelio.adapi.file;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A USB drive's config.xml, as USBService reads it for its login and importConfiguration body. */
@RunWith(RobolectricTestRunner.class)
public class ConfigXmlTest {

    /**
     * TemporaryFolder creates a fresh folder before each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void configFileGivesLoginAndImportBody() throws Exception {
        File file = mFolder.newFile("config.xml");
        // The password's &amp; checks that XML entities are decoded; the userPref named
        // security.users.admin.password supplies the new admin password.
        Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<config>\n"
                + "  <username>admin</username>\n"
                + "  <password>old &amp; secret</password>\n"
                + "  <userPref name=\"info.playerName\" value=\"Lobby\"/>\n"
                + "  <userPref name=\"security.users.admin.password\" value=\"n3w\"/>\n"
                + "</config>\n").getBytes(StandardCharsets.UTF_8));

        ConfigXml cfg = ConfigXml.parse(file.toURI().toURL());

        assertEquals("admin", cfg.getUsername());
        assertEquals("old & secret", cfg.getPassword());
        assertEquals("n3w", cfg.getNewAdminPassword());
        // Both userPref entries appear in document order as name and value objects, the password
        // entry included.
        assertEquals("{\"userPref\":[{\"name\":\"info.playerName\",\"value\":\"Lobby\"},"
                + "{\"name\":\"security.users.admin.password\",\"value\":\"n3w\"}]}",
                cfg.getUserPrefJSON().toString());
    }
}
