package ch.ralratec.lefa;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

import lefa.ralratec.R;

public class Utilities {
	public static String checkUrlLefa(Context context, String sUrl,	Boolean sHttps) {
			// If User entry does not contain  http / https, it is attached!
		// If user url has no path, /Rest is added; if it ends with the root
		// / only, Rest is added (so simple typing root directory is enough!)
			if ((sUrl.contains(" ") | sUrl.contains("\r") | sUrl.contains("\n")
					| sUrl.contains(",")) & Looper.myLooper() == Looper.getMainLooper()) {
				// Illegal characters only raise a toast. The URL is still completed and returned.
				Toast.makeText(context, context.getString(R.string.illegal_chars),
						Toast.LENGTH_LONG).show();
			}
			if (!sHttps) {
				if (!sUrl.contains("http://") & !sUrl.contains("https://")) {
					sUrl = "http://" + sUrl;
				}
			} else {
				if (!sUrl.contains("https://") & !sUrl.contains("http://")) {
					sUrl = "https://" + sUrl;
				}
			}
			int n = sUrl.indexOf("/", 8);
			if (n == -1) {
				sUrl = sUrl + "/Rest";
			} else {
				if (sUrl.substring(n + 1).length() == 0) {
					sUrl = sUrl + "Rest";
				}
			}
			return sUrl + "/Lefa/";
		}

	public static String checkUrlCare(Context context, String sUrl,	Boolean sHttps) {
		// If User entry does not contain  http / https, it is attached!
		// If user url has no path, /CareRestService is added; if it ends with
		// the root / only, CareRestService is added.
		if ((sUrl.contains(" ") | sUrl.contains("\r") | sUrl.contains("\n")
				| sUrl.contains(",")) & Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, context.getString(R.string.illegal_chars),
					Toast.LENGTH_LONG).show();
		}
		if (!sHttps) {
			if (!sUrl.contains("http://") & !sUrl.contains("https://")) {
				sUrl = "http://" + sUrl;
			}
		} else {
			if (!sUrl.contains("https://") & !sUrl.contains("http://")) {
				sUrl = "https://" + sUrl;
			}
		}
		int n = sUrl.indexOf("/", 8);
		if (n == -1) {
			sUrl = sUrl + "/CareRestService";
		} else {
			if (sUrl.substring(n + 1).length() == 0) {
				sUrl = sUrl + "CareRestService";
			}
		}
		return sUrl + "/Care/";
	}
	}
