package app.belrario.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuHost;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import kr.co.priralix.belrario.R;

/**
 * 앱 전체 Fragment에 대한 트레이트를 구현한다.
 */
public class BaseFragment extends Fragment {

    /** Activity */
    protected FragmentActivity activity;
    /** 숨김 상태. onHiddenChanged()의 hidden 값을 저장한다. */
    protected boolean hidden = true;
    /** 메뉴 항목 */
    protected Menu menu;
    /** 메뉴 리소스 ID */
    protected int menuRes = -1;
    /** 메뉴 그룹 ID */
    protected int menuGroupId = -1;
    /** 화면 제목 */
    protected String title = "";

    /** 네비게이션 핸들러 */
    protected MapNavigator navigator;

    /**
     * Navigator 인터페이스이다.
     * <p>
     * Fragment를 포함하는 Activity가 구현하며, 필지 표시 요청을 전달받는다.
     */
    public interface MapNavigator {

        /**
         * 복수의 필지를 Fragment 화면에 표시한다.
         *
         * @param caller 호출 Fragment.
         * @param pnuArray pnu 배열.
         */
        void openLandDetails(BaseFragment caller, String[] pnuArray);

        /**
         * 하나의 필지를 Fragment 화면에 표시한다.
         *
         * @param caller 호출 Fragment.
         * @param pnu PNU
         */
        void openLandDetail(BaseFragment caller, String pnu);
    }

    private boolean hasMenuGroup(int groupId) {
        if (groupId != -1 && menu != null) {
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getGroupId() == groupId)
                    return true;
            }
        }

        return false;
    }

    /**
     * 메뉴 리소스가 지정되어 있고 메뉴 그룹이 아직 없으면 본 Fragment 메뉴를 추가한다.
     * @param menu 메뉴 인스턴스.
     * @param inflater 메뉴 인플레이터.
     */
    protected void inflateMenu(Menu menu, MenuInflater inflater) {
        // menuRes -1 means no menu. The group check stops the same items being inflated twice into
        // the shared activity menu.
        if (menuRes != -1) {
            if (hasMenuGroup(menuGroupId))
                return;
            inflater.inflate(menuRes, menu);
        }
    }

    /**
     * 선택한 메뉴 아이템을 처리한다.
     * @param item 선택한 아이템.
     * @return 이벤트 처리 여부.
     */
    protected boolean onMenuItemSelected(MenuItem item) {
        return false;
    }

    /**
     * 메뉴를 표시하기 전에 각 그룹별 가시성을 지정하기 위해 호출한다.
     * @param menu 표시할 메뉴.
     */
    protected void prepareMenu(Menu menu) {
        // While the fragment is visible, the map group is hidden and this fragment's group shown.
        if (!hidden) {
            menu.setGroupVisible(R.id.menu_group_map, false);
        }
        if (menuGroupId != -1)
            menu.setGroupVisible(menuGroupId, !hidden);
    }

    /**
     * 화면 제목을 {@link #title}으로 설정한다.
     */
    protected void updateTitle() {
        if (activity != null)
            activity.setTitle(title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // activity is set here, so subclasses can use it from onCreateView onward.
        activity = requireActivity();
    }

    /**
     * 숨김 상태가 바뀌면 제목, 키보드, 메뉴 그룹 가시성을 갱신한다.
     * @param hidden 숨김 처리 여부.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // The initial true counts as hidden until the first call.
        this.hidden = hidden;
        if (hidden) {
            activity.setTitle(R.string.app_name);

            // The keyboard is closed using the root view's window token. This is skipped when
            // there is no view.
            View currentFocus = getView();
            if (currentFocus != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        } else {
            // 제목은 새로 호출할 때 갱신한다.
            updateTitle();
        }

        // 메뉴를 갱신한다.
        if (menu != null) {
            menu.setGroupVisible(R.id.menu_group_map, hidden);
            if (menuGroupId != -1)
                menu.setGroupVisible(menuGroupId, !hidden);
        }
    }

    /**
     * View 생성을 완료했을 때 호출된다.
     *
     * @param view 새로 생성된 View.
     * @param savedInstanceState 저장된 상태.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MenuHost menuHost = requireActivity();
        // Bound to the view lifecycle at RESUMED, the items are added while resumed and removed
        // when the view drops below that state.
        menuHost.addMenuProvider(new MenuProvider() {

            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                inflateMenu(menu, menuInflater);
            }

            @Override
            public void onPrepareMenu(@NonNull Menu menu) {
                prepareMenu(menu);
                // menu is kept only after the first prepare, so onHiddenChanged skips menu updates
                // before then.
                BaseFragment.this.menu = menu;
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                return BaseFragment.this.onMenuItemSelected(menuItem);
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }
}
