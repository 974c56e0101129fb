/*
 * Lets the user narrow down a region with up to four linked NumberPicker wheels, then enter a main
 * and a sub lot number and search for parcels. Region lists come from a JSON service. Level 0 is
 * requested when the views are set up, and each loaded level requests the children of its selected
 * entry, so one response cascades down the wheels. The pickers, options and pendingIndex arrays
 * are indexed by level and kept in step, and refreshPicker copies options[i] into pickers[i]. The
 * done menu item takes the code of the deepest selected region and, if that code has at least 8
 * characters, sends a search whose records fill the result list. Tapping a result asks the
 * MapNavigator to open that parcel.
 */
package app.belrario.ui;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.shawnlin.numberpicker.NumberPicker;

import java.util.ArrayList;
import java.util.Objects;

import kr.co.priralix.belrario.R;
import kr.co.priralix.belrario.SecretConstants;

import model.LandSearchItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 지역과 지번으로 토지를 검색하고 결과를 표시하는 Fragment.
 * 결과를 선택하면 해당 필지를 표시하도록 요청한다.
 */
public class LandSearchFragment extends BaseFragment implements NumberPicker.OnValueChangeListener {
    /**
     * TAG is the request tag of requestSearch; requestLevel tags its requests TAG + ".region".
     */
    private static final String TAG = "LandSearchFragment";

    /**
     * 토지 구역 코드.
     */
    private static class Region {
        /**
         * The code goes into the code query parameter of region and search requests, and the name
         * is the wheel label. Both are null in the blank placeholder Region.
         */
        String code;
        String name;
    }

    /**
     * 지역 선택 필터 선택지.
     */
    private static class OptionList extends ArrayList<Region> {
    }

    /**
     * Backed by items through the adapter, so a list position is also an index into items.
     */
    private ListView resultList;
    private View rootView;
    private RequestQueue requestQueue;
    private EditText bonbunInput;
    private EditText bubunInput;
    private ArrayList<LandSearchItem> items;
    private ArrayAdapter<LandSearchItem> adapter;
    /**
     * Slot i belongs to hierarchy level i, from the top level (0) to the deepest level (3).
     */
    private final NumberPicker[] pickers = new NumberPicker[4];   // 최대 4단계 지역
    private final OptionList[] options = new OptionList[4];       // 각 단계별 지역
    /**
     * When an entry is non-negative, refreshPicker selects that position once and then sets the
     * entry to -1; otherwise it selects 0. Java starts every entry at 0, so the first refresh of
     * each level selects position 0 and leaves -1.
     */
    private final int[] pendingIndex = new int[4];
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement MapNavigator is accepted without error, and navigator
            // is left as it was.
            navigator = (MapNavigator) context;
        } catch (ClassCastException ignored) {
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // BaseFragment's inflateMenu and prepareMenu read these fields when the menu provider
        // registered in onViewCreated runs, which happens after this method.
        menuRes = R.menu.land_search;
        menuGroupId = R.id.menu_group_land_search;
        title = getString(R.string.title_land_search);

        rootView = inflater.inflate(R.layout.fragment_land_search, container, false);
        bonbunInput = rootView.findViewById(R.id.bonbun);
        bubunInput = rootView.findViewById(R.id.bubun);
        resultList = rootView.findViewById(R.id.result_list);

        // Each view gets its own queue, and onDestroyView stops it.
        requestQueue = Volley.newRequestQueue(activity);
        // Hidden until requestSearch shows it for a running search.
        rootView.findViewById(R.id.loading_indicator).setVisibility(View.GONE);

        setupViews();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Stops the queue's dispatchers so that queued requests are no longer sent once the views
        // they update are gone.
        requestQueue.stop();
        super.onDestroyView();
    }

    /**
     * UI 요소를 할당한다.
     */
    private void setupViews() {

        // 결과 데이터
        items = new ArrayList<>();

        // 지역 선택 스피너
        setupPicker(0, R.id.spinner0);
        setupPicker(1, R.id.spinner1);
        setupPicker(2, R.id.spinner2);
        setupPicker(3, R.id.spinner3);
        // These lists must exist before requestLevel(0) below, because its response handler and
        // onValueChange clear and fill them.
        options[0] = new OptionList();
        options[1] = new OptionList();
        options[2] = new OptionList();
        options[3] = new OptionList();

        // 검색 결과 어댑터
        adapter = new ArrayAdapter<LandSearchItem>(
                activity,
                android.R.layout.simple_list_item_2,
                android.R.id.text1,
                items) {

            @NonNull
            @Override
            public View getView(int position, View view, @NonNull ViewGroup parent) {
                // A recycled row is reused, and a row layout is inflated only when there is none
                // to reuse.
                if (view == null)
                    view = LayoutInflater.from(getContext()).inflate(
                            android.R.layout.simple_list_item_2,
                            parent,
                            false);

                LandSearchItem item = getItem(position);
                if (item != null) {
                    TextView text1 = view.findViewById(android.R.id.text1);
                    TextView text2 = view.findViewById(android.R.id.text2);
                    // The first line shows the lot number and the second line the full address.
                    text1.setText(item.jibun);
                    text2.setText(item.address);
                }

                return view;
            }
        };

        resultList.setAdapter(adapter);
        resultList.setOnItemClickListener((parent, view, position, id) -> onItemClick(parent, view, position, id));

        // 최상위 지역 정보 조회
        requestLevel(0, null);
    }

    /**
     * 지역 선택기를 설정한다.
     *
     * @param index  스피너 인덱스. 0부터 3까지.
     * @param viewID NumberPicker 뷰 ID.
     */
    private void setupPicker(int index, int viewID) {

        NumberPicker picker = rootView.findViewById(viewID);
        // The tag holds the level index, which onValueChange reads to find which level moved and
        // which levels lie below it.
        picker.setTag(index);
        picker.setOnValueChangedListener(this);
        picker.setSelectedTextColorResource(R.color.number_picker_select_text);
        picker.setSelectedTextSize(R.dimen.number_picker_select_text);
        picker.setTextColorResource(R.color.number_picker_text);
        picker.setTextSize(R.dimen.number_picker_text);
        picker.setTypeface(R.string.empty_list, Typeface.NORMAL);
        picker.setDividerColorResource(R.color.divider);
        picker.setFadingEdgeEnabled(true);
        picker.setFadingEdgeStrength(0.25f);
        picker.setWheelItemCount(5);
        picker.setMinValue(0);
        picker.setMaxValue(0);
        // Starts with a single "-" entry at value 0 until region data arrives.
        picker.setDisplayedValues(new String[]{"-"});
        picker.setValue(0);
        picker.setWrapSelectorWheel(true);

        pickers[index] = picker;
    }

    /**
     * 지역 선택 스피너를 갱신한다.
     *
     * @param index 최상위 지역을 0부터 카운트.
     */
    private void refreshPicker(int index) {
        try {
            NumberPicker picker = pickers[index];
            // Builds the labels from options[index]. For example, 3 regions give labels 0..2 and a
            // maximum value of 2.
            int n = options[index].size();
            String[] dv = new String[n]; // 항목 데이터 replace
            for (int i = 0; i < n; i++) {
                dv[i] = options[index].get(i).name;
                // An unnamed region, such as the blank placeholder, shows as "-".
                if (dv[i] == null || dv[i].length() == 0) {
                    dv[i] = "-";
                }
            }

            // Clears the old labels first so the previous array is not paired with the new range
            // while the minimum and maximum change.
            picker.setDisplayedValues(null);
            picker.setMinValue(0);
            picker.setMaxValue(n > 0 ? n - 1 : 0);
            picker.setWrapSelectorWheel(true);
            picker.setDisplayedValues(dv);

            // Chooses the selection that onLevelLoaded later reads to request the next level.
            if (pendingIndex[index] < 0)
                picker.setValue(0);
            else {
                picker.setValue(pendingIndex[index]);
                pendingIndex[index] = -1;
            }
        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getLocalizedMessage()));
        }
    }

    /**
     * 지역 선택 데이터를 요청한다.
     *
     * @param index 요청할 지역 단계 인덱스.
     * @param code  지정하면 하위 지역 데이터를 요청한다.
     *              null이면 1단계 지역을 요청한다.
     */
    private void requestLevel(int index, String code) {
        if (requestQueue == null)
            return;

        // Region requests have a tag of their own, so cancelling them leaves a running search alone.
        String tag = TAG + ".region";
        // Every level shares this tag, so starting any region request cancels a pending one at any
        // level, and a slow answer to an earlier choice cannot overwrite a newer one. Searches use
        // a different tag and are not affected.
        requestQueue.cancelAll(tag);
        String url;
        // A null or empty code asks for the top-level list; otherwise it asks for the children of
        // that code.
        if (code != null && code.length() != 0)
            url = String.format("%s?code=%s", SecretConstants.regionUrl, code);
        else
            url = String.format("%s", SecretConstants.regionUrl);

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                response -> onLevelLoaded(index, response),
                error -> onLevelError(error));
        request.setTag(tag);
        requestQueue.add(request);
    }

    /**
     * 지역 선택 데이터가 로드되면 NumberPicker 요소를 구성한다.
     *
     * @param response 지역 선택 데이터.
     * @param index    로드한 지역 단계 인덱스.
     */
    private void onLevelLoaded(int index, JSONObject response) {
        try {
            // On a server-side error the level's options and wheel stay unchanged.
            if (response.has("hasError")
                    && response.getBoolean("hasError")) {
                return;
            }

            // The old list is replaced, not merged.
            options[index].clear();
            JSONArray records = response.getJSONArray("records");

            if (records.length() > 0) {
                for (int i = 0; i < records.length(); i++) {
                    JSONObject record = records.getJSONObject(i);
                    Region option = new Region();
                    option.code = record.getString("code");
                    option.name = record.getString("name");
                    options[index].add(option);
                }

                // 현재 단계 아이템을 갱신한다.
                refreshPicker(index);

                // 하위 지역 데이터를 요청한다.
                if (index + 1 < 4) {
                    // Reads the selection that refreshPicker has just applied (0 or the pending
                    // index), so the child request matches what the wheel shows.
                    int selected = pickers[index].getValue();
                    if (selected >= 0 && selected < options[index].size()) {
                        Region option = options[index].get(selected);
                        // The next response repeats this step. A level 0 response leads to
                        // requests for levels 1, 2 and 3, and the chain stops after level 3
                        // because index + 1 is then 4.
                        requestLevel(index + 1, option.code);
                    }
                }
            } else {
                // The blank Region has null code and name. refreshPicker shows it as "-" and
                // submitSearch skips it.
                if (index < 4) {
                    options[index].add(new Region());
                }

                // With no records the level shows a single "-" entry. No child request follows, so
                // the lower levels keep whatever they already had.
                refreshPicker(index);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 지역 선택 데이터 처리 도중 예외가 발생하면 처리한다.
     *
     * @param error 요청 오류 정보.
     */
    private void onLevelError(VolleyError error) {
        // Once the fragment is detached getActivity() returns null, and no toast is shown.
        Context context = getActivity();
        if (context != null)
            Toast.makeText(context,
                    context.getString(R.string.error_message_search_failed),
                    Toast.LENGTH_LONG)
                    .show();
    }

    /**
     * 검색 결과를 처리한다.
     *<br /><br />
     * 검색 결과는 어댑터를 갱신한다..
     *
     * @param response 서버 응답.
     */
    private void onSearchLoaded(JSONObject response) {
        try {
            // A response without "hasError" counts as success.
            if (!response.has("hasError")
                    || !response.getBoolean("hasError")) {
                JSONArray records = response.getJSONArray("records");
                // The adapter wraps this same list, so clearing it in place and calling
                // notifyDataSetChanged is enough to update the view.
                items.clear();
                for (int i = 0; i < records.length(); i++) {
                    JSONObject record = records.getJSONObject(i);
                    LandSearchItem item = new LandSearchItem();
                    // The fields are read from "jibun", "addr" and "pnu"; a missing field throws
                    // and ends the loop.
                    item.jibun = record.getString("jibun");
                    item.address = record.getString("addr");
                    item.pnu = record.getString("pnu");
                    items.add(item);
                }

                // 리스트 반영
                adapter.notifyDataSetChanged();
            } else {
                Log.e("Search error = %@",
                        response.has("message") ? response.getString("message") : getString(R.string.error_message_default));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // The indicator is hidden after success, after a server-reported error and after a
            // parse failure.
            rootView.findViewById(R.id.loading_indicator).setVisibility(View.GONE);
        }
    }

    /**
     * 검색 조건을 입력 완료한다.
     * <p>
     * 지역 코드가 8자리 이상일 때만 검색을 요청한다.
     */
    void submitSearch() {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(bonbunInput.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(bubunInput.getWindowToken(), 0);
            }

            // 가장 하위 단계부터 선택된 지역의 코드를 찾는다.
            String code = "";
            // Walks from the deepest level upward, and the first level whose selected Region has a
            // code wins. Placeholders have a null code and are skipped, so with levels 0-2 chosen
            // and level 3 blank, the level 2 code is used.
            for (int i = 3; i >= 0; i--) {
                int selected = pickers[i].getValue();
                if (selected >= 0 && options[i].size() > selected) {
                    Region option = options[i].get(selected);
                    if (option != null && option.code != null) {
                        code += option.code;
                        break;
                    }
                }
            }

            String bonbun = bonbunInput.getText().toString();
            String bubun = bubunInput.getText().toString();
            Log.d(TAG, String.format("Search code = %s, length(%d)", code, code.length()));

            // A code shorter than 8 characters sends nothing and shows no message.
            if (code.length() >= 8)
                requestSearch(code, bonbun, bubun);
        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getLocalizedMessage()));
        }
    }

    /**
     * 검색을 요청한다.
     *
     * @param code   지역 코드.
     * @param bonbun 본번.
     * @param bubun  부번.
     */
    void requestSearch(String code, String bonbun, String bubun) {
        // Shown before the request is made; onSearchLoaded or onSearchError hides it again.
        rootView.findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);

        if (requestQueue == null)
            return;

        String tag = TAG;
        // Cancels only an earlier search, because region requests carry the ".region" tag.
        requestQueue.cancelAll(tag);

        CheckBox cbSan = rootView.findViewById(R.id.cbSan);
        boolean san = cbSan.isChecked();

        // Lot numbers are URL-encoded. For example, bonbun "12", an empty bubun and an unchecked
        // box give bonbun=12&bubun=&san=false.
        String url = String.format("%s?code=%s&bonbun=%s&bubun=%s&san=%s", SecretConstants.landSearchUrl, code, Uri.encode(bonbun), Uri.encode(bubun), san ? "true" : "false");
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                response -> onSearchLoaded(response),
                error -> onSearchError(error));
        request.setTag(tag);
        requestQueue.add(request);
    }

    /**
     * 검색 도중 예외가 발생하면 처리한다.
     *
     * @param error 요청 오류 정보.
     */
    private void onSearchError(VolleyError error) {
        // Hides the indicator that requestSearch showed, because no result will arrive.
        rootView.findViewById(R.id.loading_indicator).setVisibility(View.GONE);
        Context context = getActivity();
        if (context != null)
            Toast.makeText(context,
                    context.getString(R.string.error_message_search_failed),
                    Toast.LENGTH_LONG)
                    .show();
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // 단계별 아래 단계 지역 데이터를 Reload 한다.
        Integer tag = (Integer) picker.getTag();
        // Changing level 3 requests nothing. A change at a higher level clears every lower level
        // to "-" and reloads only the next one, and its response cascades further down.
        if (tag + 1 < 4) {
            ArrayList<Region> data = options[tag];
            // Ignores a wheel value that falls outside the level's current options list.
            if (newVal >= data.size())
                return;

            // Each lower level becomes a single blank entry, so a lower level cannot show children
            // of the previous selection while the new list loads.
            for (int i = tag + 1; i < 4; i++) {
                options[i].clear();
                options[i].add(new Region());
                refreshPicker(i);
            }

            Region selected = data.get(newVal);
            requestLevel(tag + 1, selected.code);
        }
    }

    /**
     * {@link #menuRes}에 지정한 item이 선택되면 처리한다.
     * <br /><br />
     * 완료 메뉴를 선택하면 검색을 실행한다.
     *
     * @param item 선택한 아이템.
     * @return 이벤트 처리 여부.
     */
    @Override
    protected boolean onMenuItemSelected(MenuItem item) {
        // The done item runs the search and consumes the event; other items go to the base
        // handling.
        if (item.getItemId() == R.id.action_done) {
            submitSearch();
            return true;
        }

        return super.onMenuItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            return;
        }

        // Tries level 0 again when the fragment is shown and the level 0 list is still empty, for
        // example after onLevelError or a server error left it unfilled.
        if (options[0] != null && options[0].isEmpty())
            requestLevel(0, null);
    }

    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes items directly because the adapter is backed by the same list.
        LandSearchItem item = items.get(position);
        navigator.openLandDetail(this, item.pnu);
    }
}
