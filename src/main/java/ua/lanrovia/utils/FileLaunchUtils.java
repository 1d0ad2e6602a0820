package ua.lanrovia.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

import ua.lanrovia.R;

/**
 * Utility class for opening material files
 */
public class FileLaunchUtils {

    /**
     * Opens a local file in a viewer app. The MIME type comes from the file extension. The file is
     * passed as a file:// URI, which works because the application clears the StrictMode VM
     * policy. Text with a scheme (http://, https://, content://) is opened as that URI instead.
     * A missing file or a missing viewer gives a message.
     *
     * @param context context to start the viewer from
     * @param path    absolute file path or URI text
     */
    public static void openFile(Context context, String path) {
        String text = path.trim();
        Intent intent = new Intent(Intent.ACTION_VIEW);

        if (text.contains("://")) {
            intent.setData(Uri.parse(text));
        } else {
            File file = new File(text);
            if (!file.isFile()) {
                Toast.makeText(context, R.string.message_file_not_found, Toast.LENGTH_SHORT).show();
                return;
            }
            intent.setDataAndType(Uri.fromFile(file), getMimeType(file.getName()));
        }

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.message_no_app_to_open_file, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * @return the MIME type of the file name's extension, or the any-type wildcard when it is unknown
     */
    private static String getMimeType(String fileName) {
        int dotIndex = fileName.lastIndexOf('.');
        String extension = dotIndex < 0 ? "" : fileName.substring(dotIndex + 1).toLowerCase(Locale.US);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mimeType == null ? "*/*" : mimeType;
    }
}
