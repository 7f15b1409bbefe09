/*
 * Loads a paged list of playlists on an AsyncTask and hands the whole list to its View on the UI
 * thread. loadPlaylists requests each page in turn, following the "next" link, and puts a "My
 * Music" entry in front of the entries from the first successful page. onPostExecute then passes
 * the vector to onPlaylistLoaded, and onDetach cancels the task if one was started. Playlist holds
 * one entry's name, song count and the URL of its tracks.
 */
package com.lanvavik.pp.party;

import android.os.AsyncTask;

import com.lanvavik.pp.PPApplication;
import com.lanvavik.pp.R;
import com.lanvavik.pp.base.BasePresenter;
import com.lanvavik.pp.firebase.FirebaseUtils;
import com.lanvavik.pp.spotify.SpotifyUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddMusicPresenter implements BasePresenter {

    private final View mView;
    /**
     * The last task started by loadPlaylists, kept so onDetach can cancel it; a second call
     * replaces it without cancelling the first.
     */
    private AsyncTask<Void, Void, Vector<Playlist>> mLoadPlaylistTask;

    public AddMusicPresenter(View view) {
        mView = view;
    }

    @Override
    public void onAttach() {
    }

    @Override
    public void onDetach() {
        if (mLoadPlaylistTask != null) {
            // cancel(true) may interrupt the worker thread; a cancelled AsyncTask does not call
            // onPostExecute, so the view gets no list.
            mLoadPlaylistTask.cancel(true);
        }
    }

    public void loadPlaylists() {

        mLoadPlaylistTask = new AsyncTask<Void, Void, Vector<Playlist>>() {
            @Override
            protected Vector<Playlist> doInBackground(Void... params) {
                Vector<Playlist> returnPlaylists = new Vector<Playlist>();
                // The first page's URL comes from a string resource formatted with the id that
                // FirebaseUtils.getUserId returns.
                String url = PPApplication.getAppContext().getString(R.string.spotify_user_playlists_url, FirebaseUtils.getUserId());
                while (url != null) {
                    try {
                        URL requestUrl = new URL(url);
                        HttpURLConnection urlConnection = (HttpURLConnection) requestUrl.openConnection();
                        urlConnection.setDoOutput(false);
                        urlConnection.setDoInput(true);
                        urlConnection.setRequestMethod("GET");
                        urlConnection.setRequestProperty("Authorization","Bearer " + (SpotifyUtils.getAccessToken()));
                        urlConnection.connect();

                        int status = urlConnection.getResponseCode();
                        if (status == HttpURLConnection.HTTP_OK) {

                            StringBuffer data = new StringBuffer();
                            BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                            String dataPart;
                            while ((dataPart = in.readLine()) != null) {
                                data.append(dataPart);
                            }
                            in.close();

                            JSONObject json = new JSONObject(data.toString());
                            url = json.getString("next");
                            // A JSON null in "next" is read as the text "null"; turning it into
                            // null ends the loop after this page.
                            if ("null".equalsIgnoreCase(url))
                                url = null;

                            JSONArray items = json.getJSONArray("items");
                            int nbrOfPlaylists = items.length();

                            Playlist[] playlists = new Playlist[nbrOfPlaylists];

                            for (int i = 0; i < nbrOfPlaylists; i++) {
                                JSONObject item = items.getJSONObject(i);
                                playlists[i] = new Playlist();
                                playlists[i].name = item.getString("name");
                                JSONObject tracks = item.getJSONObject("tracks");
                                // total becomes the song count shown in the list, and href is the
                                // URL the fragment pages through when this playlist is opened.
                                playlists[i].nbrOfSongs = tracks.getInt("total");
                                playlists[i].tracksUrl = tracks.getString("href");
                            }
                            // "My Music" entry goes first, once
                            if (returnPlaylists.isEmpty()) {
                                Playlist myMusic = new Playlist();
                                // -1 marks an unknown count, for which the fragment's list leaves
                                // the song count blank.
                                myMusic.nbrOfSongs = -1;
                                myMusic.name = PPApplication.getAppContext().getString(R.string.my_music);
                                myMusic.tracksUrl = PPApplication.getAppContext().getString(R.string.spotify_my_music);
                                returnPlaylists.add(myMusic);
                            }

                            for (Playlist p : playlists) {
                                returnPlaylists.add(p);
                            }
                        } else {
                            // Stop paging on an error response
                            url = null;
                        }

                        urlConnection.disconnect();
                    } catch (IOException e) {
                        e.printStackTrace();
                        break;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        break;
                    }
                }


                // If the first page fails, the vector is empty and has no "My Music" entry; a
                // later failure keeps the pages read so far.
                return returnPlaylists;
            }

            @Override
            protected void onPostExecute(Vector<Playlist> results) {
                mView.onPlaylistLoaded(results);
            }
        };
        mLoadPlaylistTask.execute();
    }

    public interface View {

        void onPlaylistLoaded(Vector<Playlist> playlists);
    }
    /**
     * Filled only by the task above; nbrOfSongs is -1 for the "My Music" entry, and tracksUrl is
     * the first page of the playlist's tracks.
     */
    public class Playlist {
        public String name;
        public int nbrOfSongs;
        public String tracksUrl;
    }

}
