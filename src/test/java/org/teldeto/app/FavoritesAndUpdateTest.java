package org.teldeto.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;
import android.view.KeyEvent;

import androidx.core.content.FileProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import javax.crypto.AEADBadTagException;

@RunWith(RobolectricTestRunner.class)
public class FavoritesAndUpdateTest {
    @Rule public RadioRule radio = new RadioRule();

    @Test
    public void favoritesAreAddedShownRemovedAndKeptEncrypted() throws Exception {
        MainActivity a = Screen.start();
        Screen.click(a, R.id.btn_delete);
        assertEquals("Выберите станцию для удаления", ShadowToast.getTextOfLatestToast());
        Screen.tap(a, "Hits Radio", false);
        Screen.click(a, R.id.btn_add);
        assertEquals("Добавлено", Screen.spoken());
        Screen.key(a, KeyEvent.KEYCODE_2);
        assertEquals("Уже в избранном", Screen.spoken());
        Screen.tap(a, "[Категория] Rock", false);
        Screen.tap(a, "Rock FM", true);
        Screen.tap(a, "Classic Rock", true);
        Screen.tap(a, "Classic Rock", true);
        assertEquals("a second long press removes", "Удалено", Screen.spoken());

        Screen.click(a, R.id.btn_fav);
        assertEquals(List.of("Hits Radio", "Rock FM"), Screen.rows(a));
        assertEquals("Избранное", Screen.status(a));
        Screen.click(a, R.id.btn_delete);
        assertEquals(List.of("Rock FM"), Screen.rows(a));
        Screen.click(a, R.id.btn_delete);
        assertEquals("Станция не найдена в избранном", ShadowToast.getTextOfLatestToast());
        Screen.tap(a, "Rock FM", false);
        Screen.key(a, KeyEvent.KEYCODE_3);
        Screen.key(a, KeyEvent.KEYCODE_4);
        assertEquals(List.of(), Screen.rows(a));
        Screen.key(a, KeyEvent.KEYCODE_2);

        File dat = new File(a.getFilesDir(), "favorites.dat");
        assertFalse(new String(Files.readAllBytes(dat.toPath()), "ISO-8859-1").contains("Rock FM"));
        MainActivity again = Screen.start();
        Screen.key(again, KeyEvent.KEYCODE_4);
        assertEquals(List.of("Rock FM"), Screen.rows(again));

        byte[] enc = Files.readAllBytes(dat.toPath());
        enc[enc.length - 1] ^= 1;
        Files.write(dat.toPath(), enc);
        MainActivity tampered = Screen.start();
        Screen.click(tampered, R.id.btn_fav);
        assertEquals(List.of(), Screen.rows(tampered));
        Screen.key(tampered, KeyEvent.KEYCODE_5);
        Screen.tap(tampered, "Hits Radio", false);
        Screen.click(tampered, R.id.btn_add);
        assertArrayEquals("an unreadable file is kept, not saved over", enc,
                Files.readAllBytes(new File(a.getFilesDir(), "favorites.dat.bak").toPath()));
    }

    @Test
    public void cryptoUtilRoundTripsAndRejectsATamperedByte() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        byte[] plain = "[{\"name\":\"Rock FM\"}]".getBytes("UTF-8");
        byte[] enc = CryptoUtil.encrypt(ctx, plain);
        assertEquals(12 + plain.length + 16, enc.length);
        assertNotEquals("a fresh IV each time", new String(enc, "ISO-8859-1"),
                new String(CryptoUtil.encrypt(ctx, plain), "ISO-8859-1"));
        assertArrayEquals(plain, CryptoUtil.decrypt(ctx, enc));
        enc[20] ^= 1;
        assertThrows(AEADBadTagException.class, () -> CryptoUtil.decrypt(ctx, enc));
    }

    private static final byte[] APK = "PK\u0003\u0004 update".getBytes();

    private static SigningInfo signedBy(String cert) {
        SigningInfo info = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(new Signature[] {new Signature(cert)});
        return info;
    }

    /** The installed app is signed by "cafe"; the download reads as this package and signer. */
    private static File archive(MainActivity a, String packageName, String cert) {
        ShadowPackageManager pm = shadowOf(a.getPackageManager());
        pm.getInternalMutablePackageInfo(a.getPackageName()).signingInfo = signedBy("cafe");
        File apk = new File(a.getExternalFilesDir(null), "update.apk");
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signingInfo = signedBy(cert);
        pm.setPackageArchiveInfo(apk.getPath(), info);
        return apk;
    }

    /** The next screen the app opened, past the runtime-permission request of its start. */
    private static Intent opened(MainActivity a) {
        Intent i;
        do i = shadowOf(a).getNextStartedActivity();
        while (i != null && i.getAction().endsWith("REQUEST_PERMISSIONS"));
        return i;
    }

    private static Intent awaitOpened(MainActivity a) {
        Intent[] i = new Intent[1];
        RadioRule.await(() -> (i[0] = opened(a)) != null);
        return i[0];
    }

    @Test
    public void anotherVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        radio.write("server/update/versions.txt", "2.0.0\n".getBytes());
        radio.write("server/update/TeldeTo.apk", APK);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        Intent settings = awaitOpened(a);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:org.teldeto.app", settings.getDataString());
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList()
                .contains("Доступно обновление 2.0.0"));

        c.pause().resume();
        RadioRule.run(100);
        assertNull("back without the permission: settings do not open again", opened(a));

        new DispatchRunnable(a, 4).run();
        assertEquals("the next check asks again", settings.getAction(), awaitOpened(a).getAction());
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        File apk = archive(a, a.getPackageName(), "cafe");
        c.pause().resume();
        Intent install = awaitOpened(a);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://org.teldeto.app.provider/update/update.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(false);
    }

    @Test
    public void theSameVersionOrAForeignDownloadOffersNothing() throws Exception {
        radio.write("server/update/TeldeTo.apk", APK);
        MainActivity a = Screen.start();
        new DispatchRunnable(a, 4).run();
        RadioRule.run(100);
        assertNull("1.9.7 is the installed version", opened(a));

        File apk = new File(a.getExternalFilesDir(null), "update.apk");
        new DispatchRunnable(a, 1).run();
        assertFalse("not an APK at all", apk.exists());
        assertNull(opened(a));
        String[][] downloads = {{"org.other.app", "cafe"}, {a.getPackageName(), "beef"}};
        for (String[] d : downloads) {
            archive(a, d[0], d[1]);
            new DispatchRunnable(a, 1).run();
            assertFalse(apk.exists());
            assertNull(opened(a));
        }
    }
}
