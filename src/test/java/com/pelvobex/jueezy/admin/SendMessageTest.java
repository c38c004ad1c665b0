package com.pelvobex.jueezy.admin;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.chip.ChipGroup;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.Strictness;
import com.pelvobex.jueezy.MainActivity;
import com.pelvobex.jueezy.R;
import com.pelvobex.jueezy.models.MessageRecipient;
import com.pelvobex.jueezy.models.Message;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The admin tab N sets announcements and walks the message wizard. */
public class SendMessageTest extends AdminTestBase {

    private SendMessageFragment tab;

    private View openTab() {
        AdminActivity admin = openAdmin("MN");
        ((BottomNavigationView) admin.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.bottom_nav_notifications);
        idle();
        tab = (SendMessageFragment) admin.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return tab.getView();
    }

    private static void click(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void announcementWithExpiryIsStoredAndShownOnHome() {
        saveAdminProfile();
        View view = openTab();
        view.findViewById(R.id.set).performClick();
        assertEquals("Empty message!", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);

        type(view.findViewById(R.id.message), "  Mess closed on Sunday ");
        view.findViewById(R.id.set).performClick();
        Calendar expiry = Calendar.getInstance();
        expiry.add(Calendar.DATE, 2);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(expiry.get(Calendar.YEAR), expiry.get(Calendar.MONTH), expiry.get(Calendar.DAY_OF_MONTH));
        click(date);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(21, 15);
        click(time);
        assertEquals("Announced!", ShadowToast.getTextOfLatestToast());

        Task<QuerySnapshot> read = FirebaseFirestore.getInstance().collection("announcements").get();
        idle();
        List<DocumentSnapshot> stored = new ArrayList<>();
        for (DocumentSnapshot snapshot : read.getResult()) stored.add(snapshot);
        assertEquals(1, stored.size());
        assertEquals("Mess closed on Sunday", stored.get(0).getString("message"));
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(stored.get(0).getLong("expiryTs"));
        assertEquals(Arrays.asList(expiry.get(Calendar.DAY_OF_YEAR), 21, 15),
                Arrays.asList(at.get(Calendar.DAY_OF_YEAR), at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)));
        assertTrue(stored.get(0).getLong("announcedTs") <= System.currentTimeMillis());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        TextView card = main.findViewById(R.id.announcement_text);
        assertTrue(card.getText().toString(), card.getText().toString().endsWith(": Mess closed on Sunday"));
        assertEquals(View.VISIBLE, card.getVisibility());
    }

    private MessageRecipient next(View view, String toast) throws Exception {
        ShadowToast.reset();
        view.findViewById(R.id.next).performClick();
        idle();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        Field message = SendMessageFragment.class.getDeclaredField("message");
        message.setAccessible(true);
        return message.get(tab) == null ? null : ((Message) message.get(tab)).getMessageRecipient();
    }

    private static void check(View view, int group, int child) {
        ((CheckBox) ((ViewGroup) view.findViewById(group)).getChildAt(child)).setChecked(true);
    }

    @Test
    public void wizardChecksEachStepAndBuildsSelectionHash() throws Exception {
        View view = openTab();
        next(view, "Section not provided!");
        type(view.findViewById(R.id.sections), "A, C");
        next(view, "All entries must be filled!");
        check(view, R.id.hostel_root, 1);
        check(view, R.id.year_root, 2);
        check(view, R.id.role_root, 1);
        view.findViewById(R.id.sex_she).performClick();
        next(view, "Course not provided!");
        type(view.findViewById(R.id.course_et), "BCA, MCA");
        MessageRecipient to = next(view, null);
        assertEquals(Integer.parseInt("101000000000000" + "10000" + "01000" + "100" + "01", 2), to.getSelectionHash());
        assertEquals(Arrays.asList("BCA", "MCA"), to.getCourses());
        assertEquals(View.GONE, view.findViewById(R.id.step_1).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.step_2).getVisibility());

        type(view.findViewById(R.id.title_n), "Mess");
        type(view.findViewById(R.id.body_n), "Menu changed");
        next(view, "Kindly fill all required entries!");
        type(view.findViewById(R.id.title), "Mess menu");
        type(view.findViewById(R.id.body), "Dinner is at 8");
        next(view, null);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to send the notifications?",
                shadowOf(confirm).getMessage().toString());
        click(confirm);
        assertEquals("Deprecated!", ShadowToast.getTextOfLatestToast());

        // Back to step one: everyone ticked, then excluded, is nobody.
        view.findViewById(R.id.previous).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.step_1).getVisibility());
        for (int id : new int[]{R.id.section_all, R.id.year_all, R.id.role_all, R.id.course_all})
            ((CheckBox) view.findViewById(id)).setChecked(true);
        check(view, R.id.hostel_root, 0);
        view.findViewById(R.id.sex_all).performClick();
        ((CompoundButton) view.findViewById(R.id.exclude_switch)).setChecked(true);
        to = next(view, null);
        assertEquals(~((1 << 30) - 1), to.getSelectionHash());
        assertEquals(Arrays.asList("ALL"), to.getCourses());
    }

    @Test
    public void tappedCourseSuggestionBecomesAChip() throws Exception {
        AutoCompleteTextView course = openTab().findViewById(R.id.course_et);
        type(course, "MC");
        for (int i = 0; i < 500 && course.getAdapter().getCount() != 1; i++) {
            Thread.sleep(10);
            idle();
        }
        course.showDropDown();
        ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        ChipGroup chips = tab.getView().findViewById(R.id.course_chips);
        assertEquals("MCA", ((TextView) chips.getChildAt(0)).getText().toString());
        assertEquals("", course.getText().toString());
    }

    @Test
    public void messageSenderReportsAMissingKeyAndSendsValidJson() throws Exception {
        List<String> results = new CopyOnWriteArrayList<>();
        MessageSender.OnMessageSentListener listener = new MessageSender.OnMessageSentListener() {
            public void onSuccess(String response) {
                results.add(response);
            }

            public void onFailure(String error) {
                results.add(error);
            }
        };
        Message message = new Message(new MessageRecipient(1, Arrays.asList("ALL")), "05/03/25 10:30 AM");
        message.setTitle("Mess menu");
        message.setBody("Dinner is at 8 in the new dining hall");
        new MessageSender().sendMessage(app, message, listener);
        idle();
        assertTrue(results.toString(), results.get(0).contains("Object does not exist"));

        // A local server answers the token request and the send.
        String[] sent = new String[1];
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes());
            if (exchange.getRequestURI().getPath().equals("/send")) sent[0] = body;
            byte[] reply = "{\"access_token\":\"t\",\"expires_in\":3600}".getBytes();
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort();
        Field url = MessageSender.class.getDeclaredField("url");
        url.setAccessible(true);
        url.set(null, base + "/send");
        KeyPairGenerator keys = KeyPairGenerator.getInstance("RSA");
        keys.initialize(1024);
        Map<String, String> key = new HashMap<>();
        key.put("type", "service_account");
        key.put("client_id", "1");
        key.put("client_email", "sender@example.com");
        key.put("private_key_id", "k1");
        key.put("token_uri", base + "/token");
        key.put("private_key", "-----BEGIN PRIVATE KEY-----\n" + Base64.encodeToString(
                keys.generateKeyPair().getPrivate().getEncoded(), Base64.NO_WRAP) + "\n-----END PRIVATE KEY-----\n");
        FirebaseStorage.getInstance().getReference().child("service-account-key.json").putBytes(new Gson().toJson(key).getBytes());
        new MessageSender().sendMessage(app, message, listener);
        idle();
        for (int i = 0; i < 500 && results.size() < 2; i++) Thread.sleep(10);
        server.stop(0);
        assertTrue(results.toString(), results.get(1).startsWith("SUCCESS"));
        JsonObject data = new GsonBuilder().setStrictness(Strictness.STRICT).create()
                .fromJson(sent[0], JsonObject.class).getAsJsonObject("message").getAsJsonObject("data");
        assertEquals(new Gson().toJson(message), new String(Base64.decode(data.get("msg").getAsString(), Base64.DEFAULT)));
    }
}
