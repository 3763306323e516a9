/*
 * Turns a path, file or Uri into a Uri other apps can open. The Uri and String overloads normalize
 * their input and fall through to the File overload, which asks FileProvider for a content Uri
 * under the authority of the package name plus ".file.provider". Content, http and https strings
 * pass through unchanged.
 */
package com.torvirex.Camly.service;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class GenericFileProvider extends FileProvider {

    public static Uri getUri(Uri uri, Context context){
        if (uri == null) return uri;

        try{
            String PATH = "file".equals(uri.getScheme()) && uri.getPath() != null
                    ? uri.getPath() : uri.toString();
            return getUri(PATH, context);
        }catch (Throwable e){ e.printStackTrace(); }

        return uri;
    }

    public static Uri getUri(File file, Context context){
        if (file == null)
            return null;

        if (context == null)
            return null;

        return getUriForFile(context, context.getApplicationContext()
                .getPackageName() + ".file.provider", file);
    }

    public static Uri getUri(String PATH, Context context){

        if (PATH == null)
            return null;

       if (PATH.startsWith("content://")){
            return Uri.parse(PATH);
        }
        if (PATH.startsWith("http://"))
            return Uri.parse(PATH);
        if (PATH.startsWith("https://"))
            return Uri.parse(PATH);
        if (PATH.startsWith("file://"))
            PATH = PATH.substring("file://".length());
        try{
            return getUri(new File(PATH), context);
        }catch (Throwable e){ e.printStackTrace(); }

        return Uri.parse(PATH);
    }

}
