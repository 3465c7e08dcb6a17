/*
 * Manages temporary image files under the app's external Pictures directory and launches the
 * camera and the gallery to fill or supply them. A camera capture goes to a "request_shared"
 * subfolder, and its path is remembered per request code so the result handling can find it
 * through getPathForRequest. Shared and chooser images live in their own subfolders, which the
 * clear methods empty of plain files. getUriForFile exposes a file through the package's
 * FileProvider authority so the camera app can write to it. getMimeType finds a URI's type by
 * asking the content resolver, then by decoding image bounds, then by file extension, and finally
 * falls back to a default.
 */
package ru.talvovan.app_288000005791.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import common.SystemUtils;

import util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import logging.Logger;
import app.messages.BaseFragment;

import ru.talvovan.app_288000005791.ApplicationCustom;
import ru.talvovan.app_288000005791.BaseActivity;

public class CameraUtils {
	/**
	 * Maps each request code to the last capture file made for it; a new file for the same code
	 * overwrites the earlier path.
	 */
	private static HashMap<Integer, String> pathsByRequestCode = new HashMap<>();

	public static void clearChooserImages() {
		clearDirectory("temporary_chooser");
	}
	/**
	 * Deletes only regular files directly inside the named folder under external Pictures.
	 * Subfolders and their contents are left in place, and an empty name or a missing folder
	 * returns at once.
	 */
	public static void clearDirectory(String dirName) {
		if (StringUtils.isEmpty(dirName)) return;
		try {
			Context context = ApplicationCustom.getAppContext();
			if (context!=null) {
					File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
					File dir = new File(storageDir, dirName);
					if (!dir.exists()) return;
					ArrayList<String> images = new ArrayList<>();
					File[] imgFiles = dir.listFiles();
					for (File imgFile : imgFiles) {
						if (imgFile.exists() && !imgFile.isDirectory()) {
							images.add(imgFile.getAbsolutePath());
						}
					}
					if (images.size() > 0) {
						for (int i = 0; i < images.size(); i++) {
							String filePath = images.get(i);
							File file = new File(filePath);
							if (file.exists()) {
								file.delete();
							}
						}
					}
				}
		} catch (Exception e) {
			Logger.recordException(e);
			Logger.error("SHAREIMG","!!! clearDirectory except", e);
		}
	}
	public static void clearSharedImages() {
		clearDirectory("temporary_shared");
	}

	public static void clearAllTempImages() {
		CameraUtils.clearTempRequestImages();
		CameraUtils.clearSharedImages();
		CameraUtils.clearChooserImages();
	}

	public static void clearTempRequestImages() {
		try {
			Context context = ApplicationCustom.getAppContext();
			if (context!=null) {
				ArrayList<String> images = new ArrayList<>();
				File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
				// Top-level Pictures files are taken only when their name starts with "file_", the
				// prefix createImageFileForRequest also uses; below, every plain file in
				// request_shared is taken whatever its name.
				File[] imgFiles = storageDir.listFiles();
				for (File imgFile : imgFiles) {
					if (imgFile.exists() && !imgFile.isDirectory() && imgFile.getName().startsWith("file_")) {
						images.add(imgFile.getAbsolutePath());
					}
				}
				// and share dir...
				File shareDir = new File(storageDir, "request_shared");
				if (shareDir.exists()) {
					imgFiles = shareDir.listFiles();
					for (File imgFile : imgFiles) {
						if (imgFile.exists() && !imgFile.isDirectory()) {
							images.add(imgFile.getAbsolutePath());
						}
					}
				}
				if (images.size() > 0) {
					for (int i = 0; i < images.size(); i++) {
						String filePath = images.get(i);
						File file = new File(filePath);
						if (file.exists()) {
							file.delete();
						}
					}
				}
			}
		} catch (Exception e) {
			Logger.recordException(e);
			Logger.error("SHAREIMG","!!! clearTempRequestImgsDirectory except", e);
		}
	}

	public static File createImageFileForRequest(int requestCode) {
		Context context = ApplicationCustom.getAppContext();
		if (context!=null) {
			// The prefix carries the request code and the current milliseconds, for example
			// "file_12_<millis>"; createTempFile then appends random digits and ".jpg".
			String imageFileName = String.format("file_%d_%d",requestCode, System.currentTimeMillis());
			File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			File shareDir = new File(storageDir, "request_shared");
			// The mkdirs result is not checked; if the folder can't be made, createTempFile throws
			// and the method returns null.
			shareDir.mkdirs();
			try {
				File image = File.createTempFile(imageFileName,".jpg",shareDir);
				String absolutePath = image.getAbsolutePath();
				// Recording the path lets the result handling later find the photo by request code
				// through getPathForRequest.
				pathsByRequestCode.put(requestCode, absolutePath);
				return image;
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}
	///tempChooser =====================
	public static File createImageFileForChooser() {
		File image = null;
		Context context = ApplicationCustom.getAppContext();
		// The context is not null-checked here, so a null context throws inside the try, is
		// logged, and the method returns null.
		try {
			String imageFileName = String.format("tmp_chooser_img_%d",System.currentTimeMillis());
			File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			File chooserDir = new File(storageDir, "temporary_chooser");
			chooserDir.mkdirs();
			image = File.createTempFile(imageFileName,".jpg",chooserDir);
		} catch (Exception e) {
			Logger.recordException(e);
			Logger.error("CHOOSERIMG","!!! createImageFileForChooser except", e);
		}
		return image;
	}

	public static File createTempFileFromBitmapForSharing(Bitmap imageBitmap) {
		File image = null;
		Context context = ApplicationCustom.getAppContext();
		if (context!=null && imageBitmap!=null) {
			try {
				String imageFileName = String.format("tmp_share_img_%d", System.currentTimeMillis());
				File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
				File shareDir = new File(storageDir, "temporary_shared");
				shareDir.mkdirs();
				image = File.createTempFile(imageFileName, ".jpg", shareDir);
				OutputStream os = new FileOutputStream(image);
				try {
					// Quality 100 is the top JPEG setting, so the file is written at the highest
					// quality the encoder offers.
					imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
					os.flush();
					os.close();
				} finally {
					os.close();
				}
			} catch (Exception e) {
				Logger.recordException(e);
				Logger.error("SHAREIMG","!!! createTempFileFromBitmapForSharing except", e);
				// On any failure the method returns null, even if the temp file was already
				// created and partly written.
				image = null;
			}
		}
		return image;
	}

	public static String getPathForRequest(int requestCode) {
		String path = null;
		if (pathsByRequestCode!=null) {
			path = pathsByRequestCode.get(requestCode);
		}
		return path;
	}

	/**
	 * Answers a query that asks only for the "orientation" column with a one-row cursor holding 0,
	 * whatever the file. Every other query goes to FileProvider unchanged.
	 */
	public static class CustomFileProvider extends FileProvider {
		@Override
		public Cursor query(Uri uri, String[] strings, String s, String[] strings1, String s1) {
			if (strings!=null && strings.length==1 && "orientation".equals(strings[0])) {
				final MatrixCursor cursor = new MatrixCursor(strings,1);
				cursor.addRow(new Integer[] { 0 });
				return cursor;
			}
			return super.query(uri, strings, s, strings1, s1);
		}
	}

	/**
	 * Builds a content URI under the authority "<package>.android.fileprovider", which must match
	 * the provider declared for the app. A file outside the provider's configured paths makes
	 * FileProvider throw; the exception is recorded and null is returned.
	 */
	public static android.net.Uri getUriForFile(File path) {
		if (path==null) {
			return null;
		}
		Uri uri = null;
		Context context= ApplicationCustom.getAppContext();
		try {
			uri = FileProvider.getUriForFile(context, String.format("%s.android.fileprovider", context.getPackageName()), path);
		} catch (Exception e) {
			Logger.recordException(e);
		}
		return uri;
	}




	public static void openCameraFromFragment(BaseFragment fragment, String contextForLog, String fragmentNameForMsg) {
		if (fragment==null) {
			return;
		}
		String contextLog = StringUtils.ifNull(contextForLog, "no_tag");
		Logger.debug(contextLog,"before openCamera");
		String fragmentName = StringUtils.ifNull(fragmentNameForMsg, "Фрагмент");

		// The same code 12 keys the stored capture path and the activity result, so the result
		// handling must look up the path with 12.
		int requestCode = 12;
		File file = CameraUtils.createImageFileForRequest(requestCode);
		Toast t = null;
		if (file==null) {
			Logger.warning(contextLog,"! openCamera failed - no file!");
			t = Toast.makeText(fragment.getHostActivity(), "Не удалось создать файл для изображения", Toast.LENGTH_LONG);
			t.show();
			return;
		}
		android.net.Uri outputFileUri = CameraUtils.getUriForFile(file);
		if (outputFileUri != null) {
			Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			// From Android 11 package visibility can hide camera apps from resolveActivity, so the
			// check is skipped there and a missing handler shows up as the exception caught below.
			boolean canHandleIntent = SystemUtils.isSdkAtLeast(Build.VERSION_CODES.R); //android 11
			if (!canHandleIntent) {
				canHandleIntent = intent.resolveActivity(fragment.getHostActivity().getPackageManager()) != null;
			}
			if (canHandleIntent) { // Ensure that there's a camera activity to handle the intent
				// EXTRA_OUTPUT tells the camera app to write the photo into the file behind this
				// URI instead of returning only a thumbnail.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
				try {
					BaseActivity.startActivityForResultFromFragment(fragment, intent, requestCode, "cu:openCamera>fragm");
					return;
				} catch (Exception e) {
					Logger.warning(contextLog, "! openCamera failed !");
					t = Toast.makeText(fragment.getHostActivity(), "Не удалось открыть камеру", Toast.LENGTH_LONG);
					t.show();
				}
			} else {
				Logger.warning(contextLog,"! openCamera failed !");
				t = Toast.makeText(fragment.getHostActivity(), "Не удалось открыть камеру", Toast.LENGTH_SHORT);
				t.show();
			}
		}  else {
			Logger.warning(contextLog,"! openCamera failed - no uri for file!");
			t = Toast.makeText(fragment.getHostActivity(), "Не удалось получить ссылку на изображение", Toast.LENGTH_SHORT);
			t.show();
		}
	}
	/**
	 * Same flow as the fragment variant, except the host is the activity itself and each failure
	 * path only builds its toast, which is shown once at the end.
	 */
	public static void openCameraFromActivity(BaseActivity activity, String contextForLog, String fragmentNameForMsg) {
		if (activity==null) {
			return;
		}
		String contextLog = StringUtils.ifNull(contextForLog, "no_tag");
		Logger.debug(contextLog,"before openCamera");
		String fragmentName = StringUtils.ifNull(fragmentNameForMsg, "Фрагмент");

		int requestCode = 12;
		File file = CameraUtils.createImageFileForRequest(requestCode);
		Toast t = null;
		if (file==null) {
			Logger.warning(contextLog,"! openCamera failed - no file!");
			t = Toast.makeText(activity, "Не удалось создать файл для изображения", Toast.LENGTH_LONG);
			t.show();
			return;
		}
		android.net.Uri outputFileUri = CameraUtils.getUriForFile(file);
		if (outputFileUri != null) {
			Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			boolean canHandleIntent = SystemUtils.isSdkAtLeast(Build.VERSION_CODES.R); //android 11
			if (!canHandleIntent) {
				canHandleIntent = intent.resolveActivity(activity.getPackageManager()) != null;
			}
			if (canHandleIntent) { // Ensure that there's a camera activity to handle the intent
				intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
				try {
					BaseActivity.startActivityForResultFromActivity(activity, intent, requestCode, "cu:openCamera>act");
					return;
				} catch (Exception e) {
					Logger.warning(contextLog, "! openCamera failed !");
					t = Toast.makeText(activity, "Не удалось открыть камеру", Toast.LENGTH_SHORT);
				}
			} else {
				Logger.warning(contextLog,"! openCamera failed !");
				t = Toast.makeText(activity, "Не удалось открыть камеру", Toast.LENGTH_LONG);
			}
		}  else {
			Logger.warning(contextLog,"! openCamera failed - no uri for file!");
			t = Toast.makeText(activity, "Не удалось получить ссылку на изображение", Toast.LENGTH_LONG);
		}
		t.show();
	}


	/**
	 * Opens the image picker from a fragment. On API 18 and up it always asks to allow picking
	 * several images, and the short request code is passed on as an int.
	 */
	public static void openGalleryFromFragment(BaseFragment fragment, short requestCode, String strTag) {
		if (fragment==null) {
			return;
		}
		Logger.debug(StringUtils.ifNull(strTag,"no_tag"),"before openGallery");

		Intent intentAttachFile = null;
		intentAttachFile = new Intent(Intent.ACTION_PICK);
		intentAttachFile.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

		if (SystemUtils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
			// for allow multiple pick
			intentAttachFile.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		}
		BaseActivity.startActivityForResultFromFragment(fragment, intentAttachFile, requestCode, "cu:openGallery_fragm");
	}
	public static void openGalleryFromActivity(BaseActivity activity, int requestCode, String strTag) {
		// Defaults to allowing multiple selection.
		openGalleryFromActivityWithFlag(activity, requestCode, strTag, true);
	}
	public static void openGalleryFromActivityWithFlag(BaseActivity activity, int requestCode, String strTag, boolean allowMultiplePick) {
		if (activity==null) {
			return;
		}
		 Logger.debug(StringUtils.ifNull(strTag,"no_tag"),"before openGallery");

		Intent intentAttachFile = null;
		intentAttachFile = new Intent(Intent.ACTION_PICK);
		intentAttachFile.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

		if (SystemUtils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR2)) { // for allow multiple pick
			intentAttachFile.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiplePick);
		}
		BaseActivity.startActivityForResultFromActivity(activity, intentAttachFile, requestCode, "cu:openGallery_act");
	}

	/**
	 * Returns null at once for a null URI, without using the default. Otherwise each source is
	 * tried in turn, and defValue is used only when all three give null.
	 */
	public static String getMimeType(Uri uri, ContentResolver contentResolver, String defValue) {
		String mime = null;
		if (uri==null) {
			SystemUtils.debugLog("MIME","no uri");
			return mime;
		}
		SystemUtils.debugLog("MIME",String.format("get type for uri=\"%s\"",uri.toString()));
		// Only content URIs are sent to the resolver's getType; other schemes go straight to the
		// decoding step.
		if (contentResolver != null && uri.getScheme()!=null && uri.getScheme().equals("content")) {
			try {
				mime = contentResolver.getType(uri);
				SystemUtils.debugLog("MIME", "content mime=" + StringUtils.ifNull(mime,"(null)"));
			} catch (Exception e) {
				SystemUtils.debugLog("MIME","content mime !!! except -> "+e.getMessage());
			}
		}
		if (mime==null) {
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// With inJustDecodeBounds only the image header is read, so outMimeType is filled
				// without allocating a bitmap; data that isn't a decodable image leaves it null.
				options.inJustDecodeBounds = true;

				if (contentResolver != null && uri.getScheme()!=null && (uri.getScheme().equals("content") || uri.getScheme().equals("file") || uri.getScheme().equals("android.resource"))) {
					InputStream is = contentResolver.openInputStream(uri);
					try {
						BitmapFactory.decodeStream(is, null, options);
					} finally {
						is.close();
					}
				} else {
					// Reached for other schemes, or when there is no resolver, and reads the URI's
					// path as a local file.
					String imagePath = uri.getPath();
					BitmapFactory.decodeFile(imagePath, options);
				}
				mime = options.outMimeType;
				SystemUtils.debugLog("MIME", "bitmapfactory mime=" + StringUtils.ifNull(mime,"(null)"));
			} catch (Exception e) {
				SystemUtils.debugLog("MIME","bitmapfactory mime !!! except -> "+e.getMessage());
			}
		}
		if (mime==null) {
			// The extension comes from the URI text; for example, ".../photo.PNG" gives "PNG",
			// which is lowercased so it maps to image/png.
			String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
			if (extension!=null) {
				MimeTypeMap mime2 = MimeTypeMap.getSingleton();
				mime = mime2.getMimeTypeFromExtension(extension.toLowerCase());
				SystemUtils.debugLog("MIME", "extension mime=" + StringUtils.ifNull(mime,"(null)"));
			} else {
				SystemUtils.debugLog("MIME", "extension mime extension=null");
			}
		}
		if (mime==null) {
			SystemUtils.debugLog("MIME", "no mime => defValue=" + StringUtils.ifNull(defValue,"(null)"));
			mime = defValue;
		} else {
			defValue = mime;
		}
		return mime;
	}
}
