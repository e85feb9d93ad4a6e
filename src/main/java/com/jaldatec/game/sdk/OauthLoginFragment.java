/*
 * Runs an OAuth browser step inside the app. The host activity supplies the authorization URL to
 * open and the callback prefix to watch for. Every navigation passes through the WebViewClient,
 * which diverts matching URLs to the host's onOauthCallback and toggles a progress bar around page
 * loads.
 */
package com.jaldatec.game.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the provider's authorization page in a web view. A URL that starts with the callback URL is
 * not loaded but handed to the host activity, which must implement OauthProvider.
 */
public class OauthLoginFragment extends Fragment {

	public interface OauthProvider {
		String getOauthAuthorizationUrl();

		String getOauthCallbackUrl();

		void onOauthCallback(String url);
	}

	private OauthProvider oauthProvider;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails at attach time, so a wrongly wired host breaks at once rather than on the first
		// redirect.
		if (!(activity instanceof OauthProvider)) {
			throw new RuntimeException(activity.getClass().getName() + " must implement " + OauthProvider.class.getName());
		}
		oauthProvider = (OauthProvider) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared on detach; the null check in shouldOverrideUrlLoading then lets a late redirect
		// load in the web view instead of reaching a gone activity.
		oauthProvider = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_oauth_login, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final View progressBar = view.findViewById(R.id.progressBar);
		WebView webView = (WebView) view.findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (oauthProvider != null && url.startsWith(oauthProvider.getOauthCallbackUrl())) {
					oauthProvider.onOauthCallback(url);
					return true;
				}
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
			}
		});
		// Relies on onAttach having set the provider, which always precedes onViewCreated.
		webView.loadUrl(oauthProvider.getOauthAuthorizationUrl());
	}
}
