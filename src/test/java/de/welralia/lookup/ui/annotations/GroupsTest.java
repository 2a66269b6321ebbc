package de.welralia.lookup.ui.annotations;

import static de.welralia.lookup.ui.annotations.AnnotationsListTest.row;
import static de.welralia.lookup.ui.annotations.ReaderSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.softproduct.mylbw.model.Group;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Map;

import de.welralia.lookup.App;
import de.welralia.lookup.R;
import de.welralia.lookup.ui.activity.LibraryActivity;
import de.welralia.lookup.ui.activity.ReaderActivity;
import de.welralia.lookup.ui.activity.administration.AdministrationSimpleActivity;
import push.PushMessaging;
import stubserver.StubServer;

/**
 * The annotation groups in the reader's annotations list (by group), and joining a group from a pushed
 * message in the library. Ben shares "Kurs" (Anna is a member) and "Team"; Anna shares "Notizen" and keeps
 * "Privat" to herself.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    /**
     * Single quotes are turned into double quotes by startServer, so none may occur in a value.
     */
    private static final String READERS = "[{'login':'anna','password':'anna-pass','name':'Anna','activated':true,"
            + "'rights':[]},{'login':'ben','password':'ben-pass','name':'Ben','activated':true,'rights':[]}]";
    /**
     * Anna belongs to Kurs, Notizen and Privat but not to Team, which Ben owns with no members;
     * the join tests use Team.
     */
    private static final String GROUPS = "[{'uuid':'g-kurs','name':'Kurs','master':'ben','members':['anna'],"
            + "'shared':true,'shareName':'Kurs','shareKey':'kurs'},"
            + "{'uuid':'g-team','name':'Team','master':'ben','members':[],'shared':true,'shareKey':'team'},"
            + "{'uuid':'g-notizen','name':'Notizen','master':'anna','members':['ben'],'shared':true,"
            + "'shareName':'Notizen','shareKey':'notizen'},"
            + "{'uuid':'g-privat','name':'Privat','master':'anna','members':[],'shared':false}]";

    private StubServer server;
    private AdministrationSimpleActivity list;

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The server, Anna signed in with her groups (or not signed in, with the groups kept on the device), the
     * reader on 101 and its annotations list by group.
     */
    private void openList(boolean signedIn, Group... kept) throws Exception {
        // Every test must set server, because tearDown stops it without a null check.
        server = startServer("DEMO-0001", "readers.json", READERS, "groups.json", GROUPS);
        for (Group group : kept) {
            // Kept groups are put into the annotation store before any sign-in, so the signed-out
            // case still lists them.
            App.getAnnotationStore().putGroup(group, null);
        }
        if (signedIn) {
            signIn("anna", "anna-pass");
            App.getLoginStore().syncGroups();
            // 3 is Anna's groups: Kurs as member, Notizen and Privat as master.
            waitFor(() -> App.getLoginStore().getGroups().size() == 3);
        }
        ReaderActivity reader = openReader(101);
        reader.getSlidingMenu().findViewById(R.id.menu_annotations).performClick();
        list = Robolectric.buildActivity(AdministrationSimpleActivity.class,
                shadowOf(reader).getNextStartedActivityForResult().intent).setup().get();
        list.findViewById(R.id.annotations_panel_mode_two_button).performClick();
        layout(list);
    }

    /** The item of the group's menu (the header's last button). */
    private void groupMenu(String name, int item) {
        // Matching "name|" keeps "Prüfung" from matching the row "Prüfung 2025|".
        ViewGroup header = (ViewGroup) row(list, name + "|");
        // The header's last child is taken as its menu button.
        header.getChildAt(header.getChildCount() - 1).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Checked as visible, so an item the menu hides fails here rather than being run anyway.
        assertTrue(popup.getMenu().findItem(item).isVisible());
        popup.getMenu().performIdentifierAction(item, 0);
        idle(200);
    }

    private DialogFragment dialog(String tag) {
        // Dialogs live in the child fragment manager of the "annotations" fragment; null when none
        // is showing.
        Fragment fragment = list.getSupportFragmentManager().findFragmentByTag("annotations")
                .getChildFragmentManager().findFragmentByTag(tag);
        return (DialogFragment) fragment;
    }

    private Group group(String name) {
        for (Group group : App.getLoginStore().getGroups()) {
            if (name.equals(group.getName())) {
                return group;
            }
        }
        // Null when no group has exactly this name.
        return null;
    }

    private void saveGroupDialog(String name) {
        DialogFragment dialog = dialog("CreateEditAnnotationGroupDialog");
        ((EditText) dialog.requireView().findViewById(R.id.group_name)).setText(name);
        dialog.requireView().findViewById(R.id.save_group_button).performClick();
        idle(200);
    }

    @Test
    public void aGroupIsCreatedButNotWithAnEmptyNameAndRenamed() throws Exception {
        openList(false);
        list.findViewById(R.id.annotations_panel_group_add_button).performClick();
        idle(200);
        // A name of blanks only counts as empty and creates no group.
        saveGroupDialog("   ");
        assertEquals(list.getString(R.string.missing_group_name),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(App.getLoginStore().getGroups().isEmpty());
        saveGroupDialog("Prüfung");
        assertNotNull(group("Prüfung"));
        row(list, "Prüfung|");

        groupMenu("Prüfung", R.id.action_annotations_edit_group);
        saveGroupDialog("Prüfung 2025");
        // A rename leaves no group under the old name.
        assertNull(group("Prüfung"));
        assertNotNull(group("Prüfung 2025"));
        row(list, "Prüfung 2025|");
    }

    @Test
    public void aGroupIsSharedWithTheServersLinkStopsBeingSharedAndIsLeft() throws Exception {
        openList(true);
        groupMenu("Privat", R.id.action_annotations_share_group);
        // Waits until the dialog has finished loading before it is used.
        waitFor(() -> dialog("ShareAnnotationGroupDialog").requireView().findViewById(R.id.progress_view)
                .getVisibility() != View.VISIBLE);
        DialogFragment share = dialog("ShareAnnotationGroupDialog");
        share.requireView().findViewById(R.id.save_button).performClick();
        waitFor(() -> ((TextView) share.requireView().findViewById(R.id.link_text)).length() > 0);
        String link = ((TextView) share.requireView().findViewById(R.id.link_text)).getText().toString();
        assertTrue(link, link.matches("http://127\\.0\\.0\\.1:\\d+/group/[0-9a-f-]+"));
        assertTrue(group("Privat").isShared());

        share.requireView().findViewById(R.id.send_button).performClick();
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(link));
        // Dismissed so that the next dialog opened is the latest one.
        share.dismiss();
        idle(200);

        groupMenu("Notizen", R.id.action_annotations_stop_sharing_group);
        // Both confirmations use the dialog_action_close_3 button.
        clickInDialog(list.getString(R.string.dialog_action_close_3));
        // waitFor fails on nothing, so the assertion below does the checking.
        waitFor(() -> !group("Notizen").isShared());
        assertFalse(group("Notizen").isShared());

        groupMenu("Kurs", R.id.action_annotations_leave_group);
        clickInDialog(list.getString(R.string.dialog_action_close_3));
        waitFor(() -> group("Kurs") == null);
        assertNull(group("Kurs"));
    }

    @Test
    public void sharingLeavingAndExportAskForSignInFirst() throws Exception {
        Group course = new Group();
        // The same uuid as the server's Kurs, but kept only on the device because nobody is signed
        // in.
        course.setUuid("g-kurs");
        course.setName("Kurs");
        course.setShared(true);
        openList(false, course);

        String signIn = list.getString(R.string.dialog_text_error_no_preferences_3);
        groupMenu("Kurs", R.id.action_annotations_share_group);
        assertEquals(signIn, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Dismissed before the next action opens its own prompt.
        ShadowDialog.getLatestDialog().dismiss();
        groupMenu("Kurs", R.id.action_annotations_leave_group);
        assertEquals(signIn, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowDialog.getLatestDialog().dismiss();
        list.findViewById(R.id.annotations_panel_export_button).performClick();
        idle(200);
        assertEquals(signIn, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The prompt took the place of the dialogs: neither was opened.
        assertNull(dialog("ShareAnnotationGroupDialog"));
        assertNull(dialog("ExportAnnotationsDialog"));
        // Leaving while signed out removed nothing.
        assertNotNull(group("Kurs"));
    }

    /** A group's share link, tapped in another app, resolves to the library, which joins the group. */
    @Test
    public void aShareLinkOpensTheLibraryWhichJoinsTheGroup() throws Exception {
        server = startServer("DEMO-0001", "readers.json", READERS, "groups.json", GROUPS);
        signIn("anna", "anna-pass");
        // The link to Team by its shareKey, with the BROWSABLE category a browser tap adds.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:" + server.getPort() + "/group/team"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving through the package manager checks the app's intent filters for this link.
        ResolveInfo target = App.getInstance().getPackageManager().resolveActivity(link, 0);
        assertEquals(LibraryActivity.class.getName(), target.activityInfo.name);

        Robolectric.buildActivity(LibraryActivity.class, link).setup();
        // The library asks about the group by showing its name in a dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Team") != null);
        // The joined group arrives only with the next group sync.
        App.getLoginStore().syncGroups();
        waitFor(() -> group("Team") != null);
        assertNotNull(group("Team"));

        // the link of a group the reader already belongs to says so
        Robolectric.buildActivity(LibraryActivity.class, link).setup();
        // After the join, the same link has to report the existing membership.
        String member = App.getInstance().getString(R.string.annotation_group_already_exists);
        waitFor(() -> withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), member) != null);
        assertNotNull(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), member));
    }

    @Test
    public void aPushedInvitationInTheLibraryJoinsTheGroup() throws Exception {
        server = startServer("DEMO-0001", "readers.json", READERS, "groups.json", GROUPS);
        signIn("anna", "anna-pass");
        // The library is running before the push arrives.
        Activity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        idle(500);

        // senderCode carries the same Team link as the share link test, built from the client's
        // base URL.
        PushMessaging.send(Map.of("type", "group.subscription", "senderName", "Ben",
                "senderCode", App.getApiClient().getBaseUrl() + "/group/team", "subject", "Team"));
        idle(200);
        clickInDialog(library.getString(R.string.subscribe_group_join));
        waitFor(() -> group("Team") != null);
        assertNotNull(group("Team"));
    }
}
