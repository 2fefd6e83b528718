/*
 * Background task that asks the configured server whether a newer version exists and reports the
 * outcome on the UI thread. doInBackground posts the app id and version, joins the reply into one
 * string and reads App.UpdateAvailable from it. It records updateAvailable, fetchSucceeded and an
 * error message in fields that onPostExecute then reads. With silent set, only an available update
 * can produce visible output; otherwise the user also sees a toast saying the app is up to date,
 * or the failure message.
 */
package net.braritor.statusgrabber.utils;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import app.ui.UpdateDialogFragment;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import net.braritor.statusgrabber.R;

import org.json.JSONException;
import org.json.JSONObject;

class UpdateChecker extends AsyncTask<Context, Context, Context> {
    /**
     * Written on the worker thread and read in onPostExecute; AsyncTask runs onPostExecute after
     * doInBackground finishes, so the values set there are the ones read.
     */
    private boolean updateAvailable;
    private boolean fetchSucceeded;
    private String message;
    /**
     * When true, the up-to-date toast, the error toasts and the fallback toast for a context that
     * is not an Activity are suppressed.
     */
    private final boolean silent;

    UpdateChecker(boolean silent){
        this.silent = silent;
    }

    @Override
    protected Context doInBackground(Context... contexts) {
       if(contexts == null || contexts[0] == null){
            return null;
       }
        HttpURLConnection urlConnection = null;
        try {
            // The base address comes from the server preference, with a built-in default when it
            // is unset.
            URL url = new URL(StatusUtils.getPrefs(contexts[0]).getString("server", "https://statusgrabber.example") + "/app_scripts/GeneralAppUpdater.php");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            PrintStream printStream = new PrintStream(urlConnection.getOutputStream());
            printStream.print("&AppId=net.braritor.statusgrabber");
            printStream.print("&AppVersion=15");
            InputStream inputStream = urlConnection.getInputStream();
            printStream.flush();
            // checkError reports a failed write of the request; the message is set and the context
            // is still returned so onPostExecute can show it.
            if (printStream.checkError()) {
                fetchSucceeded = false;
                message = contexts[0].getString(R.string.error_sending_request_to_server);
                return contexts[0];
            } else {
                printStream.close();
                Scanner scanner = new Scanner(inputStream);
                StringBuilder ss = new StringBuilder();
                updateAvailable = false;
                while (scanner.hasNextLine()) {
                    ss.append(scanner.nextLine());
                }
                scanner.close();
                StatusUtils.log("e", UpdateChecker.class.getSimpleName(), "doInBackground: Message from server: " + ss.toString(), null);
                try {
                    // Expects an object such as {"App":{"UpdateAvailable":true}}; a missing key or
                    // a wrong type throws JSONException and counts as a failed fetch.
                    updateAvailable = new JSONObject(ss.toString()).getJSONObject("App").getBoolean("UpdateAvailable");
                    StatusUtils.log("e", UpdateChecker.class.getSimpleName(), "doInBackground: update available: " + updateAvailable, null);
                    fetchSucceeded = true;
                } catch (JSONException ev) {
                    fetchSucceeded = false;
                    StatusUtils.log("e", "Updater", "doInBackground: Error:", ev);
                    message = contexts[0].getString(R.string.invalid_response, ev.getMessage());
                }
            }
        } catch (IOException e) {
            // Network errors become a failed fetch, with the error text put into the check-update
            // message.
            fetchSucceeded = false;
            message = contexts[0].getString(R.string.error_check_update, e.getMessage());
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }
        return contexts[0];
    }

    @Override
    protected void onPostExecute(Context context) {
        super.onPostExecute(context);
        // A null context comes from the early return in doInBackground when no context was given,
        // so nothing is shown.
        if(context == null) {
            StatusUtils.log("e", "Oops", "onPostExecute: There is not context",  null);
            return;
        }

        if(fetchSucceeded){
            if(!updateAvailable){
                if(!silent){
                    try {
                        StatusUtils.showToast(context, context.getString(R.string.latest_version));
                    }catch (Exception ex){}
                }
            }else{
                //show the update dialog
                Bundle args = new Bundle();
                // On this branch the flag passed to the dialog is always true.
                args.putBoolean("appUpdateAvailable", updateAvailable);

                UpdateDialogFragment fragment = UpdateDialogFragment.newInstance(context);
                fragment.setArguments(args);
                // Only an AppCompatActivity can host the dialog; a plain Activity gets neither
                // dialog nor toast, while a context that is not an Activity gets a toast unless
                // silent.
                if(context instanceof Activity){
                    if(context instanceof AppCompatActivity){
                        FragmentActivity activity = (AppCompatActivity) context;
                        try {
                            fragment.setCancelable(true);
                            // show throws IllegalStateException once the activity has saved its
                            // state; the dialog is then skipped without notice.
                            fragment.show(activity.getSupportFragmentManager(), "");
                        }catch (IllegalStateException ex){ }
                    }
                }else{
                    if(!silent) StatusUtils.showToast(context, "Could not show dialog");
                }
            }
        }else{
            if(!silent){
                StatusUtils.showToast(context, message);
            }
        }
    }
}
