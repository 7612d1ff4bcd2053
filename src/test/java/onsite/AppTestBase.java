package onsite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.EditText;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.AsyncTaskLoader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.syvivia.onsite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import onsite.common.orm.DatabaseHelper;
import onsite.common.orm.LoginUsersDbHelper;
import onsite.common.ui.MainActivity;
import onsite.documents.ui.fragment.AbstractDocumentStepFragment;
import stub.server.StubServer;

/**
 * Runs the app under Robolectric against the stand-in server, started in-process on a free port
 * of 127.0.0.1. Robolectric runs no service by itself, so runServices plays the host's part and
 * handles each started IntentService in turn.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected StubServer server;
    protected String serverUrl;
    protected Application app;
    private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The helpers keep their database, LocalBroadcastManager its receivers and FileProvider
        // its folders in statics, which outlive Robolectric's per-test reset.
        DatabaseHelper.reset();
        clearStatic(LoginUsersDbHelper.class, "SELF");
        clearStatic(LocalBroadcastManager.class, "mInstance");
        Field fileProviderFolders = FileProvider.class.getDeclaredField("sCache");
        fileProviderFolders.setAccessible(true);
        ((Map<?, ?>) fileProviderFolders.get(null)).clear();
        AbstractDocumentStepFragment.tearDown();

        // Robolectric keeps public folders apart from the external storage root; a device nests them.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());

        server = new StubServer(AppTestBase.class.getResourceAsStream("/seed.json"));
        serverUrl = "http://127.0.0.1:" + server.start(0);
        setWifi(true);
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void setWifi(boolean connected) {
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    /** Loads whose background work has not returned yet, counted by {@link TrackedLoads}. */
    private static final AtomicInteger runningLoads = new AtomicInteger();

    /** Hands every loader's background work to the usual pool, counting it until it returns. */
    @Implements(AsyncTaskLoader.class)
    public static class TrackedLoads {
        @Implementation
        protected Executor getExecutor() {
            return work -> {
                runningLoads.incrementAndGet();
                AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                    try {
                        work.run();
                    } finally {
                        runningLoads.decrementAndGet();
                    }
                });
            };
        }
    }

    /**
     * Runs the main looper until no started load is left undelivered: a load posts its result to
     * the main looper before its background work returns. Each round lets a frame pass, so views
     * are laid out.
     */
    protected static void idle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        do {
            main.idleFor(Duration.ofMillis(20));
            while (runningLoads.get() > 0) {
                Thread.yield();
            }
        } while (!main.isIdle());
    }

    /** Handles every started service, and the services those start, until none is left. */
    protected void runServices() throws Exception {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            @SuppressWarnings("unchecked")
            Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends IntentService> service = Robolectric.buildService(type, intent).create();
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service.get(), intent);
            service.destroy();
            idle();
        }
    }

    protected MainActivity launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controllers.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /** Turns the device, so the activity is made again from its saved state. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T turn(T activity) {
        ActivityController<T> controller = (ActivityController<T>) controllers.remove(activity);
        controllers.put(controller.recreate().get(), controller);
        idle();
        return controller.get();
    }

    protected static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Fills the login form, taps Sign in and runs the services that follow. */
    protected void signIn(MainActivity activity, String userName, String password) throws Exception {
        type(activity.getWindow().getDecorView(), R.id.editTextServerURL, serverUrl);
        type(activity.getWindow().getDecorView(), R.id.editTextUserName, userName);
        type(activity.getWindow().getDecorView(), R.id.editTextPassword, password);
        activity.findViewById(R.id.buttonLogin).performClick();
        runServices();
    }

    /** Builds the activity that from started last, as the system would. */
    protected <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /**
     * Closes a finished activity as the system would, then hands its result back to the one that
     * started it for a result.
     */
    protected void returnResult(Activity child, Activity parent) {
        controllers.get(child).pause().stop().destroy();
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    /** Another user's call to the server, made as a plain HTTP client; answers the body. */
    protected String callAs(String user, String password, String call, String json) throws Exception {
        HttpURLConnection login = post("Login", "{\"username\":\"" + user + "\",\"password\":\"" + password + "\"}", null);
        StringBuilder cookies = new StringBuilder();
        for (String cookie : login.getHeaderFields().get("Set-Cookie")) {
            cookies.append(cookie, 0, cookie.indexOf(';')).append("; ");
        }
        HttpURLConnection connection = post(call, json, cookies.toString());
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The server's copy of the document of that name. */
    protected JsonNode serverDocument(String name) throws Exception {
        for (JsonNode document : new ObjectMapper().readTree(callAs("alice", "alice-pw", "DocumentList", "")).get("d")) {
            if (document.get("Name").asText().equals(name)) {
                return document;
            }
        }
        return null;
    }

    /** The file the server keeps for the attachment of that name, fetched as the app does. */
    protected String serverFile(String list, String fileName, String call, String idField) throws Exception {
        for (JsonNode attachment : new ObjectMapper().readTree(callAs("alice", "alice-pw", list, "")).findParents("FileName")) {
            if (attachment.get("FileName").asText().equals(fileName)) {
                return callAs("alice", "alice-pw", call, "{\"" + idField + "\":" + attachment.get("ID").asInt() + "}");
            }
        }
        return null;
    }

    /** Another user saves copies of an item as new ones, named "<name> 1", "<name> 2" and so on. */
    protected void saveCopies(String call, ObjectNode item, int copies) throws Exception {
        ArrayNode items = new ObjectMapper().createArrayNode();
        for (int i = 1; i <= copies; i++) {
            items.add(item.deepCopy().put("ID", -i).put("Name", item.get("Name").asText() + " " + i));
        }
        callAs("alice", "alice-pw", call, "{\"d\":" + items + "}");
    }

    private HttpURLConnection post(String call, String json, String cookie) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + StubServer.SERVICE + call).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        connection.getResponseCode();
        return connection;
    }

    protected static void openSection(MainActivity activity, String section) {
        ListView sections = activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < sections.getCount(); i++) {
            if (sections.getItemAtPosition(i).equals(section)) {
                sections.performItemClick(null, i, i);
            }
        }
        idle();
    }

    protected static void chooseProject(MainActivity activity, int projectId) {
        Spinner projects = activity.findViewById(R.id.spinnerProjects);
        for (int i = 0; i < projects.getCount(); i++) {
            if (projects.getItemIdAtPosition(i) == projectId) {
                projects.setSelection(i);
            }
        }
        idle();
    }

    protected static List<String> issueNames(MainActivity activity) {
        List<String> names = new ArrayList<>();
        AdapterView<?> list = activity.findViewById(R.id.issues_list);
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((Cursor) list.getItemAtPosition(i)).getString(((Cursor) list.getItemAtPosition(i)).getColumnIndex("IssueName")));
        }
        return names;
    }

    protected static View row(AdapterView<?> list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    protected static void longPress(AdapterView<?> list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, list.getItemIdAtPosition(position));
        idle();
    }

    protected static void tap(AdapterView<?> list, int position) {
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        idle();
    }

    /** The menu of the action mode that the fragment started. */
    protected static Menu actionModeMenu(Fragment fragment) throws Exception {
        Field field = fragment.getClass().getDeclaredField("actionMode");
        field.setAccessible(true);
        return ((ActionMode) field.get(fragment)).getMenu();
    }

    /** Clicks an item of the action mode that the fragment started. */
    protected static void actionModeItem(Fragment fragment, int id) throws Exception {
        actionModeMenu(fragment).performIdentifierAction(id, 0);
        idle();
    }

    /** A user's pick in a spinner, which then shows the row and reports the picked row's view. */
    protected static void pick(Spinner spinner, int position) {
        AdapterView.OnItemSelectedListener listener = spinner.getOnItemSelectedListener();
        spinner.setOnItemSelectedListener(null);
        spinner.setSelection(position);
        idle();
        spinner.setOnItemSelectedListener(listener);
        listener.onItemSelected(spinner, row(spinner, position), position, spinner.getItemIdAtPosition(position));
        idle();
    }

    /** Taps a row of the list dialog that the fragment with this tag shows. */
    protected static void chooseInDialog(FragmentActivity activity, String tag, int position) {
        shadowOf(dialog(activity, tag)).clickOnItem(position);
        idle();
    }

    protected static AlertDialog dialog(FragmentActivity activity, String tag) {
        idle();
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    protected static void pickDate(FragmentActivity activity, int year, int month, int day) {
        DatePickerDialog picker = (DatePickerDialog) dialog(activity, "DatePickerFragment");
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Opens the app and signs in as alice, which syncs the server's data on the first run. */
    protected MainActivity signedIn() throws Exception {
        MainActivity activity = launch();
        signIn(activity, "alice", "alice-pw");
        return activity;
    }
}
