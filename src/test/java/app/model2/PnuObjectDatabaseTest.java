/*
 * Checks that the object database keeps one entry per pnu and object type, lists entries newest
 * first, and holds no more than the 256 newest saves.
 */
package app.model2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.pnu.PnuMessage;
import app.pnu.PnuNotification;
import app.pnu.PnuObject;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PnuObjectDatabaseTest {

    /**
     * Sets pnu on the given object and returns that same object, so each save can build its
     * argument inline.
     */
    private static <T extends PnuObject> T with(T object, String pnu) {
        object.pnu = pnu;
        return object;
    }

    @Test
    public void keepsOneObjectPerPnuAndTypeNewestFirst() {
        PnuObjectDatabase db = new PnuObjectDatabase(RuntimeEnvironment.getApplication());
        db.saveObject(with(new PnuMessage(), "4183025021100120000"));
        db.saveObject(with(new PnuNotification(), "4183025021100120000"));
        db.saveObject(with(new PnuMessage(), "4183025022100070002"));
        // Saving a second message for the first pnu replaces the earlier one and moves it to the
        // front. Three entries remain: that message, the other pnu's message, then the
        // notification, which shares a pnu but not a type.
        db.saveObject(with(new PnuMessage(), "4183025021100120000"));

        List objects = db.loadObjects();
        assertEquals(3, objects.size());
        assertTrue(objects.get(0) instanceof PnuMessage);
        assertEquals("4183025021100120000", ((PnuObject) objects.get(0)).pnu);
        assertEquals("4183025022100070002", ((PnuObject) objects.get(1)).pnu);
        assertTrue(objects.get(2) instanceof PnuNotification);
    }

    @Test
    public void trimsToTheNewest256() {
        PnuObjectDatabase db = new PnuObjectDatabase(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 260; i++) {
            db.saveObject(with(new PnuMessage(), String.valueOf(i)));
        }
        List objects = db.loadObjects();
        assertEquals(256, objects.size());
        assertEquals("259", ((PnuObject) objects.get(0)).pnu);
        // Saves "0" to "259" make 260 entries. The four oldest, "0" to "3", are dropped, leaving
        // "259" first and "4" last.
        assertEquals("4", ((PnuObject) objects.get(255)).pnu);
    }
}
