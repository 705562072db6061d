/*
 * Static helpers shared by the app: date formatting and parsing in local time or in a fixed GMT
 * pattern, thumbnail PNG storage keyed by an uppercased MAC address, and conversion of firmware
 * versions between dotted strings and comparable integers. They also build the support email and
 * main-screen intents. The dialog helpers show a confirm-before-leaving prompt on the UI thread
 * and swap a TextView's URL spans for app-specific clickable spans. The two date formatters are
 * shared static state. Storing and removing thumbnails both get their path from
 * setupThumbnailFile, so they always agree on the file name.
 */
package com.synevia.izon.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.widget.TextView;

import com.synevia.izon.R;
import com.synevia.izon.common.Constants;
import com.synevia.izon.models.Account;
import com.synevia.izon.ui.MainActivity;
import com.synevia.izon.ui.utils.StemClickableSpan;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

public class Utils {

	/**
	 * Formats with the device's default locale and time zone, as year/month/day followed by
	 * 24-hour time.
	 */
	public static SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy/MM/dd, HH:mm", Locale.getDefault());
	/**
	 * Pinned to Locale.US so the AM/PM marker prints and parses the same on any device; each
	 * helper below sets its time zone to GMT before using it.
	 */
	public static SimpleDateFormat sDateFormatStemGMT = new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US);

	public static String formatDate(Date date){
		return sDateFormat.format(date);
	}
	
	public static String formatDateStemGMT(Date date){
		// The zone is set on the shared formatter on every call, so the output is GMT whatever
		// zone the formatter held before.
		sDateFormatStemGMT.setTimeZone(TimeZone.getTimeZone("GMT"));
		return sDateFormatStemGMT.format(date);
	}

	/**
	 * Parses the same month/day/year 12-hour GMT pattern that formatDateStemGMT writes; returns
	 * null for null input or for text that does not parse.
	 */
	public static Date stringToDateStemGMT(String dateStr) {
		Date date = null;
		if (dateStr != null) {
			try {
				sDateFormatStemGMT.setTimeZone(TimeZone.getTimeZone("GMT"));
				date = sDateFormatStemGMT.parse(dateStr);
			} catch (ParseException e) {
			}
		}
		return date;
	}
	
	/**
	 * Returns the current instant; a Date carries no zone, so the GMT calendar does not change the
	 * value returned.
	 */
	public static Date getDateGMT(){
		return Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime();
	}

	/**
	 * Random type-4 UUID in uppercase hex, 36 characters including hyphens.
	 */
	public static String generateDevicePassword(){
		return UUID.randomUUID().toString().toUpperCase();
	}

	/**
	 * Builds external storage/IZON/Thumbnails/MAC.png with the MAC uppercased, so addresses that
	 * differ only in case map to one file; the directory is created only when createDir is true.
	 */
	public static File setupThumbnailFile(String macAddress, boolean createDir) {
		String file_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/IZON/Thumbnails";
		File dir = new File(file_path);
		if (createDir && !dir.exists()){
			dir.mkdirs();
		}
		String fName = macAddress.toUpperCase();
		File file = new File(dir, fName + ".png");
		return file;
	}

	/**
	 * Stores thumbnail to &lt;external storage&gt;/IZON/Thumbnails/&lt;MAC ADDRESS&gt;.png
	 * 
	 * @param macAddress
	 *            : MAC address used as the Thumbnail file name
	 * @param thumbnail
	 */
	public static void storeThumbnail(String macAddress, Bitmap thumbnail) {
		// Passes true so the Thumbnails directory exists before the stream is opened.
		File file = setupThumbnailFile(macAddress, true);
		try {
			FileOutputStream fOut = new FileOutputStream(file);
			// PNG is lossless, so the quality value 100 does not change the output.
			thumbnail.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			fOut.flush();
			// Any failure, such as a storage error, is swallowed and the caller is not told.
			fOut.close();
		} catch (Exception e) {
		}

	}

	public static void removeThumbnailFile(String macAddress){
		// Passing false keeps a delete from creating the directory; deleting a file that does not
		// exist just returns false.
		File file = setupThumbnailFile(macAddress, false);
		file.delete();
	}

	/**
	 * Converts from software version to integer for purposes of comparison.
	 * Each field takes two digits.
	 * For example, 1.8.11 is converted to 10811.
	 */
	public static int firmwareVersionToInt(String fw1){
		// Strips the letters v, J and U wherever they appear, so tagged versions reduce to plain
		// dotted numbers before splitting.
		if(fw1.contains("v")){
			fw1 = fw1.replace("v", "");
		}
		if(fw1.contains("J")){
			fw1 = fw1.replace("J", "");
		}
		if(fw1.contains("U")){
			fw1 = fw1.replace("U", "");
		}

		String[] fwParts = fw1.split("\\.");
		int fw1Int = 0;
		for(int i = 0; i < fwParts.length; i++){
			// The weights are 10^4, 10^2 and 10^0 for the first three parts; a fourth part gets
			// (int)10^-2 = 0 and is dropped. A non-numeric part throws NumberFormatException.
			// Example "v4.0.2": 4*10000 + 0*100 + 2 = 40002.
			fw1Int += Integer.parseInt(fwParts[i]) * (int) Math.pow(10, 4.0 - 2.0*i);
		}

		return fw1Int;
	}

	/**
	 * @param ver
	 * @return proper firmware version string for an integer just like 10646
	 */
	public static String firmwareVersionFromInt(int ver) {
		// Inverse of firmwareVersionToInt, peeling two digits per field: 10646 gives min 46, mid
		// (10600 % 10000)/100 = 6, maj (10646 - 46 - 600)/10000 = 1, so "1.6.46".
		int min = ver % 100;
		int mid = ((ver - min) % 10000) / 100;
		int maj = (ver - min - mid * 100) / 10000;
		return "" + maj + "." + mid + "." + min;
	}
	
	/**
	 * Compares two firmware version strings.  Currently only supports three-level version
	 * numbers.
	 * 
	 * @param fw1
	 * 			ex.  4.0.2
	 * @param fw2
	 * 			ex.  3.2.2
	 * @return
	 * 			< 0 if fw1 < fw2 <br>
	 * 			0 if fw1 == fw2 <br>
	 * 			> 0 if fw1 > fw2<br>
	 */
	public static int compareFirmwareVersions(String fw1, String fw2){
		int fw1Int = firmwareVersionToInt(fw1);
		int fw2Int = firmwareVersionToInt(fw2);
		// Subtracting the encoded ints orders the versions: "4.0.2" is 40002 and "3.2.2" is 30202,
		// giving 9800, so fw1 is newer.
		return fw1Int - fw2Int;
	}
	
	public static Intent createEmailIntent(Resources res){
		//Construct email
		String body = res.getString(R.string.hello) + ",\n\n";
		body += res.getString(R.string.needAssistance) + "\n\n";
		body += res.getString(R.string.insertName);
		
		body += res.getString(R.string.appVersion) + ": " + AppInfo.getAppVersion() + "\n";
		body += res.getString(R.string.androidDevice) + ": " + Build.MANUFACTURER + " - " + Build.MODEL + "\n";
		body += res.getString(R.string.stemUsername) + ": " + (Account.getInstance().getUserEmail() == null ? "" : Account.getInstance().getUserEmail()) + "\n";
		
		body += res.getString(R.string.myQuestionIs);
		// Appending the Date calls its toString, which prints the timestamp in the device's
		// default zone.
		body += res.getString(R.string.emailCreatedOn)+": "+ Calendar.getInstance(Locale.US).getTime() + "\n";

		// ACTION_SENDTO with a mailto: URI limits the chooser to email apps; the subject and body
		// travel as extras.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		emailIntent.setData(Uri.parse("mailto:support@vendor.example"));
		
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Acme Support Request: Android");
		emailIntent.putExtra(Intent.EXTRA_TEXT, body);
		return emailIntent;
	}

	public static Intent createMainActivityIntent(Context context, boolean clearPassword){
		// putString with null removes the stored password, and commit writes synchronously, so the
		// password is gone before the main screen starts.
		if(clearPassword) {
			SharedPreferences preferences = context.getSharedPreferences(Constants.MY_PREFERENCES, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(Constants.MY_PREFERENCES_PASSWORD, null);
			editor.commit();
		}

		Intent intent = new Intent(context, MainActivity.class);
		// CLEAR_TOP finishes any activities above an existing MainActivity in the task instead of
		// stacking a new copy on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}
	
	/**
	 * Asks for confirmation, then displays Help Center in browser.
	 * @param activity
	 */
	public static void showHelpCenter(final Activity activity, final Runnable completion){
		// Delegates to confirmLeavingApp with the help center address; completion runs whichever
		// button is chosen.
		Utils.confirmLeavingApp(activity, "http://support.vendor.example/", completion);
	}

	public static void confirmLeavingApp(final Activity activity, final String url,
			final Runnable completion){
		// Posted to the UI thread so callers on background threads can request the dialog.
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.izon_guide);
				builder.setPositiveButton(R.string.ccontinue, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// completion runs before the browser is launched, while this activity is
						// still in front.
						if(completion != null){
							completion.run();
						}
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						activity.startActivity(intent);
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel also runs completion, so callers get one callback whichever
						// button closes the dialog.
						if(completion != null){
							completion.run();
						}
					}
				});

				// Not cancelable, so back presses and outside taps cannot close it without a
				// button, and completion is not skipped.
				builder.setCancelable(false);

				// A custom TextView holds the message so it can be padded and centered
				// horizontally.
				TextView msg = new TextView(activity);
				msg.setPadding(20, 20, 20, 20);
				msg.setText(activity.getString(R.string.help_center_confirm));
				msg.setGravity(Gravity.CENTER_HORIZONTAL);
				builder.setView(msg);

				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
	}


	public static void showDialogForLinks(TextView textView, Activity activity){
		CharSequence charSequence = textView.getText();
		SpannableStringBuilder sp = new SpannableStringBuilder(charSequence);


		// The span array is collected before the loop, so the StemClickableSpans added during the
		// loop are not visited.
		URLSpan[] spans = sp.getSpans(0,charSequence.length(), URLSpan.class);

		// Each URLSpan is replaced by a StemClickableSpan over the same range.
		for(URLSpan urlSpan: spans){
			StemClickableSpan span = new StemClickableSpan(urlSpan.getURL(), activity);
			// The start and end are read before removeSpan, because a removed span no longer
			// reports its range.
			sp.setSpan(span, sp.getSpanStart(urlSpan), sp.getSpanEnd(urlSpan), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			sp.removeSpan(urlSpan);
		}
		textView.setText(sp);
	}

	public static int generateUniqueProvisioningID(){
		Random rand = new Random(new Date().getTime());
		// nextInt() % 9000 lies in -8999..8999; abs gives 0..8999, and adding 1000 gives a
		// four-digit ID from 1000 to 9999.
		return Math.abs(rand.nextInt() % 9000) + 1000;
	}

	public static String urlDecode(String val){
		String s = null;
		try {
			// Decodes %XX escapes and turns + into a space; s stays null only if UTF-8 were
			// unsupported.
			s = URLDecoder.decode(val, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return s;
	}

	public static String escapeXMLChars(String s){
		// & is replaced first so the ampersands of the entities added afterwards are not escaped
		// again; "a<b&c" becomes "a&lt;b&amp;c".
		return s.replaceAll("&", "&amp;").replaceAll("'", "&apos;").replaceAll("\"", "&quot;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
	}

	// Rejects values containing ` or $ characters for QR code generation
	public static boolean isSSIDPasswordValidForQR(String password) {
			// A missing password counts as valid.
			if (password == null) {
				return true;
			}

			int backtick = password.indexOf('`');
			if (backtick !=  -1) {
				return false;
			}

			int dollar = password.indexOf('$');
			if (dollar !=  -1) {
				return false;
			}

			return true;
	}
}
