/*
 * Background task that posts the app id, version and paid state to the configured server's
 * supported-apps script and reads the whole reply as one string. If the reply parses as a JSON
 * array, it is stored in the supported preference and the app list is reloaded from it. JSON
 * errors are logged, other exceptions are caught, and in both cases the stored list stays as it
 * was. The context is returned whether or not the fetch worked.
 */
package net.braritor.statusgrabber.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import net.braritor.statusgrabber.R;

import org.json.JSONArray;
import org.json.JSONException;

class SupportedAppsFetcher extends AsyncTask<Context, Context, Context> {

    @Override
    protected Context doInBackground(Context... contexts) {
       if(contexts == null || contexts[0] == null){
            return null;
       }
        HttpURLConnection urlConnection = null;
        try {
            // The base address comes from the server preference, with a built-in default when it
            // is unset.
            URL url = new URL(StatusUtils.getPrefs(contexts[0]).getString("server", "https://statusgrabber.example") + "/app_scripts/status_grabber/StatusAppService.php");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            PrintStream printStream = new PrintStream(urlConnection.getOutputStream());
            // The body is sent as form-style fields, each starting with &, so it begins with an
            // empty field.
            printStream.print("&AppId=net.braritor.statusgrabber");
            printStream.print("&AppVersion=15");
            // Paid is the current hasRemovedAds result, sent as true or false.
            printStream.print("&Paid="+StatusUtils.hasRemovedAds());
            InputStream inputStream = urlConnection.getInputStream();
            printStream.flush();
            if (printStream.checkError()) {
                String errorMessage = contexts[0].getString(R.string.error_sending_request_to_server);
                return contexts[0];
            } else {
                printStream.close();
                Scanner scanner = new Scanner(inputStream);
                StringBuilder ss = new StringBuilder();
                // Lines are joined without separators, so a reply over several lines becomes one
                // string before parsing.
                while (scanner.hasNextLine()) {
                    ss.append(scanner.nextLine());
                }
                scanner.close();
                StatusUtils.log("e", SupportedAppsFetcher.class.getSimpleName(), "doInBackground: Message from server: " + ss.toString(),  null);

                //validate json using JSONArray
                try {
                // Parsed only to check it; the raw text, not the parsed array, is what gets
                // stored.
                new JSONArray(ss.toString());

                    StatusUtils.getPrefs(contexts[0]).edit()
                            .putString("supported", ss.toString())
                            .apply();

                    // Reloaded right after the write so the new list takes effect in this process
                    // without a restart.
                    StatusUtils.loadSupportedApps(contexts[0]);
                }catch (JSONException ev){
                    StatusUtils.log("e", "Updater", "doInBackground: Error:", ev);
                    String errorMessage = contexts[0].getString(R.string.invalid_response,
                            ev.getMessage());
                }
            }
        } catch (Exception e) {
            String errorMessage = contexts[0].getString(R.string.error_check_update,
                    e.getMessage());
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }
        return contexts[0];
    }
}
