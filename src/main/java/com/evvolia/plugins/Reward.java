/*
 * Sends an id and a game id as a form-encoded POST on a new background thread and reports the
 * server's answer through a RewardCallback. The callback runs on that worker thread, not the
 * caller's thread. It receives either the first response line or "-1" when the request fails.
 */
package com.evvolia.plugins;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Reward {
    // Posts the id and game id to the reward server and passes the first response line,
    // or "-1" on failure, to the callback.
    public static void checkReward(final String gameid, final String uuid, final RewardCallback callback) {
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection urlConnection = null;
                try {
                    // Both values are URL-encoded so characters such as & or = cannot break the
                    // idx=...&gameid=... body.
                    String strUuid = URLEncoder.encode(uuid, "UTF-8");
                    String strGameid = URLEncoder.encode(gameid, "UTF-8");
                    String body = "idx=" + strUuid + "&gameid=" + strGameid;
                    URL url = new URL("https://rewards.example:33364/GameData/GameReward.aspx");
                    urlConnection = (HttpURLConnection) url.openConnection();
                    // Connecting and reading each time out after 5000 ms; a timeout ends up in the
                    // catch and yields "-1".
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setReadTimeout(5000);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoOutput(true);
                    urlConnection.setDoInput(true);
                    urlConnection.setUseCaches(false);
                    urlConnection.setDefaultUseCaches(false);
                    DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                    wr.write(body.getBytes("UTF-8"));
                    wr.flush();
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                    // Only the first line is read; an empty body makes readLine return null, which
                    // is passed to the callback as is.
                    String strResponse = br.readLine();
                    wr.close();
                    br.close();
                    callback.rewarded(strResponse);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure, including an error status that makes getInputStream throw, is
                    // reported as "-1".
                    callback.rewarded("-1");
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
        });
        th.start();
    }
}
