/*
 * Tests how players learn of mail: the login summary in its three settings, and the chat alert
 * with its sound and the dropped-item marker over the mailbox. It also covers the /mb check and
 * /mb track commands, and delivery that waits out a delay or a restart. letterTo sends through the
 * plugin API as a sender named Post. inboxCount counts non-null slots straight from the stored
 * inbox, so delayed mail is not counted until it is delivered. waitSeconds lets real time pass
 * while ticking, for the delay and expiry checks.
 */
package com.telvetor.mailboxgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import com.telvetor.mailboxgui.api.request.LetterMailRequest;

/** Notifications, /mb check and /mb track, delayed delivery across a restart and expiry. */
class NotificationTest extends ServerTestBase {

    private void letterTo(Player player, String text, int delaySeconds, long expirySeconds) {
        plugin.getMailboxGUIApi().sendLetter(LetterMailRequest.builder().recipient(player.getUniqueId(), player.getName())
                .fromDisplayName("Post").message(text).deliveryDelaySeconds(delaySeconds)
                .expirationDurationSeconds(expirySeconds).build());
        // Settling after each send lets alerts and delivery run before the caller checks.
        settle();
    }

    private long inboxCount(Player player) {
        return Arrays.stream(plugin.getMailboxManager().getMailboxData(player.getUniqueId()).getInboxContents())
                .filter(Objects::nonNull).count();
    }

    /**
     * A marker is a dropped paper item at block y 66, one above the chest at y 65.
     */
    private long markers(Player player) {
        return player.getWorld().getEntities().stream().filter(entity -> entity instanceof Item item
                && item.getItemStack().getType() == Material.PAPER && item.getLocation().getBlockY() == 66).count();
    }

    /** Ticks the server until the wall-clock deadline has passed and its work is done. */
    private void waitSeconds(double seconds) throws InterruptedException {
        // Sleeps 100 ms with two ticks per pass, then a final settle runs whatever became due on
        // the last pass.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100);
            server.tick(2);
        }
        settle();
    }

    @Test
    void loginSummaryIsSimpleAdvancedOrOff() throws Exception {
        start();
        Player bob = join("Bob", false);
        // Quitting first makes the letter arrive while Bob is away, so it shows in his login
        // summary.
        server.quit("Bob");
        letterTo(bob, "One", 0, 0);
        bob = join("Bob", false);
        assertTrue(seen(bob).contains("You have 1 new mail."));

        command(bob, "/mb settings notification offline advanced");
        server.quit("Bob");
        letterTo(bob, "Two", 0, 0);
        letterTo(bob, "Three", 0, 0);
        bob = join("Bob", false);
        String advanced = seen(bob);
        // Counts every letter not yet looked at, the first one included.
        assertTrue(advanced.contains("New mail arrived while you were away") && advanced.contains("letters: 3"), advanced);

        command(bob, "/mb settings notification offline off");
        server.quit("Bob");
        letterTo(bob, "Four", 0, 0);
        bob = join("Bob", false);
        assertFalse(seen(bob).contains("new mail"));
    }

    @Test
    void onlineAlertAndTheMailboxMarker() throws Exception {
        start();
        Player bob = join("Bob", false);
        MailboxRegistrationTest.register(this, bob, 0);
        seen(bob);
        assertEquals(0, markers(bob));
        int sounds = bob.getPlayedSounds().size();
        letterTo(bob, "Hello", 0, 0);
        assertTrue(seen(bob).contains("You received a letter from Post."));
        // One letter plays exactly one sound.
        assertEquals(sounds + 1, bob.getPlayedSounds().size(), "alert sound");
        assertEquals(1, markers(bob));

        server.rightClick(bob, 0, 65, 0);
        settle();
        // Opening the mailbox removes the marker.
        assertEquals(0, markers(bob));
    }

    @Test
    void checkShowsTheInboxReadOnlyOrCountsAndTrackListsMailOnItsWay() throws Exception {
        start();
        Player bob = join("Bob", false);
        letterTo(bob, "Now", 0, 0);
        // The 600-second delay keeps this letter on its way and out of the inbox.
        letterTo(bob, "Later", 600, 0);
        command(bob, "/mb check");
        assertEquals("Mailbox Check | 1/1", menuTitle(bob));
        click(bob, 9);
        // Clicks in the check view are refused, and the letter stays in the inbox.
        assertTrue(seen(bob).contains("This view is read-only."));
        assertEquals(1, inboxCount(bob));
        server.closeInventory(bob);

        // The setting is changed on the live config, so the next /mb check reports counts in chat
        // instead of opening a menu.
        plugin.getConfig().set("mailbox.mailbox-check-command.setting", "chat");
        command(bob, "/mb check");
        String check = seen(bob);
        assertTrue(check.contains("Letters: 1"), check);
        command(bob, "/mb track");
        String track = seen(bob);
        assertTrue(track.contains("Mail on its way") && track.contains("- a letter arrives"), track);
    }

    @Test
    void delayedLetterSurvivesRestartAndExpiredMailIsRemoved() throws Exception {
        start();
        Player bob = join("Bob", false);
        letterTo(bob, "Soon", 3, 0);
        assertEquals(0, inboxCount(bob));
        server.stop();

        start();
        bob = join("Bob", false);
        // After the restart the letter is still pending, neither lost nor delivered early.
        assertEquals(0, inboxCount(bob));
        waitSeconds(3);
        assertEquals(1, inboxCount(bob));

        letterTo(bob, "Short-lived", 0, 1);
        assertEquals(2, inboxCount(bob));
        waitSeconds(2);
        // The one-second expiry passes within two seconds, and only that letter is removed.
        assertEquals(1, inboxCount(bob));
    }
}
