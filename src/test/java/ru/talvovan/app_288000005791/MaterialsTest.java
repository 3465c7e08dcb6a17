package ru.talvovan.app_288000005791;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000005791.FormInput.type;
import static ru.talvovan.app_288000005791.ServerStandIn.waitUntil;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.RadioButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MaterialsTest {
    @Rule
    public final ServerStandIn standIn = new ServerStandIn();
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private static Intent form() {
        return new Intent(RuntimeEnvironment.getApplication(), AddTalvovanMaterialActivity.class);
    }

    @Test
    public void materialWithoutChannelIsRefused() {
        Activity activity = Robolectric.buildActivity(AddTalvovanMaterialActivity.class, form()).setup().get();
        // Without channel extras the form toasts during setup and finishes itself at once.
        assertEquals("Необходимо задать канал", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    /** Chooses the file in the picker the button opens, as the system's picker answers. */
    private static void choose(Activity activity, int button, File file) {
        activity.findViewById(button).performClick();
        // The button starts the picker for a result; its intent is answered with RESULT_OK and a
        // file URI.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void materialWithPhotoAndAttachmentReachesTheChannel() throws Exception {
        ServerStandIn.registerAccount(standIn.server, "anna@example.ru", "password1");
        BaseActivity.storeCredentials(true, "anna@example.ru", "password1",
                Integer.parseInt(standIn.server.getAccounts().find("anna@example.ru").get("id")), "", "");
        File photo = folder.newFile("cover.png");
        // A few bytes are enough, since the server check reads only the photo's file name.
        Files.write(photo.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        File report = folder.newFile("report.txt");
        Files.write(report.toPath(), "Итоги года".getBytes(StandardCharsets.UTF_8));

        // Channel category 7 and element 3, which the server keys as "7:3".
        Activity activity = Robolectric.buildActivity(AddTalvovanMaterialActivity.class,
                form().putExtra("ELEMENT_TO_POST_CAT_ID", 7).putExtra("ELEMENT_TO_POST_EL_ID", 3)).setup().get();
        ((RadioButton) activity.findViewById(R.id.activityAddTalvovanMaterialTypeArticle)).setChecked(true);
        type(activity, R.id.activityAddTalvovanMaterialTitleEditText, "Новый офис");
        // The body holds a bold tag; with the clear-tags box checked below, the stored text comes
        // back without it.
        type(activity, R.id.activityAddTalvovanMaterialMessageEditText, "Мы [b]переехали[/b] в новый офис.");
        ((CheckBox) activity.findViewById(R.id.activityAddTalvovanMaterialClearTagsCheckBox)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.activityAddTalvovanMaterialCustomOptionTopCheckBox)).setChecked(true);
        choose(activity, R.id.activityAddTalvovanMaterialAddMainPhotoBtnLayout, photo);
        choose(activity, R.id.activityAddTalvovanMaterialAddAttachmentsBtnLayout, report);
        // One chosen attachment adds one name row under the attachments button.
        assertEquals(1, ((android.widget.LinearLayout) activity.findViewById(R.id.activityAddTalvovanMaterialAttachmentsNamesLayout)).getChildCount());

        activity.findViewById(R.id.activityAddTalvovanMaterialAddBtnLayout).performClick();
        // Posting runs in the background, so the test waits for the form to finish and then
        // expects RESULT_OK.
        waitUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<Map<String, Object>> posts = standIn.server.getChannels().postsOf("7:3");
        assertEquals(1, posts.size());
        Map<String, Object> material = posts.get(0);
        assertEquals("article", material.get("type"));
        assertEquals("Новый офис", material.get("title"));
        assertEquals("Мы переехали в новый офис.", material.get("text"));
        assertEquals(1, material.get("pinned"));
        assertEquals("cover.png", material.get("photo"));
        assertEquals(List.of("report.txt"), material.get("attachments"));
        // The server keeps the attachment's bytes under the material's num, and they must equal
        // the file on disk.
        assertArrayEquals(Files.readAllBytes(report.toPath()), standIn.server.getChannels().materialFile((Integer) material.get("num"), "report.txt"));
    }

    @Test
    public void materialWithoutTitleIsNotSent() {
        Activity activity = Robolectric.buildActivity(AddTalvovanMaterialActivity.class,
                form().putExtra("ELEMENT_TO_POST_CAT_ID", 7).putExtra("ELEMENT_TO_POST_EL_ID", 3)).setup().get();
        // Only the body is filled; the title is left empty.
        type(activity, R.id.activityAddTalvovanMaterialMessageEditText, "Текст без заголовка");
        activity.findViewById(R.id.activityAddTalvovanMaterialAddBtnLayout).performClick();
        // settle lets any send attempt finish before the test checks that the channel holds no
        // post.
        ServerStandIn.settle();
        assertEquals("Введите заголовок материала", ShadowToast.getTextOfLatestToast());
        assertEquals(0, standIn.server.getChannels().postsOf("7:3").size());
    }
}
