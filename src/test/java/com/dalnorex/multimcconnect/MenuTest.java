/*
 * Tests the title-menu buttons, the op, deop and authmode commands, and the Config screen's two
 * saved settings. Each check runs typed lines through Game and inspects the printed output or the
 * config file written into the game directory.
 */
package com.dalnorex.multimcconnect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalnorex.multimcconnect.config.AuthState;
import com.dalnorex.multimcconnect.config.ConnectConfig;

import java.nio.file.Files;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MenuTest {
    @BeforeEach
    void start() throws Exception {
        Game.start();
    }

    @Test
    void titleButtonsOpenTheirScreens() throws Exception {
        // Each pair is the button label and the screen heading it must open. Config opens the
        // "Server Config" screen.
        String[][] buttons = {{"Join MultiMC", "Join MultiMC"}, {"Host World", "Host World"}, {"Friends", "Friends"}, {"Config", "Server Config"}};
        for (String[] button : buttons) {
            String output = Game.run("click " + button[0], "look", "esc");
            assertTrue(output.contains("== " + button[1]), output);
        }
    }

    @Test
    void opAndDeopReplyToEachCase() throws Exception {
        // Repeating op and deop must give the "already" errors in this order. An unknown name must
        // fail the profile lookup.
        String output = Game.run("play w1", "/op Player", "/op Player", "/deop Player", "/deop Player", "/op nobody");
        assertTrue(output.contains("Opped Player.\nError: Player is already opped.\nDeopped Player.\nError: Player is not opped.\n"
                + "Error: Could not find player profile for nobody."), output);
    }

    @Test
    void authModeSwitchesBetweenTestingAndSecure() throws Exception {
        String output = Game.run("play w1", "/authmode true");
        assertTrue(output.contains("Authentication mode set to: TESTING (unsafe for public servers)"), output);
        assertTrue(AuthState.isTestingMode());
        output = Game.run("/authmode false");
        assertTrue(output.contains("Authentication mode set to: SECURE"), output);
        assertFalse(AuthState.isTestingMode());
    }

    @Test
    void configScreenSavesTheWebsiteUrl() throws Exception {
        // The trailing slash is dropped when saved, as the expected file text shows.
        String output = Game.run("click Config", "type http://127.0.0.1:9/", "click Save", "look");
        assertTrue(output.contains("Saved."), output);
        assertTrue(Files.readString(Game.config()).contains("websiteUrl = \"http://127.0.0.1:9\""));

        // Blank saves the default; put the site back in the same main-thread task so nothing calls the default.
        String[] savedBlank = new String[1];
        Game.onMain(() -> {
            Screen screen = Minecraft.m_91087_().f_91080_;
            EditBox box = (EditBox) screen.widgets().get(0);
            // The Save point is an offset from the screen centre and is clicked directly. The
            // blank save and the restore both happen in one task.
            int saveX = screen.f_96543_ / 2 - 115;
            int saveY = screen.f_96544_ / 2 - 3;
            box.m_94144_("");
            screen.m_6375_(saveX, saveY, 0);
            savedBlank[0] = ConnectConfig.websiteUrl();
            box.m_94144_(Game.site.url());
            screen.m_6375_(saveX, saveY, 0);
        });
        // Saving a blank field stores this default URL.
        assertEquals("https://connect-site.example", savedBlank[0]);
        assertTrue(Files.readString(Game.config()).contains("websiteUrl = \"" + Game.site.url() + "\""));
    }

    @Test
    void chatSettingToggleIsSaved() throws Exception {
        // Each click saves at once: the file must flip from false back to true.
        String output = Game.run("click Config", "click Chat Settings", "click Timestamps: ON", "look");
        assertTrue(output.contains("Timestamps: OFF"), output);
        assertTrue(Files.readString(Game.config()).contains("showTimestamps = false"));
        Game.run("click Timestamps: OFF");
        assertTrue(Files.readString(Game.config()).contains("showTimestamps = true"));
    }
}
