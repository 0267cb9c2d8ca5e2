/*
 * Shows a radio and TV station catalog that is a tree of nested maps, where each key other than
 * "files" whose value is a Map is a subfolder and "files" lists stream URLs. The tree comes from a
 * local cache or from DirectoryFetcher, and showFolder turns one node into currentItems and
 * filteredItems, which the adapter displays. Folder moves push the previous node on backStack, and
 * Back pops it, while inFavoritesMode and inSearchMode decide what Back and the filter do.
 * Playback is sent to PlayerService as intents, favorites are kept in an encrypted file, and a
 * background version check can download an APK, compare its signer with the installed app and open
 * the system installer.
 */
package org.teldeto.app;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

/**
 * Главная Activity приложения Internet Radio TV
 *
 * Функции:
 * - Показывает список станций из каталогов на сервере
 * - Поддержка плейлистов (.m3u, .pls)
 * - Навигация: дерево каталогов + избранное + поиск
 * - Управление: кнопки плеера, клавиатура ТВ
 * - Автообновление через онлайн версию
 */
public class MainActivity extends AppCompatActivity implements StationAdapter.Callback {

    // ═══════════════════════════════════════════════════════════
    // КОНСТАНТЫ
    // ═══════════════════════════════════════════════════════════
    private static final String TAG = "IRTV";
    /**
     * Compared by plain string inequality with the first line of the online version file, so any
     * difference, higher or lower, starts the update path.
     */
    private static final String LOCAL_VERSION = "1.9.7";
    /**
     * Only the first line of this file is read, trimmed, and compared with LOCAL_VERSION in
     * checkVersionOnline.
     */
    private static final String VERSION_URL = "http://radio.example/server/update/versions.txt";
    /**
     * The APK fetched from here is written to update.apk and opened for install only after
     * hasSameSigner accepts it.
     */
    private static final String UPDATE_URL = "http://radio.example/server/update/TeldeTo.apk";
    /**
     * onRequestPermissionsResult ignores results that carry any other code.
     */
    private static final int PERMISSION_REQUEST_CODE = 123;
    /**
     * Root address handed to DirectoryFetcher.fetch, whose callback delivers the whole catalog
     * tree as a map.
     */
    private final String BASE_URL = "http://radio.example/server/db/";

    // ═══════════════════════════════════════════════════════════
    // ПОЛЯ CLASS
    // ═══════════════════════════════════════════════════════════
    private TextView status;           // Текущий статус / название
    /**
     * Its post queue is also used to defer the update install in onResume.
     */
    private RecyclerView recycler;     // Список станций/папок
    /**
     * Hidden until the search toggle shows it; its text filters the current folder or becomes the
     * global search query.
     */
    private EditText searchBox;        // Поле поиска
    private ImageButton btnClear;      // Очистить поиск

    // Кнопки
    private Button btnUpdate, btnSearch, btnFav, btnAdd, btnStop;
    private Button btnDelete, btnVideo, btnBackToMain;

    /**
     * Stays hidden unless populateCategoriesSpinner finds at least one top-level category.
     */
    private Spinner categoriesSpinner;

    // Данные
    private List<Entry> currentItems = new ArrayList<>();  // Текущая папка
    /**
     * The exact list the adapter, nextStation and previousStation use; it is cleared and refilled
     * in place rather than replaced.
     */
    private List<Entry> filteredItems = new ArrayList<>(); // После фильтра
    private StationAdapter adapter;

    // Навигация
    private Entry currentEntry = null;           // Текущая станция
    /**
     * Null until the cache or a fetch provides it; several actions bail out or speak a warning
     * while it is null.
     */
    private Map<String, Object> rootStructure = null;  // Корневая структура
    /**
     * Node last shown by showFolder; it is pushed on backStack before entering a subfolder or a
     * spinner category.
     */
    private Map<String, Object> currentNode = null;    // Текущая директория
    /**
     * Parent nodes for Back; an empty stack is what getCurrentPathName reports as the root.
     */
    private Stack<Map<String, Object>> backStack = new Stack<>();

    // Избранное
    private List<Entry> favorites = new ArrayList<>();
    /**
     * While true, Back returns to the root and refresh is refused.
     */
    private boolean inFavoritesMode = false;
    /**
     * While true, the text watcher does not filter, Back returns to the root, and refresh is
     * refused.
     */
    private boolean inSearchMode = false;

    // Утилиты
    private DirectoryFetcher fetcher;
    private M3UParser m3uParser;
    private TextToSpeech tts;

    // Флаги
    private boolean spinnerUserOpened = false;
    /**
     * Survives the trip to the system settings screen so onResume knows an install was waiting.
     */
    private boolean pendingUpdateInstall = false;

    // ═══════════════════════════════════════════════════════════
    // BROADCAST RECEIVER
    // ═══════════════════════════════════════════════════════════
    private final BroadcastReceiver btCommandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // These three actions are the ones added to the filter in onCreate; any other action
            // is ignored.
            String action = intent.getAction();
            if ("NEXT_STATION".equals(action)) {
                // Steps through filteredItems exactly as the on-screen next button and key 8 do.
                nextStation();
            } else if ("PREVIOUS_STATION".equals(action)) {
                previousStation();
            } else if (PlayerService.ACTION_REQUEST_VIDEO_SURFACE.equals(action)) {
                PlayerView pv = findViewById(R.id.player_view);
                if (PlayerHolder.get() != null) {
                    // Detaching and then reattaching makes the view bind its surface to the shared
                    // player again when the service asks for a video surface.
                    pv.setPlayer(null);
                    pv.setPlayer(PlayerHolder.get());
                }
            }
        }
    };

    // ═══════════════════════════════════════════════════════════
    // ЖИЗНЕННЫЙ ЦИКЛ
    // ═══════════════════════════════════════════════════════════

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Runs on every creation; the system shows the dialog only for permissions not yet
        // granted.
        requestPermissionsIfNeeded();

        // BroadcastReceiver для Bluetooth
        IntentFilter filter = new IntentFilter();
        filter.addAction("NEXT_STATION");
        filter.addAction("PREVIOUS_STATION");
        filter.addAction(PlayerService.ACTION_REQUEST_VIDEO_SURFACE);
        // From Android 13 a runtime receiver must state whether it is exported; NOT_EXPORTED
        // limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(btCommandReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(btCommandReceiver, filter);
        }

        // ═══ Инициализация UI ═══
        status = findViewById(R.id.status);
        recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));

        searchBox = findViewById(R.id.edit_search);
        // Focus is cleared so the hidden search field does not take the first remote-control
        // input.
        searchBox.clearFocus();
        searchBox.setVisibility(View.GONE);

        btnClear = findViewById(R.id.btn_clear_search);
        btnClear.setVisibility(View.GONE);
        // Each DispatchClickListener gets the activity and a code number that picks its action;
        // the static helpers at the end of the class are the entry points for these objects.
        btnClear.setOnClickListener(new DispatchClickListener(this, 3));

        // The adapter is built on filteredItems and reports taps and long taps back through
        // onItemClick and onItemLongClick.
        adapter = new StationAdapter(this, filteredItems, this);
        recycler.setAdapter(adapter);

        // Кнопки
        btnUpdate = findViewById(R.id.btn_update);
        btnFav = findViewById(R.id.btn_fav);
        btnAdd = findViewById(R.id.btn_add);
        btnStop = findViewById(R.id.btn_stop);
        btnDelete = findViewById(R.id.btn_delete);
        btnSearch = findViewById(R.id.btn_search);
        btnVideo = findViewById(R.id.btn_video);
        findViewById(R.id.btn_exit).setOnClickListener(new DispatchClickListener(this, 4));

        btnBackToMain = findViewById(R.id.btn_back_to_main);
        btnBackToMain.setOnClickListener(new DispatchClickListener(this, 5));

        Button prev = findViewById(R.id.btn_prev);
        Button next = findViewById(R.id.btn_next);
        prev.setOnClickListener(new DispatchClickListener(this, 6));
        next.setOnClickListener(new DispatchClickListener(this, 7));

        // Spinner для категорий
        categoriesSpinner = findViewById(R.id.categories_spinner);
        categoriesSpinner.setVisibility(View.GONE);

        // Returning false lets the spinner still handle the touch and open its list; the flag only
        // records that a person touched it.
        categoriesSpinner.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                spinnerUserOpened = true;
            }
            return false;
        });

        categoriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinners report a selection on their own when an adapter is set, so without this
                // guard the first category would open at startup; the flag is reset so each touch
                // allows one selection.
                if (!spinnerUserOpened) return;
                spinnerUserOpened = false;

                if (rootStructure == null) {
                    speak("Структура не загружена");
                    return;
                }

                String selectedCategory = (String) parent.getItemAtPosition(position);
                if (selectedCategory == null) return;

                // Looks up only top-level keys of the root, so a category selected while deep in
                // the tree still jumps from the root.
                Object categoryData = rootStructure.get(selectedCategory);

                if (categoryData instanceof Map) {
                    // Pushing the current node first lets Back return to the folder shown before
                    // the jump.
                    backStack.push(currentNode);
                    @SuppressWarnings("unchecked")
                    Map<String, Object> categoryNode = (Map<String, Object>) categoryData;
                    showFolder(categoryNode);
                } else {
                    speak("Категория пуста");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Остальные кнопки
        btnDelete.setOnClickListener(new DispatchClickListener(this, 8));
        btnSearch.setOnClickListener(new DispatchClickListener(this, 9));
        btnUpdate.setOnClickListener(new DispatchClickListener(this, 10));

        btnFav.setOnClickListener(new DispatchClickListener(this, 0));
        btnAdd.setOnClickListener(new DispatchClickListener(this, 1));
        btnStop.setOnClickListener(new DispatchClickListener(this, 2));

        // PlayerView и тогл видео
        PlayerView playerView = findViewById(R.id.player_view);
        // По умолчанию видео показываем
        final boolean[] videoVisibleHolder = new boolean[] { true };
        playerView.setVisibility(View.VISIBLE);
        btnVideo.setText("Видео ВКЛ");
        btnVideo.setOnClickListener(v -> {
            videoVisibleHolder[0] = !videoVisibleHolder[0];
            if (videoVisibleHolder[0]) {
                playerView.setVisibility(View.VISIBLE);
                btnVideo.setText("Видео ВКЛ");
            } else {
                playerView.setVisibility(View.GONE);
                btnVideo.setText("Видео ВЫКЛ");
            }
        });

        // ═══ TTS ═══
        tts = new TextToSpeech(this, status -> {
            // The Russian locale is set only after a successful init; failures while setting it
            // are ignored and the engine keeps its default language.
            if (status == TextToSpeech.SUCCESS) {
                try { tts.setLanguage(new Locale("ru")); } catch (Exception ignored) {}
            }
        });

        // ═══ Загрузка данных ═══
        fetcher = new DirectoryFetcher();
        m3uParser = new M3UParser();
        // Favorites are read synchronously here, before any button or key handler can add to them
        // and save.
        loadFavoritesFromFile();

        // A cached tree is shown at once with no network call; the server is queried at startup
        // only when no cache exists, later through refresh or key 0.
        Map<String, Object> cached = CacheUtil.load(this);
        if (cached != null) {
            rootStructure = cached;
            populateCategoriesSpinner(rootStructure);
            showFolder(rootStructure);
        } else {
            loadStreams();
        }

        // Проверка обновлений
        checkUpdate();

        // Поиск при вводе текста
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                // In search mode the field holds the global query, so typing must not refilter the
                // visible search results.
                if (!inSearchMode) filterStations(s.toString());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Возврат из настроек разрешения установки
        if (pendingUpdateInstall) {
            pendingUpdateInstall = false;
            // Same file name that downloadAndInstall writes into the app's external files folder.
            File apk = new File(getExternalFilesDir(null), "update.apk");
            // Any earlier update.apk is removed, so that an install writes a fresh download.
            if (apk.exists()) apk.delete();

            // Posting defers the install until the resume pass has finished on the UI thread. Without
            // the permission the user declined it, so the settings screen is not opened again.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().canRequestPackageInstalls())
                recycler.post(new DispatchRunnable(this, 2));
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        PlayerView pv = findViewById(R.id.player_view);
        // The player lives outside the activity in PlayerHolder, so each start binds the view to
        // whatever player currently exists.
        if (PlayerHolder.get() != null) pv.setPlayer(PlayerHolder.get());
    }

    @Override
    public void onDestroy() {
        try {
            // Unregistering a receiver that is not registered throws, so the exception is
            // swallowed to let teardown continue.
            unregisterReceiver(btCommandReceiver);
        } catch (Exception ignored) {}

        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Each Back press undoes one layer, in this order: search results, open search box,
        // favorites view, folder stack, and finally the default close.
        if (inSearchMode) {
            inSearchMode = false;
            hideKeyboard();
            searchBox.setVisibility(View.GONE);
            // Search results return straight to the root, not to the folder where the search
            // started; backStack is left as it was.
            showFolder(rootStructure);
            return;
        }

        if (searchBox.getVisibility() == View.VISIBLE) {
            searchBox.setVisibility(View.GONE);
            btnClear.setVisibility(View.GONE);
            return;
        }

        if (inFavoritesMode) {
            inFavoritesMode = false;
            showFolder(rootStructure);
            return;
        }

        // Pops the parent saved when the folder was entered; an empty stack falls through to the
        // system Back.
        if (!backStack.isEmpty()) {
            showFolder(backStack.pop());
            return;
        }

        super.onBackPressed();
    }

    // ═══════════════════════════════════════════════════════════
    // ОБРАБОТКА КНОПОК ТВ-ПУЛЬТА
    // ═══════════════════════════════════════════════════════════
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Digit keys serve a TV remote; every handled key returns true so the system does not
        // process it further.
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
                // Same network reload as the refresh button, but without that button's check for
                // favorites or search mode.
                loadStreams();
                speak("Обновление списка");
                return true;

            case KeyEvent.KEYCODE_1:
                Intent pause = new Intent(this, PlayerService.class);
                pause.setAction(PlayerService.ACTION_TOGGLE);
                startService(pause);
                speak("Переключаю паузу");
                return true;

            case KeyEvent.KEYCODE_2:
                addCurrentToFav();
                return true;

            case KeyEvent.KEYCODE_3:
                if (currentEntry != null) {
                    // Removes favorites matching the current entry and saves the file even if
                    // nothing matched.
                    favorites.removeIf(new DispatchPredicate(currentEntry, 1));
                    saveFavoritesToFile();
                    speak("Удалено из избранного");
                }
                return true;

            case KeyEvent.KEYCODE_4:
                showFavorites();
                speak("Избранное");
                return true;

            case KeyEvent.KEYCODE_5:
                if (rootStructure != null) {
                    inFavoritesMode = false;
                    inSearchMode = false;
                    // Clearing the stack makes the root the bottom level, so the next Back leaves
                    // the activity.
                    backStack.clear();
                    showFolder(rootStructure);
                    speak("Главное меню");
                }
                return true;

            case KeyEvent.KEYCODE_6:
                AudioManager am1 = (AudioManager) getSystemService(AUDIO_SERVICE);
                // Float division is needed because integer division would give 0 below maximum;
                // for example volume 7 of 15 gives 7/15 = 0.4667, times 100 = 46.67, spoken as 46.
                am1.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
                int volUp = am1.getStreamVolume(AudioManager.STREAM_MUSIC);
                int maxUp = am1.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                speak("Громкость " + (int)((volUp / (float) maxUp) * 100) + " процентов");
                return true;

            case KeyEvent.KEYCODE_7:
                AudioManager am2 = (AudioManager) getSystemService(AUDIO_SERVICE);
                // Same percentage as key 6 after lowering; at volume 0 the spoken value is 0.
                am2.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND);
                int volDown = am2.getStreamVolume(AudioManager.STREAM_MUSIC);
                int maxDown = am2.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                speak("Громкость " + (int)((volDown / (float) maxDown) * 100) + " процентов");
                return true;

            case KeyEvent.KEYCODE_8:
                nextStation();
                return true;

            case KeyEvent.KEYCODE_9:
                previousStation();
                return true;

            case KeyEvent.KEYCODE_STAR:
                Intent cont = new Intent(this, PlayerService.class);
                cont.setAction(PlayerService.ACTION_RESUME);
                startService(cont);
                speak("Продолжаю");
                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    // ═══════════════════════════════════════════════════════════
    // СЕТЬ И ОБНОВЛЕНИЯ
    // ═══════════════════════════════════════════════════════════

    /** Проверка версии в фоновом потоке */
    private void checkUpdate() {
        // The version check does network I/O, which Android forbids on the main thread, so it runs
        // on its own thread.
        new Thread(new DispatchRunnable(this, 4)).start();
    }

    /** Сообщить о новой версии и начать установку */
    private void notifyUpdateAvailable(String version) {
        // Runs on the UI thread because checkVersionOnline posts it with runOnUiThread; it updates
        // the status text and goes straight on to the install step.
        String msg = "Доступно обновление " + version;
        status.setText(msg);
        speak(msg);
        ensureInstallPermissionAndInstall();
    }

    /** Проверить разрешение на установку APK */
    private void ensureInstallPermissionAndInstall() {
        // Before Android 8 unknown-source installs are a global setting, so only newer versions
        // check and request the per-app permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean canInstall = getPackageManager().canRequestPackageInstalls();
            if (!canInstall) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName()));
                // The flag is set before leaving for the system settings screen. onResume sees it
                // on return and installs if the permission was granted; if not, the update waits
                // for the next check.
                pendingUpdateInstall = true;
                startActivity(intent);
                Toast.makeText(this, "Разрешите установку", Toast.LENGTH_LONG).show();
                return;
            }
        }
        installUpdate();
    }

    /** Скачать и установить APK */
    private void installUpdate() {
        // Download and file writes run off the main thread; downloadAndInstall is the work behind
        // this runnable.
        new Thread(new DispatchRunnable(this, 1)).start();
    }

    /** Скачать APK и установить */
    private void downloadAndInstall() {
        try {
            URL url = new URL(UPDATE_URL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // No timeouts are set here, so the thread waits as long as the connection takes.
            conn.connect();

            File apk = new File(getExternalFilesDir(null), "update.apk");
            if (apk.exists()) apk.delete();

            try (InputStream in = conn.getInputStream();
                 FileOutputStream out = new FileOutputStream(apk)) {

                // Copies in 4096-byte chunks until read returns -1 at end of stream; the
                // try-with-resources closes both streams before the signature check reads the
                // file.
                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            }

            // A file from another package or another signing key is deleted and nothing is shown
            // to the user.
            if (!hasSameSigner(apk)) {
                apk.delete();
                return;
            }

            Intent install = new Intent(Intent.ACTION_VIEW);
            Uri apkUri = FileProvider.getUriForFile(this,
                    getPackageName() + ".provider", apk);
            install.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // The read grant lets the system installer open the content URI.
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(install);

        } catch (Exception e) {
            // Any network, file or package error is only logged, and no message reaches the user.
            e.printStackTrace();
        }
    }

    /** Проверить, что APK относится к этому приложению и подписан тем же ключом */
    private boolean hasSameSigner(File apk) throws PackageManager.NameNotFoundException {
        PackageManager pm = getPackageManager();
        // From Android 9 signer data is requested with GET_SIGNING_CERTIFICATES; older versions
        // use the GET_SIGNATURES flag.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), flags);
        // The archive is rejected if it cannot be parsed or if it declares a package name other
        // than this app's.
        if (archive == null || !getPackageName().equals(archive.packageName)) return false;
        PackageInfo installed = pm.getPackageInfo(getPackageName(), flags);
        Signature[] a = signersOf(archive);
        Signature[] b = signersOf(installed);
        // Signers are compared as sets, so order does not matter; for example an archive with {S1}
        // matches an installed {S1}, but {S1, S2} against {S1} fails, and an empty archive signer
        // list always fails.
        return a != null && b != null && a.length > 0
                && new HashSet<>(Arrays.asList(a)).equals(new HashSet<>(Arrays.asList(b)));
    }

    /** Подписи пакета */
    private Signature[] signersOf(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Returns null when no signing info is present, which makes hasSameSigner reject the
            // APK.
            return info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
        }
        return info.signatures;
    }

    /** Загрузить потоки с сервера */
    private void loadStreams() {
        status.setText("Загружаю...");
        speak("Начинаю обновление категорий");
        // Only a non-null, non-empty tree replaces the current one and the cache; on failure the
        // old tree stays and the status keeps reading "Загружаю...".
        fetcher.fetch(BASE_URL, root -> {
            if (root != null && !root.isEmpty()) {
                rootStructure = root;
                // The cache is written before the UI refresh, so the next start shows this tree
                // even if the activity closes first.
                CacheUtil.save(this, root);
                // runOnUiThread makes the UI update correct whichever thread the fetch callback
                // runs on.
                runOnUiThread(new DispatchRunnable(this, 0));
            }
        });
    }

    /** Callback после загрузки rootStructure */
    private void onStreamsLoaded() {
        // Old stack entries and modes point at nodes of the replaced tree, so navigation restarts
        // at the new root.
        backStack.clear();
        inFavoritesMode = false;
        inSearchMode = false;

        populateCategoriesSpinner(rootStructure);
        showFolder(rootStructure);
        status.setText("Обновлено");
        speak("Все категории обновлены успешно");
    }

    /** Заполнить Spinner категориями */
    private void populateCategoriesSpinner(Map<String, Object> root) {
        if (root == null) {
            categoriesSpinner.setVisibility(View.GONE);
            return;
        }

        List<String> categories = new ArrayList<>();
        for (String k : root.keySet()) {
            // "files" holds the root's stream list, not a category, so it is kept out of the
            // spinner.
            if ("files".equals(k)) continue;
            categories.add(k);
        }

        if (categories.isEmpty()) {
            categoriesSpinner.setVisibility(View.GONE);
            return;
        }

        // Spinner order follows the map's key iteration order, which depends on the map type the
        // fetcher or cache produced.
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, categories);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categoriesSpinner.setAdapter(spinnerAdapter);
        categoriesSpinner.setVisibility(View.VISIBLE);
    }

    /** Рендер папки в RecyclerView */
    private void showFolder(Map<String, Object> node) {
        // A null node, for example a missing root, leaves the current list and status untouched.
        if (node == null) return;

        currentItems.clear();

        // Подпапки
        for (Map.Entry<String, Object> e : node.entrySet()) {
            String name = e.getKey();
            // Subfolders are added before files; non-Map values under other keys are skipped, so
            // only Map values become folders.
            if (name.equals("files")) continue;

            Object value = e.getValue();
            if (value instanceof Map) {
                currentItems.add(new Entry(name, true, null, (Map<String, Object>) value));
            }
        }

        // Файлы
        Object filesObj = node.get("files");
        if (filesObj instanceof List) {
            for (Object o : (List<?>) filesObj) {
                // Each element of the list is cast to String, so the list must hold only URLs.
                String url = (String) o;
                // The title is the decoded last path segment; for example ".../Jazz%20FM.m3u"
                // becomes "Jazz%20FM.m3u", then "Jazz FM.m3u", then after dropping four characters
                // "Jazz FM".
                String title = Uri.decode(url.substring(url.lastIndexOf('/') + 1));
                // Checked case-insensitively; only ".m3u" is stripped, so ".pls" names keep their
                // extension.
                if (title.toLowerCase().endsWith(".m3u")) {
                    title = title.substring(0, title.length() - 4);
                }
                currentItems.add(new Entry(title, false, url, null));
            }
        }

        // Any earlier filter is dropped, so a new folder always shows in full even if the search
        // box still holds text.
        filteredItems.clear();
        filteredItems.addAll(currentItems);
        adapter.update(filteredItems);
        // Set after rendering, so it is the node a later folder tap pushes on backStack.
        currentNode = node;
        status.setText("Категория: " + getCurrentPathName());
    }

    // ═══════════════════════════════════════════════════════════
    // ВОСПРОИЗВЕДЕНИЕ
    // ═══════════════════════════════════════════════════════════

    /** Воспроизвести станцию */
    private void playUrl(String urlOrPls, Entry station) {
        // A null URL does nothing; station is only used for the status text and must be non-null.
        if (urlOrPls == null) return;

        Intent svc = new Intent(this, PlayerService.class);
        svc.setAction(PlayerService.ACTION_PLAY);
        svc.putExtra(PlayerService.EXTRA_URL, urlOrPls);
        // The player runs in PlayerService; this activity only sends it play, stop, toggle and
        // resume intents.
        startService(svc);

        status.setText("Играет: " + station.name);
    }

    /** Разрешить URL плейлиста и запустить */
    private void resolveAndPlay(Entry station) {
        // Runs on the worker thread started in onItemClick; playlist URLs with a .m3u or .pls
        // ending are resolved there, and if resolve returns null the playlist URL itself is
        // played.
        String resolved = station.url;
        if (resolved.toLowerCase().endsWith(".m3u") || resolved.toLowerCase().endsWith(".pls")) {
            String direct = m3uParser.resolve(resolved);
            if (direct != null) resolved = direct;
        }

        // The copy is effectively final so the lambda can capture it; playUrl is posted to the UI
        // thread because it changes the status view.
        String finalUrl = resolved;
        runOnUiThread(() -> playUrl(finalUrl, station));
    }

    /** Остановить воспроизведение */
    private void stopPlayback() {
        Intent svc = new Intent(this, PlayerService.class);
        svc.setAction(PlayerService.ACTION_STOP);
        startService(svc);
        status.setText("Стоп");
    }

    /** Остановить воспроизведение, TTS и закрыть приложение */
    private void exitApp() {
        // Stop is sent first so the service stops before the activities close.
        stopPlayback();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            // Setting tts to null turns later speak calls into no-ops and keeps onDestroy from
            // shutting the engine down a second time.
            tts = null;
        }
        // Closes this activity and all others below it in the same task.
        finishAffinity();
    }

    // ═══════════════════════════════════════════════════════════
    // ИЗБРАННОЕ
    // ═══════════════════════════════════════════════════════════

    /** Показать избранное */
    private void showFavorites() {
        // currentItems is not replaced, so the list shows favorites while currentItems still holds
        // the last folder.
        inFavoritesMode = true;
        inSearchMode = false;

        filteredItems.clear();
        for (Entry s : favorites) {
            // Folder entries are skipped, so only playable stations appear.
            if (!s.isFolder) filteredItems.add(s);
        }
        adapter.update(filteredItems);
        status.setText("Избранное");
    }

    /** Сохранить избранное в зашифрованный файл */
    private void saveFavoritesToFile() {
        try {
            // Gson writes the whole list as JSON; CryptoUtil encrypts the UTF-8 bytes and
            // MODE_PRIVATE overwrites any earlier file.
            String json = new Gson().toJson(favorites);
            byte[] enc = CryptoUtil.encrypt(this, json.getBytes("UTF-8"));
            FileOutputStream fos = openFileOutput("favorites.dat", MODE_PRIVATE);
            fos.write(enc);
            fos.close();
        } catch (Exception ignored) {}
    }

    /** Загрузить избранное из зашифрованного файла */
    private void loadFavoritesFromFile() {
        File f = new File(getFilesDir(), "favorites.dat");
        try {
            // A missing file leaves favorites empty and is not an error.
            if (!f.exists()) return;

            FileInputStream fis = openFileInput("favorites.dat");
            // The buffer is sized from the file length, so the whole file is decrypted as one
            // block.
            byte[] buffer = new byte[(int) f.length()];
            fis.read(buffer);
            fis.close();

            byte[] dec = CryptoUtil.decrypt(this, buffer);
            String json = new String(dec, "UTF-8");
            // Gson returns null for empty or "null" JSON, which leaves favorites empty.
            Entry[] arr = new Gson().fromJson(json, Entry[].class);

            favorites.clear();
            if (arr != null) {
                for (Entry s : arr) favorites.add(s);
            }
        } catch (Exception e) {
            // The unreadable file is kept aside, so that the next save does not overwrite it.
            f.renameTo(new File(getFilesDir(), "favorites.dat.bak"));
        }
    }

    /** Добавить текущую станцию в избранное */
    private void addCurrentToFav() {
        // Folders and entries without a URL cannot be favorites.
        if (currentEntry == null || currentEntry.url == null) return;

        boolean exists = false;
        for (Entry f : favorites) {
            // Duplicates are found by URL only, so the same stream under another name still counts
            // as present.
            if (f.url != null && f.url.equals(currentEntry.url)) {
                exists = true;
                break;
            }
        }

        String msg;
        if (!exists) {
            // The same Entry object as currentEntry is stored, not a copy.
            favorites.add(currentEntry);
            saveFavoritesToFile();
            msg = "Добавлено";
        } else {
            msg = "Уже в избранном";
        }
        speak(msg);
    }

    // ═══════════════════════════════════════════════════════════
    // ПОИСК
    // ═══════════════════════════════════════════════════════════

    /** Показать клавиатуру для поиска */
    private void showSearchKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard without forcing it, so the system may decline.
        imm.showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT);
    }

    /** Скрыть клавиатуру */
    private void hideKeyboard() {
        // With no focused view there is no window token to pass, and nothing happens.
        View v = getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /** Фильтровать список по тексту */
    private void filterStations(String q) {
        // An empty or null query restores the whole current folder.
        if (q == null || q.isEmpty()) {
            filteredItems.clear();
            filteredItems.addAll(currentItems);
        } else {
            filteredItems.clear();
            // Case-insensitive substring match on names; for example "fm" keeps "Jazz FM" and "FM
            // Hits" but drops "Rock".
            String qq = q.toLowerCase();
            for (Entry s : currentItems) {
                if (s.name.toLowerCase().contains(qq)) filteredItems.add(s);
            }
        }
        adapter.update(filteredItems);
    }

    /** Запустить глобальный рекурсивный поиск */
    private void runGlobalSearch() {
        hideKeyboard();
        // The query is trimmed and lowercased once, and each name is lowercased when compared.
        String q = searchBox.getText().toString().trim().toLowerCase();
        if (q.isEmpty()) return;
        if (rootStructure == null) return;

        List<Entry> results = new ArrayList<>();
        searchRecursive(rootStructure, results, q);

        // Setting this flag stops the text watcher from filtering, and Back now returns to the
        // root.
        inSearchMode = true;
        searchBox.setVisibility(View.GONE);

        filteredItems.clear();
        filteredItems.addAll(results);
        adapter.update(filteredItems);
        status.setText("Найдено: " + results.size());
    }

    /** Рекурсивный поиск по дереву */
    private void searchRecursive(Map<String, Object> node, List<Entry> results, String q) {
        // Walks the whole tree depth-first from the root, not only the current folder.
        if (node == null) return;

        // Папки
        for (Map.Entry<String, Object> e : node.entrySet()) {
            String name = e.getKey();
            Object value = e.getValue();
            if (name.equals("files")) continue;

            if (value instanceof Map) {
                // A matching folder is added and its contents are still searched, so for query
                // "jazz" both a "Jazz" folder and a "Jazz FM" station inside it appear.
                if (name.toLowerCase().contains(q)) {
                    results.add(new Entry(name, true, null, (Map<String, Object>) value));
                }
                searchRecursive((Map<String, Object>) value, results, q);
            }
        }

        // Станции
        Object filesObj = node.get("files");
        if (filesObj instanceof List) {
            for (Object o : (List<?>) filesObj) {
                String url = (String) o;
                // Unlike showFolder, the ".m3u" ending stays in these titles, so it is part of the
                // matched and displayed name.
                String title = Uri.decode(url.substring(url.lastIndexOf('/') + 1));
                if (title.toLowerCase().contains(q)) {
                    results.add(new Entry(title, false, url, null));
                }
            }
        }
    }

    // ═══════════════════════════════════════════════════════════
    // НАВИГАЦИЯ ПО СТАНЦИЯМ
    // ═══════════════════════════════════════════════════════════

    /** Следующая станция */
    private void nextStation() {
        // Wraps at the end; for example with 3 items, index 2 goes to 3 and wraps to 0.
        if (filteredItems.isEmpty()) return;
        currentIndex++;
        if (currentIndex >= filteredItems.size()) currentIndex = 0;
        Entry next = filteredItems.get(currentIndex);
        currentEntry = next;
        // Goes through onItemClick, so landing on a folder opens it instead of playing.
        onItemClick(next);
        speak(currentEntry.name);
    }

    /**
     * Not updated by taps on the list, so it counts only next and previous presses; it starts at
     * 0, so the first next selects index 1.
     */
    private int currentIndex = 0;

    /** Предыдущая станция */
    private void previousStation() {
        if (filteredItems.isEmpty()) return;
        currentIndex--;
        // Wraps at the start; for example from index 0 it goes to -1 and then to the last item,
        // size minus 1.
        if (currentIndex < 0) currentIndex = filteredItems.size() - 1;
        Entry prev = filteredItems.get(currentIndex);
        currentEntry = prev;
        onItemClick(prev);
        speak(currentEntry.name);
    }

    /** Получить путь текущей папки */
    private String getCurrentPathName() {
        // Only tells root from not-root; it does not build the real path.
        return backStack.isEmpty() ? "Корень" : "Категория";
    }

    /** Синтез речи */
    private void speak(String msg) {
        // QUEUE_FLUSH drops any utterance still speaking, so only the latest message is heard.
        if (tts != null) tts.speak(msg, TextToSpeech.QUEUE_FLUSH, null, "id1");
    }

    // ═══════════════════════════════════════════════════════════
    // StationAdapter.Callback
    // ═══════════════════════════════════════════════════════════

    @Override
    public void onItemClick(Entry station) {
        // The keyboard is hidden before the null check, so even a null tap closes it.
        hideKeyboard();
        if (station == null) return;

        if (station.isFolder) {
            if (inSearchMode) inSearchMode = false;
            // Entering a folder from search results leaves search mode, and the pushed node is the
            // one shown before the search.
            backStack.push(currentNode);
            showFolder(station.node);
            return;
        }

        currentEntry = station;
        speak(station.name);
        // Resolving and starting playback run on a new thread for each tap; the name is spoken
        // right away.
        new Thread(() -> resolveAndPlay(station)).start();
    }

    @Override
    public void onItemLongClick(Entry station) {
        // A long tap toggles a station in favorites; folders and entries without a URL are
        // ignored.
        if (station == null || station.url == null || station.isFolder) return;

        boolean exists = false;
        for (Entry f : favorites) {
            if (f.url != null && f.url.equals(station.url)) {
                exists = true;
                break;
            }
        }

        String msg;
        if (!exists) {
            favorites.add(station);
            msg = "Добавлено";
        } else {
            // A match by URL removes every favorite with that URL, not only the tapped object.
            favorites.removeIf(new DispatchPredicate(station, 0));
            msg = "Удалено";
        }
        speak(msg);
        // The file is rewritten after both adding and removing.
        saveFavoritesToFile();
    }

    // ═══════════════════════════════════════════════════════════
    // РАЗРЕШЕНИЯ
    // ═══════════════════════════════════════════════════════════

    private void requestPermissionsIfNeeded() {
        // Runtime permission prompts exist only from Android 6.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

        List<String> perms = new ArrayList<>();

        perms.add(Manifest.permission.READ_PHONE_STATE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // These two permissions exist only from Android 13, so they are requested only there.
            perms.add(Manifest.permission.POST_NOTIFICATIONS);
            perms.add(Manifest.permission.READ_MEDIA_AUDIO);
        }

        if (!perms.isEmpty()) {
            ActivityCompat.requestPermissions(this, perms.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode != PERMISSION_REQUEST_CODE) return;

        // One toast for the first denial; no feature is switched off here.
        for (int r : grantResults) {
            if (r != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Требуются разрешения", Toast.LENGTH_LONG).show();
                return;
            }
        }
    }

    // ═══════════════════════════════════════════════════════════
    // ОБРАБОТЧИКИ (DispatchClickListener, DispatchRunnable, DispatchPredicate)
    // ═══════════════════════════════════════════════════════════

    static void onFavoritesClicked(MainActivity a, View v) {
        // Static helpers take the activity as an argument so the Dispatch listener, runnable and
        // predicate objects can reach its private members.
        a.showFavorites();
    }

    static void onAddFavoriteClicked(MainActivity a, View v) {
        a.addCurrentToFav();
    }

    static void onStopClicked(MainActivity a, View v) {
        a.stopPlayback();
    }

    /**
     * Setting empty text also fires the text watcher, which refilters the folder when not in
     * search mode.
     */
    static void onSearchClearClicked(MainActivity a, View v) {
        a.hideKeyboard();
        a.searchBox.setText("");
        if (!a.inSearchMode) a.filterStations("");
    }

    static void onExitClicked(MainActivity a, View v) {
        a.exitApp();
    }

    static void onHomeClicked(MainActivity a, View v) {
        // Same reset as key 5: both modes off and the stack cleared, so the next Back leaves the
        // activity.
        if (a.rootStructure != null) {
            a.inFavoritesMode = false;
            a.inSearchMode = false;
            a.backStack.clear();
            a.showFolder(a.rootStructure);
            a.speak("Главное меню");
        }
    }

    static void onPreviousClicked(MainActivity a, View v) {
        a.previousStation();
    }

    static void onNextClicked(MainActivity a, View v) {
        a.nextStation();
    }

    static void onRemoveFavoriteClicked(MainActivity a, View v) {
        if (a.currentEntry != null && a.currentEntry.url != null) {
            // The predicate is built from the activity itself; the result reports whether at least
            // one favorite was removed.
            boolean removed = a.favorites.removeIf(new DispatchPredicate(a, 2));
            if (removed) {
                a.saveFavoritesToFile();
                a.speak("Станция удалена из избранного");
                Toast.makeText(a, "Удалено из избранного", Toast.LENGTH_SHORT).show();
                // The visible list is rebuilt only while favorites are shown; in other views it is
                // left alone.
                if (a.inFavoritesMode) {
                    a.filteredItems.clear();
                    for (Entry s : a.favorites) if (!s.isFolder) a.filteredItems.add(s);
                    a.adapter.update(a.filteredItems);
                }
            } else {
                a.speak("Станция не найдена в избранном");
                Toast.makeText(a, "Станция не найдена в избранном", Toast.LENGTH_SHORT).show();
            }
        } else {
            a.speak("Не выбрана станция");
            Toast.makeText(a, "Выберите станцию для удаления", Toast.LENGTH_SHORT).show();
        }
    }

    static void onSearchToggleClicked(MainActivity a, View v) {
        // The first press opens the search box, and a press while it is visible runs the global
        // search.
        if (a.searchBox.getVisibility() != View.VISIBLE) {
            a.searchBox.setVisibility(View.VISIBLE);
            a.btnClear.setVisibility(View.VISIBLE);
            a.searchBox.requestFocus();
            // Posting lets the focus request take effect before the keyboard is asked for.
            a.searchBox.post(new DispatchRunnable(a, 3));
            a.speak("Поиск");
        } else {
            a.runGlobalSearch();
        }
    }

    static void onRefreshClicked(MainActivity a, View v) {
        // Reloading would reset these views, so the user is told to press Back first.
        if (a.inFavoritesMode || a.inSearchMode) {
            Toast.makeText(a, "Нажмите Назад для выхода", Toast.LENGTH_SHORT).show();
            return;
        }
        a.loadStreams();
    }

    static void onStreamsLoaded(MainActivity a) {
        a.onStreamsLoaded();
    }

    static void downloadAndInstall(MainActivity a) {
        a.downloadAndInstall();
    }

    static void requestInstallPermission(MainActivity a) {
        a.ensureInstallPermissionAndInstall();
    }

    static void showSearchKeyboard(MainActivity a) {
        a.showSearchKeyboard();
    }

    static void checkVersionOnline(MainActivity a) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(VERSION_URL).openConnection();
            // 5000 ms limits only connecting; reading uses the default timeout.
            conn.setConnectTimeout(5000);
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            // Only the first line is read; surrounding spaces are removed before comparing.
            String online = br.readLine().trim();
            br.close();

            if (online != null && !online.equals(LOCAL_VERSION)) {
                // Posted to the UI thread because the check runs on a worker thread and
                // notifyUpdateAvailable changes views.
                a.runOnUiThread(() -> a.notifyUpdateAvailable(online));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static boolean isSameUrlAsLongClick(Entry station, Entry f) {
        // Matches by URL; a favorite with a null URL never matches.
        return f.url != null && f.url.equals(station.url);
    }

    static boolean isSameStation(Entry current, Entry e) {
        // Same URL test, with the reference entry given first.
        return e.url != null && e.url.equals(current.url);
    }

    static boolean isCurrentEntry(MainActivity a, Entry e) {
        // Compares against the activity's current entry at the moment of the test.
        return e.url != null && e.url.equals(a.currentEntry.url);
    }
}
