/*
 * Provides a shared screen frame with a custom action bar, a navigation drawer and a location
 * client. onCreate restores the saved agent from preferences as JSON into DataHolder, and
 * setupDrawerContent reads that agent to switch the drawer header and menu between a signed-in
 * agent and a guest; onResume repeats this so changes made on other screens show up. Picking a
 * drawer item clears search state in DataHolder, then routes on the lowercased item title to
 * another activity. The Google API client connects in onStart and disconnects in onStop, and once
 * connected it either asks for coarse location permission or stores the last known location in
 * mLastLocation.
 */
package com.alralor.ajmanproperties.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.alralor.ajmanproperties.utils.VolleyRequestManager;
import com.alralor.ajmanproperties.R;
import com.alralor.ajmanproperties.databases.PropertyDatabase;
import com.alralor.ajmanproperties.models.AgentModel;
import com.alralor.ajmanproperties.utils.DataHolder;

import java.io.IOException;

/**
 * Implements both Google API callbacks so that this same instance, passed to the builder in
 * onCreate, receives the connection events.
 */
public class BaseAcitivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request code sent with the permission request and matched in onRequestPermissionsResult; any
     * value works as long as both places use this constant.
     */
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 999;
    /**
     * Content frame from activity_base, protected so extending activities can place their own
     * layout inside the shared drawer frame.
     */
    protected FrameLayout mFrameLayout;
    protected DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;
    private DisplayImageOptions mDisplayImageOptions;
    private SharedPreferences pref;
    private View menuHeaderLayout;
    GoogleApiClient mGoogleApiClient;
    /**
     * Stays null until the client is connected and coarse location permission is granted;
     * getLastLocation can also return null when the device has no known fix.
     */
    Location mLastLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the findViewById calls below, which would otherwise return null.
        setContentView(R.layout.activity_base);

        // Initialize manager
        VolleyRequestManager.intializeManager(getApplicationContext());

        // Initialize Universal Image Loader
        SplashScreen.initImageLoader(getApplicationContext());

        // Create a toolbar from Actionbar and implement its interface
        ActionBar mActionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar; the custom bar is
        // then skipped but the drawer is still set up.
        if (mActionBar != null) {

            // Built-in title and home icon are hidden because the inflated custom view supplies
            // its own title and buttons.
            mActionBar.setTitle("");
            // Add/ Change icons in toolbar
            mActionBar.setHomeAsUpIndicator(R.drawable.menu_icon);
            // Change background in toolbar
            Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.toolbar);
            mActionBar.setBackgroundDrawable(drawable);
            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setDisplayShowTitleEnabled(false);

            // Inflate custom actionbar
            View mCustomView = LayoutInflater.from(this).inflate(R.layout.custom_actionbar, null);
            TextView title = (TextView) mCustomView.findViewById(R.id.title_text);
            title.setText("Ajman Properties");

            final ImageButton rightBtn = (ImageButton) mCustomView.findViewById(R.id.rightBtn);
            rightBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only shows a toast; no refresh work is triggered here.
                    Toast.makeText(getApplicationContext(), "Refresh Clicked!",
                            Toast.LENGTH_LONG).show();

                }
            });

            final ImageButton leftBtn = (ImageButton) mCustomView.findViewById(R.id.leftBtn);
            leftBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // mDrawerLayout is assigned further down in onCreate; this works because
                    // clicks can only arrive after onCreate has finished.
                    if(mDrawerLayout.isDrawerOpen(Gravity.START))
                        mDrawerLayout.closeDrawers();
                    else
                        mDrawerLayout.openDrawer(Gravity.START);
                }
            });
            // The custom view is shown only because display of custom views is enabled on the next
            // line.
            mActionBar.setCustomView(mCustomView);
            mActionBar.setDisplayShowCustomEnabled(true);

        }

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mFrameLayout = (FrameLayout) findViewById(R.id.content_frame);
        mNavigationView = (NavigationView) findViewById(R.id.nav_view);
        // Header is inflated once here; setupDrawerContent and onMenuOpened later rewrite the text
        // and visibility of views inside this same header.
        menuHeaderLayout = mNavigationView.inflateHeaderView(R.layout.nav_header);

        // The same view serves as Sign In and Sign out. With a stored agent it signs out: clears
        // the agent in DataHolder and writes guestId "-1" and an empty agentJSON, the empty string
        // being what onCreate treats as no saved agent. pref is assigned later in onCreate, but
        // this runs only on a click.
        menuHeaderLayout.findViewById(R.id.menu_signin).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.closeDrawers();
                if (DataHolder.getInstance().getCurrentAgent() != null) {
                    DataHolder.getInstance().setCurrentAgent(null);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("guestId", "-1");
                    editor.putString("agentJSON", "");
                    // commit writes synchronously, so the next screen's onCreate reads the cleared
                    // values.
                    editor.commit();
                }

                // Clear Favs
                PropertyDatabase.getInstance(BaseAcitivity.this).deleteAllFavProperties();

                // Go to SignInActivity screen
                Intent intent = new Intent(getApplicationContext(), SignInActivity.class);
                startActivity(intent);

                // Setup navigation view
                if (mNavigationView != null)
                    setupDrawerContent(mNavigationView);
            }
        });

        menuHeaderLayout.findViewById(R.id.menu_signup).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.closeDrawers();
                // Only the in-memory agent is cleared here; agentJSON in preferences is left as it
                // is.
                DataHolder.getInstance().setCurrentAgent(null);

                // Clear Favs
                PropertyDatabase.getInstance(BaseAcitivity.this).deleteAllFavProperties();

                // Go to CreateAgentScreen
                Intent intent = new Intent(getApplicationContext(), CreateAgentScreen.class);
                startActivity(intent);
            }
        });


        // Initailize default display options for UIL images
        mDisplayImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new CircleBitmapDisplayer())
                .build();


        // Getting SharedPreferences
        pref = getSharedPreferences("gabSharedData", Context.MODE_PRIVATE);

        // Restore logged in agent if any
        String jsonString = pref.getString("agentJSON", "");

        // Parse JSON string to POJO
        ObjectMapper mapper = new ObjectMapper();
        // "" is the default for a missing key and means nobody is signed in. If parsing fails, the
        // stack trace is printed and DataHolder keeps whatever agent it already held.
        if (!jsonString.equals("")) {
            try {

                AgentModel agent = mapper.readValue(jsonString, AgentModel.class);
                DataHolder.getInstance().setCurrentAgent(agent);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else
            DataHolder.getInstance().setCurrentAgent(null);

        // Setup navigation view
        if (mNavigationView != null)
            setupDrawerContent(mNavigationView);


        // Build the Google API client used for location
        if (mGoogleApiClient == null) {
            // The client is only built here; connect is called in onStart, and results come back
            // through onConnected or onConnectionFailed.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home-as-up button toggles the drawer: it closes when open and opens when closed.
            case android.R.id.home:
                // Check if drawer is opened or not
                if(mDrawerLayout.isDrawerOpen(Gravity.START))
                    mDrawerLayout.closeDrawers();
                else
                    mDrawerLayout.openDrawer(Gravity.START);
                return true;
        }
        // Other items fall through to default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back never leaves the screen through this override; it closes the drawer if open and opens
     * it otherwise.
     */
    @Override
    public void onBackPressed() {
        // Check if drawer is opened or not
        if(mDrawerLayout.isDrawerOpen(Gravity.START))
            mDrawerLayout.closeDrawers();
        else
            mDrawerLayout.openDrawer(Gravity.START);
    }


    /**
     * Helper method to manage navigation drawer menu items
     * @param navigationView {@link NavigationView}
     */
    private void setupDrawerContent(NavigationView navigationView) {

        // Signed in means an agent with a dashboard model; an agent whose dashboard model is null
        // is shown as a guest.
        if (DataHolder.getInstance().getCurrentAgent() != null && DataHolder.getInstance().getCurrentAgent().getDashboardModel() != null) {
            ((TextView)menuHeaderLayout.findViewById(R.id.menu_user_name)).setText("Hi " + DataHolder.getInstance().getCurrentAgent().getAgentName());
            ((TextView)menuHeaderLayout.findViewById(R.id.menu_signin)).setText("Sign out");
            menuHeaderLayout.findViewById(R.id.menu_divider).setVisibility(View.GONE);
            menuHeaderLayout.findViewById(R.id.menu_signup).setVisibility(View.GONE);
            navigationView.getMenu().findItem(R.id.account).setVisible(true);
            navigationView.getMenu().findItem(R.id.properties).setVisible(true);
            navigationView.getMenu().findItem(R.id.add_property_menu).setVisible(true);
            navigationView.getMenu().findItem(R.id.chat).setVisible(true);
            navigationView.getMenu().findItem(R.id.settings_menu).setVisible(true);

        } else {
            ((TextView)menuHeaderLayout.findViewById(R.id.menu_user_name)).setText("Hi Guest");
            ((TextView)menuHeaderLayout.findViewById(R.id.menu_signin)).setText("Sign In");
            menuHeaderLayout.findViewById(R.id.menu_divider).setVisibility(View.VISIBLE);
            menuHeaderLayout.findViewById(R.id.menu_signup).setVisibility(View.VISIBLE);
            navigationView.getMenu().findItem(R.id.account).setVisible(false);
            navigationView.getMenu().findItem(R.id.properties).setVisible(false);
            navigationView.getMenu().findItem(R.id.chat).setVisible(false);
            navigationView.getMenu().findItem(R.id.add_property_menu).setVisible(false);
            navigationView.getMenu().findItem(R.id.settings_menu).setVisible(false);
        }


        // The update item shows only for a signed-in agent whose package status equals "free"
        // ignoring case: "FREE" shows it, while "gold" or a null status hides it.
        if (DataHolder.getInstance().getCurrentAgent() != null &&
                DataHolder.getInstance().getCurrentAgent().getDashboardModel() != null &&
                DataHolder.getInstance().getCurrentAgent().getPackageStatus() != null && DataHolder.getInstance().getCurrentAgent().getPackageStatus().equalsIgnoreCase("free"))
            navigationView.getMenu().findItem(R.id.update).setVisible(true);
        else
            navigationView.getMenu().findItem(R.id.update).setVisible(false);


        // Setup listener to each item of drawer menu
        navigationView.setNavigationItemSelectedListener(
            new NavigationView.OnNavigationItemSelectedListener() {
                // The listener is replaced on every call, so running setup again from onResume
                // does not stack listeners.
                @Override
                public boolean onNavigationItemSelected(MenuItem menuItem) {

                    // Search and selection state is reset before any navigation, so target screens
                    // start without a stale city or property.
                    DataHolder.getInstance().setIsSearchByCity(0);
                    DataHolder.getInstance().setSelectedCityCountry(null);
                    DataHolder.getInstance().setSelectedProperty(null);

                    Intent intent = null;
                    // Routing depends on the visible item titles: "Home" becomes "home" and
                    // matches. A title matching no case leaves intent null, so the drawer just
                    // closes and nothing starts.
                    String title = menuItem.getTitle().toString().toLowerCase();
                    switch (title) {
                        case "home":
                            DataHolder.getInstance().setIsSearchByCity(0);
                            DataHolder.getInstance().setSelectedCityCountry(null);
                            intent = new Intent(getApplicationContext(), MainScreen.class);
                            break;
                        case "my account":
                            // An agent without a dashboard model is sent to agent creation instead
                            // of the dashboard.
                            if (DataHolder.getInstance().getCurrentAgent() != null && DataHolder.getInstance().getCurrentAgent().getDashboardModel() != null)
                                intent = new Intent(getApplicationContext(), AdminDashboardScreen.class);
                            else
                                intent = new Intent(getApplicationContext(), CreateAgentScreen.class);
                            break;
                        case "my chat archives":
                            intent = new Intent(getApplicationContext(), ChatListActivity.class);
                            break;
                        case "my properties":
                            // Example: rent "0" and sale "0" opens AddPropertyScreen with a hint
                            // toast; rent "2" and sale "0" opens the list, with the agent id
                            // appended to the url extra.
                            if (DataHolder.getInstance().getCurrentAgent() != null && DataHolder.getInstance().getCurrentAgent().getDashboardModel() != null && DataHolder.getInstance().getCurrentAgent().getDashboardModel().getRentProperties().equals("0") && DataHolder.getInstance().getCurrentAgent().getDashboardModel().getSaleProperties().equals("0")) {
                                intent = new Intent(getApplicationContext(), AddPropertyScreen.class);
                                Toast.makeText(getApplicationContext(),"Please add a property to view it in My Properties.", Toast.LENGTH_SHORT).show();
                            }
                            else {
                                intent = new Intent(getApplicationContext(), MyPropertiesListScreen.class);
                                intent.putExtra("url", "https://service.example/properties_api/api/GetAllPropertiesByAgentId?agent_id=" + DataHolder.getInstance().getCurrentAgent().getAgentId());
                            }
                            // caller 1 is set for both targets of this branch and tells the
                            // receiving screen where it was opened from.
                            intent.putExtra("caller", 1);
                            break;
                        case "favourite properties":
                            intent = new Intent(getApplicationContext(), FavouritesActivity.class);
                            break;
                        case "add a property":
                            intent = new Intent(getApplicationContext(), AddPropertyScreen.class);
                            break;
                        case "settings":
                            intent = new Intent(getApplicationContext(), SettingsScreen.class);
                            break;
                        case "share feedback":
                            // Feedback starts its own chooser for a mailto intent and leaves
                            // intent null, so nothing else is started below.
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","support@properties.example", null));
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback/Suggestions");
                            startActivity(Intent.createChooser(emailIntent, null));
                            break;
                        case "update package":
                            intent = new Intent(getApplicationContext(), PackagesListActivity.class);
                            // caller 7 marks the package list as opened from the drawer's update
                            // item.
                            intent.putExtra("caller", 7);
                            break;
                    }

                    // Close the drawer
                    mDrawerLayout.closeDrawers();

                    // Drawer closes before the new screen starts, so it is shut when the user
                    // returns.
                    if (intent != null)
                        startActivity(intent);

                    return true;
                }
            }
        );
    }

    /**
     * Applies the same signed-in versus guest rule to the header and to the menu passed in; the
     * update item is not handled here.
     */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if (DataHolder.getInstance().getCurrentAgent() != null && DataHolder.getInstance().getCurrentAgent().getDashboardModel() != null) {
            ((TextView)menuHeaderLayout.findViewById(R.id.menu_user_name)).setText("Hi " + DataHolder.getInstance().getCurrentAgent().getAgentName());
            ((TextView)menuHeaderLayout.findViewById(R.id.menu_signin)).setText("Sign out");
            menuHeaderLayout.findViewById(R.id.menu_divider).setVisibility(View.GONE);
            menuHeaderLayout.findViewById(R.id.menu_signup).setVisibility(View.GONE);
            menu.findItem(R.id.account).setVisible(true);
            menu.findItem(R.id.properties).setVisible(true);
            menu.findItem(R.id.chat).setVisible(true);
            menu.findItem(R.id.add_property_menu).setVisible(true);
            menu.findItem(R.id.settings).setVisible(true);
        } else {
            ((TextView)menuHeaderLayout.findViewById(R.id.menu_user_name)).setText("Hi Guest");
            ((TextView)menuHeaderLayout.findViewById(R.id.menu_signin)).setText("Sign In");
            menuHeaderLayout.findViewById(R.id.menu_divider).setVisibility(View.VISIBLE);
            menuHeaderLayout.findViewById(R.id.menu_signup).setVisibility(View.VISIBLE);
            menu.findItem(R.id.account).setVisible(false);
            menu.findItem(R.id.properties).setVisible(false);
            menu.findItem(R.id.chat).setVisible(false);
            menu.findItem(R.id.add_property_menu).setVisible(false);
            menu.findItem(R.id.settings).setVisible(false);
        }

        // Returns the default result, so the menu still opens as normal.
        return super.onMenuOpened(featureId, menu);
    }

    /**
     * Rebuilds the drawer on every return to the screen, so a sign-in or sign-out done in another
     * activity is reflected here.
     */
    @Override
    protected void onResume() {

        // Setup navigation view
        if (mNavigationView != null)
            setupDrawerContent(mNavigationView);

        super.onResume();
    }


    /**
     * Without permission it only asks for it; the location read then happens in
     * onRequestPermissionsResult.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Getting Location Permissions
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
        else
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
    }

    /**
     * Nothing is done on suspension; mLastLocation keeps its previous value.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * A failed connection is ignored, leaving mLastLocation as it was.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    protected void onStart() {
        // Paired with disconnect in onStop; connecting is asynchronous, and onConnected runs once
        // it succeeds.
        mGoogleApiClient.connect();
        super.onStart();
    }

    @Override
    protected void onStop() {
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // Rechecks the permission state directly instead of reading grantResults, so the
                // branch follows the current grant.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                else
                    Toast.makeText(this, "Please enable the permission to get your current location from Settings of your device.", Toast.LENGTH_SHORT).show();

                break;
            }
        }
    }
}
