package ru.qualatix.myreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import ru.qualatix.greader.GoogleReader;
import ru.qualatix.myreader.model.Account;
import ru.qualatix.myreader.system.SyncService;
import stubserver.ReaderServer;

/**
 * The stub Reader server started on a copy of stubs/sample, and accounts synced from it through
 * the app's own sync service.
 */
public final class SyncedData {
    public static final String LOGIN = "reader@example.test";
    public static final String PASSWORD = "secret";

    public final ReaderServer server;
    /** The copy of the sample the server reads; tests may rewrite its feeds. */
    public final File folder;

    public SyncedData() throws Exception {
        folder = Files.createTempDirectory("sample").toFile();
        final Path from = new File("stubs/sample").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = folder.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        server = new ReaderServer("--opml", new File(folder, "subscriptions.opml").getPath(),
                "--accounts", LOGIN + ":" + PASSWORD);
        server.start();
        System.setProperty("ru.qualatix.greader.server", server.getAddress());
    }

    public void stop() {
        server.stop();
    }

    /** Logs in as the sample account and stores it as the selected account. */
    public long addAccount() throws Exception {
        Map<String, String> reply = new GoogleReader(ValraZo.getSettings().getProtocol())
                .authentificate(LOGIN, PASSWORD);
        ValraZo.getWriteDao().insertOrUpdateAccount(new Account(0, reply.get("Auth"), LOGIN, 0L, 0), true);
        long id = TestData.longForQuery("select _id from account where label = ?", LOGIN);
        ValraZo.getSettings().setSelectedAccountId(id);
        return id;
    }

    /** Runs the sync service for the account and waits until it has stopped. */
    public static void sync(final long accountId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, SyncService.class).putExtra("accountId", accountId);
        Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1);
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !SyncService.isRunning(accountId);
            }
        });
    }

    /** An account synced from the sample. */
    public long syncedAccount() throws Exception {
        long id = addAccount();
        sync(id);
        return id;
    }
}
