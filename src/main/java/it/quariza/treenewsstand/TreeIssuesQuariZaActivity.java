/*
 * Runs the app's main newsstand screen: a tabbed action bar with a newsstand tab, an optional
 * library tab and extra web tabs read from assets, each tied to a fragment that shares one
 * container and is switched by show and hide. Tabs are built with do-nothing listeners in
 * customizeActionBar, and only setupActionBarTabsListener (run in onStart and after an orientation
 * rebuild) makes this activity their listener, so tab changes reach setupFragmentVisibility.
 * Fragments are found by tag: fixed tags for newsstand and library, the URL for web tabs, so
 * createUI, getFragmentTags and setupFragmentVisibility must agree. It also gives other components
 * the controller, tree model and subscription credentials, builds magazine lists from the tree,
 * checks paid issues against subscription tokens and handles the login and activation dialog
 * callbacks.
 */
package it.quariza.treenewsstand;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBar.Tab;
import android.support.v7.app.ActionBar.TabListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import it.quariza.BaseQuariZaActivity;
import it.quariza.QuariZaApplication;
import it.quariza.R;
import it.quariza.Shared;
import it.quariza.entities.Magazine;
import it.quariza.library.Library;
import it.quariza.library.LibraryFragment;
import it.quariza.market.Store;
import it.quariza.persistence.PXBFilesystem;
import it.quariza.preferences.AppSettingsManager;
import it.quariza.preferences.QuariZaPreferenceActivity;
import it.quariza.reader.activity.ReaderActivity;
import it.quariza.security.Security.Credentials;
import it.quariza.security.SubscriptionAppSecurity.SubscriptionUserCredentials;
import it.quariza.services.Analytics;
import it.quariza.services.WebServices;
import it.quariza.subscriptions.ActivationDialog;
import it.quariza.subscriptions.CredentialsSource;
import it.quariza.subscriptions.ExternalSubscription;
import it.quariza.subscriptions.LoginDialog;
import it.quariza.subscriptions.RegistrationDialog;
import it.quariza.treenewsstand.TreeNewsstand.FileDesc;
import it.quariza.treenewsstand.TreeNewsstand.TreeNewsstandModel;
import it.quariza.treenewsstand.entities.Tree;
import it.quariza.treenewsstand.utils.NetworkUtils;
import it.quariza.treenewsstand.utils.NetworkUtils.NetworkMonitor;
import it.quariza.treenewsstand.utils.NetworkUtils.NetworkMonitoringObservable;
import it.quariza.treenewsstand.utils.NetworkUtils.NetworkStatusObservable;
import it.quariza.treenewsstand.utils.StringUtils;
import it.quariza.treenewsstand.utils.WeakHandler;
import it.quariza.utils.DLog;
import it.quariza.utils.UtilsApplication;
import it.quariza.webtab.ExtraTab;
import it.quariza.webtab.MyTabView;
import it.quariza.webtab.TabsProcessor;
import it.quariza.webtab.WebFragment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own tab listener, as a navigation delegate that forwards to the newsstand fragment,
 * as the credentials source for subscription checks and as the sink for login events.
 */
public class TreeIssuesQuariZaActivity extends BaseQuariZaActivity implements
        TabListener, BackStage,
        NetworkMonitoringObservable,
        NavigationDelegate,
        CredentialsSource,
        RegistrationDialog.NoticeDialogListener,
        LoginDialog.LoginNoticeDialogListener,
        ActivationDialog.NoticeActivationDialogListener,
        LoginEventSource, OnMenuItemClickListener {

    private static final String TAG = "TreeIssuesQuariZaActivity";

    /**
     * Fragment tags. The newsstand and library values are also set as tab tags, so
     * setupFragmentVisibility can match a selected tab to its fragment by string.
     */
    public static final String LIBRARY_FRAGMENT_TAG = "library_fragment";
    public static final String NEWSSTAND_FRAGMENT_TAG = "newsstand_fragment";
    public static final String WEB_FRAGMENT_TAG = "web_fragment";

    /**
     * Bundle keys prefixed with TAG; onCreate restores the selected tab from the index key,
     * defaulting to 0.
     */
    private static final String TAB_SELECTED_IDX = TAG+".TAB_SELECTED_IDX";
    private static final String TAB_SELECTED_TAG = TAG+".TAB_SELECTED_TAG";

    /**
     * Preference key for the cached short store link; calculate_play_url requests a new link only
     * while this value is empty.
     */
    public static final String KEY_PLAY_URL = "play_url";
    private static final String KEY_PREF_OPENUDID = "pxb_device_openudid";
    public static String PLAY_URL;

    /**
     * Created in onCreate, with restored subscription credentials when external subscriptions are
     * on; state, update lists and login or activation input all go through it.
     */
    private TreeIssuesController controller;

    /**
     * Runs from onResume to onStop, and is handed out through getNetworkMonitorObservable.
     */
    private NetworkMonitor networkMonitor;
    /**
     * Set in onResume and at the end of each configuration change; onConfigurationChanged rebuilds
     * the tabs only when the new orientation differs from this.
     */
    private int lastOrientation;

    /**
     * Built once in customizeActionBar and reused on every rebuild, so handleNavigateBackPressed
     * can compare the selected tab to newsstandTab by identity.
     */
    protected Tab libraryTab;
    protected Tab newsstandTab;
    /**
     * One tab per extra web page, each tagged with its ExtraTab. clearActionBar empties it,
     * process_web_views refills it, and createUI and getFragmentTags read it for fragment tags.
     */
    List<Tab> webTabs = new ArrayList<Tab>();
    private boolean haveToRefresh = true;
    /**
     * True between onSaveInstanceState and onRestoreInstanceState; the delayed tab rebuild in
     * onConfigurationChanged runs only when this is false or ReaderActivity.OPENED is set.
     */
    boolean instanceStateSaved = false;

    public enum IssuesQuariZaActivityTabs {
        NEWSSTAND_TAB,
        LIBRARY_TAB,
        WEB_TAB,
        INVALID_TAB
    };

    /**
     * Set through setCredentials; validateMag reads its token data.
     */
    private SubscriptionUserCredentials sub_credentials;
    /**
     * Read once in onCreate from the ext_subscriptions_enabled setting, to choose whether the
     * controller gets restored credentials.
     */
    private Boolean sub_enabled = false;
    private Boolean disableIssuesOnLogout = false;

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Set before saving, so a rotation that arrives after the save does not rebuild the tabs.
        instanceStateSaved = true;
        super.onSaveInstanceState(savedInstanceState);
        // onCreate reads this index back and selects that tab again after customizeActionBar has
        // re-added the tabs.
        savedInstanceState.putInt(TAB_SELECTED_IDX, getSupportActionBar().getSelectedNavigationIndex());
        Tab t = getSupportActionBar().getSelectedTab();
        // getSelectedTab can be null when no tab is selected; the tag is then not stored.
        if (t != null)
            savedInstanceState.putString(TAB_SELECTED_TAG, t.getTag().toString());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Clears the flag so later orientation changes can rebuild the action bar again.
        instanceStateSaved = false;

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        haveToRefresh = false;
        super.onConfigurationChanged(newConfig);
        // Rebuilds only when the orientation actually changes and an action bar exists; a change
        // that keeps the same orientation just updates lastOrientation.
        if (lastOrientation != newConfig.orientation && getSupportActionBar() != null) {
            DLog.d(TAG, "Ripopolo l'action bar");
            // Rebuild ActionBar
            haveToRefresh = false;
            // Read before the tabs are removed, so the same position can be selected again after
            // the rebuild.
            final int selectedIndex = getSupportActionBar().getSelectedNavigationIndex();
            WeakHandler weakHandler = new WeakHandler();
            // The rebuild is delayed through WeakHandler.post rather than done during the
            // configuration callback.
            weakHandler.post(new Runnable() {
                @Override
                public void run() {
                	// Runs when the reader was open (and resets that flag) or when no state save
                	// is pending; otherwise the tabs are left as they are.
                	if (ReaderActivity.OPENED || !instanceStateSaved){
                		ReaderActivity.OPENED = false;
                    // clearActionBar returns false if removing the tabs threw, and then nothing is
                    // rebuilt.
                    if (clearActionBar()) {
                        // customizeActionBar re-adds the cached newsstand and library tabs plus
                        // fresh web tabs, all with no-op listeners, so setupActionBarTabsListener
                        // must follow to send tab events here again.
                        customizeActionBar();
                        setupActionBarTabsListener();
                        haveToRefresh = false;
                        disableCollapsibleTabs();
                        haveToRefresh = false;
                        DLog.d("valore: ", "val: " +selectedIndex);
                        try {
                            // The old index may not exist in the rebuilt bar; any exception is
                            // ignored and the selection made by addTab stays.
                            getSupportActionBar().setSelectedNavigationItem(selectedIndex);
                        }catch (Exception e){

                        }
                        disableCollapsibleTabs();
                    }
                	}
                }
            });
        }
        lastOrientation = newConfig.orientation;
    }

    /**
     * Uses reflection to read the support action bar's private mTabScrollView field and call its
     * setAllowCollapse(false), so the tabs stay as tabs when space is short. Any failure, such as
     * a missing field or method or a null scroll view, is logged and ignored. It is called again
     * at several lifecycle points.
     */
    private void disableCollapsibleTabs() {
        try {
            Field actionViewField = getSupportActionBar().getClass()
                    .getDeclaredField("mTabScrollView");
            actionViewField.setAccessible(true);
            Object mTabScrollView = actionViewField.get(getSupportActionBar());
            Method setAllowCollapse = mTabScrollView.getClass().getDeclaredMethod(
                    "setAllowCollapse", boolean.class);
            setAllowCollapse.setAccessible(true);
            setAllowCollapse.invoke(mTabScrollView, false);
        } catch (Exception e) {
            DLog.e("HACK", "Error while disabling actionbar collapsible tabs");
        }
    }

    /**
     * Removes the tabs and forgets the web tabs together, so webTabs matches the bar. If
     * removeAllTabs throws, webTabs is not cleared and the method returns false.
     */
    private boolean clearActionBar() {
        boolean result = true;
        try {
            /* Rebuild ActionBar */
            getSupportActionBar().removeAllTabs();
            webTabs.clear();
        } catch (Exception e) {
            DLog.e(TAG, "action bar issue: "+e.getMessage());
            result = false;
        }
        return result;
    }

    /**
     * Returns the cached short link, or an empty string if none has been stored.
     */
    public String get_play_url(){
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        return mPrefs.getString(KEY_PLAY_URL, "");
    }

    /**
     * Asks for a short link to this package's store page only when none is cached; the result is
     * handled by WebServices.shortUrl, which gets this activity.
     */
    public void calculate_play_url(){
        String lastUrl = get_play_url();
        if (lastUrl.isEmpty()){
            String url_long = "https://play.google.com/store/apps/details?id=" + this.getPackageName();
            WebServices ws = Shared.getWebServices(this);
            ws.shortUrl(url_long, this);
        }
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Gets the newsstand before super.onCreate, which restores saved fragments.
        Shared.getNewsstand(this);
        DLog.d(TAG, "onCreate()");
        // Cleared in onResume only when no reader instance is held.
        from_on_create = true;
        // On API levels above Gingerbread, the main thread policy is replaced by one that allows
        // everything, so disk and network calls on the UI thread are not flagged.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
          StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
          StrictMode.setThreadPolicy(policy);
        }

        if (savedInstanceState != null) {
            Log.d(TAG, "======================================= ACTIVITY RESTORING =======================================");
            Log.d(TAG, savedInstanceState.toString());
        } else {
            Log.d(TAG, "======================================= CREATING ACTIVITY =======================================");
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.issues_activity_layout);

        // Starts a one-time background registration before any settings are read.
        appRegistration();

        try{
            // Boolean.TRUE.equals turns a missing or non-Boolean value into false; the catch
            // covers getAppSettingsManager returning null.
            sub_enabled = Boolean.TRUE.equals(getAppSettingsManager().getPreferenceForKey("ext_subscriptions_enabled"));
        }catch(NullPointerException e){
            sub_enabled = false;
        }

        disableIssuesOnLogout = (Boolean) getAppSettingsManager().getPreferenceForKey("disable_issues_on_logout");

        networkMonitor = new NetworkUtils.NetworkMonitor(getApplicationContext());

        if (sub_enabled) {
            SubscriptionUserCredentials savedCredentials = SubscriptionUserCredentials.restore(this);
            controller = TreeIssuesController.create(this, this, savedCredentials);
        } else {
            controller = TreeIssuesController.create(this, this);
        }
        // Tabs must be added by customizeActionBar before createUI, because createUI builds web
        // fragments from webTabs.
        calculate_play_url();
        forceOrientation();
        customizeActionBar();
        // A fresh start creates every fragment and checks for online magazines. On restore the
        // fragment manager has already re-added the tagged fragments, so only the saved tab index
        // is applied.
        if (savedInstanceState == null) {
            createUI(); // First time enter this Activity, create the user interface
            Shared.getNewsstand(this).checkOnlineMagazines();
        } else {
            Log.d(TAG,"Activity Restored:");
            int s = savedInstanceState.getInt(TAB_SELECTED_IDX, 0);
            getSupportActionBar().setSelectedNavigationItem(s);

            debugFragmentManager();
        }
    }

    boolean from_on_create = false;
    /**
     * Adds every tab's fragment to the one container and hides it, all in a single transaction;
     * onStart then shows the one for the selected tab. Web fragments are tagged with their URL, as
     * in getFragmentTags. webTabs must already be filled when this runs.
     */
    protected void createUI() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment newsstandFragment = new TreeNewsstandFragment();
        ft.add(R.id.fragmentContainer, newsstandFragment, NEWSSTAND_FRAGMENT_TAG);
        ft.hide(newsstandFragment);

        Fragment libraryFragment = new LibraryFragment();
        ft.add(R.id.fragmentContainer, libraryFragment, LIBRARY_FRAGMENT_TAG);
        ft.hide(libraryFragment);

        for (Tab wt : webTabs) {
            ExtraTab item = (ExtraTab) wt.getTag();
            String url = item.getUrl();

            Fragment webFragment = WebFragment.newInstance(url);
            ft.add(R.id.fragmentContainer, webFragment, url);
            ft.hide(webFragment);

        }
        ft.commit();
    }

    @Override
    protected void onStart() {
        DLog.d(TAG, "onStart");
        disableCollapsibleTabs();

        // The store may not exist yet; any exception from reinit is printed and ignored so startup
        // goes on.
        try {
            Store s = Shared.getNewsstand(this).getStore();
            if (s != null) {
                s.reinit();
            } else {
                Log.d(TAG, "Newsstand store non initialized yet");
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        disableCollapsibleTabs();
        super.onStart();
        // Shows the selected tab's fragment and hides the rest, which needs a selected tab.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        setupFragmentVisibility(ft);
        ft.commit();

        // Set this activity again as listener of every tab
        setupActionBarTabsListener();

    }

    @Override
    protected void onRestart() {
        DLog.d(TAG, "onRestart()");

        super.onRestart();
    }

    @Override
    protected void onResume() {
        DLog.d(TAG, "onResume()");
        debugFragmentManager();

        // Starting orientation for the next comparison in onConfigurationChanged.
        lastOrientation = getResources().getConfiguration().orientation;
        disableCollapsibleTabs();
        super.onResume();
        disableCollapsibleTabs();

        networkMonitor.startMonitoring(getApplicationContext());
        // If the application still holds a reader, that reader is brought back to the front over
        // the newsstand; from_on_create is reset only when there is no reader.
        ReaderActivity ra = QuariZaApplication.getReaderReferenceInstance();
        if (ra!=null){
            Intent setIntent = new Intent(this, ReaderActivity.class);
            setIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(setIntent);
        }else{
            from_on_create = false;
        }

        // Tells tree model listeners to refresh on every resume.
        getTreeModel().notifyChanged();
    }

    @Override
    public void triggerUpdaterDialog(){
        // Delays the update check through a WeakHandler post instead of running it inside the
        // caller.
        WeakHandler weakHandler = new WeakHandler();
        weakHandler.post(new Runnable(){
            @Override
            public void run(){
                getController().handleCheckUpdates();
            }
        });
    }

    @Override
    protected void onPause() {
        disableCollapsibleTabs();
        DLog.d(TAG, "onPause()");
        super.onPause();

        disableCollapsibleTabs();
    }

    @Override
    protected void onStop() {
        DLog.d(TAG, "onStop()");
        // Matches startMonitoring in onResume.
        networkMonitor.stopMonitoring(getApplicationContext());
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        DLog.d(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.issues_actions, menu);

        // Only the settings item gets a listener; onMenuItemClick opens preferences for whatever
        // item it is given.
        MenuItem settingsItem = menu.findItem(R.id.settings);
        settingsItem.setVisible(true);
        settingsItem.setOnMenuItemClickListener(this);

        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        startActivity(new Intent(this, QuariZaPreferenceActivity.class));
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = true;
        switch (keyCode) {
        // Back first tries to close an open newsstand folder. If nothing was closed, the task goes
        // to the background and the activity is not finished. Back is reported as handled either
        // way.
        case KeyEvent.KEYCODE_BACK:
            boolean didHandle = handleNavigateBackPressed();

            // Nothing to close inside the newsstand: send the app to background
            if (!didHandle) {
                moveTaskToBack(true);
            }
            break;
        default:
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    /**
     * Reads a Boolean app setting and gives false when the key is missing; the same pattern is
     * used by the other static setting helpers.
     */
    public static boolean isPrivateAreaEnabled(Activity act) {
        Boolean privateAreaEnabled =
                (Boolean) AppSettingsManager.getInstance(act).
                        getPreferenceForKey("private_area_enabled");
        if (privateAreaEnabled == null) {
            privateAreaEnabled = false;
        }
        return privateAreaEnabled;
    }

    /**
     * When true, customizeActionBar leaves out the library tab.
     */
    public static boolean shouldHideLibrary(Activity act) {
        Boolean shouldHideLibrary =
                (Boolean) AppSettingsManager.getInstance(act).
                        getPreferenceForKey("hide_library");
        if (shouldHideLibrary == null) {
            shouldHideLibrary = false;
        }
        return shouldHideLibrary;
    }

    protected void customizeActionBar() {

            // Tabs get a no-op listener, so adding and selecting them here does not switch
            // fragments; setupActionBarTabsListener later puts this activity in its place.
            TabListener dummyListener = new TabListener() {

                @Override
                public void onTabReselected(Tab tab, FragmentTransaction ft) {

                }

                @Override
                public void onTabSelected(Tab tab, FragmentTransaction ft) {
                }

                @Override
                public void onTabUnselected(Tab tab, FragmentTransaction ft) {
                }
            };

            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            // Created only once; later calls re-add the same Tab objects.
            if (newsstandTab == null)
            {
                newsstandTab = getSupportActionBar()
                        .newTab()
                        .setText(R.string.newsstand)
                        .setIcon(R.drawable.newsstand)
                        .setTabListener(dummyListener);
                newsstandTab.setTag(NEWSSTAND_FRAGMENT_TAG);
            }

            if (libraryTab == null)
            {
                libraryTab = getSupportActionBar()
                        .newTab()
                        .setText(R.string.library)
                        .setIcon(R.drawable.library)
                        .setTabListener(dummyListener);
                libraryTab.setTag(LIBRARY_FRAGMENT_TAG);
            }

            // With at least one bundled magazine the library tab is added as selected, otherwise
            // the newsstand tab is.
            boolean magazineBundled = PXBFilesystem.getInstance(this).numberOfBundledMagazinesInAssets() > 0;

            getSupportActionBar().addTab(newsstandTab, !magazineBundled);
            if (!shouldHideLibrary(this)) {
                getSupportActionBar().addTab(libraryTab, magazineBundled);
            }

            /* process web views (extra tabs) */
            process_web_views();

            // The mask clears the use-logo and show-title options; the next line turns the title
            // back on, so only use-logo stays off.
            getSupportActionBar().setDisplayOptions(0, ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_TITLE);

            getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    /**
     * Makes this activity the listener of every tab, web tabs included. It must run after each
     * customizeActionBar, because those tabs come with no-op listeners.
     */
    public void setupActionBarTabsListener() {
        ActionBar actionBar = getSupportActionBar();
        int nTabs = actionBar.getTabCount();
        for(int i = 0; i < nTabs; i++) {
            Tab tab = actionBar.getTabAt(i);
            tab.setTabListener(this);
        }
    }

    private Drawable resizeDrawable(Drawable image, Drawable pattern) {
        image.setFilterBitmap(true);
        Bitmap b = ((BitmapDrawable) image).getBitmap();
        Bitmap b_campione = ((BitmapDrawable) pattern).getBitmap();
        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, b_campione.getWidth(), b_campione.getHeight(), true);
        return new BitmapDrawable(getResources(), bitmapResized);
    }

    /**
     * Looks up a drawable by name in the application's package; getIdentifier returns 0 when there
     * is no such drawable.
     */
    public int getResId(String variableName, Class<?> c) {
        Resources r = getResources();
        DLog.d(TAG, variableName+" "+getApplication().getPackageName());
        return r.getIdentifier(variableName, "drawable", getApplication().getPackageName());
    }

    /**
     * Reads extra tab definitions from assets, and an IOException means no web tabs. Each
     * definition becomes an unselected tab with an inflated MyTabView (title, icon, size) and is
     * tagged with its ExtraTab. The tab is also added to webTabs so fragments can be created and
     * matched by URL.
     */
    private void process_web_views() {
        TabsProcessor tabs_processor = new TabsProcessor(this);
        List<ExtraTab> tabs_list;
        try {
            tabs_list = tabs_processor.getExtraTabsFromAssets();
        } catch (IOException e1) {
            DLog.d(TAG, "no webview tabs found!");
            return;
        }

        TabListener dummyListener = new TabListener() {
            @Override
            public void onTabReselected(Tab tab, FragmentTransaction ft) {
            }

            @Override
            public void onTabSelected(Tab tab, FragmentTransaction ft) {
            }

            @Override
            public void onTabUnselected(Tab tab, FragmentTransaction ft) {
            }
        };

        for (ExtraTab item : tabs_list) {
            DLog.d(TAG, item.getTitle());
            MyTabView my_tab_view = (MyTabView) getLayoutInflater().inflate(R.layout.web_tab, null);
            my_tab_view.setTitle(item.getTitle());
            my_tab_view.setIcon(getResId(item.getIcon(), Drawable.class));
            my_tab_view.setSize(item.getSize());

            Tab tab = getSupportActionBar()
                    .newTab()
                    .setTag(item)
                    .setTabListener(dummyListener)
                    .setCustomView(my_tab_view);
            webTabs.add(tab);
            getSupportActionBar().addTab(tab, false);
        }

    }

    @Override
    public void onTabReselected(Tab tab, FragmentTransaction ft) {
        Log.d(TAG, "onTabReselected");
        debugFragmentManager();

        // Re-applies visibility in case the fragments got out of step with the selected tab.
        setupFragmentVisibility(ft);
    }

    private void debugFragmentManager() {
    }

    /**
     * Gets the selected tab's fragment tag (the URL for web tabs, the tag string otherwise), then
     * shows the fragment with that tag and hides every other known fragment in the given
     * transaction. For example, selecting the library tab shows the fragment tagged
     * library_fragment and hides the newsstand and web fragments. A tab must be selected.
     */
    protected void setupFragmentVisibility(FragmentTransaction ft) {
        Tab selectedTab = getSupportActionBar().getSelectedTab();
        Object selectedTabTag = selectedTab.getTag();

        String selectedTag;
        if (selectedTabTag instanceof ExtraTab) {
            selectedTag = ((ExtraTab) selectedTabTag).getUrl();
        } else {
            selectedTag = selectedTabTag.toString();
        }

        List<String> fragmentTags = getFragmentTags();
        for (int i=0; i<fragmentTags.size(); i++) {
            String tag = fragmentTags.get(i);
            boolean shouldBeShown = tag.equals(selectedTag.toString());
            Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
            // Tags with no added fragment, as before createUI, are skipped.
            if (f != null) {
                if (shouldBeShown)
                    ft.show(f);
                else
                    ft.hide(f);
            }
        }
    }

    /**
     * Lists newsstand, library, then web tab URLs in tab order; these are the tags createUI uses.
     */
    private List<String> getFragmentTags() {
        List<String> tags = new ArrayList<String>();
        tags.add(NEWSSTAND_FRAGMENT_TAG);
        tags.add(LIBRARY_FRAGMENT_TAG);
        for (Tab wt : webTabs) {
            ExtraTab item = (ExtraTab) wt.getTag();
            String url = item.getUrl();
            tags.add(url);
        }
        return tags;
    }

    @Override
    public void onTabSelected(Tab tab, FragmentTransaction ft) {

        // The action bar commits ft itself after this callback, so there is no commit here.
        haveToRefresh = true;
        setupFragmentVisibility(ft);
    }

    @Override
    public void onTabUnselected(Tab tab, FragmentTransaction ft) {
        Log.d(TAG, "onTabUnselected");
    }

    /**
     * Registers the app once. The app_registration preference is read as NOT when absent, and only
     * a successful call stores OK, so a failed call is tried again on the next onCreate.
     */
    private void appRegistration(){
        final Context context = getApplicationContext();
        final String bundleID = UtilsApplication.getBundleId(context);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        if (settings.getString("app_registration", "NOT").equalsIgnoreCase("NOT")) {
            final Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            // The web call runs off the UI thread; the preference is written in onPostExecute on
            // the UI thread.
            final AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    WebServices ws = Shared.getWebServices(TreeIssuesQuariZaActivity.this);
                    return ws.appRegistration(context, bundleID);
                }
                @Override
                protected void onPostExecute(Boolean result) {
                    if (result) {
                        editor.putString("app_registration", "OK").commit();
                    }
                }
            };
            task.execute();
        }
    }

    @Override
    public NetworkStatusObservable getNetworkMonitorObservable() {
        return networkMonitor;
    }

    /**
     * Static accessors for callers holding a plain Activity; any other activity type gets
     * UnsupportedOperationException.
     */
    public static TreeIssuesState getState(Activity a) {
        if (!(a instanceof TreeIssuesQuariZaActivity))
            throw new UnsupportedOperationException();

        TreeIssuesQuariZaActivity activity = (TreeIssuesQuariZaActivity) a;
        return activity.getState();
    }

    public static TreeIssuesController getController(Activity a) {
        if (!(a instanceof TreeIssuesQuariZaActivity))
            throw new UnsupportedOperationException();

        TreeIssuesQuariZaActivity activity = (TreeIssuesQuariZaActivity) a;
        return activity.getController();
    }

    @Override
    public TreeIssuesState getState() {
        return getController().getState();
    }

    @Override
    public TreeNewsstandModel getTreeModel() {
        return Shared.getTreeModel(this);
    }

    /**
     * Collects only direct children that are non-folder leaves, with no recursion and no
     * permission check; used when the tree root has no content.
     */
    private List<Tree<FileDesc>> searchVisibleList(Tree<FileDesc> tItem) {
        List<Tree<FileDesc>> result = new ArrayList<Tree<FileDesc>>();
        for (Tree<FileDesc> t : tItem.getChildren()) {
            if (t.isLeaf() && (!t.getContent().isFolderDesc())) {
                result.add(t);
            }
        }
        return result;
    }

    /**
     * Recursively collects non-folder leaves under folders the current credentials allow. A null
     * node, a node without content, a non-folder node or a folder that is not allowed gives an
     * empty list, which removes that whole branch. For example, allowed folder A with leaf x and a
     * disallowed subfolder B holding y gives [x].
     */
    private List<Tree<FileDesc>> searchVisibleNode(Tree<FileDesc> tItem) {
        List<Tree<FileDesc>> result = new ArrayList<Tree<FileDesc>>();
        Credentials credentials = getTreeModel().getCredentials();
        if (tItem != null && tItem.getContent() != null && tItem.getContent().isFolderDesc()
                && tItem.getContent().isAllowed(credentials)) {
            for (Tree<FileDesc> t : tItem.getChildren()) {
                if (t.isLeaf() && (!t.getContent().isFolderDesc())) {
                    result.add(t);
                } else if (t.getContent().isFolderDesc()) {
                    result.addAll(searchVisibleNode(t));
                }
            }
        }
        return result;
    }

    public List<Magazine> getIssuesForUpdate() {
        return getController().magazineToUpdate();
    }

    /**
     * A root without content counts as a plain container, so only its direct leaves are used;
     * otherwise the root must itself be an allowed folder, and a null tree gives an empty list.
     * Leaves are matched to Magazine entries by issue id, ignoring case; leaves with no match are
     * dropped and tree order is kept.
     */
    public List<Magazine> getAllMagsInNewsstand() {
        Tree<FileDesc> tree = getTreeModel().getTree();
        List<Tree<FileDesc>> result;
        if (tree != null && tree.getContent() == null) {
            result = searchVisibleList(tree);
        } else {
            result = searchVisibleNode(tree);
        }
        List<Magazine> l = getTreeModel().getData();
        List<Magazine> resultM = new ArrayList<Magazine>();
        for (Tree<FileDesc> m : result) {
            Magazine mag = findInMagList(m.getContent().getIssueId(), l);
            if (mag != null) {
                resultM.add(mag);
            }
        }
        return resultM;
    }

    /**
     * Always uses the folder-based search, so a root without content gives an empty list here.
     * Keeps allowed magazines that are purchased or free and not present in both the library
     * database and the filesystem; the log lines only report which of the two holds them.
     */
    public List<Magazine> getVisibleIssuesFromTree() {
        Tree<FileDesc> tree = getTreeModel().getTree();
        List<Tree<FileDesc>> result = searchVisibleNode(tree);
        List<Magazine> l = getTreeModel().getData();
        List<Magazine> resultM = new ArrayList<Magazine>();
        for (Tree<FileDesc> m : result) {
            Magazine mag = findInMagList(m.getContent().getIssueId(), l);
            if (mag != null) {
                if (mag.isPurchased() || mag.isFree()) {
                    if (Library.getInstance(this).isMagazineInDB(mag))
                        DLog.d("RESMAG solo db", mag.getIssueID());
                    if (Library.getInstance(this).isMagazineOnFS(mag))
                        DLog.d("RESMAG solo fs", mag.getIssueID());
                    if (!Library.getInstance(this).isMagazineInDBAndOnFS(mag)){
                        DLog.d("RESMAG non in entrambi", mag.getIssueID());
                        resultM.add(mag);
                    }
                }
            }
        }
        return resultM;
    }

    /**
     * Linear scan that returns the first entry whose issue id matches ignoring case, or null.
     */
    private Magazine findInMagList(String issueId, List<Magazine> l) {
        for (Magazine magazine : l)
            if (magazine.getIssueID().equalsIgnoreCase(issueId)) {
                return magazine;
            }
        return null;
    }

    @Override
    public TreeIssuesController getController() {
        return controller;
    }

    /**
     * Returns null when the newsstand fragment is missing or is not a NavigationDelegate.
     * onFolderSelected and onFolderClose use the result without a null check, so they need that
     * fragment to be present.
     */
    NavigationDelegate getNavigationDelegate(){
        Fragment f = getSupportFragmentManager().findFragmentByTag(NEWSSTAND_FRAGMENT_TAG);
        if (f instanceof NavigationDelegate){
            return (NavigationDelegate) f;
        }
        return null;
    }

    @Override
    public void onFolderSelected(String folderId) {
        getNavigationDelegate().onFolderSelected(folderId);
    }

    @Override
    public boolean onFolderClose() {
        return getNavigationDelegate().onFolderClose();
    }

    /**
     * Only the newsstand tab handles back, by closing a folder; on any other tab this returns
     * false and onKeyDown sends the task back.
     */
    public boolean handleNavigateBackPressed() {
        boolean didHandle = false;
        Tab currentTab = getSupportActionBar().getSelectedTab();
        if (currentTab == newsstandTab){
            didHandle = onFolderClose();
        }
        return didHandle;
    }

    @Override
    public SubscriptionUserCredentials getCredentials() {
        return sub_credentials;
    }

    public static Boolean isSubscriptionEnabled(Activity activity) {
        Boolean subscriptionEnabled = false;
        subscriptionEnabled =
                (Boolean) AppSettingsManager.getInstance(activity).
                        getPreferenceForKey("ext_subscriptions_enabled");
        if (subscriptionEnabled == null) {
            subscriptionEnabled = false;
        }
        return subscriptionEnabled;
    }

    /**
     * Registration counts as on only when ext_subscription_reg_form is a string starting with
     * "http" or "HTTP", so a value starting "Http" does not count. Any exception, including a
     * non-String value, gives false.
     */
    public static Boolean isSubscriptionRegistrationEnabled(Activity activity) {
        Boolean subscriptionRegistrationEnabled = false;
        try {

            String subscriptionEnabledPref =
                    (String) AppSettingsManager.getInstance(activity).
                            getPreferenceForKey("ext_subscription_reg_form");


            if (subscriptionEnabledPref != null) {
                subscriptionRegistrationEnabled = subscriptionEnabledPref.startsWith("http")
                        || subscriptionEnabledPref.startsWith("HTTP");
            }
        } catch (Exception e) {
            subscriptionRegistrationEnabled = false;
        }
        return subscriptionRegistrationEnabled;
    }

    @Override
    public Boolean isSubEnabled() {
        return isSubscriptionEnabled(this);
    }

    /**
     * Free issues are valid. A paid issue is valid if the newsstand lists the same id as free.
     * Otherwise it is checked against the current credentials' subscription tokens, and on a match
     * those tokens are attached to the magazine. With subscriptions off every paid issue is valid;
     * with them on it needs a token match.
     */
    @Override
    public boolean validateMag(Magazine mag){
        boolean valid = true;
        if (!mag.isFree()) {
            for (Magazine newsstmag : getAllMagsInNewsstand()) {
                if (newsstmag.getIssueID().equalsIgnoreCase(mag.getIssueID()) && newsstmag.isFree()) {
                    return true;
                }
            }
            // Without credentials or token data the list stays empty.
            List<ExternalSubscription> token_list = new ArrayList<ExternalSubscription>();
            SubscriptionUserCredentials c = getCredentials();
            if ((c != null) && (c.getData() != null)) {
                token_list.addAll(c.getData());
            }
            boolean validForSubscription = ExternalSubscription.validateIssueId(token_list, mag);
            if (validForSubscription)
                mag.setExtTokens(token_list);
            valid =  !isSubEnabled() || validForSubscription;
        }
        return valid;
    }


    @Override
    public void setCredentials(SubscriptionUserCredentials credentials) {
        sub_credentials = credentials;
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        dialog.dismiss();
    }

    /**
     * If the username or password is empty the dialog stays open and nothing happens. Otherwise
     * the trimmed username and an MD5 of the password as typed (not trimmed) go to the controller,
     * then the dialog closes and the soft keyboard is toggled.
     */
    @Override
    public void onDialogLoginPositiveClick(DialogFragment dialog) {
        Dialog dlg = dialog.getDialog();
        EditText usernameText = (EditText) dlg.findViewById(R.id.username);
        EditText passwordText = (EditText) dlg.findViewById(R.id.password);

        String username = usernameText.getText().toString();
        String password = passwordText.getText().toString();

        if (username.isEmpty() || password.isEmpty())
            return;

        controller.handleSubscriptionLoginEntered(username.trim(), StringUtils.MD5Encode(password));

        dialog.dismiss();

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    @Override
    public void onDialogLoginNegativeClick(DialogFragment dialog) {
        dialog.dismiss();
    }

    /**
     * The code is trimmed, and an empty code leaves the dialog open. The controller gets the code
     * before the keyboard is toggled and the dialog is dismissed.
     */
    @Override
    public void onDialogActivationPositiveClick(DialogFragment dialog, Boolean fromLogin) {
        Dialog dlg = dialog.getDialog();

        EditText code_text_edit = (EditText) dlg.findViewById(R.id.code);

        String code = code_text_edit.getText().toString().trim();

        if (code == null || code.isEmpty())
            return;

        controller.handleSubscriptionActivationEntered(code, fromLogin);

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

        dialog.dismiss();
    }

    @Override
    public void onDialogActivationNegativeClick(DialogFragment dialog) {
        dialog.dismiss();
    }

    public static boolean isDownloadAllEnabled(Activity activity) {
        Boolean downloadAllEnabled =
                (Boolean) AppSettingsManager.getInstance(activity).
                        getPreferenceForKey("download_all_contents");
        if (downloadAllEnabled == null) {
            downloadAllEnabled = false;
        }
        return downloadAllEnabled;
    }

    /**
     * Records the login with Analytics when available (value -1), then always sends a tracking
     * event with the app name and user; a JSON error is logged and the event is still sent with
     * the properties set so far.
     */
    @Override
    public void didLoggedIn(String username) {
        Analytics analytics = QuariZaApplication.getQuariZaApplication().getAnalytics();
        if (analytics!=null){
            analytics.trackEvent("android", "login", username, -1L);
        }
        JSONObject props = new JSONObject();
        try {
            props.put("app", getApplicationContext().getString(R.string.app_name));
            props.put("user",  username);
        } catch (JSONException  e) {
            DLog.e("APPLICATION", "JSON-ERROR");
        }
        QuariZaApplication.trackMixpanelEvent(getApplicationContext(), "login", props);
    }

    public static boolean isUpgradeAllEnabled(Activity activity) {
        Boolean upgradeAllEnabled =
                (Boolean) AppSettingsManager.getInstance(activity).
                        getPreferenceForKey("upgrade_all_contents");
        if (upgradeAllEnabled == null) {
            upgradeAllEnabled = false;
        }
        return upgradeAllEnabled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

}
