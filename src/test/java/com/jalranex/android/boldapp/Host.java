package com.jalranex.android.boldapp;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Method;
import java.nio.file.Paths;

import com.jalranex.android.boldapp.configuration.ConfigurationProvider;
import com.jalranex.android.boldapp.utils.Flavors;
import com.jalranex.android.boldapp.utils.PrefsManager;
import com.jalranex.boldapp.api.bean.User;
import com.jalranex.boldapp.api.bean.configuration.Configuration;

import org.greenrobot.eventbus.EventBus;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of Android that Robolectric leaves out: the backend stand-in reached through the
 * JVM proxy setting, and running the services that the app starts or enqueues as Android would.
 */
public final class Host {
    public static BackendServer backend;

    private Host() {
    }

    /** A fresh app process for each test (no subscriber, cache or file root of an earlier one) and its backend. */
    public static BackendServer startApp() {
        try {
            for (java.lang.reflect.Field f : new java.lang.reflect.Field[]{EventBus.class.getDeclaredField("defaultInstance"),
                    ConfigurationProvider.class.getDeclaredField("configurationCache")}) {
                f.setAccessible(true);
                f.set(null, null);
            }
            // FileProvider keeps the roots of an earlier test's storage.
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        HostJobScheduler.WORK.clear();
        // On a device Downloads lies under external storage, the root the app's FileProvider names.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        return startBackend();
    }

    public static BackendServer startBackend() {
        return startBackend(seed -> seed);
    }

    /** A new backend stand-in on the seed data as {@code edit} changes its text. */
    public static BackendServer startBackend(java.util.function.UnaryOperator<String> edit) {
        stopBackend();
        try {
            java.nio.file.Path seed = java.nio.file.Files.createTempFile("seed", ".json");
            seed.toFile().deleteOnExit();
            java.nio.file.Files.write(seed, edit.apply(new String(java.nio.file.Files.readAllBytes(Paths.get("stubs/backend/seed.json")),
                    java.nio.charset.StandardCharsets.UTF_8)).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            backend = BackendServer.start(0, seed);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(backend.port()));
        return backend;
    }

    public static void stopBackend() {
        if (backend != null) backend.stop();
        backend = null;
    }

    /**
     * A returning user as LoginActivity leaves one: the identifier's configuration downloaded and
     * saved, and the user logged in through the app's API client and saved.
     */
    public static User login(String identifier, String nick, String password) {
        Application app = RuntimeEnvironment.getApplication();
        try {
            Configuration configuration = Flavors.getAPIClientOnlyForFTP().getConfiguration(identifier);
            ConfigurationProvider.saveConfiguration(app, identifier, configuration);
            PrefsManager.saveIdentifier(app, identifier);
            User user = Flavors.getAPIClient(app).login(nick, password, configuration.getCasetype(), configuration.getClient());
            user.setPassword(password);
            PrefsManager.saveUser(app, user);
            PrefsManager.saveCurrentSessionTime(app);
            return user;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the started IntentServices and the enqueued JobIntentService work until none is left. */
    public static void runWork() {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                run(started, "onHandleIntent");
                continue;
            }
            Object[] job = HostJobScheduler.WORK.poll();
            if (job == null) break;
            Intent work = ((JobWorkItem) job[1]).getIntent();
            work.setComponent(((JobInfo) job[0]).getService());
            run(work, "onHandleWork");
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void run(Intent intent, String method) {
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            Method handle = find(cls, method);
            if (handle == null) return;
            Service service = (Service) Robolectric.buildService((Class<? extends Service>) cls, intent).create().get();
            handle.setAccessible(true);
            handle.invoke(service, intent);
            service.onDestroy();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Method find(Class<?> cls, String name) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name, Intent.class);
            } catch (NoSuchMethodException ignored) {
            }
        }
        return null;
    }

    /** The activity that {@code from} started, created and resumed, after the work it enqueued ran. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " but got " + intent);
        }
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        runWork();
        return activity;
    }
}
