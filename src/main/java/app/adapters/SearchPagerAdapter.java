package app.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;

import app.messages.SearchResultsFragment;
import app.torvenor.GlobalSearchController;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.R;

/**
 * The pages of the global search, one SearchResultsFragment a search type, in the order of the
 * specs (elements, messages, channels, marks); each page starts with its spec's query.
 */
public class SearchPagerAdapter extends FragmentStateAdapter {
    private final FragmentManager fragmentManager;
    private final BaseActivity activity;
    private final ArrayList<String> names;
    private final ArrayList<SearchTabSpec> specs;

    /**
     * What a page starts with: the query, the checkbox state, the element to search in ("cat:id",
     * "" for all) and the page's tag (e.g. "messages_search").
     */
    public static class SearchTabSpec {
        public final String query;
        public final String checkbox;
        public final String defaultElement;
        public final String tag;

        public SearchTabSpec(String query, String checkbox, String defaultElement, String tag) {
            this.query = query != null ? query : "";
            this.checkbox = checkbox != null ? checkbox : "";
            this.defaultElement = defaultElement != null ? defaultElement : "";
            this.tag = tag;
        }
    }

    public SearchPagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle, BaseActivity activity, ArrayList<String> names,
                              ArrayList<SearchTabSpec> specs) {
        super(fragmentManager, lifecycle);
        this.fragmentManager = fragmentManager;
        this.activity = activity;
        this.names = names;
        this.specs = specs;
    }

    @Override
    public int getItemCount() {
        return specs.size();
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        SearchTabSpec spec = specs.get(position);
        return SearchResultsFragment.newInstance(GlobalSearchController.tagToType(spec.tag), spec.query, spec.checkbox, spec.defaultElement, spec.tag);
    }

    /**
     * The page's title on its tab, e.g. "Сообщения".
     */
    public String getTabTitle(int position) {
        String tag = position >= 0 && position < names.size() ? names.get(position) : "";
        switch (GlobalSearchController.tagToType(tag)) {
            case 1:
                return activity.getString(R.string.action_global_search_messages);
            case 2:
                return activity.getString(R.string.action_global_search_forums);
            case 3:
                return activity.getString(R.string.action_global_search_marks);
            default:
                return activity.getString(R.string.action_global_search_elements);
        }
    }

    /**
     * The page's live fragment, or null while the pager has not made it.
     */
    public Fragment findCachedFragment(int position) {
        return fragmentManager.findFragmentByTag("f" + getItemId(position));
    }

    /**
     * The page's live fragment, else a new one for it.
     */
    public Fragment getItem(int position) {
        Fragment fragment = findCachedFragment(position);
        return fragment != null ? fragment : createFragment(position);
    }
}
