package com.quaredex.lagunikeardila;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class AboutDialogs {

    static AlertDialog createAboutDialog(Context context) {

        String title = context.getString(R.string.about_dialog_title, context.getString(R.string.app_name));
        // Both the inflated view and the builder use this themed context so they share one style,
        // while strings are still read through the plain context.
        Context themedContext = new ContextThemeWrapper(context, R.style.AboutDialog);
        View aboutView = View.inflate(themedContext, R.layout.about_dialog, null);

        TextView appVersion = (TextView)aboutView.findViewById(R.id.app_version);
        // Every view lookup below is null-checked, so a layout variant without that id is skipped
        // instead of failing.
        if (appVersion != null) {
            String version = getAppVersion(context);
            // The version goes into an HTML-formatted string, so markup in the resource text is
            // rendered.
            appVersion.setText(Html.fromHtml(context.getString(R.string.about_dialog_app_version, version)));
        }
        TextView developer = (TextView)aboutView.findViewById(R.id.app_developer);
        if (developer != null) {
            // The developer line starts hidden in the layout and is shown only here.
            developer.setText(Html.fromHtml(context.getString(R.string.about_dialog_developed_by, "<b>Example Developer</b>")));
            developer.setVisibility(View.VISIBLE);
        }
        TextView buildVersion = (TextView)aboutView.findViewById(R.id.build_version);
        if (buildVersion != null) {
            buildVersion.setText(context.getString(R.string.about_dialog_build_version, "4.6.2/336"));
        }
        TextView copyright = (TextView)aboutView.findViewById(R.id.copyright);
        if (copyright != null) {
            String year = "2016";
            copyright.setText(context.getString(R.string.about_dialog_copyright, year));
        }
        // The separator is shown while the three branding views below and the custom text are
        // hidden.
        View separator = aboutView.findViewById(R.id.about_separator);
        if (separator != null ) {
            separator.setVisibility(View.VISIBLE);
        }
        View aboutAndromo = aboutView.findViewById(R.id.about_andromo);
        if (aboutAndromo != null) {
            aboutAndromo.setVisibility(View.GONE);
        }
        View andromoLogo = aboutView.findViewById(R.id.andromo_logo);
        if (andromoLogo != null) {
            andromoLogo.setVisibility(View.GONE);
        }
        View andromoBanner = aboutView.findViewById(R.id.andromo_banner);
        if (andromoBanner != null) {
            andromoBanner.setVisibility(View.GONE);
        }
        TextView customText = (TextView)aboutView.findViewById(R.id.custom_text);
        if (customText != null) {
            customText.setVisibility(View.GONE); 
        }
        // Analytics settings are initialised before the analytics notice is hidden.
        AnalyticsSettings.init();
        View analytics = aboutView.findViewById(R.id.analytics_notice);
        if (analytics != null) {
            analytics.setVisibility(View.GONE);
        }
        // The OK button has no listener, so pressing it only dismisses the dialog.
        return new AlertDialog.Builder(themedContext)
            .setTitle(title)
            .setView(aboutView)
            .setPositiveButton(android.R.string.ok, null)
            .setIcon(R.drawable.ic_launcher_icon)
            .create();
    }
    
    /**
     * Returns the installed package's versionName, or the empty string when the package manager
     * cannot find this package.
     */
    private static String getAppVersion(Context context) {

        String result = "";
        try {
            result = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .versionName;
        } catch (PackageManager.NameNotFoundException e) { }
        return result;
    }
    
}
