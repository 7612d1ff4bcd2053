/*
 * Static helpers for an Android app: centred toasts, a connectivity check, stream and file
 * copying, exporting the app databases to external storage, resolving attachment directories and
 * files, converting dates, converting between dp and pixels, reading screen size and reporting the
 * package version. The attachment directory getters all go through getDirectory, and the file
 * getters add getFilePath, which appends a name to the trailing separator that getDirectory
 * guarantees. The date helpers share the formatters held on MainApp (uiSDF, userInputSDF, dbSDF,
 * docSDF), so a setting changed on one, such as leniency, persists for every later caller. copyDB
 * and copyUsersDB do nothing unless Constants.COPY_DB is set, and then hand a data-relative path
 * to copyDB2SDCard.
 */
package onsite.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.syvivia.onsite.MainApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import onsite.common.orm.DatabaseHelper;
import onsite.common.orm.LoginUsersDbHelper;

/**
 * Covers the deprecated platform calls below, such as NetworkInfo, getExternalStorageDirectory and
 * getDefaultDisplay.
 */
@SuppressWarnings("deprecation")
public class Util {

	/**
	 * Log tag passed to ULog by the methods below.
	 */
	public static final String TAG = "Util";
	/**
	 * Density scale that DPFromPixel and PixelFromDP treat as the baseline that input values were
	 * measured at.
	 */
	private static final float DEFAULT_HDIP_DENSITY_SCALE = 1.5f;

	/**
	 * Show a centered toast. The text is long one.
	 * 
	 * @param context
	 * @param resid
	 *            information i.e. "pls connect to net"
	 */
	public static void showLongDurationToast(Context context, int resid) {
		// Resolves the resource id to text and delegates, so both overloads show the same centred
		// toast.
		showLongDurationToast(context, context.getString(resid));
	}

	/**
	 * Show a centered toast. The text is long one.
	 * 
	 * @param context
	 * @param msg
	 *            information i.e. "pls connect to net"
	 */
	public static void showLongDurationToast(Context context, String msg) {
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
		// CENTER with zero x and y offsets places the toast in the middle of the screen instead of
		// at its default position.
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Show a centered toast. The text is short one.
	 * 
	 * @param context
	 * @param resid
	 *            information i.e. "pls connect to net"
	 */
	public static void showShortDurationToast(Context context, int resid) {
		showShortDurationToast(context, context.getString(resid));
	}

	/**
	 * Show a centered toast. The text is short one.
	 * 
	 * @param context
	 * @param msg
	 *            information i.e. "pls connect to net"
	 */
	public static void showShortDurationToast(Context context, String msg) {
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	

	/**
	 * Check the network(WiFi or Mobile) status is connecting
	 * 
	 * @param context
	 *            of application
	 * @return true if the network type is connecting or connected, otherwise
	 *         return false.
	 */
	public static boolean hasNetwork(Context context, int type) {
		// type is a ConnectivityManager TYPE_ constant such as TYPE_WIFI; a device without that
		// network type gives null info, which is reported as false.
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getNetworkInfo(type);
		return (info != null && info.isConnectedOrConnecting());

	}
	
	
	/**
	 * Copies until read reports end of stream; neither stream is closed here, so the caller owns
	 * both. bufferSize only sets the chunk size per read.
	 */
	public static void copy(InputStream inputStream, OutputStream outputStream,
			int bufferSize) throws IOException {
		byte[] buffer = new byte[bufferSize];

		int amount = 0;

		while (true) {
			amount = inputStream.read(buffer);

			if (amount < 0) {
				break;
			}

			// Only amount bytes are written because a read may fill part of the buffer: a 10-byte
			// stream with a 4-byte buffer writes 4, 4 and then 2 before read returns -1.
			outputStream.write(buffer, 0, amount);
		}
	}
	
	/**
	 * A missing source does nothing. An existing destination is overwritten. Errors are printed
	 * and swallowed; the result tells whether the copy happened.
	 */
	public static boolean copyFileTo(String source, String destination,
			boolean removeOld) {
		try {
			File sfile = new File(source);
			File dfile = new File(destination);
			if (sfile.exists()) {
				FileChannel src = new FileInputStream(sfile).getChannel();
				FileChannel dst = new FileOutputStream(dfile).getChannel();
				// Transfers the whole source, from position 0 up to its current size, through the
				// channels in one call.
				dst.transferFrom(src, 0, src.size());
				src.close();
				dst.close();

				if (removeOld) {
					// Deleting only after the transfer turns the copy into a move; the result
					// reports the copy, not whether the delete succeeded.
					sfile.delete();
				}
				return true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
    /**
     * The path is relative to the data directory, so copyDB2SDCard resolves it to the app's
     * databases folder under it; the copy keeps the database's own name at the root of external
     * storage.
     */
    public static void copyDB() {
		String packageName = MainApp.getAppContext().getPackageName();

		if (Constants.COPY_DB) {
			String databaseName = DatabaseHelper.getDBHelper(MainApp.getAppContext()).getDatabaseName();
			ULog.log(TAG, databaseName);
			copyDB2SDCard("/data/"+packageName+"/databases/"+databaseName, databaseName, false);
		}
		
	}
    
    /**
     * Same export as copyDB for the login users database, written as users.db so it does not
     * overwrite the main database copy.
     */
    public static void copyUsersDB() {
		String packageName = MainApp.getAppContext().getPackageName();

		if (Constants.COPY_DB) {
			String databaseName = LoginUsersDbHelper.getDBHelper(MainApp.getAppContext()).getDatabaseName();
			ULog.log(TAG, databaseName);
			copyDB2SDCard("/data/"+packageName+"/databases/"+databaseName, "users.db", false);
		}
		
	}

	/**
	 * source is resolved under Environment.getDataDirectory() and destination under the external
	 * storage root. Nothing is copied when external storage is not writable or the source is
	 * missing, and errors are only printed, so callers get no result.
	 */
	public static void copyDB2SDCard(String source, String destination, boolean removeOld) {
		try {
			File sd = Environment.getExternalStorageDirectory();
			File data = Environment.getDataDirectory();
			
			
			if (sd.canWrite()) {
				File sfile = new File(data, source);
				File dfile = new File(sd, destination);
				if (sfile.exists()) {
					FileChannel src = new FileInputStream(sfile).getChannel();
					FileChannel dst = new FileOutputStream(dfile).getChannel();
					dst.transferFrom(src, 0, src.size());
					src.close();
					dst.close();
					if (removeOld) {
						sfile.delete();
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}

	/**
	 * Compares the text after the last dot, lowercased: "Photo.JPG" gives "jpg" and true. With no
	 * dot, lastIndexOf gives -1, the substring starts at 0 and the whole name is compared.
	 */
	public static final boolean isImageFile(String fileName) {
		fileName = fileName.substring(fileName.lastIndexOf(".") + 1)
				.toLowerCase();
		return (fileName.equals("jpg") || fileName.equals("jpeg")
				|| fileName.equals("gif") || fileName.equals("png")
				|| fileName.equals("bmp"));
	}
	
	public static boolean isInvalidWindowsFileName(String fileName){
		// Matches any one of the characters \ / : * ? " < > |, so "a:b.txt" returns true.
		Pattern pattern = Pattern.compile("[\\\\/:*?\"<>|]");
		Matcher matcher = pattern.matcher(fileName);
		return matcher.find();
	}
	

	/**
	 * Opens the file in another app through a FileProvider content URI rather than a file path.
	 */
	public static void openFile(Context context, File file) {
		String fileName = file.getName();
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
		// NEW_TASK lets this start from a non-Activity context. NO_HISTORY keeps the viewer out of
		// the back stack. The viewer may read the provider's URI.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if (isImageFile(fileName)) {
			// The authority must match a provider declared in the manifest, and the file must lie
			// in a path that provider exposes, or getUriForFile throws IllegalArgumentException.
			Uri uri = FileProvider.getUriForFile(context, "com.syvivia.onsite.MainApp.provider", file);
			
			intent.setDataAndType(uri, "image/*");
		} else {
			String type = URLConnection.guessContentTypeFromName(fileName);
			if (type == null) {
				type = "*/*";
			}
			// Lowercased because intent filters compare MIME types case-sensitively.
			type = type.toLowerCase();
			
			Uri uri = FileProvider.getUriForFile(context, "com.syvivia.onsite.MainApp.provider", file);
			intent.setDataAndType(uri,type);

		}

		// Throws ActivityNotFoundException when no installed app handles the intent.
		context.startActivity(intent);
	}
	
	/**
	 * external true uses the shared public directory for the type and returns null if media is not
	 * mounted; false uses the app-specific external directory, where the mount state is not
	 * checked. The subdirectory is created if needed and the absolute path is returned with a
	 * trailing separator, e.g. Pictures plus "issue/uploads" gives ".../Pictures/issue/uploads/".
	 */
	private static String getDirectory(Context context, String type, String subDirectory, boolean external) {

	 	String state = Environment.getExternalStorageState();
	 	File file = null;
		if (external) {
			if (Environment.MEDIA_MOUNTED.equals(state)) {
			    // We can read and write the media
				file = Environment.getExternalStoragePublicDirectory(type);
			} else {
				return null;
			}
		} else {
			file = context.getExternalFilesDir(type);
		}
		
	    
	    String base_path = file.getPath() + File.separator;
	    base_path += subDirectory;
		File subDirectoryf = new File(base_path);
		// The mkdirs result is not checked; an existing directory is fine.
		subDirectoryf.mkdirs();
		String path = subDirectoryf.getAbsolutePath();
	    if (!path.endsWith(File.separator)){
	    	path += File.separator;
	    }
		return path;
	}
	
	public static String getDeviceCameraDirectory(Context context) {
		// Camera images go to a public DCIM subdirectory.
		return getDirectory(context, Environment.DIRECTORY_DCIM, "OnSite Images", true);
	}
	
	public static String getIssueAttachmentUploadDirectory(Context context) {
		return getDirectory(context, Environment.DIRECTORY_PICTURES, "issue" + File.separator + "uploads", false);
	}
	
	public static String getDocumentAttachmentUploadDirectory(Context context) {
		return getDirectory(context, Environment.DIRECTORY_PICTURES, "document" + File.separator + "uploads", false);
	}
	
	public static String getIssueAttachmentDirectory(Context context) {
		return getDirectory(context, Environment.DIRECTORY_PICTURES, "issue" + File.separator + "attachments", false);
	}
	
	public static String getDocumentAttachmentDirectory(Context context) {
		// Unlike the issue directories, document attachments sit in the public Pictures directory,
		// so this and getDocumentAttachmentFile depend on external storage being mounted.
		return getDirectory(context, Environment.DIRECTORY_PICTURES, "document" + File.separator + "attachments", true);
	}
	
	public static String getIssueAttachmentThumbnailDirectory(Context context) {
		return getDirectory(context, Environment.DIRECTORY_PICTURES, "issue" + File.separator + "thumbnails", false);
	}

	/**
	 * Relies on directory ending in a separator, as getDirectory ensures; returns the path only
	 * when the file exists, otherwise null.
	 */
	private static String getFilePath(String directory, String filename) {
		directory += filename;
		File file = new File(directory);
	    if (file.exists()) {
	    	return file.getPath();
	    } else {
	    	return null;
	    }
	}

	public static String getIssueAttachmentFile(Context context, String filename) {
		return getFilePath(getIssueAttachmentDirectory(context), filename);
	}

	public static String getDocumentAttachmentFile(Context context, String filename) {
		return getFilePath(getDocumentAttachmentDirectory(context), filename);
	}
	
	public static String getIssueAttachmentThumbnailFile(Context context, String filename) {
		return getFilePath(getIssueAttachmentThumbnailDirectory(context), filename);
	}
			
	public static CharSequence convertDateToUIFormatDateString(Date date) {

		// Only the pattern of the shared UI formatter is used; the formatting itself is done by
		// Android's DateFormat.
		CharSequence date_cs = android.text.format.DateFormat.format(
				MainApp.uiSDF.toPattern(), date);
		return date_cs;
	}
	
	/**
	 * Re-renders a UI-format date in the user-input pattern; text that does not parse is returned
	 * unchanged.
	 */
	public static CharSequence convertUIFormatDateStringToUserInputFormatDateString(
			String dateStr) {
		
		Date date = null;
		try {
			date = MainApp.uiSDF.parse(dateStr);
		} catch (ParseException e) {
			e.printStackTrace();
			return dateStr;
		}
		CharSequence date_cs = android.text.format.DateFormat.format(
				MainApp.userInputSDF.toPattern(), date);
		return date_cs;
		
	}
	
	public static Date getUserInputFormatDate(String dateStr) {
		Date date = null;

		try {	
			// Strict parsing rejects out-of-range fields instead of rolling them over, and the
			// setting stays on the shared formatter for later callers. A parse failure is logged
			// and null is returned.
			MainApp.userInputSDF.setLenient(false);
			date = MainApp.userInputSDF.parse(dateStr);
			
		} catch (ParseException e) {
			ULog.log(TAG, e.getMessage());
		}
		return date;
	}
	public static CharSequence getUserInputFormatDateString(Date date) {
		return MainApp.userInputSDF.format(date);
	}
	
	public static CharSequence getUIFormatDateString(Date date) {
		return MainApp.uiSDF.format(date);
	}
	
	public static String getDocumentEditFormatDateString(Date date) {
		return MainApp.docSDF.format(date);
	}
	
	public static Date getDBFormatDate(String dateStr) {
		Date date = null;

	    // Null or empty input returns null without attempting a parse; unparseable text also ends
	    // as null.
	    if (dateStr == null || dateStr.isEmpty()) {
	      return null;
	    }

	    try {
	    	date = MainApp.dbSDF.parse(dateStr);
	    } catch (ParseException e) {
	    	e.printStackTrace();
	    }
		return date;
	}

	public static long getSecondsSinceUnixEpoch(String dateStr) {
		Date date = getDBFormatDate(dateStr);
		long time = 0;
		
		if (date != null) {
			// Integer division truncates milliseconds: 1500 ms gives 1. Null, empty or unparseable
			// input yields 0.
			time = date.getTime() / 1000;
		}
		return time;
	}

	public static CharSequence getDBFormatDateString(Date date) {
		// A null date gives an empty string rather than an exception.
		CharSequence date_cs = "";
	    if (date != null) {
	    	date_cs = MainApp.dbSDF.format(date);
	    }
		return date_cs;
	}

	public static CharSequence convertDateStringToUIFormatDateString(
			String dateStr) {
		Date date = null;
		try {
			// A null dateStr throws NullPointerException here; unparseable text is returned
			// unchanged.
			date = MainApp.dbSDF.parse(new String(dateStr));
		} catch (ParseException e) {
			e.printStackTrace();
			return dateStr;
		}
		CharSequence date_cs = android.text.format.DateFormat.format(
				MainApp.uiSDF.toPattern(), date);
		return date_cs;
	}
	
    public static int DPFromPixel(Context context, int pixel) {
    	// Treats pixel as measured at density 1.5 and rescales to this device: 30 at density 2.0
    	// gives 30 / 1.5 = 20, times 2.0 = 40, truncated to int.
    	return (int)((pixel / DEFAULT_HDIP_DENSITY_SCALE) * context.getResources().getDisplayMetrics().density);
    }
    
    public static int PixelFromDP(Context context, int dp) {
    	// Inverse of DPFromPixel: 40 at density 2.0 gives 40 / 2.0 = 20, times 1.5 = 30.
    	return (int)((dp / context.getResources().getDisplayMetrics().density) * DEFAULT_HDIP_DENSITY_SCALE);
    }
	
    public static float dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Multiplies by the device density without rounding: 10 dip at density 2.0 gives 20.0.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

	public static int getScreenWidth(Context context) {
		 WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		 Display display = wm.getDefaultDisplay();

		 DisplayMetrics metrics = new DisplayMetrics();
		 // The metrics reflect the current orientation, so width and height swap when the device
		 // rotates.
		 display.getMetrics(metrics);
		 int width = metrics.widthPixels;

		 return width;
	}
	
	public static int getScreenHeight(Context context) {
		 WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		 Display display = wm.getDefaultDisplay();
		 
		 DisplayMetrics metrics = new DisplayMetrics();
		 display.getMetrics(metrics);
		 int height = metrics.heightPixels;
		 
		 return height;
	}
	
	
	/**
	 * Returns versionCode and versionName joined by a colon, or "[unknown]" when the package
	 * cannot be found.
	 */
	public static String getPackageVersionAndName(Context context) {
		
		String result = "";
		String packageName = context.getPackageName();
	    try {
	        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
	        result = packageInfo.versionCode+":"+packageInfo.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	        result = "[unknown]";
	    }
		
		return result;
	}
	
}
