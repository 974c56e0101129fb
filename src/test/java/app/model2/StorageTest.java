/*
 * Exercises the notification and message stores against the Robolectric application, and the
 * entity registry's one-time hand-off.
 */
package app.model2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Bundle;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    /**
     * Reads the arguments as key, value, key, value into string extras. An odd count makes the
     * last key read past the array and throw ArrayIndexOutOfBoundsException.
     */
    private static Bundle bundle(String... keysAndValues) {
        Bundle b = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            b.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return b;
    }

    @Test
    public void notificationsAreStoredReadCountedAndDeleted() {
        NotificationDatabase db = new NotificationDatabase(RuntimeEnvironment.getApplication());
        db.insertNotification(bundle("title", "새 매물", "body", "본문", "type", "map", "pnu", "1111010100100010000"));
        db.insertNotification(bundle("title", "공지", "type", "web"));
        assertEquals(2, db.countNotifications());

        List list = db.getNotifications();
        // The first inserted notification is expected at index 0, with title and body as fields
        // and the other extras, type and pnu, readable from its payload.
        NotificationDatabase.Notification first = (NotificationDatabase.Notification) list.get(0);
        assertEquals("새 매물", first.title);
        assertEquals("본문", first.body);
        assertEquals("map", first.payload.optString("type"));
        assertEquals("1111010100100010000", first.payload.optString("pnu"));

        // Deleting by the id read back removes only that row, leaving the second notification;
        // clearing then empties the store.
        db.deleteNotification(first.id);
        assertEquals(1, db.countNotifications());
        db.clearNotifications();
        assertEquals(0, db.countNotifications());
    }

    @Test
    public void messagesAreCountedAndDeletedPerRoom() {
        MessageDatabase db = new MessageDatabase(RuntimeEnvironment.getApplication());
        db.insertMessage(bundle("room", "7", "title", "문의", "body", "안녕하세요", "sender", "3"));
        db.insertMessage(bundle("room", "7", "body", "두 번째"));
        db.insertMessage(bundle("room", "8", "body", "다른 방"));
        assertEquals(3, db.countMessages());

        // Both messages of room 7 go, and the room 8 message stays.
        db.deleteMessagesForRoom("7");
        assertEquals(1, db.countMessages());
    }

    @Test
    public void registryHandsAnEntryOnOnce() {
        Entity entry = new Entity("kr.co.priralix.belrario.ARActivity") { };
        EntityRegistry.getInstance().putEntry(entry);
        // takeEntry removes what it returns, so a second take for the same name yields null.
        assertSame(entry, EntityRegistry.getInstance().takeEntry(entry.name));
        assertNull(EntityRegistry.getInstance().takeEntry(entry.name));
    }
}
