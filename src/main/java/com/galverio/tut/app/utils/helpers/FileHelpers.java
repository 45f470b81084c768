package com.galverio.tut.app.utils.helpers;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

public class FileHelpers {

    /**
     * Tipo MIME segun la extension del fichero, o null si no se conoce.
     */
    public static String getMimeType(String path) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        if (type == null) {
            type = URLConnection.guessContentTypeFromName(path);
        }
        return type;
    }

    /**
     * Ruta en disco de un fichero elegido en la galeria. Una URI file: no tiene proveedor que
     * consultar y se devuelve su ruta.
     */
    public static String getRealPathFromURI(Uri uri, Context context) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
        if (cursor == null) {
            return uri.getPath();
        }
        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String path = cursor.getString(columnIndex);
        cursor.close();
        return path;
    }

    // Nombre del fichero: el ultimo segmento de la url
    public static String getFileName(String url) {
        return Uri.parse(url).getLastPathSegment();
    }

    /**
     * Descarga con DownloadManager a tut_files en el almacenamiento externo. Los receivers de
     * ACTION_DOWNLOAD_COMPLETE abren el fichero desde esa misma ruta.
     */
    public static void donwloadFile(String url, Context context) {
        File carpeta = new File(Environment.getExternalStorageDirectory() + "/tut_files/");
        carpeta.mkdirs();

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDestinationUri(Uri.fromFile(new File(carpeta, getFileName(url))));

        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);
    }

    // Abre el fichero con la aplicacion que el sistema tenga para su tipo
    public static void openFile(Context context, File file) throws IOException {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), getMimeType(file.getPath()));
        context.startActivity(intent);
    }
}
