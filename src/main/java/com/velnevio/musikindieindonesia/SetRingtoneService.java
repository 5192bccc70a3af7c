/*
 * Runs each request on the IntentService worker thread, one at a time. onHandleIntent checks the
 * extras, openAudio opens the source stream, and addSound writes the copy and registers it in
 * MediaStore. Only a non-null content Uri is made the default sound. Every path, a rejected
 * request or a caught error included, ends in exactly one broadcast, so a waiting screen always
 * hears back. onHandleIntent owns the input stream and closes it; copy closes only the output.
 */
package com.velnevio.musikindieindonesia;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets an audio item as the device's ringtone, notification or alarm sound: copies the item's
 * audio (a bundled asset or a remote file) into the matching public folder of the external
 * storage, adds it to MediaStore with the flag of that type, makes it the default sound of the
 * type and answers with the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
    static final String AUDIO_ITEM = "com.velnevio.musikindieindonesia.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.velnevio.musikindieindonesia.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.velnevio.musikindieindonesia.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.velnevio.musikindieindonesia.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.velnevio.musikindieindonesia.SetRingtoneService.ERROR";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Starts as ERROR, so any early exit or caught exception reports failure without extra
        // code.
        String result = ERROR;
        if (intent != null)
        {
            AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
            String folder = intent.getStringExtra(AUDIO_FOLDER);
            // A missing type means ringtone. A type that getDirectoryName does not list, such as
            // RingtoneManager.TYPE_ALL, gives a null directory and the request ends with ERROR.
            int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            String directory = getDirectoryName(type);
            // A live stream has no end, so it is never copied; the request also needs a uri and a
            // known folder.
            if ((item != null) && (item.uri != null) && !item.type.isLiveStream() && (directory != null))
            {
                try
                {
                    Uri uri;
                    InputStream in = openAudio(item, folder);
                    try
                    {
                        uri = addSound(in, item, type, directory);
                    }
                    finally
                    {
                        // Closed even when addSound throws, so neither an HTTP stream nor an asset
                        // handle is left open.
                        in.close();
                    }
                    if (uri != null)
                    {
                        // Runs only after the copy is fully written and registered, so the default
                        // never points at a half-written file.
                        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                        result = RINGTONE_SET;
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                catch (SecurityException e)
                {
                    // Without the WRITE_SETTINGS permission the default can not be changed.
                    e.printStackTrace();
                }
            }
        }
        // The action of the sent Intent is the result itself, so receivers filter on RINGTONE_SET
        // or ERROR; no extras are attached.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    // The public folder for each RingtoneManager type, null for any other type.
    private static String getDirectoryName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    // Opens the asset (folder + "/" + uri) or the remote file over HTTP.
    private InputStream openAudio(AudioItem item, String folder) throws IOException
    {
        // Assets are looked up under the optional folder. Uri "a.mp3" with folder "sounds" opens
        // "sounds/a.mp3"; a null or empty folder opens "a.mp3" at the asset root.
        if (item.isAsset())
        {
            String assetFile = item.uri;
            if ((folder != null) && !"".equals(folder))
                assetFile = folder + "/" + assetFile;
            return getAssets().open(assetFile);
        }
        HttpURLConnection connection = (HttpURLConnection)new URL(item.uri).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // getResponseCode sends the request. Any code other than 200 closes the connection and
        // becomes an IOException, which onHandleIntent turns into ERROR.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK)
        {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    // Copies the audio into the type's public folder of the external storage and adds it to
    // MediaStore as a sound of that type. From Android 10 on MediaStore writes the file itself.
    private Uri addSound(InputStream in, AudioItem item, int type, String directory) throws IOException
    {
        // The stored file name is the uri's last path segment: a path ending in /song.mp3 gives
        // "song.mp3", and a uri with no path segments falls back to "sound".
        String name = Uri.parse(item.uri).getLastPathSegment();
        if ((name == null) || "".equals(name))
            name = "sound";
        // The MIME type is guessed from the name's extension. An unknown guess, as for "sound"
        // with no extension, or one outside audio/ becomes audio/mpeg.
        String mimeType = URLConnection.guessContentTypeFromName(name);
        if ((mimeType == null) || !mimeType.startsWith("audio/"))
            mimeType = "audio/mpeg";
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null) ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        if (item.artist != null)
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // Exactly one of the three flags is true, the one that matches the requested type, and
        // IS_MUSIC is always false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            // IS_PENDING 1 keeps the new row hidden from other apps while the bytes are written;
            // it is cleared to 0 only after a full copy.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null)
                return null;
            try
            {
                OutputStream out = resolver.openOutputStream(uri);
                if (out == null)
                    throw new IOException("Cannot write " + uri);
                copy(in, out);
            }
            catch (IOException e)
            {
                // A failed write deletes the pending row, so no empty entry is left in MediaStore.
                resolver.delete(uri, null, null);
                throw e;
            }
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
            return uri;
        }
        // Before Android 10 the file is written directly into the public folder, which is created
        // when missing; a file of the same name is overwritten.
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        File file = new File(dir, name);
        try
        {
            copy(in, new FileOutputStream(file));
        }
        catch (IOException e)
        {
            // A partly written file is deleted before the error is passed on.
            file.delete();
            throw e;
        }
        // Here the insert comes after the copy, so DATA and SIZE give MediaStore the finished
        // file's path and length.
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        try
        {
            // Reads in 8 KB chunks until the end of the stream.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        }
        finally
        {
            out.close();
        }
    }
}
