/*
 * Shows a swipeable list of saved items that are read from the "favorites" preferences, where each
 * item is stored as JSON under its room key, with memo text joined in from the "memos"
 * preferences. loadFavorites refills the shared favorites list that the adapter renders. It runs
 * when the view is built and whenever a local "update.favorites" broadcast arrives, and
 * saveFavorites writes the list back and sends that broadcast. Swiping left offers edit, which
 * launches MemoActivity and merges its result into the matching row, and delete, which removes the
 * row and its preference key. The menu exports the list as JSON to a document the user picks, or
 * imports such a file and saves it.
 */
package app.belrario.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;

import androidx.activity.result.contract.ActivityResultContracts;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.model2.MessageDraft;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import kr.co.priralix.belrario.LandUtil;
import kr.co.priralix.belrario.MemoActivity;
import kr.co.priralix.belrario.R;

public class FavoritesFragment extends BaseFragment {

    /**
     * Registered in onCreateView and unregistered in onDestroyView, so it reloads only while the
     * view exists. saveFavorites sends the broadcast it listens for, so an import is reloaded from
     * preferences here, with each category rebuilt from the stored memos.
     */
    private final BroadcastReceiver favoritesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts on this filter without an "ACTION" extra, or with any other value, are
            // ignored.
            String action = intent.getStringExtra("ACTION");

            if (action == null) {
                return;
            }

            switch (action) {
                case "update.favorites":
                    loadFavorites();
                    // Only hides the empty view; it is shown again only on the delete path when
                    // the last row goes.
                    if (favorites.isEmpty() == false) {
                        emptyView.setVisibility(View.GONE);
                    }
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    /**
     * 선택한 필지의 메모 변경 결과를 받습니다.
     */
    private final ActivityResultLauncher<Intent> memoLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onMemoResult(result));

    /**
     * 문서 생성 후 즐겨찾기가 저장된 결과를 받습니다.
     */
    private final ActivityResultLauncher<Intent> exportLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onExportResult(result));

    /**
     * 파일 열기에서 결과를 받습니다.
     */
    private final ActivityResultLauncher<Intent> importLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onImportResult(result));

    /**
     * Shared by the adapter, the loader, the import and the swipe handlers. loadFavorites and the
     * import clear and refill this same instance instead of replacing it, because the adapter was
     * built over it and would keep showing a replaced list.
     */
    private ArrayList<MessageDraft> favorites;
    private ArrayAdapter<MessageDraft> adapter;
    private SwipeMenuListView listView;
    private View emptyView;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // If the host does not implement MapNavigator, the cast failure is swallowed and
            // navigator is not assigned here.
            navigator = (MapNavigator) context;
        } catch (ClassCastException ex) {
            // ignore
        }
    }

    @Nullable
    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        menuRes = R.menu.favorites;
        menuGroupId = R.id.main_favorites_menu_group;
        title = getString(R.string.title_favorites);

        View rootView = inflater.inflate(R.layout.favorites, container, false);
        listView = rootView.findViewById(R.id.favorites_list);
        emptyView = rootView.findViewById(R.id.favorites_empty);
        // Must exist before setupList, which loads into it and hands it to the adapter.
        favorites = new ArrayList<>();

        setupList(rootView);

        LocalBroadcastManager.getInstance(activity).registerReceiver(favoritesReceiver, new IntentFilter("ACTION.PUBLIC"));

        return rootView;
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(favoritesReceiver);
        super.onDestroyView();
    }

    @Override
    protected boolean onMenuItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Returns true only for the export and import items; any other item is reported as not
        // handled.
        if (itemId == R.id.menu_export_favorites) {
            launchExportPicker();
            return true;
        } else if (itemId == R.id.menu_import_favorites) {
            launchImportPicker();
            return true;
        } else {
            return false;
        }
    }

    private void setupList(View rootView) {
        loadFavorites();
        if (favorites.isEmpty() == false) {
            emptyView.setVisibility(View.GONE);
        }

        // super.getView inflates or reuses favorites_list_item and fills R.id.title from the
        // item's toString. The override then sets title, body and the category line directly from
        // the item.
        adapter = new ArrayAdapter<MessageDraft>(activity, R.layout.favorites_list_item, R.id.title, favorites) {
            @NonNull
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View rootView = super.getView(position, convertView, parent);
                TextView title = rootView.findViewById(R.id.title);
                TextView memo = rootView.findViewById(R.id.favorite_body);
                // The view held in memo shows body, and the one held in category shows the
                // memo-derived category text.
                TextView category = rootView.findViewById(R.id.favorite_memo);

                MessageDraft lot = favorites.get(position);
                title.setText(lot.title);
                memo.setText(lot.body);

                // A null or empty category hides the line so that rows without a memo show no
                // blank line. Otherwise any newline still present becomes "·" to keep one line,
                // e.g. "a\nb" shows as "a·b".
                if (lot.category == null || lot.category.isEmpty()) {
                    category.setText("");
                    category.setVisibility(View.GONE);
                } else {
                    category.setText(lot.category.replace("\n", "·"));
                    category.setVisibility(View.VISIBLE);
                }

                return rootView;
            }
        };

        listView.setAdapter(adapter);
        listView.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);
        // Swiping left reveals the two buttons built by createSwipeMenu; the menu-state and swipe
        // listeners below do nothing.
        listView.setMenuCreator((menu) -> createSwipeMenu(menu));
        listView.setOnMenuItemClickListener((position, menu, index) -> onSwipeMenuItemSelected(position, menu, index));
        listView.setOnMenuStateChangeListener(new SwipeMenuListView.OnMenuStateChangeListener() {
            @Override
            public void onMenuOpen(int position) {
            }

            @Override
            public void onMenuClose(int position) {
            }
        });
        listView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

            @Override
            public void onSwipeStart(int position) {
            }

            @Override
            public void onSwipeEnd(int position) {
            }
        });
        listView.setOnItemClickListener((parent, view, position, id) -> openFavorite(parent, view, position, id));
    }

    /**
     * Button order fixes the index that onSwipeMenuItemSelected sees: edit is 0 and delete is 1.
     * Each width is 64dp converted to pixels, e.g. 128px at density 2.0.
     */
    private void createSwipeMenu(SwipeMenu menu) {
        SwipeMenuItem editItem = new SwipeMenuItem(activity);
        editItem.setBackground(new ColorDrawable(Color.rgb(30, 144, 255)));
        editItem.setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources().getDisplayMetrics()));
        editItem.setIcon(R.drawable.ic_edit_white);

        SwipeMenuItem deleteItem = new SwipeMenuItem(activity);
        deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
        deleteItem.setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources().getDisplayMetrics()));
        deleteItem.setIcon(R.drawable.ic_trash);

        menu.addMenuItem(editItem);
        menu.addMenuItem(deleteItem);
    }

    /**
     * Index 0 opens MemoActivity for the row's room, and its result arrives in onMemoResult. Index
     * 1 deletes the row. Any other index does nothing, and true is returned in every case.
     */
    private boolean onSwipeMenuItemSelected(int position, SwipeMenu menu, int index) {
        if (index == 0) {
            // edit
            adapter.notifyDataSetChanged();
            MessageDraft temp = favorites.get(position);
            Intent intent = new Intent(activity, MemoActivity.class);
            intent.putExtra("PNU", temp.room);
            intent.putExtra("TITLE", temp.title);
            memoLauncher.launch(intent);
        } else if (index == 1) {
            // delete
            MessageDraft temp = favorites.get(position);
            // The row is removed by position, and its preference key is removed by the item's
            // room. The "memos" entry for that room is left as it is.
            favorites.remove(position);

            // update list
            adapter.notifyDataSetChanged();
            if (favorites.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            }

            SharedPreferences pref = activity.getSharedPreferences("favorites", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();

            editor.remove(temp.room);
            // apply writes in the background, so the removal is not yet on disk when this returns.
            editor.apply();
        }

        return true;
    }

    private void openFavorite(AdapterView<?> parent, View view, int position, long id) {
        // Hands the tapped item's room to the navigator's openLandDetail, with this fragment as
        // the caller.
        MessageDraft lot = favorites.get(position);
        navigator.openLandDetail(this, lot.room);
    }

    private void onMemoResult(final ActivityResult result) {
        // Acts only on result code 1 with both "PNU" and "MEMO" present. It updates the first item
        // whose room equals the returned id, turning newlines into "·", and stops there. Only the
        // in-memory item changes; this class itself never writes the "memos" preferences.
        if (result.getResultCode() == 1) {
            Intent data = result.getData();
            if (data != null && data.hasExtra("PNU") && data.hasExtra("MEMO")) {
                String id = data.getExtras().getString("PNU");
                String memo = data.getExtras().getString("MEMO");

                for (MessageDraft lot : favorites) {
                    if (lot.room.equals(id)) {
                        lot.category = encodeMemo(memo);
                        adapter.notifyDataSetChanged();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Exports the in-memory list, not the stored preferences, as pretty-printed JSON to the
     * document chosen in launchExportPicker. A write failure shows a short toast instead of the
     * success dialog.
     */
    private void onExportResult(final ActivityResult result) {
        if (result.getResultCode() != Activity.RESULT_OK) {
            return;
        }

        Intent data = result.getData();
        Uri uri = data.getData();

        try {
            Gson gson = new GsonBuilder()
                    .setPrettyPrinting()
                    .create();
            String json = gson.toJson(favorites);

            // try-with-resources closes the stream even when the write fails.
            try (OutputStream stream = activity.getContentResolver().openOutputStream(uri)) {
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                stream.write(json.getBytes());
                LandUtil.showAlertDialog(activity, "성공", "파일이 저장되었습니다.");
            }
        } catch (IOException err) {
            Toast.makeText(activity, "즐겨찾기 백업에 실패했습니다.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Any result other than OK, or one without data or a Uri, is ignored without a message.
     */
    private void onImportResult(final ActivityResult result) {
        if (result.getResultCode() != Activity.RESULT_OK) {
            return;
        }

        Intent data = result.getData();
        if (data == null) {
            return;
        }

        Uri uri = data.getData();
        if (uri == null) {
            return;
        }

        try {
            StringBuilder builder = new StringBuilder();

            try (InputStream inputStream = activity.getContentResolver().openInputStream(uri)) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                // readLine drops the line breaks; JSON needs none between tokens and allows no raw
                // newline inside strings.
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
            }

            Gson gson = new Gson();
            // Text that is malformed, or that is not an array of objects, throws
            // JsonParseException, which is caught below together with read errors.
            MessageDraft[] items = gson.fromJson(builder.toString(), MessageDraft[].class);
            // An empty file parses to null and restores nothing.
            if (items == null)
                throw new IOException("empty file");

            // The list is replaced only after a successful parse, so a failed import leaves the
            // current rows intact.
            favorites.clear();
            favorites.addAll(Arrays.asList(items));
            adapter.notifyDataSetChanged();

            // Writes each imported item under its room and sends the broadcast, so the receiver
            // reloads the list from preferences.
            saveFavorites();
            LandUtil.showAlertDialog(activity, "성공", "즐겨찾기가 복원되었습니다.");
        } catch (IOException | JsonParseException err) {
            Toast.makeText(activity, "즐겨찾기 복원에 실패했습니다.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 즐겨찾기 백업 파일을 생성합니다.
     */
    private void launchExportPicker() {
        // ACTION_CREATE_DOCUMENT lets the user choose where to save, with favorites.json as the
        // suggested name. The chosen Uri comes back in onExportResult.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/json");
        intent.putExtra(Intent.EXTRA_TITLE, "favorites.json");
        exportLauncher.launch(intent);
    }

    /**
     * 즐겨찾기 백업 파일을 가져옵니다.
     */
    private void launchImportPicker() {
        // CATEGORY_OPENABLE limits the choices to documents that openInputStream can read. The
        // result goes to onImportResult.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/json");
        importLauncher.launch(intent);
    }

    /**
     * Keeps null as null so that rows without a memo hide their memo line. Otherwise lines are
     * joined with "·", e.g. "first\nsecond" becomes "first·second".
     */
    private String encodeMemo(String origin) {
        if (origin == null) {
            return null;
        }

        return origin.replace("\n", "·");
    }

    /**
     * Parses into a temporary list and swaps the contents only at the end. A Gson failure
     * therefore throws before favorites changes. Row order follows the map from getAll, which has
     * no defined order.
     */
    private void loadFavorites() {
        SharedPreferences pref = activity.getSharedPreferences("favorites", Context.MODE_PRIVATE);

        ArrayList<MessageDraft> temp = new ArrayList<>();
        Gson gson = new GsonBuilder()
                .create();
        SharedPreferences memos = activity.getSharedPreferences("memos", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : pref.getAll().entrySet()) {
            // Entries with a null or empty key are skipped.
            if (entry.getKey() == null || entry.getKey().isEmpty()) {
                continue;
            }
            MessageDraft item = gson.fromJson((String) entry.getValue(), MessageDraft.class);
            // The memo is looked up by the item's own room field, not by the preference key it was
            // stored under.
            String memo = memos.getString(item.room, null);
            item.category = encodeMemo(memo);
            temp.add(item);
        }

        favorites.clear();
        favorites.addAll(temp);
    }

    /**
     * Only adds or overwrites keys, so entries already stored under other rooms remain and come
     * back on the next load.
     */
    private void saveFavorites() {
        SharedPreferences pref = activity.getSharedPreferences("favorites", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        for (MessageDraft lot : favorites) {
            Gson gson = new GsonBuilder()
                    .create();
            String json = gson.toJson(lot, MessageDraft.class);
            editor.putString(lot.room, json);
        }

        editor.apply();

        // Sends the same broadcast that favoritesReceiver listens for, so this fragment and any
        // other registered receivers reload.
        Intent intent = new Intent("ACTION.PUBLIC");
        intent.putExtra("ACTION", "update.favorites");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }
}
