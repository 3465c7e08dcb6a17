/*
 * Shows the public WebDAV files of a user, organization, department or group, and hands listing
 * and navigation to a FilesPresenter. newInstance packs the element key, URLs, folder mode and
 * element info into the arguments. initViews reads them back, fills missing URLs from
 * buildTargetList, builds the caption with buildTitle, and creates the presenter bound to the
 * inflated views. Lifecycle, configuration and message callbacks are forwarded to the presenter
 * only once it exists. saveState writes the presenter's URLs, history and mode under the keys
 * initViews reads.
 */
package app.messages;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapters.FileTarget;
import app.animation.BundleUtils;
import app.animation.ShareLinks;
import app.animation.UrlCodec;
import app.torvenor.ElementTabController;
import app.torvenor.FilesPresenter;

import contacts.ContactItem;
import elements.ElementFactory;
import app.contacts.ElementUtils;

import app.settings.AccountSettings;

import app.core.Common;
import core.CurrentUser;
import logging.Logger;

import util.StringUtils;

import java.util.ArrayList;
import java.util.Stack;

import ru.talvovan.app_288000005791.R;

/**
 * Public WebDAV files of another user or of an org, department or group.
 */
public class OtherUserPublicFilesFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The parent given to onCreateView, stored only when a new view is inflated.
     */
    private ViewGroup container = null;

    /**
     * Set from the bundle_param_element key in initViews; both start at -1 and stay so when no
     * bundle is found.
     */
    private int elementId;
    private int elementType;

    /**
     * Created in initViews and null until then, which is why every forwarding method checks it
     * first.
     */
    public FilesPresenter presenter;

    /**
     * Reset to false whenever a fresh view is inflated; initViews returns at once while it is
     * true.
     */
    private boolean initialized = false;

    /**
     * A null target leaves the arguments empty. The folder mode is stored here as a string, while
     * saveState stores it as an int under the same key.
     */
    public static OtherUserPublicFilesFragment newInstance(final FileTarget.FileTargetBuilder target, final int userFolderMode) {
        final Bundle bundle = new Bundle();
        if (target != null) {
            bundle.putString("bundle_param_element", target.elementKey);
            // user folder mode
            bundle.putString("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(userFolderMode));
            // urls
            bundle.putString("WEBDAV_USER_PUBLIC_FILES_START_URL", target.startUrl);
            bundle.putString("WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", target.currentUrl);
            bundle.putString("WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", target.topParentUrl);
            // element info
            if (target.elementInfo != null) {
                // Only written when the target carries element info.
                bundle.putString("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", ContactItem.serialize(target.elementInfo));
            }
        }
        final OtherUserPublicFilesFragment fragment = new OtherUserPublicFilesFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Builds the chain of folder URLs for the element; the last one is the start folder.
     * Returns null when the folders are not available.
     */
    public static ArrayList<String> buildTargetList(final int elementId, final int elementType, final int userFolderMode) {
        // basics
        if (ShareLinks.isAvailable()) {
            // Without a session there is no base URL, so no folder list can be built.
            final ShareLinks.ShareSession session = ShareLinks.getSession();
            if (session == null) return null;

            // Parts are appended one at a time to the same builder, so each built URL extends the
            // previous one.
            final UrlCodec.UrlBuilder urlBuilder = new UrlCodec.UrlBuilder();
            urlBuilder.setBase(session.getUrl());

            final ArrayList<String> url_parts = new ArrayList<>();
            if (elementType == 2) {
                // user
                final String folderUsers = ShareLinks.getRootFolder();
                url_parts.add(folderUsers);
                final int userId1 = CurrentUser.getId();
                // Another user's folder, unless the mode is 3: the path is built from both ids.
                if (elementId != userId1 && userFolderMode != 3) // people
                {
                    // folder shared by two users: "<lower id>c", then "<higher id>"
                    int lowerId = elementId;
                    int higherId = userId1;
                    // Example: current user 42 viewing user 17 gives lowerId 17 and higherId 42,
                    // so the parts are "17c" then "42". Either side of the pair builds the same
                    // path.
                    if (userId1 <= elementId) {
                        lowerId = userId1;
                        higherId = elementId;
                    }
                    url_parts.add(String.format("%dc", lowerId));
                    url_parts.add(String.format("%d", higherId));
                } else {
                    // self
                    final String part1 = String.valueOf(elementId);
                    // Reached for the current user's own id or for mode 3. It adds a single part
                    // holding elementId.
                    url_parts.add(part1);
                }
            } else if (ElementUtils.isPersonal(elementType, elementId)) {
                // self folder
                final String folderPublic = ShareLinks.getPublicFolder();
                // Personal elements use only the public folder, with no id part.
                url_parts.add(folderPublic);
            } else {
                // other folders
                final ContactItem element = ElementFactory.getElement(elementId, elementType);
                // Elements that fail the access filter get no folder list.
                final boolean hasAccess = element.hasAccess(ElementUtils.getAccessFilter(), false);
                if (!hasAccess) return null;

                // Type 10 passes directly. Any other type needs group_in_org_type to equal
                // "отдел", ignoring case, or null is returned.
                if (elementType != 10) {
                    final String depType = element.getString("group_in_org_type", "");
                    final boolean isDeptInOrg = depType.toLowerCase().equals("отдел");
                    if (!isDeptInOrg) {
                        return null;
                    }
                }
                final String folderShared = ShareLinks.getSharedFolder();
                url_parts.add(folderShared);
                url_parts.add(String.valueOf(elementId));
            }

            // Example: parts A, B, C give three URLs, built after adding A, then B, then C. The
            // last one holds all parts and is the one initViews takes as the start URL.
            final ArrayList<String> results = new ArrayList<>();
            for (int i = 0; i < url_parts.size(); i++) {
                urlBuilder.addPart(url_parts.get(i));
                final String targetUrl = urlBuilder.build(urlBuilder);
                results.add(targetUrl);
            }
            return results;
        }
        // Also null when ShareLinks reports it is unavailable.
        return null;
    }

    /**
     * Caption of the files header for the element.
     */
    public static String buildTitle(final int elementId, final int elementType, final int user_folder_mode) {
        final boolean isUser = elementType == 2;
        if (isUser) {
            // The current user's own files get a fixed caption whatever the mode.
            final int userId = CurrentUser.getId();
            if (elementId == userId) {
                return "Мои файлы";
            } else {
                final ContactItem user = ElementFactory.getElement(elementId, ContactItem.CATEGORY_USER);
                final String title = ElementTabController.getElementTitle(user);
                final String headerTitle;
                // Mode 3 matches the single-id path in buildTargetList; other modes match the path
                // shared by the two users.
                if (user_folder_mode == 3) {
                    headerTitle = String.format("Файлы \"%s\"", title);
                } else {
                    headerTitle = String.format("Общие файлы с \"%s\"", title);
                }
                return headerTitle;
            }
        }
        // Stays empty for a non-group that is neither type 1, type 10 nor a department, so the
        // caption holds only the quoted title.
        String elementTypeStr = "";
        final ContactItem element = ElementFactory.getElement(elementId, elementType);
        final String title = ElementTabController.getElementTitle(element);
        final boolean isGroup = ElementUtils.isGroup(element);
        // Groups are labelled as communities when either communities or groups are enabled, and as
        // organizations otherwise.
        if (isGroup) {
            final boolean showCommunities = AccountSettings.isCommunitiesEnabled();
            if (showCommunities || AccountSettings.isGroupsEnabled()) {
                elementTypeStr = "сообщества ";
            } else {
                elementTypeStr = "организации ";
            }
        } else {
            if (elementType == 1) {
                elementTypeStr = "организации ";
            } else if (elementType == 10) {
                elementTypeStr = "отдела ";
            } else {
                // Same department test as in buildTargetList.
                final String depType = element.getString("group_in_org_type", "");
                final boolean isDeptInOrg = depType.toLowerCase().equals("отдел");
                if (isDeptInOrg) {
                    elementTypeStr = "отдела ";
                }
            }
        }
        // The type word carries its own trailing space. Example: "отдела " and title T give Файлы
        // отдела "T", and an empty word leaves one space before the quote.
        final String headerTitle = String.format("Файлы %s\"%s\"", elementTypeStr, title);
        return headerTitle;
    }

    /**
     * Each lifecycle hook calls super first, then forwards to the presenter if initViews has
     * created it.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (presenter != null) presenter.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (presenter != null) presenter.resume();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (presenter != null) presenter.start();
    }

    @Override
    public void saveState(final Bundle bundle) {
        // Nothing is saved without a bundle.
        if (bundle == null) return;

        String startUrl = null;
        String currentUrl = null;
        String topParentUrl = null;
        Stack<String> pagesHistory = null;
        int user_folders_mode = 0;
        // Used when there is no presenter: URLs become empty strings, the mode is 0, the history
        // is null and no element info is written.
        int elementId2 = -1, elementType2 = -1;
        if (presenter != null) {
            startUrl = presenter.startUrl;
            currentUrl = presenter.currentUrl;
            topParentUrl = presenter.topParentUrl;
            pagesHistory = presenter.pagesHistory;
            user_folders_mode = presenter.userFoldersMode;
            elementId2 = presenter.elementId;
            elementType2 = presenter.elementType;
        }

        try {
            // Uses the fragment's own element fields rather than the presenter's.
            BundleUtils.putString(bundle, "bundle_param_element", ContactItem.toKey(elementType, elementId));
            BundleUtils.putString(bundle, "WEBDAV_USER_PUBLIC_FILES_PAGES_HISTORY", StringUtils.join(pagesHistory));
            // Null URLs are stored as empty strings. initViews turns empty strings back into null,
            // so they are rebuilt from the target list.
            BundleUtils.putString(bundle, "WEBDAV_USER_PUBLIC_FILES_START_URL", StringUtils.getOrDefault(startUrl, ""));
            BundleUtils.putString(bundle, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", StringUtils.getOrDefault(currentUrl, ""));
            BundleUtils.putString(bundle, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", StringUtils.getOrDefault(topParentUrl, ""));

            BundleUtils.putInt(bundle, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", user_folders_mode);

            // Element info is written only when both presenter values are positive, which rules
            // out the -1 defaults.
            if (elementId2 > 0 && elementType2 > 0) {
                BundleUtils.putString(bundle, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", ContactItem.toKey(elementType2, elementId2));
            }
        } catch (final Exception ignored) {
        }
    }

    @Override
    public String getLogName() {
        return String.format("OtherUserPublicFilesFragment>%s", ContactItem.toKey(elementType, elementId));
    }

    @Override
    public boolean shouldRetainState() {
        // State is retained only when a presenter exists and agrees.
        return (presenter != null) ? presenter.canRetainState() : false;
    }

    @Override
    public boolean handleMessage(final Message msg) {
        boolean handled = false;
        // The presenter sees the message first, and the base class handles it only when the
        // presenter returns false.
        if (!handled && presenter != null) handled = presenter.handleMessage(msg);
        return (handled || super.handleMessage(msg));
    }

    public void onClick(final View v) {
    }

    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the presenter adapt its views to the new configuration.
        if (presenter != null) presenter.onConfigChanged();
    }

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        long t0 = Common.trace("OUPFF.onCreateView>", 0L);
        // A cached view is reused through detachCachedView instead of being inflated again, so
        // initViews and a new presenter are skipped.
        View v = getCachedView();
        if (v == null) {
            this.container = container;
            v = inflater.inflate(R.layout.activity_webdav_public_files_layout, container, false);
            initialized = false;
            // The view is cached before initViews so later calls reuse it.
            setCachedView(v);
            initViews(v, savedInstanceState);
        } else {
            detachCachedView();
        }
        Common.trace("OUMF.onCreateView<", t0);
        return getCachedView();
    }

    /**
     * Has no effect until initViews has created the presenter.
     */
    public void onElementUpdated(final int user_folder_mode, final String startUrl, final String currentUrl, final String topParentUrl, final ContactItem element) {
        if (presenter != null) {
            presenter.updateElement(user_folder_mode, startUrl, currentUrl, topParentUrl, element);
        }
    }

    public void initViews(final View view, final Bundle savedInstanceState) {
        if (initialized) return;
        if (view == null) return;
        elementId = -1;
        elementType = -1;

        int user_folders_mode = 0;
        String startUrl = null;
        String currentUrl = null;
        String topParentUrl = null;
        Stack<String> pagesHistory = null;

        // With no bundle, the element stays -1/-1, the mode stays 0 and all URLs stay null.
        final Bundle bundle = resolveArguments(savedInstanceState);
        if (bundle != null) {
            final String element = BundleUtils.getString(bundle, "bundle_param_element", "");
            final Logger.ElementId id = ContactItem.parseId(element);
            elementType = id.type;
            elementId = id.id;
            startUrl = BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_START_URL", null);
            currentUrl = BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", null);
            topParentUrl = BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", null);
            // Empty strings, as written by saveState, count as missing, so the defaults below
            // apply.
            if (startUrl != null && startUrl.isEmpty()) startUrl = null;
            if (currentUrl != null && currentUrl.isEmpty()) currentUrl = null;
            if (topParentUrl != null && topParentUrl.isEmpty()) topParentUrl = null;
            // The history is stored as one joined string and split back into a stack here.
            pagesHistory = StringUtils.splitToStack(BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_PAGES_HISTORY", null));
            user_folders_mode = BundleUtils.getInt(bundle, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", 0);
        }
        final boolean isUser = elementType == 2;
        // Viewing one's own user folder forces mode 1, overriding any saved mode, before the
        // target list and caption are built from it.
        if (isUser && elementId == CurrentUser.getId()) {
            user_folders_mode = 1;
        }
        final ArrayList<String> targetList = buildTargetList(elementId, elementType, user_folders_mode);
        // The start URL defaults to the deepest folder of the target list. With no list and no
        // saved value it stays null, and so do the current and top parent URLs.
        if (startUrl == null && (targetList != null) && targetList.size() > 0) {
            startUrl = targetList.get(targetList.size() - 1);
        }
        // A fresh view opens at the start folder, which also serves as the top parent.
        if (currentUrl == null) {
            currentUrl = startUrl;
        }
        if (topParentUrl == null) {
            topParentUrl = startUrl;
        }
        final String caption = buildTitle(elementId, elementType, user_folders_mode);
        final LinearLayout WebdavPublicFilesListTotalLayout = (LinearLayout) view.findViewById(R.id.webdavPublicFilesListTotalLayout);
        final LinearLayout WebdavPublicFilesListViewLayout = (LinearLayout) view.findViewById(R.id.webdavPublicFilesListViewLayout);
        final LinearLayout webdavPublicFilesListViewUpFolderLayout = (LinearLayout) view.findViewById(R.id.webdavPublicFilesListViewUpFolderLayout);
        final LinearLayout webdavPublicFilesListViewCopyMoveLayout = (LinearLayout) view.findViewById(R.id.webdavPublicFilesListViewCopyMoveLayout);
        final ListView webdavPublicFilesListView = (ListView) view.findViewById(R.id.webdavPublicFilesListView);
        final LinearLayout webdavPublicFilesNoItemsLayout = (LinearLayout) view.findViewById(R.id.webdavPublicFilesNoItemsLayout);
        final LinearLayout webdavPublicFilesNoItemsCaptionLayout = (LinearLayout) view.findViewById(R.id.webdavPublicFilesNoItemsCaptionLayout);
        final TextView webdavPublicFilesNoItemsCaptionText = (TextView) view.findViewById(R.id.webdavPublicFilesNoItemsCaptionText);
        final TextView webdavPublicFilesCurrentTabCaptionText = (TextView) view.findViewById(R.id.webdavPublicFilesCurrentTabCaptionText);
        final ImageView webdavPublicFilesMenuBtn = (ImageView) view.findViewById(R.id.webdavPublicFilesMenuBtn);
        final LinearLayout webdavPublicFilesNoFilesLayout = (LinearLayout) view.findViewById(R.id.webdavPublicFilesNoFilesLayout);
        final LinearLayout webdavPublicFilesNoFilesCaptionTextLayout = (LinearLayout) view.findViewById(R.id.webdavPublicFilesNoFilesCaptionTextLayout);
        final TextView webdavPublicFilesNoFilesCaptionText = (TextView) view.findViewById(R.id.webdavPublicFilesNoFilesCaptionText);
        final RelativeLayout webdavPublicFilesUploadFileImgLayout = (RelativeLayout) view.findViewById(R.id.webdavPublicFilesUploadFileImgLayout);
        final ImageView webdavPublicFilesUploadFileImg = (ImageView) view.findViewById(R.id.webdavPublicFilesUploadFileImg);
        final LinearLayout webdavPublicFilesPreloaderLayout = (LinearLayout) view.findViewById(R.id.webdavPublicFilesPreloaderLayout);
        final ImageView webdavPublicFilesPreloaderImageView = (ImageView) view.findViewById(R.id.webdavPublicFilesPreloaderImageView);
        // The presenter gets the caption, URLs, history, target list, element and mode. bindViews
        // is then called on it with every view found above.
        presenter = new FilesPresenter(getHostActivity(), caption, startUrl, currentUrl, pagesHistory, topParentUrl, targetList,
                elementId, elementType, user_folders_mode);
        presenter.bindViews(WebdavPublicFilesListTotalLayout, WebdavPublicFilesListViewLayout, webdavPublicFilesListViewUpFolderLayout, webdavPublicFilesListViewCopyMoveLayout,
                webdavPublicFilesListView, webdavPublicFilesNoItemsLayout, webdavPublicFilesNoItemsCaptionLayout, webdavPublicFilesNoItemsCaptionText,
                webdavPublicFilesCurrentTabCaptionText, webdavPublicFilesMenuBtn, webdavPublicFilesNoFilesLayout, webdavPublicFilesNoFilesCaptionTextLayout,
                webdavPublicFilesNoFilesCaptionText, webdavPublicFilesUploadFileImgLayout, webdavPublicFilesUploadFileImg,
                webdavPublicFilesPreloaderLayout, webdavPublicFilesPreloaderImageView);
    }

}
