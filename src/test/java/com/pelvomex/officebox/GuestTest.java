/*
 * Tests guest folders. Each test logs in as alice, shows Guest folders, and opens
 * GuestAddFolderActivity from the Add menu item or a row's Rename. It fills each field through the
 * edit dialog its row opens, then registers. Results are checked through toasts, the activity's
 * fields and folders under box/guest in the server's data directory. The last test stops the
 * server to check error handling.
 */
package com.pelvomex.officebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvomex.officebox.data.MyListItem;
import com.pelvomex.officebox.fragment.FolderFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

/** J13: guest folders, from the action bar's Add in Guest folders and a guest row's Rename. */
@RunWith(RobolectricTestRunner.class)
public class GuestTest extends AppTestBase {

    /** waitFor, allowing for a slow shared machine. */
    private static boolean await(BooleanSupplier done) {
        // Calls waitFor up to four times, stopping at the first success, then reads the condition
        // once more for the result.
        for (int i = 0; i < 4 && !waitFor(done); i++) ;
        return done.getAsBoolean();
    }

    private static String text(GuestAddFolderActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static ListView list(MainActivity main) {
        return main.findViewById(R.id.lv);
    }

    private MainActivity guestFolders() {
        MainActivity main = loginToMain("alice", "alice1234");
        // Shows guest folders through the activity's own method.
        main.initGuestFragment();
        assertTrue(await(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FolderFragment
                && list(main).getAdapter() != null));
        while (shadowOf(main).getNextStartedActivity() != null) ;
        return main;
    }

    private static GuestAddFolderActivity add(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.menu_add);
        // The menu click only queues the intent, so the screen is built here from it.
        return Robolectric.buildActivity(GuestAddFolderActivity.class, nextStarted(main)).setup().get();
    }

    /** Taps a field's row, types into the dialog it opens and presses OK. */
    private static void answer(GuestAddFolderActivity a, int field, String value) {
        ((View) a.findViewById(field).getParent()).performClick();
        // Tapping the field's parent row opens its edit dialog, which is taken as the latest
        // dialog.
        Dialog dlg = ShadowDialog.getLatestDialog();
        ((EditText) dlg.findViewById(R.id.edt)).setText(value);
        dlg.findViewById(R.id.layout_ok).performClick();
    }

    private static int status(String url) throws Exception {
        // Returns only the HTTP status code, without reading the body.
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }

    @Test
    public void addGuestFoldersThenRenameCopyAndDeleteOne() throws Exception {
        MainActivity main = guestFolders();
        GuestAddFolderActivity guest = add(main);
        answer(guest, R.id.edt_folder_name, "Clients");
        answer(guest, R.id.edt_guest_id, "client01");
        // The password dialog's Create asks the server for one.
        ((View) guest.findViewById(R.id.edt_password).getParent()).performClick();
        // Create asks the server for a password. Only its length, at least 8, is checked.
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_create).performClick();
        assertTrue(await(() -> text(guest, R.id.edt_password).length() >= 8));
        // The click handler is called directly, so no view is passed.
        guest.clickEventRegisterGuest(null);
        assertTrue(await(() -> text(guest, R.id.txt_guest_url).length() > 0));
        assertEquals(string(R.string.save_complete), lastToast());
        assertTrue(new File(server.dataDir(), "box/guest/Clients").isDirectory());
        String url = text(guest, R.id.txt_guest_url);
        // The returned URL answers 200 when given the guest id and password as query parameters.
        assertEquals(200, status(url + "?guestid=client01&password=" + text(guest, R.id.edt_password)));

        guest.findViewById(R.id.function_copy).performClick();
        // Uses the android.text ClipboardManager, whose getText returns the copied URL.
        assertEquals(url, ((ClipboardManager) guest.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        guest.findViewById(R.id.function_send).performClick();
        Intent send = nextStarted(guest);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(url, send.getStringExtra(Intent.EXTRA_TEXT));

        GuestAddFolderActivity second = add(main);
        answer(second, R.id.edt_folder_name, "Vendors");
        answer(second, R.id.edt_guest_id, "vendor01");
        answer(second, R.id.edt_password, "vend1234");
        second.clickEventRegisterGuest(null);
        assertTrue(await(() -> text(second, R.id.txt_guest_url).length() > 0));
        main.folderRefresh();
        // After the refresh, both Clients and Vendors are listed.
        assertTrue(await(() -> list(main).getAdapter().getCount() == 2));

        // A guest row's Rename opens the folder to edit; its name changes, then it is deleted.
        ListView lv = list(main);
        // Row order is not assumed, so Vendors is looked up by name.
        int row = "Vendors".equals(((MyListItem) lv.getAdapter().getItem(0)).getName()) ? 0 : 1;
        lv.getAdapter().getView(row, null, lv).findViewById(R.id.layout_rename).performClick();
        GuestAddFolderActivity edit = Robolectric.buildActivity(GuestAddFolderActivity.class, nextStarted(main)).setup().get();
        // The edit screen loads the saved folder. The guest id appearing shows the load finished.
        assertTrue(await(() -> "vendor01".equals(text(edit, R.id.edt_guest_id))));
        answer(edit, R.id.edt_folder_name, "Suppliers");
        edit.clickEventRegisterGuest(null);
        assertTrue(await(() -> new File(server.dataDir(), "box/guest/Suppliers").isDirectory()));
        edit.findViewById(R.id.function_del).performClick();
        // Confirms the delete. The screen finishes once the server answers.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await(edit::isFinishing));
        assertFalse(new File(server.dataDir(), "box/guest/Suppliers").exists());
        // Deleting one guest folder leaves the other.
        assertTrue(new File(server.dataDir(), "box/guest/Clients").isDirectory());
    }

    @Test
    public void missingFieldsAndAPastDateAreRefusedAndTheServerRefusesATakenId() throws Exception {
        MainActivity main = guestFolders();
        GuestAddFolderActivity guest = add(main);
        // Each register on an incomplete form reports the first missing field, in the order name,
        // id, password.
        guest.clickEventRegisterGuest(null);
        assertEquals(string(R.string.guest_input_folder_name), lastToast());
        answer(guest, R.id.edt_folder_name, "Clients");
        guest.clickEventRegisterGuest(null);
        assertEquals(string(R.string.guest_input_id), lastToast());
        answer(guest, R.id.edt_guest_id, "client01");
        guest.clickEventRegisterGuest(null);
        assertEquals(string(R.string.msg_input_password), lastToast());
        answer(guest, R.id.edt_password, "pass1234");
        ((android.widget.CheckBox) guest.findViewById(R.id.cb_limit)).setChecked(false);
        // With cb_limit unchecked, the 2020-01-01 date is refused as past, and no folder is made.
        guest.setDate("2020-01-01");
        guest.clickEventRegisterGuest(null);
        assertEquals(string(R.string.err_over_date), lastToast());
        assertFalse(new File(server.dataDir(), "box/guest/Clients").exists());

        ((android.widget.CheckBox) guest.findViewById(R.id.cb_limit)).setChecked(true);
        // With cb_limit checked again the date no longer blocks the save.
        guest.clickEventRegisterGuest(null);
        assertTrue(await(() -> new File(server.dataDir(), "box/guest/Clients").isDirectory()));
        GuestAddFolderActivity other = add(main);
        answer(other, R.id.edt_folder_name, "Others");
        answer(other, R.id.edt_guest_id, "client01");
        answer(other, R.id.edt_password, "pass1234");
        other.clickEventRegisterGuest(null);
        // The server's own message for a taken id is shown as it comes.
        assertTrue(await(() -> "This guest id is already in use.".equals(lastToast())));
        assertFalse(new File(server.dataDir(), "box/guest/Others").exists());

        // With the server gone, a save and the opening of a saved folder stop their spinner and say so.
        main.folderRefresh();
        assertTrue(await(() -> list(main).getAdapter().getCount() == 1));
        list(main).getAdapter().getView(0, null, list(main)).findViewById(R.id.layout_rename).performClick();
        // The edit intent is taken while the server still runs. The screen is built only after the
        // stop, so its load fails.
        Intent open = nextStarted(main);
        // From here, the save and the load must both fail on the network.
        server.stop();
        answer(other, R.id.edt_guest_id, "other01");
        other.clickEventRegisterGuest(null);
        assertTrue(await(() -> string(R.string.err_network).equals(lastToast())));
        // The spinner is hidden again after the failure.
        assertEquals(View.INVISIBLE, other.findViewById(R.id.title_refresh).getVisibility());
        // Clears the toasts so the next check cannot match the save's error.
        ShadowToast.reset();
        GuestAddFolderActivity edit = Robolectric.buildActivity(GuestAddFolderActivity.class, open).setup().get();
        assertTrue(await(() -> string(R.string.err_network).equals(lastToast())));
        assertEquals(View.INVISIBLE, edit.findViewById(R.id.title_refresh).getVisibility());
    }
}
