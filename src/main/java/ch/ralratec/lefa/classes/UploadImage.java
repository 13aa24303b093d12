package ch.ralratec.lefa.classes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import ch.ralratec.lefa.Constants;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Posts one photo as multipart/form-data to the address passed to execute. The local file is
 * deleted once the server has answered 200.
 */
public class UploadImage extends AsyncTask<String, Void, Boolean>{

	private String mCurrentPhotoPath = "";
	private String extCaseId = "";
	
	// ctor sets up names
	public UploadImage(String currentPhotoPath, String extCaseID){
		super();
		extCaseId = extCaseID;
		mCurrentPhotoPath = currentPhotoPath;
	}
	
	/**
	 * Replaces the process-wide default socket factory with one built on the platform's default
	 * trust managers, so it affects every HttpsURLConnection opened afterwards. Failures are only
	 * printed, and the previous default stays in place.
	 */
	public static void usePlatformTrustManagers() {
        // Install the platform's trust managers, which validate certificate chains
        try {
                TrustManagerFactory tmf = TrustManagerFactory
                                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                TrustManager[] trustManagers = tmf.getTrustManagers();
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, trustManagers, new java.security.SecureRandom());
                HttpsURLConnection
                                .setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
                e.printStackTrace();
        }
}

	/**
	 * Delegates to the platform's default hostname verifier as it was when this class was loaded.
	 */
	public static final HostnameVerifier PLATFORM_HOSTNAME_VERIFIER = new HostnameVerifier() {
	        private final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

	        public boolean verify(String hostname, SSLSession session) {
	                return platformVerifier.verify(hostname, session);
	        }
	};
	
	
	/**
	 * Returns false on any exception while writing the body or reading the response, and the photo
	 * file is kept in that case.
	 */
	public Boolean uploadImage(String address){
				
		Boolean uploadOK = true;
		
		final String attachmentName = "UploadedFile";
		final String crlf = "\r\n";
		final String twoHyphens = "--";
		final String boundary =  "------------------563i2ndDfv2rTHiSsdfsdbouNdArYfORhxcvxcvefj3q2f";		
		final String attachmentFileName = mCurrentPhotoPath;
		final String contentType = "multipart/form-data;boundary=";	
		
		Bitmap bitmap =  BitmapFactory.decodeFile(attachmentFileName);
		
		HttpURLConnection httpUrlConnection = null;
		URL url = null;
		BufferedOutputStream request = null;
		int lastDiv = attachmentFileName.lastIndexOf('~');
		int firstDiv = attachmentFileName.indexOf('~');
		
		// The path must contain at least two '~'. The text between the first and the last one is
		// used, so "IMG~4711~3.jpg" gives "4711". With fewer, substring throws outside the try and
		// the exception reaches the caller.
		String filename = attachmentFileName.substring(firstDiv+1, lastDiv);
		
		try
		{
			url = new URL(address);
			if(address.contains("https")){
				UploadImage.usePlatformTrustManagers();
				HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
				httpUrlConnection = https;
				https.setHostnameVerifier(PLATFORM_HOSTNAME_VERIFIER);
			}
			else
			httpUrlConnection = (HttpURLConnection) url.openConnection();			
			httpUrlConnection.setRequestMethod("POST");
			
			// Set some headers	
			httpUrlConnection.setRequestProperty(
					"Content-Type", contentType + boundary );	
			
			// Output to the connection
			httpUrlConnection.setDoOutput( true );
			// No caching, we want the real thing
			httpUrlConnection.setUseCaches(false);
			// Read from the connection			
			httpUrlConnection.setDoInput(true);

			// Set connection persistent
			httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");

			// Open output stream to connection
			request = new BufferedOutputStream(
					httpUrlConnection.getOutputStream()
					);

			
			String reqString = null;

			// Start content wrapper:
			if ( request != null ) 
			{						
				reqString = twoHyphens + boundary + crlf;
				request.write( reqString.getBytes() );
														
				// Upload POST Data
				reqString = String.format("Content-Disposition:form-data;name=\"%s\";filename=\"%s\"" + crlf, attachmentName, extCaseId + "%" +filename);

				request.write(reqString.getBytes());			

				// The part's content type ends its header; the file contents follow the blank line
				reqString = String.format("Content-Type: image/jpeg" + crlf + crlf);

				request.write(reqString.getBytes());				
								
 				// Scales to 1024 pixels wide and keeps the aspect ratio: 4000x3000 gives a ratio
 				// of 0.256 and a height of 768. If the file could not be decoded, bitmap is null,
 				// and the resulting exception makes the method return false.
 				double ratio = ((double)Constants.BITMAP_WIDTH/bitmap.getWidth());
 				Bitmap bitmapScaled = Bitmap.createScaledBitmap(bitmap, Constants.BITMAP_WIDTH, (int)Math.round(bitmap.getHeight()*ratio), true);
								
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmapScaled.compress(Bitmap.CompressFormat.JPEG, 75, baos);
				byte[] b = baos.toByteArray();
								
	            for (int i = 0; i < b.length; i++) {
	                request.write(b[i]);
	            }
				
				// Close content wrapper
				reqString = crlf + twoHyphens + boundary + twoHyphens + crlf + crlf;	
				request.write( reqString.getBytes() );				
				request.flush();
				request.close();
			}
			
		}	        
		catch (MalformedURLException e)
		{
			uploadOK = false;
		}
		catch (IOException e)
		{
			uploadOK = false;				
		}
		catch (Exception e)
		{
			uploadOK = false;
		}
		finally
		{
			if (request != null) try {request.close();} catch (IOException e) {}					
		}

		// Only send the request if the body was written completely
		if (uploadOK) {
			try{
				// Only a 200 answer counts as success; another status or an exception sets false.
				httpUrlConnection.connect();	
				uploadOK = httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK;
				if ( httpUrlConnection != null ) httpUrlConnection.disconnect();
			}
			catch (MalformedURLException e){
				uploadOK = false;
			}    		
			catch (IOException e){
				uploadOK = false;
			}
			catch (Exception e){
				uploadOK = false;
			}
		}
		
		// The local file is deleted only when every step above finished without an exception and
		// the server answered 200.
		if(uploadOK){			
			File file = new File(mCurrentPhotoPath);
			try{
			file.delete();
			}catch(Exception ex){
				
			}
		}
		
		return uploadOK;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// params[0] is the upload address; calling execute without arguments throws here.
		return uploadImage(params[0]);
	}
	
}
