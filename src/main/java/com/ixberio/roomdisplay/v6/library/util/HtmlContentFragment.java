/*
 * Shows the idle-screen content: a bundled distancing notice in COVID mode, otherwise an image or
 * a web page from a configured URL. onActivityCreated reads the URL, image flag, COVID flag and
 * current connectivity once, then setupFragment picks a single display path. The checks run in
 * order: COVID mode first, then the image flag, and only then the web page, which also needs a
 * connection. Images, bundled or remote, load through Glide into the ImageView. Web content goes
 * into a WebView set up with JavaScript on and a client that keeps link navigation inside the
 * view.
 */
package com.ixberio.roomdisplay.v6.library.util;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.ixberio.roomdisplay.v4.library.main.IMainActivity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.NetworkUtils;
import com.ixberio.roomdisplay.v6.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

public class HtmlContentFragment extends Fragment
{
    protected WebView _webView;
    protected View _view;
    protected String _url;
    protected boolean _isImage;
    /**
     * Connectivity is sampled once in onActivityCreated and is not refreshed, so a page skipped
     * while offline is only loaded when setupFragment or reloadwebPage runs again.
     */
    protected boolean _hasConnection;
    private boolean _covidmode;
    protected ImageView _imageView;
    private int covidSign;

    private int demoDs;

    protected IMainActivity _main;
    protected SharedPreferences _prefs;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState )
    {
        _view = inflater.inflate( R.layout.v6_html_content_fragment, container, false );

        return _view;
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {

        super.onActivityCreated( savedInstanceState );
        // The instance is not kept across configuration changes, so a rotation recreates the
        // fragment and the orientation-dependent drawables are chosen again.
        setRetainInstance( false );

        _prefs = new ObscuredSharedPreferences( getActivity().getApplicationContext(),
                PreferenceManager.getDefaultSharedPreferences( getActivity().getApplicationContext() ) );

        _webView = ( WebView ) _view.findViewById( R.id.v6_idle_webView );
        // An empty string means no URL is configured; setupFragment and reloadwebPage both treat
        // "" that way.
        _url = PreferenceWrapper.getString( _prefs, getString( R.string.config_v6_idle_screen_url ), "" );
        _isImage = PreferenceWrapper.getBoolean( _prefs, getString( R.string.config_v6_idle_screen_is_image ), false );
        _hasConnection = NetworkUtils.getConnectivityStatusBool( getActivity() );
        _imageView = ( ImageView ) _view.findViewById( R.id.v6_idle_imageView );
        _covidmode = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v6_covid_mode_enabled), false);

        setupFragment();

    }


    /**
     * Reloads the configured URL into the WebView, whatever the image and COVID settings are. It
     * does nothing when the URL is empty.
     */
    public void reloadwebPage()
    {
        if (_webView!=null && !_url.equals(""))
            _webView.loadUrl( _url );
    }

    protected void setupFragment()
    {
        // Runs with a URL or in COVID mode; COVID mode shows the notice even when no URL is set.
        if( !"".equals( _url ) || _covidmode)
        {
            if (_covidmode)
            {
                // The drawable is chosen by the orientation at setup time: portrait gets the
                // portrait variant, and any other orientation gets the landscape one.
                if ( getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT )
                {
                    covidSign = R.drawable.covid_notice_keep_distance_portrait;
                }
                else
                {
                    covidSign = R.drawable.covid_notice_keep_distance_landscape;
                }

                Glide.with( getActivity() ) .load( covidSign ).into( _imageView );
                _imageView.setVisibility( View.VISIBLE );
            }
            else if( _isImage )
            {
                if (_url.equals("demoMode")) // a hardcoded idle display used to show off RD6
                {

                    if ( getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT )
                    {
                        demoDs = R.drawable.rd6_ds_demo_portrait_2020;
                    }
                    else
                    {
                        demoDs = R.drawable.rd6_ds_demo_landscape_2020;
                    }
                    Glide.with( getActivity() ) .load(demoDs).into( _imageView );

                }
                else
                {
                    // In image mode the configured URL is given straight to Glide as the image
                    // source.
                    Glide.with( getActivity() ).load( _url ).into( _imageView );
                }
                _imageView.setVisibility( View.VISIBLE );

            }
            else if( _hasConnection )
            {
                // The client and settings are applied before loadUrl, so they already govern the
                // first page load.
                setupWebView();

                if ( _webView != null )
                {
                    _webView.loadUrl( _url );
                    _webView.setVisibility( View.VISIBLE );

                }
                else
                {
                    Log.d( "HtmlcontentFragment", "Webview's null: " );

                }
            }
            else
            {
                Log.d( "HtmlcontentFragment", "No connection to interwebz" );

            }
        }
        else
        {
            Log.d( "noUrl", "setupFragment: No Url found :(" );
        }

    }

    /**
     * JavaScript and the plugin state are switched on, and scroll bars are hidden so the page
     * fills the idle screen.
     */
    protected void setupWebView()
    {
        _webView.setWebViewClient( new myWebViewClient() );
        _webView.setVerticalScrollBarEnabled( false );
        _webView.setHorizontalScrollBarEnabled( false );
        WebSettings webSettings = _webView.getSettings();
        webSettings.setPluginState( WebSettings.PluginState.ON );
        webSettings.setJavaScriptEnabled( true);
    }

    public class myWebViewClient extends WebViewClient
    {
        @Override
        public void onPageStarted( WebView   view,
                                   String    url,
                                   Bitmap    favicon )
        {
            // Only delegates to the default behaviour.
            super.onPageStarted( view, url, favicon );
        }



        // Let the WebView itself follow links from within the Idle Screen webpage.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }

    }

}
